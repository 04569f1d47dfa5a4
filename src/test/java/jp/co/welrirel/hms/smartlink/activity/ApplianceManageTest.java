/*
 * Drives the appliance list's long-press menu into the info, modify, delete and unpair screens,
 * and checks each result both in CloudStandIn's boxes and in a freshly opened list. Every test
 * starts from setUp's sign-in and list. openFromMenu is the shared path: long-press a row, pick a
 * menu item, then build the screen from the intent the list started. Cloud answers come on other
 * threads, so checks wait through CloudSession.await, which idles the main looper between polls.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import standin.AdapterStandIn;
import standin.CloudStandIn;

/** An appliance's info, modify its name and room; delete it and remove a user from it (unpair). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ApplianceManageTest {
    /**
     * Replaced by the info test after it sets the network state, so that its list is built with
     * Wi-Fi connected.
     */
    private ApplianceListActivity list;

    @Before
    public void setUp() throws Exception {
        // Must run before the list opens: signIn resets CloudStandIn, so each test sees the same
        // seeded boxes, and the list reads them.
        CloudSession.signIn();
        list = ApplianceListActivityTest.open();
    }

    /** Opens a screen from an appliance's long-press menu in the list. */
    private <T extends Activity> T openFromMenu(String appliance, int item, Class<T> screen) {
        // row returns null when no row shows that exact name, so the appliance must be listed
        // under it before this call.
        CloudSession.row(list, appliance).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item looked up by id, in place of a tap on
        // the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // getNextStartedActivity takes the intent the list started, and setup runs the screen
        // through create, start and resume.
        return Robolectric.buildActivity(screen, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void infoShowsModelMacAddressAndTheAdaptersFirmwareVersion() throws Exception {
        // the cloud holds its node as registration stores it: the MAC address of its adapter, the adapter stand-in's first
        AdapterStandIn.start();
        // The firmware version is set before the list reopens, so the screen has "2.1.0" to find.
        AdapterStandIn.reset().version = "2.1.0";
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        list = ApplianceListActivityTest.open();

        final ApplianceInfoActivity info = openFromMenu("AY-J22", R.id.menu_appliance_info, ApplianceInfoActivity.class);
        final TextView firmware = info.findViewById(R.id.wirelessModule);
        CloudSession.await(() -> "2.1.0".equals(firmware.getText().toString())); // found on the LAN
        assertEquals("AY-J22", ((TextView) info.findViewById(R.id.productCode)).getText().toString());
        assertEquals("00-11-22-33-44-55", ((TextView) info.findViewById(R.id.macAddress)).getText().toString());
        // the search must not run on into the next test
        CloudSession.await(() -> !ReflectionHelpers.<Boolean>getField(info, "detecting"));
    }

    /**
     * Modify: a new name and room; the appliance leaves the cooperation it had in its old room, and the list still shows
     * the time of its last report.
     */
    @Test
    public void modifiedNameAndRoomAreSentToTheCloudAndListed() throws Exception {
        SimpleDateFormat cloud = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        cloud.setTimeZone(TimeZone.getTimeZone(CloudStandIn.getBox("BOX0001").getString("timezone")));
        Date reported = cloud.parse(CloudStandIn.getBox("BOX0001").getJSONObject("appliance").getString("propertyUpdatedAt"));
        PreferenceStore.setApplianceId(list, CloudStandIn.getBox("BOX0001").getJSONObject("appliance").getInt("deviceId"), 7);
        JSONArray cooperations = CloudStandIn.getCollection("terminals/" + CloudSession.TERMINAL + "/cooperations");
        cooperations.put(new JSONObject().put("cooperation_id", 9).put("appliances", new JSONArray().put(7).put(8)));
        ApplianceModifyActivity modify = openFromMenu("AY-J22", R.id.menu_appliance_modify, ApplianceModifyActivity.class);
        ((EditText) modify.findViewById(R.id.edtDeviceName)).setText("Bedroom AC");
        modify.findViewById(R.id.btnPlace).performClick();
        ListView rooms = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        modify.findViewById(R.id.btnDecide).performClick();
        // OK on the confirmation dialog that Decide opens; nothing is sent without it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        final JSONObject label = CloudStandIn.getBox("BOX0001").getJSONObject("appliance").getJSONObject("labelData");
        // The name is awaited first because the save is asynchronous; the place is checked after
        // it.
        CloudSession.await(() -> "Bedroom AC".equals(label.optString("name")));
        assertEquals("Bedroom", label.getString("place"));
        assertEquals(0, cooperations.length());
        final ApplianceListActivity again = ApplianceListActivityTest.open("Bedroom AC");
        // The reopened list must no longer show the old name.
        assertNull(CloudSession.row(again, "AY-J22"));
        assertEquals(again.getString(R.string.home_update_time, new SimpleDateFormat("HH:mm").format(reported)),
                ((TextView) CloudSession.row(again, "Bedroom AC").findViewById(R.id.updated_time)).getText().toString());
    }

    @Test
    public void deletedApplianceLeavesTheCloudAndTheList() throws Exception {
        ApplianceDeleteActivity delete = openFromMenu("AY-J22", R.id.menu_appliance_delete, ApplianceDeleteActivity.class);
        delete.findViewById(R.id.btnNext).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.check_delete_agree)).setChecked(true);
        confirm.findViewById(R.id.btnOK).performClick();

        // The whole box leaves the cloud, so getBox then returns null.
        CloudSession.await(() -> CloudStandIn.getBox("BOX0001") == null);
        // Opened by another appliance's name, since the deleted one can no longer appear.
        final ApplianceListActivity again = ApplianceListActivityTest.open("KI-LS50");
        assertNull(CloudSession.row(again, "AY-J22"));
    }

    @Test
    public void unpairedUserLeavesTheAppliance() throws Exception {
        // the phones paired with this appliance: the seed's phone alone, not the signed-in one
        final UnpairingActivity unpair = openFromMenu("KI-LS50", R.id.menu_unpairing, UnpairingActivity.class);
        final ViewGroup users = unpair.findViewById(R.id.list);
        // The first user row becomes visible only once the pairing list has come from the cloud.
        CloudSession.await(() -> users.getChildAt(0).getVisibility() == View.VISIBLE);
        // Each row's first child holds a checkbox at index 0 and the user's name at index 1.
        ViewGroup first = (ViewGroup) ((ViewGroup) users.getChildAt(0)).getChildAt(0);
        assertEquals("Taro's phone", ((TextView) first.getChildAt(1)).getText().toString());
        // The second row stays hidden: only one paired user is listed.
        assertEquals(View.GONE, users.getChildAt(1).getVisibility());
        ((CheckBox) first.getChildAt(0)).setChecked(true);
        unpair.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        // the screen tells it is done, and its OK goes back to the list
        CloudSession.await(() -> CloudStandIn.getBox("BOX0002").optJSONArray("pairing").length() == 0
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // Unpairing removes the user only; the box itself stays in the cloud.
        assertNotNull(CloudStandIn.getBox("BOX0002"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the list screen asynchronously, so peekNextStartedActivity is
        // polled without consuming the intent.
        CloudSession.await(() -> shadowOf(unpair).peekNextStartedActivity() != null);
        assertEquals(ApplianceListActivity.class.getName(),
                shadowOf(unpair).getNextStartedActivity().getComponent().getClassName());
        // After unpairing, the appliance no longer appears in the list.
        assertNull(CloudSession.row(ApplianceListActivityTest.open("AY-J22"), "KI-LS50"));
    }
}
