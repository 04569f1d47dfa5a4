package jp.co.welrirel.hms.smartlink.api;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceFactory;
import jp.co.welrirel.hms.smartlink.ResultCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スマートリンク操作APIクラス。
 * 
 */
public class SmartLinkApi extends ApiBase {


	/**
	 * Relies on ApiBase's constructor; connection, requestBody, responseBody and userAgent, used
	 * by every request method below, are inherited fields and are not declared in this class.
	 */
	public SmartLinkApi() {
		super();
	}

	/**
     * ログイン処理を行います。
     * @param appSecret app secret
     * @param loginId ログインID
     * @param password パスワード
     * @param terminalAppId 端末アプリのID
     * @param callback コールバック
     * @return 処理結果
     */
    public int requestLogin(NameHolder appSecret, String loginId, String password, String terminalAppId, ApiCallback callback) {

        // Everything up to the ApiTask runs synchronously when requestLogin is called; a failure
        // there is reported through callback.onError and returns -1 without queuing any task.
        // Unlike most methods here, the callback is not wrapped in a RequestController, so results
        // go straight to the object the caller passed.
        String reqUrl;
        try {
            // Only appSecret travels in the query string; the login id and password go in the JSON
            // body, so they never appear in the URL that the dump log prints.
            reqUrl = getApiPath() + "setting/login/" + "?appSecret=" + appSecret.getValue();
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "ログイン要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }         

            // In this dump line the password is replaced by asterisks, while loginId and
            // terminalAppId are printed in full.
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(),
                        "loginId:" + loginId + ", password:****, terminalAppId:" + terminalAppId);   //$NON-NLS-1$  //$NON-NLS-2$
            }         
            // The connection is stored in the inherited field rather than a local because
            // perform() reads it from that field later; the anonymous class sees whatever the
            // field holds at the time perform() runs.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            // With redirects off, a 3xx reply is not followed; it reaches the status checks in
            // perform() as its own code and ends in the final else branch as ERROR_GENERAL.
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                       
            // Both timeouts are 30000 ms, that is 30 seconds each; when either expires, the
            // failure surfaces in perform() as a SocketTimeoutException and is reported as
            // ERROR_TIMEOUT.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            // setDoOutput(true) must be set before perform() calls getOutputStream(); without it
            // HttpURLConnection throws a ProtocolException, which would end in the IOException
            // handler as a network error.
            connection.setDoOutput(true);
            
            connection.setRequestProperty("User-Agent", userAgent);
            
