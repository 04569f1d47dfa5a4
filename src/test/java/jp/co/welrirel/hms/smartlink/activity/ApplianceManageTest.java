package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;

import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.CloudStandIn;

/** Job 3: modify an appliance's name; job 4: delete it and remove a user from it (unpair). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ApplianceManageTest {
    private ApplianceListActivity list;

    @Before
    public void setUp() throws Exception {
        CloudSession.signIn();
        list = ApplianceListActivityTest.open();
    }

    /** Opens a screen from an appliance's long-press menu in the list. */
    private <T extends Activity> T openFromMenu(String appliance, int item, Class<T> screen) {
        CloudSession.row(list, appliance).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return Robolectric.buildActivity(screen, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void modifiedNameIsSentToTheCloudAndListed() throws Exception {
        ApplianceModifyActivity modify = openFromMenu("AY-J22", R.id.menu_appliance_modify, ApplianceModifyActivity.class);
        ((EditText) modify.findViewById(R.id.edtDeviceName)).setText("Bedroom AC");
        modify.findViewById(R.id.btnDecide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        CloudSession.await(() -> "Bedroom AC".equals(CloudStandIn.getBox("BOX0001").optJSONObject("appliance")
                .optJSONObject("labelData").optString("name")));
        final ApplianceListActivity again = ApplianceListActivityTest.open("Bedroom AC");
        assertNull(CloudSession.row(again, "AY-J22"));
    }

    @Test
    public void deletedApplianceLeavesTheCloudAndTheList() throws Exception {
        ApplianceDeleteActivity delete = openFromMenu("AY-J22", R.id.menu_appliance_delete, ApplianceDeleteActivity.class);
        delete.findViewById(R.id.btnNext).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.check_delete_agree)).setChecked(true);
        confirm.findViewById(R.id.btnOK).performClick();

        CloudSession.await(() -> CloudStandIn.getBox("BOX0001") == null);
        final ApplianceListActivity again = ApplianceListActivityTest.open("KI-LS50");
        assertNull(CloudSession.row(again, "AY-J22"));
    }

    @Test
    public void unpairedUserLeavesTheAppliance() throws Exception {
        CloudStandIn.getBox("BOX0002").getJSONArray("pairing").put(CloudSession.TERMINAL);
        final UnpairingActivity unpair = openFromMenu("KI-LS50", R.id.menu_unpairing, UnpairingActivity.class);
        final ViewGroup users = unpair.findViewById(R.id.list);
        CloudSession.await(() -> users.getChildAt(0).getVisibility() == View.VISIBLE);
        ((CheckBox) ((ViewGroup) ((ViewGroup) users.getChildAt(0)).getChildAt(0)).getChildAt(0)).setChecked(true);
        unpair.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        // the screen tells it is done, and its OK goes back to the list
        CloudSession.await(() -> CloudStandIn.getBox("BOX0002").optJSONArray("pairing").length() == 0
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(CloudStandIn.getBox("BOX0002"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudSession.await(() -> shadowOf(unpair).peekNextStartedActivity() != null);
        assertEquals(ApplianceListActivity.class.getName(),
                shadowOf(unpair).getNextStartedActivity().getComponent().getClassName());
    }
}
