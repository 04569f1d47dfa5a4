/*
 * HTTP client of the appliance's own access point, which the phone has joined: reads its host
 * information (/get/hostinfo, JSON) and its RSA public key (/get/rsapubkey, X.509 bytes), and sends
 * the home Wi-Fi settings encrypted with that key (/set/wlaninfo, through WifiRequestTask). Every
 * result reaches its callback on the main thread, tagged with the request's path. The access
 * point's address comes from the setting smartlink.ap.url.
 */
package app.request;

import android.os.AsyncTask;

import app.wifi.ErrorCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import org.json.JSONException;
import org.json.JSONObject;

public class HostInfoClient {

    /** 機器のアクセスポイントのアドレス（既定値）. */
    private static final String DEFAULT_URL = "http://192.168.1.1/";

    /**
     * The path is resolved against the configured base, and every caller passes an absolute path,
     * so any path in the base is replaced: a base whose path is /x/ with /get/hostinfo gives the
     * host's /get/hostinfo. The property is read on each call, so a change applies to the next
     * request.
     */
    private static HttpURLConnection open(String path) throws IOException {
        URL url = new URL(new URL(System.getProperty("smartlink.ap.url", DEFAULT_URL)), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A connect timeout after 10 s or a read timeout after 30 s surfaces as
        // SocketTimeoutException, which GetTask reports as ERROR_TIMEOUT.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * Success needs both an HTTP 200 and a body that parses as JSON; a 200 whose body is not JSON
     * reaches onFailure with statusCode 200 and ERROR_GENERIC.
     */
    public void requestHostInfo(final HostInfoCallback callback) {
        new GetTask("/get/hostinfo") {
            @Override
            protected void onPostExecute(byte[] body) {
                try {
                    if (body != null) {
                        callback.onSuccess(path, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        return;
                    }
                } catch (JSONException e) {
                    errorCode = ErrorCodes.ERROR_GENERIC;
                }
                callback.onFailure(path, statusCode, errorCode);
            }
        }.execute();
    }

    /**
     * The key bytes are handed on unparsed; a 200 with an empty body gives a zero-length array,
     * which still goes to onSuccess.
     */
    public void getRsaPubKey(final GetRsaPubKeyCallback callback) {
        new GetTask("/get/rsapubkey") {
            @Override
            protected void onPostExecute(byte[] body) {
                if (body != null) {
                    callback.onSuccess(path, body);
                } else {
                    callback.onFailure(path, statusCode, errorCode);
                }
            }
        }.execute();
    }

    /**
     * Building the JSON, encrypting it and opening the connection happen on the calling thread,
     * and opening does not contact the access point yet. A failure in any of them calls onFailure
     * at once with statusCode -1 and ERROR_GENERIC, and no task is started.
     */
    public void setWlanInfo(final SetWlanInfoCallback callback, String ssid, String password,
                            String security, Key key) {
        HttpURLConnection connection;
        byte[] body;
        try {
            JSONObject data = new JSONObject();
            data.put("ssid", ssid);
            data.put("password", password);
            data.put("security", security);
            body = RsaCipher.encrypt(key, data);
            connection = open("/set/wlaninfo");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        } catch (JSONException | IOException e) {
            // Both are reset so the single null check below covers a failure at any step above.
            body = null;
            connection = null;
        }
        if (body == null) {
            callback.onFailure("/set/wlaninfo", -1, ErrorCodes.ERROR_GENERIC);
            return;
        }
        // The listener only renames outcomes: onSuccess becomes onComplete and onCancelled becomes
        // onCancel, with the requestId passed through.
        new WifiRequestTask(connection, new WifiRequestListener() {
            @Override
            public void onSuccess(String requestId) {
                callback.onComplete(requestId);
            }

            @Override
            public void onFailure(String requestId, int statusCode, String errorCode) {
                callback.onFailure(requestId, statusCode, errorCode);
            }

            @Override
            public void onCancelled(String requestId) {
                callback.onCancel(requestId);
            }
        }, body).execute();
    }

    /**
     * GET の応答本文を読む. 200 以外や例外では null を返し、statusCode と errorCode を残す.
     */
    private abstract static class GetTask extends AsyncTask<Void, Void, byte[]> {
        /**
         * Passed as requestId to every callback of this request.
         */
        final String path;
        /**
         * The HTTP status, or -1 whenever an exception ended the request.
         */
        int statusCode;
        /**
         * Set only by an exception; after a plain non-200 response it stays null.
         */
        String errorCode;

        GetTask(String path) {
            this.path = path;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            // Null until open succeeds, so the finally block skips disconnect when open throws.
            HttpURLConnection connection = null;
            try {
                connection = open(path);
                statusCode = connection.getResponseCode();
                if (statusCode != 200) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (SocketTimeoutException e) {
                statusCode = -1;
                errorCode = ErrorCodes.ERROR_TIMEOUT;
            } catch (IOException e) {
                statusCode = -1;
                errorCode = ErrorCodes.ERROR_IO;
            } finally {
                // Runs on every exit, including the successful return, since the body is fully
                // copied into the array before it.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }
}
