package jp.co.welrirel.hms.smartlink.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.maintenance.view.MaintenancePieChart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

/** The air conditioner's filter: its remaining life from the cloud as text and pie chart, and a confirmed reset sent. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the screen asks for the result 2 s after a command
            Thread.sleep(50);
        }
    }

    @Test
    public void filterLifeShownAndAConfirmedResetSent() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        CloudStandIn.getCollection("appliances/0/attachments")
                .put(new JSONObject().put("name", "AY-FLT").put("type", "cleaning").put("life_coefficient", 1.0));
        // filter life 1000 hours (data bytes 43-44), 250 of them used (45-46)
        StringBuilder frame = new StringBuilder("0".repeat(86)).append("03E800FA");
        CloudStandIn.setStatus("BOX0001", "F9", "valueBinary", frame.append("0".repeat(96 - frame.length())).toString());
        AppModel model = AppModel.getInstance();
        model.setSingleMode(); // as the start screen leaves it
        final CountDownLatch signedIn = new CountDownLatch(1);
        model.getPreferenceStore().requestLogin(model.getServerConfig(), "user@example.com", "password1", "TA1",
                new ApiBase.ApiCallback() {
                    @Override public void onSuccess(String command, JSONObject json) { signedIn.countDown(); }
                    @Override public void onError3(String command, int status, String code) { }
                });
        assertTrue(signedIn.await(10, TimeUnit.SECONDS));
        model.createAccountFromLoginId("user@example.com");
        ApplianceInfo aircon = new ApplianceInfo();
        aircon.deviceClass = "AIR_CON";
        aircon.groupCode = "1";
        aircon.objectCode = "013001";
        aircon.manufactureYear = "20";
        aircon.serialNumber = new BoxId("BOX0001");
        model.addAppliance(aircon);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toMaintenance(from, aircon);
        Intent intent = shadowOf(from).getNextStartedActivity();
        MaintenanceActivity screen = Robolectric.buildActivity(MaintenanceActivity.class, intent).setup().get();
        settle();
        assertEquals("75", ((TextView) screen.findViewById(R.id.maintenance_remain_percent)).getText().toString());
        assertEquals(75, ((MaintenancePieChart) screen.findViewById(R.id.maintenance_progress_chart)).getDispPercent(), 0);

        screen.findViewById(R.id.icon_reset).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(frame.toString(), CloudStandIn.getStatus("BOX0001", "F9")); // nothing sent before the answer
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(CloudStandIn.getStatus("BOX0001", "F9").startsWith("8000000080"));
    }
}
