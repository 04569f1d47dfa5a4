package jp.co.welrirel.hms.smartlink.graph.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

/** The appliance graph: a day of logged frames from the cloud as chart points, and moving between days and pages. */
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

    /** The graph screen of the stand-in's appliance in the box, opened on the given page as the control screen opens it, after the cloud's first answer. */
    private static ApplianceGraphActivity open(String boxId, int page) throws Exception {
        CloudSession.signIn();
        // the stand-in's appliance as the list hands it on; the screen's days run in its box's zone (deviceName)
        ApplianceInfo appliance = CloudSession.appliance(boxId);
        AppModel.getInstance().setSelectedAppliance(appliance);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toApplianceGraph(from, appliance, page);
        ApplianceGraphActivity graph = Robolectric.buildActivity(ApplianceGraphActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return graph;
    }

    @Test
    public void everyPageHasTheCloudsDayOnItsScaleAndThePreviousDayToo() throws Exception {
        ApplianceGraphActivity graph = open("BOX0002", 4);

        // the temperature and humidity page: both lines of today so far
        ViewPager pager = graph.findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(2, findChart(pager, 4).getData().getDataSetCount());

        TextView day = graph.findViewById(R.id.text_day);
        graph.findViewById(R.id.btn_day_back).performClick();
        settle();
        Calendar yesterday = Calendar.getInstance(boxZone());
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(new SimpleDateFormat(graph.getString(R.string.graph_date_format)).format(yesterday.getTime()),
                day.getText().toString());
        assertEquals(View.VISIBLE, graph.findViewById(R.id.btn_day_next).getVisibility());
        assertEquals(1425f, findChart(pager, 4).getData().getXMax(), 0f); // up to its last quarter hour

        // cleanliness, PM2.5, odour and dust: that day on each page's own scale, not all at its floor
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            settle();
            LineChart chart = findChart(pager, page);
            float max = chart.getData().getYMax(YAxis.AxisDependency.LEFT);
            assertTrue(page + ": " + max, max > 0 && max <= chart.getAxisLeft().getAxisMaximum());
        }
        assertTrue(powerByTheHour(graph) > 0);
    }

    @Test
    public void airConditionersDayAndItsPowerByTheHour() throws Exception {
        ApplianceGraphActivity graph = open("BOX0001", 0);
        assertTrue(findChart(graph.findViewById(R.id.pager), 0).getData().getEntryCount() > 0);
        assertTrue(powerByTheHour(graph) > 0);
    }

    /** the largest bar of the consumption chart under the pages */
    private static float powerByTheHour(ApplianceGraphActivity graph) {
        BarChart bars = graph.findViewById(R.id.bar_chart);
        return bars.getData().getYMax(YAxis.AxisDependency.LEFT);
    }

    /** the time zone of the purifier's box, in which the graph's days run */
    private static TimeZone boxZone() throws Exception {
        return TimeZone.getTimeZone(CloudStandIn.getBox("BOX0002").getString("timezone"));
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** the chart on the page shown at the given position */
    private static LineChart findChart(ViewPager pager, int position) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return page.getView().findViewById(R.id.line_chart);
    }

    @Test
    public void loggedDustBecomesOneCleanlinessPointPerQuarterHour() throws Exception {
        ApplianceGraphActivity graph = open("BOX0002", 0); // the cloud's own answer for the day comes first

        Calendar today = Calendar.getInstance(boxZone());
        JSONArray logs = new JSONArray()
                .put(log(today, 0, 5, "F2", 18, "1A"))     // dust 26 -> level 2, slot 0
                .put(log(today, 10, 5, "F2", 18, "05"))    // dust 5 -> level 1, slot 40
                .put(log(today, 10, 10, "F2", 18, "4B"));  // dust 75 -> level 3, same slot: the larger stays
        graph.onSuccess("logs", new JSONObject().put("logs", logs));
        settle();

        LineData data = findChart(graph.findViewById(R.id.pager), 0).getData();
        assertEquals(2, data.getDataSetByIndex(0).getEntryCount());
        Entry first = data.getDataSetByIndex(0).getEntryForIndex(0);
        Entry second = data.getDataSetByIndex(0).getEntryForIndex(1);
        assertEquals(0f, first.getX(), 0f);
        assertEquals(2f, first.getY(), 0f);
        assertEquals(600f, second.getX(), 0f);
        assertEquals(3f, second.getY(), 0f);
    }
}
