/*
 * Runs a demo air-conditioner control screen that never talks to a device: every action edits one
 * static DriveState, and the screen is redrawn from it. onCreate builds the views, the power
 * confirmation and a three-tab bottom menu, then calls refreshViews, which maps the state's string
 * fields to texts, icons and the filter image. Bottom-menu fragments reach this activity through
 * the overridden host methods; applyDimensions shows a confirmation dialog, and onModeConfirmed
 * writes the chosen mode into the state, publishes it to
 * DemoApplianceListActivity.airConDriveMode, redraws and closes the menu. The static state and
 * appliance info outlive the activity until resetSharedState clears them.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.TabPagerAdapter;
import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.activity.AirConControlActivity;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingInputActivity;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * The overridden host methods such as dismiss, getNavigator and applyDimensions are how the
 * bottom-menu fragments reach this screen's shared state and dialogs.
 */
public class DemoAirConControlActivity
        extends AppCompatActivity
        implements BaseModalFragment.NavigationHost, BaseModalFragment.ActivityHost, BaseModalFragment.BackListener
{
    /**
     * Same array object as AirConControlActivity.filterImagesNormal, not a copy; updateFilterImage
     * indexes it as [temperature band][humidity band].
     */
    public static final int[][] imageLookup = AirConControlActivity.filterImagesNormal;
    private TextView roomNameText;      // 部屋名テキスト
    private TextView updatedTimeText;  // 情報更新時間テキスト
    private TextView roomTemperatureText;   // 部屋の温度テキスト
    private TextView roomHumidityText;  // 部屋の湿度テキスト
    private TextView driveModeText;   // 運転モードテキスト
    private ImageView pciIcon; // PCIアイコン
    private ImageView cocoroIcon;   // COCOROアイコン
    private ImageView humanSensorIcon;  // 人感センサアイコン
    private ImageView remoteControlIcon;  // リモコンアイコン
    private ImageView windVolumeIcon;   // 風量アイコン
    private ImageView portraitDirectionIcon;  // 上下風向アイコン
    private ImageView landscapeDirectionIcon;  // 左右風向アイコン
    private ImageButton powerButton;  // ON/OFFボタン
    ImageView timerIcon;    // タイマーアイコン
    TextView timerStatusText;   // タイマーステータス表示

    /**
     * Set true by the pager callback and by onRoomSelected, and set false only by dismiss;
     * refreshViews rebinds the selected tab only while it is true.
     */
    private boolean bottomMenuOpen = false; // 下メニュー開閉状態管理用フラグ
    /**
     * Kept after dismiss, so tapping the same tab button again reopens that tab instead of
     * switching to another.
     */
    private int selectedIndex = 0;          // 選択されている下のメニューの情報(初期は、mode)
    TabPagerAdapter pagerAdapter;
    BaseModalFragment modeFragment;             // 運転モード下メニューフラグメント
    BaseModalFragment airDirectionFragment;     // 風向き下メニューフラグメント
    BaseModalFragment timerFragment;            // タイマーメニューフラグメント
    private Animation slideInAnimation;     // 下メニューアニメーション
    private Animation slideOutAnimation;    // 下メニューアニメーション

    /**
     * Holds AppUtils.isGlobalBuild() as read in onCreate; when true the global room lists are used,
     * humidity and the COCORO icon are hidden, the lock flag is cleared and the cloud menu item is
     * hidden.
     */
    private boolean globalRegion;
    /**
     * Static, so every instance of this screen edits and redraws the same state; created lazily by
     * getSharedAirConState and cleared by resetSharedState.
     */
    private static DriveState sharedState;
    private static ApplianceInfo applianceInfo;
    /**
     * Drive-mode label saved when the power button switches off, and written back when it switches
     * on again.
     */
    private static String pendingMode;
    /**
     * Set by applyDimensions and cleared by either dialog button; onModeConfirmed calls dismiss on
     * it, so it must be set when OK is pressed.
     */
    AlertDialog confirmDialog;


    /**
     * Builds the label stored as the state's drive-mode text after a mode is confirmed. Cooling
     * (0x42) and heating (0x43) append the temperature with one decimal unless ion is 1, which
     * gives the soft label plus the mode name instead; e.g. 0x42, 26.0f, 0 gives the cooling
     * label, a space, "26.0" and the degree label. The other known modes map to a fixed label, and
     * unknown modes give an empty string.
     */
    private String buildDriveModeLabel(int mode, float temp, int ion) {
        int modeNameId;

        int displayId;
        switch (mode) {
            case 0x41:
                displayId = R.string.drive_mode_auto;
                break;
            case 0x42:
                modeNameId = R.string.drive_mode_cooling;
                if (ion == 1) {
                    return getString(R.string.drive_mode_soft) + getString(modeNameId);
                } else {
                    return getString(R.string.drive_mode_cooling) + " " + String.format("%.1f", temp) + getString(R.string.drive_mode_degree);
                }
            case 0x43:
                modeNameId = R.string.drive_mode_heating;
                if (ion == 1) {
                    return getString(R.string.drive_mode_soft) + getString(modeNameId);
                } else {
                    return getString(R.string.drive_mode_heating) + " " + String.format("%.1f", temp) + getString(R.string.drive_mode_degree);
                }
            case 0x44:
                displayId = R.string.drive_mode_dehumidification;
                break;
            case 0x45:
                // The stored label for 0x45 is the normal-plasmacluster text, while the confirm
                // dialog uses drive_mode_ion; onModeConfirmed publishes 0x45 under the plain
                // plasmacluster label.
                displayId = R.string.drive_mode_plasmacluster_normal;
                break;
            default:
                return "";
        }
        return getString(displayId);
    }

    /**
     * Posts the toast through mainHandler so it shows after the current UI work; used after a
     * confirmed mode change and by resetAfterCommand.
     */
    private void showCompleteToast() {

        // 完了通知
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(
                        DemoAirConControlActivity.this
                        , getText(R.string.complete_command_device)
                        , Toast.LENGTH_LONG
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

    }

    /**
     * Wording for the confirmation dialog. It works like buildDriveModeLabel, but the temperature
     * goes in parentheses: e.g. 0x43, 22.5f, 0 gives the heating label, "(22.5", the degree label
     * and ")". 0x45 uses the ion label, and unknown modes give "".
     */
    private String buildConfirmModeLabel(int mode,
                                          float temp,
                                          int ion) {
        switch (mode) {
            case 0x41:
                return getString(R.string.drive_mode_auto);
            case 0x42:
                if (ion == 1) {
                    return getString(R.string.drive_mode_soft) + getString(R.string.drive_mode_cooling);
                }

                return getString(R.string.drive_mode_cooling) + "("
                        + String.format("%.1f", temp)
                        + getString(R.string.drive_mode_degree) + ")";
            case 0x43:
                if (ion == 1) {
                    return getString(R.string.drive_mode_soft) + getString(R.string.drive_mode_heating);
                }

                return getString(R.string.drive_mode_heating)
                        + "(" + String.format("%.1f", temp)
                        + getString(R.string.drive_mode_degree) + ")";

            case 0x44:
                return getString(R.string.drive_mode_dehumidification);


            case 0x45:
                return getString(R.string.drive_mode_ion);
        }

        return "";
    }


    /**
     * Chooses the confirmation sentence. Mode 0x31 is treated as a stop request and gets the
     * warning variant when the current drive-mode text is one of the keep-heat, cleaning or other
     * labels; any other mode gets the start sentence with the appliance name and modeText.
     */
    private String buildConfirmMessage(int mode, String modeText) {
        int modeId;
        DriveState state = getSharedAirConState();

            // Overwrites the shared state's appliance name with the demo label, so later messages
            // use it rather than the applianceName copied from getSharedApplianceInfo.
            modeId = R.string.label_demo_control_aircon;
            state.name = getString(modeId);

        switch (mode) {
            case 0x31:
                int stringId;
                // Compared against localized label strings, so this matches only while
                // firmwareVersion holds text produced by getString in the same locale.
                if (state.firmwareVersion.equals(getString(R.string.keep_heat_driving))
                        || state.firmwareVersion.equals(getString(R.string.drive_mode_keeping_heat))
                        || state.firmwareVersion.equals(getString(R.string.clean_driving))
                        || state.firmwareVersion.equals(getString(R.string.drive_mode_cleaning))
                        || state.firmwareVersion.equals(getString(R.string.other_driving))) {
                  stringId = R.string.confirm_command_device_stop_warning;
                } else {
                    stringId = R.string.confirm_command_device_stop;
                }
                return getString(stringId, state.name);

            default:
                return getString(R.string.confirm_command_device_start, state.name, modeText);
        }
    }


    /**
     * Tags each tab button with its pager index so onRoomSelected can tell which tab was tapped;
     * the button ids come from the TabInfo entries added in onCreate, so this must run after those
     * tabs are added.
     */
    private void bindRoomButtons() {
        final int count = pagerAdapter.getCount();
        for (int idx = 0; idx < count; ++idx) {
            final TabPagerAdapter.TabInfo tabInfo = pagerAdapter.getTab(idx);
            final View button = findViewById(tabInfo.getTitleResId());

            // ボタン押下時のタグ設定
            button.setTag(Integer.valueOf(idx));
            // クリックリスナーの設定
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRoomSelected(view);
                }
            });
        }
    }

    /**
     * Returns a new DeviceController on every call, built with null and false; nothing is kept
     * here.
     */
    @Override
    public DeviceController getMenu(){
        return new DeviceController(null,false);
    }

    /**
     * True for the stop, cleaning and plasmacluster-other labels, compared by text; refreshViews
     * uses it to hide the three wind icons and to lock the air-direction tab.
     */
    public boolean isNonOperatingMode(String driveMode) {
        return (driveMode.equals(getString(R.string.drive_mode_stop))
                || driveMode.equals(getString(R.string.drive_mode_cleaning))
                || driveMode.equals(getString(R.string.drive_mode_plasmacluster_other)));
    }

    /**
     * Deselects the icon of every tab; called before a new selection is marked, so at most one
     * icon stays selected.
     */
    private void clearSelection() {
        for (final TabPagerAdapter.TabInfo tabInfo : pagerAdapter.getTabs()) {
            final View button = findViewById(tabInfo.getIconResId());
            button.setSelected(false);
        }
    }


    /**
     * Closes the bottom menu: icons are deselected, the pager slides out, the transparent overlay
     * is hidden and bottomMenuOpen is cleared, while selectedIndex is left as it is.
     */
    @Override
    public void dismiss() {
        clearSelection();
        final View pagerView = findViewById(R.id.view_pager);

        pagerView.startAnimation(slideOutAnimation);

        // 透明のレイヤーを非表示に
        findViewById(R.id.transparent_background).setVisibility(View.INVISIBLE);
        bottomMenuOpen = false;
    }

    /**
     * Does nothing, so back events reported by the fragments have no effect on this screen.
     */
    @Override
    public void onBack() {
    }

    /**
     * Picks the filter image from the temperature string (level) and the humidity string
     * (driveMode); refreshViews passes modelName and serialNumber. Humidity: empty keeps band 2,
     * otherwise ≤20→0, ≤40→1, ≤60→2, higher→3. Temperature "129" keeps band 0; other values are
     * banded below. Non-numeric strings make Integer.parseInt throw. Demo values "26" and "52"
     * give band 10 and band 2, so imageLookup[10][2].
     */
    private void updateFilterImage(String level, String driveMode){
        int filterTemperature = 0;
        int filterHumidity = 2;
        //湿度の判定
        if(!driveMode.equals("")) {
            int interHumidity = Integer.parseInt(driveMode);
            if (interHumidity <= 20) {
                filterHumidity = 0;  //0-20%
            } else if (interHumidity <= 40) {
                filterHumidity = 1;  //21-40%
            } else if (interHumidity <= 60) {
                filterHumidity = 2;  //41-60%
            } else {
                filterHumidity = 3;  //61%以上
            }
        }

        //温度の判定
        if(!level.equals("129")) {
            int interTemperature = Integer.parseInt(level);
            if (interTemperature <= 11) {
                filterTemperature = 0;
            } else if (interTemperature <= 15) {
                filterTemperature = 1;
            } else if (interTemperature <= 21) {
                // Covers 16..21 one step per degree: 16 gives band 2 and 21 gives band 7, filling
                // the gap between bands 1 and 8.
                filterTemperature = interTemperature - 14;
            } else if (interTemperature <= 23) {
                filterTemperature = 8;
            } else if (interTemperature <= 24) {
                filterTemperature = 9;
            } else if (interTemperature <= 26) {
                filterTemperature = 10;
            } else if (interTemperature <= 27) {
                filterTemperature = 11;
            } else if (interTemperature <= 30) {
                filterTemperature = 12;
            } else if (interTemperature <= 31) {
                filterTemperature = 13;
            } else if (interTemperature <= 32) {
                filterTemperature = 14;
            } else if (interTemperature <= 35) {
                filterTemperature = 15;
            } else if (interTemperature <= 36) {
                filterTemperature = 16;
            } else if (interTemperature <= 38) {
                filterTemperature = 17;
            } else if (interTemperature <= 39) {
                filterTemperature = 18;
            } else {
                filterTemperature = 40;
            }
        }

        ImageView humidityIcon = (ImageView) findViewById(R.id.image_filter);
        humidityIcon.setImageResource(imageLookup[filterTemperature][filterHumidity]);
    }

    /**
     * Hands the fragments the shared demo ApplianceInfo rather than one loaded for a real device.
     */
    @Override
    public ApplianceInfo getNavigator() {
        return getSharedApplianceInfo();
    }

    /**
     * Lets the fragments look up views in this activity's layout.
     */
    @Override
    public View findView(int id) {
        return findViewById(id);
    }

    /**
     * Lazily builds one static ApplianceInfo with fixed demo values. The region branch checks
     * AppUtils.isGlobalBuild first, then isWarmModel, and otherwise uses the default set. The
     * flags are read only on first creation, so later changes have no effect until
     * resetSharedState.
     */
    public static ApplianceInfo getSharedApplianceInfo() {
        if (applianceInfo == null) {
            applianceInfo = new ApplianceInfo();
            applianceInfo.deviceClass = "AIR_CON";
            applianceInfo.category = "リビング";
            applianceInfo.zipCode = "1234567";
            applianceInfo.applianceName = "リビングのエアコン";
            applianceInfo.subCategory = "りびんぐのえあこん";

            if (AppUtils.isGlobalBuild()) {
                applianceInfo.manufactureYear = "21";
                applianceInfo.deviceName = "Asia/Bangkok";
                applianceInfo.modelCode = "AH-XP24YHB";
            } else if (AppUtils.isWarmModel()) {
                applianceInfo.manufactureYear = "21";
                applianceInfo.deviceName = "Africa/Cairo";
                applianceInfo.modelCode = "AY-XP24YHE";
            } else {
                applianceInfo.manufactureYear = "17";
                applianceInfo.deviceName = "Asia/Tokyo";
                applianceInfo.modelCode = "AY-G28X-W";
            }
        }
        return applianceInfo;
    }

    /**
     * Lazily builds the single static DriveState that every view reads. refreshViews uses
     * firmwareVersion as the drive-mode label, modelName as room temperature and serialNumber as
     * humidity. outdoorTemp, indoorTemp and filterCode pick the wind-volume and direction images,
     * and humidityCode, fanCode or swingCode set to "00" hide them.
     */
    public static DriveState getSharedAirConState() {
        if (sharedState == null) {
            DriveState state = new DriveState();
            state.rawFrame = DemoApplianceListActivity.airConDriveMode;
            state.name = getSharedApplianceInfo().applianceName; //"リビングのエアコン"
            state.roomKey = "リビング";
            state.deviceId = "26.0";  // 26.0℃
            // Heating temperature, "23.0" on warm models and "21.5" otherwise, with deviceId above
            // holding the cooling one; onModeConfirmed overwrites these when cooling or heating is
            // chosen.
            state.deviceName = AppUtils.isWarmModel() ? "23.0" : "21.5";
            // Index values differ per region; modeIndex is not set on the isGlobalBuild path.
            if (AppUtils.isWarmModel()) {
                state.modeIndex = 20;
                state.tempIndex = 28;
                state.timerIndex = 20;
            } else if (AppUtils.isGlobalBuild()) {
                state.tempIndex = 30;
                state.timerIndex = 14;
            } else {
                state.modeIndex = 18;
                state.tempIndex = 32;
                state.timerIndex = 18;
            }
            state.modelName = "26";       // (125:高温、129:低温、それ以外:設定温度)
            state.serialNumber = "52";      // 湿度ステータス
                                           // (253:測定できません。)
                                           // "":湿度を取得していない。
            state.firmwareVersion = DemoApplianceListActivity.airConDriveMode;
            state.macAddress = "";
            // Replaces the value assigned above; "42" stays until onModeConfirmed stores the hex
            // of a chosen mode.
            state.rawFrame = "42";
            state.humidityCode = "01";
            state.fanCode = "01";
            state.swingCode = "01";
            // Shows the human-sensor icon unless refreshViews clears this when globalRegion is
            // true.
            state.lockEnabled = true;
            // Parsed as hex by refreshViews; a value above 0 enables the human-sensor icon.
            state.ionCode = "01";
            // getWindVolumeIcon maps "41" to the second wind-volume image.
            state.outdoorTemp = "41";
            // getPortraitDirectionIcon maps "00" to portrait image 4.
            state.indoorTemp = "00";
            // getLandscapeDirectionIcon maps "01" to landscape image 4.
            state.filterCode = "01";
            // "1" makes the remote-control icon visible before setStatusIconsVisible runs.
            state.sensorCode = "1";
            state.autoOn = false;
            state.coolingOn = false;
            state.heatingOn = false;
            // Enables the PCI icon in refreshViews.
            state.dehumidifyOn = true;
            // "1" here together with targetTemp "01" shows the COCORO icon, and targetHumidity
            // "00" enables it.
            state.lastResponse = "1";
            state.sensing = true;
            state.targetTemp = "01";
            state.targetHumidity = "00";
            sharedState = state;
        }
        return sharedState;
    }


    /**
     * Maps the wind-volume code to one of six images; any other code returns 0, which refreshViews
     * treats as hiding the icon.
     */
    private int getWindVolumeIcon(String driveMode) {
        switch (driveMode) {
            case "31":
                return R.drawable.air_control_operation_mode_1_64px;
            case "41":
                return R.drawable.air_control_operation_mode_2_64px;
            case "33":
                return R.drawable.air_control_operation_mode_3_64px;
            case "35":
                return R.drawable.air_control_operation_mode_4_64px;
            case "37":
                return R.drawable.air_control_operation_mode_5_64px;
            case "38":
                return R.drawable.air_control_operation_mode_6_64px;
        }

        return 0;
    }


    /**
     * Maps the vertical direction code to an image; "06" and unknown codes return 0 and hide the
     * icon.
     */
    private int getPortraitDirectionIcon(String driveMode) {
        switch (driveMode) {
            case "00":
                return R.drawable.air_control_operation_portrait_4_64px;
            case "01":
                return R.drawable.air_control_operation_portrait_1_64px;
            case "02":
                return R.drawable.air_control_operation_portrait_2_64px;
            case "03":
                return R.drawable.air_control_operation_portrait_3_64px;
            case "04":
                return R.drawable.air_control_operation_portrait_5_64px;
            case "05":
                return R.drawable.air_control_operation_portrait_6_64px;
            case "07":
                return R.drawable.air_control_operation_portrait_7_64px;
        }

        return 0;
    }

    /**
     * Maps horizontal direction codes whose order does not follow the image numbers, e.g. "02"
     * gives image 1 and "01" gives image 4; unknown codes return 0 and hide the icon.
     */
    private int getLandscapeDirectionIcon(String driveMode) {
        switch (driveMode) {
            case "0A":
                return R.drawable.air_control_operation_landscape_3_64px;
            case "01":
                return R.drawable.air_control_operation_landscape_4_64px;
            case "02":
                return R.drawable.air_control_operation_landscape_1_64px;
            case "03":
                return R.drawable.air_control_operation_landscape_2_64px;
            case "08":
                return R.drawable.air_control_operation_landscape_5_64px;
            case "07":
                return R.drawable.air_control_operation_landscape_6_64px;
            case "0F":
                return R.drawable.air_control_operation_landscape_7_64px;
        }

        return 0;
    }

    /**
     * Drops all static demo state; the next getShared call rebuilds the defaults, reading the
     * region flags and airConDriveMode again.
     */
    public static void resetSharedState() {
        applianceInfo = null;
        sharedState = null;
        pendingMode = null;
    }

    public static String getPendingMode() {
        return pendingMode;
    }

    public static void setPendingMode(String mode) {
        pendingMode = mode;
    }

    /**
     * Power is on when the drive-mode label differs from the stop label, which the power-off path
     * writes.
     */
    public boolean isPowerOn() {
        return !getSharedAirConState().firmwareVersion.equals(getString(R.string.drive_mode_stop));
    }

    /**
     * Closes the menu before redrawing, so refreshViews does not rebind a tab, then shows the
     * completion toast.
     */
    public void resetAfterCommand() {
        dismiss();
        refreshViews();
        showCompleteToast();
    }



    /**
     * Empty, like the two progress methods below, so host messages and progress are not shown on
     * this screen.
     */
    @Override
    public void showMessage(String message, BaseDialogActivity.MessageListener listener) {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public void showProgress(String message) {

    }

    /**
     * Created along with the activity on the main thread, so Runnables posted to it run on the UI
     * thread.
     */
    Handler mainHandler = new Handler();

    /**
     * Any configuration change opens the appliance list activity; this activity is not finished
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 画面構成の変更時は家電一覧へ遷移する
        Intent intent = new Intent(DemoAirConControlActivity.this, DemoApplianceListActivity.class);
        startActivity(intent);
    }

    /**
     * Sets up the screen in a fixed order: room backgrounds, view lookups, power button, tabs,
     * button tags, pager, animations and region-specific panels. The first refreshViews comes last
     * because it needs all of these in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_conditioner_control);
        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        globalRegion = AppUtils.isGlobalBuild();

        int roomImageArrayId;
        int roomNameArrayId;
        // true selects the global room name and image lists.
        if(globalRegion){
            roomImageArrayId = R.array.list_room_image_on_global;
            roomNameArrayId = R.array.list_room_name_global;
        } else{
            roomImageArrayId = R.array.list_room_image_on_jp;
            roomNameArrayId = R.array.list_room_name_jp;
        }
        String[] roomNames = getResources().getStringArray(roomNameArrayId);
        TypedArray roomImages = getResources().obtainTypedArray(roomImageArrayId);

        final int roomNameLen = roomNames.length;
        // Adds each name with its image, falling back to bg_living_air when the image entry is
        // missing; names already put by the roomBackgrounds initializer are replaced.
        for (int idx = 0; idx < roomNameLen; ++idx) {
            roomBackgrounds.put(roomNames[idx], roomImages.getResourceId(idx, R.drawable.bg_living_air));
        }
        roomImages.recycle();

        roomNameText = (TextView) findViewById(R.id.room_name);
        updatedTimeText = (TextView) findViewById(R.id.updated_time);
        roomTemperatureText = (TextView) findViewById(R.id.room_temperature);
        roomHumidityText = (TextView) findViewById(R.id.room_humidity);
        driveModeText = (TextView) findViewById(R.id.drive_mode);
        TextView driveModeSubText = (TextView)findViewById(R.id.drive_mode_sub);
        pciIcon = (ImageView) findViewById(R.id.ic_status_pci);
        cocoroIcon = (ImageView) findViewById(R.id.ic_status_cocoro);
        humanSensorIcon = (ImageView)findViewById(R.id.ic_status_human_sensor);
        remoteControlIcon = (ImageView) findViewById(R.id.ic_status_remote_control);
        windVolumeIcon = (ImageView) findViewById(R.id.aircon_wind_volume);
        portraitDirectionIcon = (ImageView) findViewById(R.id.aircon_direction_portrait);
        landscapeDirectionIcon = (ImageView) findViewById(R.id.aircon_direction_landscape);
        timerIcon = (ImageView) findViewById(R.id.ic_status_timer);
        timerStatusText = (TextView)findViewById(R.id.text_status_timer);
        powerButton = (ImageButton)findViewById(R.id.btn_power);
        // Asks for confirmation first; the state changes only when OK is pressed.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DriveState state = getSharedAirConState();
                // Sets the demo name before building the message, so both message variants use it.
                state.name = getString(R.string.label_demo_control_aircon);
                String message;
                if (isPowerOn()) {
                    message = getString(R.string.confirm_command_device_stop, state
                            .name);
                } else {
                    message = getString(R.string.confirm_dialog_power_on_message, state
                            .name);
                }

                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(DemoAirConControlActivity.this);
                builder.setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // isPowerOn is checked again at OK time, so the toggle follows the
                                // state as it is when the dialog closes.
                                if (isPowerOn()) {
                                    // Saves the running label so the next power-on can write it
                                    // back.
                                    pendingMode = state.firmwareVersion;
                                    state.firmwareVersion = getString(R.string.drive_mode_stop);
                                } else {
                                    state.firmwareVersion = pendingMode;
                                }


                                String driveMode;
                                // The normal-plasmacluster label is published as the plain
                                // plasmacluster label, and every other label is published as it
                                // is.
                                if (getString(R.string.drive_mode_plasmacluster_normal).equals(state.firmwareVersion)) {
                                    driveMode = getString(R.string.drive_mode_plasmacluster);
                                } else {
                                    driveMode = state.firmwareVersion;
                                }
                                DemoApplianceListActivity.airConDriveMode = driveMode;

                                refreshViews();
                            }
                        });

                    builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });


        // Tab order here fixes the pager index used by the button tags and selectedIndex: 0 mode,
        // 1 air direction, 2 timer.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        modeFragment = AirConModeFragment.newInstance(R.layout.fragment_airconditioner_bottom_mode);
        pagerAdapter.addTab(
                new TabPagerAdapter.TabInfo(modeFragment,
                        AirConModeFragment.TAG,
                        R.id.bottom_mode_button,
                        R.id.bottom_mode_temp_icon));

        airDirectionFragment = AirConSettingFragment.newInstance2(R.layout.fragment_airconditioner_bottom_airdirection);
        pagerAdapter.addTab(
                new TabPagerAdapter.TabInfo(airDirectionFragment,
                        AirConSettingFragment.TAG2,
                        R.id.bottom_air_direction_button,
                        R.id.bottom_air_direction_icon));
        findViewById(R.id.bottom_air_direction_button).setVisibility(View.VISIBLE);

        timerFragment = TimerSettingFragment.newInstance(R.layout.fragment_airconditioner_bottom_timer);
        pagerAdapter.addTab(
                new TabPagerAdapter.TabInfo(timerFragment,
                        TimerSettingFragment.TAG,
                        R.id.bottom_timer_button,
                        R.id.bottom_timer_icon));
        findViewById(R.id.bottom_timer_button).setVisibility(View.VISIBLE);

        // Must follow the addTab calls because it iterates up to pagerAdapter.getCount().
        bindRoomButtons();

        UnSwipeableViewPager pager = (UnSwipeableViewPager) findViewById(R.id.view_pager);
        // Keeps every tab page alive, so bindState can be called on whichever tab is selected.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        final DriveState roomInfo = getSharedAirConState();
                        if (roomInfo != null) {
                            // 現在選択されているアイコンを非選択に
                            clearSelection();

                            // 選択されたアイコンを選択状態に
                            int pageIcon = pagerAdapter.getTab(position).getIconResId();
                            findViewById(pageIcon).setSelected(true);

                            BaseModalFragment pageFragment = (BaseModalFragment) pagerAdapter.getTab(position).getFragment();
                            pageFragment.bindState(roomInfo);

                            bottomMenuOpen = true;
                            selectedIndex = position;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                }
        );

        // Loaded once and reused by animatePagerIn and dismiss.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);

        //DemoではJPは東京のPinpoint情報をセットする
        if(!globalRegion){
            ((TextView) findViewById(R.id.pwi_observatory_area)).setText("東京");
            ((TextView) findViewById(R.id.pwi_point_temperature)).setText("22");
            ((TextView) findViewById(R.id.pwi_point_humidity)).setText("58");
        }

        //Pinpoint情報は非表示にするか、タッチ時に使用不可メッセージを出す
        if(AppUtils.isWarmModel()){
            findViewById(R.id.pinpoint_weather_information).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.pinpoint_weather_information).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUnsupportedMessage();
                }
            });
        }

        //エアコンはタイマーを有効にする
        timerIcon.setVisibility(View.VISIBLE);
        timerIcon.setSelected(true);
        timerStatusText.setVisibility(View.VISIBLE);
        timerStatusText.setText("7:00");

        // First redraw, after every view field above has been assigned.
        refreshViews();
    }

    private void showUnsupportedMessage() {
        Toast.makeText(DemoAirConControlActivity.this, getString(R.string.demo_cannot_use_button), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only refresh stays enabled; the other listed items are shown but disabled, and the cloud
     * item is also hidden when globalRegion is true. menu_elec keeps its inflated state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_air_conditioner_control, menu);

        //デモでは表示のみとし、タッチ有効/無効をaction_barに対して実装する

        //更新ボタン：ON
        MenuItem item1 = menu.findItem(R.id.menu_refresh);
        item1.setEnabled(true);

        //部屋の通知：OFF
        MenuItem item9 = menu.findItem(R.id.menu_room_notification);
        item9.setEnabled(false);

        //グラフ：OFF
        MenuItem item3 = menu.findItem(R.id.menu_graph);
        item3.setEnabled(false);

        //クラウド：OFF
        MenuItem item4 = menu.findItem(R.id.menu_cloud);
        item4.setEnabled(false);

        //家電の情報変更：OFF
        MenuItem item8 = menu.findItem(R.id.menu_change_appliance_info);
        item8.setEnabled(false);

        //お手入れ：OFF
        MenuItem item7 = menu.findItem(R.id.menu_maintenance);
        item7.setEnabled(false);

        //通知：OFF
        MenuItem item10 = menu.findItem(R.id.menu_hms_notification);
        item10.setEnabled(false);

        //お知らせ：OFF
        MenuItem item6 = menu.findItem(R.id.menu_info);
        item6.setEnabled(false);

        //ヘルプを開く：OFF
        MenuItem item5 = menu.findItem(R.id.menu_help);
        item5.setEnabled(false);

        //Globalの場合はクラウドメニューを非表示にする
        if(globalRegion){
            MenuItem item8V = menu.findItem(R.id.menu_cloud);
            item8V.setVisible(false);
        }

        return true;
    }

    /**
     * Home closes the screen, refresh only shows the unsupported toast and electricity opens the
     * graph. The other listed items are consumed with no action, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_refresh:
                showUnsupportedMessage();
                break;

            case R.id.menu_room_notification:
                break;

            case R.id.menu_elec:
                openElectricityGraph();
                break;

            case R.id.menu_cloud:
                break;

            case R.id.menu_help:
                break;

            case R.id.menu_change_appliance_info:
                break;

            case R.id.menu_info:
                break;

            case R.id.menu_hms_notification:
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * 選択された部屋の情報を表示する。
     */
    protected void refreshViews() {
        final DriveState roomInfo = getSharedAirConState();

        // 選択された部屋名と、背景画像を設定
        roomInfo.roomKey = getString(R.string.room_name_living);
        // Names missing from roomBackgrounds fall back to bg_living_air.
        if (roomBackgrounds.containsKey(roomInfo.roomKey)) {
            findViewById(R.id.room_background).setBackgroundResource(roomBackgrounds.get(roomInfo.roomKey));
        } else {
            findViewById(R.id.room_background).setBackgroundResource(R.drawable.bg_living_air);
        }
        getSupportActionBar().setTitle(R.string.title_demo_control_aircon);

        // 選択された部屋のテキストを設定
        roomNameText.setText(roomInfo.roomKey);

        // Shows the current clock time as HH:mm, not a time taken from the state.
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        final String updatedTime = getString(R.string.roominfo_update_time);
        updatedTimeText.setText(dateFormat.format(calendar.getTime()) + updatedTime);

        String message;
        // "129" and "125" select the low and high labels; anything else is inserted as the
        // temperature text, e.g. "26".
        switch (roomInfo.modelName) {
            case "129":
                message = getString(R.string.roominfo_low_temperature);
                roomTemperatureText.setText(message);

                break;

            case "125":
                roomTemperatureText.setText(getString(R.string.roominfo_high_temperature));

                break;

            default:
                roomTemperatureText.setText(getString(R.string.roominfo_temperature,
                        roomInfo.modelName));
                break;
        }

        final ImageView humidityIcon = (ImageView) findViewById(R.id.humidity_icon);

        if (!globalRegion) {
            // Both views are made visible first so that an earlier redraw with empty humidity does
            // not leave them hidden.
            humidityIcon.setVisibility(View.VISIBLE);
            roomHumidityText.setVisibility(View.VISIBLE);

            switch (roomInfo.serialNumber) {
                case "":
                    /* 湿度を取得していない */
                    humidityIcon.setVisibility(View.GONE);
                    roomHumidityText.setVisibility(View.GONE);

                    break;

                case "0":
                    /* 低湿 */
                    roomHumidityText.setText(getString(R.string.roominfo_low_humidity));

                    break;

                case "100":
                    /* 多湿 */
                    roomHumidityText.setText(getString(R.string.roominfo_high_humidity));

                    break;

                case "253":
                    /* 測定できません。*/
                    roomHumidityText.setText(getString(R.string.roominfo_unmeasurable_humidity));

                    break;

                default:
                    roomHumidityText.setText(getString(R.string.roominfo_humidity,
                            roomInfo.serialNumber));
            }
        } else {
            /* グローバル版は湿度を表示しない*/
            humidityIcon.setVisibility(View.GONE);
            roomHumidityText.setVisibility(View.GONE);
        }

        // フィルター画像を更新
        updateFilterImage(roomInfo.modelName,roomInfo.serialNumber);

        //リモコン状態
        if ("1".equals(roomInfo.sensorCode)) {
            remoteControlIcon.setVisibility(View.VISIBLE);
        } else {
            remoteControlIcon.setVisibility(View.GONE);
        }

        //COCORO状態
        if ("1".equals(roomInfo.lastResponse) && "01".equals(roomInfo.targetTemp)) {
            cocoroIcon.setVisibility(View.VISIBLE);

            if ("00".equals(roomInfo.targetHumidity)) {
                cocoroIcon.setEnabled(true);
            } else {
                cocoroIcon.setEnabled(false);
            }
        } else {
            cocoroIcon.setVisibility(View.GONE);
        }

        //PCI状態
        if (roomInfo.dehumidifyOn) {
            pciIcon.setEnabled(true);
        } else {
            pciIcon.setEnabled(false);
        }

        // Writes into the shared state, so the human-sensor flag stays false for later redraws
        // too.
        if(globalRegion){
            roomInfo.lockEnabled=false;
        }

        //人感センサー状態
        if(roomInfo.lockEnabled){
            humanSensorIcon.setVisibility(View.VISIBLE);

            // Hex parse: "01" gives 1 and enables the icon; a non-hex string throws
            // NumberFormatException.
            int human = Integer.parseInt(roomInfo.ionCode, 16);
            if(human>0){
                humanSensorIcon.setEnabled(true);
            } else{
                humanSensorIcon.setEnabled(false);
            }

        } else{
            humanSensorIcon.setVisibility(View.GONE);
        }

        // Runs after the individual checks above, so it decides the visibility of the PCI, COCORO
        // and remote-control icons (shown when on, hidden when off); the enabled states set above
        // are kept.
        setStatusIconsVisible(isPowerOn());


        driveModeText.setText(roomInfo.firmwareVersion);
        boolean nonOperatingDrive = isNonOperatingMode(roomInfo.firmwareVersion);

        final int windVolumeResId = getWindVolumeIcon(roomInfo.outdoorTemp);
        // Hidden when the code has no image, the wind flag is "00" or the mode is non-operating;
        // the demo values "41" and "01" show image 2.
        if(windVolumeResId==0 || roomInfo.humidityCode.equals("00") || nonOperatingDrive){
            windVolumeIcon.setVisibility(View.INVISIBLE);
        }else{
            windVolumeIcon.setVisibility(View.VISIBLE);
            windVolumeIcon.setImageResource(windVolumeResId);

        }

        // Dehumidification also hides the wind-volume icon, after the checks above.
        String message3=getString(R.string.drive_mode_dehumidification);
        if(roomInfo.firmwareVersion.equals(message3)){
            windVolumeIcon.setVisibility(View.INVISIBLE);
        }

        final int portraitDirectionResId = getPortraitDirectionIcon(roomInfo.indoorTemp);
        if(portraitDirectionResId==0 || roomInfo.fanCode.equals("00") || nonOperatingDrive){
            portraitDirectionIcon.setVisibility(View.INVISIBLE);
        }else{
            portraitDirectionIcon.setVisibility(View.VISIBLE);
            portraitDirectionIcon.setImageResource(portraitDirectionResId);
        }

        final int landscapeDirectionResId = getLandscapeDirectionIcon(roomInfo.filterCode);
        if(landscapeDirectionResId==0 || roomInfo.swingCode.equals("00") || nonOperatingDrive){
            landscapeDirectionIcon.setVisibility(View.INVISIBLE);
        }else{
            landscapeDirectionIcon.setVisibility(View.VISIBLE);
            landscapeDirectionIcon.setImageResource(landscapeDirectionResId);
        }

        //風向きウィンドウ内のタッチをさせないようにする
        if (nonOperatingDrive) {
            findViewById(R.id.bottom_air_direction_button).setClickable(false);
            findViewById(R.id.bottom_air_direction_icon).setEnabled(false);
        } else {
            findViewById(R.id.bottom_air_direction_button).setClickable(true);
            findViewById(R.id.bottom_air_direction_icon).setEnabled(true);
        }

        // Only the selected tab is rebound here; other tabs get the state through bindState when
        // they are opened.
        if (bottomMenuOpen) {
            BaseModalFragment pageFragment = (BaseModalFragment) pagerAdapter.getTab(selectedIndex).getFragment();
            pageFragment.bindState(roomInfo);
        }
    }

    private void setStatusIconsVisible(boolean powerOn) {
        if (powerOn) {
            pciIcon.setVisibility(View.VISIBLE);
            if(globalRegion){
                cocoroIcon.setVisibility(View.GONE);
            } else {
                cocoroIcon.setVisibility(View.VISIBLE);
            }
            remoteControlIcon.setVisibility(View.VISIBLE);
        }else{
            pciIcon.setVisibility(View.GONE);
            cocoroIcon.setVisibility(View.GONE);
            remoteControlIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Changes the pager page; every caller passes false as the second argument.
     */
    private void showPage(int pageIndex, boolean bottomAnimation) {
        final ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setCurrentItem(pageIndex, bottomAnimation);
    }

    /**
     * Tab button handler. On the same tab, it closes the menu if open, or else binds and selects
     * the tab, marks it open and slides the pager in. On another tab, it changes the page; if the
     * menu was already open it stays open without another animation, otherwise it slides in.
     */
    private void onRoomSelected(View view) {
        final DriveState roomInfo = getSharedAirConState();

        // 現在選択されているアイコンを非選択に
        clearSelection();

        // Tag set by bindRoomButtons; a view without it would fail this unboxing.
        int index = (Integer) view.getTag();

        // ボタンクリック処理。
        if (selectedIndex == index) {
            if (bottomMenuOpen) {
                dismiss();
                return;
            } else {
                BaseModalFragment selFragment = (BaseModalFragment) pagerAdapter.getTab(index).getFragment();
                selFragment.bindState(roomInfo);
                // Searched inside the tapped button, so the tab's icon must be a child of its
                // button view.
                final View selButton = view.findViewById(pagerAdapter.getTab(index).getIconResId());

                // 選択されたアイコンを選択状態に
                selButton.setSelected(true);
                bottomMenuOpen = true;
                selectedIndex = index;
                showPage(index, false);
            }
        } else {
            // Read before showPage, since the page change can set bottomMenuOpen.
            boolean menuOpen = bottomMenuOpen;
            showPage(index, false);
            if (menuOpen) {
                return;
            }
        }

        animatePagerIn();
    }


    /**
     * open electricity's graph activity.
     */
    private void openElectricityGraph() {


            // Passes the application context and the device class "AIR_CON" to the graph screen's
            // intent factory.
            final Intent intent = DemoEcoGraphActivity.createIntent(DemoAirConControlActivity.this
                    .getApplicationContext(), "AIR_CON");

            startActivity(intent);
    }


    /**
     * slide-in bottom menu.
     */
    private void animatePagerIn() {
        final View pagerView = findViewById(R.id.view_pager);

        // The transparent layer shown next is hidden again by dismiss.
        pagerView.startAnimation(slideInAnimation);

        // 透明のレイヤーを表示する
        findViewById(R.id.transparent_background).setVisibility(View.VISIBLE);
    }

    // デモでは実機へのコマンド送信は行わない
    private void handleModeCommand(int mode, float temperatureGuide, int ion_flag) {
    }

    /**
     * Applies a mode accepted in the confirm dialog: stores and publishes its label, records the
     * hex mode and temperature, redraws, then closes the dialog and the menu.
     */
    private void onModeConfirmed(int mode,
            float temperatureGuide,
            int ion_flag) {
        handleModeCommand(mode, temperatureGuide, ion_flag);
        DriveState state = getSharedAirConState();
        String modeText = buildDriveModeLabel(mode, temperatureGuide, ion_flag);
        state.firmwareVersion = modeText;

        String driveMode;
        if (mode == 0x45) {
            driveMode = getString(R.string.drive_mode_plasmacluster);
        } else {
            driveMode = modeText;
        }
        DemoApplianceListActivity.airConDriveMode = driveMode;

        int modeInt = mode;
        // Stores the mode as lowercase hex, e.g. 0x42 gives "42"; the checks below depend on that
        // form.
        String modeHex = Integer.toHexString(modeInt);
        state.rawFrame = modeHex;
        // Cooling saves its temperature in deviceId and heating in deviceName, e.g. 24.5f becomes
        // "24.5".
        if (state.rawFrame.equals("42")) {
            state.deviceId = String.valueOf(temperatureGuide);
        }
        if (state.rawFrame.equals("43")) {
            state.deviceName = String.valueOf(temperatureGuide);
        }

        // The redraw runs while bottomMenuOpen is still true, so the open tab is rebound with the
        // new mode before dismiss clears the flag.
        refreshViews();

        // Relies on confirmDialog having been set by applyDimensions.
        confirmDialog.dismiss();
        confirmDialog = null;
        dismiss();

        showCompleteToast();

    }

    /**
     * Shows a confirmation dialog for a mode picked in the bottom menu; nothing changes until OK,
     * which calls onModeConfirmed with the same arguments. The dialog is built from confirm_dialog
     * with its own OK and cancel buttons, and a touch outside does not close it.
     */
    @Override
    public void applyDimensions(int mode,
                                 float temperatureGuide,
                                 int ion_flag) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                DemoAirConControlActivity.this
                        );
                builder.setCancelable(true);

                LayoutInflater inflater = LayoutInflater.from(
                        DemoAirConControlActivity.this);
                LinearLayout dialogContent = (LinearLayout) inflater.inflate(
                        R.layout.confirm_dialog, null);

                builder.setView(dialogContent);
                // modeText feeds only the start sentence; stop requests (0x31) leave it unused.
                String modeText = buildConfirmModeLabel(mode, temperatureGuide, ion_flag);
                String message2 = buildConfirmMessage(mode, modeText);
                builder.setMessage(message2);

                confirmDialog = builder.create();
                confirmDialog.setCanceledOnTouchOutside(false);
                // Cancelling closes the dialog with no further action.
                confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                //ボタン押下イベントを付加
                //"ＯＫ"ボタン
                Button buttonOk = (Button) dialogContent.findViewById(R.id.ok);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onModeConfirmed(
                                mode,
                                temperatureGuide,
                                ion_flag);
                    }
                });

                //"キャンセル"ボタン
                Button buttonCancel = (Button) dialogContent.findViewById(R.id.cancel);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //ダイアログを消す
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                confirmDialog.show();

            }



    /**
     * Built when the activity object is constructed, before onCreate adds the resource-array
     * names. ROOM_LABELS must have at least 19 entries; indices 10–12, 13–15 and 16–18 share
     * bg_child_air, bg_japanese_air and bg_western_air.
     */
    public final HashMap<String, Integer> roomBackgrounds = new HashMap<String, Integer>() {{
        put(PairingInputActivity.ROOM_LABELS[0], R.drawable.bg_living_air);
        put(PairingInputActivity.ROOM_LABELS[1], R.drawable.bg_kitchen_air);
        put(PairingInputActivity.ROOM_LABELS[2], R.drawable.bg_dining_air);
        put(PairingInputActivity.ROOM_LABELS[3], R.drawable.bg_wash_air);
        put(PairingInputActivity.ROOM_LABELS[4], R.drawable.bg_bed_air);
        put(PairingInputActivity.ROOM_LABELS[5], R.drawable.bg_study_air);
        put(PairingInputActivity.ROOM_LABELS[6], R.drawable.bg_closet_air);
        put(PairingInputActivity.ROOM_LABELS[7], R.drawable.bg_entrance_air);
        put(PairingInputActivity.ROOM_LABELS[8], R.drawable.bg_work_air);
        put(PairingInputActivity.ROOM_LABELS[9], R.drawable.bg_veranda_air);
        put(PairingInputActivity.ROOM_LABELS[10], R.drawable.bg_child_air);
        put(PairingInputActivity.ROOM_LABELS[11], R.drawable.bg_child_air);
        put(PairingInputActivity.ROOM_LABELS[12], R.drawable.bg_child_air);
        put(PairingInputActivity.ROOM_LABELS[13], R.drawable.bg_japanese_air);
        put(PairingInputActivity.ROOM_LABELS[14], R.drawable.bg_japanese_air);
        put(PairingInputActivity.ROOM_LABELS[15], R.drawable.bg_japanese_air);
        put(PairingInputActivity.ROOM_LABELS[16], R.drawable.bg_western_air);
        put(PairingInputActivity.ROOM_LABELS[17], R.drawable.bg_western_air);
        put(PairingInputActivity.ROOM_LABELS[18], R.drawable.bg_western_air);
    }};
}
