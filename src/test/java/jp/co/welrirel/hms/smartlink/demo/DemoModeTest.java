/*
 * Walks the offline demo from LoginActivity's demo button through the demo appliance list, its
 * drawer, and the air purifier and air conditioner control screens. `openDemo` keeps the list's
 * ActivityController, so a test can pause and resume the list around a control screen. `row` finds
 * a list row by its shown name. `next` checks and builds the screen an activity just started, then
 * idles the looper; `tap` clicks and idles. The purifier test reopens the screen to check that its
 * chosen mode is kept and shown on the list's row.
 */
package jp.co.welrirel.hms.smartlink.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.activity.ApplicationInformationActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The offline demo as the sign-in screen starts it: its list, drawer and control screens. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    /**
     * Held so the purifier test can pause and resume the list, which makes the list show the kept
     * mode again.
     */
    private ActivityController<DemoApplianceListActivity> listScreen;

    /** the demo list as the sign-in screen's demo button opens it */
    private DemoApplianceListActivity openDemo() {
        AppModel.getInstance().setSingleMode(); // as the start screen leaves it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnTestUse).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(DemoApplianceListActivity.class.getName(), intent.getComponent().getClassName());
        listScreen = Robolectric.buildActivity(DemoApplianceListActivity.class, intent).setup();
        return listScreen.get();
    }

    /**
     * Only direct children of applince_list inside room_list are searched. A missing name throws
     * an AssertionError naming it, so a call alone asserts that the row exists.
     */
    private static View row(Activity list, String name) {
        ViewGroup appliances = list.findViewById(R.id.room_list).findViewById(R.id.applince_list);
        for (int i = 0; i < appliances.getChildCount(); i++) {
            View row = appliances.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.appliance_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs work the new screen posted while starting, before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void listShowsBothAppliancesAndTheDrawerOpensApplicationInformation() {
        DemoApplianceListActivity list = openDemo();
        // These calls are the assertions: `row` throws if either appliance's name is not shown.
        row(list, list.getString(R.string.label_demo_control_aircon));
        row(list, list.getString(R.string.label_demo_control_aircleaner));

        NavigationView drawer = list.findViewById(R.id.navigationView);
        list.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_about_app));
        next(list, ApplicationInformationActivity.class);
    }

    @Test
    public void airPurifierPowerAndModeAreShownAndKept() {
        DemoApplianceListActivity list = openDemo();
        row(list, list.getString(R.string.label_demo_control_aircleaner)).performClick();
        DemoAirCleanerControlActivity cleaner = next(list, DemoAirCleanerControlActivity.class);
        TextView mode = cleaner.findViewById(R.id.drive_mode);

        // The on/off page is opened and idled before its buttons are clicked. Power off shows the
        // stop mode, and power on is restored before the mode change.
        cleaner.findViewById(R.id.bottom_on_off_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cleaner.findViewById(R.id.power_off_button).performClick();
        assertEquals(cleaner.getString(R.string.drive_mode_stop), mode.getText().toString());
        cleaner.findViewById(R.id.bottom_on_off_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cleaner.findViewById(R.id.power_on_button).performClick();

        cleaner.findViewById(R.id.bottom_mode_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pollen is chosen on the mode page and takes effect only on decide_btn, after which the
        // mode text reads pollen.
        cleaner.findViewById(R.id.pollen).performClick();
        cleaner.findViewById(R.id.decide_btn).performClick();
        assertEquals(cleaner.getString(R.string.airclean_mode_pollen), mode.getText().toString());

        // this build (global, not test mode) leaves out the purifier's humidifier and other-setting tabs
        assertEquals(View.GONE, cleaner.findViewById(R.id.bottom_humid_button).getVisibility());

        // left and opened again: the list's row and the screen show the same mode
        listScreen.pause();
        // The list is paused before the control screen finishes and resumed after, so its rows
        // show the mode just set.
        cleaner.finish();
        listScreen.resume();
        View row = row(list, list.getString(R.string.label_demo_control_aircleaner));
        assertEquals(list.getString(R.string.airclean_mode_pollen),
                ((TextView) row.findViewById(R.id.temperature_setting)).getText().toString());
        row.performClick();
        DemoAirCleanerControlActivity again = next(list, DemoAirCleanerControlActivity.class);
        assertEquals(again.getString(R.string.airclean_mode_pollen),
                ((TextView) again.findViewById(R.id.drive_mode)).getText().toString());

        // The options menu is driven with RoboMenuItem ids, not by opening a real menu.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_consume));
        DemoConsumeActivity consume = next(again, DemoConsumeActivity.class);
        // The consumables screen's list must have at least one entry.
        assertTrue(((android.widget.ListView) consume.findViewById(R.id.consume_list)).getAdapter().getCount() > 0);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_elec));
        next(again, DemoEcoGraphActivity.class);
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void airConditionerPowerModeTemperatureWindTimerAndEcoGraph() {
        DemoApplianceListActivity list = openDemo();
        row(list, list.getString(R.string.label_demo_control_aircon)).performClick();
        DemoAirConControlActivity aircon = next(list, DemoAirConControlActivity.class);
        TextView mode = aircon.findViewById(R.id.drive_mode);

        // power: asked first, then stopped
        tap(aircon, R.id.btn_power);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The power dialog's positive button is what stops the air conditioner; the mode text then
        // reads stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(aircon.getString(R.string.drive_mode_stop), mode.getText().toString());

        // cooling one step up from what the mode page shows, confirmed
        tap(aircon, R.id.bottom_mode_button);
        tap(aircon, R.id.cool);
        // Reads the temperature the cooling page shows, then one tmpr_up step must raise it.
        float shown = Float.parseFloat(((TextView) aircon.findViewById(R.id.tmpr_text)).getText().toString());
        tap(aircon, R.id.tmpr_up);
        float raised = Float.parseFloat(((TextView) aircon.findViewById(R.id.tmpr_text)).getText().toString());
        assertTrue(raised > shown);
        aircon.findViewById(R.id.decide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After decide and the dialog's ok, the mode text is built from the raised value; e.g. a
        // raised 26.5 gives the cooling label, " 26.5" and the degree label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(aircon.getString(R.string.drive_mode_cooling) + " " + String.format("%.1f", raised)
                + aircon.getString(R.string.drive_mode_degree), mode.getText().toString());

        // wind: strong, shown by its icon
        tap(aircon, R.id.bottom_air_direction_button);
        View windPage = null;
        // The wind page is found as the AirConSettingFragment among the screen's fragments. If
        // several match, the last one is used.
        for (androidx.fragment.app.Fragment page : aircon.getSupportFragmentManager().getFragments()) {
            if (page instanceof AirConSettingFragment) {
                windPage = page.getView();
            }
        }
        windPage.findViewById(R.id.mode_strong).performClick();
        windPage.findViewById(R.id.decide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shared demo state's outdoor temperature must read "37", and the wind-volume icon
        // must show after strong wind is decided.
        assertEquals("37", DemoAirConControlActivity.getSharedAirConState().outdoorTemp);
        assertEquals(View.VISIBLE, aircon.findViewById(R.id.aircon_wind_volume).getVisibility());

        // the timer list's add button opens the demo's timer setting
        tap(aircon, R.id.bottom_timer_button);
        // The timer page is opened before its add button, which starts DemoTimerSettingActivity.
        tap(aircon, R.id.timer_add);
        next(aircon, DemoTimerSettingActivity.class);

        // The eco graph is also reachable from the air conditioner's own menu, as it was from the
        // purifier's.
        aircon.onOptionsItemSelected(new RoboMenuItem(R.id.menu_elec));
        next(aircon, DemoEcoGraphActivity.class);
    }
}
