/*
 * Fetches a generated ID off the UI thread. doInBackground sends one GET request to the authorize
 * URL from AppModel, with the client ID and secret as headers, and returns the string found at
 * data."Generated ID" in the JSON body. onPostExecute then passes that value to the listener on
 * the UI thread. Any failure yields null instead of an exception.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GeneratedIdTask extends AsyncTask<Void, Void, String> {
    public interface ResultListener {
        void onResult(final String generatedId);
    }

    /**
     * These are read from AppModel when the task object is created, not when it runs.
     */
    private String url      = AppModel.getInstance().getAuthorizeUrl();
    private String clientId = AppModel.getInstance().getClientId();
    private String clientSecret   = AppModel.getInstance().getClientSecret();

    private ResultListener listener;

    /**
     * Must be set before execute for the result to be delivered; with no listener the result is
     * dropped.
     */
    public void setListener(final ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(final Void... dummy) {
        return retrieveGeneratedId();
    }

    @Override
    protected void onPostExecute(String generatedId) {
        if (listener != null) {
            listener.onResult(generatedId);
        }
    }

    /**
     * Returns null for any non-200 status, including redirects, which are not followed. It also
     * returns null for connection, read or JSON errors, which are caught below.
     */
    private String retrieveGeneratedId() {
        HttpURLConnection connection = null;
        String generatedId = null;
        byte[] resBytes = new byte[1024];
        try {
            connection = (HttpURLConnection)(new URL(url)).openConnection();

            /*
             * Set request parameters
             */
            connection.setConnectTimeout(5000); // 5sec
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("Client_Id", clientId);
            connection.setRequestProperty("Client_Secret", clientSecret);
            connection.connect();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "Http responce error: " + status);
                }
                return null;
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "Retrieving response body");
            }

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int len;
            // Copies the body in 1024-byte chunks until end of stream, so a body of any length is
            // read whole.
            while ((len = is.read(resBytes)) != -1) {
                body.write(resBytes, 0, len);
            }
            is.close();

            // The body must be a JSON object whose "data" object holds a string "Generated ID".
            // Otherwise getJSONObject or getString throws, and the catch leaves the result null.
            JSONObject jsonObject = new JSONObject(new String(body.toByteArray()));
            JSONObject dataObject = jsonObject.getJSONObject("data");
            generatedId = dataObject.getString("Generated ID");

        } catch (Exception e) {
            if (DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), "Http exception"); }
            e.printStackTrace();

        } finally {
            // Disconnects on every path, including the early return for a bad status.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return generatedId;
    }
}
