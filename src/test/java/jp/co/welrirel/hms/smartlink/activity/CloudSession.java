package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.SpecLoader;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONObject;

import standin.CloudStandIn;

/** Signs in to the cloud stand-in through SmartLinkApi as the sign-in screens do, and waits for the screens' answers. */
public final class CloudSession {
    static final String TERMINAL = "TA1";

    private CloudSession() {
    }

    public static void signIn() throws Exception {
        signIn("");
    }

    /**
     * As signIn(), the terminal registered with pushId; as the sign-in does, the account takes the cloud's user id (the
     * second API's paths name it) and the terminal id the second API gives is kept under it.
     */
    public static void signIn(String pushId) throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        AppModel model = AppModel.getInstance();
        model.setSingleMode();
        Answer login = new Answer();
        model.getSmartLinkApi().requestLogin(model.getAppSecret(), "user@example.com", "password1", TERMINAL, login);
        login.check();
        Answer terminal = new Answer();
        model.getSmartLinkApi().registerTerminal(model.getAppSecret(), "Phone", "Android", "15", pushId, null, null,
                terminal, false);
        terminal.check();
        Answer user = new Answer();
        model.getSmartLinkApi().fetchUserInfo(TERMINAL, model.getAppSecret(), user);
        user.check();
        SmartLinkApi.UserInfo info = model.getSmartLinkApi().createUserInfo();
        info.parseUserInfo(user.body);
        Answer terminalId = new Answer();
        model.getApplianceApi().requestTerminalInfo(TERMINAL, terminalId);
        terminalId.check();
        PreferenceStore.setTerminalId(model, info.getUserId(), terminalId.body.getInt("terminal_id"));
        AccountInfo account = new AccountInfo();
        account.setLoginId("user@example.com");
        account.setTerminalAppId(TERMINAL);
        account.setUserId(info.getUserId());
        model.setCurrentAccount(account);
    }

    /** Waits for one cloud answer and fails on an error. */
    private static class Answer implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private String error;
        private JSONObject body;

        @Override
        public void onSuccess(String api, JSONObject body) {
            this.body = body;
            done.countDown();
        }

        @Override
        public void onError(String api, int status, String code) {
            error = api + " " + status + " " + code;
            done.countDown();
        }

        void check() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNull(error);
        }
    }

    /** Runs the main looper until the condition holds (the cloud answers on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The stand-in's air purifier (box BOX0002), as the appliance list hands it on. */
    static ApplianceInfo purifier() throws Exception {
        return appliance("BOX0002");
    }

    /**
     * The stand-in's appliance in the given box as the appliance list hands it on (ApplianceListActivity.toApplianceList
     * of the cloud's box list, which AppModel then lists), with the cloud's specs downloaded and stored as the app does.
     */
    public static ApplianceInfo appliance(String boxId) throws Exception {
        final AppModel model = AppModel.getInstance();
        SpecLoader.readSpecVersions(model);
        await(() -> PreferenceStore.isSpecSaved(model, "013001") && PreferenceStore.isSpecSaved(model, "013501"));
        Answer boxes = new Answer();
        model.getSmartLinkApi().fetchBoxList(model.getAppSecret(), null, boxes);
        boxes.check();
        model.replaceApplianceList(ApplianceListActivity.toApplianceList(model, SmartLinkApi.parseBoxList(boxes.body), null));
        for (ApplianceInfo info : model.getApplianceList()) {
            if (info.serialNumber.getBoxId().equals(boxId)) {
                return info;
            }
        }
        throw new AssertionError(boxId);
    }

    /** The list row of the appliance with the given name, or null. */
    static View row(Activity list, String name) {
        ViewGroup rooms = list.findViewById(R.id.room_list);
        for (int r = 0; r < rooms.getChildCount(); r++) {
            ViewGroup appliances = rooms.getChildAt(r).findViewById(R.id.applince_list);
            for (int i = 0; i < appliances.getChildCount(); i++) {
                View row = appliances.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.appliance_name)).getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    static String state(View row) {
        return ((TextView) row.findViewById(R.id.temperature_setting)).getText().toString();
    }
}
