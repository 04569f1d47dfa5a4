/*
 * Home screen: lists the signed-in user's appliances from the cloud's box list, one card per room,
 * with each appliance's name and power state (read from the cloud's device status), and opens an appliance's control screen through
 * ActivityNavigator.toApplianceControl. The drawer reaches adding an appliance, the firmware update
 * list, the account, help and the application information; the options menu reloads the list and
 * opens the notification list; a long press on an appliance offers its information, modification,
 * maintenance, eco graph, unpairing and deletion screens. The cooperation button of a room opens
 * ApplianceSelectDialog, which calls startCooperation with the chosen appliance ids. Opened from a
 * notification, the list goes on to the notified appliance's control screen.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.ApplianceSelectDialog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.Appliance;
import jp.co.welrirel.hms.smartlink.api.BoxInfo;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;

public class ApplianceListActivity extends BaseDialogActivity implements ApiBase.ApiCallback,
        ApplianceApi.ResponseCallback, NavigationView.OnNavigationItemSelectedListener {

    public static final String ACTION_APPLIANCE_LIST = AppModel.PACKAGE_NAME + ".APPLIANCE_LIST";

    private Handler handler;

    /**
     * Fills the given intent in place with the list action and the two extras and returns that
     * same object, so a caller can build an intent and start it in one expression.
     */
    public static Intent createIntent(Intent intent, int modeList, int moveType) {
        intent.setAction(ACTION_APPLIANCE_LIST);
        intent.putExtra("modeList", modeList);
        intent.putExtra("moveType", moveType);
        return intent;
    }

    /**
     * Turns the cloud's boxes into one ApplianceInfo per appliance of a box, added to into (a new
     * list when null).
     */
    public static ArrayList<ApplianceInfo> toApplianceList(Context context, ArrayList<BoxInfo> boxList,
            ArrayList<ApplianceInfo> into) {
        // Passing an existing list appends to it; null makes a fresh list, which is how onSuccess
        // calls it. A null boxList or a box whose appliances field is null throws here, while a
        // box with an empty appliance list adds nothing.
        ArrayList<ApplianceInfo> list = into != null ? into : new ArrayList<ApplianceInfo>();
        for (BoxInfo box : boxList) {
            for (Appliance a : box.appliances) {
                ApplianceInfo info = new ApplianceInfo();
                // The box id becomes the serial number of every appliance in that box, so
                // appliances sharing a box share this value, which loadState passes first to
                // fetchDeviceStatus.
                info.serialNumber = box.box;
                info.manufacturer = a.getMaker();
                info.series = a.getSeries();
                info.modelCode = a.getModel();
                info.groupCode = a.getEchonetNode();
                info.objectCode = a.getEchonetObject();
                info.echonetAttr = a.getEchonetAttr();
                info.echonetProperty = a.getEchonetProperty();
                info.productCode = a.getDeviceId();
                info.deviceClass = a.getLabelPartA();
                info.applianceName = a.getLabelPartC();
                info.deviceName = box.timezone;
                info.category = a.getLabelPartD();
                info.subCategory = a.getLabelPartE();
                info.zipCode = a.getLabelPartF();
                // The calendar is built in the box's own timezone; the card later shows it as the
                // updated time.
                info.manufactureDate = a.getPropertyUpdatedCalendar(box.timezone);
                info.timezone = box.timezone;
                // These derived setters run after every field above is assigned, so any of them
                // that reads those fields sees final values.
                info.setSupported(AppUtils.isAirDevice(info.deviceClass));
                info.setModelCodeFromAttr();
                info.setCountryCodeFromProperty();
                info.setManufactureYearFromProperty();
                list.add(info);
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the base class is redirecting to the splash screen, setup stops before the layout
        // or handler exists; onResume makes the same check so no load starts on a half-built
        // screen.
        if (isRedirectingToSplash()) return;
        // Created here on the main thread, so each Runnable the API callbacks post to it runs on
        // the main thread and may touch views.
        handler = new Handler();
        setContentView(R.layout.activity_room_appliance_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.navigationView)).setNavigationItemSelectedListener(this);
        ActivityNavigator.getInstance().setApplianceListActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // reached again from a notification (single top): its extras are read on the next load
        super.onNewIntent(intent);
        // openNotifiedAppliance reads getIntent after the load that the following onResume starts;
        // without replacing it, the extras of the earlier launch would be read instead of the new
        // notification's.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRedirectingToSplash()) return;
        // The list is fetched on every resume, so coming back from an add, modify or delete screen
        // redraws from a new box list.
        loadAppliances();
    }

    private void loadAppliances() {
        showProgress(getString(R.string.progress_loading));
        AppModel model = AppModel.getInstance();
        // The answer comes back through this activity's onSuccess, under the api name
        // setting/boxInfo, or through onError; both dismiss the progress shown above.
        model.getSmartLinkApi().fetchBoxList(model.getAppSecret(), null, this);
    }

    @Override
    public void onSuccess(final String api, final JSONObject body) {
        // Whatever thread the callback runs on, posting moves the view work onto the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // The api name tells the two requests apart: the box list from loadAppliances and
                // the registration from startCooperation.
                if ("setting/boxInfo".equals(api)) {
                    try {
                        ArrayList<BoxInfo> boxes = SmartLinkApi.parseBoxList(body);
                        // Both forms are stored in the model before drawing, and showAppliances
                        // and openNotifiedAppliance read the model's list, so the cards and the
                        // notification lookup use the same new data.
                        AppModel.getInstance().replaceApplianceInfoList(boxes);
                        AppModel.getInstance().replaceApplianceList(toApplianceList(ApplianceListActivity.this, boxes, null));
                        showAppliances(AppModel.getInstance().getApplianceList());
                        openNotifiedAppliance();
                    } catch (JSONException e) {
                        // Parsing runs first, so a malformed body leaves the model and the cards
                        // from the previous load as they were.
                        showSimpleMessage(getString(R.string.error_system));
                    }
                } else if ("cooperations".equals(api)) {
                    showSimpleMessage(getString(R.string.cooperation_started));
                }
            }
        });
    }

    @Override
    public void onError(final String api, final int status, final String code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // Every failed request, box list or cooperation alike, gets the same cloud error
                // message; api, status and code are not shown.
                showSimpleMessage(getString(R.string.error_cloud));
            }
        });
    }

    /** Opened from a notification: goes on to the notified appliance's control screen with its parameters. */
    private void openNotifiedAppliance() {
        Intent intent = getIntent();
        // The flag is removed from the same intent object getIntent keeps returning, so a later
        // reload on resume does not open the control screen a second time.
        if (!intent.getBooleanExtra("extra_launch_from_notif", false)) return;
        intent.removeExtra("extra_launch_from_notif");
        // A missing id reads as 0; if no listed appliance's stored id matches, the method ends
        // without navigating.
        int applianceId = intent.getIntExtra("extra_applianceid_from_notif", 0);
        for (ApplianceInfo info : AppModel.getInstance().getApplianceList()) {
            // The stored id is looked up by productCode, and the first appliance that matches is
            // opened.
            if (PreferenceStore.getApplianceId(this, info.productCode) == applianceId) {
                AppModel.getInstance().setSelectedAppliance(info);
                // Unlike a tap on a card, this passes true as the fifth flag, plus the target
                // screen name and the notification parameters carried by the intent.
                ActivityNavigator.getInstance().toApplianceControl(this, info, false, false, true,
                        intent.getStringExtra("extra_to_activity_from_notif"),
                        (NotificationButton.NotificationParams) intent.getParcelableExtra("extra_notification_params"));
                return;
            }
        }
    }

    private void showAppliances(List<ApplianceInfo> appliances) {
        LinearLayout roomList = (LinearLayout) findViewById(R.id.room_list);
        // Clearing first keeps a reload from stacking a second copy of every room below the first.
        roomList.removeAllViews();
        // The LinkedHashMap keeps rooms in the order their first appliance appears: categories A,
        // B, A give two cards, A holding two appliances, then B.
        Map<String, ArrayList<ApplianceInfo>> rooms = new LinkedHashMap<>();
        for (ApplianceInfo info : appliances) {
            if (!rooms.containsKey(info.category)) rooms.put(info.category, new ArrayList<ApplianceInfo>());
            rooms.get(info.category).add(info);
        }
        for (Map.Entry<String, ArrayList<ApplianceInfo>> room : rooms.entrySet()) {
            // Final so the cooperation button's listener captures only this room's appliances,
            // which are all the dialog offers.
            final ArrayList<ApplianceInfo> roomAppliances = room.getValue();
            View roomView = getLayoutInflater().inflate(R.layout.room_list_room, roomList, false);
            ((TextView) roomView.findViewById(R.id.room_name)).setText(room.getKey());
            roomView.findViewById(R.id.button_cooperation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplianceSelectDialog.newInstance(roomAppliances).show(getSupportFragmentManager(), ApplianceSelectDialog.TAG);
                }
            });
            ViewGroup applianceList = (ViewGroup) roomView.findViewById(R.id.applince_list);
            for (ApplianceInfo info : roomAppliances) {
                applianceList.addView(createApplianceView(applianceList, info));
            }
            roomList.addView(roomView);
        }
    }

    private View createApplianceView(ViewGroup parent, final ApplianceInfo info) {
        // Only the deviceClass AIR_CON gets the air conditioner layout; any other class, null
        // included, gets the air cleaner one.
        View view = getLayoutInflater().inflate("AIR_CON".equals(info.deviceClass)
                ? R.layout.room_list_item_aircon : R.layout.room_list_item_airclean, parent, false);
        ((TextView) view.findViewById(R.id.appliance_name)).setText(info.applianceName);
        // Each card sends its own status request, so n appliances mean n requests after the box
        // list. The updated time below is formatted by SimpleDateFormat in the device's default
        // time zone, not the calendar's, and shows --:-- when there is no calendar.
        loadState(info, (TextView) view.findViewById(R.id.temperature_setting));
        ((TextView) view.findViewById(R.id.updated_time)).setText(getString(R.string.home_update_time,
                info.manufactureDate == null ? "--:--" : new SimpleDateFormat("HH:mm").format(info.manufactureDate.getTime())));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model's selection is set before navigating, as in openNotifiedAppliance and
                // onApplianceItemSelected.
                AppModel.getInstance().setSelectedAppliance(info);
                ActivityNavigator.getInstance().toApplianceControl(ApplianceListActivity.this, info, false, false, false, "", null);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popup = new PopupMenu(ApplianceListActivity.this, v);
                popup.inflate(R.menu.menu_appliance_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onApplianceItemSelected(item.getItemId(), info);
                    }
                });
                popup.show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return view;
    }

    /** Shows the appliance's operation status (EPC 80: 30 on, 31 off) as the cloud reports it. */
    private void loadState(final ApplianceInfo info, final TextView stateText) {
        // The text starts as unknown and keeps that value if the request fails, as onError below
        // changes nothing.
        stateText.setText(R.string.state_unknown);
        final AppModel model = AppModel.getInstance();
        model.getDeviceApi().fetchDeviceStatus(info.serialNumber, model.getAppSecret(), info.groupCode,
                info.objectCode, new ApiBase.ApiCallback() {
            @Override
            public void onSuccess(String api, final JSONObject body) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing deviceStatus object, a missing 80 property or an
                            // unreadable code all land in the catch and show unknown.
                            DeviceApi.DeviceStatus status = model.getDeviceApi().createDeviceStatus();
                            status.readJson(body.getJSONObject("deviceStatus"));
                            // Only code 30 shows on; any other readable code, 31 or something
                            // else, shows off.
                            stateText.setText("30".equals(status.properties.get("80").getCodeOrThrow())
                                    ? R.string.state_on : R.string.state_off);
                        } catch (Exception e) {
                            stateText.setText(R.string.state_unknown);
                        }
                    }
                });
            }

            @Override
            public void onError(String api, int status, String code) {
            }
        });
    }

    boolean onApplianceItemSelected(int itemId, ApplianceInfo info) {
        ActivityNavigator navigator = ActivityNavigator.getInstance();
        // The appliance becomes the selected one before the switch, even for an item id that
        // matches no case.
        AppModel.getInstance().setSelectedAppliance(info);
        switch (itemId) {
            case R.id.menu_appliance_info:
                navigator.toApplianceInfo(this, info);
                return true;
            case R.id.menu_appliance_modify:
                navigator.toApplianceModify(this, info);
                return true;
            case R.id.menu_maintenance:
                navigator.toMaintenance(this, info);
                return true;
            case R.id.menu_eco_graph:
                navigator.toEcoGraph(this, info, info.modelCode);
                return true;
            case R.id.menu_unpairing:
                navigator.toDeletePairing(this, info);
                return true;
            case R.id.menu_appliance_delete:
                navigator.toApplianceDelete(this, info);
                return true;
            default:
                // False for an unknown item tells the popup the click was not handled.
                return false;
        }
    }

    /**
     * Asks the cloud to make the given appliances (ids from PreferenceStore.getApplianceId) work
     * together.
     */
    public void startCooperation(List<Integer> applianceIds) {
        showProgress(getString(R.string.progress_loading));
        AppModel model = AppModel.getInstance();
        // The result arrives as api cooperations in onSuccess, which dismisses this progress and
        // shows the started message.
        model.getApplianceApi().registerCooperation(model.getCurrentAccount().getTerminalAppId(), applianceIds, this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        ActivityNavigator navigator = ActivityNavigator.getInstance();
        switch (menuItem.getItemId()) {
            case R.id.menu_add_appliance:
                startActivity(new Intent(this, ApplianceAddActivity.class));
                break;
            case R.id.menu_firmware_update:
                startActivity(new Intent(this, ApplianceFirmupdateListActivity.class));
                break;
            case R.id.menu_account:
                navigator.toAccountConfig(this);
                break;
            case R.id.menu_help:
                navigator.toHelp(this, 0);
                break;
            case R.id.menu_about_app:
                startActivity(ApplicationInformationActivity.createIntent(new Intent(this, ApplicationInformationActivity.class)));
                break;
            default:
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawer(GravityCompat.START);
        // Returning false leaves no drawer item marked as selected.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_room_appliance_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload_appliance:
                // Reloading shows the progress again and rebuilds every card and status from a new
                // box list.
                loadAppliances();
                return true;
            case R.id.menu_notification_appliance:
                ActivityNavigator.getInstance().toNotificationList(this, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
