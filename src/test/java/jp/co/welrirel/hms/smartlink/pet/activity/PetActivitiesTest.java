/*
 * Drives PetMainActivity and PetSettingActivity against the pet collection that CloudStandIn keeps
 * at users/U1/appliances/7/pets. setUp signs in, builds a purifier ApplianceInfo with productCode
 * 3, and stores 7 as the appliance id for product 3, the 7 used in PETS. Each test seeds or reads
 * that collection directly and waits with CloudSession.await until the screen or the cloud has
 * caught up.
 */
package jp.co.welrirel.hms.smartlink.pet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.CloudStandIn;

/** The pet list of an air purifier from the cloud, and a pet added, edited and deleted (an empty name refused). */
@RunWith(RobolectricTestRunner.class)
public class PetActivitiesTest {
    private static final String PETS = "users/U1/appliances/7/pets";
    private ApplianceInfo appliance;

    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
        appliance = new ApplianceInfo();
        appliance.productCode = 3;
        appliance.applianceName = "Purifier";
        appliance.rawData = "0".repeat(64);
        // Pairs product 3 with appliance id 7, so the screens address the same collection that
        // PETS reads.
        PreferenceStore.setApplianceId(AppModel.getInstance(), 3, 7);
    }

    private static JSONArray pets() {
        return CloudStandIn.getCollection(PETS);
    }

    private PetMainActivity openList() {
        return Robolectric.buildActivity(PetMainActivity.class, new Intent().putExtra("appliance", appliance)).setup().get();
    }

    private static PetSettingActivity open(Intent intent) {
        return Robolectric.buildActivity(PetSettingActivity.class, intent).setup().get();
    }

    @Test
    public void petListedThenEditedAndDeleted() throws Exception {
        // The pet is seeded by adding to what pets() returns, before the list screen opens and
        // asks for it.
        pets().put(new JSONObject().put("pet_id", 5).put("name", "Pochi").put("kind", "dog").put("variety", "Shiba").put("sex", "male"));
        PetMainActivity list = openList();
        ListView listView = list.findViewById(R.id.pet_list_view);
        // Waits until the adapter holds the one pet; rows are not there right after setup.
        CloudSession.await(() -> listView.getAdapter().getCount() == 1);
        // Lays out the rows so that getChildAt(0) exists.
        shadowOf(listView).populateItems();
        assertEquals("Pochi", ((TextView) listView.getChildAt(0).findViewById(R.id.list_item_name)).getText().toString());

        shadowOf(listView).performItemClick(0);
        // The detail intent started by the click opens both the edit screen and, later, the delete
        // screen.
        Intent detail = shadowOf(list).getNextStartedActivity();
        PetSettingActivity edit = open(detail);
        assertEquals("Pochi", ((EditText) edit.findViewById(R.id.edtPetName)).getText().toString());
        ((EditText) edit.findViewById(R.id.edtPetName)).setText("Hachi");
        edit.findViewById(R.id.btn_pet_save).performClick();
        CloudSession.await(() -> pets().optJSONObject(0).optString("name").equals("Hachi"));
        // pet_id stays 5, so the edit replaced the pet rather than adding a second one.
        assertEquals(5, pets().getJSONObject(0).getInt("pet_id"));

        PetSettingActivity delete = open(detail);
        shadowOf(delete).clickMenuItem(R.id.menu_delete_pet_setting);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudSession.await(() -> pets().length() == 0);
    }

    @Test
    public void emptyNameRefusedThenPetRegistered() throws Exception {
        PetMainActivity list = openList();
        // An empty collection shows pet_item_none once loading is done.
        CloudSession.await(() -> !list.isFinishing() && list.findViewById(R.id.pet_item_none).isShown());
        shadowOf(list).clickMenuItem(R.id.menu_pet_register);
        PetSettingActivity add = open(shadowOf(list).getNextStartedActivity());

        add.findViewById(R.id.btn_pet_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the refusal goes through BaseDialogActivity's message dialog (id 102); Robolectric records its id only
        assertEquals(Integer.valueOf(102), shadowOf(add).getLastShownDialogId());
        // Gives a request time to reach the collection, if one had been sent, before checking that
        // it stayed empty.
        Thread.sleep(200);
        assertEquals(0, pets().length());
        add.setBusy(false); // what closing that message does
        ((EditText) add.findViewById(R.id.edtPetName)).setText("Tama");
        add.findViewById(R.id.btn_pet_register).performClick();
        CloudSession.await(add::isFinishing); // registered: the screen closes once the cloud has answered
        assertEquals(1, pets().length());
        assertEquals("Tama", pets().getJSONObject(0).getString("name"));
        // Only the name was typed, so "dog" is the kind the form starts with.
        assertEquals("dog", pets().getJSONObject(0).getString("kind"));
    }
}
