/*
 * Checks the access-point list mode that shows only appliance access points. Picking one, and the
 * phone joining it, lead to GetHostInfoResultActivity with the details reported by
 * AccessPointStandIn. The join is simulated by calling every registered network callback. The
 * result intent is polled for, then used to build the result activity.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import jp.co.welrirel.android.cocoro.wlanap.view.GetHostInfoResultActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import standin.AccessPointStandIn;

/** The appliance's access points listed, one chosen and joined, its host info shown. */
@RunWith(RobolectricTestRunner.class)
public class WlanApListTest {

    @Test
    public void chosenAccessPointsHostInfoIsShown() throws Exception {
        AccessPointStandIn.start();
        // Host info as the access point reports it: EOJ, model, MAC address and SSID.
        AccessPointStandIn.setHostInfo("013501", "KC-30W", "00:1A:2B:00:00:01", "AP-SHARP-000001");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(WifiManager.class)).setScanResults(List.of(
                ShadowScanResult.newInstance("HomeRouter", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
                // a secured appliance access point is not one of this region's
                ShadowScanResult.newInstance("AP-SHARP-000002", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -45, 2437),
                ShadowScanResult.newInstance("AP-SHARP-000001", "02:00:00:00:00:03", "[ESS]", -60, 2437)));
        // This mode takes no EOJ, so null is passed.
        WlanAPListActivity activity = Robolectric.buildActivity(WlanAPListActivity.class, WlanAPListActivity.createIntent(
                application, WlanApListFragment.ApListMode.ONLY_SHARP_AP_SELECT.ordinal(), null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.aplist);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Of the three scans, the router and the secured appliance access point are filtered out,
        // leaving one row.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = (TextView) list.getChildAt(0);
        assertEquals("AP-SHARP-000001", row.getText().toString());
        row.performClick();
        // the phone joins the chosen access point
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(application.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Robolectric joins no network by itself, so each callback the activity registered is
            // told that a network is available.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        Intent result = null;
        // Polls up to 100 times, sleeping 50 ms each, for the activity started once the host info
        // arrives.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(result);

        GetHostInfoResultActivity shown = Robolectric.buildActivity(GetHostInfoResultActivity.class, result).setup().get();
        // EOJ 013501 appears as "Air purifier" on the result screen.
        assertEquals("Air purifier", text(shown, R.id.host_info_appliance_name));
        assertEquals("KC-30W", text(shown, R.id.host_info_product_name));
        assertEquals("AP-SHARP-000001", text(shown, R.id.host_info_ssid));
    }

    private static String text(GetHostInfoResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
