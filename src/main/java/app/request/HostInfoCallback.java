/*
 * Result of HostInfoClient.requestHostInfo, delivered on the main thread.
 */
package app.request;

import org.json.JSONObject;

public interface HostInfoCallback {
    void onSuccess(String requestId, JSONObject message);

    void onFailure(String requestId, int statusCode, String errorCode);

    void onCancel(String requestId);
}
