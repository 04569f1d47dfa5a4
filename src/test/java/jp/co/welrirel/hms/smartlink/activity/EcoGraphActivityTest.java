package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

/** The eco graph's expense button: the unit price entered and saved to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class EcoGraphActivityTest {

    @Test
    public void theExpenseIsEnteredAndSavedFromTheEcoGraph() throws Exception {
        CloudSession.signIn();
        AppModel model = AppModel.getInstance();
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

        graph.findViewById(R.id.btnInputElectricityRate).performClick();
        Intent next = shadowOf(graph).getNextStartedActivity();
        ElectricExpenseActivity expense = Robolectric.buildActivity(ElectricExpenseActivity.class, next).setup().get();
        ((EditText) expense.findViewById(R.id.price_Asean)).setText("4.5");
        expense.findViewById(R.id.btnOk).performClick();
        CloudSession.await(() -> CloudStandIn.getBox("BOX0002").optJSONObject("bill").optJSONArray("hour").optDouble(12) == 4.5);
    }
}
