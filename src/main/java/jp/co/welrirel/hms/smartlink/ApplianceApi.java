/*
 * Builds REST URLs under the server base path for appliance, timer, pet, terminal, message,
 * notification, log, control and weather calls. Each public method hands request an HTTP method, a
 * URL, an optional JSON body, an optional bearer token and a target name. request does the HTTP
 * work on a new thread and returns at once. The outcome comes back through ResponseCallback tagged
 * with that target, so one callback object can tell many requests apart. Several methods are
 * aliases that forward to another method with the same arguments and target.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.dialog.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家電連携APIクラス(タイマー、ペット、連携、端末、メッセージ、通知設定、ログ、天気など)。
 * 結果は ResponseCallback に target 名を付けて返す。
 */
public class ApplianceApi extends ApiBase {

    /**
     * Results arrive on the worker thread that ran the request, not the main thread, so callers
     * that touch views must switch threads themselves. onError gets status -1 when no HTTP status
     * was received.
     */
    public interface ResponseCallback {
        void onSuccess(String target, JSONObject body);

        void onError(String target, int status, String code);
    }

    public ApplianceApi(ServerConfig serverConfig) {
        super();
    }

    /** WebViewで開く静的ページのベースURL */
    public static String getStaticBaseUrl() {
        return getBaseUrl() + "static/";
    }

    /**
     * This is the root of every API path: the base URL plus "hems/appApi/".
     */
    private static String path() {
        return getBaseUrl() + "hems/appApi/";
    }

    /**
     * For example, users("u1", "a2") yields the root followed by "users/u1/appliances/a2". Ids in
     * paths are concatenated as given, without URL encoding.
     */
    private static String users(String userId, String applianceId) {
        return path() + "users/" + userId + "/appliances/" + applianceId;
    }

    // ---- 家電連携 ----
    public int deleteAppliance(String terminalAppId, ResponseCallback cb) {
        return request("DELETE", path() + "terminals/" + terminalAppId + "/appliances", null, null, "appliances_delete", cb);
    }

    public int requestCooperations(String terminalAppId, ResponseCallback cb) {
        return request("GET", path() + "terminals/" + terminalAppId + "/cooperations", null, null, "cooperations_get", cb);
    }

