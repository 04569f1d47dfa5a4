package jp.co.welrirel.hms.smartlink.graph.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

/** The air purifier's day graph built from the logged frames of one day. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceGraphActivityTest {

    private static JSONObject log(Calendar day, int hour, int minute, String epc, int offset, String value) throws Exception {
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("datetime", f.format(at.getTime())).put("segments",
                new JSONArray().put(new JSONObject().put("epc", epc).put("offset", offset).put("value", value)));
    }

    @Test
    public void logsOfTheDayBecomeCleanlinessAndTemperaturePoints() throws Exception {
        CloudStandIn.start();
        ApplianceInfo cleaner = new ApplianceInfo();
        cleaner.deviceClass = "AIR_CLEANER";
        cleaner.deviceName = "UTC";
        cleaner.rawData = "0".repeat(64);
        AppModel.getInstance().setCurrentAccount(new AccountInfo());
        AppModel.getInstance().setSelectedAppliance(cleaner);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toApplianceGraph(from, cleaner, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ApplianceGraphActivity graph = Robolectric.buildActivity(ApplianceGraphActivity.class, intent).setup().get();

        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        JSONArray logs = new JSONArray()
                .put(log(today, 0, 5, "F2", 18, "1A"))     // dust 26 -> level 2, slot 0
                .put(log(today, 10, 5, "F2", 18, "05"))    // dust 5 -> level 1, slot 40
                .put(log(today, 10, 10, "F2", 18, "4B"))   // dust 75 -> level 3, same slot: the larger stays
                .put(log(today, 10, 5, "F1", 4, "2D"));    // 45 degrees: clamped to 40
        graph.onSuccess("logs", new JSONObject().put("logs", logs));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        ViewPager pager = graph.findViewById(R.id.pager);
        View page = pager.getChildAt(0);
        LineChart clean = page.findViewById(R.id.line_chart);
        LineData data = clean.getData();
        assertEquals(2, data.getDataSetByIndex(0).getEntryCount());
        Entry first = data.getDataSetByIndex(0).getEntryForIndex(0);
        Entry second = data.getDataSetByIndex(0).getEntryForIndex(1);
        assertEquals(0f, first.getX(), 0f);
        assertEquals(2f, first.getY(), 0f);
        assertEquals(600f, second.getX(), 0f);
        assertEquals(3f, second.getY(), 0f);
    }
}
