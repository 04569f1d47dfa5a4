/*
 * Drives WlanAPListActivity from the router list through password or manual entry to the send.
 * Validation errors are read from MessageDialogFragment. What reached the appliance is checked
 * through AccessPointStandIn.lastWlanInfo. Each test picks a row with choose, then calls connect,
 * which polls until either the connection guide or a message dialog appears.
 */
package jp.co.welrirel.android.cocoro.wlanap.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import jp.co.welrirel.android.cocoro.wlanap.common.MessageDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.ApConnectionGuideFragment;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanApListFragment;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import standin.AccessPointStandIn;

/** The home Wi-Fi's settings typed, checked and sent encrypted to the appliance's access point. */
@RunWith(RobolectricTestRunner.class)
public class WlanSettingsSendTest {
    private WlanAPListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the access-point server, which records the last Wi-Fi settings posted to it.
        AccessPointStandIn.start();
        Application application = RuntimeEnvironment.getApplication();
        // Three scans: a 2.4 GHz router at 2437 MHz, a 5 GHz router at 5180 MHz, and an open
        // appliance access point. The list assertion in choose expects only the first of them to
        // appear as a row.
        shadowOf(application.getSystemService(WifiManager.class)).setScanResults(List.of(
                ShadowScanResult.newInstance("HomeRouter", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
                ShadowScanResult.newInstance("HomeRouter-5G", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -30, 5180),
                ShadowScanResult.newInstance("AP-SHARP-000001", "02:00:00:00:00:03", "[ESS]", -60, 2437)));
    }

    /** Opens the router list as the host info screen does for an appliance of the given EOJ and picks a row. */
    private void choose(String eoj, int row) {
        // The intent carries the ALL_AP mode ordinal and the EOJ, and the EOJ decides the error
        // wording later.
        activity = Robolectric.buildActivity(WlanAPListActivity.class, WlanAPListActivity.createIntent(
                RuntimeEnvironment.getApplication(), WlanApListFragment.ApListMode.ALL_AP.ordinal(), eoj)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.aplist);
        // Measuring and laying out the RecyclerView makes it create child rows, so getChildAt
        // returns the row views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // the 2.4 GHz router and the row to type another network
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the HomeRouter scan and row 1 is the row for typing another network.
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String password) throws Exception {
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.connect_button).performClick();
        // The send finishes off the main thread. The loop sleeps 50 ms and drains the looper up to
        // 100 times, about 5 s, stopping as soon as the guide fragment or a dialog appears.
        for (int i = 0; i < 100 && !(shown() instanceof ApConnectionGuideFragment) && messageDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private DialogFragment messageDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) messageDialog().getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is dismissed after its text is read. Otherwise the next connect would see it
        // at once and stop polling before its own send completes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void passwordForTheChosenRouterReachesTheAppliance() throws Exception {
        choose("013001", 0);
        assertTrue(shown() instanceof WlanPasswordFragment);
        assertEquals("HomeRouter", ((TextView) activity.findViewById(R.id.ssid_text)).getText().toString());
        connect("short");
        // The five-character password is refused before anything is sent, and the connect button
        // is enabled again for a retry.
        assertEquals("The password is too short: enter at least 8 characters.", dialogMessage());
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());

        connect("home-secret");
        assertTrue(shown() instanceof ApConnectionGuideFragment);
        JSONObject received = AccessPointStandIn.lastWlanInfo();
        assertEquals("HomeRouter", received.getString("ssid"));
        assertEquals("home-secret", received.getString("password"));
        // For a router picked from the scan, only ssid and password are sent, with no security
        // key.
        assertFalse(received.has("security"));
    }

    @Test
    public void typedNetworkAndChosenSecurityReachTheAppliance() throws Exception {
        choose("013001", 1);
        assertTrue(shown() instanceof WlanSettingFragment);
        connect("");
        // With both fields empty, the checks are combined into one message, one line per problem.
        assertEquals("Check the following:\nEnter the network name (SSID).\nEnter the password.", dialogMessage());
        ((EditText) activity.findViewById(R.id.ssid_edit)).setText("Guest");
        ((Spinner) activity.findViewById(R.id.security_spinner)).setSelection(4);
        connect("guest-pass");
        assertTrue(shown() instanceof ApConnectionGuideFragment);
        JSONObject received = AccessPointStandIn.lastWlanInfo();
        assertEquals("Guest", received.getString("ssid"));
        assertEquals("guest-pass", received.getString("password"));
        assertEquals("WPA2-PSK", received.getString("security"));
    }

    @Test
    public void unreachableApplianceGetsTheMessageForItsKind() throws Exception {
        String url = System.getProperty("smartlink.ap.url");
        // Port 1 on the loopback address has nothing listening, so the send fails. The finally
        // block restores the previous URL for later tests.
        System.setProperty("smartlink.ap.url", "http://127.0.0.1:1/");
        try {
            // EOJ 013501 is what makes the message name an air purifier.
            choose("013501", 0);
            connect("home-secret");
        } finally {
            System.setProperty("smartlink.ap.url", url);
        }
        assertEquals("The air purifier could not take the Wi-Fi settings. Check the password.", dialogMessage());
        // OK on the error returns to the main app
        assertTrue(activity.isFinishing());
    }
}
