/*
 * Stand-in for the cloud service (a server that commands appliances: not rebuilt). A plain HTTP server on
 * 127.0.0.1, on the port of the setting smartlink.cloud.url, keeping its state in memory:
 *   files         GET terms/version.xml, terms/version_asean.xml, spec/*.csv, vu/..., ku/... (seedable; others 404)
 *   hems/pfApi/ta/ the first cloud API (SmartLinkApi, DeviceApi, EnergyApi): sign-in by id and password or by
 *                 an ID-platform code (a session cookie), terminal app ids, user info, terminals, boxes (adapters)
 *                 with their appliances and status, pairing, device info, box and bill settings, control
 *                 requests applied to the status with their results, energy data generated from the dates asked;
 *                 a temporary box info (an adapter's MAC) becomes a new box when that adapter registers (registerAdapter)
 *   hems/appApi/  the second cloud API (ApplianceApi): terminals, users, collections per user and appliance
 *                 (timers, pets, messages, cooperations ...; a user's to that user's session only) with generated
 *                 ids, notification settings, and
 *                 the weather made from the postal code and date, sensor logs from the appliance and dates asked
 *   ccs-pf/api/inquiryNumber, oauth2/authorize (generated id, sign-in page), oauth2/userInfo, and plain pages
 *                 for the weather link and the static/ and terms/ pages that WebViews show
 * Tests seed and read the state through the static methods below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn {
    private static boolean started;
    private static int nextId = 100;
    /** loginId -> user (password, userId, nickname, ownerFlag, zipCd, mailAddr) */
    static final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** session cookie -> loginId, and -> the terminalAppId that signed in */
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, String> sessionTerminals = new HashMap<>();
    /** terminalAppId -> terminal (terminal_id, name, os, osVersion, pushId, loginId) */
    static final Map<String, JSONObject> terminals = new LinkedHashMap<>();
    /** boxId -> box (boxId, loginId, timezone, pairing, offline, appliance, status{code->property}, bill) */
    static final Map<String, JSONObject> boxes = new LinkedHashMap<>();
    /** collection path under hems/appApi/ -> items */
    static final Map<String, JSONArray> collections = new HashMap<>();
    /** other documents under hems/appApi/ (settings) */
    static final Map<String, JSONObject> documents = new HashMap<>();
    /** control id -> result */
    static final Map<String, JSONObject> controls = new HashMap<>();
    /** static files by path */
    static final Map<String, String> files = new HashMap<>();

    private CloudStandIn() {
    }

    /** Starts the cloud once per JVM (a port already taken counts as started) and seeds its first state. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        reset();
        int port = URI.create(System.getProperty("smartlink.cloud.url", "http://127.0.0.1:18080/")).getPort();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", CloudStandIn::handle);
        server.start();
    }

    /**
     * Each appliance type's full status as the appliance first reports it (code, value type, value), in the formats the
     * app's parsers read. An air conditioner: stopped in cooling at 26 degrees (80, B0, B3; F1 its operation category and
     * mode), the room at 28 degrees and 55 % (BB, BA), air flow auto (A0), no fault (88, 86), air cleaning off (CF), F2/F3
     * no special mode, F6, F9 the filter (life 1000 hours at data bytes 43-44, 250 used at 45-46), FA the settings frame
     * (cloud service off at data byte 16, 26.0 degrees in half degrees at 26, directions auto at 48-49) and FD its
     * versions. An air purifier: on (80), in F3 auto mode, no timer (14), humidifier and light on, cloud service off;
     * the room at 22 degrees and 45 % (BB, BA; F1 data bytes 3-4) with 250 and 500 hours used of its dust and smell
     * filters (F1 data bytes 29-32), dust at the top level and the filter sign 100 (F2 data bytes 15 and 17), no fault
     * (88, 86), FD. Each box also holds its appliance's feature frame F0 (features).
     */
    private static final String[][] AIR_CON_STATUS = {{"80", "valueSingle", "31"}, {"B0", "valueSingle", "42"},
            {"B3", "valueRange", "26"}, {"BB", "valueRange", "28"}, {"BA", "valueRange", "55"}, {"A0", "valueSingle", "41"},
            {"88", "valueSingle", "42"}, {"86", "valueBinary", "000000000000"}, {"CF", "valueSingle", "42"},
            {"F1", "valueBinary", "3142"}, {"F2", "valueBinary", "3131"}, {"F3", "valueBinary", "3131"},
            {"F6", "valueBinary", "00".repeat(32)}, {"F9", "valueBinary", "00".repeat(43) + "03E800FA00"},
            {"FA", "valueBinary", "00".repeat(26) + "34" + "00".repeat(22) + "0A" + "00".repeat(15)},
            {"FD", "valueBinary", "01" + "01000000".repeat(4)}};
    private static final String[][] AIR_CLEANER_STATUS = {{"80", "valueSingle", "30"}, {"BB", "valueRange", "22"},
            {"BA", "valueRange", "45"}, {"88", "valueSingle", "42"}, {"86", "valueBinary", "000000000000"},
            {"F1", "valueBinary", "000000162D" + "00".repeat(24) + "00FA01F4" + "00".repeat(7)},
            {"F2", "valueBinary", "00".repeat(15) + "50" + "00" + "64" + "00".repeat(14)},
            {"F3", "valueBinary", "00000000" + "10" + "14" + "00".repeat(9) + "FF" + "00".repeat(10) + "F0"},
            {"FD", "valueBinary", "01" + "01000000".repeat(6)}};

    /** The first state: one user with an air conditioner and an air purifier (of Thailand), terms 1.0, the spec lists. */
    public static synchronized void reset() throws Exception {
        users.clear(); sessions.clear(); sessionTerminals.clear(); terminals.clear(); boxes.clear(); collections.clear();
        documents.clear(); controls.clear(); files.clear();
        addUser("user@example.com", "password1", "Taro");
        // the first adapter of AdapterStandIn holds this box's key and MAC
        addBox("BOX0001", "user@example.com", "AIR_CON", "013001", "Living room", "AY-J22", "00-11-22-33-44-55", features(0x22, "TH"),
                "Asia/Bangkok");
        addBox("BOX0002", "user@example.com", "AIR_CLEANER", "013501", "Bedroom", "KI-LS50", "00-11-22-33-44-66", features(0x21, "TH"),
                "Asia/Bangkok");
        // the phone that paired them (the cloud holds a box only while a phone of its user is paired with it)
        terminals.put("TA0", new JSONObject().put("terminalAppId", "TA0").put("loginId", "user@example.com")
                .put("name", "Taro's phone").put("os", "Android").put("osVersion", "14").put("pushId", ""));
        boxes.get("BOX0001").getJSONArray("pairing").put("TA0");
        boxes.get("BOX0002").getJSONArray("pairing").put("TA0");
        // their parts, as the second API lists them for an appliance that the phone has not registered (id 0)
        getCollection("appliances/0/attachments").put(part("AY-FLT", "cleaning")).put(part("FZ-D50HF", "dustfilter"))
                .put(part("FZ-S51SF", "smellfilter")).put(part("FZ-Y80MF", "humiditfilter"));
        setTermsVersion("1.0");
        files.put("spec/spec_versions.csv", "013001,1,spec_0130.csv\r\n013501,1,spec_0135.csv\r\n");
        // feature strings as SpecLoader reads them (data bytes): an air conditioner's model year (4), humidity (7),
        // sensors and the cloud service (8), volume and directions settable (10-12); a purifier's model (4), cloud
        // service and humidifier (8), on/off or weekly timers and child lock (9), light (11), filter lives (12-15), level (29)
        files.put("spec/spec_0130.csv", "013001,2022,AY-J22,0000000022000080A300010101" + "00".repeat(19) + ",0\r\n");
        files.put("spec/spec_0135.csv", "013501,2021,KI-LS50,0000000021000000429000" + "0103E803E8" + "00".repeat(13) + "050000,1\r\n"
                + "013501,2023,KI-LX75,000000002300000042D000" + "0103E803E8" + "00".repeat(13) + "050000,1\r\n");
    }

    public static synchronized void addUser(String loginId, String password, String nickname) throws Exception {
        users.put(loginId, new JSONObject().put("password", password).put("userId", "U" + (users.size() + 1))
                .put("nickname", nickname).put("ownerFlag", true).put("zipCd", "1000001").put("mailAddr", loginId));
    }

    private static JSONObject part(String name, String type) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("life_coefficient", 1.0);
    }

    /** The feature frame (F0) an appliance reports: its model year (data byte 4) and country (bytes 27-28). */
    static String features(int year, String country) {
        return String.format("00000000%02X", year) + "00".repeat(22) + String.format("%02X%02X", (int) country.charAt(0),
                (int) country.charAt(1)) + "000000";
    }

    /** A box in its time zone with its appliance at the adapter's MAC (its echonetNode), holding the full status of its type. */
    public static synchronized void addBox(String boxId, String loginId, String deviceClass, String eoj, String place,
            String model, String mac, String features, String timezone) throws Exception {
        JSONObject label = new JSONObject().put("id", nextId).put("place", place).put("name", model)
                .put("deviceType", deviceClass).put("zipCd", "1000001").put("yomi", "");
        JSONObject appliance = new JSONObject().put("maker", "000005").put("series", model.substring(0, 2))
                .put("model", model).put("serialNumber", "SN" + boxId).put("echonetNode", mac)
                .put("echonetObject", eoj).put("deviceId", nextId++).put("labelData", label);
        boxes.put(boxId, new JSONObject().put("boxId", boxId).put("loginId", loginId).put("timezone", timezone)
                .put("pairing", new JSONArray()).put("offline", false).put("appliance", appliance)
                .put("status", new JSONObject()).put("bill", new JSONObject().put("kind", 1).put("base", 0)
                        .put("hour", new JSONArray(java.util.Collections.nCopies(24, 3.96))))); // as registration posts it for TH
        for (String[] p : deviceClass.equals("AIR_CON") ? AIR_CON_STATUS : AIR_CLEANER_STATUS) {
            setStatus(boxId, p[0], p[1], p[2]);
        }
        setStatus(boxId, "F0", "valueBinary", features);
    }

    /**
     * An adapter in cloud registration mode reports its MAC address (as the app writes it, 00-11-...) and its appliance
     * (object, model, operation status 80, model year and country). If an app has posted that address as tempBoxInfo,
     * the cloud makes a new box for it, held by no user until a terminal pairs with it, and answers the box id (the
     * adapter's cloud key); else null.
     */
    public static synchronized String registerAdapter(String mac, String eoj, String model, String power, int year,
            String country) throws Exception {
        if (documents.remove("tempBoxInfo/" + mac) == null) {
            return null;
        }
        String boxId = "BOX" + nextId;
        addBox(boxId, "", eoj.startsWith("0130") ? "AIR_CON" : "AIR_CLEANER", eoj, "", model, mac, features(year, country),
                "Asia/Tokyo"); // until a phone sets its zone (setting/boxSetting)
        apply(boxes.get(boxId), property("80", "valueSingle", power));
        return boxId;
    }

    /** Sets one status property of a box's appliance (valueSingle, valueRange or valueBinary). */
    public static synchronized void setStatus(String boxId, String code, String valueType, String value) throws Exception {
        JSONObject box = boxes.get(boxId);
        box.getJSONObject("status").put(code.toUpperCase(), property(code.toUpperCase(), valueType, value));
        updated(box);
    }

    private static JSONObject property(String code, String valueType, String value) throws Exception {
        JSONObject v = new JSONObject().put("code", value);
        if (valueType.equals("valueRange")) {
            v.put("type", "int");
        }
        return new JSONObject().put("statusCode", code).put("valueType", valueType).put(valueType, v);
    }

    /**
     * The appliance has reported a new status: propertyUpdatedAt is now (in the box's time zone), and echonetProperty
     * is its properties as one ECHONET Lite frame from the appliance (SEOJ, DEOJ, ESV 72, OPC, then each EPC, PDC and
     * EDT; valueRange as one byte), whose F0 gives the app the appliance's country and model year.
     */
    private static void updated(JSONObject box) throws Exception {
        JSONObject appliance = box.getJSONObject("appliance");
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone(box.getString("timezone")));
        appliance.put("propertyUpdatedAt", f.format(new java.util.Date()));
        JSONObject status = box.getJSONObject("status");
        StringBuilder frame = new StringBuilder(appliance.getString("echonetObject") + "05FF0172")
                .append(String.format("%02X", status.length()));
        for (String k : names(status)) {
            JSONObject p = status.getJSONObject(k);
            String value = p.getJSONObject(p.getString("valueType")).getString("code");
            value = p.getString("valueType").equals("valueRange") ? String.format("%02X", Integer.parseInt(value) & 0xff) : value;
            frame.append(k).append(String.format("%02X", value.length() / 2)).append(value);
        }
        appliance.put("echonetProperty", frame.toString());
    }

    public static synchronized String getStatus(String boxId, String code) throws Exception {
        JSONObject p = boxes.get(boxId).getJSONObject("status").optJSONObject(code.toUpperCase());
        return p == null ? null : p.getJSONObject(p.getString("valueType")).optString("code", null);
    }

    /** An offline box rejects control requests (its results carry the LAN-not-connected code). */
    public static synchronized void setOffline(String boxId, boolean offline) throws Exception {
        boxes.get(boxId).put("offline", offline);
    }

    /** The server forgets every session (as when they expire). */
    public static synchronized void expireSessions() {
        sessions.clear();
        sessionTerminals.clear();
    }

    public static synchronized void setTermsVersion(String version) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><terms><version>" + version + "</version></terms>";
        files.put("terms/version.xml", xml);
        files.put("terms/version_asean.xml", xml);
    }

    /** Serves content at path; null takes the file away (404). */
    public static synchronized void putFile(String path, String content) {
        if (content == null) {
            files.remove(path);
        } else {
            files.put(path, content);
        }
    }

    public static synchronized JSONObject getBox(String boxId) {
        return boxes.get(boxId);
    }

    public static synchronized JSONObject getTerminal(String terminalAppId) {
        return terminals.get(terminalAppId);
    }

    /** Items of a collection of the second API, e.g. "users/U1/appliances/7/timers". */
    public static synchronized JSONArray getCollection(String path) {
        return collections.computeIfAbsent(path, k -> new JSONArray());
    }

    /** A document (settings) of the second API, e.g. "users/U1/appliances/7/notification". */
    public static synchronized JSONObject getDocument(String path) {
        return documents.computeIfAbsent(path, k -> new JSONObject());
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = in.trim().startsWith("{") ? new JSONObject(in) : new JSONObject();
            Object[] r;
            synchronized (CloudStandIn.class) {
                if (path.startsWith("hems/pfApi/ta/")) {
                    r = pfApi(ex, path.substring(14), q, req);
                } else if (path.startsWith("hems/appApi/")) {
                    r = appApi(ex, path.substring(12), q, req);
                } else {
                    r = other(ex, path, q, req);
                }
            }
            status = (Integer) r[0];
            body = String.valueOf(r[1]);
            if (body.startsWith("<")) {
                ex.getResponseHeaders().add("Content-Type", body.startsWith("<?xml") ? "application/xml" : "text/html");
            } else if (body.startsWith("{")) {
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"errorCode\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Object[] ok(Object body) {
        return new Object[] {200, body};
    }

    private static Object[] error(int status, String code) {
        return new Object[] {status, code == null ? "" : "{\"errorCode\":\"" + code + "\"}"};
    }

    private static String loginOf(HttpExchange ex) {
        String token = tokenOf(ex);
        return token == null ? null : sessions.get(token);
    }

    private static String tokenOf(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("SESSION") && kv.length == 2 && sessions.containsKey(kv[1])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The first cloud API; every call but login and terminalAppId needs the session cookie. */
    private static Object[] pfApi(HttpExchange ex, String api, Map<String, String> q, JSONObject req) throws Exception {
        String method = ex.getRequestMethod();
        if (api.equals("setting/terminalAppId/")) {
            String tid = "TA" + (nextId++);
            terminals.put(tid, new JSONObject().put("terminalAppId", tid));
            return ok(new JSONObject().put("terminalAppId", tid));
        }
        if (api.equals("setting/login/")) {
            if (req.optString("terminalAppId").isEmpty()) {
                return error(400, null); // a terminal signs in only with an id from setting/terminalAppId/
            }
            String loginId = req.optString("userId", null);
            JSONObject known = terminals.get(req.optString("terminalAppId"));
            if (req.has("tempAccToken")) {
                loginId = sessions.remove("code:" + req.getString("tempAccToken"));
            } else if (loginId == null && known != null && known.optInt("permitTidLogin") == 1) {
                loginId = known.optString("loginId", null); // a terminal registered with permitTidLogin signs in by its id
            } else if (!users.containsKey(loginId) || !users.get(loginId).getString("password").equals(req.optString("password"))) {
                return error(401, "E0101002");
            }
            if (loginId == null) {
                return error(401, "E0101002");
            }
            JSONObject term = terminals.computeIfAbsent(req.optString("terminalAppId"), k -> new JSONObject());
            term.put("terminalAppId", req.optString("terminalAppId")).put("loginId", loginId);
            String token = "S" + (nextId++);
            sessions.put(token, loginId);
            sessionTerminals.put(token, req.optString("terminalAppId"));
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
            return ok("");
        }
        String loginId = loginOf(ex);
        if (loginId == null) {
            return error(401, "E0101002");
        }
        JSONObject user = users.get(loginId);
        JSONObject terminal = terminals.get(sessionTerminals.get(tokenOf(ex)));
        JSONObject box = q.containsKey("boxId") ? boxes.get(q.get("boxId")) : null;
        boolean pairingPost = api.equals("setting/pairing/") && method.equals("POST");
        if (q.containsKey("boxId") && (box == null || !(box.getString("loginId").equals(loginId)
                || pairingPost && box.getString("loginId").isEmpty()))) {
            // an adapter that another user holds refuses the pairing
            return pairingPost && box != null ? error(400, "E0201001") : error(404, null);
        }
        switch (api) {
            case "setting/userInfo": {
                JSONObject u = new JSONObject(user.toString());
                u.remove("password");
                return ok(u);
            }
            case "setting/terminal":
                if (method.equals("GET")) {
                    // the phones paired with the box asked, or else the caller's own (its callers take the first as theirs)
                    JSONArray list = new JSONArray();
                    JSONArray asked = box == null ? new JSONArray().put(terminal.getString("terminalAppId")) : box.getJSONArray("pairing");
                    for (int i = 0; i < asked.length(); i++) {
                        JSONObject t = terminals.get(asked.getString(i));
                        if (t != null && t.has("name")) {
                            list.put(t);
                        }
                    }
                    return ok(new JSONObject().put("terminal", list));
                }
                for (String k : names(req)) {
                    terminal.put(k, req.get(k));
                }
                return ok("");
            case "setting/boxInfo":
                if (method.equals("PUT")) {
                    boxes.remove(box.getString("boxId"));
                    return ok("");
                }
                JSONArray list = new JSONArray();
                for (JSONObject b : boxes.values()) {
                    if (b.getString("loginId").equals(loginId)) {
                        list.put(boxInfo(b));
                    }
                }
                return ok(new JSONObject().put("box", list));
            case "setting/pairing/":
                return pairing(method, box, q, terminal.getString("terminalAppId"), loginId);
            case "setting/deviceInfo":
                if (method.equals("GET")) {
                    return ok(new JSONObject().put("echonetData", new JSONArray().put(box.getJSONObject("appliance"))));
                }
                if (method.equals("POST") && box.has("registered")) {
                    return error(409, null);
                }
                if ("delete".equals(req.optString("mode"))) {
                    boxes.remove(box.getString("boxId"));
                    return ok("");
                }
                JSONObject appliance = box.getJSONObject("appliance");
                JSONObject data = req.getJSONObject("echonetData");
                for (String k : names(data)) {
                    appliance.put(k, data.get(k));
                }
                JSONObject label = appliance.getJSONObject("labelData"); // the fields sent replace those held
                for (String k : names(req.getJSONObject("labelData"))) {
                    label.put(k, req.getJSONObject("labelData").get(k));
                }
                box.put("registered", true);
                return new Object[] {method.equals("POST") ? 201 : 200, ""};
            case "setting/boxSetting":
                // the time of the appliance's last report stays that moment, written in the new zone
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                f.setTimeZone(java.util.TimeZone.getTimeZone(box.getString("timezone")));
                java.util.Date reported = f.parse(box.getJSONObject("appliance").getString("propertyUpdatedAt"));
                f.setTimeZone(java.util.TimeZone.getTimeZone(req.getString("timezone")));
                box.getJSONObject("appliance").put("propertyUpdatedAt", f.format(reported));
                box.put("timezone", req.getString("timezone"));
                return ok("");
            case "setting/tempBoxInfo":
                // kept by the adapter's MAC address until that adapter registers (registerAdapter)
                documents.put("tempBoxInfo/" + req.optString("tempMonitoringId"), req.put("loginId", loginId));
                return new Object[] {201, ""};
            case "setting/billSetting":
                if (method.equals("GET")) {
                    // the setting last posted, as the one item of billSetting (none posted: an empty list)
                    JSONArray bills = new JSONArray();
                    if (box.optJSONObject("bill") != null) {
                        bills.put(box.getJSONObject("bill"));
                    }
                    return ok(new JSONObject().put("billSetting", bills));
                }
                box.put("bill", req);
                return ok("");
            case "control/deviceControl":
                return deviceControl(box, q, req);
            case "control/controlResult": {
                JSONArray out = new JSONArray();
                JSONArray asked = req.getJSONArray("resultList");
                for (int i = 0; i < asked.length(); i++) {
                    String id = asked.getJSONObject(i).getString("id");
                    out.put(controls.containsKey(id) ? controls.get(id) : new JSONObject().put("id", id)
                            .put("status", "error").put("message", "").put("cancelled_by", "").put("errorCode", "E1001002"));
                }
                return ok(new JSONObject().put("resultList", out));
            }
            case "control/deviceProperty": {
                JSONObject a = box.getJSONObject("appliance");
                JSONObject p = deviceStatus(box).put("label", a.getJSONObject("labelData").getString("name"))
                        .put("className", a.getJSONObject("labelData").getString("deviceType")).put("maker", a.getString("maker"))
                        .put("series", a.getString("series")).put("model", a.getString("model"))
                        .put("place", a.getJSONObject("labelData").getString("place")).put("property", new JSONArray());
                return ok(new JSONObject().put("deviceProperty", p));
            }
            case "control/deviceStatus":
                return ok(new JSONObject().put("deviceStatus", deviceStatus(box)));
            case "data/energy":
                return ok(energy(q));
            default:
                return error(404, null);
        }
    }

    private static JSONObject boxInfo(JSONObject b) throws Exception {
        JSONArray apps = new JSONArray();
        for (int i = 0; i < b.getJSONArray("pairing").length(); i++) {
            String tid = b.getJSONArray("pairing").getString(i);
            apps.put(new JSONObject().put("terminalAppId", tid).put("appName", "SmartLink"));
        }
        return new JSONObject().put("boxId", b.getString("boxId")).put("maxFlag", false).put("pairingFlag", apps.length() > 0)
                .put("pairedTerminalNum", apps.length()).put("terminalAppInfo", apps).put("timezone", b.getString("timezone"))
                .put("echonetData", new JSONArray().put(b.getJSONObject("appliance")));
    }

    /** POST pairs the caller's terminal with a box (a box of another user: 400), PUT unpairs. */
    private static Object[] pairing(String method, JSONObject box, Map<String, String> q, String own, String loginId)
            throws Exception {
        JSONArray pairing = box.getJSONArray("pairing");
        String tid = q.containsKey("terminalAppId") ? q.get("terminalAppId") : own;
        for (int i = 0; i < pairing.length(); i++) {
            if (pairing.getString(i).equals(tid)) {
                if (method.equals("PUT")) {
                    pairing.remove(i);
                    if (pairing.length() == 0) {
                        box.put("loginId", ""); // the last terminal let go of it
                    }
                    return ok("");
                }
                return error(409, null);
            }
        }
        if (method.equals("PUT")) {
            return error(404, null);
        }
        if (pairing.length() >= 5) {
            return error(413, "E0201002");
        }
        pairing.put(tid);
        box.put("loginId", loginId);
        return new Object[] {201, new JSONObject().put("boxId", box.getString("boxId"))};
    }

    private static JSONObject deviceStatus(JSONObject box) throws Exception {
        JSONObject a = box.getJSONObject("appliance");
        JSONArray list = new JSONArray();
        JSONObject status = box.getJSONObject("status");
        for (String k : names(status)) {
            list.put(status.get(k));
        }
        return new JSONObject().put("deviceId", a.getInt("deviceId")).put("echonetNode", a.getString("echonetNode"))
                .put("echonetObject", a.getString("echonetObject")).put("registerLevel", 1)
                .put("propertyUpdatedAt", a.getString("propertyUpdatedAt")).put("status", list);
    }

    /**
     * Each item of controlList is one device {deviceId, echonetNode, echonetObject, status:[properties]} and gets one
     * control id; its properties are set on the box's status. An offline box refuses them.
     */
    private static Object[] deviceControl(JSONObject box, Map<String, String> q, JSONObject req) throws Exception {
        JSONArray list = req.getJSONArray("controlList");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONArray props = list.getJSONObject(i).getJSONArray("status");
            String id = "C" + (nextId++);
            boolean offline = box.getBoolean("offline");
            for (int k = 0; k < props.length() && !offline; k++) {
                apply(box, props.getJSONObject(k));
            }
            controls.put(id, new JSONObject().put("id", id).put("status", offline ? "error" : "success").put("message", "")
                    .put("cancelled_by", "").put("errorCode", offline ? "E1001001" : JSONObject.NULL));
            out.put(new JSONObject().put("id", id).put("errorCode", JSONObject.NULL));
        }
        return ok(new JSONObject().put("controlList", out));
    }

    /**
     * Sets one property (codes arrive in either case and are kept in upper case). A frame that carries a bitmap of the
     * bytes it sets changes only those: an air conditioner's FA, an air purifier's F3. On an air conditioner, power (80)
     * and mode (B0) also show in F1's first two bytes (operation category and mode), which the screens read; a
     * purifier's power (80) shows in F3's mode byte. The appliance then reports its new status (updated).
     */
    private static void apply(JSONObject box, JSONObject p) throws Exception {
        String code = p.getString("statusCode").toUpperCase();
        p.put("statusCode", code);
        JSONObject status = box.getJSONObject("status");
        JSONObject old = status.optJSONObject(code);
        boolean aircon = box.getJSONObject("appliance").getString("echonetObject").startsWith("0130");
        if (old != null && (aircon ? code.equals("FA") : code.equals("F3"))) {
            String held = old.getJSONObject("valueBinary").getString("code");
            String frame = mergeFrame(held, p.getJSONObject("valueBinary").getString("code"), !aircon);
            // a purifier's timer command at byte 6 (08 sets the off timer, 20 the on timer, 04 and 10 cancel them)
            // leaves there the timers it then holds: 14 none, 18 off, 24 on, 28 both (bit 1 off, bit 2 on)
            java.util.List<String> states = java.util.Arrays.asList("14", "18", "24", "28");
            int timers = Math.max(states.indexOf(held.substring(10, 12)), 0);
            switch (aircon ? "" : frame.substring(10, 12)) {
                case "08": timers |= 1; break;
                case "20": timers |= 2; break;
                case "04": timers &= 2; break;
                case "10": timers &= 1; break;
                default: timers = -1;
            }
            p.getJSONObject("valueBinary").put("code", timers < 0 ? frame : frame.substring(0, 10) + states.get(timers) + frame.substring(12));
        }
        if (old != null && aircon && code.equals("F9")) {
            // the maintenance screen's filter reset: the air conditioner keeps its F9 frame, with the filter's
            // operating hours (data bytes 45-46, after its life in hours at 43-44) back at zero
            String held = old.getJSONObject("valueBinary").getString("code");
            p.getJSONObject("valueBinary").put("code", held.substring(0, 90) + "0000" + held.substring(94));
        }
        status.put(code, p);
        JSONObject f1 = status.optJSONObject("F1");
        if ((code.equals("80") || code.equals("B0")) && aircon) {
            String frame = f1 == null ? "31410000" : f1.getJSONObject("valueBinary").getString("code");
            String value = p.getJSONObject(p.getString("valueType")).getString("code");
            frame = code.equals("80") ? value + frame.substring(2) : frame.substring(0, 2) + value + frame.substring(4);
            setStatus(box.getString("boxId"), "F1", "valueBinary", frame);
        }
        JSONObject f3 = status.has("F3") ? status.getJSONObject("F3").getJSONObject("valueBinary") : null;
        if (code.equals("80") && !aircon && f3 != null) {
            // a purifier that is off shows mode "00" (stop) in F3's fifth byte, and its last mode again once on
            String frame = f3.getString("code");
            boolean off = p.getJSONObject(p.getString("valueType")).getString("code").equals("31");
            if (off && !frame.startsWith("00", 8)) {
                box.put("modeBeforeOff", frame.substring(8, 10));
            }
            f3.put("code", frame.substring(0, 8) + (off ? "00" : box.optString("modeBeforeOff", frame.substring(8, 10))) + frame.substring(10));
        }
        updated(box);
    }

    /**
     * Copies into the held frame the bytes whose bits the sent frame's bitmap sets: an FA frame (bitmap at hex 4..32,
     * bytes 17 on, bits from the high end) or a purifier's F3 (bitmap at hex 0..8, bytes 5 to 27, bits from the low
     * end of each byte).
     */
    private static String mergeFrame(String held, String sent, boolean purifier) {
        StringBuilder out = new StringBuilder(held);
        for (int entry = purifier ? 5 : 17; entry * 2 <= Math.min(held.length(), sent.length()) && (!purifier || entry <= 27); entry++) {
            int bit = purifier ? entry - 4 : entry <= 52 ? entry - 16 : entry <= 54 ? 36 : entry - 18;
            int pos = purifier ? (bit - 1) / 8 * 8 + 7 - (bit - 1) % 8 : bit - 1;
            int nibble = Character.digit(sent.charAt((purifier ? 0 : 4) + pos / 4), 16);
            if ((nibble & (8 >> (pos % 4))) != 0) {
                out.replace(entry * 2 - 2, entry * 2, sent.substring(entry * 2 - 2, entry * 2));
            }
        }
        return out.toString();
    }

    /**
     * Energy figures made from the date asked, so each date has its own: cmd=monthly gives two years (last and
     * this) of 13 values (12 months and the total), cmd=daily one month of 32 values (31 days and the total);
     * the sensor's are their cost at the mean of the box's hourly unit prices (its bill setting).
     */
    private static JSONObject energy(Map<String, String> q) throws Exception {
        boolean monthly = "monthly".equals(q.get("cmd"));
        String date = q.getOrDefault("date", "");
        JSONObject bill = boxes.containsKey(q.get("id")) ? boxes.get(q.get("id")).optJSONObject("bill") : null;
        double price = 0;
        for (int h = 0; bill != null && h < 24; h++) {
            price += bill.getJSONArray("hour").getDouble(h) / 24;
        }
        JSONArray list = new JSONArray();
        for (int k = monthly ? 1 : 0; k >= 0; k--) {
            int n = monthly ? 13 : 32;
            int seed = (date + k).hashCode() & 0xff;
            JSONArray sum = new JSONArray();
            JSONArray data = new JSONArray();
            for (int i = 0; i < n; i++) {
                sum.put(((seed + i * 7) % 50) / 10.0);
                data.put(Math.round((4 + (seed + i) % 10) * price)); // kWh at the unit price
            }
            list.put(new JSONObject().put("date", date).put("sum", sum)
                    .put("sensor", new JSONArray().put(new JSONObject().put("labelId", 1).put("energyKind", 1).put("data", data))));
        }
        return new JSONObject().put(monthly ? "monthly" : "daily", list);
    }

    /**
     * Quarter-hourly logs between the dates asked (UTC) up to now, made from the appliance and the day, as the frames
     * (epc, data byte from 1, hex value) that the graph screen reads; the hours are those of the day asked, which starts
     * an hour after the first date (the graph asks from an hour before its day, in the appliance's time zone). An air
     * conditioner runs in one mode between a morning and an evening hour of the day (F1 operation category 30/31 and
     * mode, 88 no fault), with its set
     * temperature in half degrees (FA 27), the room's temperature and humidity (BB, BA) and its consumption so far in Wh
     * (85). A purifier sleeps at night and runs in other modes by day, on some days stopped for an hour (F3), with the
     * room's temperature and humidity (F1 4, 5), its consumption so far in Wh (F1 22), PM2.5 in ug/m3 (F1 28), and
     * odour, dust and the dirt of the air in all, 0-100 (F2 15, 16, 18), higher at meals and when the house is busy.
     */
    private static JSONObject logs(String applianceId, boolean aircon, String from, String to) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JSONArray logs = new JSONArray();
        long start = f.parse(from).getTime();
        long midnight = start + 3600000L;
        long end = Math.min(f.parse(to).getTime(), System.currentTimeMillis()); // logged until now
        int wh = (int) (midnight / 86400000L % 365) * 10000;
        for (long t = start; t <= end && logs.length() < 500; t += 900000L) {
            int hour = (int) Math.floorMod(Math.floorDiv(t - midnight, 3600000L), 24L);
            long day = Math.floorDiv(t - midnight, 86400000L) + midnight / 86400000L;
            int seed = Math.floorMod((applianceId + aircon + day).hashCode(), 1000);
            int busy = hour == 7 || hour == 12 || hour == 19 ? 1 : 0;
            JSONArray seg = new JSONArray();
            if (aircon) {
                boolean on = hour >= 6 + seed % 4 && hour < 18 + seed % 5;
                int set = 24 + seed % 4;
                seg.put(frame("F1", 0, (on ? "30" : "31") + new String[] {"42", "42", "44", "41"}[seed % 4])).put(frame("88", 0, "42"))
                        .put(frame("FA", 27, set * 2)).put(frame("BB", 0, on ? set + hour % 2 : 27 + seed % 3 + busy * 2))
                        .put(frame("BA", 0, (on ? 45 : 60) + (seed + hour) % 10)).put(frame("85", 0, wh));
                wh += on ? (600 + seed % 400) / 4 : 1;
            } else {
                String mode = hour < 7 ? "11" : seed % 3 == 0 && hour == 13 ? "00" : new String[] {"10", "20", "13", "14"}[(seed + hour / 6) % 4];
                int pm25 = 5 + seed % 20 + busy * 40 + (seed + hour) % 7;
                int odour = busy * 45 + (seed + hour) % 25;
                int dust = seed % 20 + (hour == 8 || hour == 18 ? 45 : 0) + (int) (t / 900000L % 4) * 3;
                seg.put(frame("F3", 5, mode)).put(frame("F1", 4, 22 + seed % 4 + busy * 2)).put(frame("F1", 5, 40 + (seed + hour) % 20))
                        .put(frame("F1", 22, wh)).put(frame("F1", 28, pm25)).put(frame("F2", 15, odour)).put(frame("F2", 16, dust))
                        .put(frame("F2", 18, Math.min(100, (pm25 + odour + dust) / 2)));
                wh += mode.equals("00") ? 0 : mode.equals("11") ? 1 : mode.equals("13") ? 4 : 2;
            }
            logs.put(new JSONObject().put("datetime", f.format(new java.util.Date(t))).put("segments", seg));
        }
        return new JSONObject().put("logs", logs);
    }

    /** One logged frame: a number in hex, or a code as it stands. */
    private static JSONObject frame(String epc, int offset, Object value) throws Exception {
        return new JSONObject().put("epc", epc).put("offset", offset)
                .put("value", value instanceof Integer ? String.format("%02X", value) : value);
    }

    /** Three-hourly points of the day asked and a week ahead, made from the postal code and the date. */
    private static JSONObject weather(String zip, String date) throws Exception {
        java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyyMMdd");
        java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        long day = in.parse(date).getTime();
        int seed = (zip + date).hashCode() & 0xff;
        String[] kinds = {"100", "101", "200", "300"};
        JSONArray points = new JSONArray();
        for (int h = 0; h < 24; h += 3) {
            points.put(new JSONObject().put("DATE", out.format(new java.util.Date(day + h * 3600000L))).put("HOUR", String.valueOf(h))
                    .put("WEATHER", kinds[(seed + h) % 4]).put("TEMP", String.valueOf(12 + (seed + h) % 15))
                    .put("HUMIDITY", String.valueOf(40 + (seed + h) % 40)));
        }
        JSONArray weekly = new JSONArray();
        for (int d = 0; d < 7; d++) {
            weekly.put(new JSONObject().put("DATE", out.format(new java.util.Date(day + d * 86400000L)))
                    .put("WEATHER", kinds[(seed + d) % 4]).put("TEMPMAX", String.valueOf(20 + (seed + d) % 10))
                    .put("TEMPMIN", String.valueOf(8 + (seed + d) % 8)).put("POP", String.valueOf((seed * d) % 100))
                    .put("WASH", String.valueOf(95 - 25 * ((seed + d) % 4) - (seed * d) % 100 / 10)) // drying, 0-100 by the weather
                    .put("POLLEN", String.valueOf(1 + (seed + 2 * d) % 5))
                    .put("YELLOWSAND", String.valueOf(1 + (seed + 3 * d) % 5)).put("PM25", String.valueOf(1 + (seed + 4 * d) % 5)));
        }
        return new JSONObject().put("AREA", "Area " + zip).put("CREDIT", "Cloud stand-in").put("PointList", points)
                .put("WeeklyList", weekly);
    }

    private static final Map<String, String> LIST_KEYS = Map.of("pets", "pet_info");

    /** The second cloud API: terminals and their settings, users, and collections with generated ids. */
    private static Object[] appApi(HttpExchange ex, String path, Map<String, String> q, JSONObject req) throws Exception {
        String method = ex.getRequestMethod();
        String[] parts = path.split("/");
        String loginId = loginOf(ex);
        JSONObject own = loginId == null ? null : terminals.get(sessionTerminals.get(tokenOf(ex)));
        if (parts[0].equals("users") && parts.length > 1 && !(loginId != null && (parts[1].equals(users.get(loginId).getString("userId"))
                || own != null && parts[1].equals(own.optString("terminal_id"))))) {
            // the user id in the path (or the id of the user's terminal, which the messages take) must be the session's
            return error(401, "E0101002");
        }
        boolean settings = parts.length == 4 && parts[2].equals("settings");
        if (parts[0].equals("terminals") && (parts.length == 2 || settings)) {
            // a terminal (its id is given on first request), and its settings under the same answer
            JSONObject term = terminals.get(parts[1]);
            if (term == null) {
                return error(404, null);
            }
            if (!term.has("terminal_id")) {
                term.put("terminal_id", nextId++);
            }
            if (settings && method.equals("PUT")) {
                term.put("settings", req);
            }
            return ok(term);
        }
        if (parts.length == 4 && parts[2].equals("logs")) {
            return ok(logs(parts[1], parts[3].equals("aircon"), q.getOrDefault("from", ""), q.getOrDefault("to", "")));
        }
        if (parts[0].equals("weather")) {
            return ok(weather(q.getOrDefault("zip", ""), q.getOrDefault("date",
                    new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()))));
        }
        String last = parts[parts.length - 1];
        boolean item = parts.length >= 2 && !collections.containsKey(path) && collections.containsKey(parent(path));
        if (method.equals("GET") && (documents.containsKey(path) || last.equals("notification"))) {
            return ok(documents.containsKey(path) ? documents.get(path) : new JSONObject().put("notification_list", new JSONArray()));
        }
        if (method.equals("PUT") && !item) {
            documents.put(path, req);
            return ok(req);
        }
        String coll = item ? parent(path) : path;
        String name = coll.substring(coll.lastIndexOf('/') + 1);
        String listKey = LIST_KEYS.getOrDefault(name, name);
        String idKey = (name.endsWith("s") ? name.substring(0, name.length() - 1) : name) + "_id";
        idKey = name.equals("pets") ? "pet_id" : idKey;
        JSONArray items = getCollection(coll);
        if (item) {
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optString(idKey).equals(last)) {
                    if (method.equals("DELETE")) {
                        items.remove(i);
                        return ok(new JSONObject());
                    }
                    req.put(idKey, items.getJSONObject(i).get(idKey));
                    items.put(i, req);
                    return ok(req);
                }
            }
            return error(404, null);
        }
        if (method.equals("POST")) {
            req.put(idKey, nextId++);
            items.put(req);
            return ok(new JSONObject().put(idKey, req.get(idKey)).put(listKey, new JSONArray().put(req)));
        }
        if (method.equals("DELETE")) {
            collections.remove(coll);
            return ok(new JSONObject());
        }
        JSONObject out = new JSONObject().put(listKey, items);
        if (name.equals("timers")) {
            out.put("next_timer_id", items.length() > 0 ? items.getJSONObject(0).get(idKey) : 0);
        }
        return ok(out);
    }

    private static String parent(String path) {
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    /** Files, the inquiry number and the ID platform. */
    private static Object[] other(HttpExchange ex, String path, Map<String, String> q, JSONObject req) throws Exception {
        if (files.containsKey(path)) {
            return ok(files.get(path));
        }
        if (path.equals("ccs-pf/api/inquiryNumber")) {
            return ok(new JSONObject().put("inquiryNumber", String.format("%08d", Math.abs(req.optString("boxId").hashCode()) % 100000000)));
        }
        if (path.equals("oauth2/authorize")) {
            if (q.containsKey("redirect_uri")) {
                String code = "K" + (nextId++);
                sessions.put("code:" + code, users.keySet().iterator().next());
                return ok("<html><body><a id=\"signin\" href=\"" + q.get("redirect_uri") + "?code=" + code + "&state="
                        + q.getOrDefault("nonce", q.getOrDefault("state", "")) + "\">Sign in</a></body></html>");
            }
            return ex.getRequestHeaders().getFirst("Client_Id") == null ? error(401, null)
                    : ok(new JSONObject().put("data", new JSONObject().put("Generated ID", "G" + (nextId++))));
        }
        if (path.equals("hems/weather/getAccuWeatherUrl")) {
            return ok("<html><body><h1>Weather " + q.getOrDefault("zipcode", "") + "</h1></body></html>");
        }
        if ((path.startsWith("static/") || path.startsWith("terms/")) && !path.endsWith(".xml")) {
            // guide, questionnaire and terms pages shown in WebViews
            return ok("<html><body><h1>" + path + "</h1></body></html>");
        }
        if (path.equals("oauth2/userInfo")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            return auth == null ? error(401, null) : ok(new JSONObject().put("email", users.keySet().iterator().next()));
        }
        return error(404, null);
    }

    private static java.util.List<String> names(JSONObject o) {
        java.util.List<String> list = new java.util.ArrayList<>();
        o.keys().forEachRemaining(list::add);
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
