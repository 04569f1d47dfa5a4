/*
 * Verifies that the update guide screen sends a firmware image already in the app's files to the
 * adapter run by AdapterStandIn. The test registers an air conditioner whose DeviceLink is built
 * on the adapter's address. It writes the image under the name the firmware URL ends with and
 * opens ExecuteUpdateGuideActivity through ActivityNavigator. It then drives the WebView's
 * "airMessage" JavaScript bridge by reflection, as the guide page would. The support-link rule is
 * checked first; then firmUpdate is called and the bytes the adapter received are compared once
 * the result dialog appears.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.DeviceLink;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.AdapterStandIn;

/** Firmware update: the guide screen uploads the downloaded image to the adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class FirmwareUploadTest {

    @Test
    public void imageIsUploadedToTheAdapter() throws Exception {
        AdapterStandIn.start();
        AdapterStandIn.Adapter adapter = AdapterStandIn.reset();
        AppModel model = AppModel.getInstance();
        model.setSingleMode();
        ApplianceInfo aircon = new ApplianceInfo();
        aircon.deviceClass = "AIR_CON";
        aircon.groupCode = "1";
        aircon.objectCode = "013001";
        aircon.modelCode = "AY-J22H";
        // The DeviceLink is built on AdapterStandIn's address, so the upload goes to the adapter
        // whose firmwareImage is checked below.
        aircon.deviceLink = new DeviceLink(adapter.address, 8765, "1", null);
        model.addAppliance(aircon);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Mode 0 is MODE_PRIVATE. The image has to be in private storage already, under
        // adp_300.bin, because this screen uploads the file a download would have left there.
        try (FileOutputStream out = from.openFileOutput("adp_300.bin", 0)) {
            out.write("IMAGE".getBytes());
        }
        // The URL ends in the name of the file written above. CloudStandIn is not started in this
        // test.
        FirmwareInfo firmware = new FirmwareInfo("HW-A01", "3.0", "http://127.0.0.1/vu/adp_300.bin", "013001", "2020");

        ActivityNavigator.getInstance().toExecuteUpdateGuide(from, 0, aircon, firmware, new ArrayList<>());
        ExecuteUpdateGuideActivity screen = Robolectric.buildActivity(ExecuteUpdateGuideActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The shadow returns the object registered under "airMessage", so its methods can be
        // invoked without running the page's script.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.help_content_webview)).getJavascriptInterface("airMessage");
        // the page's support link is opened only when it is a web address
        java.lang.reflect.Method support = bridge.getClass().getMethod("openSupportPage", String.class);
        // setAccessible lets invoke reach the method even when the bridge's class is not public;
        // without it, Method.invoke can throw IllegalAccessException.
        support.setAccessible(true);
        support.invoke(bridge, "file:///android_asset/firmupdate_aircon_a01.html");
        assertNull(shadowOf(screen).getNextStartedActivity());
        support.invoke(bridge, "https://example.com/support");
        // The https address is handed over as the started intent's data. getNextStartedActivity
        // also takes the intent off the queue, so it cannot be mistaken for a later start.
        assertEquals("https://example.com/support", shadowOf(screen).getNextStartedActivity().getDataString());
        java.lang.reflect.Method firmUpdate = bridge.getClass().getMethod("firmUpdate");
        firmUpdate.setAccessible(true);
        firmUpdate.invoke(bridge);
        // The upload shows a ProgressDialog while it runs. Waiting for the first later dialog that
        // is not one means the adapter's received bytes are final before they are checked.
        CloudSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The adapter keeps the raw bytes it received, so equality with the written "IMAGE" shows
        // that the whole file arrived.
        assertEquals("IMAGE", new String(adapter.firmwareImage));
        assertEquals(screen.getString(R.string.complete_firmware_update_aircon),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
