/*
 * Drives the firmware confirmation screen through a download from CloudStandIn. confirmAndDownload
 * puts the model in single mode and registers an appliance. It builds a FirmwareInfo whose URL
 * points into the cloud's vu/ folder, opens the confirmation screen from ActivityNavigator's
 * intent, taps the update button and waits for the result dialog. The two tests differ only in
 * whether CloudStandIn holds the file, so the same path ends in either the completion message or
 * the download error. Each test starts and resets CloudStandIn itself, because the helper never
 * touches the cloud's contents.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import java.util.ArrayList;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.CloudStandIn;

/** Firmware update: the confirmation screen downloads the adapter firmware from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class FirmwareDownloadTest {

    /**
     * Returns the screen once a dialog other than a progress dialog is showing. The file name
     * becomes the URL's last segment: "adp_200.bin" gives the cloud URL followed by
     * vu/adp_200.bin, which matches the key passed to putFile.
     */
    private FirmUpdateConfirmActivity confirmAndDownload(String file) throws Exception {
        AppModel model = AppModel.getInstance();
        model.setSingleMode(); // as the start screen leaves it
        ApplianceInfo cleaner = new ApplianceInfo();
        cleaner.deviceClass = "AIR_CLEANER";
        cleaner.groupCode = "1";
        cleaner.objectCode = "013501";
        cleaner.modelCode = "KI-A75";
        model.addAppliance(cleaner);
        // The "smartlink.cloud.url" property is joined directly to "vu/", so it must end in a
        // slash for the path to match the putFile key.
        FirmwareInfo firmware = new FirmwareInfo("KI-A75", "2.0", System.getProperty("smartlink.cloud.url") + "vu/" + file, "013501", "2020");

        // A bare activity serves only as the caller for the navigator; the intent it would start
        // is read back from its shadow and never run by it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toFirmUpdateConfirm(from, 0, cleaner, firmware, new ArrayList<>());
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The confirmation screen is built from that captured intent, so it receives the appliance
        // and firmware as the navigator packed them.
        FirmUpdateConfirmActivity screen = Robolectric.buildActivity(FirmUpdateConfirmActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnNext_update).performClick();
        // The download first shows a ProgressDialog. Waiting until the latest dialog is some other
        // AlertDialog skips past it to the result, whichever message the result carries.
        CloudSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return screen;
    }

    /**
     * Reads the message of the alert dialog shown last, so call it only after confirmAndDownload
     * has waited for the result dialog.
     */
    private String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firmwareIsDownloadedAndKept() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        CloudStandIn.putFile("vu/adp_200.bin", "IMAGE");
        FirmUpdateConfirmActivity screen = confirmAndDownload("adp_200.bin");
        assertEquals(screen.getString(R.string.complete_download_firmware), shownMessage());
        // The image is expected in the app's private files under the same name as the URL's last
        // segment.
        assertTrue(screen.getFileStreamPath("adp_200.bin").exists());
    }

    @Test
    public void missingFirmwareShowsTheDownloadError() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        // Nothing was put under vu/, so the request for missing.bin fails at the cloud and the
        // screen shows the error message instead.
        FirmUpdateConfirmActivity screen = confirmAndDownload("missing.bin");
        assertEquals(screen.getString(R.string.error_firmware_download), shownMessage());
    }
}
