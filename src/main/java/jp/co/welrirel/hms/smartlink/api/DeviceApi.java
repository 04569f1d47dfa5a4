/*
 * Sends device control, control-result, property and status requests to an HTTP API and turns the
 * JSON bodies into value objects. Each of the four request methods does the same steps. It wraps a
 * plain callback in a RequestController and builds a URL from getApiPath() plus query parameters.
 * It then opens and configures an HttpURLConnection and passes the network exchange to an ApiTask
 * as an ApiRequest, whose perform() reports through onSuccess or onError and stores the parsed
 * body in the shared response field. The nested classes read those bodies with readJson, where a
 * missing required key throws JSONException. EchonetProperty holds one of three value kinds,
 * single, range or binary, tagged by an int valueType of 0, 1 or 2.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ResultCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getApiPath, userAgent, checkResponseCode and readResponseBody are not declared here; they come
 * from ApiBase and are used by every request method below.
 */
public class DeviceApi extends ApiBase {

    /**
     * Written by each request task just before onSuccess, so with several requests in flight it
     * holds the body of whichever succeeded last; failed requests leave it unchanged.
     */
    JSONObject response;

    /**
     * 機器制御要求
     * @param boxId ボックスID
     * @param appSecret AppSecret
     * @param terminalId TerminalAppId
     * @param controlList 制御情報リスト
     * @param callback 返却先
     * @return 要求発行時0、エラー発生時-1
     */
    public int controlDevice(
            final BoxId boxId,
            final NameHolder appSecret,
            final String terminalId,
            final JSONArray controlList,
            ApiCallback callback) {

        // A callback whose exact class is not RequestController is wrapped once, and the request
        // arguments are handed to the controller together with the controller itself; a
        // RequestController passed in is used as is and not wrapped again. A subclass of
        // RequestController fails this exact-class test and is wrapped, and a null callback throws
        // NullPointerException here.
        if (callback.getClass() != RequestController.class) {
            RequestController rc = new RequestController(callback);
            rc.queueArrayPost(boxId, appSecret, terminalId, controlList, rc);
            callback = rc;
        }
        // callback is reassigned above, so it is not effectively final; this copy is what lets the
        // anonymous ApiRequest and the catch blocks below refer to it.
        final ApiCallback finalCallback = callback;

        try {
            // appSecret, terminalAppId and boxId go in the query string exactly as their getters
            // return them, while the control list travels in the POST body.
            String urlstr = ApiBase.getApiPath() + "control/deviceControl?" +
                    "appSecret=" + appSecret.getValue() +
                    "&terminalAppId=" + terminalId +
                    "&boxId=" + boxId.getBoxId()
                    ;

            // A malformed base path throws MalformedURLException here, which ends at the shared
            // onError with ERROR_GENERAL and a return of -1.
            URL url = new URL(urlstr);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器制御要求");
            }
            // The masked URL is made with String.replace on the exact "appSecret=" plus value
            // text, so the secret is hidden wherever it sits in the query.
            if (DebugLog.dumpEnabled) {
                // AppSecretはログに出さない
                DebugLog.logVerbose(getClass(), urlstr.replace("appSecret=" + appSecret.getValue(), "appSecret=***"));
            }

            // openConnection does not contact the server yet; the request goes out inside
            // perform() when the body is written. An IOException at this point is reported as
            // ERROR_NETWORK and the method returns -1.
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply reaches checkResponseCode as its own
            // status instead of being chased.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestProperty("Content-Type","application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept","application/json");
            // 30000 ms, that is 30 seconds, for each of connecting and reading; running past
            // either raises SocketTimeoutException inside perform(), which is reported as
            // ERROR_TIMEOUT with code -1.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoInput(true);                         // レスポンスを受け取る
            urlConnection.setDoOutput(true);			            // POST in Body
            urlConnection.setRequestProperty("User-Agent", userAgent);
            // Example: a controlList of two objects gives the body {"controlList":[{...},{...}]},
            // with the caller's array placed as it is.
            final JSONObject request = new JSONObject();
            request.put("controlList", controlList);

            // toString(4) indents the dump by four spaces; the body sent over the wire uses the
            // compact toString().
            if (DebugLog.dumpEnabled) {
                // JSONを文字列として出力
                DebugLog.logVerbose(getClass(), "" + request.toString(4));
            }

            final ApiCallback handler = finalCallback;
            // The method returns 0 right after execute returns; the caller learns the outcome only
            // through handler, never through this return value.
            new ApiTask().execute(new ApiRequest() {
                @Override
                public int perform() {
                    // perform() returns the status from checkResponseCode, or -3, or 401 when an
                    // IOException message holds the auth challenge text; if an exception comes
                    // before checkResponseCode, result stays 0.
                    int result = 0;
                    try {
                        // 要求実行
                        OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
                        osw.write(request.toString());
                        // Closing the writer flushes it, so the whole JSON text is sent before
                        // checkResponseCode looks at the reply.
                        osw.close();

                        // 戻り解析
                        result = checkResponseCode(urlConnection, handler, "control/deviceControl", ResultCodes.ERROR_GENERAL);
                        // On -3 no handler call is made here; the return still runs the finally
                        // block, so the connection is disconnected.
                        if (result == -3) {
                            // 何もせず終わる
                            return result;
                        }

                        if (result == HttpURLConnection.HTTP_OK) {
                            // A body that is not a JSON object throws JSONException, and the catch
                            // below reports ERROR_GENERAL with code -1 instead of onSuccess.
                            response = new JSONObject(readResponseBody(urlConnection, false));
                            handler.onSuccess("control/deviceControl", response);
                        } else {
                            // Status mapping: 401 gives ERROR_UNAUTHORIZED without a log line, and
                            // any other non-200 status, for example 500, is logged when
                            // warnEnabled and gives ERROR_GENERAL. onError gets the raw status in
                            // both cases.
                            String errcode = ResultCodes.ERROR_GENERAL;
                            if (result == ResultCodes.HTTP_UNAUTHORIZED) {
                                errcode = ResultCodes.ERROR_UNAUTHORIZED;
                            } else {
                                if (DebugLog.warnEnabled) {
                                    DebugLog.logError(getClass(), "HTTP Error:" + result);
                                }
                            }
                            handler.onError("control/deviceControl", result, errcode);
                        }
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        handler.onError("control/deviceControl", -1, ResultCodes.ERROR_TIMEOUT);
                    } catch (IOException ie) {
                        String errorDesc = ie.getMessage();
                        // An IOException whose message contains ResultCodes.AUTH_CHALLENGE is
                        // treated as an HTTP 401: onError gets 401 and ERROR_UNAUTHORIZED. Any
                        // other IOException, or one with a null message, becomes ERROR_NETWORK
                        // with code -1.
                        if (errorDesc != null && errorDesc.contains(ResultCodes.AUTH_CHALLENGE)) {
                            handler.onError("control/deviceControl", HttpURLConnection.HTTP_UNAUTHORIZED, ResultCodes.ERROR_UNAUTHORIZED);
                            // Makes perform() return 401 for this case, matching what the handler
                            // was told.
                            result = 401;
                        } else {
                            ie.printStackTrace();
                            handler.onError("control/deviceControl", -1, ResultCodes.ERROR_NETWORK);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        handler.onError("control/deviceControl", -1, ResultCodes.ERROR_GENERAL);
                    } finally {
                        // Runs on every path, including the early -3 return and each catch, so
                        // every connection opened above is released once its task ends.
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });

            return 0;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            finalCallback.onError("control/deviceControl", -1, ResultCodes.ERROR_NETWORK);
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only from the MalformedURLException and JSONException catches; the handler hears
        // of the failure once and the caller also gets -1.
        finalCallback.onError("control/deviceControl", -1, ResultCodes.ERROR_GENERAL);
        return -1;
    }

    /**
     * Converts a control response body into ControlItem objects; parseItems keeps nothing between
     * calls.
     */
    public static class ControlListResponse {

        public ControlListResponse() {
            new HashMap<String,ControlItem>();
        }

        /**
         * Example: {"controlList":[{"id":"a","errorCode":"e1"}]} gives a list of one ControlItem
         * with id "a" and errorCode "e1". An empty array gives an empty list, and a missing
         * controlList key throws JSONException.
         */
        public ArrayList<ControlItem> parseItems(JSONObject response) throws JSONException {
            ArrayList<ControlItem> items = new ArrayList<ControlItem>();
            JSONArray controlList = response.getJSONArray("controlList");
            for (int i = 0; i < controlList.length(); i++) {
                JSONObject jsonObj = controlList.getJSONObject(i);
                ControlItem item = new ControlItem();
                item.readJson(jsonObj);
                items.add(item);
            }
            return items;
        }

        /**
         * Each item needs both keys; either one missing makes the whole parseItems call throw,
         * with no partial list returned.
         */
        public static class ControlItem {
            public String id;
            public String errorCode;

            public void readJson(JSONObject json) throws JSONException {
                id = json.getString("id");
                errorCode = json.getString("errorCode");
            }
        }

    }

    /**
     * 制御結果を取得する
     * @param boxId ボックスID
     * @param appSecret AppSecret
     * @param resultId 制御結果ID
     * @param callback 返却先
     * @return 要求発行時0、エラー発生時-1
     */
    public int fetchControlResult(
            final BoxId boxId,
            final NameHolder appSecret,
            final String[] resultId,
            ApiCallback callback) {

        // Same wrapping rule as controlDevice: only a callback that is not exactly a
        // RequestController is wrapped, together with the resultId array.
        if (callback.getClass() != RequestController.class) {
            RequestController rc = new RequestController(callback);
            rc.queueFileList(boxId, appSecret, resultId, rc);
            callback = rc;
        }
        final ApiCallback finalCallback = callback;

        try {
            // Only boxId and appSecret go in the query; the result IDs are sent in the POST body.
            String urlstr = ApiBase.getApiPath() + "control/controlResult?" +
                    "boxId=" + boxId.getBoxId() +
                    "&appSecret=" + appSecret.getValue()
                    ;

            URL url = new URL(urlstr);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器制御結果取得要求");
            }
            if (DebugLog.dumpEnabled) {
                // AppSecretはログに出さない
                DebugLog.logVerbose(getClass(), urlstr.replace("appSecret=" + appSecret.getValue(), "appSecret=***"));
            }

            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestProperty("Content-Type","application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept","application/json");
            urlConnection.setDoInput(true);                         // レスポンスを受け取る
            urlConnection.setDoOutput(true);			            // POST in Body
            urlConnection.setRequestProperty("User-Agent", userAgent);

            // Example: resultId {"r1","r2"} gives {"resultList":[{"id":"r1"},{"id":"r2"}]}. An
            // empty array sends an empty list, and a null array throws NullPointerException at
            // length, which no catch here handles.
            final JSONObject request = new JSONObject();
            JSONArray requestTo = new JSONArray();
            {
                for (int i = 0; i < resultId.length; i++) {
                    String str = resultId[i];
                    JSONObject obj = new JSONObject();
                    obj.put("id", str);
                    requestTo.put(i, obj);
                }
            }
            request.put("resultList", requestTo);

            final ApiCallback handler = finalCallback;
            // perform() follows the same order and status mapping as in controlDevice: write the
            // body, check the status, then parse on 200 or report onError, with the same exception
            // handling and disconnect.
            new ApiTask().execute(new ApiRequest() {
                @Override
                public int perform() {
                    int result = 0;
                    try {
                        // 要求実行
                        OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
                        osw.write(request.toString());
                        osw.close();

                        // 戻り解析
                        result = checkResponseCode(urlConnection, handler, "control/controlResult", ResultCodes.ERROR_GENERAL);
                        // On -3 the handler is not called here, and the finally block still
                        // disconnects.
                        if (result == -3) {
                            // 何もせず終わる
                            return result;
                        }

                        if (result == HttpURLConnection.HTTP_OK) {
                            response = new JSONObject(readResponseBody(urlConnection, false));
                            handler.onSuccess("control/controlResult", response);
                        } else {
                            String errcode = ResultCodes.ERROR_GENERAL;
                            if (result == ResultCodes.HTTP_UNAUTHORIZED) {
                                errcode = ResultCodes.ERROR_UNAUTHORIZED;
                            } else {
                                if (DebugLog.warnEnabled) {
                                    DebugLog.logError(getClass(), "HTTP Error:" + result);
                                }
                            }
                            handler.onError("control/controlResult", result, errcode);
                        }
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        handler.onError("control/controlResult", -1, ResultCodes.ERROR_TIMEOUT);
                    } catch (IOException ie) {
                        String errorDesc = ie.getMessage();
                        if (errorDesc != null && errorDesc.contains(ResultCodes.AUTH_CHALLENGE)) {
                            handler.onError("control/controlResult", HttpURLConnection.HTTP_UNAUTHORIZED, ResultCodes.ERROR_UNAUTHORIZED);
                            result = 401;
                        } else {
                            ie.printStackTrace();
                            handler.onError("control/controlResult", -1, ResultCodes.ERROR_NETWORK);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        handler.onError("control/controlResult", -1, ResultCodes.ERROR_GENERAL);
                    } finally {
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });

            return 0;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            finalCallback.onError("control/controlResult", -1, ResultCodes.ERROR_NETWORK);
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finalCallback.onError("control/controlResult", -1, ResultCodes.ERROR_GENERAL);
        return -1;
    }

    /**
     * Holds one entry of a control-result body; only status and errorCode are kept.
     */
    public static class ControlResult {
        private String status;
        private String errorCode;

        public String getErrorCode() {
            return errorCode;
        }

        public String getStatus() {
            return status;
        }

        /**
         * id, message and cancelled_by are read only so that their absence throws JSONException;
         * their values are dropped, so a body missing any of the five keys fails to parse.
         */
        public void readJson(JSONObject json) throws JSONException {
            json.getString("id");
            status = json.getString("status");
            json.getString("message");
            json.getString("cancelled_by");
            errorCode = json.getString("errorCode");

        }
    }


    /**
     * 新しいControlListResponseを返す
     * @return ControlListResponse
     */
    public ControlListResponse createControlListResponse() {
        // These factory methods build new objects and set no fields on them, so callers still fill
        // the objects with readJson.
        return new ControlListResponse();
    }

    /**
     * 新しいDeviceInfoを返す
     * @return DeviceInfo
     */
    public DeviceInfo createDeviceInfo() {
        return new DeviceInfo();
    }

    /**
     * デバイスプロパティ取得へのリクエストを発行する。
     *
     * @param boxId ボックスID
     * @param appSecret AppSecret
     * @param echonetNode Echonetノード
     * @param echonetObject Echonetデバイス
     * @param getInprogress statusパラメータに渡す値
     * @param callback 返却先
     *
     * @return 要求発行時0、エラー発生時-1
     */
    public int fetchDeviceProperty(final BoxId boxId,
                                   final NameHolder appSecret,
                                   final String echonetNode,
                                   final String echonetObject,
                                   final boolean getInprogress,
                                   ApiCallback callback) {
        // Same wrapping rule as controlDevice, with the node, object and status flag handed to the
        // controller.
        if (callback.getClass() != RequestController.class) {
            RequestController rc = new RequestController(callback);
            rc.queueFlagPost(boxId, appSecret, echonetNode, echonetObject, getInprogress, rc);
            callback = rc;
        }
        final ApiCallback finalCallback = callback;

        try {
            // Example: getInprogress true adds "&status=true", false adds "&status=false". Every
            // parameter is in the query because this request is a GET with no body. boxId is added
            // through toString() here.
            String urlstr = getApiPath() + "control/deviceProperty?"
                    + "appSecret" + "=" + appSecret.getValue()
                    + "&" + "boxId" + "=" + boxId.toString()
                    + "&" + "echonetNode" + "=" + echonetNode
                    + "&" + "echonetObject" + "=" + echonetObject
                    + "&" + "status" + "=" + (getInprogress ? "true" : "false");

            URL url = new URL(urlstr);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "プロパティ取得要求");
            }
            if (DebugLog.dumpEnabled) {
                // AppSecretはログに出さない
                DebugLog.logVerbose(getClass(), urlstr.replace("appSecret=" + appSecret.getValue(), "appSecret=***"));
            }

            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // No content headers and no setDoOutput, since nothing is written; the exchange starts
            // when checkResponseCode asks for the reply.
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(false);

            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setRequestProperty("User-Agent", userAgent);

            final ApiCallback handler = finalCallback;
            new ApiTask().execute(new ApiRequest() {
                @Override
                public int perform() {
                    int result = 0;
                    try {
                        // With no body to write, this call is the first step that talks to the
                        // server, so a connect timeout lands in the SocketTimeoutException catch
                        // below.
                        result = checkResponseCode(urlConnection, handler, "control/deviceProperty", ResultCodes.ERROR_GENERAL);
                        if (result == -3) {
                            // 何もせず終わる
                            return result;
                        }

                        if (result == HttpURLConnection.HTTP_OK) {
                            response = new JSONObject(readResponseBody(urlConnection, false));
                            handler.onSuccess("control/deviceProperty", response);
                        } else {
                            // Unlike the other request methods, a non-200, non-401 status is not
                            // logged here; it is still reported as ERROR_GENERAL with the raw
                            // status.
                            String errcode = ResultCodes.ERROR_GENERAL;
                            if (result == ResultCodes.HTTP_UNAUTHORIZED) {
                                errcode = ResultCodes.ERROR_UNAUTHORIZED;
                            }
                            handler.onError("control/deviceProperty", result, errcode);
                        }
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        handler.onError("control/deviceProperty", -1, ResultCodes.ERROR_TIMEOUT);
                    }  catch (IOException ie) {
                        String errorDesc = ie.getMessage();
                        if (errorDesc != null && errorDesc.contains(ResultCodes.AUTH_CHALLENGE)) {
                            handler.onError("control/deviceProperty", HttpURLConnection.HTTP_UNAUTHORIZED, ResultCodes.ERROR_UNAUTHORIZED);
                            result = 401;
                        } else {
                            ie.printStackTrace();
                            handler.onError("control/deviceProperty", -1, ResultCodes.ERROR_NETWORK);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        handler.onError("control/deviceProperty", -1, ResultCodes.ERROR_GENERAL);
                    } finally {
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });

            return 0;

        } catch (MalformedURLException e) {
            // Here the bad-URL case calls onError with ERROR_GENERAL itself, and both catches fall
            // through to return -1. There is no JSONException catch, since nothing before execute
            // builds JSON.
            e.printStackTrace();
            finalCallback.onError("control/deviceProperty", -1, ResultCodes.ERROR_GENERAL);
        } catch (IOException e) {
            e.printStackTrace();
            finalCallback.onError("control/deviceProperty", -1, ResultCodes.ERROR_NETWORK);
        }
        return -1;
    }

    /**
     * 新しいControlResultを返す
     * @return ControlResult
     */
    public ControlResult createControlResult() {
        return new ControlResult();
    }

    /**
     * DeviceStatusを返す
     * @return DeviceStatus
     */
    public DeviceStatus createDeviceStatus() {
        return new DeviceStatus();
    }

    /**
     * EchonetPropertyを生成してかえす
     * @param code 機器プロパティコード
     * @param value 機器プロパティ値コード
     * @param propertyTypeCode 機器プロパティ値タイプ
     * @return EchonetProperty
     */
    public EchonetProperty createProperty(String code, String value, int propertyTypeCode) {
        // The arguments are passed in the constructor's (code, type, data) order; a type of 0, 1
        // or 2 picks SingleValue, RangeValue or BinaryValue, and any other type leaves the value
        // null.
        return new EchonetProperty(code, propertyTypeCode, value);
    }

    /**
     * 機器ステータス取得要求
     * @param boxId ボックスID
     * @param appSecret AppSecret
     * @param echonetNode Echonetノード
     * @param echonetObject Echonetデバイス
     * @param callback 返却先
     * @return 要求発行時0、エラー発生時-1
     */
    public int fetchDeviceStatus(final BoxId boxId,
                                 final NameHolder appSecret,
                                 final String echonetNode,
                                 final String echonetObject,
                                 ApiCallback callback) {
        // Same wrapping rule as the other request methods, with the node and object handed to the
        // controller.
        if (callback.getClass() != RequestController.class) {
            RequestController rc = new RequestController(callback);
            rc.queuePairPost(boxId, appSecret, echonetNode, echonetObject, rc);
            callback = rc;
        }
        final ApiCallback finalCallback = callback;

        try {
            // Every parameter is in the query because this is a GET with no body; boxId goes in
            // through toString().
            String urlstr = ApiBase.getApiPath() + "control/deviceStatus?" +
                    "appSecret=" + appSecret.getValue() +
                    "&boxId=" + boxId.toString() +
                    "&echonetNode=" + echonetNode +
                    "&echonetObject=" + echonetObject
                    ;

            URL url = new URL(urlstr);

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "ステータス取得要求");
            }
            if (DebugLog.dumpEnabled) {
                // AppSecretはログに出さない
                DebugLog.logVerbose(getClass(), urlstr.replace("appSecret=" + appSecret.getValue(), "appSecret=***"));
            }

            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Set up like fetchDeviceProperty: GET, no redirects, 30-second connect and read
            // timeouts, and no request body.
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(false);

            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setRequestProperty("User-Agent", userAgent);

            final ApiCallback handler = finalCallback;
            new ApiTask().execute(new ApiRequest() {
                @Override
                public int perform() {
                    int result = 0;
                    try {
                        // As in fetchDeviceProperty, this call starts the exchange; the branches
                        // below differ only in logging non-401 errors when warnEnabled.
                        result = checkResponseCode(urlConnection, handler, "control/deviceStatus", ResultCodes.ERROR_GENERAL);
                        if (result == -3) {
                            // 何もせず終わる
                            return result;
                        }

                        if (result == HttpURLConnection.HTTP_OK) {
                            response = new JSONObject(readResponseBody(urlConnection, false));
                            handler.onSuccess("control/deviceStatus", response);
                        } else {
                            String errcode = ResultCodes.ERROR_GENERAL;
                            if (result == ResultCodes.HTTP_UNAUTHORIZED) {
                                errcode = ResultCodes.ERROR_UNAUTHORIZED;
                            } else {
                                if (DebugLog.warnEnabled) {
                                    DebugLog.logError(getClass(), "HTTP Error:" + result);
                                }
                            }
                            handler.onError("control/deviceStatus", result, errcode);
                        }
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        handler.onError("control/deviceStatus", -1, ResultCodes.ERROR_TIMEOUT);
                    } catch (IOException ie) {
                        String errorDesc = ie.getMessage();
                        if (errorDesc != null && errorDesc.contains(ResultCodes.AUTH_CHALLENGE)) {
                            handler.onError("control/deviceStatus", HttpURLConnection.HTTP_UNAUTHORIZED, ResultCodes.ERROR_UNAUTHORIZED);
                            result = 401;
                        } else {
                            ie.printStackTrace();
                            handler.onError("control/deviceStatus", -1, ResultCodes.ERROR_NETWORK);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        handler.onError("control/deviceStatus", -1, ResultCodes.ERROR_GENERAL);
                    } finally {
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });

            return 0;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            finalCallback.onError("control/deviceStatus", -1, ResultCodes.ERROR_GENERAL);
        } catch (IOException e) {
            e.printStackTrace();
            finalCallback.onError("control/deviceStatus", -1, ResultCodes.ERROR_NETWORK);
        }
        return -1;
    }


    /**
     * 機器の状態情報コンテナ
     */
    public static class DeviceStatus {

        /**
         * Used when parseUpdatedAt gets a null time zone ID.
         */
        private static final TimeZone TOKYO_TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

        /**
         * Stays null until readJson finds a non-null propertyUpdatedAt; a later readJson with a
         * null value keeps the earlier text.
         */
        private String propertyUpdatedAt;
        /**
         * Keyed by each property's statusCode and rebuilt by every readJson call.
         */
        public HashMap<String, EchonetProperty> properties;

        /**
         * Reads propertyUpdatedAt as local time in the device's zone and returns that instant in a
         * UTC Calendar.
         */
        public Calendar parseUpdatedAt(String deviceTimezone) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown ID is
                // read as UTC instead of failing.
                dateFormat.setTimeZone(
                        (deviceTimezone != null ? TimeZone.getTimeZone(deviceTimezone) :
                                TOKYO_TIME_ZONE
                        )
                );

                // setTime keeps the parsed instant, so fields read from c are in UTC. Example:
                // 12:00:00 parsed in Asia/Tokyo (UTC+9) gives HOUR_OF_DAY 3 in c.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(dateFormat.parse(propertyUpdatedAt));
                return c;
            } catch (Exception e) {
                // Every failure gives null, including a propertyUpdatedAt never set (parse of null
                // throws) and text that does not fit yyyy-MM-dd'T'HH:mm:ss.
                return null;
            }
        }

        public void readJson(JSONObject json) throws JSONException {

            // These four reads only check the body: each throws JSONException when its key is
            // missing or cannot be converted, and none of the values is stored.
            json.getInt("deviceId");
            json.getString("echonetNode");
            json.getString("echonetObject");
            json.getInt("registerLevel");

            if (!json.isNull("propertyUpdatedAt")) {
                this.propertyUpdatedAt = json.getString("propertyUpdatedAt");
            }

            // A missing status array throws after propertyUpdatedAt may already have been updated.
            // When two entries share a statusCode, the later one replaces the earlier in the map.
            JSONArray jsonStatuses = json.getJSONArray("status");
            properties = new HashMap<String, EchonetProperty>();
            for (int i = 0; i < jsonStatuses.length(); i++) {
                EchonetProperty prop = new EchonetProperty();
                // An entry with an unknown valueType still goes into the map, keyed by its
                // statusCode but with a null value.
                prop.readJson(jsonStatuses.getJSONObject(i));
                properties.put(prop.getStatusCode(), prop);
            }
        }
    }

    /**
     * 機器プロパティ情報コンテナ
     */
    public static class EchonetProperty {

        // プロパティコードごとの値タイプ（0:単一値, 1:範囲値）
        private static HashMap<String,Integer> VALUE_TYPE_BY_CODE = new HashMap<String,Integer>() {{
            // Codes listed with 0 become SingleValue and codes listed with 1 become RangeValue in
            // ofBytes; any code not listed falls back to type 2, binary.
            put("80", 0);
            put("88", 0);
            put("A0", 0);
            put("CF", 0);
            put("B3", 1);
            put("BA", 1);
            put("BB", 1);
        }};

        /**
         * Set by every constructor and by readJson before the value type is examined.
         */
        private String statusCode;
        /**
         * Stays null when readJson meets an unknown valueType or the public constructor gets a
         * type other than 0 to 2; getValueType and getCodeOrThrow then throw NullPointerException.
         */
        private PropertyValue value;

        /**
         * Only code inside DeviceApi can call this, as DeviceStatus and DeviceInfo do before
         * calling readJson.
         */
        private EchonetProperty() {
        }

        /**
         * Builds a property from raw bytes, choosing the value kind from VALUE_TYPE_BY_CODE and
         * the byte count.
         */
        public static EchonetProperty ofBytes(String code, byte[] values) {
            EchonetProperty ep = new EchonetProperty();
            ep.statusCode = code;
            int propertyType = 2;
            if (VALUE_TYPE_BY_CODE.containsKey(code)) {
                propertyType = VALUE_TYPE_BY_CODE.get(code);
            }
            if (propertyType == 0) {
                ep.value = new SingleValue(values);
            } else if (propertyType == 1 && values.length == 1) {
                ep.value = new RangeValue(values[0]);
            } else {
                ep.value = new BinaryValue(values);
            }
            return ep;
        }

        /**
         * @param code 機器プロパティコード
         * @param pv 値タイプ（0:単一値, 1:範囲値, 2:バイナリ）
         * @param data 値コード
         */
        public EchonetProperty(String code, int pv, String data) {
            this.statusCode = code;
            switch (pv) {
                case 0: {
                    this.value = new SingleValue();
                    ((SingleValue)this.value).code = data;
                    break;
                }
                case 1: {
                    this.value = new RangeValue();
                    ((RangeValue)this.value).code = data;
                    break;
                }
                case 2: {
                    this.value = new BinaryValue();
                    ((BinaryValue)this.value).data = data;
                    break;
                }
            }
        }

        /**
         * These casts throw ClassCastException when the held value is another kind, so check
         * getValueType first.
         */
        public BinaryValue asBinary() {
            return (BinaryValue) value;
        }

        public SingleValue asSingle() {
            return (SingleValue) value;
        }

        public RangeValue asRange() {
            return (RangeValue) value;
        }

        /**
         * Throws ApiException carrying the status code when the held value has no code, so callers
         * can tell an unset value from an empty one. Example: a SingleValue read from
         * {"code":null} throws here.
         */
        public String getCodeOrThrow() throws ApiException {
            if (value.getCode() == null) {
                throw new ApiException(getStatusCode());
            }
            return value.getCode();
        }

        /**
         * statusCode is stored before the valueType check, so even an entry with an unknown type
         * keeps its code.
         */
        public void readJson(JSONObject json) throws JSONException {

            statusCode = json.getString("statusCode");
            int valueType = 0;
            {
                // valueType selects which sibling object must be present: "valueSingle" needs a
                // valueSingle object, and so on; the chosen object missing throws JSONException.
                String vt = json.getString("valueType");
                if (vt.compareTo("valueSingle") == 0) {
                    JSONObject valueSingle = json.getJSONObject("valueSingle");
                    SingleValue single = new SingleValue();
                    single.readJson(valueSingle);
                    value = single;
                    valueType = 0;
                } else if (vt.compareTo("valueRange") == 0) {
                    JSONObject valueRange = json.getJSONObject("valueRange");
                    RangeValue range = new RangeValue();
                    range.readJson(valueRange);
                    value = range;
                    valueType = 1;
                } else if (vt.compareTo("valueBinary") == 0) {
                    JSONObject valueBinary = json.getJSONObject("valueBinary");
                    BinaryValue binary = new BinaryValue();
                    binary.readJson(valueBinary);
                    value = binary;
                    valueType = 2;
                } else {
                    // 未知の値タイプは読み込まない
                    return;
                }
            }
            // Stamps the tag read from JSON onto the value. The value constructors already set the
            // same number, so both agree.
            value.valueType = valueType;
        }

        /**
         * Writes the inverse of readJson. Example: a SingleValue with code "30" under status code
         * "X1" gives {"statusCode":"X1","valueType":"valueSingle","valueSingle":{"code":"30"}}.
         * Calling this with a null value throws NullPointerException in getValueType.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("statusCode", statusCode);
            switch (getValueType()) {
                case 0:
                    json.put("valueType", "valueSingle");
                    json.put("valueSingle", asSingle().toJson());
                    break;
                case 1:
                    json.put("valueType", "valueRange");
                    json.put("valueRange", asRange().toJson());
                    break;
                case 2:
                    json.put("valueType", "valueBinary");
                    json.put("valueBinary", asBinary().toJson());
                    break;
                // Not reachable through the constructors shown, which all set valueType to 0, 1 or
                // 2; the result would hold only statusCode.
                default:
                    break;
            }
            return json;
        }

        public String getStatusCode() {
            return this.statusCode;
        }

        public PropertyValue getValue() {
            return this.value;
        }

        public int getValueType() {
            return this.value.valueType;
        }

        /**
         * Base for the three value kinds; valueType is package-private and set by each subclass
         * constructor and by EchonetProperty.readJson.
         */
        public static abstract class PropertyValue {
            // 0:単一値, 1:範囲値, 2:バイナリ
            int valueType;

            /**
             * Returns the single code, the range code, or the binary data text, depending on the
             * subclass.
             */
            public abstract String getCode();
        }

        public static class SingleValue extends PropertyValue {
            String code;

            public SingleValue() {
                this.valueType = 0;
                this.code = null;
            }
            public SingleValue(byte[] values) {
                this.valueType = 0;
                // The code is whatever text AppUtils.bytesToHexString makes from the bytes.
                this.code = AppUtils.bytesToHexString(values);
            }

            @Override
            public String getCode() {
                return code;
            }

            public void readJson(JSONObject json) throws JSONException {
                // A JSON null, or a missing key, stores Java null instead of failing, which
                // getCodeOrThrow later reports.
                code = json.isNull("code") ? null : json.getString("code");
            }

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                // org.json's put with a null value removes the key, so a null code leaves "code"
                // out of the output.
                json.put("code", code);
                return json;
            }
        }

        public static class RangeValue extends PropertyValue {
            String type;
            String code;

            public RangeValue() {
                this.valueType = 1;
                // Defaults the range type to "int"; readJson overwrites it from the body.
                this.type = "int";
                this.code = null;
            }

            /**
             * Integer.toString of a signed byte: 0x14 gives "20" and 0xFF gives "-1". type is left
             * null here, so toJson leaves "type" out.
             */
            public RangeValue(byte values) {
                this.valueType = 1;
                this.code = Integer.toString(values);
            }

            @Override
            public String getCode() {
                return this.code;
            }

            /**
             * type is required and throws JSONException when missing, while code may be null.
             */
            public void readJson(JSONObject json) throws JSONException {
                type = json.getString("type");
                code = json.isNull("code") ? null : json.getString("code");

            }

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("type", type);
                json.put("code", code);
                return json;
            }
        }

        public static class BinaryValue extends PropertyValue {
            String data;

            public BinaryValue() {
                this.valueType = 2;
                this.data = null;
            }

            /**
             * data is the text AppUtils.bytesToHexString makes, two characters per byte as
             * getSlice expects.
             */
            public BinaryValue(byte[] values) {
                this.valueType = 2;
                this.data = AppUtils.bytesToHexString(values);
            }

            @Override
            public String getCode() {
                return this.data;
            }

            /**
             * dataの指定されたアドレスの部分を返す。
             * @param offset データ位置（1:先頭）
             * @param value_size データサイズ
             * @return 位置で指定されたデータ部分
             */
            public String getSlice(int offset, int value_size) {
                int start = (offset - 1) * 2;
                int end = start + value_size * 2;
                return data.substring(start, end);
            }

            /**
             * The first read makes a missing "code" key throw JSONException; the second assignment
             * is the one kept and stores null when the value is JSON null.
             */
            public void readJson(JSONObject json) throws JSONException {
                data = json.getString("code");
                data = json.isNull("code") ? null : json.getString("code");
            }

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("code", data);
                return json;
            }
        }

    }

    /**
     * 機器詳細情報
     */
    public static class DeviceInfo {

        /**
         * Used when parseUpdatedAt gets a null time zone ID.
         */
        private static final TimeZone TOKYO_TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");
        /**
         * Left as before when the body's propertyUpdatedAt is null; parseUpdatedAt returns null
         * while it was never set.
         */
        private String propertyUpdatedAt;
        public String label;
        public String className;
        public String maker;
        public String series;
        public String model;
        public int deviceId;
        public String place;
        public String echonetNode;
        public String echonetObject;
        public ArrayList<PropertyInfo> properties;
        /**
         * Stays null unless the body has a non-null status array, so callers must check for null
         * before using it.
         */
        public HashMap<String,EchonetProperty> statuses = null;

        /**
         * @return 機器型番
         */
        public String getModel() {
            return this.model;
        }

        /**
         * プロパティ最終更新時刻
         * @param deviceTimezone タイムゾーンID（nullの場合はAsia/Tokyo）
         * @return 解析結果、失敗時null
         */
        public Calendar parseUpdatedAt(String deviceTimezone) {
            // Same parsing as DeviceStatus.parseUpdatedAt: the text is read as local time in the
            // given zone, or in Asia/Tokyo, and returned as the same instant in a UTC Calendar, or
            // null on any failure.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                dateFormat.setTimeZone(
                        (deviceTimezone != null ? TimeZone.getTimeZone(deviceTimezone) :
                        TOKYO_TIME_ZONE
                        )
                );

                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(dateFormat.parse(propertyUpdatedAt));
                return c;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Only deviceId is stored from these first four reads; echonetNode, echonetObject and
         * registerLevel are read only so that their absence throws, and the public echonetNode and
         * echonetObject fields are left untouched.
         */
        public void readJson(JSONObject json) throws JSONException {
            deviceId = json.getInt("deviceId");
            json.getString("echonetNode");
            json.getString("echonetObject");
            json.getInt("registerLevel");
            if (!json.isNull("propertyUpdatedAt"))
                this.propertyUpdatedAt = json.getString("propertyUpdatedAt");
            // Each of these six string keys is required; one missing throws after deviceId and
            // propertyUpdatedAt have already been set.
            label = json.getString("label");
            className = json.getString("className");
            maker = json.getString("maker");
            series = json.getString("series");
            model = json.getString("model");
            place = json.getString("place");

            // properties
            JSONArray jArray = json.getJSONArray("property");
            properties = new ArrayList<PropertyInfo>();
            for (int i = 0; i < jArray.length(); i++) {
                PropertyInfo pi = new PropertyInfo();
                pi.readJson(jArray.getJSONObject(i));
                properties.add(pi);
            }

            // statuses
            if (json.has("status") && !json.isNull("status")) {
                jArray = json.getJSONArray("status");
                statuses = new HashMap<>();
                for (int i = 0; i < jArray.length(); i++) {
                    EchonetProperty ep = new EchonetProperty();
                    ep.readJson(jArray.getJSONObject(i));
                    statuses.put(ep.getStatusCode(), ep);
                }
            }
        }

    }

    /**
     * Reads one entry of a device's property array and keeps only the single-value choices, in
     * constraints.
     */
    public static class PropertyInfo {

        /**
         * Set only for valueSingle entries: a list of CodeEntry when the valueSingle key exists,
         * null when it does not. Range and binary entries leave it as it was, null for a new
         * object.
         */
        private ArrayList<CodeEntry> constraints;
        public void readJson(JSONObject json) throws JSONException {

            // These five reads only check the body and keep nothing; a missing or wrongly typed
            // key throws JSONException.
            json.getString("statusName");
            json.getString("statusCode");
            json.getBoolean("get");
            json.getBoolean("set");
            json.getBoolean("inf");
            {
                String vt = json.getString("valueType");
                // Example: valueType "valueSingle" with a two-item valueSingle array gives two
                // CodeEntry objects in constraints; an unknown valueType reads nothing more and
                // raises no error.
                if (vt.compareTo("valueSingle") == 0) {
                    if (json.has("valueSingle")) {
                        CodeEntry c;
                        constraints = new ArrayList<>();
                        JSONArray jArray = json.getJSONArray("valueSingle");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jo = jArray.getJSONObject(i);
                            c = new CodeEntry();
                            c.readJson(jo);
                            constraints.add(c);
                        }
                    } else {
                        constraints = null;
                    }
                } else if (vt.compareTo("valueRange") == 0) {
                    // The parsed RangeConstraint and DataConstraint objects are local and dropped,
                    // so these branches only make a malformed valueRange or valueBinary object
                    // throw.
                    if (json.has("valueRange")) {
                        RangeConstraint r = new RangeConstraint();
                        r.readJson(json.getJSONObject("valueRange"));
                    }
                } else if (vt.compareTo("valueBinary") == 0) {
                    if (json.has("valueBinary")) {
                        DataConstraint d = new DataConstraint();
                        d.readJson(json.getJSONObject("valueBinary"));
                    }
                }
            }
        }

        /**
         * Common type for the three constraint kinds; it has no members.
         */
        public static class Constraint {
        }

        /**
         * Requires name and code strings in each entry and stores neither.
         */
        public static class CodeEntry extends Constraint {
            public void readJson(JSONObject json) throws JSONException {
                json.getString("name");
                json.getString("code");
            }
        }

        /**
         * Requires type, min, max, step and unit as strings; any one missing throws JSONException.
         */
        public static class RangeConstraint extends Constraint {
            public void readJson(JSONObject json) throws JSONException {
                json.getString("type");
                json.getString("min");
                json.getString("max");
                json.getString("step");
                json.getString("unit");
            }
        }

        /**
         * Requires only the data key.
         */
        public static class DataConstraint extends Constraint {
            public void readJson(JSONObject json) throws JSONException {
                json.getString("data");
            }
        }


    }


}
