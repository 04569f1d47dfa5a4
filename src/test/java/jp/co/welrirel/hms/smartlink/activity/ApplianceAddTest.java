package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.AdapterStandIn;

/** Job 2: adding an appliance found on the LAN, up to its pairing; the Wi-Fi setup for one that is not on the Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceAddTest {
    private AdapterStandIn.Adapter newAdapter;
    private ApplianceAddActivity add;

    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
        AdapterStandIn.start();
        AdapterStandIn.reset();
        newAdapter = AdapterStandIn.adapter(1);
        newAdapter.cloudKey = "\0\0\0\0\0\0\0\0"; // not registered: the key is all zero bytes, as NodeSearcher reads it
        newAdapter.addAppliance(0x01, 0x35, "KI-LX75").countryCode = "SG"; // this build lists appliances of the ASEAN countries only
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Started as AppModel.onReturnToHome starts it, it waits until the LAN search has listed the new appliance. */
    private ApplianceAddActivity open() throws Exception {
        add = Robolectric.buildActivity(ApplianceAddActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplianceAddActivity.class)).setup().get();
        CloudSession.await(() -> addButton(add) != null);
        return add;
    }

    /** The LAN search ends on the main looper; it must not run on into the next test. */
    @After
    public void tearDown() throws Exception {
        CloudSession.await(() -> !ReflectionHelpers.<Boolean>getField(add, "searching"));
    }

    private static Button addButton(ApplianceAddActivity add) {
        ViewGroup list = add.findViewById(R.id.appliance_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.appliance_name)).getText().toString().contains("KI-LX75")) {
                return row.findViewById(R.id.add_button);
            }
        }
        return null;
    }

    @Test
    public void foundApplianceIsPairedAfterItsLedFlashed() throws Exception {
        ApplianceAddActivity add = open();
        addButton(add).performClick();
        Intent input = shadowOf(add).getNextStartedActivity();
        assertEquals(PairingInputActivity.class.getName(), input.getComponent().getClassName());

        final PairingInputActivity pairing = Robolectric.buildActivity(PairingInputActivity.class, input).setup().get();
        ((EditText) pairing.findViewById(R.id.edtDeviceName)).setText("Kids room purifier");
        ((EditText) pairing.findViewById(R.id.edtZipCode)).setText("1000001");
        pairing.findViewById(R.id.btnNext).performClick();

        CloudSession.await(() -> shadowOf(pairing).peekNextStartedActivity() != null);
        assertEquals(PairingConfirmActivity.class.getName(),
                shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, newAdapter.ledFlashes);
    }

    @Test
    public void emptyNameAndWrongPostalCodeAreRefused() throws Exception {
        ApplianceAddActivity add = open();
        addButton(add).performClick();
        PairingInputActivity pairing = Robolectric.buildActivity(PairingInputActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();

        pairing.findViewById(R.id.btnNext).performClick();
        ((EditText) pairing.findViewById(R.id.edtDeviceName)).setText("Purifier");
        ((EditText) pairing.findViewById(R.id.edtZipCode)).setText("123");
        // the message's dismissal frees the screen again
        pairing.setBusy(false);
        pairing.findViewById(R.id.btnNext).performClick();

        Thread.sleep(500);
        assertNull(shadowOf(pairing).getNextStartedActivity());
        assertEquals(0, newAdapter.ledFlashes);
    }

    @Test
    public void applianceNotOnTheWifiGoesToTheWifiSetup() throws Exception {
        ApplianceAddActivity add = open();
        add.findViewById(R.id.pairing_guide_add).performClick();
        assertEquals(ApplianceMainActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

}
