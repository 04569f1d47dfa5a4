/*
 * Drives the home appliance list under Robolectric against CloudStandIn's boxes BOX0001 (AY-J22)
 * and BOX0002 (KI-LS50). The shared open helper builds the list through
 * ApplianceListActivity.createIntent and waits until each named row shows a loaded state, and
 * other tests (the air conditioner and add tests) call it too. Tests adjust box data or stored
 * appliance ids before or after opening, act through rows, the cooperation dialog or the timer
 * tabs, and then read the collections CloudStandIn records to check what reached the cloud.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceSelectDialog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.timer.activity.AirCleanerWeeklyTimerSettingActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

/** The home list; cooperation started from ApplianceSelectDialog. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceListActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts signed in; the list and the cloud collections are reached under that
        // session.
        CloudSession.signIn();
    }

    /** Opens the list as the navigator does and waits until the named appliances show their state. */
    static ApplianceListActivity open(final String... names) throws Exception {
        Intent intent = ApplianceListActivity.createIntent(
                new Intent(RuntimeEnvironment.getApplication(), ApplianceListActivity.class), 1, 2);
        final ApplianceListActivity list = Robolectric.buildActivity(ApplianceListActivity.class, intent).setup().get();
        // A name counts as loaded only when its row exists and its state is no longer "--"; one
        // missing row keeps the wait going.
        CloudSession.await(() -> {
            for (String name : names) {
                View row = CloudSession.row(list, name);
                if (row == null || "--".equals(CloudSession.state(row))) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }

    static ApplianceListActivity open() throws Exception {
        // With no names given, it waits for the two appliances the cloud holds at the start.
        return open("AY-J22", "KI-LS50");
    }

    @Test
    public void listsTheCloudsAppliancesWithTheirStateAndOpensTheirControlScreens() throws Exception {
        ApplianceListActivity list = open();
        View airCon = CloudSession.row(list, "AY-J22");
        View airCleaner = CloudSession.row(list, "KI-LS50");
        // operation status 0x31 (off) and 0x30 (on) as the stand-in holds them
        assertEquals("Off", CloudSession.state(airCon));
        assertEquals("On", CloudSession.state(airCleaner));

        // Each click only starts an intent, which getNextStartedActivity consumes, so the second
        // assertion sees the cleaner's intent alone.
        airCon.performClick();
        assertEquals(AirConControlActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        airCleaner.performClick();
        assertEquals(AirCleanerControlActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cooperationOfTwoAppliancesOfARoomIsRegisteredWithTheCloud() throws Exception {
        // The place is set before the list opens, so the list reads it when it loads.
        CloudStandIn.getBox("BOX0002").getJSONObject("appliance").getJSONObject("labelData").put("place", "Living room");
        ApplianceListActivity list = open();
        // the appliance ids the registration stored for both
        PreferenceStore.setApplianceId(list, CloudStandIn.getBox("BOX0001").getJSONObject("appliance").getInt("deviceId"), 7);
        PreferenceStore.setApplianceId(list, CloudStandIn.getBox("BOX0002").getJSONObject("appliance").getInt("deviceId"), 8);

        ((View) CloudSession.row(list, "AY-J22").getParent().getParent()).findViewById(R.id.button_cooperation).performClick();
        // The dialog is shown as a DialogFragment, and that can happen after the click returns, so
        // the test waits for its tag.
        CloudSession.await(() -> list.getSupportFragmentManager().findFragmentByTag(ApplianceSelectDialog.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag(ApplianceSelectDialog.TAG)).getDialog();
        ListView items = dialog.getListView();
        // The first two items are checked by position, in the order the dialog lists them.
        items.performItemClick(null, 0, 0);
        items.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Cooperations are stored under the signed-in terminal, not under the user.
        final JSONArray cooperations = CloudStandIn.getCollection("terminals/" + CloudSession.TERMINAL + "/cooperations");
        CloudSession.await(() -> cooperations.length() == 1);
        // The ids must arrive in the order the items were checked, each the id stored for its box.
        assertEquals("[7,8]", cooperations.getJSONObject(0).getJSONArray("appliances").toString());
        assertNotNull(cooperations.getJSONObject(0).opt("cooperation_id"));
    }

    /** A timer added on each appliance's screen, opened from its row, reaches the cloud in its box's time zone. */
    @Test
    public void timerOfEachApplianceIsSetInItsBoxsTimeZone() throws Exception {
        // Only BOX0002's zone is changed; the air conditioner's timer must take BOX0001's own
        // zone, so each timer is shown to follow its own box.
        CloudStandIn.getBox("BOX0002").put("timezone", "Asia/Tokyo");
        CloudStandIn.getBox("BOX0002").getJSONObject("appliance").put("model", "KI-LX75"); // a model with weekly timers
        // the ids their registration stored, and the specs as the start screen stores them
        PreferenceStore.setApplianceId(AppModel.getInstance(), CloudSession.appliance("BOX0001").productCode, 7);
        PreferenceStore.setApplianceId(AppModel.getInstance(), CloudSession.appliance("BOX0002").productCode, 8);
        ApplianceListActivity list = open();

        // The row click starts the control screen's intent, which addTimer then takes from the
        // list.
        CloudSession.row(list, "AY-J22").performClick();
        TimerSettingActivity airCon = addTimer(list, AirConControlActivity.class, R.id.bottom_timer_button, TimerSettingActivity.class);
        airCon.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final JSONArray airConTimers = CloudStandIn.getCollection("users/U1/appliances/7/timers");
        // The save runs asynchronously, so the test waits until the collection holds the one
        // timer.
        CloudSession.await(() -> airConTimers.length() == 1);
        assertEquals(CloudStandIn.getBox("BOX0001").getString("timezone"), airConTimers.getJSONObject(0).getString("timezone"));

        CloudSession.row(list, "KI-LS50").performClick();
        AirCleanerWeeklyTimerSettingActivity cleaner = addTimer(list, AirCleanerControlActivity.class,
                R.id.bottom_cleaner_timer_button, AirCleanerWeeklyTimerSettingActivity.class);
        cleaner.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final JSONArray cleanerTimers = CloudStandIn.getCollection("users/U1/appliances/8/timers");
        CloudSession.await(() -> cleanerTimers.length() == 1);
        // The cleaner's timer carries the zone set on BOX0002 above.
        assertEquals("Asia/Tokyo", cleanerTimers.getJSONObject(0).getString("timezone"));
    }

    /** Opens the control screen that the list started, and from its timer tab the screen of a new timer. */
    private static <T extends Activity> T addTimer(ApplianceListActivity list, Class<? extends ApplianceActivity> control,
            int timerTab, Class<T> setting) throws Exception {
        // Builds the control screen from the list's started intent, so it sees the same appliance
        // extras the list sends.
        final ApplianceActivity screen = Robolectric.buildActivity(control, shadowOf(list).getNextStartedActivity()).setup().get();
        // The timer tab is tapped only after the status has loaded, which a non-empty drive_mode
        // text shows.
        CloudSession.await(() -> ((TextView) screen.findViewById(R.id.drive_mode)).getText().length() > 0);
        screen.findViewById(timerTab).performClick();
        screen.findViewById(R.id.timer_add).performClick();
        // The setting screen is the activity started by timer_add, built with that intent.
        return Robolectric.buildActivity(setting, shadowOf(screen).getNextStartedActivity()).setup().get();
    }
}
