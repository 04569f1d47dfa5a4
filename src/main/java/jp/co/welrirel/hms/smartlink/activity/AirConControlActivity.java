/*
 * Air-conditioner control screen that draws the state held by the inherited deviceManager and
 * turns user choices into device commands. onCreate loads the appliance, wires the power button
 * and three bottom tabs to an UnSwipeableViewPager, and later update results reach refreshViews
 * through mainHandler. The tab fragments call back into applyDimensions, setOperationState,
 * sendCurrentSettings and onDone. Power and mode commands pass through a confirmation dialog in
 * confirm, while sendCurrentSettings sends at once. bottomMenuOpen and selectedIndex record which
 * tab sheet is showing and are shared by the tab listeners, dismiss and refreshViews.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AirConWindFragment;
import jp.co.welrirel.hms.smartlink.AirConditionerModeFragment;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.TabPagerAdapter;
import jp.co.welrirel.hms.smartlink.TimerFragment;
import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.aircon.frame.AirconCommandBuilder.CommandParams;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveModeText;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * エアコン操作画面。機器の状態(運転、モード、設定温度、室温、湿度、風量・風向)を表示し、
 * 電源、運転モード・温度(モードタブ)、風量・風向(風タブ)、タイマー(タイマータブ)を操作する。
 * 更新時刻、次のタイマー、状態アイコン、天気も表示し、メニューから機器ごとの画面を開く。
 * 状態の取得とコマンド送信は継承した deviceManager (DeviceController) が行う。
 */
