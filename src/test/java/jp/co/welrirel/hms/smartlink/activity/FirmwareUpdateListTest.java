/*
 * Checks that the firmware update list compares an adapter's reported version with the firmware
 * info file on CloudStandIn and offers the newer one. The test seeds the cloud with an info XML
 * advertising 2.0.0, sets AdapterStandIn's adapter to 1.0.0 and registers a connected Wi-Fi
 * network. It then opens the list screen directly. It waits for the first row, clicks it and
 * launches FirmUpdateConfirmActivity from the captured intent to check that both versions appear
 * in its explanation.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.AdapterStandIn;
import standin.CloudStandIn;

/** Firmware update: the list of adapters found on the LAN whose firmware info file holds a newer version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class FirmwareUpdateListTest {

    @Test
    public void adapterWithOlderFirmwareIsListedAndOpensTheConfirmation() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        // The info file holds one firmware entry. Its flash element's version is what the
        // adapter's 1.0.0 is weighed against, and its uri points back into the same cloud's vu/
        // folder.
        CloudStandIn.putFile("vu/adp_firm_info.xml", "<firmwareList><firmware model=\"HW-B01\">"
                + "<flash version=\"2.0.0\" uri=\"" + System.getProperty("smartlink.cloud.url") + "vu/adp_200.bin\""
                + " eoj=\"0130JP\" modelyear=\"2017\"/></firmware></firmwareList>");
        AdapterStandIn.start();
        // reset hands back the adapter record. Its version has to be set before the list screen is
        // built so that the lookup sees 1.0.0.
        AdapterStandIn.Adapter adapter = AdapterStandIn.reset();
        adapter.version = "1.0.0";
        AppModel.getInstance().setSingleMode();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo is registered before the screen starts, since the list is
        // of adapters found on the LAN.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // as the appliance list's drawer menu starts it
        ApplianceFirmupdateListActivity list = Robolectric.buildActivity(ApplianceFirmupdateListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplianceFirmupdateListActivity.class)).setup().get();
        ViewGroup rows = list.findViewById(R.id.appliance_list);
        // Rows are added asynchronously once the lookups answer, so the child count is polled
        // rather than asserted right after setup.
        CloudSession.await(() -> rows.getChildCount() > 0);
        // The row's name joins the air conditioner label with the model code in parentheses.
        assertEquals(list.getString(R.string.pairing_device_aircon) + "(AY-J22H)",
                ((TextView) rows.getChildAt(0).findViewById(R.id.appliance_name)).getText().toString());

        rows.getChildAt(0).performClick();
        // Clicking a row only records the intent. It is checked to target the confirmation screen
        // and then launched by hand.
        Intent confirm = shadowOf(list).getNextStartedActivity();
        assertEquals(FirmUpdateConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The explanation is trimmed before it is compared, so surrounding whitespace from the
        // layout does not matter.
        FirmUpdateConfirmActivity screen = Robolectric.buildActivity(FirmUpdateConfirmActivity.class, confirm).setup().get();
        // the adapter's firmware from 1.0.0 to the info file's 2.0.0
        assertEquals(screen.getString(R.string.explanation_firmwares_update, screen.getString(R.string.adaptor_firmware_name),
                "1.0.0", "2.0.0"), ((TextView) screen.findViewById(R.id.explanation_update)).getText().toString().trim());
    }
}
