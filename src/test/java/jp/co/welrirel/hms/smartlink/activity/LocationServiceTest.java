/*
 * Exercises the home-location settings of an air purifier and the map screen reached from them.
 * setUp registers the purifier with product code 41, grants fine and background location, and
 * saves a home place with radius 1000 through GeofenceManager, so both screens open on stored
 * values. One test ticks the out timing in its dialog, switches the service on and confirms. It
 * then checks what GeofenceManager kept and the geofence service intent. The other test checks the
 * map screen's intent action, radius button and title.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.maps.model.LatLng;
import java.util.Collections;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.GeofenceHandleService;
import jp.co.welrirel.hms.smartlink.GeofenceManager;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home-location service of an air purifier, switched on with its timing, and the map screen for
 * the home place and radius. Play services' map and fused location never answer under Robolectric: the app's code
 * runs up to getMapAsync / GoogleApiClient.connect and the geofence service's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class LocationServiceTest {
    /**
     * The purifier registered in setUp. Its productCode 41 is the id that GeofenceManager's saved
     * notification choices are read back by.
     */
    private ApplianceInfo cleaner;
    /**
     * The manager obtained for the application; setUp saves the home place through it, and the
     * first test reads the saved choices back from it.
     */
    private GeofenceManager geofences;

    @Before
    public void setUp() {
        AppModel model = AppModel.getInstance();
        model.setSingleMode();
        cleaner = new ApplianceInfo();
        cleaner.deviceClass = "AIR_CLEANER";
        cleaner.groupCode = "1";
        cleaner.objectCode = "013501";
        cleaner.modelCode = "KI-A75";
        cleaner.productCode = 41;
        model.addAppliance(cleaner);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The radius 1000 is what both screens later show as "1km".
        geofences = GeofenceManager.getInstance(RuntimeEnvironment.getApplication());
        // the home place as the map screen's OK saves it
        geofences.saveHomeLocation(new LatLng(1.2903, 103.8520), 1000, 15f);
    }

    /** As the air purifier's screen opens it. */
    private LocationServiceSettingActivity openSetting() {
        // A bare activity is the caller. The navigator's intent, which carries the purifier and
        // the name "Kids room", is read back and used to build the settings screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toLocationServiceSetting(from, cleaner, "Kids room");
        return Robolectric.buildActivity(LocationServiceSettingActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void serviceSwitchedOnWithItsTimingIsSavedAndStartsTheGeofence() {
        LocationServiceSettingActivity screen = openSetting();
        assertEquals(screen.getString(R.string.location_settings_label, "1km"),
                ((TextView) screen.findViewById(R.id.textLocationPoint)).getText().toString());
        // OK has to start disabled; the steps below change the timing and the switch before
        // pressing it.
        assertFalse(screen.findViewById(R.id.btnOk).isEnabled());

        screen.findViewById(R.id.layoutLocationTiming).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog shows the saved timing
        AlertDialog timing = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) timing.findViewById(R.id.checkLocationTimingOut)).setChecked(true);
        // Only the out checkbox was ticked, so confirming leaves the in timing off, as asserted
        // below.
        timing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal and any work posted to the main looper before the switch is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        ((SwitchCompat) screen.findViewById(R.id.btnLocationSetting)).setChecked(true);
        // OK opens a confirmation dialog, and pressing its positive button comes before the saved
        // state and the service start are checked.
        screen.findViewById(R.id.btnOk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The choices are saved for product code 41: out notification on, in off, and 41 the only
        // device listed as on.
        assertTrue(geofences.isOutNotifyDevice(41));
        assertFalse(geofences.isInNotifyDevice(41));
        assertEquals(Collections.singletonList(41), geofences.getOnNotifyDeviceIds());
        // The geofence service must be started with request_id 1. getIntExtra's default of 0 is
        // what the check would see if the extra were missing.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeofenceHandleService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("request_id", 0));
        // After saving, the settings screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mapOpensForTheHomePlaceWithItsRadius() {
        LocationServiceSettingActivity setting = openSetting();
        // Clicking the place row records an intent with MAP_ACTION; it is captured and launched by
        // hand below.
        setting.findViewById(R.id.layoutLocationPoint).performClick();
        Intent map = shadowOf(setting).getNextStartedActivity();
        assertEquals(LocationMapActivity.MAP_ACTION, map.getAction());

        LocationMapActivity screen = Robolectric.buildActivity(LocationMapActivity.class, map).setup().get();
        // The range button shows the saved radius in the same "1km" form as the settings label.
        assertEquals("1km", ((Button) screen.findViewById(R.id.btnRange)).getText().toString());
        // The action bar carries the air purifier's location service title.
        assertEquals(screen.getString(R.string.title_locationservice_setting_aclr), screen.getSupportActionBar().getTitle());
    }
}
