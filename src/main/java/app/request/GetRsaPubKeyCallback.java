/*
 * Result of HostInfoClient.getRsaPubKey (the X.509 bytes of the access point's RSA public key),
 * delivered on the main thread.
 */
package app.request;

public interface GetRsaPubKeyCallback {
    void onSuccess(String requestId, byte[] keyBytes);

    void onFailure(String requestId, int statusCode, String errorCode);

    void onCancel(String requestId);
}
