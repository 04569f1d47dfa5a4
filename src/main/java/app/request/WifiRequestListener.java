/*
 * Outcome of a WifiRequestTask, reported on the main thread.
 */
package app.request;

public interface WifiRequestListener {
    void onSuccess(String requestId);

    void onFailure(String requestId, int statusCode, String errorCode);

    void onCancelled(String requestId);
}