    /**
     * The id list becomes the JSON array "appliances". A JSONException is only printed, so the
     * request still goes out with whatever the body holds.
     */
    public int registerCooperation(String terminalAppId, List<Integer> applianceIds, ResponseCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("appliances", new JSONArray(applianceIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request("POST", path() + "terminals/" + terminalAppId + "/cooperations", body, null, "cooperations", cb);
    }

    public int deleteCooperation(String terminalAppId, String cooperationId, ResponseCallback cb) {
        return request("DELETE", path() + "terminals/" + terminalAppId + "/cooperations/" + cooperationId, null, null, "cooperations_delete", cb);
    }

    /**
     * Alias of deleteCooperation, reporting under the same target "cooperations_delete".
     */
    public int requestDeleteCooperation(String terminalAppId, String cooperationId, ResponseCallback cb) {
        return deleteCooperation(terminalAppId, cooperationId, cb);
    }

    // ---- タイマー ----
    public int fetchTimers(String userId, String applianceId, ResponseCallback cb) {
        return request("GET", users(userId, applianceId) + "/timers", null, null, "timer_get", cb);
    }

    /**
     * getTimers and requestTimers both forward to fetchTimers, so all three report under
     * "timer_get".
     */
    public int getTimers(String userId, String applianceId, ResponseCallback cb) {
        return fetchTimers(userId, applianceId, cb);
    }

    public int requestTimers(String userId, String applianceId, ResponseCallback cb) {
        return fetchTimers(userId, applianceId, cb);
    }

    public int registerTimer(String userId, String applianceId, JSONObject timer, ResponseCallback cb) {
        return request("POST", users(userId, applianceId) + "/timers", timer, null, "timers", cb);
    }

    public int updateTimer(String userId, String applianceId, String timerId, JSONObject timer, ResponseCallback cb) {
        return request("PUT", users(userId, applianceId) + "/timers/" + timerId, timer, null, "timer_update", cb);
    }

    public int deleteTimer(String userId, String applianceId, String timerId, ResponseCallback cb) {
        return request("DELETE", users(userId, applianceId) + "/timers/" + timerId, null, null, "timer_delete", cb);
    }

    // ---- ペット ----
    public int getPetInfo(String userId, String applianceId, ResponseCallback cb) {
        return request("GET", users(userId, applianceId) + "/pets", null, null, "pet_info_get", cb);
    }

    /**
     * Alias of getPetInfo, reporting under "pet_info_get".
     */
    public int requestPetInfo(String userId, String applianceId, ResponseCallback cb) {
        return getPetInfo(userId, applianceId, cb);
    }

    public int requestRegisterPet(String userId, String applianceId, JSONObject pet, ResponseCallback cb) {
        return request("POST", users(userId, applianceId) + "/pets", pet, null, "pet_info", cb);
    }

    public int requestUpdatePet(String userId, String applianceId, String petId, JSONObject pet, ResponseCallback cb) {
        return request("PUT", users(userId, applianceId) + "/pets/" + petId, pet, null, "pet_info_update", cb);
    }

    public int requestDeletePet(String userId, String applianceId, String petId, ResponseCallback cb) {
        return request("DELETE", users(userId, applianceId) + "/pets/" + petId, null, null, "pet_info_delete", cb);
    }

    // ---- 利用者・端末 ----
    public int requestUserList(String terminalAppId, ResponseCallback cb) {
        return request("GET", path() + "terminals/" + terminalAppId + "/users", null, null, "users", cb);
    }

    /**
     * Alias of requestUserList, reporting under "users".
     */
    public int fetchUserList(String terminalAppId, ResponseCallback cb) {
        return requestUserList(terminalAppId, cb);
    }

    public int requestTerminalInfo(String terminalAppId, ResponseCallback cb) {
        return request("GET", path() + "terminals/" + terminalAppId, null, null, "terminals", cb);
    }

    /**
     * Forwards to requestTerminalInfo, so the result arrives under "terminals".
     * fetchTerminalSetting uses that same target, so callbacks cannot tell these two apart by
     * target alone.
     */
    public int fetchTerminalAppId(String terminalAppId, ResponseCallback cb) {
        return requestTerminalInfo(terminalAppId, cb);
    }

    public int fetchTerminalSetting(String terminalAppId, String terminalId, ResponseCallback cb) {
        return request("GET", path() + "terminals/" + terminalAppId + "/settings/" + terminalId, null, null, "terminals", cb);
    }

    /** 端末の既定設定(言語など)を送る */
    public int sendDefault(String terminalAppId, String terminalId, ResponseCallback cb) {
        JSONObject body = new JSONObject();
        try {
            // Sends the device's current defaults, for example
            // {"language":"ja","timezone":"Asia/Tokyo"}, as a PUT to the same settings path that
            // fetchTerminalSetting reads.
            body.put("language", java.util.Locale.getDefault().getLanguage());
            body.put("timezone", java.util.TimeZone.getDefault().getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request("PUT", path() + "terminals/" + terminalAppId + "/settings/" + terminalId, body, null, "terminal_update", cb);
    }

    // ---- メッセージ・お知らせ ----
    public int getAllMessages(String token, String userId, ResponseCallback cb) {
        // Message, announcement, attachment and log calls pass a token, so request adds an
        // "Authorization: Bearer" header. Calls that pass null send no such header.
        return request("GET", path() + "users/" + userId + "/messages", null, token, "all_messages", cb);
    }

    public int getAnnouncements(String token, ResponseCallback cb) {
        return request("GET", path() + "announcements", null, token, "announcements", cb);
    }

    public int getMessages(String token, String userId, String applianceId, ResponseCallback cb) {
        return request("GET", users(userId, applianceId) + "/messages", null, token, "messages", cb);
    }

    public int postMessageLog(String terminalAppId, String terminalId, String applianceId, JSONObject log, ResponseCallback cb) {
        // terminalId and applianceId go into the query string unencoded.
        return request("POST", path() + "terminals/" + terminalAppId + "/messageLogs?terminalId=" + terminalId
                + "&applianceId=" + applianceId, log, null, "message_log", cb);
    }

    // ---- 通知設定 ----
    public int getNotificationSetting(String userId, String terminalId, String applianceId, ResponseCallback cb) {
        return request("GET", users(userId, applianceId) + "/notification?terminalId=" + terminalId, null, null, "appliance_get", cb);
    }

    public int setNotificationSetting(String userId, String terminalId, String applianceId, String remoteNotice,
            String temperatureNotice, ResultHolder upperTemperature, ResultHolder lowerTemperature, String airconNotice,
            String airCleanNotice, String reserved, String peopleDetection, String applianceInfo, String weatherNotice,
            ResponseCallback cb) {
        JSONObject body = new JSONObject();
        try {
            // 通知の種類ごとの値(1:有効 0:無効)。値の無い項目は送らない
            JSONArray list = new JSONArray();
            // Pairs each JSON name with its argument. For example, airconNotice "1" with all
            // others null gives notification_list [{"name":"air_conditioner","value":1}].
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and the
            // JSONException handler here does not catch that.
            String[][] notices = {{"air_conditioner", airconNotice}, {"air_cleaner", airCleanNotice},
                    {"human", peopleDetection}, {"weather", weatherNotice}, {"remocon", remoteNotice}};
            for (String[] notice : notices) {
                if (notice[1] != null) {
                    list.put(new JSONObject().put("name", notice[0]).put("value", Integer.parseInt(notice[1])));
                }
            }
            body.put("notification_list", list);
            // 気温の上限・下限(value:1|0、param:温度)。画面は watch_list から読み返す
            JSONArray watch = new JSONArray();
            // A null holder adds no entry, so only the limits that are passed in get sent.
            watch(watch, "temperature_high", upperTemperature);
            watch(watch, "temperature_low", lowerTemperature);
            body.put("watch_list", watch);
            // applianceInfo is put as given; with org.json, putting a null value removes the key
            // instead of sending null.
            body.put("appliance_info", applianceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request("PUT", users(userId, applianceId) + "/notification?terminalId=" + terminalId, body, null, "appliance_put", cb);
    }

    private static void watch(JSONArray list, String name, ResultHolder h) throws JSONException {
        if (h != null) {
            // The flag goes out as a string and the limit as param. For example, flag 1 and value
            // "30" give {"name":"temperature_high","value":"1","param":"30"}, whereas
            // notification_list values are numbers.
            list.put(new JSONObject().put("name", name).put("value", String.valueOf(h.flag)).put("param", h.value));
        }
    }

    // ---- 消耗品・ログ ----
    public int fetchAttachments(String token, String applianceId, ResponseCallback cb) {
        return request("GET", path() + "appliances/" + applianceId + "/attachments", null, token, "attachments", cb);
    }

    public int requestAirConditionerLogs(String from, String to, String token, String terminalId, String applianceId, ResponseCallback cb) {
        return request("GET", logs("aircon", from, to, terminalId, applianceId), null, token, "logs", cb);
    }

    public int requestHomeApplianceLogs(String from, String to, String token, String terminalId, String applianceId, ResponseCallback cb) {
        return request("GET", logs("appliance", from, to, terminalId, applianceId), null, token, "logs", cb);
    }

    private static String logs(String kind, String from, String to, String terminalId, String applianceId) {
        // from and to are URL-encoded, but applianceId and terminalId are not. Both log kinds
        // report under the same target "logs", so a shared callback cannot tell aircon results
        // from appliance results by target.
        return path() + "appliances/" + applianceId + "/logs/" + kind + "?from=" + enc(from) + "&to=" + enc(to) + "&terminalId=" + terminalId;
    }

    // ---- 機器の登録 ----
    public int registerAppliances(String accountId, String terminalId, String boxId, ResponseCallback cb) {
        return registerAppliance(path() + "users/" + accountId, terminalId, boxId, cb);
    }

    /** 端末(terminalAppId)の家電として登録する(削除は deleteAppliance) */
    public int registerCocoroAppliance(String terminalAppId, String terminalId, String boxId, ResponseCallback cb) {
        return registerAppliance(path() + "terminals/" + terminalAppId, terminalId, boxId, cb);
    }

    /**
     * Both registration methods post the same terminal_id/box_id body to owner + "/appliances".
     * They differ only in the owner path: users/{accountId} or terminals/{terminalAppId}.
     */
    private int registerAppliance(String owner, String terminalId, String boxId, ResponseCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("terminal_id", terminalId);
            body.put("box_id", boxId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request("POST", owner + "/appliances", body, null, "appliances", cb);
    }

    // ---- 操作要求・位置 ----
    public int sendControlRequest(String terminalAppId, String terminalId, ResponseCallback cb, String command,
            List<Integer> applianceIds, JSONObject params) {
        // The target passed to the callback is the command string itself, so callers match results
        // by the command they sent; geofence events report under the event string in the same way.
        return request("POST", path() + "terminals/" + terminalAppId + "/control",
                event("command", command, terminalId, applianceIds, params), null, command, cb);
    }

    public int sendGeofenceEvent(String terminalAppId, String terminalId, ResponseCallback cb, String event,
            List<Integer> applianceIds) {
        return request("POST", path() + "terminals/" + terminalAppId + "/geofence",
                event("event", event, terminalId, applianceIds, null), null, event, cb);
    }

    /**
     * Builds {key: value, "terminal_id", "appliance_ids"} plus "params" only when params is
     * non-null. key is "command" for control requests and "event" for geofence events.
     */
    private static JSONObject event(String key, String value, String terminalId, List<Integer> applianceIds, JSONObject params) {
        JSONObject body = new JSONObject();
        try {
            body.put(key, value);
            body.put("terminal_id", terminalId);
            body.put("appliance_ids", new JSONArray(applianceIds));
            if (params != null) {
                body.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    public int sendEnquete(String accountId, String terminalId, ResponseCallback cb, String applianceId, JSONObject answer) {
        return request("POST", users(accountId, applianceId) + "/enquete?terminalId=" + terminalId, answer, null, "trans_enquete", cb);
    }

    // ---- 天気 ----
    public int getPinpointWeather(String zipCode, String date, ResponseCallback cb) {
        return request("GET", path() + "weather/pinpoint?zip=" + enc(zipCode) + "&date=" + enc(date), null, null, "pinpoint_weather", cb);
    }

    public int getWeather(String zipCode, ResponseCallback cb) {
        return request("GET", path() + "weather?zip=" + enc(zipCode), null, null, "weather", cb);
    }

    /**
     * URL-encodes a query value as UTF-8 form data, so "a b" becomes "a+b" and null becomes an
     * empty value. The IOException catch also covers UnsupportedEncodingException, which turns
     * into an empty string.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * 要求を別スレッドで送り、結果をコールバックに返す。
     */
    private int request(final String method, final String url, final JSONObject body, final String token,
            final String target, final ResponseCallback cb) {
        // Only the method and URL are logged; the body and token are not.
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(ApplianceApi.class, method + " " + url);
        }
        // Every call starts its own thread and returns 0 immediately. The 0 says nothing about the
        // outcome, which arrives only through cb.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod(method);
                    // Connect and read each time out after 30 seconds, which surfaces as
                    // SocketTimeoutException below.
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(30000);
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestProperty("User-Agent", userAgent);
                    if (token != null) {
                        con.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    // A body switches the connection to output mode with a UTF-8 JSON content
                    // type. It is written before getResponseCode, which completes the exchange.
                    if (body != null) {
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                        out.write(body.toString());
                        out.close();
                    }
                    int status = con.getResponseCode();
                    boolean ok = status >= 200 && status < 300;
                    String text = readResponseBody(con, !ok);
                    JSONObject json;
                    try {
                        // A blank reply parses as {}. Unparsable JSON on a 2xx status is rethrown
                        // and reported as ERROR_GENERAL with status -1. On a failure status it
                        // becomes an empty object, so the errorCode lookup below falls back.
                        json = new JSONObject(text.trim().isEmpty() ? "{}" : text);
                    } catch (JSONException e) {
                        if (ok) {
                            throw e;
                        }
                        json = new JSONObject();
                    }
                    // A 2xx status calls onSuccess. A status equal to HTTP_UNAUTHORIZED reports
                    // ERROR_UNAUTHORIZED whatever the body says. Any other failure reports the
                    // body's "errorCode", or ERROR_GENERAL when the body has none.
                    if (ok) {
                        cb.onSuccess(target, json);
                    } else if (status == ResultCodes.HTTP_UNAUTHORIZED) {
                        cb.onError(target, status, ResultCodes.ERROR_UNAUTHORIZED);
                    } else {
                        cb.onError(target, status, json.optString("errorCode", ResultCodes.ERROR_GENERAL));
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts are caught ahead of IOException, which SocketTimeoutException
                    // extends. Swapping the two catches would report timeouts as ERROR_NETWORK.
                    cb.onError(target, -1, ResultCodes.ERROR_TIMEOUT);
                } catch (IOException e) {
                    e.printStackTrace();
                    cb.onError(target, -1, ResultCodes.ERROR_NETWORK);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onError(target, -1, ResultCodes.ERROR_GENERAL);
                } finally {
                    // The connection is released on every path, including when a callback throws.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
        return 0;
    }
}
