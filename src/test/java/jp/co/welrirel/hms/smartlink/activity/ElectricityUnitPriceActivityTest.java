package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.BoxId;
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

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pricesAreCheckedThenSavedToTheCloud() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        JSONArray hours = new JSONArray();
        for (int h = 0; h < 24; h++) {
            hours.put(27.0);
        }
        CloudStandIn.getBox("BOX0002").put("bill", new JSONObject().put("kind", 1).put("base", 10.0).put("hour", hours));
        AppModel model = AppModel.getInstance();
        model.setSingleMode(); // as the start screen leaves it
        final CountDownLatch signedIn = new CountDownLatch(1);
        model.getPreferenceStore().requestLogin(model.getServerConfig(), "user@example.com", "password1", "TA1",
                new ApiBase.ApiCallback() {
                    @Override public void onSuccess(String command, JSONObject json) { signedIn.countDown(); }
                    @Override public void onError3(String command, int status, String code) { }
                });
        assertTrue(signedIn.await(10, TimeUnit.SECONDS));
        ApplianceInfo cleaner = new ApplianceInfo();
        cleaner.deviceClass = "AIR_CLEANER";
        cleaner.groupCode = "1";
        cleaner.objectCode = "013501";
        cleaner.serialNumber = new BoxId("BOX0002");
        model.addAppliance(cleaner);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toElectricityUnitPrice(from, cleaner);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ElectricityUnitPriceActivity screen = Robolectric.buildActivity(ElectricityUnitPriceActivity.class, intent).setup().get();
        settle();
        EditText first = screen.findViewById(R.id.priceFirst);
        assertEquals("27", first.getText().toString());

        // an empty and a malformed price are refused: nothing reaches the cloud
        first.setText("");
        screen.findViewById(R.id.btnOk).performClick();
        first.setText("abc");
        screen.findViewById(R.id.btnOk).performClick();
        settle();
        assertEquals(27.0, CloudStandIn.getBox("BOX0002").getJSONObject("bill").getJSONArray("hour").getDouble(8), 0);

        first.setText("30");
        ((EditText) screen.findViewById(R.id.priceSecond)).setText("25");
        screen.findViewById(R.id.btnOk).performClick();
        settle();
        JSONArray saved = CloudStandIn.getBox("BOX0002").getJSONObject("bill").getJSONArray("hour");
        assertEquals(24, saved.length());
        assertEquals(30.0, saved.getDouble(8), 0);
        assertEquals(25.0, saved.getDouble(12), 0);
    }
}
