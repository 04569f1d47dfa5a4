/*
 * Result of HostInfoClient.setWlanInfo, delivered on the main thread.
 */
package app.request;

public interface SetWlanInfoCallback {
    void onComplete(String requestId);

    void onFailure(String requestId, int statusCode, String errorCode);

    void onCancel(String requestId);
}
