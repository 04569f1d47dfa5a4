/*
 * Demo home screen that shows one living room with a sample air conditioner and a sample air
 * cleaner, and lets the user switch them off and on without talking to any device.
 * addSampleAppliances fills the appliance list and seeds the static state fields. onCreate then
 * builds the room card and one row per appliance from that list. The power buttons, confirmation
 * dialogs and all-off buttons change the static fields and rewrite the rows' mode labels directly.
 * The air conditioner's mode is also copied into DemoAirConControlActivity's shared state, and
 * onResume reloads both labels from the static fields, so changes made on the control screens
 * appear on return.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.activity.ApplicationInformationActivity;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.asean.R;

public class DemoApplianceListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static boolean airConOn;
    public static String airConModeCode;
    /**
     * Current air-conditioner drive-mode label text; the drive_mode_stop label marks it as off. It
     * is static and onResume copies it into the row, so a value changed while this screen was
     * hidden shows up on return.
     */
    public static String airConDriveMode;
    /**
     * Sample appliances in a fixed order: index 0 is the air conditioner and index 1 the air
     * cleaner, and onCreate relies on that order when building the rows.
     */
    private List<AirConDeviceInfo> appliances = new ArrayList<>();

    /**
     * Air-conditioner row; the dialogs and onResume write its mode label through this field rather
     * than through the clicked view.
     */
    View airConItemView;
    /**
     * Air-cleaner mode code; "00" is treated as stopped everywhere in this class, and
     * toCleanerModeCode also maps the stop label to it.
     */
    public static String cleanerModeCode;
    /**
     * Label text of the last running cleaner mode. It is saved when the cleaner is stopped and
     * turned back into a code by toCleanerModeCode on power-on.
     */
    public static String previousCleanerMode;

    /**
     * String resource id of the current cleaner mode label, recomputed from cleanerModeCode
     * through AirCleanCommand.modeToStringRes whenever the code changes.
     */
    public int temperatureResId;
    View cleanerItemView;
    /**
     * Container of all the all-off controls, hidden by updateAllOffVisibility when no appliance is
     * on screen.
     */
    LinearLayout allOffView;

    /**
     * Inflates one appliance row with roomView's layout params but does not attach it; the caller
     * adds it. The air-conditioner layout is used when category2 is "AIR_CON", the air-cleaner
     * layout otherwise. The row and its power button both carry info as their tag, and the click
     * handlers read it back to pick the target screen or the power path.
     */
    private View createApplianceView(ViewGroup roomView, final AirConDeviceInfo info) {
        View applianceView;
        if ("AIR_CON".equals(info.category2)) {
            applianceView = getLayoutInflater().inflate(R.layout.room_list_item_aircon, roomView, false);
            TextView driveModeLabel = applianceView.findViewById(R.id.temperature_setting);
            // Air-conditioner rows start with a fixed label rather than airConDriveMode; onResume
            // replaces it with the current drive mode.
            driveModeLabel.setText(getString(R.string.demo_air_conditioning_26));
            // Outside the global build the cooperation indicator is made visible; otherwise it keeps
            // its layout default.
            if(!AppUtils.isGlobalBuild()) {
                View indicator = applianceView.findViewById(R.id.cooperation_indicator);
                indicator.setVisibility(View.VISIBLE);
            }

        } else {
            applianceView = getLayoutInflater().inflate(R.layout.room_list_item_airclean, roomView, false);
            TextView cleaningMode = applianceView.findViewById(R.id.temperature_setting);
            // Uses temperatureResId, so addSampleAppliances must have computed it before the
            // cleaner row is built.
            cleaningMode.setText(temperatureResId);
            if(!AppUtils.isGlobalBuild()) {
                View indicator = applianceView.findViewById(R.id.cooperation_indicator);
                indicator.setVisibility(View.VISIBLE);
            }
        }
        TextView applianceName = applianceView.findViewById(R.id.appliance_name);
        applianceName.setText(info.subGroup);
        // The row's click handler reads this tag to choose which control screen to open.
        applianceView.setTag(info);

        applianceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if("AIR_CON".equals(((AirConDeviceInfo)v.getTag()).category2)) {
                    intent= new Intent(DemoApplianceListActivity.this, DemoAirConControlActivity.class);
                } else {
                    intent= new Intent(DemoApplianceListActivity.this, DemoAirCleanerControlActivity.class);
                }

                startActivity(intent);

            }
        });

        ImageButton button = (ImageButton)applianceView.findViewById(R.id.btn_power);
        // The power button carries the same info, so its handler can tell the two appliance types
        // apart.
        button.setTag(info);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean nextPowerState;
                AirConDeviceInfo tag = (AirConDeviceInfo) v.getTag();

                if ("AIR_CLEANER".equals(tag.category2)) {
                    // True when the cleaner is running (any code other than "00"), meaning this
                    // tap should stop it.
                    nextPowerState = !"00".equals(cleanerModeCode);
                    if (nextPowerState) {
                        // A running air cleaner is stopped right away without a confirmation dialog
                        previousCleanerMode = getString(temperatureResId);
                        cleanerModeCode = "00";
                        // The global build resolves the label with the real region and does not
                        // treat the model as 2018. Other builds always use the
                        // 2018 table with region "JP". The same branch is repeated wherever the
                        // cleaner mode changes.
                        if (AppUtils.isGlobalBuild()) {
                            boolean is2018Model = !AppUtils.isGlobalBuild();
                            temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, is2018Model, getRegionCode(), null, 0);
                        }
                        else{
                            temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, true, "JP", null, 0);
                        }
                        // Writes through cleanerItemView; there is only one cleaner row, so it is
                        // the row that holds this button.
                        TextView cleaningMode = cleanerItemView.findViewById(R.id.temperature_setting);
                        cleaningMode.setText(temperatureResId);
                        // Returning here skips confirmPowerToggle, so confirmPowerToggle is never
                        // called for a cleaner stop.
                        return;
                    }

                } else {
                    // For the air conditioner, true means the drive mode is anything but the stop
                    // label, so the tap will stop it.
                    nextPowerState = !airConDriveMode.equals(getString(R.string.drive_mode_stop));
                }

                // A stopped cleaner, and the air conditioner in either state, reach this point and
                // need confirmation.
                confirmPowerToggle(tag, nextPowerState);
            }
        });

        return applianceView;
    }

    /**
     * Builds the two demo appliances and seeds the shared state. The air conditioner starts with
     * the demo_air_conditioning_26 label and code "00"; the air cleaner starts with code "20" and
     * a remembered AI-EX label. The cleaner's label field doubles as its starting mode code.
     */
    private void addSampleAppliances() {
        AirConDeviceInfo item = new AirConDeviceInfo();
        item.category2 = "AIR_CON";
        item.modelCode2 = "AY-G28X-W";
        item.group = getString(R.string.room_name_living);
        item.version = "1234567";
        item.subGroup = getString(R.string.label_demo_control_aircon);
        item.family = "りびんぐのえあこん";
        item.manufactureYear2 = "17";
        item.label = "42";
        airConDriveMode = getString(R.string.demo_air_conditioning_26);
        airConOn = false;
        airConModeCode = "00";

        appliances.add(item);

        item = new AirConDeviceInfo();
        item.category2 = "AIR_CLEANER";
        item.modelCode2 = "KIHX75";
        item.group = getString(R.string.room_name_living);
        item.version = "1234567";
        item.subGroup = getString(R.string.label_demo_control_aircleaner);
        item.family = "りびんぐのくうせい";
        item.label = "20";
        cleanerModeCode = "20";
        previousCleanerMode = getString(R.string.airclean_mode_ai_ex);

        if (AppUtils.isGlobalBuild()) {
            boolean is2018Model = !AppUtils.isGlobalBuild();
            // item.label is the starting mode code here ("20"), the same value as cleanerModeCode,
            // so the initial label matches the initial code.
            temperatureResId = AirCleanCommand.modeToStringRes(item.label, is2018Model, getRegionCode(), null, 0);
        }
        else {
            temperatureResId = AirCleanCommand.modeToStringRes(item.label, true, "JP", null, 0);
        }
        appliances.add(item);
    }

    /**
     * Inflates the single living-room card with fixed demo readings. The temperature "26" is
     * formatted into roominfo_temperature. Outside the global build the humidity "52" is shown;
     * the global build hides the humidity icon and text instead.
     */
    private View createRoomView(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.room_list_room, parent, false);

        TextView roomName = view.findViewById(R.id.room_name);
        roomName.setText(getString(R.string.room_name_living));
        view.findViewById(R.id.room_header_view).setBackgroundResource(R.drawable.bg_living);

        TextView roomTemperature = view.findViewById(R.id.room_temperature);
        roomTemperature.setText(getString(R.string.roominfo_temperature, "26"));

        if (AppUtils.isGlobalBuild()) {
            view.findViewById(R.id.humidity_icon12).setVisibility(View.GONE);
            view.findViewById(R.id.room_humidity).setVisibility(View.GONE);
        } else {
            TextView roomHumidity = view.findViewById(R.id.room_humidity);
            roomHumidity.setText(getString(R.string.roominfo_humidity, "52"));
        }

        LinearLayout roomTempStaus = view.findViewById(R.id.room_temp_status);
        roomTempStaus.setVisibility(View.VISIBLE);

        TextView roomAirStatus = view.findViewById(R.id.room_air_status);
        roomAirStatus.setVisibility(View.GONE);

        TextView roomAirState = view.findViewById(R.id.room_air_status);
        roomAirState.setText(getString(R.string.room_air_status_more_clean));

        // The cooperation button appears only outside the global build, and every tap on it shows the
        // demo "cannot use" toast.
        if(!AppUtils.isGlobalBuild()){
            ImageButton cooperationButton = (ImageButton)view.findViewById(R.id.button_cooperation);
            cooperationButton.setVisibility(View.VISIBLE);
            cooperationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.button_cooperation){
                        Toast.makeText(DemoApplianceListActivity.this, getString(R.string.demo_cannot_use_button), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Checks the build flags in a fixed order, so the first true check wins: a global build gives
     * "MY" even in test mode. "JP" is returned when none apply. Only the global-build branches
     * pass this result to modeToStringRes.
     */
    private String getRegionCode() {
        if (AppUtils.isGlobalBuild()) {
            return "MY";
        } else if (AppUtils.isTestMode()) {
            return "TW";
        } else if (AppUtils.isNaRegion()) {
            return "US";
        }else if(AppUtils.isWarmModel()){
            return "EG";
        }

        return "JP";
    }

    /**
     * The all-appliances off button is always wired with type 0. The per-type buttons get types 1
     * and 2 only in a global build, and their areas are hidden otherwise, so the enabling done by
     * updateAllOffVisibility is only visible in a global build.
     */
    private void setupAllOffButtons() {
        ImageButton allOffBtn = (ImageButton)findViewById(R.id.all_off_button);
        ImageButton allOffBtnAirCon = (ImageButton)findViewById(R.id.all_off_button_aircon);
        ImageButton allOffBtnPurifier = (ImageButton)findViewById(R.id.all_off_button_purifier);

        allOffBtn.setOnClickListener(new AllOffClickListener(0));

        if (AppUtils.isGlobalBuild()) {
            allOffBtnAirCon.setOnClickListener(new AllOffClickListener(1));
            allOffBtnPurifier.setOnClickListener(new AllOffClickListener(2));
        } else {
            findViewById(R.id.all_off_area_aircon).setVisibility(View.GONE);
            findViewById(R.id.all_off_area_purifier).setVisibility(View.GONE);
        }
    }

    /**
     * Asks before switching an appliance. nextState true means the appliance is running and will
     * be stopped, false that it will be powered on; this picks the stop or power-on message, with
     * subGroup as the name. The dialog cannot be cancelled by back or an outside tap, Cancel just
     * closes it, and only OK changes state.
     */
    private void confirmPowerToggle(final AirConDeviceInfo info, final boolean nextState) {
        String messageString;
        if(nextState){
            messageString = getString(R.string.confirm_command_device_stop, info.subGroup);
        }
        else {
            messageString = getString(R.string.confirm_dialog_power_on_message, info.subGroup);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DemoApplianceListActivity.this);
        builder.setCancelable(false);
        builder.setMessage(messageString);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A cleaner stop never arrives here because the power button stops it directly, so
                // only power-on is handled. The saved label is converted back to a code (the AI-EX
                // label gives "20"), and the row label is recomputed from that code.
                if ("AIR_CLEANER".equals(info.category2)) {
                    if (!nextState) {
                        cleanerModeCode = toCleanerModeCode(previousCleanerMode);
                        if (AppUtils.isGlobalBuild()) {
                            boolean is2018Model = !AppUtils.isGlobalBuild();
                            temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, is2018Model, getRegionCode(), null, 0);
                        }
                        else{
                            temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, true, "JP", null, 0);
                        }
                        TextView cleaningMode = cleanerItemView.findViewById(R.id.temperature_setting);
                        cleaningMode.setText(temperatureResId);
                        return;
                    }

                } else {
                    if (nextState) {
                        // The running drive mode is passed to
                        // DemoAirConControlActivity.setPendingMode before being replaced by the
                        // stop label, so the power-on branch below can read it back with
                        // getPendingMode.
                        DemoAirConControlActivity.setPendingMode(airConDriveMode);
                        airConDriveMode = getString(R.string.drive_mode_stop);
                    } else {
                        airConDriveMode = DemoAirConControlActivity.getPendingMode();
                    }
                    // Copies the new mode into DemoAirConControlActivity's shared state, so its
                    // screen and this row show the same mode.
                    DemoAirConControlActivity.getSharedAirConState().firmwareVersion = airConDriveMode;
                    TextView driveModeLabel = airConItemView.findViewById(R.id.temperature_setting);
                    driveModeLabel.setText(airConDriveMode);
                    return;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog set = builder.create();
        set.show();
    }

    /**
     * Turns a cleaner mode label back into its mode code by comparing it with each localized label
     * string. The input must therefore be text obtained from getString in the current locale, and
     * it must not be null because equals is called on it. Both AI labels map to "20", and a label
     * matching none of them yields "0F".
     */
    public String toCleanerModeCode(String cleaningMode) {
        if (cleaningMode.equals(getString(R.string.airclean_mode_auto))) {
            return "10";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_sleep))) {
            return "11";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_pollen))) {
            return "13";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_quiet))) {
            return "14";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_middle))) {
            return "15";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_strong))) {
            return "16";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_ai_ex))) {
            return "20";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_ai))) {
            return "20";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_stop))) {
            return "00";
        } else if (cleaningMode.equals(getString(R.string.airclean_mode_feel))) {
            return "40";
        }

        return "0F";
    }

    /**
     * Click handler shared by the three all-off buttons; the type given at construction decides
     * the confirmation message and which appliances OK stops.
     */
    private class AllOffClickListener implements View.OnClickListener
    {
        private int allOffType = 0; //0:All, 1: Air-Conditioner, 2:Air-Purifier

        AllOffClickListener(int type) {
            allOffType =  type;
        }


        public void onClick(View v)
        {
            // An unknown type leaves the message empty, and OK then stops nothing.
            String confMsg = "";
            if (allOffType == 0) {
                confMsg = getString(R.string.confirm_all_off_all);
            } else if (allOffType == 1) {
                confMsg = getString(R.string.confirm_all_off_aircon);
            } else if (allOffType == 2) {
                confMsg = getString(R.string.confirm_all_off_purifier);
            }

            // activityRef is assigned in onCreate before the buttons are wired, so it is set by
            // the time a click arrives.
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef);
            builder.setCancelable(false);
            builder.setMessage(confMsg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (allOffType == 0 || allOffType == 1) {
                        // An air conditioner that is already stopped is skipped, so the pending
                        // mode saved earlier is not overwritten with the stop label.
                        if (!airConDriveMode.equals(getString(R.string.drive_mode_stop))){
                            DemoAirConControlActivity.setPendingMode(airConDriveMode);
                            airConDriveMode = getString(R.string.drive_mode_stop);
                            DemoAirConControlActivity.getSharedAirConState().firmwareVersion = airConDriveMode;
                            TextView driveModeLabel = airConItemView.findViewById(R.id.temperature_setting);
                            driveModeLabel.setText(airConDriveMode);
                        }
                    }

                    if (allOffType == 0 || allOffType == 2) {
                        // Same guard for the cleaner: saving previousCleanerMode while already
                        // stopped would store the stop label, and a later power-on would then
                        // restore stop.
                        if (!"00".equals(cleanerModeCode)) {
                            previousCleanerMode = getString(temperatureResId);
                            cleanerModeCode = "00";
                            if (AppUtils.isGlobalBuild()) {
                                boolean is2018Model = !AppUtils.isGlobalBuild();
                                temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, is2018Model, getRegionCode(), null, 0);
                            }
                            else{
                                temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, true, "JP", null, 0);
                            }
                            TextView cleaningMode = cleanerItemView.findViewById(R.id.temperature_setting);
                            cleaningMode.setText(temperatureResId);
                        }
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which)
                {
                }
            });
            AlertDialog set = builder.create();
            set.show();
        }
    }

    /**
     * Takes the number of air conditioners and air cleaners on screen. With none of either, the
     * whole all-off area is hidden. Otherwise each per-type area and button is enabled only when
     * at least one appliance of that type exists; for example, (0, 1) disables the air-conditioner
     * controls and enables the purifier controls.
     */
    private void updateAllOffVisibility(int numAirConditioner, int numAirPurifier) {
        if ((numAirConditioner == 0) && (numAirPurifier == 0)) {
            allOffView.setVisibility(View.GONE);
        } else {
            if ((numAirConditioner >= 1) && (numAirPurifier == 0)) {
                findViewById(R.id.all_off_area_aircon).setEnabled(true);
                findViewById(R.id.all_off_button_aircon).setEnabled(true);
                findViewById(R.id.all_off_area_purifier).setEnabled(false);
                findViewById(R.id.all_off_button_purifier).setEnabled(false);
            } else if ((numAirConditioner == 0) && (numAirPurifier >= 1)) {
                findViewById(R.id.all_off_area_aircon).setEnabled(false);
                findViewById(R.id.all_off_button_aircon).setEnabled(false);
                findViewById(R.id.all_off_area_purifier).setEnabled(true);
                findViewById(R.id.all_off_button_purifier).setEnabled(true);
            } else {
                findViewById(R.id.all_off_area_aircon).setEnabled(true);
                findViewById(R.id.all_off_button_aircon).setEnabled(true);
                findViewById(R.id.all_off_area_purifier).setEnabled(true);
                findViewById(R.id.all_off_button_purifier).setEnabled(true);
            }
        }
    }

    /**
     * Dialog context for AllOffClickListener, set in onCreate.
     */
    private DemoApplianceListActivity activityRef;
    private MenuItem reloadMenuItem;
    private MenuItem notificationMenuItem;

    /**
     * The setup order matters: sample data first, then the room card and rows built from
     * appliances, then the all-off controls, and finally the navigation drawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_appliance_list);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle(R.string.title_demo_room_list);
        setSupportActionBar(toolbar);
        addSampleAppliances();
        DemoAirConControlActivity.resetSharedState();
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);

        navigationView.setNavigationItemSelectedListener(this);
        LinearLayout roomViewContainer = (LinearLayout) findViewById(R.id.room_list);
        ViewGroup roomView = (ViewGroup) createRoomView(roomViewContainer);
        roomViewContainer.addView(roomView);
        // Both rows are always created, so airConItemView and cleanerItemView are never null for
        // the click handlers and onResume, even when a row is left out of the list.
        airConItemView = createApplianceView(roomView, appliances.get(0));

        // A restricted region leaves the air-conditioner row out of the list.
        if (AppUtils.isRestrictedRegion()) {
        } else {
            ViewGroup applianceListView = (ViewGroup) roomView.findViewById(R.id.applince_list);
            applianceListView.addView(airConItemView);
        }

        cleanerItemView = createApplianceView(roomView, appliances.get(1));
        // The overseas variant leaves the air-cleaner row out of the list.
        if (AppUtils.isOverseasVariant()) {
        } else {
            ViewGroup applianceListView = (ViewGroup) roomView.findViewById(R.id.applince_list);
            applianceListView.addView(cleanerItemView);
        }

        allOffView = (LinearLayout) findViewById(R.id.all_off_view);
        activityRef = this;
        setupAllOffButtons();

        // The counts follow which rows were added above, and the restricted-region check takes
        // precedence when both flags hold.
        if (AppUtils.isRestrictedRegion()) {
            updateAllOffVisibility(0, 1);
        }
        else if (AppUtils.isOverseasVariant()) {
            updateAllOffVisibility(1, 0);
        } else {
            updateAllOffVisibility(1, 1);
        }

        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        // Links the toolbar's navigation icon to the drawer; syncState sets the icon to match the
        // drawer's current open or closed state.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        this.navigationView = (NavigationView) findViewById(R.id.navigationView);
        this.navigationView.setNavigationItemSelectedListener(this);
    }

    private NavigationView navigationView;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Every account and appliance-management entry only shows the demo "cannot use" toast; only
     * About opens a real screen. The drawer is closed for every item, and returning false leaves
     * the tapped item unselected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.memu_logout:
            case R.id.menu_change_device:
            case R.id.menu_appliance_member:
            case R.id.menu_add_appliance:
            case R.id.menu_appliance_delete:
            case R.id.menu_firmware_update:
            case R.id.menu_sic_family:
            case R.id.menu_change_login_id:
            case R.id.menu_support:
            case R.id.menu_help:
            case R.id.menu_eula:
                {
                    String message = getString(R.string.demo_cannot_use_button);
                    Toast.makeText( DemoApplianceListActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_about_app:
                Intent appInfoIntent = new Intent(this, ApplicationInformationActivity.class);
                ApplicationInformationActivity.createIntent(appInfoIntent);
                startActivity(appInfoIntent);
                break;

            default:
                break;
        }

        final DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawerLayout);
        drawer.closeDrawer(8388611);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_room_appliance_list, menu);
        reloadMenuItem = menu.findItem(R.id.menu_reload_appliance);
        notificationMenuItem = menu.findItem(R.id.menu_notification_appliance);
        return true;
    }

    /**
     * Reload and notification are disabled in the demo and answer with the toast; all other items
     * get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload_appliance:
            case R.id.menu_notification_appliance:
                String message = getString(R.string.demo_cannot_use_button);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshes both rows from the static state each time the screen returns to the foreground, so
     * a mode changed on a control screen appears here. temperatureResId is recomputed from
     * cleanerModeCode using the same region branch as elsewhere.
     */
    @Override
    protected void onResume() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onResume <<");
        }
        super.onResume();

        TextView driveModeLabel = airConItemView.findViewById(R.id.temperature_setting);
        driveModeLabel.setText(airConDriveMode);

        if (AppUtils.isGlobalBuild()) {
            boolean is2018Model = !AppUtils.isGlobalBuild();
            temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, is2018Model, getRegionCode(), null, 0);
        }
        else{
            temperatureResId = AirCleanCommand.modeToStringRes(cleanerModeCode, true, "JP", null, 0);
        }

        TextView cleaningMode = cleanerItemView.findViewById(R.id.temperature_setting);
        cleaningMode.setText(temperatureResId);

        // Both rows show the same current local time as HH:mm, formatted in the default locale.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        TextView airConTimeTextView = airConItemView.findViewById(R.id.updated_time);
        airConTimeTextView.setText(getString(R.string.home_update_time, sdf.format(cal.getTime())));
        TextView cleannerTimeTextView = cleanerItemView.findViewById(R.id.updated_time);
        cleannerTimeTextView.setText(getString(R.string.home_update_time, sdf.format(cal.getTime())));

    }
}
