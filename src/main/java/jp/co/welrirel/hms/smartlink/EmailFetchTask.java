/*
 * Fetches the signed-in user's email address from the identity platform's user-info endpoint,
 * using a bearer access token. The caller registers an EmailCallback with setListener and then
 * executes the task with the token as its first argument. doInBackground runs the blocking HTTP
 * GET off the main thread. onPostExecute then hands the result to the callback on the main thread,
 * passing null when anything fails.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class EmailFetchTask extends AsyncTask<String, Void, String> {
    private EmailCallback listener;
    /**
     * Built once per task instance, at construction, by appending the user-info path to the base
     * URL that AppModel returns.
     */
    private String userInfoUrl = AppModel.getInstance().getIdPlatformBaseUrl() + "oauth2/userInfo";

    public interface EmailCallback {
        void onEmailFetched(String email);
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first argument is read; executing with no arguments throws here, before
        // fetchEmail is reached.
        String accessToken = params[0];
        return fetchEmail(accessToken);
    }

    @Override
    protected void onPostExecute(String email) {
        // Without a listener the fetched email is discarded.
        if (listener != null) {
            listener.onEmailFetched(email);
        }
    }

    /**
     * Returns the email field of a 200 response's JSON body. Any other status, a missing field, or
     * any I/O or parse exception leaves the result null.
     */
    private String fetchEmail(String accessToken) {
        HttpURLConnection connection = null;
        byte[] buffer = new byte[1024];
        String result = null;

        try {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(EmailFetchTask.class, "Request URL: " + userInfoUrl);
            }

            connection = (HttpURLConnection) (new URL(userInfoUrl).openConnection());
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx response counts as a non-200 status and yields
            // null.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-type","application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.connect();

            // Handle HTTP status codes
            int response = connection.getResponseCode();
            if (response != 200 /* ok */) {
                if (DebugLog.traceEnabled)
                    DebugLog.logDebug(getClass(), "Http responce error: " + response);
            } else {

                if (DebugLog.traceEnabled)
                    DebugLog.logDebug(getClass(),"Retrieving response body");
                // Retrieve response content
                InputStream  is =connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int count;
                while ((count = is.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                is.close();

                // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                // charset.
                String json_str = body.toString();
                JSONObject jsonObject = new JSONObject(json_str);
                result = jsonObject.getString("email");

            }
        } catch(Exception e) {
            if (DebugLog.traceEnabled)
                DebugLog.logDebug(getClass(), "Http exception");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public void setListener(EmailCallback listener) {
        this.listener = listener;
    }
}
