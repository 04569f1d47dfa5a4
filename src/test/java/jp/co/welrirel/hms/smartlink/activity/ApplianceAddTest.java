package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.AdapterStandIn;
import standin.CloudStandIn;

/** Adding an appliance found on the LAN, its pairing, first setting and place in the list; the Wi-Fi setup for one that is not on the Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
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
        newAdapter.addAppliance(0x01, 0x35, "KI-LX75");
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

    /** Waits for the screen's message or question, answers it with its positive button and returns its text. */
    private static String answer() throws Exception {
        CloudSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the screens poll for results after a delay
            return ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing();
        });
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudSession.await(() -> !dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Adds the found appliance, enters its name and postal code, and opens the pairing screen the app starts then. */
    private PairingConfirmActivity pair(String name) throws Exception {
        ApplianceAddActivity add = open();
        addButton(add).performClick();
        Intent input = shadowOf(add).getNextStartedActivity();
        assertEquals(PairingInputActivity.class.getName(), input.getComponent().getClassName());

        final PairingInputActivity pairing = Robolectric.buildActivity(PairingInputActivity.class, input).setup().get();
        // the name field starts with the name the list gave the appliance
        assertEquals(pairing.getString(R.string.pairing_device_airclean) + "(KI-LX75)",
                ((EditText) pairing.findViewById(R.id.edtDeviceName)).getText().toString());
        ((EditText) pairing.findViewById(R.id.edtDeviceName)).setText(name);
        ((EditText) pairing.findViewById(R.id.edtZipCode)).setText("1000001");
        pairing.findViewById(R.id.btnNext).performClick();

        CloudSession.await(() -> shadowOf(pairing).peekNextStartedActivity() != null);
        assertEquals(1, newAdapter.ledFlashes);
        Intent confirm = shadowOf(pairing).getNextStartedActivity();
        assertEquals(PairingConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        return Robolectric.buildActivity(PairingConfirmActivity.class, confirm).setup().get();
    }

    @Test
    public void foundApplianceIsPairedRegisteredSetUpAndListed() throws Exception {
        // the cloud's spec of the new model (level 0A, byte 30, with flag N, byte 10) offers the cloud service setting
        // after pairing; the adapter registers with the cloud as the posted temporary box info allows; the app pairs with its new box
        CloudStandIn.putFile("spec/spec_0135.csv", "013501,2021,KI-LS50,0000000021000000429000" + "0103E803E8" + "00".repeat(13)
                + "050000,1\r\n" + "013501,2023,KI-LX75,000000002300000042D100" + "0103E803E8" + "00".repeat(13) + "0A0000,1\r\n");
        PairingConfirmActivity confirm = pair("Kids room purifier");
        assertEquals(confirm.getString(R.string.complete_pairing), answer());
        JSONObject box = CloudStandIn.getBox(newAdapter.cloudKey);
        assertEquals(new JSONArray().put(CloudSession.TERMINAL).toString(), box.getJSONArray("pairing").toString());
        assertEquals("Kids room purifier", box.getJSONObject("appliance").getJSONObject("labelData").getString("name"));
        // registered with the second API under the user, which gave it the appliance id the app keeps
        JSONObject registered = CloudStandIn.getCollection("users/U1/appliances").getJSONObject(0);
        assertEquals(box.getString("boxId"), registered.getString("box_id"));
        assertEquals(registered.getInt("appliance_id"),
                PreferenceStore.getApplianceId(confirm, box.getJSONObject("appliance").getInt("deviceId")));

        // its first setting: the cloud service turned on
        CloudSession.await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        CocoroAirSettingActivity setting = Robolectric.buildActivity(CocoroAirSettingActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup().get();
        assertEquals(setting.getString(R.string.explanation_cocoroair_setting_manage_airclean_asean_next,
                setting.getString(R.string.drive_mode_sharp_cocoro_air)),
                ((TextView) setting.findViewById(R.id.explanationCocoroAir)).getText().toString());
        final SwitchCompat cloudService = setting.findViewById(R.id.btnCocoroAir);
        CloudSession.await(() -> !cloudService.isChecked()); // as the appliance reports it
        cloudService.setChecked(true);
        setting.findViewById(R.id.btnOk).performClick();
        answer();
        answer();
        // the cloud service flag (F3 byte 9), as the setting screen reads it
        assertTrue(CloudStandIn.getStatus(box.getString("boxId"), "F3").startsWith("80", 16));

        ApplianceListActivity list = ApplianceListActivityTest.open("Kids room purifier", "AY-J22", "KI-LS50");
        assertEquals("Off", CloudSession.state(CloudSession.row(list, "Kids room purifier")));
    }

    /** The adapter stops the pairing (status 1): the screen says so and goes back to the list. */
    @Test
    public void pairingTheAdapterStopsIsReportedAndEndsInTheList() throws Exception {
        newAdapter.pairingStatus = 1;
        PairingConfirmActivity confirm = pair("Purifier");
        assertEquals(confirm.getString(R.string.error_pairing), answer());
        CloudSession.await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals(ApplianceListActivity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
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
