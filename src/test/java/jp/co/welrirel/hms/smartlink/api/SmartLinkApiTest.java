/*
 * Exercises SmartLinkApi, ApplianceApi and DeviceApi, taken from AppModel, against CloudStandIn's
 * cloud. Both callbacks append [target, status, body-or-code] to one blocking queue. `next` takes
 * the oldest entry, waiting up to 10 s, and asserts its target, so a test must read results in the
 * order they arrive. `signIn` issues the terminal-app-id and login requests and leaves the login
 * result in the queue for the caller. That lets one test expect success and another a 401.
 */
package jp.co.welrirel.hms.smartlink.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import standin.CloudStandIn;

/** The cloud clients as AppModel builds them, against the cloud stand-in: sign-in, the appliance list, status and control. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkApiTest {
    /**
     * Callbacks add to the queue and the test thread polls it, so a blocking queue carries results
     * between the two.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final ApiBase.ApiCallback callback = new ApiBase.ApiCallback() {
        // A success is always recorded with status 200; element 2 is the JSON body for a success
        // and the error code string for an error.
        @Override public void onSuccess(String target, JSONObject body) { results.add(new Object[] {target, 200, body}); }
        @Override public void onError(String target, int status, String code) { results.add(new Object[] {target, status, code}); }
    };
    private final ApplianceApi.ResponseCallback appCallback = new ApplianceApi.ResponseCallback() {
        @Override public void onSuccess(String target, JSONObject body) { results.add(new Object[] {target, 200, body}); }
        @Override public void onError(String target, int status, String code) { results.add(new Object[] {target, status, code}); }
    };
    private AppModel model;
    private SmartLinkApi api;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        model = AppModel.getInstance();
        api = model.getSmartLinkApi();
    }

    private Object[] next(String target) throws Exception {
        // If nothing arrives within 10 s, poll returns null and the test fails on r[0].
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertEquals(target, r[0]);
        return r;
    }

    /** LoginController's first steps: a terminal app id, then the sign-in with it. */
    private String signIn(String password) throws Exception {
        // The terminal app id from the first answer is parsed and passed into the login request,
        // so the login needs that first result.
        api.fetchTerminalAppId(model.getAppSecret(), callback);
        String tid = SmartLinkApi.parseTerminalAppId((JSONObject) next("setting/terminalAppId/")[2]);
        api.requestLogin(model.getAppSecret(), "user@example.com", password, tid, callback);
        return tid;
    }

    @Test
    public void signInThenUserAndTerminalRegistration() throws Exception {
        String tid = signIn("password1");
        next("setting/login/");
        api.fetchUserInfo(tid, model.getAppSecret(), callback);
        SmartLinkApi.UserInfo user = api.createUserInfo();
        user.parseUserInfo((JSONObject) next("setting/userInfo")[2]);
        assertEquals("Taro", user.getNickname());
        model.getApplianceApi().requestTerminalInfo(tid, appCallback);
        // The terminal lookup must return a positive terminal_id for the id from signIn.
        assertTrue(((JSONObject) next("terminals")[2]).getInt("terminal_id") > 0);
        // Afterwards CloudStandIn holds the name "Phone" under the terminal app id, which confirms
        // that the terminal was registered.
        api.registerTerminal(model.getAppSecret(), "Phone", "Android", "15", "", null, null, callback, false);
        next("setting/terminal");
        assertEquals("Phone", CloudStandIn.getTerminal(tid).getString("name"));
    }

    @Test
    public void wrongPasswordGetsTheServersAuthenticationCode() throws Exception {
        signIn("wrong");
        Object[] error = next("setting/login/");
        assertEquals(401, error[1]);
        assertEquals(ResultCodes.ERROR_UNAUTHORIZED, error[2]); // LoginController's "authentication error" branch
    }

    @Test
    public void applianceListStatusAndControlWithResultPolling() throws Exception {
        String tid = signIn("password1");
        next("setting/login/");
        api.fetchBoxList(model.getAppSecret(), "terminal", callback);
        // CloudStandIn's account has two boxes.
        ArrayList<BoxInfo> boxes = SmartLinkApi.parseBoxList((JSONObject) next("setting/boxInfo")[2]);
        assertEquals(2, boxes.size());
        DeviceApi device = model.getDeviceApi();
        BoxId box = new BoxId("BOX0001");
        device.fetchDeviceStatus(box, model.getAppSecret(), "1", "013001", callback);
        DeviceApi.DeviceStatus status = device.createDeviceStatus();
        // Property 80 of BOX0001 starts as "31". The control below sends "30", and CloudStandIn's
        // stored status for 80 then reads "30".
        status.readJson(((JSONObject) next("control/deviceStatus")[2]).getJSONObject("deviceStatus"));
        assertEquals("31", status.properties.get("80").getCodeOrThrow());
        device.controlDevice(box, model.getAppSecret(), tid, power(device, 100, "013001", "30"), callback);
        DeviceApi.ControlListResponse.ControlItem item = device.createControlListResponse()
                .parseItems((JSONObject) next("control/deviceControl")[2]).get(0);
        // The accepted control item carries errorCode as the text "null". Its id is used to poll
        // the control's result.
        assertEquals("null", item.errorCode);
        device.fetchControlResult(box, model.getAppSecret(), new String[] {item.id}, callback);
        DeviceApi.ControlResult result = device.createControlResult();
        result.readJson(((JSONObject) next("control/controlResult")[2]).getJSONArray("resultList").getJSONObject(0));
        assertEquals("success", result.getStatus());
        assertEquals("30", CloudStandIn.getStatus("BOX0001", "80"));
    }

    /**
     * Two controls sent back to back, before the first has gone out: each box gets the power that was sent to it; two
     * requests of the first API likewise each get their own answer.
     */
    @Test
    public void controlsSentBackToBackEachReachTheirOwnBox() throws Exception {
        String tid = signIn("password1");
        next("setting/login/");
        // AsyncTask work is held on this paused executor until runAll. Both controlDevice calls
        // are therefore made before either request runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DeviceApi device = model.getDeviceApi();
        device.controlDevice(new BoxId("BOX0001"), model.getAppSecret(), tid, power(device, 100, "013001", "30"), callback);
        device.controlDevice(new BoxId("BOX0002"), model.getAppSecret(), tid, power(device, 101, "013501", "31"), callback);
        background.runAll();
        // The two deviceControl answers are not told apart here. The per-box status checks below
        // show that box 1 got "30" and box 2 got "31".
        next("control/deviceControl");
        next("control/deviceControl");
        assertEquals("30", CloudStandIn.getStatus("BOX0001", "80"));
        assertEquals("31", CloudStandIn.getStatus("BOX0002", "80"));
        // Same check for SmartLinkApi requests: both are queued, then run, and `next` expects
        // userInfo before boxInfo.
        api.fetchUserInfo(tid, model.getAppSecret(), callback);
        api.fetchBoxList(model.getAppSecret(), "terminal", callback);
        background.runAll();
        assertEquals(200, next("setting/userInfo")[1]);
        assertEquals(200, next("setting/boxInfo")[1]);
    }

    /** A control list of one device with its power (80) set to the given code. */
    private static JSONArray power(DeviceApi device, int deviceId, String eoj, String code) throws Exception {
        // Builds one device entry, e.g. power(device, 100, "013001", "30") gives deviceId 100,
        // node "1", object "013001" and a status list holding property 80 with code "30".
        return new JSONArray().put(new JSONObject().put("deviceId", deviceId).put("echonetNode", "1").put("echonetObject", eoj)
                .put("status", new JSONArray().put(device.createProperty("80", code, 0).toJson())));
    }

    @Test
    public void expiredSessionSignsInAgainByTerminalIdAndRetries() throws Exception {
        String tid = signIn("password1");
        next("setting/login/");
        // The terminal is registered here before the session expires;
        // failedSignInAgainEndsWithTheReloginCode skips this step.
        api.registerTerminal(model.getAppSecret(), "Phone", "Android", "15", "", null, null, callback, false);
        next("setting/terminal");
        AccountInfo account = new AccountInfo();
        account.setTerminalAppId(tid);
        // The current account carries only the terminal app id, which the expected re-login by
        // terminal id needs.
        model.setCurrentAccount(account);
        CloudStandIn.expireSessions();
        model.getDeviceApi().fetchDeviceStatus(new BoxId("BOX0002"), model.getAppSecret(), "1", "013501", callback);
        // After the expired-session answer, the call is expected to sign in again and retry, so
        // the callback gets the status body, not an error.
        assertTrue(((JSONObject) next("control/deviceStatus")[2]).has("deviceStatus"));
    }

    @Test
    public void failedSignInAgainEndsWithTheReloginCode() throws Exception {
        String tid = signIn("password1");
        next("setting/login/");
        AccountInfo account = new AccountInfo();
        account.setTerminalAppId(tid); // never registered with permitTidLogin: the terminal id alone is refused
        model.setCurrentAccount(account);
        CloudStandIn.expireSessions();
        model.getDeviceApi().fetchDeviceStatus(new BoxId("BOX0002"), model.getAppSecret(), "1", "013501", callback);
        Object[] error = next("control/deviceStatus");
        // The re-login is refused, so the request ends with ERROR_RELOGIN instead of the session
        // error.
        assertEquals(ResultCodes.ERROR_RELOGIN, error[2]);
    }
}
