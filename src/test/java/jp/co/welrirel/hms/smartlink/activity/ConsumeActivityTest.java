package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The air purifier's consumables listed from its attachments in the cloud with their remaining life, and the buy link. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeActivityTest {

    private static int life(ListView list, int row) {
        return ((ProgressBar) list.getAdapter().getView(row, null, list).findViewById(R.id.consume_item_progress)).getProgress();
    }

    @Test
    public void attachmentsAreListedWithTheirLifeAndTheBuyLinkOpensThePartsSearch() throws Exception {
        CloudSession.signIn();
        // the stand-in's purifier: its parts in the cloud, a spec whose dust and smell filters last 1000 hours, and a
        // status with 250 and 500 of them used
        ApplianceInfo cleaner = CloudSession.purifier();

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toConsume(from, cleaner, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ConsumeActivity screen = Robolectric.buildActivity(ConsumeActivity.class, intent).setup().get();

        // the humidifying filter is not listed for this model (its spec lacks the flag the screen reads); the rest in part order
        ListView list = screen.findViewById(R.id.consume_list);
        CloudSession.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.layout(0, 0, 480, 800);
        // each part's remaining life once the screen has read the status (2 s after its status command)
        CloudSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return life(list, 1) == 50;
        });
        assertEquals(75, life(list, 0));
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
