/*
 * Checks that an appliance's notification settings screen loads its state from the notification
 * document in CloudStandIn and writes changes back. signIn stores appliance id 9 against key 1 and
 * seeds the document with the air conditioner notice on. open builds an air conditioner with
 * productCode 1 and a chosen adapter revision, then waits until both the switch and settingsList
 * are loaded. One test turns the notice off and waits for value 0. The other, at revision 18, sets
 * the temperature limits, saves, and opens a fresh screen to read them back.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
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

/** Notification settings of one appliance: read from the cloud and saved back. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {

    /**
     * The cloud path of appliance 9's notification document; signIn sets it and the tests poll it
     * after saving.
     */
    private String path;

    /** Signs in (the air conditioner's appliance id 9); the cloud holds its notice on. */
    private void signIn() throws Exception {
        CloudSession.signIn("push-1");
        Context context = RuntimeEnvironment.getApplication();
        AppModel model = AppModel.getInstance();
        // Stores appliance id 9 against key 1, the productCode that open gives the air
        // conditioner, so the screen's document is appliances/9.
        PreferenceStore.setApplianceId(context, 1, 9);
        // The path uses the current account's user id, so it can only be built after sign-in, and
        // it must be seeded before any screen opens.
        path = "users/" + model.getCurrentAccount().getUserId() + "/appliances/9/notification";
        CloudStandIn.getDocument(path).put("notification_list",
                new JSONArray().put(new JSONObject().put("name", "air_conditioner").put("value", 1)));
    }

    /** Opens the settings of the stand-in's air conditioner (its adapter's revision), once both settings have arrived. */
    private static NotificationSettingActivity open(int revision) throws Exception {
        // Each call builds a new ApplianceInfo, so a second open starts from nothing but what the
        // cloud holds.
        ApplianceInfo aircon = new ApplianceInfo();
        aircon.productCode = 1;
        aircon.deviceClass = "AIR_CON";
        aircon.objectCode = "013001";
        aircon.serialNumber = new BoxId("BOX0001");
        // The revision decides whether the temperature notice is shown; the tests use 0 for absent
        // and 18 for present.
        aircon.revision = revision;
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toNotificationSetting(from, aircon, 0, false, -1, false);
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The switch turning on shows that the seeded entry with value 1 has been read.
        CloudSession.await(((SwitchCompat) screen.findViewById(R.id.btnAirConNotice))::isChecked);
        // settingsList is a private field read by reflection, so renaming it breaks this wait.
        CloudSession.await(() -> ReflectionHelpers.getField(screen, "settingsList") != null); // the terminal's settings too
        return screen;
    }

    @Test
    public void settingsAreReadAndSaved() throws Exception {
        signIn();
        NotificationSettingActivity screen = open(0);
        assertFalse(screen.findViewById(R.id.btnTemperatureNotice).isShown()); // an adapter before revision 18 has none

        ((SwitchCompat) screen.findViewById(R.id.btnAirConNotice)).setChecked(false);
        // Saving is asynchronous. The wait passes once the first entry's value is 0; optInt's
        // default of 1 keeps a missing value from passing.
        screen.findViewById(R.id.btnOk).performClick();
        CloudSession.await(() -> CloudStandIn.getDocument(path).optJSONArray("notification_list").optJSONObject(0)
                .optInt("value", 1) == 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void temperatureNoticeIsSavedAndReadBack() throws Exception {
        // as on Android, a spinner tells its listener of a new selection on layout, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is cleared in finally, so later tests run with the default spinner
        // behaviour even when this one fails.
        try {
            signIn();
            NotificationSettingActivity screen = open(18);
            ((SwitchCompat) screen.findViewById(R.id.btnTemperatureNotice)).setChecked(true);
            // Each pair is a spinner id and a temperature, and the item is found by its label: 30
            // gives "30℃". getPosition returns -1 when the label is absent.
            for (int[] limit : new int[][] {{R.id.temperatureSettingSpinnerUpper, 30}, {R.id.temperatureSettingSpinnerLower, 18}}) {
                Spinner spinner = screen.findViewById(limit[0]);
                spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(limit[1] + "℃"));
                // Idling lets the layout pass deliver the selection to the listener before the
                // next spinner is set.
                shadowOf(Looper.getMainLooper()).idle();
            }
            screen.findViewById(R.id.btnOk).performClick();
            // The save is done once the document gains watch_list. The values are then checked by
            // reading them back into a new screen rather than by parsing the document.
            CloudSession.await(() -> CloudStandIn.getDocument(path).has("watch_list"));

            // A screen opened fresh with the same revision must show the switch on and both limits
            // as saved.
            NotificationSettingActivity again = open(18);
            assertTrue(((SwitchCompat) again.findViewById(R.id.btnTemperatureNotice)).isChecked());
            assertEquals("30℃", ((Spinner) again.findViewById(R.id.temperatureSettingSpinnerUpper)).getSelectedItem());
            assertEquals("18℃", ((Spinner) again.findViewById(R.id.temperatureSettingSpinnerLower)).getSelectedItem());
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}
