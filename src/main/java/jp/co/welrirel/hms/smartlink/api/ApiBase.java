/*
 * Holds the shared server settings and the plumbing that API subclasses use to send one HTTP
 * request in the background. configure must run first, because subclasses read the static baseUrl
 * and userAgent when they build a connection. A subclass stores its connection and body in the
 * instance fields and wraps the send-and-read work in an ApiRequest, which takes a snapshot of
 * those fields. It then runs that request through ApiTask, using checkResponseCode and
 * readResponseBody inside perform.
 */
package jp.co.welrirel.hms.smartlink.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jp.co.welrirel.hms.smartlink.dialog.ServerConfig;

import org.json.JSONObject;

public class ApiBase {

	public static String baseUrl;	//	ベースURL
	/**
	 * Joins baseUrl and the path exactly as they are, with no separator added, so the result
	 * depends on how baseUrl ends.
	 */
	static String getApiPath(){ 
		return getBaseUrl() + "hems/pfApi/ta/"; 
	}  
	static protected String userAgent = ""; 

	
	static public String getBaseUrl() {		
		return baseUrl;
	}
	
	static public void configure(ServerConfig serverConf) {
		baseUrl = serverConf.getBaseUrl();
		userAgent = serverConf.getUserAgent();
		// The platform's http.agent system property is appended after a single space to the agent
		// from the server config.
		userAgent += " " + System.getProperty("http.agent");
	}

	static public class ApiException extends Exception {
		String message;

		public ApiException(String message) {
			this.message = message;
		}

		public String getErrorMessage() {
			return message;
		}
	}

	public interface ApiCallback {
		void onSuccess(String target, JSONObject responseBody);

		void onError(String target, int status, String code);
	}

	protected HttpURLConnection connection;
	protected JSONObject requestBody;
	protected JSONObject responseBody;

	class ApiRequest {
		// The connection and body of the request that creates this task, so that a request sent
		// before this one has run doesn't hand it its own.
		protected final HttpURLConnection connection = ApiBase.this.connection;
		protected final JSONObject requestBody = ApiBase.this.requestBody;

		public int perform() {
			return 0;
		};
	}

	/**
	 * doInBackground runs perform on a worker thread, so every listener callback fired from
	 * perform arrives off the main thread; onPostExecute ignores the returned status.
	 */
	class ApiTask extends AsyncTask<ApiRequest, Void, Integer> {
		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected Integer doInBackground(ApiRequest... params) {
			return params[0].perform();
		}

	}

	/**
	 * Returns the HTTP status, or -3 after a NullPointerException has been reported to the
	 * listener with status -1 and the connection closed; callers treat -3 as already handled.
	 */
	protected int checkResponseCode(HttpURLConnection connection,
			ApiCallback listener, String api, String errorCode)
			throws IOException {
		try {
			return connection.getResponseCode();
		} catch (NullPointerException e) {
			e.printStackTrace();
			listener.onError(api, -1, errorCode);
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return -3;
		}
	}

	protected String readResponseBody(HttpURLConnection connection, boolean isError)
			throws IOException {
		String encode = "UTF-8";
		String strContentType = connection.getContentType();
		if (!TextUtils.isEmpty(strContentType)) {

			// For "application/json; charset=Shift_JIS" the text after "charset=" gives Shift_JIS;
			// without that marker UTF-8 is kept.
			int idxOfCharSet = strContentType.indexOf("charset=");
			if (idxOfCharSet != -1) {
				encode = strContentType.substring(idxOfCharSet + 8);
			}
		}

		final int CHUNK_SIZE = 1024 * 10;
		InputStream in;
		if (!isError) {
			in = new BufferedInputStream(connection.getInputStream());
		} else {
			in = connection.getErrorStream();
		}
		// An absent stream, such as a response with no error body, yields an empty string rather
		// than an exception.
		if (in == null) {
			return "";
		}
		try {
		int contentLength = connection.getContentLength();
		ByteArrayOutputStream buf;

		if (contentLength > 0) {
			buf = new ByteArrayOutputStream(contentLength);
		} else {
			buf = new ByteArrayOutputStream();
		}
		byte[] tmp = new byte[CHUNK_SIZE];
		// Reads 10 KB chunks until end of stream; the finally closes the stream even when decoding
		// with the chosen charset fails.
		while (true) {
			int readBytes = in.read(tmp);
			if (readBytes == -1) {
				break;
			}
			if (readBytes > 0) {
				buf.write(tmp, 0, readBytes);
			}
		}
		return new String(buf.toByteArray(), encode);
		} finally {
			in.close();
		}

	}
}
