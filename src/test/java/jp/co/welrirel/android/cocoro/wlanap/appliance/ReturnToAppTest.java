/*
 * Checks that tapping the card for an appliance already on the Wi-Fi starts ApplianceAddActivity
 * and finishes the current activity.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import jp.co.welrirel.hms.smartlink.activity.ApplianceAddActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An appliance already on the Wi-Fi goes back to the main app's add-appliance flow. */
@RunWith(RobolectricTestRunner.class)
public class ReturnToAppTest {

    @Test
    public void applianceAlreadyOnTheWifiReturnsToAddingIt() {
        ApplianceMainActivity activity = Robolectric.buildActivity(ApplianceMainActivity.class).setup().get();
        activity.findViewById(R.id.present_connection_card).performClick();
        // The click's work runs on the main looper. Idling it first makes the started activity and
        // the finishing flag observable.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplianceAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