public class AirConControlActivity extends ApplianceActivity
        implements BaseModalFragment.ActivityHost, BaseModalFragment.Completable {

    public static final String ACTION_AIRCON_CONTROL = AppModel.PACKAGE_NAME + ".AIRCON_CONTROL"; // エアコン操作

    /** フィルター画像 [温度帯][湿度帯] */
    public static final int[][] filterImagesNormal = new int[20][4];
    static {
        // Bands 0-5 get the cold image, 6-12 the mild one and 13-19 the hot one. Every humidity
        // column in a row is filled alike, so the humidity band does not change the chosen
        // picture.
        for (int band = 0; band < filterImagesNormal.length; band++) {
            Arrays.fill(filterImagesNormal[band], band < 6 ? R.drawable.air_filter_cold
                    : (band < 13 ? R.drawable.air_filter_mild : R.drawable.air_filter_hot));
        }
    }

    /** 風量・上下風向・左右風向のコードと画像 */
    private static final String[] VOLUME_CODES = {"41", "31", "33", "35", "37", "38"};
    /**
     * Each image array runs parallel to its code array: showWindImage finds a code's index and
     * uses the image at that same index, so both arrays must keep the same length and order.
     */
    private static final int[] VOLUME_IMAGES = {R.drawable.air_control_mode_auto, R.drawable.air_control_mode_quiet,
            R.drawable.air_control_mode_very_weak, R.drawable.air_control_mode_weak,
            R.drawable.air_control_mode_strong, R.drawable.air_control_mode_rapid};
    private static final String[] PORTRAIT_CODES = {"00", "01", "02", "03", "04", "05", "07"};
    private static final int[] PORTRAIT_IMAGES = {R.drawable.air_control_portrait_auto,
            R.drawable.air_control_portrait_obliquely_upward, R.drawable.air_control_portrait_horizontal,
            R.drawable.air_control_portrait_obliquely_downward_1, R.drawable.air_control_portrait_obliquely_downward_2,
            R.drawable.air_control_portrait_down, R.drawable.air_control_portrait_swing};
    /**
     * Codes are compared after toUpperCase, so hex letters here must stay upper case, as in "0A"
     * and "0F".
     */
    private static final String[] LANDSCAPE_CODES = {"0A", "01", "02", "03", "07", "08", "0F"};
    private static final int[] LANDSCAPE_IMAGES = {R.drawable.air_control_landscape_auto,
            R.drawable.air_control_landscape_straight, R.drawable.air_control_landscape_left,
            R.drawable.air_control_landscape_right, R.drawable.air_control_landscape_wide,
            R.drawable.air_control_landscape_enclose, R.drawable.air_control_landscape_swing};

    private TabPagerAdapter pagerAdapter;
    private boolean bottomMenuOpen = false; // 下メニュー開閉状態
    private int selectedIndex = 0;          // 選択されている下メニュー(初期はモード)
    /**
     * windParams is null until setOperationState runs, and sendCurrentSettings sends whatever it
     * holds.
     */
    private CommandParams windParams;       // 風タブで選ばれた風量・風向

    /**
     * Sets the action and extras on the intent passed in and returns that same intent; requested
     * is stored under "no_update".
     */
    public static Intent createIntent(Intent intent, ApplianceInfo appliance, boolean fromList, boolean requested) {
        intent.setAction(ACTION_AIRCON_CONTROL);
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("from_list", fromList);
        intent.putExtra("no_update", requested);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After re-creation, the appliance comes from the saved state rather than a lookup by id,
        // and the model's selected appliance is left as it was.
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            fromList = savedInstanceState.getBoolean("FROM_LIST");
        } else {
            // 選択されたエアコンを取得
            appliance = AppModel.getInstance().findApplianceById(getIntent().getStringExtra("appliance_id"));
            AppModel.getInstance().setSelectedAppliance(appliance);
            fromList = getIntent().getBooleanExtra("from_list", false);
        }
        // deviceManager gets the appliance before the splash check, so it is set even when
        // onCreate returns early without inflating the layout.
        deviceManager.setDeviceSettings(appliance);

        if (isRedirectingToSplash()) {
            return;
        }
        setContentView(R.layout.activity_air_conditioner_control);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(appliance.applianceName);
        }
        setupPinpointWeather();
        // エアコンの状態には運転モードの補足が無い(空気清浄機の補足の無い運転と同じく隠す)
        findViewById(R.id.drive_mode_sub).setVisibility(View.GONE);

        findViewById(R.id.btn_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
                confirmPower();
            }
        });

        // タブの順序: 0 モード, 1 風, 2 タイマー
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addTab(new TabPagerAdapter.TabInfo(
                AirConditionerModeFragment.newInstance(R.layout.fragment_airconditioner_bottom_mode),
                AirConditionerModeFragment.TAG, R.id.bottom_mode_button, R.id.bottom_mode_temp_icon));
        pagerAdapter.addTab(new TabPagerAdapter.TabInfo(
                AirConWindFragment.newInstance(R.layout.fragment_airconditioner_bottom_airdirection),
                AirConWindFragment.TAG, R.id.bottom_air_direction_button, R.id.bottom_air_direction_icon));
        pagerAdapter.addTab(new TabPagerAdapter.TabInfo(
                TimerFragment.newInstance(R.layout.fragment_airconditioner_bottom_timer),
                TimerFragment.TAG, R.id.bottom_timer_button, R.id.bottom_timer_icon));
        // Each tab button carries its tab index as its tag, which onBottomMenuClicked reads back
        // to pick the page.
        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            View button = findViewById(pagerAdapter.getTab(index).getTitleResId());
            button.setTag(Integer.valueOf(index));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBack();
                    onBottomMenuClicked(view);
                }
            });
        }

        UnSwipeableViewPager pager = (UnSwipeableViewPager) findViewById(R.id.view_pager);
        // An offscreen limit equal to the page count keeps every tab page created, so bindState
        // can be called on any tab's fragment while another page is showing.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page switch, including setCurrentItem from onBottomMenuClicked, rebinds
                // the new tab with the current state and marks the sheet open. With no state,
                // nothing changes.
                DriveState state = currentState();
                if (state != null) {
                    clearSelection();
                    findViewById(pagerAdapter.getTab(position).getIconResId()).setSelected(true);
                    ((BaseModalFragment) pagerAdapter.getTab(position).getFragment()).bindState(state);
                    bottomMenuOpen = true;
                    selectedIndex = position;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_air_conditioner_control, menu);
        // 空気清浄機画面・デモ画面と同じく、Globalでは部屋の通知とクラウドを出さない(NAは電気代も)
        if (AppUtils.isGlobalBuild()) {
            menu.findItem(R.id.menu_room_notification).setVisible(false);
            menu.findItem(R.id.menu_cloud).setVisible(false);
            // In the Global build, the electricity item is shown only outside the NA region; other
            // builds keep the visibility set in the menu resource.
            menu.findItem(R.id.menu_elec).setVisible(!AppUtils.isNaRegion());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityNavigator navigator = ActivityNavigator.getInstance();
        switch (item.getItemId()) {
            case android.R.id.home:
                // 家電リストにもどる
                navigator.toApplianceListDefault(this);
                return true;
            case R.id.menu_refresh:
                // 状態と天気を取り直す
                if (!isProgressShowing()) {
                    showProgress(stale ? 2 : 0);
                    deviceManager.requestUpdate(false);
                    PinpointWeatherInformationActivity.requestPinpointWeather(this, getZipCode());
                }
                return true;
            case R.id.menu_change_appliance_info:
                navigator.toApplianceModify(this, appliance);
                return true;
            case R.id.menu_room_notification:
                navigator.toLocationServiceSetting(this, appliance, appliance.applianceName);
                return true;
            case R.id.menu_hms_notification:
                navigator.toNotificationSetting(this, appliance, deviceManager.getVariant(),
                        deviceManager.isExtendedStatus(), deviceManager.getDeviceCode(), false);
                return true;
            case R.id.menu_elec:
                navigator.toElectricExpense(this, appliance);
                return true;
            case R.id.menu_maintenance:
                navigator.toMaintenance(this, appliance);
                return true;
            case R.id.menu_info:
                navigator.toApplianceInfo(this, appliance);
                return true;
            case R.id.menu_cloud:
                DriveState state = currentState();
                // The cloud settings screen gets true only when a state exists and its
                // lastResponse is "1".
                navigator.toCocoroAirSettingDefault(this, appliance, state != null && "1".equals(state.lastResponse), 0);
                return true;
            case R.id.menu_graph:
                navigator.toApplianceGraph(this, appliance, 0);
                return true;
            case R.id.menu_help:
                navigator.toHelp(this, 2); // HelpActivity の 2: エアコン
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Every caller handles a null record, either by doing nothing or by passing false.
     */
    private DriveState currentState() {
        return (DriveState) deviceManager.getStatusRecord();
    }

    /**
     * Unselects every tab icon; callers then select at most the one for the tab being shown.
     */
    private void clearSelection() {
        for (TabPagerAdapter.TabInfo tab : pagerAdapter.getTabs()) {
            findViewById(tab.getIconResId()).setSelected(false);
        }
    }

    /** 下メニューのボタン: 同じタブなら開閉、別のタブならページを切り替える。 */
    private void onBottomMenuClicked(View view) {
        DriveState state = currentState();
        if (state == null) {
            return;
        }
        clearSelection();
        int index = (Integer) view.getTag();
        // For example, with tab 0 open, tapping tab 0 closes the sheet, and tapping it again while
        // closed rebinds and reopens it. Tapping tab 2 instead switches pages, and onPageSelected
        // does the binding.
        if (selectedIndex == index) {
            if (bottomMenuOpen) {
                dismiss();
                return;
            }
            ((BaseModalFragment) pagerAdapter.getTab(index).getFragment()).bindState(state);
            findViewById(pagerAdapter.getTab(index).getIconResId()).setSelected(true);
            bottomMenuOpen = true;
        } else {
            ((ViewPager) findViewById(R.id.view_pager)).setCurrentItem(index, false);
        }
        // Both the reopen and the page-switch paths reach this point; the closing path returns
        // above, so the sheet stays hidden.
        findViewById(R.id.view_pager).setVisibility(View.VISIBLE);
        findViewById(R.id.transparent_background).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the sheet but keeps selectedIndex, so the next tap on the same tab reopens it instead
     * of switching pages.
     */
    @Override
    public void dismiss() {
        clearSelection();
        findViewById(R.id.view_pager).setVisibility(View.INVISIBLE);
        findViewById(R.id.transparent_background).setVisibility(View.INVISIBLE);
        bottomMenuOpen = false;
    }

    /** 電源: 運転中なら停止、停止中なら最後の運転モードで運転を確認してから送る。 */
    private void confirmPower() {
        final DriveState state = currentState();
        if (state == null) {
            return;
        }
        // rawFrame is parsed as hex, so "43" gives 0x43. For that mode the temperature comes from
        // deviceName, and otherwise from deviceId. A non-numeric value throws
        // NumberFormatException before any dialog appears.
        final int mode = Integer.parseInt(state.rawFrame, 16);
        final float temperature = Float.parseFloat(mode == 0x43 ? state.deviceName : state.deviceId);
        String message = state.powerOn ? getString(R.string.confirm_command_device_stop, appliance.applianceName)
                : getString(R.string.confirm_command_device_start, appliance.applianceName,
                DriveModeText.getDriveModeText(this, state.rawFrame));
        confirm(message, new Runnable() {
            @Override
            public void run() {
                // The choice uses the state captured when the dialog opened, not the state at the
                // moment OK is pressed.
                if (state.powerOn) {
                    deviceManager.sendStandbyCommand();
                } else {
                    // Starting again sends the last mode and its temperature with soft set to 0.
                    deviceManager.sendTemperatureSetting(new CommandParams(mode, temperature, 0));
                }
            }
        });
    }

    /**
     * Cancel does nothing. OK marks a command pending, shows progress and puts deviceManager in
     * command mode, in that order, before running the command.
     */
    private void confirm(String message, final Runnable command) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        commandPending = true;
                        showProgress(1);
                        deviceManager.setCommandMode(true);
                        command.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** モードタブの決定: 運転モード・温度・ソフト運転を確認してから送り、次回の表示用に保存する。 */
    @Override
    public void applyDimensions(final int mode, final float temperature, final int soft) {
        // Integer.toHexString gives lower-case hex without a prefix, so 0x42 becomes "42". That
        // string names the mode in the dialog and is saved for the appliance's productCode.
        final String modeCode = Integer.toHexString(mode);
        confirm(getString(R.string.confirm_command_device_start, appliance.applianceName,
                DriveModeText.getDriveModeText(this, modeCode)), new Runnable() {
            @Override
            public void run() {
                // Preferences are written only after OK. A default temperature is saved only for
                // mode 0x42 or 0x43, as text such as "26.0" for 26f.
                PreferenceStore.setDriveModeDeviceId(AirConControlActivity.this, modeCode, appliance.productCode);
                if (mode == 0x42) {
                    PreferenceStore.setCoolDefaultDeviceId(AirConControlActivity.this, String.valueOf(temperature), appliance.productCode);
                } else if (mode == 0x43) {
                    PreferenceStore.setWarmDefaultDeviceId(AirConControlActivity.this, String.valueOf(temperature), appliance.productCode);
                }
                deviceManager.sendTemperatureSetting(new CommandParams(mode, temperature, soft));
            }
        });
    }

    /** 風タブで選ばれた風量・上下風向・左右風向を保持し、次回の表示用に保存する。 */
    public void setOperationState(String volume, String portrait, String landscape) {
        // The choices are saved to preferences at once. Nothing is sent until sendCurrentSettings
        // runs.
        windParams = new CommandParams(volume, portrait, landscape);
        PreferenceStore.setWindVolume(this, volume);
        PreferenceStore.setWindPort(this, portrait);
        PreferenceStore.setWindLand(this, landscape);
    }

    /** 保持している風量・風向を送る。 */
    public void sendCurrentSettings() {
        // Sends without a confirmation dialog, using the same pending, progress and command-mode
        // steps that confirm runs on OK.
        commandPending = true;
        showProgress(1);
        deviceManager.setCommandMode(true);
        deviceManager.sendCommandSetting(windParams);
    }

    /** タイマーの変更が完了した。 */
    @Override
    public void onDone() {
        dismiss();
    }

    @Override
    public View findView(int id) {
        return findViewById(id);
    }

    @Override
    public void onAirConWarning() {
    }

    @Override
    protected void onUpdateSucceeded() {
        refreshViewsOnUiThread();
    }

    @Override
    protected void onUpdateFailed() {
        refreshViewsOnUiThread();
    }

    /**
     * Both update outcomes redraw the same way. The work is posted to mainHandler, so views change
     * on that handler's thread.
     */
    private void refreshViewsOnUiThread() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /** 機器の状態を表示する。 */
    protected void refreshViews() {
        DriveState state = currentState();
        if (state == null) {
            return;
        }
        // The room background is looked up by roomKey in the map for the current power state; a
        // missing key falls back to the default living-room image for that state.
        Integer background = (state.powerOn ? roomImageOnIds : roomImageOffIds).get(state.roomKey);
        findViewById(R.id.room_background).setBackgroundResource(background != null ? background
                : (state.powerOn ? R.drawable.bg_living_air : R.drawable.bg_living_off_air));
        ((TextView) findViewById(R.id.room_name)).setText(state.roomKey);
        ((TextView) findViewById(R.id.drive_mode)).setText(state.firmwareVersion);
        TextView temperatureText = (TextView) findViewById(R.id.room_temperature);
        // modelName holds the room temperature text. "129" and "125" select fixed low and high
        // strings, and any other value is formatted into roominfo_temperature.
        if ("129".equals(state.modelName)) {
            temperatureText.setText(R.string.roominfo_low_temperature);
        } else if ("125".equals(state.modelName)) {
            temperatureText.setText(R.string.roominfo_high_temperature);
        } else {
            temperatureText.setText(getString(R.string.roominfo_temperature, state.modelName));
        }
        TextView humidityText = (TextView) findViewById(R.id.room_humidity);
        // An empty serialNumber hides the humidity row, though its text is still set.
        humidityText.setVisibility(state.serialNumber.isEmpty() ? View.GONE : View.VISIBLE);
        humidityText.setText(getString(R.string.roominfo_humidity, state.serialNumber));
        updateFilterImage(state.modelName, state.serialNumber);
        // 更新時刻(古い状態は「--:--」)、次のタイマー、状態アイコン
        showUpdatedTime((TextView) findViewById(R.id.updated_time),
                state.isExpired(appliance.serialNumber) ? null : state.updatedAt);
        requestNextTimer((ImageView) findViewById(R.id.ic_status_timer), (TextView) findViewById(R.id.text_status_timer));
        showStatusIcons(state);

        // Each wind image shows only while running and when its paired code is not "00". The code
        // passed last picks the image; for example, outdoorTemp "41" selects the first volume
        // image.
        showWindImage(R.id.aircon_wind_volume, state.powerOn && !"00".equals(state.humidityCode),
                VOLUME_CODES, VOLUME_IMAGES, state.outdoorTemp);
        showWindImage(R.id.aircon_direction_portrait, state.powerOn && !"00".equals(state.fanCode),
                PORTRAIT_CODES, PORTRAIT_IMAGES, state.indoorTemp);
        showWindImage(R.id.aircon_direction_landscape, state.powerOn && !"00".equals(state.swingCode),
                LANDSCAPE_CODES, LANDSCAPE_IMAGES, state.filterCode);

        // 開いているタブだけ新しい状態で表示し直す
        if (bottomMenuOpen) {
            ((BaseModalFragment) pagerAdapter.getTab(selectedIndex).getFragment()).bindState(state);
        }
    }

    /**
     * 状態アイコン(デモ画面と同じ): PCI・リモコン・COCOROは運転中だけ、COCOROと人感センサーはGlobalでは出さない。
     */
    private void showStatusIcons(DriveState state) {
        boolean global = AppUtils.isGlobalBuild();
        // The PCI icon is shown while running and enabled by dehumidifyOn. The remote-control icon
        // is always enabled when shown.
        showStatusIcon(R.id.ic_status_pci, state.powerOn, state.dehumidifyOn);
        showStatusIcon(R.id.ic_status_remote_control, state.powerOn && "1".equals(state.sensorCode), true);
        showStatusIcon(R.id.ic_status_cocoro, state.powerOn && !global && "1".equals(state.lastResponse)
                && "01".equals(state.targetTemp), "00".equals(state.targetHumidity));
        // ionCode is parsed as hex, so "0A" gives 10 and enables the icon, while "00" disables it.
        // A non-hex value throws NumberFormatException.
        showStatusIcon(R.id.ic_status_human_sensor, state.lockEnabled && !global, Integer.parseInt(state.ionCode, 16) > 0);
    }

    /**
     * Hidden icons use GONE, so they take no space in the layout.
     */
    private void showStatusIcon(int viewId, boolean shown, boolean enabled) {
        View icon = findViewById(viewId);
        icon.setVisibility(shown ? View.VISIBLE : View.GONE);
        icon.setEnabled(enabled);
    }

    private void showWindImage(int viewId, boolean shown, String[] codes, int[] images, String code) {
        ImageView view = (ImageView) findViewById(viewId);
        // Null becomes "" and lower-case codes are upper-cased, so "0f" finds "0F" at index 6. An
        // unknown code makes the view INVISIBLE and leaves its previous image in place.
        int index = Arrays.asList(codes).indexOf(code == null ? "" : code.toUpperCase());
        view.setVisibility(shown && index >= 0 ? View.VISIBLE : View.INVISIBLE);
        if (index >= 0) {
            view.setImageResource(images[index]);
        }
    }

    /** 室温(温度帯)と湿度(湿度帯)からフィルター画像を選ぶ。測れない値は中央の帯とする。 */
    private void updateFilterImage(String temperature, String humidity) {
        int temperatureBand = 10;
        int humidityBand = 2;
        try {
            // The temperature band is the value minus 14, clamped to 0..19, and the humidity band
            // is (value - 1) / 20, clamped to 0..3. For example, "25" and "45" give [11][2], "40"
            // gives temperature band 19, and humidity "0" gives 0 because -1/20 truncates to 0. If
            // only the humidity fails to parse, the temperature band already computed is kept.
            temperatureBand = Math.max(0, Math.min(filterImagesNormal.length - 1, Integer.parseInt(temperature) - 14));
            humidityBand = Math.max(0, Math.min(3, (Integer.parseInt(humidity) - 1) / 20));
        } catch (NumberFormatException e) {
            // 湿度を取得していない
        }
        ((ImageView) findViewById(R.id.image_filter)).setImageResource(filterImagesNormal[temperatureBand][humidityBand]);
    }
}
