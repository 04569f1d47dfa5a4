package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

/** The air purifier's consumables listed from its attachments in the cloud, and the buy link. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeActivityTest {

    @Test
    public void attachmentsAreListedAndTheBuyLinkOpensThePartsSearch() throws Exception {
        CloudSession.signIn();
        CloudStandIn.getCollection("appliances/0/attachments")
                .put(new JSONObject().put("name", "FZ-S51SF").put("type", "smellfilter").put("life_coefficient", 1.0))
                .put(new JSONObject().put("name", "FZ-D50HF").put("type", "dustfilter").put("life_coefficient", 1.0))
                .put(new JSONObject().put("name", "FZ-Y80MF").put("type", "humiditfilter").put("life_coefficient", 1.0));
        ApplianceInfo cleaner = new ApplianceInfo();
        cleaner.deviceClass = "AIR_CLEANER";
        cleaner.groupCode = "1";
        cleaner.objectCode = "013501";
        cleaner.serialNumber = new BoxId("BOX0002");
        cleaner.rawData = "0".repeat(64);
        AppModel.getInstance().addAppliance(cleaner);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toConsume(from, cleaner, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ConsumeActivity screen = Robolectric.buildActivity(ConsumeActivity.class, intent).setup().get();

        // the humidifying filter needs a humidifier the appliance's status does not report; the rest in part order
        ListView list = screen.findViewById(R.id.consume_list);
        CloudSession.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.layout(0, 0, 480, 800);
        assertEquals(screen.getString(R.string.airclean_expendables_dust),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.consume_item_kind)).getText().toString());
        assertEquals("FZ-S51SF",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.consume_item_type_name)).getText().toString());

        screen.findViewById(R.id.icon_buy).performClick();
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConsumeBuyActivity.class.getName(), buy.getComponent().getClassName());
        ConsumeBuyActivity buyScreen = Robolectric.buildActivity(ConsumeBuyActivity.class, buy).setup().get();
        buyScreen.findViewById(R.id.search_web).performClick();
        assertEquals("http://google.com/search?q=" + Uri.encode(screen.getString(R.string.sharp) + " FZ-D50HF"),
                shadowOf(buyScreen).getNextStartedActivity().getDataString());
    }
}