            // The body has three keys, and loginId is sent under the name userId; a JSONException
            // from any put is caught below and reported as ERROR_GENERAL.
            requestBody = new JSONObject();
            requestBody.put("terminalAppId", terminalAppId);   //$NON-NLS-1$
            requestBody.put("userId", loginId);   //$NON-NLS-1$
            requestBody.put("password", password);   //$NON-NLS-1$

        } catch (MalformedURLException e) {
            // MalformedURLException is caught before IOException because it is a subclass of it;
            // swapping the two catches would not compile. A bad URL or JSON error maps to
            // ERROR_GENERAL, other I/O errors from openConnection map to ERROR_NETWORK, and each
            // returns -1 with status -1.
            e.printStackTrace();
            callback.onError("setting/login/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/login/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("setting/login/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        }

        // Hands the network phase to a new ApiTask; requestLogin returns 0 right after this, so
        // the HTTP outcome reaches the caller only through onSuccess or onError.
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                // Starts at 0, so an exception thrown before checkResponseCode returns leaves 0 as
                // the value handed back to ApiTask.
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    // The body must be written and the writer closed before the response code is
                    // requested, because once HttpURLConnection starts reading the response the
                    // request body can no longer be written.
                    ows.write(requestBody.toString());
                    ows.close();

                    // checkResponseCode receives the callback and ERROR_GENERAL as this endpoint's
                    // default; when it returns -3, perform() returns at once and makes no callback
                    // of its own. The finally block still runs on that return, so the connection
                    // is disconnected.
                    responseCode = checkResponseCode(connection, callback, "setting/login/", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), String.format("Response code:%d", responseCode)); //$NON-NLS-1$
                    }
                    // Only 200 counts as login success and the callback gets null data because no
                    // body is read; any other 2xx, such as 201 or 204, falls through to the final
                    // else and is reported as ERROR_GENERAL.
                    if (responseCode == 200) {
                        callback.onSuccess("setting/login/", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
			    // For a 401 status the server's own errorCode is forwarded, not a fixed
			    // ERROR_UNAUTHORIZED; a body without errorCode, or with a null one, forwards an
			    // empty string. A body that is not JSON throws JSONException, which the outer
			    // catch reports as -1 with ERROR_GENERAL.
			    responseBody = new JSONObject(readResponseBody(connection, true));
                        // 認証エラー.
                        String errorCode = SmartLinkApi.parseErrorCode(responseBody);
                        callback.onError("setting/login/", responseCode, errorCode);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_BAD_REQUEST) {
                        try {
                            // The inner catch handles only IOException from reading the 400 body;
                            // a JSONException from parsing it escapes to the outer catch, which
                            // reports status -1 instead of 400.
                            responseBody = new JSONObject(readResponseBody(connection, true));
                            String errorCode = SmartLinkApi.parseErrorCode(responseBody);
                            // errorCode cannot be null here because parseErrorCode returns either
                            // an empty string or a string value. Only CODE_ACCOUNT_LOCKED is
                            // passed through; any other code, including an empty one, becomes
                            // ERROR_GENERAL with status 400 kept.
                            if (errorCode.equals(ResultCodes.CODE_ACCOUNT_LOCKED)) {

                                callback.onError("setting/login/", responseCode, errorCode);
                            } else {
                                callback.onError("setting/login/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                            }
                        } catch (IOException e) {
                            // 本文が読めない場合は一般エラー
                            callback.onError("setting/login/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                        }

                    } else {
                        // Any remaining status ends here with that status passed through; for
                        // example a 503 reply gives onError with 503 and ERROR_GENERAL.
                        callback.onError("setting/login/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException extends IOException, so it has to be caught first; if
                    // the order were swapped, timeouts would reach the IOException handler and be
                    // reported as ERROR_NETWORK.
                    e.printStackTrace();
                    callback.onError("setting/login/", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException whose message contains AUTH_CHALLENGE is treated as an
                    // authentication failure: responseCode becomes 401 and the callback gets the
                    // fixed ERROR_UNAUTHORIZED, unlike the 401 status branch, which forwards the
                    // server's errorCode. A null message skips the check and is reported as -1
                    // with ERROR_NETWORK.
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        callback.onError("setting/login/", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        callback.onError("setting/login/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {

                    // In this method a JSONException can only come from parsing an error body in
                    // the 401 or 400 branches, because a 200 reply is never parsed.
                    e.printStackTrace();
                    callback.onError("setting/login/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$

                } finally {
                    // Runs on every exit from the try block, the -3 return included, so the
                    // connection is released once perform() has started; an exception from
                    // disconnect is printed and swallowed so it cannot replace the return value.
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // ApiTask receives the HTTP status, 401 for a failure whose message carried the
                // challenge, or 0 when an exception came before any status was read.
                return responseCode;
            }

        });

        // 0 only means the task was queued; it says nothing about whether the login succeeded.
        return 0;

    }

    /**
     * 新ID基盤でのログイン処理を行います。
     * @param appSecret app secret
     * @param code 一時アクセストークン
     * @param nonce nonce
     * @param terminalAppId 端末アプリのID
     * @param callback コールバック
     * @return 処理結果
     */
    public int requestIdPlatformLogin(NameHolder appSecret, String code, String nonce, String terminalAppId, ApiCallback callback) {

        // Stays null unless one of the build checks below matches; the four branches differ only
        // in the serviceName value added after appSecret.
        String reqUrl = null;
        try {
            // The checks are tested in order and the first true one decides, so when several flags
            // are true the earliest wins; for example a global build that is also in test mode
            // sends serviceName=auth-pf.
            if (AppUtils.isGlobalBuild()) {
                reqUrl = getApiPath() + "setting/login/" + "?" + "appSecret" + "=" + appSecret.getValue()
                        + "&" + "serviceName" + "=" + "auth-pf";
            } else if (AppUtils.isTestMode()) {
                reqUrl = getApiPath() + "setting/login/" + "?" + "appSecret" + "=" + appSecret.getValue()
                        + "&" + "serviceName" + "=" + "vendor-tw";
            } else if (AppUtils.isWarmModel()) {
                reqUrl = getApiPath() + "setting/login/" + "?" + "appSecret" + "=" + appSecret.getValue()
                        + "&" + "serviceName" + "=" + "vendor-egy";
            } else if (AppUtils.isNaRegion()) {
                reqUrl = getApiPath() + "setting/login/" + "?" + "appSecret" + "=" + appSecret.getValue()
                        + "&" + "serviceName" + "=" + "vendor-usa";
            }
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "新ID基盤：ログイン要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }
            if (DebugLog.dumpEnabled) {
                // code and nonce are printed as asterisks in this dump line, and only
                // terminalAppId appears in clear text.
                DebugLog.logVerbose(getClass(),
                        "code:****, nonce:****, terminalAppId:" + terminalAppId);   //$NON-NLS-1$
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", userAgent);

            // terminalAppId is always in the body; which token fields join it is decided by the
            // branches below.
            requestBody = new JSONObject();
            requestBody.put("terminalAppId", terminalAppId);   //$NON-NLS-1$
            // 台湾・米国向けはトークンのみ送信
            if ((AppUtils.isTestMode() || AppUtils.isNaRegion()) && code != null) {
                requestBody.put("tempAccToken", code);   //$NON-NLS-1$
            } else if (code != null && nonce != null) {
                requestBody.put("tempAccToken", code);   //$NON-NLS-1$
                // The nonce is sent under the key password, the same key requestLogin uses for the
                // user's password.
                requestBody.put("password", nonce);   //$NON-NLS-1$
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/login/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/login/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("setting/login/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        }

        // The network phase matches requestLogin's: the same tag, the same status mapping, the
        // same account-lock handling on 400 and the same treatment of the challenge message, so a
        // change to one handler normally belongs in both.
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // As in requestLogin, -3 ends perform() without a callback from this method,
                    // and the finally block still disconnects.
                    responseCode = checkResponseCode(connection, callback, "setting/login/", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), String.format("Response code:%d", responseCode)); //$NON-NLS-1$
                    }
                    if (responseCode == 200) {
                        callback.onSuccess("setting/login/", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // This read has no local IOException catch, unlike the 400 branch, so a
                        // failure while reading a 401 body goes to the outer IOException handler
                        // and becomes ERROR_NETWORK, or 401 with ERROR_UNAUTHORIZED when its
                        // message contains AUTH_CHALLENGE.
                        responseBody = new JSONObject(readResponseBody(connection, true));
                        // 認証エラー.
                        String errorCode = SmartLinkApi.parseErrorCode(responseBody);
                        callback.onError("setting/login/", responseCode, errorCode);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_BAD_REQUEST) {
                        try {
                            responseBody = new JSONObject(readResponseBody(connection, true));
                            String errorCode = SmartLinkApi.parseErrorCode(responseBody);
                            // Example: a 400 body whose errorCode equals CODE_ACCOUNT_LOCKED is
                            // forwarded with that code, while a 400 body with any other code, or
                            // none, gives ERROR_GENERAL with status 400.
                            if (errorCode.equals(ResultCodes.CODE_ACCOUNT_LOCKED)) {
                                callback.onError("setting/login/", responseCode, errorCode);
                            } else {
                                callback.onError("setting/login/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                            }
                        } catch (IOException e) {
                            // 本文が読めない場合は一般エラー
                            callback.onError("setting/login/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                        }
                    } else {
                        callback.onError("setting/login/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    callback.onError("setting/login/", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    // Here the failure carries no parsed body, so the fixed ERROR_UNAUTHORIZED is
                    // reported with 401 instead of a server errorCode.
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        callback.onError("setting/login/", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        callback.onError("setting/login/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("setting/login/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Returns the status, 401 for a challenge-message failure, or 0 when no status was
                // read.
                return responseCode;
            }

        });

        return 0;
    }


/**
 * 端末アプリIDをレスポンスから解析します。
 * 
 * @param response サーバーからのレスポンス
 * @return 端末アプリID
 * @throws JSONException
 */

    public static String parseTerminalAppId(JSONObject response) throws JSONException {

        // getString throws JSONException when terminalAppId is absent, so a response without the
        // key produces an exception rather than an empty or null id; the empty String created
        // first is replaced at once.
        String terminalAppId = new String();
        terminalAppId = response.getString("terminalAppId");

        return terminalAppId;
    }

/**
 * レスポンスからエラーコードを取得します。
 * 
 * @param response サーバーからのレスポンス
 * @return エラーコード(無い場合は空文字列)
 * @throws JSONException
 */
    public static String parseErrorCode(JSONObject response) throws JSONException {
        // isNull is true both when errorCode is missing and when it holds JSON null, so {} and
        // {"errorCode":null} both return an empty string. Returning "" instead of null lets the
        // login and pairing handlers call equals and length on the result without a null check.
        if (response.isNull("errorCode")) {
            return "";
        }
        return response.getString("errorCode");
    }

/**
 * 紐付け処理を行います。
 * @param boxId 紐付け対象のID
 * @param houseFlag houseFlagパラメータ
 * @param appSecret app secret
 * @param callback コールバック
 * @return 処理結果
 */
    public int requestPairing(BoxId boxId, boolean houseFlag, NameHolder appSecret, ApiCallback callback) {

        // getClass() is compared exactly, so a subclass of RequestController is still wrapped,
        // while a RequestController itself is used as is and is never wrapped twice. When
        // wrapping, the method's arguments go to the new controller through queueLogout, and the
        // controller then replaces callback for every later onError and onSuccess, setup failures
        // included.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueLogout(boxId, appSecret, controller);
            callback = controller;
        }
        String reqUrl;

        try {
            // boxId, houseFlag and appSecret all travel in the query; houseFlag is concatenated as
            // a boolean, so the URL ends with &houseFlag=true or &houseFlag=false.
            reqUrl = getApiPath() + "setting/pairing/?appSecret=" + appSecret.getValue() + "&boxId="   //$NON-NLS-1$  //$NON-NLS-2$
                    + boxId.getBoxId() + "&houseFlag=" + houseFlag;   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "紐付け登録要求"); //$NON-NLS-1$
            }  
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }  
            // This POST carries no body: setDoOutput is never set and nothing is written, so
            // perform() goes straight to reading the status.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", userAgent);   

        } catch (MalformedURLException e) {
            // Both setup failures report ERROR_PAIRING, rather than splitting into ERROR_GENERAL
            // and ERROR_NETWORK as most other methods here do.
            e.printStackTrace();
            callback.onError("setting/pairing/", -1, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/pairing/", -1, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
            return -1;
        }

        // callback is reassigned above, so it is not effectively final and the anonymous
        // ApiRequest cannot capture it; finalCallback carries the chosen callback, controller or
        // original, into perform().
        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {

                    // ERROR_PAIRING is this endpoint's default code for checkResponseCode; a
                    // result of -3 ends perform() without any callback from here, and finally
                    // still disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/pairing/", ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }
                    
                    // Success is 201 Created only, so a 200 reply goes to the error branch below.
                    // The parsed body is handed to onSuccess, whereas most setting calls here pass
                    // null.
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
						responseBody = new JSONObject(readResponseBody(
								connection, false));
						finalCallback.onSuccess("setting/pairing/",
								responseBody);
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        // A 401 status always gives the fixed ERROR_UNAUTHORIZED; the body is not
                        // read, unlike the two login calls.
                        finalCallback.onError("setting/pairing/", responseCode, errorCode);   //$NON-NLS-1$
                    } else {
						// Any other status reads the error body and prefers the server's
						// errorCode, falling back to a local code chosen by status only when that
						// is empty. Example: 409 with body {} gives ERROR_REGISTER, 400 with {}
						// gives ERROR_PAIRING_BAD_REQUEST, 500 with {} gives ERROR_PAIRING, and
						// 409 with a non-empty errorCode forwards that code.
						responseBody = new JSONObject(readResponseBody(
								connection, true));
						String errorCode = parseErrorCode(responseBody);
						// The failure is logged with status and server code before the callback,
						// only when error logging is enabled.
						if (DebugLog.errorEnabled) {
							DebugLog.logError(getClass(), String.format(
									"Pairing failed!code:%d:%s", responseCode, //$NON-NLS-1$
									errorCode));
						}

						if (errorCode.length() != 0) {

							finalCallback.onError("setting/pairing/", responseCode,
									errorCode);

						} else {
							if (responseCode == ResultCodes.HTTP_CONFLICT) {
								errorCode = ResultCodes.ERROR_REGISTER;

							} else if (responseCode == ResultCodes.HTTP_BAD_REQUEST) {
								errorCode = ResultCodes.ERROR_PAIRING_BAD_REQUEST;
							} else {
								errorCode = ResultCodes.ERROR_PAIRING;
							}
							finalCallback.onError("setting/pairing/", responseCode,
									errorCode);
						}
                    }

                } catch (SocketTimeoutException e) {
                    // A timeout in pairing is reported as -1 with ERROR_PAIRING, not ERROR_TIMEOUT
                    // as in most other calls.
                    e.printStackTrace();
                    finalCallback.onError("setting/pairing/", -1, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/pairing/", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        // When the IOException is not an authentication challenge, the handler
                        // still tries to read a body from the connection and applies the same
                        // errorCode-first, status-second mapping as the status branch.
                        try {
                            String body = readResponseBody(connection, true);

							// responseCode holds whatever was set before the exception: 0 if
							// checkResponseCode threw, so a body with an empty errorCode then maps
							// to ERROR_PAIRING, or the real status if the failure came later in
							// the else branch. An empty body is reported as -1 with ERROR_PAIRING.
							if ((body.length() != 0)) {
								responseBody = new JSONObject(body);
								String errorCode;

								errorCode = parseErrorCode(responseBody);
								if (DebugLog.errorEnabled) {
									DebugLog.logError(
											getClass(),
											String.format(
													"Pairing failed!code:%d:%s", //$NON-NLS-1$
													responseCode, errorCode));
								}

								if (errorCode.length() != 0) {

									finalCallback.onError("setting/pairing/",
											responseCode, errorCode);

								} else {
									if (responseCode == ResultCodes.HTTP_CONFLICT) {
										errorCode = ResultCodes.ERROR_REGISTER;

									} else if (responseCode == ResultCodes.HTTP_BAD_REQUEST) {
										errorCode = ResultCodes.ERROR_PAIRING_BAD_REQUEST;
									} else {
										errorCode = ResultCodes.ERROR_PAIRING;
									}
									finalCallback.onError("setting/pairing/",
											responseCode, errorCode);
								}

							} else {
								finalCallback.onError("setting/pairing/", -1, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
							}
                        } catch (JSONException ee) {
                            // A second JSON failure keeps responseCode in the report, while a
                            // second I/O failure reports -1; both use ERROR_PAIRING.
                            ee.printStackTrace();
                            finalCallback.onError("setting/pairing/", responseCode, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
                        } catch (IOException ee) {
                            ee.printStackTrace();
                            finalCallback.onError("setting/pairing/", -1, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
                        }

                    }
                } catch (JSONException e) {
                    // Reached when a 201 body or an error body is not valid JSON, and reported as
                    // -1 with ERROR_PAIRING.
                    e.printStackTrace();
                    finalCallback.onError("setting/pairing/", -1, ResultCodes.ERROR_PAIRING);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return responseCode;
            }

        });

        // 0 only confirms the task was queued.
        return 0;

    }

/**
 * レスポンスから機器情報を解析します。
 * @param response サーバーからのレスポンス
 * @return 解析した機器情報のリスト
 * @throws JSONException
 */
    public static ArrayList<Appliance> parseDeviceInfo(JSONObject response) throws JSONException {
        // Requires an echonetData array, since getJSONArray throws JSONException when it is
        // missing; if getJSONObject or Appliance.parseJson throws for any element, the exception
        // leaves the method and no partial list is returned. Array order is kept, and an empty
        // array yields an empty list.
        ArrayList<Appliance> deviceInfoList = new ArrayList<Appliance>();
        JSONArray echonetDeviceArray = response.getJSONArray("echonetData"); //$NON-NLS-1$
        for (int i = 0; i < echonetDeviceArray.length(); i++) {
            JSONObject devInfo = echonetDeviceArray.getJSONObject(i);
            Appliance tmpDeviceInfo = new Appliance();

            tmpDeviceInfo.parseJson(devInfo);
            deviceInfoList.add(tmpDeviceInfo);

        }
        return deviceInfoList;

    }

/**
 * 機器情報変更処理を行います。
 * @param boxId 変更対象のID
 * @param appSecret app secret
 * @param mode 1: 削除、それ以外: ラベル更新
 * @param connector 変更する機器情報
 * @param callback コールバック
 * @return 処理結果
 */
    public int updateDeviceInfo(BoxId boxId, NameHolder appSecret, int mode, Appliance connector,ApiCallback callback) {

        // Wrapping passes boxId, appSecret, mode and connector to queueIndexed before the request
        // is built.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueIndexed(boxId, appSecret, mode, connector, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            // Unlike the other methods, the body is built before the URL and connection, so a
            // JSONException from either toJson call stops the method before any connection is
            // opened.
            requestBody = new JSONObject();
            // Only mode 1 selects delete; any other value, such as 0 or 2, sends labelUpdate.
            if (mode == 1) {
                requestBody.put("mode", "delete");   //$NON-NLS-1$  //$NON-NLS-2$
            } else {
                requestBody.put("mode", "labelUpdate");   //$NON-NLS-1$  //$NON-NLS-2$
            }
               
        
            requestBody.put("type","echonetLite");   //$NON-NLS-1$  //$NON-NLS-2$
            requestBody.put("echonetData", connector.toJson(true));

            // getLabelData() is dereferenced for both modes, delete included, so the connector
            // must carry label data even when it is being deleted.
            requestBody.put("labelData", connector.getLabelData().toJson()); 
            
            reqUrl = getApiPath() + "setting/deviceInfo" + "?boxId=" + boxId.getBoxId()   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器情報変更要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           

            connection = (HttpURLConnection) url.openConnection();
            // Same path and query as registerDeviceInfo and fetchDeviceInfo; only the HTTP method,
            // PUT here, tells the server which operation is meant.
            connection.setRequestMethod("PUT"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        }

        // Captures the possibly replaced callback for perform(), since callback itself is
        // reassigned and not effectively final.
        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // A -3 result ends perform() with no callback from here; the finally block
                    // still disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/deviceInfo", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }
                    // Both 200 and 201 count as success; no response body is read on any branch,
                    // which is why this perform() has no JSONException catch.
                    if (responseCode == 200 || responseCode == 201) {
                        finalCallback.onSuccess("setting/deviceInfo", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/deviceInfo", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        // Every other status, 404 included, is reported as ERROR_GENERAL with that
                        // status.
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/deviceInfo", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // A timeout reports -1 with ERROR_TIMEOUT, unlike registerDeviceInfo on the
                    // same path.
                    finalCallback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    // A challenge message maps to 401 with ERROR_UNAUTHORIZED; any other I/O
                    // failure maps to -1 with ERROR_NETWORK.
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/deviceInfo", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;

    }

/**
 * 機器情報を登録します。
 * @param boxId 機器IDを指定
 * @param appSecret app secret
 * @param connector 機器情報を含むオブジェクト
 * @param callback コールバック
 * @return 処理結果
 */
    public int registerDeviceInfo(BoxId boxId, NameHolder appSecret, Appliance connector,ApiCallback callback) {

        // Wrapping passes boxId, appSecret and connector to queueForward.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueForward(boxId, appSecret, connector, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            reqUrl = getApiPath() + "setting/deviceInfo" + "?boxId=" + boxId.getBoxId()   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器情報登録要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", userAgent);
            
            // The body matches updateDeviceInfo's without the mode key: type, echonetData from
            // connector.toJson(true) and labelData.
            requestBody = new JSONObject();
            requestBody.put("type", "echonetLite");   //$NON-NLS-1$   //$NON-NLS-2$
            requestBody.put("echonetData", connector.toJson(true));   //$NON-NLS-1$
            requestBody.put("labelData", connector.getLabelData().toJson()); 
       
        } catch (MalformedURLException e) {
            // Every setup failure, whether URL, I/O or JSON, reports ERROR_REGISTER instead of
            // splitting into general and network codes.
            e.printStackTrace();
            callback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_REGISTER);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_REGISTER);   //$NON-NLS-1$
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_REGISTER);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // ERROR_REGISTER is the default code handed to checkResponseCode, matching the
                    // setup failures above.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/deviceInfo", ResultCodes.ERROR_REGISTER);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    // Only 201 is success; a 200 reply would be reported as ERROR_REGISTER with
                    // status 200.
                    if (responseCode == 201) {
                        finalCallback.onSuccess("setting/deviceInfo", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/deviceInfo", responseCode, errorCode);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_CONFLICT) {
                        // 409 maps to ERROR_DEVICE_CONFLICT, kept apart from ERROR_REGISTER, which
                        // covers every other failure status.
                        String errorCode = ResultCodes.ERROR_DEVICE_CONFLICT;
                        finalCallback.onError("setting/deviceInfo", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        String errorCode = ResultCodes.ERROR_REGISTER;
                        finalCallback.onError("setting/deviceInfo", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // Timeouts and non-challenge I/O failures both report -1 with ERROR_REGISTER,
                    // so this method's own handlers never pass ERROR_TIMEOUT or ERROR_NETWORK.
                    finalCallback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_REGISTER);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/deviceInfo", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/deviceInfo", -1, ResultCodes.ERROR_REGISTER);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;

    }

/**
 * 機器情報を取得します。
 * @param boxId 機器IDを指定
 * @param appSecret app secret
 * @param callback コールバック
 * @return 処理結果
 */
    public int fetchDeviceInfo(BoxId boxId, NameHolder appSecret, ApiCallback callback) {

        // Wrapping passes boxId and appSecret to queueClose.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueClose(boxId, appSecret, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            // Same path and query as update and register; the GET method and the _GET suffix on
            // the callback tag set this call apart from those two.
            reqUrl = getApiPath() + "setting/deviceInfo" + "?boxId=" + boxId.getBoxId()   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器情報取得要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           
            connection = (HttpURLConnection) url.openConnection();
            // A GET with no body, so neither setDoOutput nor Content-Type is set and perform()
            // reads the status directly.
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に            
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("User-Agent", userAgent);
     
          
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo_GET", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/deviceInfo_GET", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // The tag passed here and to every callback below carries the _GET suffix, so
                    // a listener shared with the PUT and POST calls can tell the replies apart.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/deviceInfo_GET", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    if (responseCode == 200) {
                        // A 200 reply is parsed into a JSONObject and handed to onSuccess; a body
                        // that is not JSON goes to the JSONException catch and is reported as -1
                        // with ERROR_GENERAL instead of success.
                        responseBody = new JSONObject(readResponseBody(connection, false));
                        finalCallback.onSuccess("setting/deviceInfo_GET", responseBody);   //$NON-NLS-1$

                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/deviceInfo_GET", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/deviceInfo_GET", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/deviceInfo_GET", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/deviceInfo_GET", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/deviceInfo_GET", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/deviceInfo_GET", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;
    }

/**
 * ラベル情報オブジェクト生成
 * @return ラベル情報を含むオブジェクト
 */
    public DeviceLabel createLabelInfo() {
        // Each call returns a new DeviceLabel whose LabelData is created in its constructor, so
        // labelInfo is non-null on return.
        DeviceLabel labelInfo = new DeviceLabel();
        return labelInfo;
    }

/**
 * 機器ラベル情報を保持するクラスです。
 */
    public static class DeviceLabel {
        /**
         * Created in the constructor and filled by parseDeviceLabel; the getName of its LabelData
         * stays null until then.
         */
        public LabelData labelInfo;
        
        public DeviceLabel() {
            super();
            labelInfo = new LabelData();

        }
        
        /**
         * The getString calls come before the nested parse, so a missing maker, series, model,
         * serialNumber, echonetNode or echonetObject throws JSONException before labelInfo is
         * touched; after that a missing labelData object throws as well.
         */
        public void parseDeviceLabel(JSONObject labelData) throws JSONException {
            labelData.getString("maker");   //$NON-NLS-1$
            labelData.getString("series");   //$NON-NLS-1$
            labelData.getString("model");   //$NON-NLS-1$
            labelData.getString("serialNumber");   //$NON-NLS-1$
            labelData.getString("echonetNode");   //$NON-NLS-1$
            labelData.getString("echonetObject");   //$NON-NLS-1$

            JSONObject tmpLabelData = labelData.getJSONObject("labelData");   //$NON-NLS-1$
            labelInfo.parseLabelData(tmpLabelData);
        }

    }
/**
 * ラベルデータを保持するクラスです。
 */
    public static class LabelData {
        /**
         * Stays null until parseLabelData reads it.
         */
        private String name;
        
        public String getName(){
            return name;
        }
        
        /**
         * Private, so code outside SmartLinkApi cannot create a LabelData; it gets one only
         * through a DeviceLabel.
         */
        private LabelData (){
            super();
        }

        /**
         * place is read before name and deviceType after it, so a missing place throws before name
         * changes, while a missing deviceType throws after name has already been set.
         */
        public void parseLabelData(JSONObject labelData) throws JSONException {
            labelData.getString("place");   //$NON-NLS-1$
            this.name = labelData.getString("name");   //$NON-NLS-1$
            labelData.getString("deviceType");   //$NON-NLS-1$
        }
        
    }

/**
 * ユーザ情報オブジェクト生成
 * @return ユーザ情報を含むオブジェクト
 */
    public UserInfo createUserInfo() {
        // The only way for code outside SmartLinkApi to obtain a UserInfo, since its constructor
        // is private; all its fields start as null or false until parseUserInfo runs.
        return new UserInfo();
    }

/**
 * ユーザ情報を取得します。
 * @param termId 端末アプリID
 * @param appSecret app secret
 * @param callback コールバック
 * @return 処理結果
 */
    public int fetchUserInfo(String termId, NameHolder appSecret, ApiCallback callback) {

        // Wrapping passes termId and appSecret to queueNotice.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueNotice(termId, appSecret, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            // Keyed by terminal app id rather than boxId; termId is appended to the query as
            // given.
            reqUrl = getApiPath() + "setting/userInfo" + "?terminalAppId=" + termId   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "ユーザ情報取得要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("User-Agent", userAgent);
           
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/userInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/userInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/userInfo", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    if (responseCode == 200) {
                        // Only 200 is success and the body is parsed here, so malformed JSON is
                        // reported by the JSONException catch as -1 with ERROR_GENERAL.
                        responseBody = new JSONObject(readResponseBody(connection, false));
                        finalCallback.onSuccess("setting/userInfo", responseBody);   //$NON-NLS-1$

                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/userInfo", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/userInfo", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // A timeout reports -1 with ERROR_TIMEOUT.
                    finalCallback.onError("setting/userInfo", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/userInfo", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/userInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/userInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });
        return 0;
    }

/**
 * ユーザ情報を保持するクラスです。
 */
    public static class UserInfo {
        private String mailAddr;
        private String zipCode;
        private String nickname;
        private String userId;
        private boolean ownerFlag;
        
        private UserInfo() {

            super();
           
        }
        
        public String getMailAddr(){
            return mailAddr;
        }
        
        public String getNickname(){
            return nickname;
        }
        
        public boolean isOwner(){
            return ownerFlag;
        }
        
        public String getUserId(){    
            return userId;
        }
        
        public String getZipCode(){
            return zipCode;
        }
        

        /**
         * Each getString or getBoolean throws JSONException when its key is missing, except on
         * warm models, where nickname is copied from userId and the nickname key is not read.
         * userId is assigned first because the nickname line may reuse it. Fields are set one at a
         * time, so a failure part way, for example a missing zipCd, leaves userId, nickname and
         * ownerFlag updated while zipCode and mailAddr keep their old values.
         */
        public void parseUserInfo(JSONObject userInfo) throws JSONException {
            this.userId =  userInfo.getString("userId");   //$NON-NLS-1$
            this.nickname = AppUtils.isWarmModel() ? this.userId : userInfo.getString("nickname");   //$NON-NLS-1$
            this.ownerFlag = userInfo.getBoolean("ownerFlag");   //$NON-NLS-1$
            this.zipCode = userInfo.getString("zipCd");   //$NON-NLS-1$
            this.mailAddr = userInfo.getString("mailAddr");   //$NON-NLS-1$
        }
        
    }

/**
 * 紐付け解除処理を行います。
 * @param boxId 解除対象のID
 * @param terminalAppId 端末アプリのID
 * @param houseFlag houseFlagパラメータ
 * @param appSecret app secret
 * @param callback コールバック
 * @return 処理結果
 */
    public int requestUnpairing(BoxId boxId, String terminalAppId, boolean houseFlag, NameHolder appSecret, ApiCallback callback) {
 
        // Wrapping passes boxId, terminalAppId and appSecret to queueLogin; houseFlag is not among
        // the values handed over.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueLogin(boxId, terminalAppId, appSecret, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            // Same path as requestPairing, with terminalAppId added to the query; for example
            // houseFlag true ends the URL with &houseFlag=true.
            reqUrl = getApiPath() + "setting/pairing/" + "?appSecret=" + appSecret.getValue() + "&terminalAppId=" + terminalAppId + "&boxId="   //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
                    + boxId.getBoxId() + "&houseFlag=" + houseFlag;   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "紐付け登録解除要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }

            // Sent as PUT with no body and without setDoOutput, so the request consists of the
            // query string alone.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                       
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("User-Agent", userAgent);
      
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/pairing/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/pairing/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {

                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/pairing/", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    // Success here is 200, while pairing expects 201.
                    if (responseCode == 200) {
                        finalCallback.onSuccess("setting/pairing/", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/pairing/", responseCode, errorCode);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_NOT_FOUND) {
                        // 対象が存在しない
                        String errorCode = ResultCodes.ERROR_NOT_FOUND;
                        // 404 maps to ERROR_NOT_FOUND, keeping a missing pairing apart from other
                        // failure statuses, which get ERROR_GENERAL.
                        finalCallback.onError("setting/pairing/", responseCode, errorCode);   //$NON-NLS-1$
                    } else {
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/pairing/", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // A timeout reports -1 with ERROR_TIMEOUT, unlike requestPairing, which
                    // reports ERROR_PAIRING for the same case.
                    finalCallback.onError("setting/pairing/", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/pairing/", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/pairing/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return responseCode;
            }

        });

        return 0;

    }

/**
 * タイムゾーン設定を保持するクラスです。
 */
    public static class TimezoneSetting {

        /**
         * Starts as null; requestBoxSetting sends whatever value is held when its body is built.
         */
        private String timezone;
            
        public TimezoneSetting() {
            this.timezone = null;  
        }
            
        public String getTimezone() {
            return timezone;
        }
            
        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

    }

/**
 * ボックスにタイムゾーンを設定します。
 * @param boxId 設定対象のID
 * @param appSecret app secret
 * @param setting タイムゾーン情報
 * @param callback コールバック
 * @return 処理結果
 */
    public int requestBoxSetting(BoxId boxId, NameHolder appSecret, TimezoneSetting setting, ApiCallback callback) {

        // Wrapping passes boxId, appSecret and the setting object itself to queueResult.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueResult(boxId, appSecret, setting, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            requestBody = new JSONObject();

            // In org.json, put with a null value removes the key, so a TimezoneSetting whose
            // timezone was never set produces the body {}.
            requestBody.put("timezone", setting.getTimezone());   //$NON-NLS-1$


            reqUrl = getApiPath() + "setting/boxSetting" + "?boxId=" + boxId.getBoxId()   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "ボックス設定要求"); //$NON-NLS-1$
                // Printed only under trace logging; a null timezone is printed as the text null by
                // string concatenation.
                DebugLog.logDebug(getClass(), "タイムゾーン："+ setting.getTimezone());
            }    

            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }
            connection = (HttpURLConnection) url.openConnection();
            // PUT with a JSON body to the box setting path.
            connection.setRequestMethod("PUT"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                          
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", userAgent);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/boxSetting", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/boxSetting", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("setting/boxSetting", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/boxSetting", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }
                    // Both 200 and 201 count as success, and no response body is read.
                    if (responseCode == 200 || responseCode == 201) {
                        finalCallback.onSuccess("setting/boxSetting", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/boxSetting", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/boxSetting", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/boxSetting", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/boxSetting", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/boxSetting", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;

    }

/**
 * 仮アダプタ情報の登録要求をします。
 * @param appSecret app secret
 * @param json 設定内容を含むJSONオブジェクト
 * @param callback コールバック
 * @return 処理結果
 */
    public int registerTempBoxInfo(NameHolder appSecret, JSONObject json, ApiCallback callback) {

        // Wrapping passes appSecret and the json object to queueSetting.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueSetting(appSecret, json, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            // Only appSecret is in the query; all adapter data travels in the JSON body.
            reqUrl = getApiPath() + "setting/tempBoxInfo" + "?appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "仮アダプタ登録要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", userAgent);
            // requestBody refers to the caller's JSONObject, not a copy, so its text is taken when
            // perform() calls toString, and changes the caller makes before then are sent.
            requestBody = json;
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), requestBody.toString());
            }
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/tempBoxInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/tempBoxInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/tempBoxInfo", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    // 201 is success, and 409 is also reported through onSuccess with the same
                    // null data, so the two cases look alike to the callback; 200 is reported as
                    // ERROR_GENERAL.
                    if (responseCode == 201) {
                        finalCallback.onSuccess("setting/tempBoxInfo", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/tempBoxInfo", responseCode, errorCode);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_CONFLICT) {
                        // 登録済みの場合も成功扱い
                        finalCallback.onSuccess("setting/tempBoxInfo", null);   //$NON-NLS-1$
                     } else {
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/tempBoxInfo", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // A timeout reports -1 with ERROR_TIMEOUT.
                    finalCallback.onError("setting/tempBoxInfo", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/tempBoxInfo", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/tempBoxInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;

    }

/**
 * 端末情報を取得します。
 * @param boxId 取得対象のID(nullの場合は指定なし)
 * @param appSecret app secret
 * @param mode 取得モード(nullの場合は指定なし)
 * @param callback コールバック
 * @return 処理結果
 */
    public int fetchTerminalInfo(BoxId boxId, NameHolder appSecret, String mode, ApiCallback callback) {

        // Wrapping passes boxId, appSecret and mode to queueDelete; boxId and mode may each be
        // null here.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueDelete(boxId, appSecret, mode, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            reqUrl = getApiPath() + "setting/terminal" + "?appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            // boxId and mode are optional and appended only when non-null; for example, with both
            // null the URL ends at ?appSecret=S, and with only mode M it ends ?appSecret=S&mode=M.
            if (boxId != null) {
                reqUrl = reqUrl + "&boxId=" + boxId.getBoxId();   //$NON-NLS-1$ 
            }
            if (mode != null) {
                reqUrl = reqUrl + "&mode=" + mode;   //$NON-NLS-1$ 
            }

            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "端末情報一覧取得要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/terminal_GET", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/terminal_GET", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/terminal_GET", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    if (responseCode == 200) {
                        // A 200 reply is parsed and handed to onSuccess; malformed JSON is
                        // reported as -1 with ERROR_GENERAL.
                        responseBody = new JSONObject(readResponseBody(connection, false));
                        finalCallback.onSuccess("setting/terminal_GET", responseBody);   //$NON-NLS-1$

                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/terminal_GET", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/terminal_GET", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/terminal_GET", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/terminal_GET", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/terminal_GET", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/terminal_GET", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;
    }

/**
 * 端末情報を登録します。
 * @param appSecret app secret
 * @param name 端末名
 * @param os OS
 * @param osVersion OSバージョン
 * @param pushId プッシュID
 * @param notifySetting 通知設定
 * @param statusNotify 状態通知
 * @param callback コールバック
 * @param useQueue コールバックの代理となるキューを使用するか
 * @return 処理結果
 */
    public int registerTerminal(NameHolder appSecret, String name, String os, String osVersion, String pushId,JSONObject notifySetting, JSONArray statusNotify, ApiCallback callback, boolean useQueue) {

        // The controller is used only when useQueue is true; with false, even a plain callback
        // receives results directly and nothing is passed to queueRecordSave.
        if (useQueue && callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueRecordSave(appSecret, name, os, osVersion, pushId, notifySetting, statusNotify, controller);
            callback = controller;
        }
        String reqUrl;
        try {

            reqUrl = getApiPath() + "setting/terminal" + "?appSecret=" + appSecret.getValue();   //$NON-NLS-1$

            URL url = new URL(reqUrl);
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "端末情報登録要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }          

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", userAgent);

            // The base body comes from a HashMap of name, os, osVersion, pushId and appName; the
            // optional parts are put afterwards.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", name);   //$NON-NLS-1$   
            map.put("os", os);   //$NON-NLS-1$   
            map.put("osVersion", osVersion);   //$NON-NLS-1$   

            map.put("pushId", pushId);   //$NON-NLS-1$   
            // appName joins the server config's app name and the app version name with :1: between
            // them; for example app name A and version 2.3 give A:1:2.3.
            map.put("appName", new ApplianceFactory().createServerConfig().getAppName()
            		+ ":1:" + AppModel.getInstance().getAppVersionName());   //$NON-NLS-1$   //$NON-NLS-2$
            requestBody = new JSONObject(map);
            // notifySettingUpdate and notifyStatusChange are added only when non-null, so passing
            // null leaves the key out of the body.
            if (notifySetting!=null) {
                requestBody.put("notifySettingUpdate", notifySetting);   //$NON-NLS-1$
            }
            if (statusNotify!=null) {
                requestBody.put("notifyStatusChange", statusNotify);   //$NON-NLS-1$
            }
            
       	 	// Global builds add permitTidLogin 1 and expireSecTidLogin 0 to every registration;
       	 	// other builds send neither key.
       	 	if(AppUtils.isGlobalBuild()) {
       	 		// TIDログイン許可設定
       	 		requestBody.put("permitTidLogin", 1);   //$NON-NLS-1$
       	 		requestBody.put("expireSecTidLogin", 0);   //$NON-NLS-1$
       	 	}            
            // The full body is dumped only when dump logging is enabled, after every optional key
            // has been added.
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), requestBody.toString());
            }           

        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/terminal", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/terminal", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("setting/terminal", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/terminal", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    // Only 200 is success for terminal registration; a 201 reply is reported as
                    // ERROR_GENERAL with status 201.
                    if (responseCode == 200) {
                        finalCallback.onSuccess("setting/terminal", null);   //$NON-NLS-1$

                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/terminal", responseCode, errorCode);   //$NON-NLS-1$
                    } else {

                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/terminal", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/terminal", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/terminal", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/terminal", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;

    }
    
    /**
     * 料金単価情報の登録要求をします。
     * @param boxId 設定対象のID
     * @param appSecret app secret
     * @param json 設定内容を含むJSONオブジェクト
     * @param callback コールバック
     * @param useQueue コールバックの代理となるキューを使用するか
     * @return 処理結果
     */
    public int registerBillSetting(BoxId boxId, NameHolder appSecret, JSONObject json, ApiCallback callback, boolean useQueue) {
        // As in registerTerminal, wrapping happens only when useQueue is true; queueJsonSave then
        // receives boxId, appSecret and json.
        if (useQueue && callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueJsonSave(boxId, appSecret, json, controller);
            callback = controller;
        }
        String reqUrl;
        try {           
            reqUrl = getApiPath() + "setting/billSetting" + "?boxId=" + boxId.getBoxId()   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue();   //$NON-NLS-1$
            URL url = new URL(reqUrl);
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "料金単価登録要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }           
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", userAgent);
            
            // The caller's json is used as the body as it stands; requestBody points at the same
            // object until perform() serializes it.
            requestBody = json;
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), requestBody.toString());
            }
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/billSetting", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/billSetting", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // 送信
                    OutputStreamWriter ows = new OutputStreamWriter(connection.getOutputStream());
                    ows.write(requestBody.toString());
                    ows.close();

                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/billSetting", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    // Only 200 is success; a 201 reply would be reported as ERROR_GENERAL with
                    // status 201.
                    if (responseCode == 200) {
                        finalCallback.onSuccess("setting/billSetting", null);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/billSetting", responseCode, errorCode);   //$NON-NLS-1$
                    } else {
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/billSetting", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/billSetting", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/billSetting", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/billSetting", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;
    }

    /**
     * 料金単価情報を取得します。
     * @param boxId 取得対象のID
     * @param appSecret app secret
     * @param callback コールバック
     * @return 処理結果
     */
    public int fetchBillSetting(BoxId boxId, NameHolder appSecret, ApiCallback callback) {

        // Wrapping passes boxId and appSecret to queueStatus.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueStatus(boxId, appSecret, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            // The same path registerBillSetting posts to; here it is read with GET, and the
            // callback tag carries a _GET suffix.
            reqUrl = new String(getApiPath() + "setting/billSetting" + "?boxId=" + boxId.getBoxId()   //$NON-NLS-1$  //$NON-NLS-2$
                    + "&appSecret=" + appSecret.getValue());   //$NON-NLS-1$
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "料金単価取得要求"); //$NON-NLS-1$
            }

            // The URL is logged before it is parsed, so a malformed URL still appears in the dump
            // log ahead of the MalformedURLException.
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }
            URL url = new URL(reqUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に                        
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("Accept", "application/json");


            connection.setRequestProperty("User-Agent", userAgent);
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/billSetting_GET", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/billSetting_GET", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/billSetting_GET", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    if (responseCode == 200) {
                        // A 200 reply is parsed and passed to onSuccess; malformed JSON is
                        // reported as -1 with ERROR_GENERAL.
                        responseBody = new JSONObject(readResponseBody(connection, false));
                        finalCallback.onSuccess("setting/billSetting_GET", responseBody);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/billSetting_GET", responseCode, errorCode);   //$NON-NLS-1$
                    } else {
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/billSetting_GET", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/billSetting_GET", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/billSetting_GET", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/billSetting_GET", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/billSetting_GET", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;

    }

    /**
     * 機器情報一覧を取得します。
     * @param appSecret app secret
     * @param mode 取得モード(nullの場合は指定なし)
     * @param callback コールバック
     * @return 処理結果
     */
    public int fetchBoxList(NameHolder appSecret, String mode, ApiCallback callback) {

        // Wrapping passes appSecret and mode to queueItem.
        if (callback.getClass() != RequestController.class) {
            RequestController controller = new RequestController(callback);
            controller.queueItem(appSecret, mode, controller);
            callback = controller;
        }
        String reqUrl;
        try {
            reqUrl = new String(getApiPath() + "setting/boxInfo" + "?appSecret=" + appSecret.getValue());   //$NON-NLS-1$
            // mode is optional; null leaves appSecret as the only query value.
            if (mode != null) {
                reqUrl = reqUrl + "&mode=" + mode;   //$NON-NLS-1$
            }
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器情報一覧取得要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/boxInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/boxInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        final ApiCallback finalCallback = callback;
        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // The tag setting/boxInfo has no _GET suffix even though this is a GET, and
                    // deleteAdapter reports under the same tag.
                    responseCode = checkResponseCode(connection, finalCallback, "setting/boxInfo", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    if (responseCode == 200) {
                        // A 200 reply is parsed and passed to onSuccess; malformed JSON is
                        // reported as -1 with ERROR_GENERAL.
                        responseBody = new JSONObject(readResponseBody(connection, false));
                        finalCallback.onSuccess("setting/boxInfo", responseBody);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラー.
                        String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
                        finalCallback.onError("setting/boxInfo", responseCode, errorCode);   //$NON-NLS-1$
                    } else {
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        finalCallback.onError("setting/boxInfo", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/boxInfo", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        finalCallback.onError("setting/boxInfo", responseCode, ResultCodes.ERROR_UNAUTHORIZED);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        finalCallback.onError("setting/boxInfo", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError("setting/boxInfo", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;
    }

    /**
     * 端末アプリIDを取得します。
     * @param appSecret app secret
     * @param callback コールバック
     * @return 処理結果
     */
    public int fetchTerminalAppId(NameHolder appSecret, ApiCallback callback) {

        // No RequestController wrapping: callback is never reassigned, so the anonymous ApiRequest
        // can use it directly without a finalCallback copy.
        String reqUrl;
        try {
            reqUrl = new String(getApiPath() + "setting/terminalAppId/" + "?appSecret=" + appSecret.getValue());   //$NON-NLS-1$
            URL url = new URL(reqUrl);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "端末アプリID取得要求"); //$NON-NLS-1$
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), reqUrl);
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); //$NON-NLS-1$
            connection.setInstanceFollowRedirects(false); // リダイレクト無効に
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError("setting/terminalAppId/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError("setting/terminalAppId/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
            return -1;
        }

        new ApiTask().execute(new ApiRequest() {

            @Override
            public int perform() {
                int responseCode = 0;

                try {
                    // A -3 result ends perform() with no callback from here, and finally still
                    // disconnects.
                    responseCode = checkResponseCode(connection, callback, "setting/terminalAppId/", ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    if (responseCode == -3){
                        return responseCode;
                    }

                    if (responseCode == 200) {
                        // A 200 reply is parsed and passed to onSuccess; malformed JSON is
                        // reported as -1 with ERROR_GENERAL.
                        responseBody = new JSONObject(readResponseBody(connection, false));
                        callback.onSuccess("setting/terminalAppId/", responseBody);   //$NON-NLS-1$
                    } else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
                        // 認証エラーも一般エラーとして通知
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        callback.onError("setting/terminalAppId/", responseCode, errorCode);   //$NON-NLS-1$
                    } else {
                        String errorCode = ResultCodes.ERROR_GENERAL;
                        callback.onError("setting/terminalAppId/", responseCode, errorCode);   //$NON-NLS-1$
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    callback.onError("setting/terminalAppId/", -1, ResultCodes.ERROR_TIMEOUT);   //$NON-NLS-1$
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
                        // 認証エラー.
                        responseCode = 401;
                        // The challenge-message case likewise keeps 401 as the status but passes
                        // ERROR_GENERAL, so this method's own handlers never report
                        // ERROR_UNAUTHORIZED.
                        callback.onError("setting/terminalAppId/", responseCode, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                    } else {
                        e.printStackTrace();
                        callback.onError("setting/terminalAppId/", -1, ResultCodes.ERROR_NETWORK);   //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("setting/terminalAppId/", -1, ResultCodes.ERROR_GENERAL);   //$NON-NLS-1$
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return responseCode;
            }
        });

        return 0;
    }

    /**
     * ボックス情報リストをレスポンスのJSONから解析します。
     * 対象機器以外は除外されます。
     * @param responseBody サーバーからのレスポンス
     * @return 解析結果のリスト
     * @throws JSONException
     */
    public static ArrayList<BoxInfo> parseBoxList(JSONObject responseBody) throws JSONException {
        ArrayList<BoxInfo> boxList = new ArrayList<BoxInfo>();

        // getJSONArray throws JSONException when box is missing, and a failure on any element
        // aborts the whole list.
        JSONArray array = responseBody.getJSONArray("box"); //$NON-NLS-1$

        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.getJSONObject(i);
            BoxInfo box = new BoxInfo();
            box.parseJson(jo);
            // 機器情報が空のボックスも追加する
            if (box.appliances.length == 0 || box.isTargetAppliance()) {
                boxList.add(box);
            }
        }
        return boxList;
    }

    /**
     * Unlike parseBoxList, every element of the terminal array is kept, in array order, through
     * TerminalInfo.fromJson; a missing terminal key throws JSONException.
     */
    public static ArrayList<TerminalInfo> parseTerminalList(JSONObject responseBody) throws JSONException {
        ArrayList<TerminalInfo> terminalList = new ArrayList<TerminalInfo>();

        JSONArray array = responseBody.getJSONArray("terminal"); //$NON-NLS-1$

        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.getJSONObject(i);
            TerminalInfo terminal = new TerminalInfo();
            terminal.fromJson(jo);
            terminalList.add(terminal);
        }
        return terminalList;
    }

    /**
     * アダプタの削除要求をします。
     * @param boxId 削除対象のID
     * @param appSecret app secret
     * @param callback コールバック
     * @return 処理結果
     */
	public int deleteAdapter(BoxId boxId, NameHolder appSecret, ApiCallback callback) {

		// Wrapping passes boxId and appSecret to queueRead.
		if (callback.getClass() != RequestController.class) {
			RequestController controller = new RequestController(callback);
			controller.queueRead(boxId, appSecret, controller);
			callback = controller;
		}

		String reqUrl;
		try {
			// Same path as fetchBoxList, but with boxId in the query, and sent as PUT.
			reqUrl = getApiPath() + "setting/boxInfo" + "?boxId="+ boxId.getBoxId() + "&appSecret="+ appSecret.getValue();
			URL url = new URL(reqUrl);

			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "アダプタ削除要求");
			}
			if (DebugLog.dumpEnabled) {
				DebugLog.logVerbose(getClass(), reqUrl);
			}
			connection = (HttpURLConnection) url.openConnection();
			// No body or Content-Type is set, so the request consists of the query string alone.
			connection.setRequestMethod("PUT");
			connection.setInstanceFollowRedirects(false); // リダイレクト無効に
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			connection.setRequestProperty("User-Agent", userAgent);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			callback.onError("setting/boxInfo", -1, ResultCodes.ERROR_GENERAL); //$NON-NLS-1$
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			callback.onError("setting/boxInfo", -1, ResultCodes.ERROR_NETWORK); //$NON-NLS-1$
			return -1;
		}

		final ApiCallback finalCallback = callback;
		new ApiTask().execute(new ApiRequest() {

			@Override
			public int perform() {
				int responseCode = 0;

				try {
					// A -3 result ends perform() with no callback from here, and finally still
					// disconnects.
					responseCode = checkResponseCode(connection, finalCallback, "setting/boxInfo", ResultCodes.ERROR_GENERAL); //$NON-NLS-1$
					if (responseCode == -3){
                        return responseCode;
                    }

					// 200 is success with null data; 404 maps to ERROR_NOT_FOUND as in
					// requestUnpairing, and every other status to ERROR_GENERAL.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						finalCallback.onSuccess("setting/boxInfo", null); //$NON-NLS-1$
					} else if (responseCode == ResultCodes.HTTP_UNAUTHORIZED) {
						// 認証エラー.
						String errorCode = ResultCodes.ERROR_UNAUTHORIZED;
						finalCallback.onError("setting/boxInfo", responseCode, errorCode); //$NON-NLS-1$
					} else if (responseCode == ResultCodes.HTTP_NOT_FOUND) {
						// 対象が存在しない
						String errorCode = ResultCodes.ERROR_NOT_FOUND;
						finalCallback.onError("setting/boxInfo", responseCode, errorCode); //$NON-NLS-1$
					} else {
						String errorCode = ResultCodes.ERROR_GENERAL;
						finalCallback.onError("setting/boxInfo", responseCode, errorCode); //$NON-NLS-1$
					}

				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					finalCallback.onError("setting/boxInfo", -1, ResultCodes.ERROR_TIMEOUT); //$NON-NLS-1$
				} catch (IOException e) {
					String message = e.getMessage();
					if (message != null && message.contains(ResultCodes.AUTH_CHALLENGE)) {
						// 認証エラー.
						responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
						// HttpURLConnection.HTTP_UNAUTHORIZED is 401, the same value the other
						// methods assign as a literal.
						finalCallback.onError("setting/boxInfo",responseCode, ResultCodes.ERROR_UNAUTHORIZED); //$NON-NLS-1$
					} else {
						e.printStackTrace();
						finalCallback.onError("setting/boxInfo", -1,ResultCodes.ERROR_NETWORK); //$NON-NLS-1$
					}
				} finally {
					if (connection != null) {
						try {
							connection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return responseCode;
			}
		});

		// 0 only confirms the delete request was queued; its outcome arrives through the callback.
		return 0;
	}

}
