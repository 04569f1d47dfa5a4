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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

/** The eco graph's expense button: the unit price entered and saved to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class EcoGraphActivityTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void theExpenseIsEnteredAndSavedFromTheEcoGraph() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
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
        cleaner.countryCode = "TH";
        cleaner.serialNumber = new BoxId("BOX0002");
        model.addAppliance(cleaner);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toEcoGraph(from, cleaner, "Bedroom");
        Intent intent = shadowOf(from).getNextStartedActivity();
        EcoGraphActivity graph = Robolectric.buildActivity(EcoGraphActivity.class, intent).setup().get();
        settle();

        graph.findViewById(R.id.btnInputElectricityRate).performClick();
        Intent next = shadowOf(graph).getNextStartedActivity();
        ElectricExpenseActivity expense = Robolectric.buildActivity(ElectricExpenseActivity.class, next).setup().get();
        settle();
        ((EditText) expense.findViewById(R.id.price_Asean)).setText("4.5");
        expense.findViewById(R.id.btnOk).performClick();
        settle();
        assertEquals(4.5, CloudStandIn.getBox("BOX0002").getJSONObject("bill").getJSONArray("hour").getDouble(12), 0);
    }
}
