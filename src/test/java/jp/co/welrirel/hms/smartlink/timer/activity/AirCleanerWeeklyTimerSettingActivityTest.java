/*
 * Drives AirCleanerWeeklyTimerSettingActivity through the intent ActivityNavigator builds, against
 * the timer collection that CloudStandIn keeps at users/U1/appliances/7/timers. setUp takes the
 * BOX0002 appliance and stores 7 as the appliance id for its product code, the 7 used in TIMERS.
 * The single test adds a repeating Monday timer, edits it to switch off, then deletes it. Each
 * step confirms a dialog and waits until the collection shows the change.
 */
package jp.co.welrirel.hms.smartlink.timer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import java.util.ArrayList;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.timer.model.TimerItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.CloudStandIn;

/** Weekly timers of an air purifier added, edited and deleted through AirCleanerWeeklyTimerSettingActivity. */
@RunWith(RobolectricTestRunner.class)
public class AirCleanerWeeklyTimerSettingActivityTest {
    private static final String TIMERS = "users/U1/appliances/7/timers";
    private ApplianceInfo appliance;
    /**
     * A plain Activity used only to launch the screen; each open consumes its next
     * started-for-result intent.
     */
    private Activity from;

    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
        appliance = CloudSession.appliance("BOX0002");
        PreferenceStore.setApplianceId(AppModel.getInstance(), appliance.productCode, 7);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static JSONArray timers() {
        return CloudStandIn.getCollection(TIMERS);
    }

    /** Opens the setting screen with the intent the navigator builds (as WeeklyTimerFragment asks it). */
    private AirCleanerWeeklyTimerSettingActivity open(TimerItem timer) {
        // A null timer opens the form empty for adding, and a TimerItem opens it filled for
        // editing.
        ActivityNavigator.getInstance().toAirCleanerWeeklyTimerSetting(from, timer, appliance, null, false, null, null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AirCleanerWeeklyTimerSettingActivity.class, intent).setup().get();
    }

    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void timerAddedEditedAndDeleted() throws Exception {
        AirCleanerWeeklyTimerSettingActivity add = open(null);
        add.findViewById(R.id.repeat_mon).performClick();
        // Ticks repeat, which the sent repetition carries as repeatable.
        add.findViewById(R.id.repeat_checkbox).performClick();
        add.findViewById(R.id.save).performClick();
        // Saving asks first; the timer is only sent once the positive button is pressed.
        confirm();
        CloudSession.await(() -> timers().length() == 1);
        JSONObject sent = timers().getJSONObject(0);
        assertTrue(sent.getJSONObject("repetition").getBoolean("mon"));
        assertTrue(sent.getJSONObject("repetition").getBoolean("repeatable"));
        // Only Monday was ticked, so the other days are sent as false.
        assertEquals(false, sent.getJSONObject("repetition").getBoolean("tue"));
        // 0x30 for the timer as added; after the edit picks off, the same field becomes 0x31.
        assertEquals(0x30, sent.getJSONObject("control").getInt("type"));
        CloudSession.await(add::isFinishing);
        // The screen closes with result code 1000 for its caller.
        assertEquals(1000, shadowOf(add).getResultCode());

        // the list's item for it, as WeeklyTimerFragment builds it from the timer_get answer
        TimerItem item = new TimerItem();
        // The cloud's timer_id is handed in through setMode, and the edit must keep it, as the
        // timer_id check after saving shows.
        item.setMode(sent.getInt("timer_id"));
        item.setTimezone("Asia/Tokyo");
        item.setEnabled(true);
        item.setTime(sent.getString("time"));
        item.setRepeatable(true);
        ArrayList<String> days = new ArrayList<>();
        days.add(add.getString(R.string.time_setting_mon));
        item.setWeekdays(days);
        item.setPowerOn(true);
        item.setModeCode("20");
        AirCleanerWeeklyTimerSettingActivity edit = open(item);
        edit.findViewById(R.id.radio_off).performClick();
        edit.findViewById(R.id.save).performClick();
        confirm();
        CloudSession.await(() -> timers().optJSONObject(0).optJSONObject("control").optInt("type") == 0x31);
        // Same timer_id after the edit: the timer was updated in place, not added again.
        assertEquals(sent.getInt("timer_id"), timers().getJSONObject(0).getInt("timer_id"));

        AirCleanerWeeklyTimerSettingActivity delete = open(item);
        shadowOf(delete).clickMenuItem(R.id.menu_delete_timer_setting);
        confirm();
        // Deleting through the menu and its confirmation empties the collection.
        CloudSession.await(() -> timers().length() == 0);
    }
}
