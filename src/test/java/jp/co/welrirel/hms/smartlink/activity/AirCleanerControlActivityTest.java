package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AirCleanerModeFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerOptionFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerPowerFragment;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.TimerSettingFragment;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.weeklytimer.ui.WeeklyTimerFragment;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.CloudStandIn;

/** An air purifier opened from the navigator shows its status from the cloud (readings, update time, mode, power, filter sign, humidifier). */
@RunWith(RobolectricTestRunner.class)
public class AirCleanerControlActivityTest {
    private static final String BOX = "BOX0002";
    private AirCleanerControlActivity screen;
    private ApplianceInfo appliance;

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Signs in and opens the stand-in's purifier (on, auto, humidifier and light on; its model has an on/off timer). */
    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
        open();
    }

    /** Opens the screen as the navigator does, for the appliance as the list hands it on. */
    private void open() throws Exception {
        appliance = CloudSession.purifier();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toApplianceControl(list, appliance, false, false, false, null, null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        screen = Robolectric.buildActivity(AirCleanerControlActivity.class, intent).setup().get();
        waitFor(() -> text(R.id.drive_mode).equals(screen.getString(R.string.airclean_mode_auto)));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void statusShown() throws Exception {
        assertEquals(screen.getString(R.string.roominfo_temperature, "22"), text(R.id.room_temperature));
        assertEquals(screen.getString(R.string.roominfo_humidity, "45"), text(R.id.room_humidity));
        // the cloud's update time, read in the time zone the screen takes from the appliance
        SimpleDateFormat cloud = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        cloud.setTimeZone(TimeZone.getTimeZone(appliance.deviceName));
        Date updated = cloud.parse(CloudStandIn.getBox(BOX).getJSONObject("appliance").getString("propertyUpdatedAt"));
        assertEquals(screen.getString(R.string.home_update_time, new SimpleDateFormat("HH:mm").format(updated)), text(R.id.updated_time));
        assertEquals(screen.getString(R.string.airclean_mode_auto), text(R.id.drive_mode));
        assertEquals(screen.getString(R.string.airclean_air_level_2), text(R.id.dust_level_text));
        assertEquals(R.drawable.bg_air_color_5, shadowOf(((ImageView) screen.findViewById(R.id.image_filter)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.bottom_on_off_button).performClick();
        assertTrue(tab(AirCleanerPowerFragment.class).findViewById(R.id.power_on_button).isSelected());
        // this build (isGlobalBuild) shows the humidifier on the other-setting tab, not on a tab of its own
        screen.findViewById(R.id.bottom_other_setting_button).performClick();
        assertTrue(humidifier().isChecked());
    }

    /** Mode, options (humidifier, child lock, light) and power sent from the screen's own tabs reach the appliance's F3/80 status; the mode, the humidifier, the child lock, the light and the power show. */
    @Test
    public void commandsSentAndShown() throws Exception {
        screen.findViewById(R.id.bottom_mode_button).performClick();
        View mode = tab(AirCleanerModeFragment.class);
        mode.findViewById(R.id.pollen).performClick();
        mode.findViewById(R.id.decide_btn).performClick();
        waitFor(() -> status("F3").startsWith("13", 8));
        waitFor(() -> text(R.id.drive_mode).equals(screen.getString(R.string.airclean_mode_pollen)) && !screen.commandPending);

        screen.findViewById(R.id.bottom_other_setting_button).performClick();
        View options = tab(AirCleanerOptionFragment.class);
        options.findViewById(R.id.humid_switch).performClick();
        waitFor(() -> status("F3").startsWith("00", 30) && !screen.commandPending);
        // opened again, the tab shows the humidifier from the status read after the command
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.bottom_other_setting_button).performClick();
        assertFalse(humidifier().isChecked());
        options.findViewById(R.id.child_lock_switch).performClick();
        waitFor(() -> status("F3").startsWith("FF", 36) && !screen.commandPending);
        waitFor(() -> screen.findViewById(R.id.ic_status_lock).getVisibility() == View.VISIBLE);
        // the light is on in F3 (F0): the switch turns it off (10)
        options.findViewById(R.id.led_switch).performClick();
        waitFor(() -> status("F3").startsWith("10", 52) && !screen.commandPending);
        waitFor(() -> !screen.findViewById(R.id.ic_status_led).isEnabled());

        screen.findViewById(R.id.bottom_on_off_button).performClick();
        tab(AirCleanerPowerFragment.class).findViewById(R.id.power_off_button).performClick();
        waitFor(() -> "31".equals(status("80")));
        waitFor(() -> text(R.id.drive_mode).equals(screen.getString(R.string.airclean_mode_stop)));
    }

    /** The off timer picked in 10-minute steps is sent as its step count and shows on the timer tab. */
    @Test
    public void offTimerSetAndShown() throws Exception {
        screen.findViewById(R.id.bottom_cleaner_timer_button).performClick();
        View timer = tab(TimerSettingFragment.class);
        timer.findViewById(R.id.air_cleaner_timer_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        picker.setHour(7);
        picker.setMinute(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 7:30 is step 7 * 6 + 3 = 0x2D; the purifier then holds an off timer (18), which the screen shows
        waitFor(() -> status("F3").substring(14, 16).equalsIgnoreCase("2D") && !screen.commandPending);
        assertEquals("18", status("F3").substring(10, 12));
        waitFor(() -> "7:30".equals(text(R.id.text_status_timer)));
        // the sheet closes after the command; opened again it shows the timer's time
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.bottom_cleaner_timer_button).performClick();
        assertEquals("7:30", ((TextView) timer.findViewById(R.id.air_cleaner_timer_time)).getText().toString());
    }

    /** A model with weekly timers (the stand-in's spec of KI-LX75) lists the cloud's timers on its timer tab (WeeklyTimerFragment). */
    @Test
    public void weeklyTimersListed() throws Exception {
        PreferenceStore.setApplianceId(AppModel.getInstance(), appliance.productCode, 7);
        CloudStandIn.getCollection("users/U1/appliances/7/timers").put(new JSONObject("{timer_id: 5, timezone: 'Asia/Tokyo',"
                + " enabled: true, time: '07:30', control: {type: 48, mode: 16}, repetition: {repeatable: true,"
                + " mon: true, tue: false, wed: false, thu: false, fri: false, sat: false, sun: false}}"));
        CloudStandIn.getBox(BOX).getJSONObject("appliance").put("model", "KI-LX75");
        open();
        screen.findViewById(R.id.bottom_cleaner_timer_button).performClick();
        ListView timers = tab(WeeklyTimerFragment.class).findViewById(R.id.timer_setting_list);
        waitFor(() -> timers.getAdapter().getCount() == 1);
        View row = timers.getAdapter().getView(0, null, timers);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.list_item_time)).getText().toString());
        assertTrue(((SwitchCompat) row.findViewById(R.id.soft_switch)).isChecked());
    }

    private SwitchCompat humidifier() {
        return tab(AirCleanerOptionFragment.class).findViewById(R.id.humid_switch);
    }

    private View tab(Class<?> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type);
    }

    private static String status(String code) {
        try {
            return CloudStandIn.getStatus(BOX, code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
