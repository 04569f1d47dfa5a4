/*
 * Drives the air conditioner control screen under Robolectric and reaches it the way a user would:
 * the appliance list opens, the AY-J22 row is clicked, and the intent the list started builds
 * AirConControlActivity. Each test then taps views or fragment tabs, answers the confirmation
 * dialog, and checks two sides: the property values CloudStandIn stores for BOX0001, and what the
 * screen shows afterwards. Commands and reloads finish asynchronously, so assertions are gated by
 * waitFor, which advances the main looper while polling a condition. setUp fixes appliance id 7,
 * which the timer tests reach through the users/U1/appliances/7/timers collection.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import jp.co.welrirel.hms.smartlink.AirConWindFragment;
import jp.co.welrirel.hms.smartlink.AirConditionerModeFragment;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.TimerFragment;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.activity.ApplianceGraphActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

/** The air conditioner screen as the appliance list opens it, against the cloud stand-in's air conditioner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AirConControlActivityTest {

    /** Signs in; the stand-in's air conditioner (stopped, cooling) as the list hands it on, registered as appliance 7. */
    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
        ApplianceInfo appliance = CloudSession.appliance("BOX0001");
        // The id 7 stored here is the one in the users/U1/appliances/7/timers path that the timer
        // tests seed and read back.
        PreferenceStore.setApplianceId(AppModel.getInstance(), appliance.productCode, 7);
    }

    /**
     * Polls at most 150 rounds, each advancing the main looper by 500 ms of virtual time and
     * sleeping 100 ms of real time. That gives work on other threads a chance to post back, for
     * about 15 s real and 75 s looper time at most. The final assertTrue turns a timeout into a
     * test failure instead of a silent pass.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so an already true condition costs no idling
        // at all.
        for (int i = 0; i < 150 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    private static String text(Activity activity, int id) {
        // Casts without checking, so an id whose view is not a TextView fails with a
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Clicks the positive button of whichever dialog was shown last. The cast expects an
        // androidx AlertDialog, which is why the offline test clicks its error dialog through
        // android.app.AlertDialog instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first attached fragment of the given type. If the tab has not been added, it
     * throws an AssertionError carrying the class's simple name, so a missing tab fails the test
     * with a readable message.
     */
    private static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private AirConControlActivity open() throws Exception {
        // Going through the list means the control screen gets the same extras the list puts in
        // its intent, rather than ones built by hand.
        ApplianceListActivity from = ApplianceListActivityTest.open();
        CloudSession.row(from, "AY-J22").performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        final AirConControlActivity activity = Robolectric.buildActivity(AirConControlActivity.class, intent).setup().get();
        // An empty drive_mode text means the appliance status has not been loaded yet, so the
        // screen is returned only after its first status is shown.
        waitFor(() -> !text(activity, R.id.drive_mode).isEmpty());
        return activity;
    }

    @Test
    public void statusShownFromTheAppliance() throws Exception {
        AirConControlActivity activity = open();
        // "28" and "55" are the room values held for BOX0001; they are checked as formatted by the
        // screen's own string resources.
        assertEquals(activity.getString(R.string.roominfo_temperature, "28"), text(activity, R.id.room_temperature));
        assertEquals(activity.getString(R.string.roominfo_humidity, "55"), text(activity, R.id.room_humidity));
    }

    @Test
    public void powerModeAndTemperatureSentAndShown() throws Exception {
        final AirConControlActivity activity = open();
        final View wind = activity.findViewById(R.id.aircon_wind_volume);
        // The wind volume icon starts hidden. The later waits tie its visibility to the value
        // stored under "80".
        assertEquals(View.INVISIBLE, wind.getVisibility());

        activity.findViewById(R.id.bottom_mode_button).performClick();
        View mode = tab(activity, AirConditionerModeFragment.class).getView();
        // The mode and temperature are only collected here; nothing is sent until decide is tapped
        // and the question that follows is confirmed.
        mode.findViewById(R.id.cool).performClick();
        mode.findViewById(R.id.tmpr_up).performClick();
        final String temperature = ((TextView) mode.findViewById(R.id.tmpr_text)).getText().toString();
        mode.findViewById(R.id.decide).performClick();
        confirm();
        // Both sides must hold at once: the cloud value has changed, and the screen has reloaded
        // far enough to show the wind icon.
        waitFor(() -> "30".equals(CloudStandIn.getStatus("BOX0001", "80")) && wind.getVisibility() == View.VISIBLE);
        assertEquals("42", CloudStandIn.getStatus("BOX0001", "B0"));
        // The shown temperature is parsed as a float and truncated. A shown "26.5" would therefore
        // be expected as "26" under "B3".
        assertEquals(String.valueOf((int) Float.parseFloat(temperature)), CloudStandIn.getStatus("BOX0001", "B3"));
        // the mode tab opens on what was sent
        activity.findViewById(R.id.bottom_mode_button).performClick();
        // This reads through the view fetched before sending, so it holds only while the mode
        // tab's fragment keeps that view.
        assertTrue(mode.findViewById(R.id.cool).isSelected());
        assertEquals(temperature, ((TextView) mode.findViewById(R.id.tmpr_text)).getText().toString());

        activity.findViewById(R.id.btn_power).performClick();
        confirm();
        // A second confirmed tap on power must move "80" back to "31" and hide the wind icon
        // again.
        waitFor(() -> "31".equals(CloudStandIn.getStatus("BOX0001", "80")) && wind.getVisibility() != View.VISIBLE);
    }

    @Test
    public void rejectedCommandShowsTheMessageAndOkLeavesTheScreen() throws Exception {
        AirConControlActivity activity = open();
        // From here on, commands to BOX0001 are rejected, so the power command fails.
        CloudStandIn.setOffline("BOX0001", true);
        activity.findViewById(R.id.btn_power).performClick();
        confirm();
        final String expected = activity.getString(R.string.error_disconnect_device);
        // The error arrives asynchronously, so the test polls the latest dialog's message instead
        // of checking it once. A dialog without a message view simply counts as not yet.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return message != null && expected.equals(message.getText().toString());
        });
        // The rejected command leaves the stored "80" value at "31", where it started.
        assertEquals("31", CloudStandIn.getStatus("BOX0001", "80"));

        // OK reloads the state that the list handed on, and the screen stays
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the screen must neither finish nor start another activity.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void windVolumeAndDirectionSentAndShown() throws Exception {
        final AirConControlActivity activity = open();
        activity.findViewById(R.id.bottom_air_direction_button).performClick();
        View wind = tab(activity, AirConWindFragment.class).getView();
        wind.findViewById(R.id.mode_strong).performClick();
        wind.findViewById(R.id.portrait_horizontal).performClick();
        wind.findViewById(R.id.landscape_left).performClick();
        // Unlike the mode tab, the wind settings are sent without a confirmation step; no confirm
        // call follows decide.
        wind.findViewById(R.id.decide).performClick();
        waitFor(() -> "37".equals(CloudStandIn.getStatus("BOX0001", "A0")));
        // FA holds one long hex string. The characters 96 to 100 cover both wind directions chosen
        // above.
        String fa = CloudStandIn.getStatus("BOX0001", "FA");
        assertEquals("0202", fa.substring(96, 100)); // portrait horizontal, landscape left
        // The icon changes only after the screen reloads, so this waits on the drawable's resource
        // rather than asserting it right away.
        waitFor(() -> shadowOf(((android.widget.ImageView) activity.findViewById(R.id.aircon_wind_volume)).getDrawable())
                .getCreatedFromResId() == R.drawable.air_control_mode_strong);
    }

    @Test
    public void timersListedCreatedEditedAndDeleted() throws Exception {
        // The timer is seeded before the screen opens, so the timer tab's first load must list
        // exactly this one.
        CloudStandIn.getCollection("users/U1/appliances/7/timers").put(new JSONObject("{\"timer_id\":3,\"timezone\":\"Asia/Tokyo\","
                + "\"enabled\":true,\"time\":\"06:30\",\"repetition\":{\"repeatable\":false,\"sun\":false,\"mon\":false,"
                + "\"tue\":false,\"wed\":false,\"thu\":false,\"fri\":false,\"sat\":false},\"control\":{\"type\":48,"
                + "\"mode\":66,\"temperature\":52,\"air_flow\":65,\"wind_vertical\":0,\"wind_horizontal\":1}}"));
        final AirConControlActivity activity = open();
        activity.findViewById(R.id.bottom_timer_button).performClick();
        final ListView list = (ListView) tab(activity, TimerFragment.class).getView().findViewById(R.id.timer_setting_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("06:30", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_time)).getText());

        // a new timer, as TimerSettingActivity starts it, saved with its defaults
        tab(activity, TimerFragment.class).getView().findViewById(R.id.timer_add).performClick();
        // The setting screen is built from the intent the timer tab started, so it receives
        // whatever extras the tab passes.
        TimerSettingActivity setting = Robolectric.buildActivity(TimerSettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        setting.findViewById(R.id.save).performClick();
        confirm();
        waitFor(() -> setting.isFinishing());
        // Saving with the defaults adds a second entry to appliance 7's timers.
        assertEquals(2, CloudStandIn.getCollection("users/U1/appliances/7/timers").length());

        // the list shows it when the timer tab opens again; the first timer is edited: Monday added
        activity.findViewById(R.id.bottom_timer_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        TimerSettingActivity edit = Robolectric.buildActivity(TimerSettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.repeat_mon).performClick();
        edit.findViewById(R.id.save).performClick();
        confirm();
        waitFor(() -> edit.isFinishing());
        // This expects the edited timer to stay at index 0 of the collection after the save.
        JSONObject edited = CloudStandIn.getCollection("users/U1/appliances/7/timers").getJSONObject(0);
        assertTrue(edited.getJSONObject("repetition").getBoolean("mon"));

        // and deleted from its menu
        activity.findViewById(R.id.bottom_timer_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TimerSettingActivity delete = Robolectric.buildActivity(TimerSettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Deleting goes through the setting screen's options menu and its confirmation, not
        // through the list.
        shadowOf(delete).clickMenuItem(R.id.menu_delete_timer_setting);
        confirm();
        waitFor(() -> delete.isFinishing());
        assertEquals(1, CloudStandIn.getCollection("users/U1/appliances/7/timers").length());
    }

    /** The menu's graph opens the graph screen of this air conditioner. */
    @Test
    public void menuOpensTheGraphOfThisAirConditioner() throws Exception {
        AirConControlActivity activity = open();
        // clickMenuItem returns whether the menu item was handled, so a missing graph item fails
        // here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_graph));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The graph screen receives the ApplianceInfo as a parcelable extra; its box id must be
        // this air conditioner's.
        assertEquals("BOX0001", ((ApplianceInfo) intent.getParcelableExtra("appliance")).serialNumber.getBoxId());
        ApplianceGraphActivity graph = Robolectric.buildActivity(ApplianceGraphActivity.class, intent).setup().get();
        assertEquals(graph.getString(R.string.graph_title_aircon), graph.getSupportActionBar().getTitle().toString());
    }

    /** From the list, the screen shows when the cloud's status was updated, no sub mode, and the next of the cloud's timers. */
    @Test
    public void updateTimeSubModeAndNextTimerShown() throws Exception {
        // two timers as the timer screen saves them, the next (first) an off-timer
        String timer = "{\"timer_id\":%d,\"title\":\"timer\",\"timezone\":\"Asia/Tokyo\",\"enabled\":true,\"time\":\"%s\","
                + "\"advance\":false,\"repetition\":{\"repeatable\":false,\"sun\":false,\"mon\":false,\"tue\":false,"
                + "\"wed\":false,\"thu\":false,\"fri\":false,\"sat\":false},\"control\":{\"type\":%d,\"mode\":66,"
                + "\"temperature\":52,\"air_flow\":65,\"wind_vertical\":0,\"wind_horizontal\":1}}";
        // Both timers share the other control fields and differ only in id, time and control type,
        // 0x31 for the 22:00 timer and 0x30 for the 06:30 one.
        CloudStandIn.getCollection("users/U1/appliances/7/timers").put(new JSONObject(String.format(timer, 3, "22:00", 0x31)))
                .put(new JSONObject(String.format(timer, 4, "06:30", 0x30)));
        final AirConControlActivity activity = open();

        // The cloud timestamp has no zone of its own, so it is parsed in the box's time zone and
        // then formatted as HH:mm in the JVM's default zone. For example, "T09:15:00" in a UTC+9
        // box would show as "00:15" on a UTC default.
        SimpleDateFormat cloud = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        cloud.setTimeZone(TimeZone.getTimeZone(CloudStandIn.getBox("BOX0001").getString("timezone")));
        String updated = new SimpleDateFormat("HH:mm").format(cloud.parse(
                CloudStandIn.getBox("BOX0001").getJSONObject("appliance").getString("propertyUpdatedAt")));
        assertEquals(activity.getString(R.string.home_update_time, updated), text(activity, R.id.updated_time));
        // With no sub mode, the view is removed from the layout (GONE) rather than just hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.drive_mode_sub).getVisibility());
        // The timer line appears only after the timers have loaded, later than the status text
        // that open waits for.
        waitFor(() -> activity.findViewById(R.id.text_status_timer).getVisibility() == View.VISIBLE);
        assertEquals("22:00", text(activity, R.id.text_status_timer));
        assertEquals(R.drawable.ic_pict_offtimer_on, shadowOf(((ImageView) activity.findViewById(R.id.ic_status_timer))
                .getDrawable()).getCreatedFromResId());
    }
}
