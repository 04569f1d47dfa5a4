package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import androidx.appcompat.widget.SwitchCompat;
import java.util.function.BooleanSupplier;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;

/** Issue 12, notification settings of one appliance: read from the cloud and saved back. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void settingsAreReadAndSaved() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        Context context = RuntimeEnvironment.getApplication();
        AppModel model = AppModel.getInstance();
        model.setSingleMode();
        AccountInfo account = new AccountInfo();
        account.setUserId("U1");
        model.setCurrentAccount(account);
        final boolean[] signedIn = {false};
        model.getPreferenceStore().requestLogin(model.getServerConfig(), "user@example.com", "password1", "TA1",
                new ApiBase.ApiCallback() {
                    @Override public void onSuccess(String command, JSONObject data) { signedIn[0] = true; }
                    @Override public void onError3(String command, int status, String code) { }
                });
        waitFor(() -> signedIn[0]);
        final boolean[] registered = {false};
        model.getSmartLinkApi().registerTerminal(model.getAccessToken(), "Phone", "Android", "15", "push-1",
                new JSONObject().put("boxId", new JSONArray()), new JSONArray(), new ApiBase.ApiCallback() {
                    @Override public void onSuccess(String command, JSONObject data) { registered[0] = true; }
                    @Override public void onError3(String command, int status, String code) { }
                }, false);
        waitFor(() -> registered[0]);
        PreferenceStore.setTerminalId(context, model.getLoginInfo().getAccountId(), 5);
        PreferenceStore.setApplianceId(context, 1, 9);
        String path = "users/" + model.getLoginInfo().getUserId() + "/appliances/9/notification";
        CloudStandIn.getDocument(path).put("notification_list",
                new JSONArray().put(new JSONObject().put("name", "air_conditioner").put("value", 1)));

        ApplianceInfo aircon = new ApplianceInfo();
        aircon.productCode = 1;
        aircon.deviceClass = "AIR_CON";
        aircon.objectCode = "013001";
        aircon.serialNumber = new BoxId("BOX0001");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toNotificationSetting(from, aircon, 0, false, -1, false);
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        SwitchCompat airconNotice = screen.findViewById(R.id.btnAirConNotice);
        waitFor(airconNotice::isChecked);

        airconNotice.setChecked(false);
        screen.findViewById(R.id.btnOk).performClick();
        waitFor(() -> CloudStandIn.getDocument(path).optJSONArray("notification_list").optJSONObject(0)
                .optInt("value", 1) == 0);
    }
}
