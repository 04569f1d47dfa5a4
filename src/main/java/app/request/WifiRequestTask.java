/*
 * Sends a prepared byte body over an HttpURLConnection on a background thread and reports the
 * outcome to a WifiRequestListener on the main thread. doInBackground writes the body, reads the
 * status code and then always disconnects. An exception sets the status to -1 and stores an
 * ErrorCodes value. onPostExecute treats any status other than 200 as a failure. Every callback is
 * tagged with the path "/set/wlaninfo". The connection must already be set up for output before
 * execute is called, because the task only writes and reads.
 */
package app.request;

import android.os.AsyncTask;

import app.wifi.ErrorCodes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * HTTPリクエストする為のTask
 */
public class WifiRequestTask extends AsyncTask<Void, Void, WifiRequestTask.Result> {

    /**
     * Carries the outcome from the background thread to onPostExecute. errorCode stays null both
     * on success and on a non-200 reply that raised no exception.
     */
    public class Result {
        int statusCode;
        String errorCode;
    }

    private final HttpURLConnection connection;
    private final WifiRequestListener listener;
    private final byte[] requestBody;

    WifiRequestTask(HttpURLConnection connection, WifiRequestListener listener, byte[] requestBody) {
        this.connection = connection;
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected WifiRequestTask.Result doInBackground(Void... params) {
        WifiRequestTask.Result result = new Result();
        try {
            // Getting the output stream starts the request, and getResponseCode then blocks until
            // the server's status line arrives.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(requestBody);
            outputStream.close();

            result.statusCode = connection.getResponseCode();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.statusCode = -1;
            result.errorCode = ErrorCodes.ERROR_TIMEOUT;
        } catch (IOException e) {
            e.printStackTrace();
            result.statusCode = -1;
            result.errorCode = ErrorCodes.ERROR_IO;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure inside disconnect overwrites the earlier outcome, even a status of
                    // 200 that was already read.
                    result.statusCode = -1;
                    result.errorCode = ErrorCodes.ERROR_GENERIC;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(WifiRequestTask.Result result) {
        // A reply such as 404 arrives with a null errorCode, while -1 marks a local failure that
        // has one of the ErrorCodes values.
        if (result.statusCode != 200) {
            listener.onFailure("/set/wlaninfo", result.statusCode, result.errorCode);
        } else {
            listener.onSuccess("/set/wlaninfo");
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled("/set/wlaninfo");
    }
}
