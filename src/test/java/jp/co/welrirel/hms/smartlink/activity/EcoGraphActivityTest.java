package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudStandIn;

/** The eco graph: today's and this month's cost shown, each period's figures handed to the page, the expense entered and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ManagedDialogShadow.class)
public class EcoGraphActivityTest {

    /** The page's last call: it must be the given graph function; the quoted list at the given place, split. */
    private static String[] handed(WebView page, String function, int quoted) {
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:" + function + "("));
        return url.split("'")[quoted * 2 - 1].split(",");
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void costShownByPeriodAndTheExpenseEnteredAndSaved() throws Exception {
        CloudSession.signIn();
        ApplianceInfo cleaner = CloudSession.purifier(); // of Thailand, as its feature frame in the cloud says
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toEcoGraph(from, cleaner, "Bedroom");
        ActivityController<EcoGraphActivity> controller =
                Robolectric.buildActivity(EcoGraphActivity.class, shadowOf(from).getNextStartedActivity()).create();
        WebView page = controller.get().findViewById(R.id.eco_graph_webView);
        // Robolectric's WebView provider drops the bounds that the layout pass gives the view: set them as a device's does
        page.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            v.setLeft(left);
            v.setTop(top);
            v.setRight(right);
            v.setBottom(bottom);
        });
        EcoGraphActivity graph = controller.start().postCreate(null).resume().visible().get();
        // Robolectric loads no page: the app's client hears that it has loaded, as from the WebView
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        // this month by day, at the size the layout gave the page (411 x 590 dp, in 5 dp steps); today's cost is today's bar
        CloudSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the graph is drawn 0.5 s after the figures come
            return shadowOf(page).getLastLoadedUrl().startsWith("javascript:");
        });
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:monthGraph(410,590,"));
        Calendar now = Calendar.getInstance();
        String[] days = handed(page, "monthGraph", 1);
        assertEquals("THB " + (int) Double.parseDouble(days[now.get(Calendar.DATE)]),
                ((TextView) graph.findViewById(R.id.todayPrice)).getText().toString());
        assertFalse(graph.findViewById(R.id.btnMonth).isEnabled());

        // the year: last year's and this year's months; this month's cost is this month's bar
        long t = SystemClock.uptimeMillis();
        graph.findViewById(R.id.btnYear).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(13, handed(page, "yearGraph", 1).length);
        String[] thisYear = handed(page, "yearGraph", 2);
        assertEquals("THB " + (int) Double.parseDouble(thisYear[now.get(Calendar.MONTH) + 1]),
                ((TextView) graph.findViewById(R.id.thisMonthPrice)).getText().toString());
        assertTrue(graph.findViewById(R.id.btnMonth).isEnabled());

        // the expense: a malformed price cannot be typed, an empty or zero one is refused, a price is saved
        graph.findViewById(R.id.btnInputElectricityRate).performClick();
        ElectricExpenseActivity expense = Robolectric.buildActivity(ElectricExpenseActivity.class,
                shadowOf(graph).getNextStartedActivity()).setup().get();
        CloudSession.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the saved price is read first
        EditText price = expense.findViewById(R.id.price_Asean);
        price.setText("abc");
        expense.findViewById(R.id.btnOk).performClick();
        assertEquals(expense.getString(R.string.error_not_input_unit_price), message());
        price.setText("0");
        expense.findViewById(R.id.btnOk).performClick();
        assertEquals(expense.getString(R.string.error_input_format), message());
        price.setText("4.5");
        expense.findViewById(R.id.btnOk).performClick();
        CloudSession.await(() -> CloudStandIn.getBox("BOX0002").optJSONObject("bill").optJSONArray("hour").optDouble(12) == 4.5);

        // the cost follows the saved price: this month's days asked again are 4.5 / 3.96 of the ones before
        graph.requestEcoGraphData();
        int today = now.get(Calendar.DATE);
        CloudSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(page).getLastLoadedUrl().startsWith("javascript:monthGraph(")
                    && !handed(page, "monthGraph", 1)[today].equals(days[today]);
        });
        assertEquals(Double.parseDouble(days[today]) * 4.5 / 3.96, Double.parseDouble(handed(page, "monthGraph", 1)[today]), 1.5);
    }
}
