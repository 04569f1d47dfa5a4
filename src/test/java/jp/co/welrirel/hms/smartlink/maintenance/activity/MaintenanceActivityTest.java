package jp.co.welrirel.hms.smartlink.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.maintenance.view.MaintenancePieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

/** The air conditioner's filter: its remaining life from the cloud as text and pie chart, and a confirmed reset. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    /** Lets the screen's clock run too: it asks for a command's result 2 s after sending it, then reads the appliance. */
    private static boolean shown(TextView view, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return text.equals(view.getText().toString());
    }

    @Test
    public void filterLifeShownAndAConfirmedResetSentAndShown() throws Exception {
        CloudSession.signIn();
        // the stand-in's air conditioner: its filter in the cloud, and a status whose filter lasts 1000 hours
        // (F9 data bytes 43-44), 250 of them used (45-46)
        ApplianceInfo aircon = CloudSession.appliance("BOX0001");
        String frame = CloudStandIn.getStatus("BOX0001", "F9");

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toMaintenance(from, aircon);
        Intent intent = shadowOf(from).getNextStartedActivity();
        MaintenanceActivity screen = Robolectric.buildActivity(MaintenanceActivity.class, intent).setup().get();
        TextView remain = screen.findViewById(R.id.maintenance_remain_percent);
        MaintenancePieChart chart = screen.findViewById(R.id.maintenance_progress_chart);
        CloudSession.await(() -> shown(remain, "75"));
        assertEquals(75, chart.getDispPercent(), 0);

        screen.findViewById(R.id.icon_reset).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(frame, CloudStandIn.getStatus("BOX0001", "F9")); // nothing sent before the answer
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudSession.await(() -> shown(remain, "100"));
        assertEquals(100, chart.getDispPercent(), 0);
        assertEquals("03E80000", CloudStandIn.getStatus("BOX0001", "F9").substring(86, 94));
    }
}
