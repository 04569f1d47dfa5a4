/*
 * Sends the inquiry-number request for a box and reports the outcome only through an ApiCallback.
 * requestInquiryNumber builds the URL, connection and JSON body on the caller's thread. It then
 * hands an ApiRequest to ApiTask, so the body write, status check and response read happen on a
 * worker thread. InquiryResult builds and parses the three-field response JSON.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ResultCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryNumberApi extends ApiBase {

	public InquiryNumberApi() {
		super();
	}

	/**
	 * Returns -1 after reporting a setup failure to the listener on the calling thread, and 0 once
	 * the task is queued; the HTTP outcome itself reaches only the listener.
	 */
	public int requestInquiryNumber(BoxId serialNumber, ApiCallback listener) {
		// A listener whose exact class is not RequestController is wrapped: the request is queued
		// with a new controller, and the controller receives all later callbacks. Because classes
		// are compared exactly, a subclass of RequestController is wrapped too.
		if (listener.getClass() != RequestController.class) {
            final RequestController controller = new RequestController(listener);
            controller.queueClientRequest(serialNumber, listener);
            listener = controller;
        }

		URL url = null;
		try {
			String api = "ccs-pf/api/inquiryNumber";
			// The app secret is sent as the ccsPfKey query parameter, and the path is appended to
			// getBaseUrl directly rather than through getApiPath.
			String apiUrl = getBaseUrl() + api + "?ccsPfKey=" + AppModel.getInstance().getAppSecret().getValue();

			url = new URL(apiUrl); 			
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "サポート識別番号取得要求");
			}
			if (DebugLog.dumpEnabled) {
				DebugLog.logVerbose(getClass(), apiUrl);
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			connection.setRequestProperty("Accept",
					"application/json");
			connection.setDoInput(true);
			connection.setDoOutput(true);			
			connection.setRequestProperty("User-Agent", userAgent);
			

			requestBody = new JSONObject();
			requestBody.put("serviceType", "1");
			requestBody.put("boxId", serialNumber);
			requestBody.put("deviceToken", "");
			if (DebugLog.dumpEnabled) {
				DebugLog.logVerbose(getClass(), requestBody.toString());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.onError("ccs-pf/api/inquiryNumber", -1,
					ResultCodes.ERROR_GENERAL);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError("ccs-pf/api/inquiryNumber", -1,
					ResultCodes.ERROR_NETWORK);
			return -1;
		} catch (JSONException e) {

			e.printStackTrace();
			listener.onError("ccs-pf/api/inquiryNumber", -1,
					ResultCodes.ERROR_GENERAL);
			return -1;
		}
		final ApiCallback listener_a = listener;
		// 通信部
		final ApiRequest request = new ApiRequest() {
			@Override
			public int perform() {
				int ret = 0;
				try {
					// Inside this anonymous ApiRequest, connection and requestBody resolve to the
					// snapshot fields taken at creation, while responseBody is the shared ApiBase
					// field.
					OutputStreamWriter outStreamWriter = new OutputStreamWriter(
							connection.getOutputStream());
					outStreamWriter.write(requestBody.toString());
					outStreamWriter.close();

					ret = checkResponseCode(connection, listener_a,
							"ccs-pf/api/inquiryNumber", ResultCodes.ERROR_GENERAL);
					// -3 means checkResponseCode has already called onError, so nothing more is
					// reported.
					if (ret == -3) {
						// do nothing
					} else if (ret == 200) {
						responseBody = new JSONObject(readResponseBody(connection, false));
						listener_a.onSuccess("ccs-pf/api/inquiryNumber",
								responseBody);
					} else {
						String codeNum = ResultCodes.ERROR_GENERAL;
						// Any status other than 200 is passed on with that status; only
						// HTTP_UNAUTHORIZED changes the code, so a 404 gives ERROR_GENERAL with
						// status 404.
						if (ret == ResultCodes.HTTP_UNAUTHORIZED) {
							codeNum = ResultCodes.CODE_UNAUTHORIZED;
						}
						listener_a
								.onError("ccs-pf/api/inquiryNumber", ret,
										codeNum);
					}

				} catch (java.net.SocketTimeoutException e) {
					// This catch must come before the IOException one, because
					// SocketTimeoutException is a subclass of IOException.
					e.printStackTrace();
					listener_a.onError("ccs-pf/api/inquiryNumber", -1,
							ResultCodes.ERROR_TIMEOUT);
				} catch (IOException e) {

					String msg = e.getMessage();
					// An IOException whose message contains AUTH_CHALLENGE is reported as status
					// 401 with CODE_UNAUTHORIZED instead of as a network error.
					if (msg != null && msg.contains(ResultCodes.AUTH_CHALLENGE)) {
						listener_a.onError("ccs-pf/api/inquiryNumber", 401, ResultCodes.CODE_UNAUTHORIZED);
						ret = 401;
					} else {
						e.printStackTrace();
						listener_a.onError("ccs-pf/api/inquiryNumber", -1,
								ResultCodes.ERROR_NETWORK);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener_a.onError("ccs-pf/api/inquiryNumber", -1,
							ResultCodes.ERROR_GENERAL);
				} finally {
					// The connection is closed in every outcome, and ApiTask discards the returned
					// status.
					if (connection != null) {
						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return ret;
			}
		};

		new ApiTask().execute(request);
		return 0;
	}

	public static class InquiryResult {
		private String result;
		private String errorCode;
		private String inquiryNumber;
		
		/**
		 * サポート識別番号取得のレスポンスをJSON形式で生成します。
		 */
		public static JSONObject buildResponse(String result, String errorCode, String inquiryNumber) throws JSONException {
			JSONObject responseBody = new JSONObject();
			responseBody.put("result", result);
			responseBody.put("errorCode", errorCode);
			responseBody.put("inquiryNumber", inquiryNumber);
			return responseBody;
		}

		public String getErrorCode() {
			return errorCode;
		}

		public String getInquiryNumber() {
			return inquiryNumber;
		}

		public String getResult() {
			return result;
		}

		/**
		 * Uses getString, so a missing key throws JSONException partway through; fields read
		 * before that keep their new values, and a body without errorCode updates result only.
		 */
		public void parseResponse(JSONObject responseBody) throws JSONException {
			result = responseBody.getString("result");
			errorCode = responseBody.getString("errorCode");
			inquiryNumber = responseBody.getString("inquiryNumber");
		}

	}
	
}
