/*
 * Seeds the purifier's box with the same price for all 24 hours, opens the unit price screen
 * through ActivityNavigator, and waits for the saved price to appear. An empty and a malformed
 * entry are then refused, with hour 8 left unchanged in the cloud. Finally two prices are entered,
 * and the test checks that hour 8 holds the first and hour 12 the second.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

/** The electricity unit prices of an appliance: entered, checked and saved to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ElectricityUnitPriceActivityTest {

    @Test
    public void pricesAreCheckedThenSavedToTheCloud() throws Exception {
        CloudSession.signIn();
        JSONArray hours = new JSONArray();
        // All 24 hours start equal, so any hour read before a save shows 27.0.
        for (int h = 0; h < 24; h++) {
            hours.put(27.0);
        }
        CloudStandIn.getBox("BOX0002").put("bill", new JSONObject().put("kind", 1).put("base", 10.0).put("hour", hours));
        AppModel model = AppModel.getInstance();
        ApplianceInfo cleaner = CloudSession.purifier();
        model.addAppliance(cleaner);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toElectricityUnitPrice(from, cleaner);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ElectricityUnitPriceActivity screen = Robolectric.buildActivity(ElectricityUnitPriceActivity.class, intent).setup().get();
        EditText first = screen.findViewById(R.id.priceFirst);
        // The screen shows 27.0 as "27"; until it does, the saved prices have not been read.
        CloudSession.await(() -> "27".equals(first.getText().toString()));

        // an empty and a malformed price are refused: nothing reaches the cloud
        first.setText("");
        screen.findViewById(R.id.btnOk).performClick();
        first.setText("abc");
        screen.findViewById(R.id.btnOk).performClick();
        // A refused price sends nothing, so there is no change to await; a fixed wait stands in
        // for one.
        Thread.sleep(1000); // as long as a sent price takes to reach the cloud
        assertEquals(27.0, CloudStandIn.getBox("BOX0002").getJSONObject("bill").getJSONArray("hour").getDouble(8), 0);

        first.setText("30");
        ((EditText) screen.findViewById(R.id.priceSecond)).setText("25");
        screen.findViewById(R.id.btnOk).performClick();
        CloudSession.await(() -> CloudStandIn.getBox("BOX0002").optJSONObject("bill").optJSONArray("hour").optDouble(8) == 30.0);
        JSONArray saved = CloudStandIn.getBox("BOX0002").getJSONObject("bill").getJSONArray("hour");
        assertEquals(24, saved.length());
        assertEquals(30.0, saved.getDouble(8), 0);
        assertEquals(25.0, saved.getDouble(12), 0);
    }
}
