package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.hms.smartlink.ApplianceSelectDialog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;

/** Job 1: the home list; job 3: cooperation started from ApplianceSelectDialog. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceListActivityTest {

    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
    }

    /** Opens the list as the navigator does and waits until the named appliances show their state. */
    static ApplianceListActivity open(final String... names) throws Exception {
        Intent intent = ApplianceListActivity.createIntent(
                new Intent(RuntimeEnvironment.getApplication(), ApplianceListActivity.class), 1, 2);
        final ApplianceListActivity list = Robolectric.buildActivity(ApplianceListActivity.class, intent).setup().get();
        CloudSession.await(() -> {
            for (String name : names) {
                View row = CloudSession.row(list, name);
                if (row == null || "--".equals(CloudSession.state(row))) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }

    static ApplianceListActivity open() throws Exception {
        return open("AY-J22", "KI-LS50");
    }

    @Test
    public void listsTheCloudsAppliancesWithTheirStateAndOpensTheirControlScreens() throws Exception {
        ApplianceListActivity list = open();
        View airCon = CloudSession.row(list, "AY-J22");
        View airCleaner = CloudSession.row(list, "KI-LS50");
        // operation status 0x31 (off) and 0x30 (on) as the stand-in holds them
        assertEquals("Off", CloudSession.state(airCon));
        assertEquals("On", CloudSession.state(airCleaner));

        airCon.performClick();
        assertEquals(AirConControlActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        airCleaner.performClick();
        assertEquals(AirCleanerControlActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cooperationOfTwoAppliancesOfARoomIsRegisteredWithTheCloud() throws Exception {
        CloudStandIn.getBox("BOX0002").getJSONObject("appliance").getJSONObject("labelData").put("place", "Living room");
        ApplianceListActivity list = open();
        // the appliance ids the registration stored for both
        PreferenceStore.setApplianceId(list, CloudStandIn.getBox("BOX0001").getJSONObject("appliance").getInt("deviceId"), 7);
        PreferenceStore.setApplianceId(list, CloudStandIn.getBox("BOX0002").getJSONObject("appliance").getInt("deviceId"), 8);

        ((View) CloudSession.row(list, "AY-J22").getParent().getParent()).findViewById(R.id.button_cooperation).performClick();
        CloudSession.await(() -> list.getSupportFragmentManager().findFragmentByTag(ApplianceSelectDialog.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag(ApplianceSelectDialog.TAG)).getDialog();
        ListView items = dialog.getListView();
        items.performItemClick(null, 0, 0);
        items.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final JSONArray cooperations = CloudStandIn.getCollection("terminals/" + CloudSession.TERMINAL + "/cooperations");
        CloudSession.await(() -> cooperations.length() == 1);
        assertEquals("[7,8]", cooperations.getJSONObject(0).getJSONArray("appliances").toString());
        assertNotNull(cooperations.getJSONObject(0).opt("cooperation_id"));
    }
}
