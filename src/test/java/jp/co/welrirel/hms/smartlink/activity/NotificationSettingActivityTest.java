package jp.co.welrirel.hms.smartlink.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import androidx.appcompat.widget.SwitchCompat;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import standin.CloudStandIn;

/** Issue 12, notification settings of one appliance: read from the cloud and saved back. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {

    @Test
    public void settingsAreReadAndSaved() throws Exception {
        CloudSession.signIn("U1", "push-1");
        Context context = RuntimeEnvironment.getApplication();
        AppModel model = AppModel.getInstance();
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
        CloudSession.await(airconNotice::isChecked);
        CloudSession.await(() -> ReflectionHelpers.getField(screen, "settingsList") != null); // the terminal's settings too

        airconNotice.setChecked(false);
        screen.findViewById(R.id.btnOk).performClick();
        CloudSession.await(() -> CloudStandIn.getDocument(path).optJSONArray("notification_list").optJSONObject(0)
                .optInt("value", 1) == 0);
    }
}
