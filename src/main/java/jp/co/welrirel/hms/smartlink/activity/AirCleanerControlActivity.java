/*
 * Shows and controls one air cleaner. onCreate resolves the appliance from saved state or the
 * launching intent, builds bottom-menu tabs in a pager according to the device's capabilities, and
 * wires the room, weather and graph views. Status comes through the inherited deviceManager.
 * onUpdateSucceeded posts onUpdateFailed, which repaints readings, status icons and mode text,
 * then enables or disables the bottom buttons for the current operation mode. Timer details and
 * pet info come from sync-manager requests whose callbacks post UI work to mainHandler.
 * currentStatus copies the pet flags into every status snapshot, and commands from fragments or
 * the home-fit dialog all go through onItemSelected to deviceManager.sendCommand.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AirCleanerModeFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerOptionFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerPowerFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerTimerFragment;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DialogCallback;
import jp.co.welrirel.hms.smartlink.ExpiringInfo;
import jp.co.welrirel.hms.smartlink.HumidifierModeFragment;
import jp.co.welrirel.hms.smartlink.ModelCodeChecker;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.TabPagerAdapter;
import jp.co.welrirel.hms.smartlink.TimerSettingFragment;
import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;
import jp.co.welrirel.hms.smartlink.weeklytimer.ui.WeeklyTimerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCleanerControlActivity extends ApplianceActivity implements BaseModalFragment.NavigationHost, BaseModalFragment.OptionHost,
        ApplianceApi.ResponseCallback, BaseModalFragment.Refreshable {
    /**
     * Intent action that newIntent sets on every launch intent for this screen.
     */
    public static final String ACTION_AIRCLEANER_CONTROL   = AppModel.PACKAGE_NAME + ".aircleaner_control";
    /**
     * 対応機種一覧
     */
    public static final List<String> SUPPORTED_MODELS = Arrays.asList(
            "FXJ80M"
            );

    /**
     * View references are looked up once in onCreate after setContentView. They stay null when
     * onCreate returns early for a splash redirect.
     */
    private TextView roomNameText;
    private TextView updatedTimeText;
    private TextView temperatureText;
    private TextView humidityText;
    private ImageView filterImage;
    private ImageView pciIcon;
    private ImageView humidIcon;
    private ImageView cloudIcon;
    private ImageView cocoroIcon;
    private ImageView lightIcon;
    private ImageView humanSensorIcon;
    /**
     * First timer slot, with timerStatusText beside it. It holds the on-timer, or whichever single
     * timer the weekly or on/off path reports.
     */
    private ImageView onOffTimerIcon;
    private TextView timerStatusText;
    /**
     * Second timer slot. Only the next-timer path uses it, to show an off-timer next to an
     * on-timer.
     */
    private ImageView onOffTimerIcon2;
    private TextView timerStatusText2;
    private ImageView dogIcon;
    private ImageView catIcon;
    private ImageView lockIcon;
    private ImageView ledIcon;

    private TextView driveModeText;
    private TextView driveModeSubText;
    private FrameLayout homeFitFrame;
    /**
     * The order of tabs in this adapter is the contract. A tab's position is both its pager page
     * and the Integer tag on its bottom button, so onBottomMenuClicked and onPageSelected index it
     * directly.
     */
    private TabPagerAdapter bottomMenuAdapter;
    private AirCleanerPowerFragment onOffFragment;
    private AirCleanerModeFragment modeFragment;
    private AirCleanerTimerFragment nextTimerFragment;
    private TimerSettingFragment timerFragment;
    private WeeklyTimerFragment weeklyTimerFragment;
    private AirCleanerOptionFragment otherSettingFragment;
    /**
     * Created only when the device reports a humidifier.
     */
    private HumidifierModeFragment humidifierButtonFragment;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * True while the bottom sheet is shown. onUpdateFailed rebinds every tab's fragment only while
     * this holds.
     */
    private boolean isMenuOpen = false;
    /**
     * Cleared when the support info dialog (id 203) is dismissed.
     */
    private boolean supportInfoShown = false;
    /**
     * Pager position of the last shown tab. It starts at 0, so the first tap on the first button
     * takes the same-index branch of onBottomMenuClicked.
     */
    private int selectedMenuIndex = 0;
    /**
     * Decides in onCreateOptionsMenu whether the room-notification item stays visible when
     * isSmartLinkEnabled is false.
     */
    private ModelCodeChecker notificationChecker;
    /**
     * Pet flags. onPetInfoReceived fills them, a failed or malformed pet request clears them, and
     * currentStatus copies them into every snapshot.
     */
    protected boolean hasDogPet = false;
    protected boolean hasCatPet = false;

    /**
     * True when the parsed raw data reports child-lock support or the model code is in
     * SUPPORTED_MODELS. Gates the lock icon, the other-setting tab and the other-setting button.
     */
    private boolean supportsAdvancedFeatures() {
        return DeviceStatus.parse(appliance.getRawData()).supportsChildLock() || SUPPORTED_MODELS.contains(appliance.modelCode);
    }

    /**
     * Each has... check below parses the string it is given with DeviceStatus.parse and asks for
     * one capability. Every caller passes appliance.getRawData().
     */
    private boolean hasCloudSetting(String modelCode) {
        return DeviceStatus.parse(modelCode).supportsCloudSetting();
    }

    private boolean hasHumidifier(String modelCode) {
        return DeviceStatus.parse(modelCode).supportsHumidifier();
    }

    /**
     * True when the parsed raw data reports LED support or the model is listed. Gates the LED icon
     * and, together with supportsAdvancedFeatures, the other-setting button.
     */
    private boolean supportsHumidSensor() {
        return DeviceStatus.parse(appliance.getRawData()).supportsLed() || SUPPORTED_MODELS.contains(appliance.modelCode);
    }

    private boolean hasNextTimer(String modelCode) {
        return DeviceStatus.parse(modelCode).supportsNextTimer();
    }

    private boolean hasOnOffTimer(String modelCode) {
        return DeviceStatus.parse(modelCode).supportsOnOffTimer();
    }

    private boolean hasWeeklyTimer(String modelCode) {
        return DeviceStatus.parse(modelCode).supportsWeeklyTimer();
    }

    /**
     * Rebuilds both pet flags from the pet_info array. An entry whose kind is exactly "dog" sets
     * hasDogPet, and any other kind sets hasCatPet. Example: kinds ["dog", "rabbit"] make both
     * true, and an empty array makes both false. The icons are then refreshed on the main thread.
     * A missing pet_info key throws to the caller, which clears both flags.
     */
    private void onPetInfoReceived(JSONObject response) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), String.format("petInfoGetCompleted"));
        }
        JSONArray petInfo = response.getJSONArray("pet_info");
        // Reset first, so a pet removed since the last request disappears.
        hasDogPet = false;
        hasCatPet = false;

        for (int i = 0; i < petInfo.length(); i++) {
            // compareTo returning 0 is an exact, case-sensitive match, so a kind of "Dog" counts
            // as a cat here.
            if (petInfo.getJSONObject(i).getString("kind").compareTo("dog") == 0) {
                hasDogPet = true;
            } else {
                hasCatPet = true;
            }
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                updatePetIcons();
            }
        });
    }

    /**
     * Used for the unknown-reading state. It picks the off background for the room key, falls back
     * to the living-room off image when the key has no entry, and hides the filter colour overlay.
     */
    private void setRoomBackground(String name) {
        if (roomImageOffIds.containsKey(name)) {
            findViewById(R.id.room_background).setBackgroundResource(roomImageOffIds.get(name));
        } else {
            findViewById(R.id.room_background).setBackgroundResource(R.drawable.bg_living_off_air);
        }
        filterImage.setVisibility(View.GONE);
    }

    /**
     * Maps the air colour level to an overlay: 1 to 4 give colours 2 to 5, and 0 or any other
     * value gives colour 1. Example: 0x03 shows bg_air_color_4. Making the overlay visible undoes
     * the hiding done by setRoomBackground.
     */
    private void setFilterColor(int valueF) { // Filter Color
        ImageView filterImage = (ImageView) findViewById(R.id.image_filter);
        filterImage.setVisibility(View.VISIBLE);
        int image;
        switch (valueF) {
        case 0x01:
            image = R.drawable.bg_air_color_2;
            break;
        case 0x02:
            image = R.drawable.bg_air_color_3;
            break;
        case 0x03:
            image = R.drawable.bg_air_color_4;
            break;
        case 0x04:
            image = R.drawable.bg_air_color_5;
            break;
        default:
            image = R.drawable.bg_air_color_1;
            break;

        }
        filterImage.setImageResource(image);
    }

    /**
     * Dust badge: levels 1 to 3 show the middle text on the medium badge, and 4 shows the top text
     * on the large badge. Anything else, 0 included, shows the lowest text on the small badge.
     */
    private void setDustLevel(int valueC, TextView dustLevelText) { // Dust(ホコリ)
        if (valueC == 0x02 || valueC == 0x01 || valueC == 0x03) {
            dustLevelText.setText(getString(R.string.airclean_air_level_1));
            dustLevelText.setBackgroundResource(R.drawable.ic_state_m);
        } else if (valueC == 0x04) {
            dustLevelText.setText(getString(R.string.airclean_air_level_2));
            dustLevelText.setBackgroundResource(R.drawable.ic_state_l);
        } else {
            dustLevelText.setText(getString(R.string.airclean_air_level_0));
            dustLevelText.setBackgroundResource(R.drawable.ic_state_s);
        }
    }

    /**
     * stringId holds either one of three string resource ids or a plain number. The high, low and
     * calculating resources are shown as their text with a fixed badge. Any other value is printed
     * as a number with the unit on the next line, and valueD then sets the badge: 1 medium, 2 to 4
     * large, otherwise small. Example: a value of 35 with valueD 1 shows "35" over the unit on the
     * medium badge.
     */
    private void setPm25Level(int valueD , int stringId, TextView pm25LevelText) {
        switch(stringId) {
        case R.string.airclean_pm_high:
            pm25LevelText.setBackgroundResource(R.drawable.ic_state_l);
            pm25LevelText.setText(getString(stringId));
            break;
        case R.string.airclean_pm_calculating:
        case R.string.airclean_pm_low:
            pm25LevelText.setBackgroundResource(R.drawable.ic_state_s);
            pm25LevelText.setText(getString(stringId));
            break;
        default:
            pm25LevelText.setText(stringId + "\n" + getString(R.string.airclean_pm_unit));
            if (valueD == 0x01) {
                pm25LevelText.setBackgroundResource(R.drawable.ic_state_m);
            } else if (valueD == 0x02 || valueD == 0x03 || valueD == 0x04) {
                pm25LevelText.setBackgroundResource(R.drawable.ic_state_l);
            } else {
                pm25LevelText.setBackgroundResource(R.drawable.ic_state_s);
            }
            break;
        }

    }

    /**
     * Smell badge: levels 1 and 2 give the middle text and medium badge, and 3 gives the top text
     * and large badge. Anything else gives the lowest text and small badge.
     */
    private void setSmellLevel(int valueB, TextView smellLevelText) { // Smell(ニオイ)
        if (valueB == 0x01 || valueB == 0x02) {
            smellLevelText.setText(getString(R.string.airclean_air_level_1));
            smellLevelText.setBackgroundResource(R.drawable.ic_state_m);
        } else if (valueB == 0x03) {
            smellLevelText.setText(getString(R.string.airclean_air_level_2));
            smellLevelText.setBackgroundResource(R.drawable.ic_state_l);
        } else {
            smellLevelText.setText(getString(R.string.airclean_air_level_0));
            smellLevelText.setBackgroundResource(R.drawable.ic_state_s);
        }
    }

    /**
     * The boolean is ViewPager's smooth-scroll flag. Callers pass false, so the page switches
     * without a scroll animation.
     */
    private void setViewPagerPage(int page, boolean immediate) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setCurrentItem(page, immediate);
    }

    /**
     * True for every mode code except "81" to "84" and "07" to "0B", compared as exact uppercase
     * strings. Example: "0A" and "83" give false, while "00" and "05" give true. onUpdateFailed
     * hides the home-fit button when this is false.
     */
    private boolean isNormalMode(String code) {
        if (! code.equals("81") && ! code.equals("82") && ! code.equals("83") && ! code.equals("84")) {
            if (! code.equals("07") && ! code.equals("08") && ! code.equals("09") && ! code.equals("0A") && ! code.equals("0B")) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Picks the line shown under the mode name. Only operation mode "20" with the cloud connected,
     * or operation mode "02", produce text; everything else hides the line. Under "20", mode code
     * "00" chooses by strengthCode and the other listed codes have their own texts. Example:
     * operation "20", connected, mode "00" and strengthCode "000010" give the ai_3 text, while
     * mode "04" gives none and the line is hidden.
     */
    private void updateSubDescription(SettingsFlags dstatus, String modeCode) {
        String subDescription = null;
        if (dstatus.operationMode.equals("20")
                && dstatus.cloudConnected) {
            if (modeCode.equals("00")) {
                if( dstatus.strengthCode.equals("000001")){
                    subDescription = getString(R.string.airclean_mode_ai_1_sub_description);
                }else if( dstatus.strengthCode.equals("000011")
                        || dstatus.strengthCode.equals("000010")){
                    subDescription = getString(R.string.airclean_mode_ai_3_sub_description);
                }else if( dstatus.strengthCode.equals("000100")){
                    subDescription = getString(R.string.airclean_mode_ai_4_sub_description);
                }
            } else if (modeCode.equals("07")) {
                subDescription = getString(R.string.airclean_mode_ai_sub_rise_description);
            } else if (modeCode.equals("08")) {
                subDescription = getString(R.string.airclean_mode_ai_sub_cook_description);
            } else if (modeCode.equals("09")) {
                subDescription = getString(R.string.airclean_mode_ai_sub_bbq_description);
            } else if (modeCode.equals("0A")) {
                subDescription = getString(R.string.airclean_mode_ai_sub_sleep_description);
            } else if (modeCode.equals("0B")) {
                subDescription = getString(R.string.airclean_mode_ai_sub_goout_description);
            } else if (modeCode.equals("01")
                    || modeCode.equals("02")) {
                subDescription = getString(R.string.airclean_mode_ai_1_sub_description);
            } else if (modeCode.equals("03")) {
                subDescription = getString(R.string.airclean_mode_ai_3_sub_description);
            }
        } else if (dstatus.operationMode.equals("02")) {
            subDescription = getString(R.string.airclean_mode_setting_sub_description);
        }

        // A null subDescription covers both unmatched codes and every other operation mode.
        if (subDescription != null) {
            driveModeSubText.setVisibility(View.VISIBLE);
            driveModeSubText.setText(subDescription);
        } else {
            driveModeSubText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows placeholders for temperature, humidity and the three air badges, and switches to the
     * off background. The Fahrenheit text is used only when the NA region and the country code
     * "US" both hold.
     */
    private void showUnknownRoomInfo(ExpiringInfo param) {
        String text;
        if (AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
            text = getString(R.string.roominfo_temperature_f, getString(R.string.roominfo_unknown_temperature));
        } else {
            text = getString(R.string.roominfo_temperature, getString(R.string.roominfo_unknown_temperature));
        }
        temperatureText.setText(text);

        String unmeasurable = getString(R.string.roominfo_unmeasurable_humidity);
        humidityText.setText(getString(R.string.roominfo_humidity, unmeasurable));

        TextView smellText = (TextView) findViewById(R.id.smell_level_text);
        TextView pm25Text = (TextView) findViewById(R.id.pm25_level_text);
        TextView dustText = (TextView) findViewById(R.id.dust_level_text);

        setRoomBackground(param.roomKey);
        smellText.setText(getString(R.string.airclean_air_level_nothing));
        smellText.setBackgroundResource(R.drawable.ic_state_s);
        pm25Text.setText(getString(R.string.airclean_air_level_nothing));
        pm25Text.setBackgroundResource(R.drawable.ic_state_s);
        dustText.setText(getString(R.string.airclean_air_level_nothing));
        dustText.setBackgroundResource(R.drawable.ic_state_s);
    }

    /**
     * Opens the graph screen at the given index unless the activity is busy. The menu item passes
     * 0, and the dust, pm25 and smell badges pass 3, 1 and 2.
     */
    private void openGraph(int graphIndex) {
        if (!isBusy()) {
            getApplianceName();
            ActivityNavigator.getInstance().toApplianceGraph(this, appliance, graphIndex);
        }
    }

    private void openApplianceInfo() {
        if (!isBusy()) {
            ApplianceInfo info = getNavigator();
            ActivityNavigator.getInstance().toApplianceInfo(this, info);
        }
    }

    private void openChangeApplianceInfo() {
        if (!isBusy()) {
            ApplianceInfo info = getNavigator();
            ActivityNavigator.getInstance().toApplianceModify(this, info);
        }
    }

    /**
     * Marks the activity busy before navigating, as openElectricity does. The other open methods
     * only check the flag.
     */
    private void openCloudSetting() {
        if (!isBusy()) {
            setBusy(true);
            SettingsFlags status = currentStatus();
            ActivityNavigator.getInstance().toCocoroAirSettingDefault(this, appliance, status.cocoroSupported, 0);
        }
    }

    private void openConsume() {
        if (!isBusy()) {
            ActivityNavigator.getInstance().toConsume(this, appliance, 0);
        }
    }

    private void openElectricity() {
        if (!isBusy()) {
            setBusy(true);
            String name = getApplianceName();
            ActivityNavigator.getInstance().toElectricExpense(this, appliance);
        }
    }

    /**
     * Chooses the help page from isSmartLinkEnabled and the region; the NA page carries the
     * appliance model code in its query. Unlike the other open methods, it does not check isBusy.
     */
    private void openHelp() {
        Intent intent;
        if (isSmartLinkEnabled) {
            if (AppUtils.isTaiwanRegion()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support-tw.example/aiot/support"));
            } else if (AppUtils.isNaRegion()) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("https://support-us.example/Support/ProductDetail.aspx?model=%sW", appliance.modelCode)));
            } else {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://support-world.example/smartapp/air/support/airpurifiermenu/"));
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://support-jp.example/support/air_purifier/cloud/index.html"));
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "help url: " + intent.toUri(0));
        }
        startActivity(intent);
    }

    /**
     * Hands the status controller's current notification level, enabled flag and mode to the
     * settings screen.
     */
    private void openHmsNotification() {
        if (!isBusy()) {
            int notificationLevel = deviceManager.getVariant();
            boolean notificationEnabled = deviceManager.isExtendedStatus();
            int notificationMode = deviceManager.getDeviceCode();
            ActivityNavigator.getInstance().toNotificationSetting(this, appliance, notificationLevel,
                    notificationEnabled, notificationMode, false);
        }
    }

    /**
     * Slides the pager in and shows the transparent background behind it; dismiss reverses both.
     */
    private void showBottomMenu() {
        ((ViewPager) findViewById(R.id.view_pager)).startAnimation(slideInAnimation);
        findViewById(R.id.transparent_background).setVisibility(View.VISIBLE);
    }

    private void openRoomNotification() {
        if (!isBusy()) {
            String name = getApplianceName();
            ActivityNavigator.getInstance().toLocationServiceSetting(this, appliance, name);
        }
    }

    /**
     * Handles a tap on a bottom button. Tapping the tab that is already open closes the sheet.
     * Tapping the selected but closed tab binds and opens it here directly, because ViewPager does
     * not report a page change when asked for the page it already shows. Tapping another tab moves
     * the pager and leaves the binding to onPageSelected.
     */
    private void onBottomMenuClicked(View view) {
        SettingsFlags status = currentStatus();
        if (status == null) {
            // No snapshot exists yet, so a fixed toast is shown and the sheet is left as it is.
            Toast.makeText(this,
                    "\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // All icons are cleared first, so at most one is selected afterwards.
        clearMenuSelection();
        // The tag is the tab position that setupBottomMenuClicks stored.
        int index = (Integer) view.getTag();
        if (selectedMenuIndex == index) {
            if (isMenuOpen) {
                dismiss();
                return;
            }
            ((BaseModalFragment) bottomMenuAdapter.getTab(index).getFragment()).bindState(status);
            view.findViewById(bottomMenuAdapter.getTab(index).getIconResId()).setSelected(true);
            isMenuOpen = true;
            selectedMenuIndex = index;
            setViewPagerPage(index, false);
        } else {
            // Different tab: setCurrentItem fires onPageSelected, which binds the fragment,
            // selects the icon and sets isMenuOpen and selectedMenuIndex. If the sheet was already
            // up, only the page changes and the slide-in is skipped.
            boolean wasOpen = isMenuOpen;
            setViewPagerPage(index, false);
            if (wasOpen) {
                return;
            }
        }
        showBottomMenu();
    }

    /**
     * Placeholder screen drawn in onCreate before any status arrives. It shows the appliance title
     * and category, a "--:--" update time, unknown temperature and humidity, the default mode text
     * and the room's off background.
     */
    protected void showDefaultView() {
        getSupportActionBar().setTitle(appliance.applianceName);

        roomNameText.setText(appliance.category);
        updatedTimeText.setText("--:--" + getString(R.string.roominfo_update_time));

        String text;
        if (AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
            text = getString(R.string.roominfo_temperature_f, getString(R.string.roominfo_unknown_temperature));
        } else {
            text = getString(R.string.roominfo_temperature, getString(R.string.roominfo_unknown_temperature));
        }
        temperatureText.setText(text);

        String unmeasurable = getString(R.string.roominfo_unmeasurable_humidity);
        humidityText.setText(getString(R.string.roominfo_humidity, unmeasurable));
        driveModeText.setText(getString(R.string.appliance_mode_default));

        if (roomImageOffIds.containsKey(appliance.category)) {
            findViewById(R.id.room_background).setBackgroundResource(
                    roomImageOffIds.get(appliance.category));
        } else {
            findViewById(R.id.room_background).setBackgroundResource(R.drawable.bg_living_off_air);
        }
    }

    /**
     * Activity-level callback, used only for pet info; any other request name is ignored. A JSON
     * error clears both pet flags without redrawing the icons.
     */
    @Override public void onSuccess(String requestName, JSONObject response) {
        if (requestName.equals("pet_info_get")) {
            try {
                onPetInfoReceived(response);
            } catch (JSONException e) {
                hasCatPet = false;
                hasDogPet = false;
            }
        }
    }

    /**
     * A failed pet request clears both flags; the icons change on the next repaint.
     */
    @Override public void onError(String requestName, int status, String mes) {
        if (requestName.equals("pet_info_get")) {
            hasCatPet = false;
            hasDogPet = false;
        }
    }

    @Override public View findView(int id) {
        return super.findViewById(id);
    }

    @Override public void hideProgress() {
        dismissProgress();
    }

    /**
     * Closes the bottom sheet: unselects the icons, slides the pager out, hides the background and
     * marks the menu closed. onBottomMenuClicked also calls it when the open tab is tapped again.
     */
    @Override public void dismiss() {
        clearMenuSelection();
        findViewById(R.id.view_pager).startAnimation(slideOutAnimation);
        findViewById(R.id.transparent_background).setVisibility(View.INVISIBLE);
        isMenuOpen = false;
    }

    /**
     * Fragments reach the appliance through this.
     */
    @Override public ApplianceInfo getNavigator() {
        return appliance;
    }

    /**
     * Runs when the screen is launched from a notification. Graph and consume targets take their
     * page index from the notification's "view" value through notifParams, or 0 without params.
     * Electricity passes the current appliance name. Other targets do nothing here.
     */
    @Override
    protected void onNotifLaunch() {
        // 遷移先を調べる
        if (notifTargetActivity.equals("extra_to_activity_graph")) { // グラフ(Graph)
            if (notifParams != null) {
                String dst = notifParams.getValue("view");
                int index = notifParams.getSensorIndex(dst);
                ActivityNavigator.getInstance().toApplianceGraph(this, appliance, index);
            } else {
                ActivityNavigator.getInstance().toApplianceGraph(this, appliance, 0);
            }
        } else if (notifTargetActivity.equals("extra_to_activity_consume")) { // 消費(Consume)
            if (notifParams != null) {
                String dst = notifParams.getValue("view");
                int index = notifParams.getFilterIndex(dst);
                ActivityNavigator.getInstance().toConsume(this, appliance, index);
            } else {
                ActivityNavigator.getInstance().toConsume(this, appliance, 0);
            }
        } else if (notifTargetActivity.equals("extra_to_activity_electricity")) { // 電量(Electricity)
            String deviceCode = getApplianceName();
            ActivityNavigator.getInstance().toElectricExpense(this, appliance);
        }
    }

    /**
     * A refresh from a fragment re-requests only the timer list, answered through requestNextTimer.
     */
    @Override public void refresh() {
        requestStatusWithCallback();
    }

    /**
     * Sets the title and room name from the current snapshot, then posts onUpdateFailed to
     * mainHandler, which does the full repaint on the main thread.
     */
    @Override
    protected void onUpdateSucceeded() {
        ExpiringInfo containerInfo = currentStatus();
        if (containerInfo == null) {
            if (DebugLog.warnEnabled) {
                DebugLog.logDebug(getClass(), "updateView : param is null");
            }

            if (DebugLog.traceEnabled) {
                DebugLog.logVerbose(getClass(), "updateView : param is null");
            }
            return;
        }
        getSupportActionBar().setTitle(containerInfo.name);
        roomNameText.setText(containerInfo.roomKey);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onUpdateFailed();
            }
        });
    }

    /**
     * Full repaint from the current snapshot. isNewAPL (temperature and humidity both "--") or
     * isOldAPL (snapshot expired for this serial number) selects the placeholder branch. Otherwise
     * readings, icons, mode and home-fit are drawn, and isDummy, set from
     * StatusUtil.isValidFrameCode, blanks the readings and several icons. Finally every bottom
     * button is enabled and then selectively disabled for the operation mode.
     */
    @Override protected void onUpdateFailed() {
        SettingsFlags param = currentStatus();

        boolean isDummy = StatusUtil.isValidFrameCode(param);
        boolean isNewAPL = param.temperature.equals("--")
                && param.humidity.equals("--");
        boolean isOldAPL = param.isExpired(appliance.serialNumber);

        // room_name, room_temperature, room_humidity, smell_level_text, pm25_level_text, dust_level_text
        // The clock is shown only for live data.
        showUpdatedTime(updatedTimeText, isNewAPL || isOldAPL ? null : param.updatedAt);

        if (!isNewAPL && !isOldAPL) {
            if (isDummy) {
                showUnknownRoomInfo(param);
            } else {
                String text;
                // Temperature sentinels are matched as exact strings. For US appliances in the NA
                // region, "123" gives the high text and "31" the low text, otherwise the
                // Fahrenheit format is used. Elsewhere "99" and "-1" play these roles. Example:
                // "-1" outside that case shows the low-temperature text instead of a number.
                if (AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
                    if (param.temperature.equals("123")) {
                        text = getString(R.string.roominfo_high_temperature);
                    } else if (param.temperature.equals("31")) {
                        text = getString(R.string.roominfo_low_temperature);
                    } else {
                        text = getString(R.string.roominfo_temperature_f, param.temperature);
                    }
                } else {
                    if (param.temperature.equals("99")) {
                        text = getString(R.string.roominfo_high_temperature);
                    } else if (param.temperature.equals("-1")) {
                        text = getString(R.string.roominfo_low_temperature);
                    } else {
                        text = getString(R.string.roominfo_temperature, param.temperature);
                    }
                }
                temperatureText.setText(text);

                // Humidity sentinels: "99" shows the high text and "6" the low text. Any other
                // value is inserted into roominfo_humidity.
                if (param.humidity.equals("99")) {
                    text = getString(R.string.roominfo_high_humidity);
                } else if (param.humidity.equals("6")) {
                    text = getString(R.string.roominfo_low_humidity);
                } else {
                    text = getString(R.string.roominfo_humidity, param.humidity);
                }
                humidityText.setText(text);


                // Live data uses the on background, falling back to the living-room image when the
                // room key has no entry.
                if (roomImageOnIds.containsKey(param.roomKey)) {
                    findViewById(R.id.room_background).setBackgroundResource(
                            roomImageOnIds.get(param.roomKey));
                } else {
                    findViewById(R.id.room_background).setBackgroundResource(R.drawable.bg_living_air);
                }

                setFilterColor(param.airColor);
                setSmellLevel(param.smellLevel, (TextView) findViewById(R.id.smell_level_text));
                setPm25Level(param.pm25Level, param.pm25Value, (TextView) findViewById(R.id.pm25_level_text));
                setDustLevel(param.dustLevel, (TextView) findViewById(R.id.dust_level_text));
            }

            // The humid sensor icon is hidden when isDummy holds, or when AppUtils.isGlobalBuild() is
            // true and humidifying is unsupported. State "01" shows it enabled. "10" shows the
            // water-error image and starts it as a frame animation, so that drawable has to be an
            // AnimationDrawable for the cast to work. Any other state shows it disabled.
            if (isDummy || (AppUtils.isGlobalBuild() && !param.humidifySupported)) {
                humidIcon.setVisibility(View.GONE); // Humid Sensor
            } else {
                humidIcon.setVisibility(View.VISIBLE); // Humid Sensor
                String isHumidify = param.humidifyState;
                if (isHumidify.equals("01")) {
                    humidIcon.setImageResource(R.drawable.ic_aircleaner_status_humid);
                    humidIcon.setEnabled(true);
                } else if (isHumidify.equals("10")) {
                    humidIcon.setImageResource(R.drawable.ic_aircleaner_status_humid_water_error);
                    AnimationDrawable frameAnimation = (AnimationDrawable) humidIcon.getDrawable();
                    frameAnimation.start();
                } else {
                    humidIcon.setImageResource(R.drawable.ic_aircleaner_status_humid);
                    humidIcon.setEnabled(false);
                }
            }

            // The PCI icon shows only when it is supported, not switched off and not blanked by
            // isDummy, and also either operation mode is "40", "50" or "60" or pciActive is set.
            if (isDummy || param.pciOff || !param.pciSupported) {
                pciIcon.setVisibility(View.GONE);
            } else {
                if ("40".equals(param.operationMode)
                        || "50".equals(param.operationMode)
                        || "60".equals(param.operationMode)
                        || param.pciActive) {
                    pciIcon.setVisibility(View.VISIBLE);
                    pciIcon.setEnabled(true);
                } else {
                    pciIcon.setVisibility(View.GONE);
                }
            }

            lightIcon.setVisibility(View.VISIBLE);
            lightIcon.setEnabled(param.lightOn);

            // Exactly one timer path runs, tried in the order weekly, on/off, next. Weekly asks
            // the server and lets requestNextTimer fill slot 1. On/off shows "24" as an on-timer and
            // "18" as an off-timer in slot 1. Next shows the on-timer for "24" or "28" in slot 1
            // and the off-timer for "18" or "28" in slot 2, so "28" lights both slots.
            String currentDevice = appliance.getRawData();

            if(hasWeeklyTimer(currentDevice)) {
                requestStatusWithCallback();
            } else if (hasOnOffTimer(currentDevice)) {
                if (param.timerState.equals("24")) {
                    final Drawable img = getResources().getDrawable(R.drawable.ic_pict_ontimer_on);
                    onOffTimerIcon.setVisibility(View.VISIBLE);
                    onOffTimerIcon.setImageDrawable(img);
                    timerStatusText.setVisibility(View.VISIBLE);
                    timerStatusText.setText(AirCleanCommand.decodeTime(param.onTimerTime));
                } else if (param.timerState.equals("18")) {
                    final Drawable img = getResources().getDrawable(R.drawable.ic_pict_offtimer_on);
                    onOffTimerIcon.setVisibility(View.VISIBLE);
                    onOffTimerIcon.setImageDrawable(img);
                    timerStatusText.setVisibility(View.VISIBLE);
                    timerStatusText.setText(AirCleanCommand.decodeTime(param.offTimerTime));
                } else {
                    onOffTimerIcon.setVisibility(View.GONE);
                    timerStatusText.setVisibility(View.GONE);
                }
            } else if (hasNextTimer(currentDevice)) {
                if (param.timerState.equals("24")
                        || param.timerState.equals("28")) {
                    final Drawable img = getResources().getDrawable(R.drawable.ic_pict_ontimer_on);
                    onOffTimerIcon.setVisibility(View.VISIBLE);
                    onOffTimerIcon.setImageDrawable(img);
                    timerStatusText.setVisibility(View.VISIBLE);
                    timerStatusText.setText(AirCleanCommand.decodeTime(param.onTimerTime));
                } else {
                    onOffTimerIcon.setVisibility(View.GONE);
                    timerStatusText.setVisibility(View.GONE);
                }
                if (param.timerState.equals("18")
                        || param.timerState.equals("28")) {
                    final Drawable img = getResources().getDrawable(R.drawable.ic_pict_offtimer_on);
                    onOffTimerIcon2.setVisibility(View.VISIBLE);
                    onOffTimerIcon2.setImageDrawable(img);
                    timerStatusText2.setVisibility(View.VISIBLE);
                    timerStatusText2.setText(AirCleanCommand.decodeTime(param.offTimerTime));
                } else {
                    onOffTimerIcon2.setVisibility(View.GONE);
                    timerStatusText2.setVisibility(View.GONE);
                }
            }

            // The icon needs both the availability and support flags; humanSensorOn only changes
            // its enabled look.
            if (param.humanSensorAvailable && param.humanSensorSupported) {
                humanSensorIcon.setVisibility(View.VISIBLE);
                humanSensorIcon.setEnabled(param.humanSensorOn);
            } else {
                humanSensorIcon.setVisibility(View.GONE);
            }

            // The cloud icon shows when cloud is supported and connected and isDummy is false. The
            // cocoro icon additionally needs cocoroSupported and AppUtils.isGlobalBuild() to be
            // false. Example: supported, connected and cocoroSupported in the global build give the
            // cloud icon alone.
            if (isDummy || !param.cloudSupported) {
                cocoroIcon.setVisibility(View.GONE);
                cloudIcon.setVisibility(View.GONE);
            } else {
                if (param.cocoroSupported) {
                    if (!param.cloudConnected) {
                        cocoroIcon.setVisibility(View.GONE);
                        cloudIcon.setVisibility(View.GONE);
                    } else {
                        if (AppUtils.isGlobalBuild()) {
                            cocoroIcon.setVisibility(View.GONE);
                        } else {
                            cocoroIcon.setVisibility(View.VISIBLE);
                        }
                        cocoroIcon.setEnabled(param.cloudConnected);
                        cloudIcon.setVisibility(View.VISIBLE);
                        cloudIcon.setEnabled(param.cloudConnected);
                    }
                } else {
                    cocoroIcon.setVisibility(View.GONE);
                    if (!param.cloudConnected) {
                        cloudIcon.setVisibility(View.GONE);
                    } else {
                        cloudIcon.setVisibility(View.VISIBLE);
                        cloudIcon.setEnabled(param.cloudConnected);
                    }
                }
            }

            // The mode text resource comes from AirCleanCommand.modeToStringRes, using the
            // operation mode, extended mode, sub code, raw status and the level parsed from the
            // raw data.
            int level = DeviceStatus.parse(appliance.getRawData()).getLevel();
            int modeId = AirCleanCommand.modeToStringRes(param.operationMode, param.extendedMode, param.subCode, param.rawStatus, level);
            String modeText = getString(modeId);
            driveModeText.setText(modeText);
            // Characters 38 and 39 of rawStatus form the two-character mode code read by
            // updateSubDescription and isNormalMode. A rawStatus shorter than 40 characters throws
            // here.
            String modeCode = param.rawStatus.substring(38, 40);
            updateSubDescription(param, modeCode);

            // Home Fit
            if (AppUtils.isSimplifiedRegion() || !isNormalMode(modeCode) || !param.homeFitSupported || !param.homeFitEnabled) {
                homeFitFrame.setVisibility(View.GONE);
            } else {
                homeFitFrame.setVisibility(View.VISIBLE);
            }

            // The lock icon needs advanced-feature support and an active child lock.
            if (!supportsAdvancedFeatures() || !param.childLock) {
                lockIcon.setVisibility(View.GONE);
            } else {
                lockIcon.setVisibility(View.VISIBLE);
            }

            // LED state "F0" shows the icon enabled and "10" shows it disabled. Any other state,
            // or no support, hides it.
            if (supportsHumidSensor()) {
                if(param.ledState.equals("F0")){
                    ledIcon.setVisibility(View.VISIBLE);
                    ledIcon.setEnabled(true);
                } else if(param.ledState.equals("10")) {
                    ledIcon.setVisibility(View.VISIBLE);
                    ledIcon.setEnabled(false);
                } else {
                    ledIcon.setVisibility(View.GONE);
                }
            } else {
                ledIcon.setVisibility(View.GONE);
            }

            // Operation mode "20" always gives the bottom humidity button its off icon, whatever
            // humidifyOn says.
            int humidIconId;
            if (param.operationMode.equals("20")) {
                humidIconId = R.drawable.bottom_menu_humid_off_icon;
            } else if (param.humidifyOn) {
                humidIconId = R.drawable.bottom_menu_humid_on_icon;
            } else {
                humidIconId = R.drawable.bottom_menu_humid_off_icon;
            }
            ImageView humidOptionCheckedIcon = (ImageView) findViewById(R.id.bottom_humid_icon);
            humidOptionCheckedIcon.setImageResource(humidIconId);
        } else {
            // Placeholder branch: no clock, unknown readings, default mode text and every status
            // icon hidden. Timer and pet icons are not touched here.
            updatedTimeText.setText("--:--" + getString(R.string.roominfo_update_time));
            showUnknownRoomInfo(param);

            humidIcon.setVisibility(View.GONE);
            pciIcon.setVisibility(View.GONE);
            cocoroIcon.setVisibility(View.GONE);
            cloudIcon.setVisibility(View.GONE);
            humanSensorIcon.setVisibility(View.GONE);
            lightIcon.setVisibility(View.GONE);
            driveModeText.setText(getString(R.string.appliance_mode_default));
            homeFitFrame.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
            ledIcon.setVisibility(View.GONE);
        }

        // Every bottom button is first made usable, and the per-mode rules below then disable
        // some. A button disabled for one mode therefore comes back when the mode changes.
        findViewById(R.id.bottom_on_off_button).setClickable(true);
        findViewById(R.id.bottom_on_off_icon).setEnabled(true);
        findViewById(R.id.bottom_mode_button).setClickable(true);
        findViewById(R.id.bottom_humid_button).setClickable(true);
        findViewById(R.id.bottom_cleaner_timer_button).setClickable(true);
        findViewById(R.id.bottom_other_setting_button).setClickable(true);
        findViewById(R.id.bottom_mode_icon).setEnabled(true);
        findViewById(R.id.bottom_humid_icon).setEnabled(true);
        findViewById(R.id.bottom_cleaner_timer_icon).setEnabled(true);
        findViewById(R.id.bottom_other_setting_icon).setEnabled(true);

        String operationMode = param.operationMode;
        // Mode "00" locks mode and humidity. Other settings stay usable only while advanced
        // features or the LED check hold.
        if (operationMode.equals("00")) {
            findViewById(R.id.bottom_mode_button).setClickable(false);
            findViewById(R.id.bottom_humid_button).setClickable(false);
            findViewById(R.id.bottom_mode_icon).setEnabled(false);
            findViewById(R.id.bottom_humid_icon).setEnabled(false);

            if (!supportsAdvancedFeatures() && !supportsHumidSensor()) {
                findViewById(R.id.bottom_other_setting_button).setClickable(false);
                findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
            }
        } else if (operationMode.equals("02") || operationMode.equals("80")
                || operationMode.equals("0E") || operationMode.equals("1E")) {
            // Modes "02", "80", "0E" and "1E" lock mode, humidity, timer and other settings. "02"
            // and "80" also lock the power button, so "0E" and "1E" can still be switched.
            if (operationMode.equals("02") || operationMode.equals("80")) {
                findViewById(R.id.bottom_on_off_button).setClickable(false);
                findViewById(R.id.bottom_on_off_icon).setEnabled(false);
            }
            findViewById(R.id.bottom_mode_button).setClickable(false);
            findViewById(R.id.bottom_humid_button).setClickable(false);
            findViewById(R.id.bottom_cleaner_timer_button).setClickable(false);
            findViewById(R.id.bottom_other_setting_button).setClickable(false);
            findViewById(R.id.bottom_mode_icon).setEnabled(false);
            findViewById(R.id.bottom_humid_icon).setEnabled(false);
            findViewById(R.id.bottom_cleaner_timer_icon).setEnabled(false);
            findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
        } else if (operationMode.equals("60")) {
            // Modes "60" and "40" lock only humidity. Under "40", the other-setting button also
            // stays usable when otherSettingAvailable is set.
            findViewById(R.id.bottom_humid_button).setClickable(false);
            findViewById(R.id.bottom_humid_icon).setEnabled(false);
            if (!supportsAdvancedFeatures() && !supportsHumidSensor()) {
                findViewById(R.id.bottom_other_setting_button).setClickable(false);
                findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
            }
        } else if (operationMode.equals("40")) {
            findViewById(R.id.bottom_humid_button).setClickable(false);
            findViewById(R.id.bottom_humid_icon).setEnabled(false);
            if (!param.otherSettingAvailable && !supportsAdvancedFeatures() && !supportsHumidSensor()) {
                findViewById(R.id.bottom_other_setting_button).setClickable(false);
                findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
            }
        } else if (operationMode.equals("0F")) {
            // Mode "0F" locks every bottom button, power included.
            findViewById(R.id.bottom_on_off_button).setClickable(false);
            findViewById(R.id.bottom_on_off_icon).setEnabled(false);
            findViewById(R.id.bottom_mode_button).setClickable(false);
            findViewById(R.id.bottom_humid_button).setClickable(false);
            findViewById(R.id.bottom_other_setting_button).setClickable(false);
            findViewById(R.id.bottom_mode_icon).setEnabled(false);
            findViewById(R.id.bottom_humid_icon).setEnabled(false);
            findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
            findViewById(R.id.bottom_cleaner_timer_button).setClickable(false);
            findViewById(R.id.bottom_cleaner_timer_icon).setEnabled(false);
        } else if (operationMode.equals("0F")) {
            findViewById(R.id.bottom_cleaner_timer_button).setClickable(false);
            findViewById(R.id.bottom_cleaner_timer_icon).setEnabled(false);
        }

        // In the global build without humidifying support, the humidity icon is hidden and its button
        // blocked, whatever the operation mode.
        if (AppUtils.isGlobalBuild() && !param.humidifySupported) {
            findViewById(R.id.bottom_humid_button).setClickable(false);
            findViewById(R.id.bottom_humid_icon).setVisibility(View.GONE);
        }

        // With no humidifier, advanced features or LED support, the other-setting icon is hidden
        // and its button blocked.
        if (!param.humidifySupported && !supportsAdvancedFeatures() && !supportsHumidSensor()) {
            findViewById(R.id.bottom_other_setting_button).setClickable(false);
            findViewById(R.id.bottom_other_setting_icon).setVisibility(View.GONE);

        }

        // An open sheet can switch to any tab next, so every fragment gets the new snapshot, not
        // only the visible one.
        if (isMenuOpen) {
            for (TabPagerAdapter.TabInfo tab : bottomMenuAdapter.getTabs()) {
                BaseModalFragment f = (BaseModalFragment) tab.getFragment();
                f.bindState(param);
            }
        }

        // Pet icons are redrawn from the flags, then onBack and resetRefreshCheck run once the
        // repaint is done.
        updatePetIcons();
        onBack();
        resetRefreshCheck();

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "updateStatusView : mLastIdleTime=" + lastUpdateTime);
        }

        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "updateStatusView:");
        }
    }

    /**
     * Tags each bottom button view, found by the tab's title resource id, with the tab position,
     * and routes its taps through onBack and then onBottomMenuClicked. It loops over getCount, so
     * it must run after the last addTab.
     */
    private void setupBottomMenuClicks() {
        for (int i = 0; i < bottomMenuAdapter.getCount(); i++) {
            View cleanerBottomMenuSelectableItem = findViewById(bottomMenuAdapter.getTab(i).getTitleResId());
            cleanerBottomMenuSelectableItem.setTag(Integer.valueOf(i));
            cleanerBottomMenuSelectableItem.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    AirCleanerControlActivity.this.onBack();
                    onBottomMenuClicked(view);
                }
            });
        }
    }

    /**
     * Unselects every tab icon; callers then select at most one.
     */
    private void clearMenuSelection() {
        for (TabPagerAdapter.TabInfo tab : bottomMenuAdapter.getTabs()) {
            findViewById(tab.getIconResId()).setSelected(false);
        }
    }

    /**
     * Returns the controller's status as SettingsFlags after writing this activity's pet flags
     * into its hasCat and hasDog fields. Fragments bound with it therefore see the latest pet
     * info. Before the first status it returns null, which the callers check.
     */
    private SettingsFlags currentStatus() {
        SettingsFlags s = (SettingsFlags) deviceManager.getStatusRecord();
        if (s != null) {
            s.hasCat = hasCatPet;
            s.hasDog = hasDogPet;
        }
        return s;
    }

    /**
     * Name taken from the current status snapshot, or null when there is no snapshot.
     */
    public String getApplianceName() {
        ExpiringInfo param = currentStatus();
        if (param == null) {
            return null;
        }
        return param.name;
    }

    /**
     * getSubCategory reads appliance.subCategory and getDeviceCode returns the snapshot's roomKey.
     * Each returns null when its source is null, and both, with getZipCode, feed the modify button
     * in onCreateDialog case 3.
     */
    public String getSubCategory() {
        ApplianceInfo info = appliance;
        if (info == null) {
            return null;
        }
        return info.subCategory;
    }
    public String getDeviceCode() {
        ExpiringInfo param = currentStatus();
        if (param == null) {
            return null;
        }
        return param.roomKey;
    }

    /**
     * Asks the sync manager for this appliance's pet info, with this activity as callback, so the
     * reply reaches onSuccess or onError. Called from onResume outside the global build and from the
     * refresh menu item.
     */
    public void requestRoomStatus() {
        AppModel model = AppModel.getInstance();
        // PreferenceStore maps the appliance code to the numeric id that is sent to the server as
        // a string.
        int applianceId = PreferenceStore.getApplianceId(AppModel.getInstance(), appliance.productCode);
        model.getApplianceApi().requestPetInfo(model.getCurrentAccount().getAccountId(), String.valueOf(applianceId),
                this);
    }
    /**
     * Asks the sync manager for the timer list, whose next timer requestNextTimer shows in the first
     * timer slot. Called on every repaint of a weekly-timer device, on fragment refresh, and when a
     * child screen returns result code 1000.
     */
    public void requestStatusWithCallback() {
        requestNextTimer(onOffTimerIcon, timerStatusText);
    }

    /**
     * Fills a launch intent. onCreate reads appliance_id and from_list back when there is no saved
     * state.
     */
    public static Intent newIntent(Intent intent, ApplianceInfo appliance, boolean fromList, boolean requested) {
        intent.setAction(ACTION_AIRCLEANER_CONTROL);
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("from_list", fromList);
        intent.putExtra("no_update", requested);
        return intent;
    }

    /**
     * Each pet icon is shown only while its flag is set.
     */
    private void updatePetIcons() {
        dogIcon.setVisibility(hasDogPet ? View.VISIBLE : View.GONE);
        catIcon.setVisibility(hasCatPet ? View.VISIBLE : View.GONE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1000 from a child screen triggers a timer reload.
        if (resultCode == 1000) {
            requestStatusWithCallback();
        }
    }
    /**
     * Any configuration change sends the user to the appliance list instead of redrawing this
     * screen in place.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityNavigator.getInstance().toApplianceListDefault(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // 選択された空気清のID取得
        if (savedInstanceState != null) { // 保存情報あり
            // 選択された空気清を取得
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            // Saved state carries the appliance and the from-list flag. Notification targets are
            // read only from a fresh intent.
            fromList = savedInstanceState.getBoolean("FROM_LIST");
        } else { // 保存情報なし
            // Fresh launch: the appliance is looked up by the id from newIntent and made the
            // app-wide selected appliance, which the dialogs in onCreateDialog read back later.
            String selectedId = intent.getStringExtra("appliance_id");
            // 空気清情報取得
            appliance = AppModel.getInstance().findApplianceById(selectedId);
            AppModel.getInstance().setSelectedAppliance(appliance);
            fromList = intent.getBooleanExtra("from_list", false);
            notifTargetActivity = intent.getStringExtra("extra_to_activity_from_notif");
            notifParams = intent.getParcelableExtra("extra_notification_params");
        }
        // 空気清自身を保存
        deviceManager.setCommandMode(this.fromList);
        // The controller gets the appliance before the splash-redirect check. Everything after
        // that check, setContentView included, is skipped on a redirect.
        deviceManager.setDeviceSettings(this.appliance);

        if (isRedirectingToSplash()) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "Reboot@onCreate");
            }
            return;
        }
        setContentView(R.layout.activity_air_cleaner_control);
        // isSmartLinkEnabled mirrors AppUtils.isGlobalBuild(). It later decides the help page, the
        // graph links on the badges and which menu items stay visible.
        isSmartLinkEnabled = AppUtils.isGlobalBuild();

        // アプリのツールバーをアクションバーとして設定する
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setupPinpointWeather();
        roomNameText = (TextView) findViewById(R.id.room_name);
        filterImage = (ImageView) findViewById(R.id.image_filter);
        updatedTimeText = (TextView) findViewById(R.id.updated_time);
        temperatureText = (TextView) findViewById(R.id.room_temperature);
        humidityText = (TextView) findViewById(R.id.room_humidity);
        driveModeText = (TextView) findViewById(R.id.drive_mode);
        driveModeSubText = (TextView) findViewById(R.id.drive_mode_sub);

        pciIcon = (ImageView) findViewById(R.id.ic_status_pci);
        humidIcon = (ImageView) findViewById(R.id.ic_status_humid);
        cloudIcon = (ImageView) findViewById(R.id.ic_status_cloud);
        cocoroIcon = (ImageView) findViewById(R.id.ic_status_cocoro);
        lightIcon = (ImageView) findViewById(R.id.ic_status_light);
        humanSensorIcon = (ImageView) findViewById(R.id.ic_status_human_sensor);
        onOffTimerIcon = (ImageView) findViewById(R.id.ic_status_onofftimer);
        timerStatusText = (TextView) findViewById(R.id.text_status_timer);
        onOffTimerIcon2 = (ImageView) findViewById(R.id.ic_status_onofftimer2);
        timerStatusText2 = (TextView) findViewById(R.id.text_status_timer2);
        dogIcon = (ImageView) findViewById(R.id.ic_status_dog);
        catIcon = (ImageView) findViewById(R.id.ic_status_cat);
        lockIcon = (ImageView) findViewById(R.id.ic_status_lock);
        ledIcon = (ImageView) findViewById(R.id.ic_status_led);


        // The home-fit button opens a single-choice dialog seeded with the current smellMode. The
        // adapter disables the rows that mode cannot take, and OK turns the chosen row into a
        // command.
        homeFitFrame = (FrameLayout) findViewById(R.id.home_fit_fb);
        ImageButton smelliButton = (ImageButton) findViewById(R.id.btn_home_fit_fb);
        smelliButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBack();

                final SettingsFlags s = currentStatus();
                // Holds the last tapped row. It starts at 0 to match the row checked when the
                // dialog opens.
                final List<Integer> selected = new ArrayList<Integer>();
                selected.add(0);

                AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
                ad.setTitle(getString(R.string.airclean_home_fit_fb_title));
                String[] selectable = getResources().getStringArray(R.array.airclean_home_fit_fb_item);
                List<String> items = new ArrayList<String>(Arrays.asList(selectable));

                ArrayAdapter<String> adapter = new SingleChoiceModeAdapter(view.getContext(),
                        android.R.layout.simple_list_item_single_choice, items, s.smellMode);
                ad.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        selected.clear();
                        selected.add(which);
                    }
                });
                // Maps the chosen row and current mode to a command code. Mode "01" sends "00"
                // only for row 1. Mode "FF" sends "00" only for rows 2 and 3. Any other mode sends
                // "FF" for row 1 and "01" for rows 2 and 3. Row 0, or any row that does not fit,
                // closes the dialog without a command. Example: mode "FF" with row 3 sends
                // CommandBuilder(6, "00", false, null).
                ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog alert = (AlertDialog) dialog;
                        SingleChoiceModeAdapter uiAdapter = (SingleChoiceModeAdapter) alert.getListView().getAdapter();
                        String mode = uiAdapter.getMode();
                        if (!selected.isEmpty()) {
                            int which = selected.get(0);
                            CommandBuilder command;
                            if (mode.equals("01")) {
                                if (which != 1) {
                                    return;
                                }
                                command = new CommandBuilder(6, "00", false, null);
                            } else if (mode.equals("FF")) {
                                if (which != 2 && which != 3) {
                                    return;
                                }
                                command = new CommandBuilder(6, "00", false, null);
                            } else if (which == 1) {
                                command = new CommandBuilder(6, "FF", false, null);
                            } else {
                                if (which != 2 && which != 3) {
                                    return;
                                }
                                command = new CommandBuilder(6, "01", false, null);
                            }
                            onItemSelected(command);
                        }
                    }
                });
                // Cancel has no listener and sends nothing.
                ad.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog alert = ad.create();
                alert.show();
            }
        });

        onOffFragment = AirCleanerPowerFragment
                        .newInstance(R.layout.fragment_cleaner_bottom_on_button);

        // Fragments follow device capabilities. The mode tab drops auto in the simplified region
        // when auto is unsupported. In the global build at most one timer fragment is made, trying
        // weekly, then on/off, then next.
        String currentDevice = appliance.getRawData();
        DeviceStatus state = DeviceStatus.parse(currentDevice);
        if (AppUtils.isSimplifiedRegion() && !state.isFlagX()) {
            modeFragment = AirCleanerModeFragment
                    .newInstance(R.layout.fragment_cleaner_bottom_mode_no_auto);
        } else {
            modeFragment = AirCleanerModeFragment.newInstance(R.layout.fragment_cleaner_bottom_mode);
        }
        if (AppUtils.isGlobalBuild()) {
            if(hasWeeklyTimer(currentDevice)) {
                weeklyTimerFragment = WeeklyTimerFragment.newInstance(R.layout.fragment_cleaner_bottom_weeklytimer_button);
            } else if (hasOnOffTimer(currentDevice)) {
                timerFragment = TimerSettingFragment.newInstance(R.layout.fragment_cleaner_bottom_timer_button);
            } else if (hasNextTimer(currentDevice)) {
                nextTimerFragment = AirCleanerTimerFragment.newInstance(R.layout.fragment_cleaner_bottom_nexttimer_buttom);
            }
        }

        if (hasHumidifier(currentDevice)) {
            humidifierButtonFragment = HumidifierModeFragment.newInstance(R.layout.fragment_cleaner_bottom_humid_button);
        }

        // Tabs are added in display order, and their positions become pager pages and button tags.
        // The global build gets power, mode, the timer if any, and other settings if the humidifier,
        // advanced-feature or LED check holds; the humidity button is hidden. Other builds get
        // power, mode and humidity, with the timer button hidden. Example: a global-build weekly-timer
        // device without those extras gets three tabs.
        bottomMenuAdapter = new TabPagerAdapter(getSupportFragmentManager());
        bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(onOffFragment, AirCleanerPowerFragment.TAG, R.id.bottom_on_off_button, R.id.bottom_on_off_icon));
        bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(modeFragment, AirCleanerModeFragment.TAG, R.id.bottom_mode_button, R.id.bottom_mode_icon));

        if (AppUtils.isGlobalBuild()) {
            View humidityContainerMenu = findViewById(R.id.bottom_humid_button);
            humidityContainerMenu.setVisibility(View.GONE);
            if (hasWeeklyTimer(currentDevice)) {
                bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(weeklyTimerFragment, WeeklyTimerFragment.TAG, R.id.bottom_cleaner_timer_button, R.id.bottom_cleaner_timer_icon));
            } else if (hasOnOffTimer(currentDevice)) {
                bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(timerFragment, TimerSettingFragment.TAG, R.id.bottom_cleaner_timer_button, R.id.bottom_cleaner_timer_icon));
            } else if (hasNextTimer(currentDevice)) {
                bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(nextTimerFragment, AirCleanerTimerFragment.TAG,  R.id.bottom_cleaner_timer_button, R.id.bottom_cleaner_timer_icon));
            }

            if (hasHumidifier(currentDevice) || supportsAdvancedFeatures() || supportsHumidSensor()) {
                otherSettingFragment = AirCleanerOptionFragment.newInstance(R.layout.fragment_cleaner_bottom_other_setting_button);
                bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(otherSettingFragment, AirCleanerOptionFragment.TAG, R.id.bottom_other_setting_button, R.id.bottom_other_setting_icon));
            } else {
                View otherMenu = findViewById(R.id.bottom_other_setting_button);
                otherMenu.setVisibility(View.GONE);
            }
        } else {
            if (humidifierButtonFragment != null) {
                bottomMenuAdapter.addTab(new TabPagerAdapter.TabInfo(humidifierButtonFragment, HumidifierModeFragment.TAG, R.id.bottom_humid_button, R.id.bottom_humid_icon));
            } else {
                findViewById(R.id.bottom_humid_button).setVisibility(View.GONE);
            }
            View timerContainerMenu = findViewById(R.id.bottom_cleaner_timer_button);
            timerContainerMenu.setVisibility(View.GONE);
        }
        // Runs after the last addTab, so every tab's button gets its tag.
        setupBottomMenuClicks();

        UnSwipeableViewPager pager = (UnSwipeableViewPager) findViewById(R.id.view_pager);
        // A limit equal to the tab count keeps every page's fragment alive, so bindState can reach
        // any tab when an open sheet is rebound.
        pager.setOffscreenPageLimit(bottomMenuAdapter.getCount());
        pager.setAdapter(bottomMenuAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Do nothing
            }
            @Override public void onPageScrollStateChanged(final int state) {
                // Do nothing
            }
            // Any page change, including one made by setViewPagerPage, selects that tab's icon,
            // binds its fragment to the current snapshot and marks the sheet open at that
            // position.
            @Override public void onPageSelected(final int position) {
                SettingsFlags s = currentStatus();
                if (s != null) {
                    clearMenuSelection();

                    int id = bottomMenuAdapter.getTab(position).getIconResId();
                    findViewById(id).setSelected(true);

                    BaseModalFragment f = (BaseModalFragment) bottomMenuAdapter.getTab(position).getFragment();
                    f.bindState(s);

                    isMenuOpen = true;
                    selectedMenuIndex = position;
                }
            }
        });

        // Placeholder values fill the screen until the first status repaint.
        showDefaultView();

        // Loaded after the pager exists; showBottomMenu and dismiss run them on later taps.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);

        // The air badges open graphs only when isSmartLinkEnabled is false.
        if (!isSmartLinkEnabled) {
            ((TextView) findViewById(R.id.dust_level_text)).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openGraph(3);
                }
            });
            ((TextView) findViewById(R.id.pm25_level_text)).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openGraph(1);
                }
            });
            ((TextView) findViewById(R.id.smell_level_text)).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openGraph(2);
                }
            });
        }

        // 通知設定可否判定
        notificationChecker = new ModelCodeChecker();
    }

    /**
     * Builds the managed dialogs by id: 2 for app settings, 3 for device settings, 6 for cloud
     * service and 203 for support info. Each dismiss listener clears the alert and busy flags, so
     * other menu actions work again afterwards. Unknown ids go to dialogPreparer first, then to
     * the superclass if that gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        Button cancel;
        switch (id) {
        case 2:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.configure_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(R.string.toolbar_dialog_title_app_config);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dlg) {
                    setAlertShowing(false);
                    setBusy(false);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling with back calls onPanelClosed, just as the cancel button does.
                    onPanelClosed(0, null);
                }
            });
            final Dialog appConfigDialog = dialog;
            Button chgAccountButton = (Button) dialog.findViewById(R.id.btnChgAccount);
            // Each navigation button starts its screen and then dismisses the dialog, which fires
            // the dismiss listener above.
            chgAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ActivityNavigator.getInstance().toAccountConfig(AirCleanerControlActivity.this);
                    appConfigDialog.dismiss();
                }
            });
            Button regFamilyButton = (Button) dialog.findViewById(R.id.btnRegisterFamily);
            regFamilyButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Family registration needs an active session. Otherwise a message naming the
                    // current nickname is shown instead.
                    if (AppUtils.hasActiveSession()) {
                        ActivityNavigator.getInstance().toIclubRegisterFamily(AirCleanerControlActivity.this);
                    } else {
                        String currentNickname = AppModel.getInstance().getCurrentNickname();
                        showSimpleMessage(getResources().getString(R.string.error_not_iclub_owner, currentNickname));
                    }
                    appConfigDialog.dismiss();
                }
            });
            Button regNameButton = (Button) dialog.findViewById(R.id.btnNickname);
            regNameButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ActivityNavigator.getInstance().toInputNickname(AirCleanerControlActivity.this, false);
                    appConfigDialog.dismiss();
                }
            });
            Button regPolicyButton = (Button) dialog.findViewById(R.id.btnUserPolicy);
            regPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ActivityNavigator.getInstance().toUserPolicy(AirCleanerControlActivity.this, 1, null);
                    appConfigDialog.dismiss();
                }
            });
            cancel = (Button) dialog.findViewById(R.id.btnCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onPanelClosed(0, null);
                    appConfigDialog.dismiss();
                }
            });
            break;
        case 3:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.apl_config_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(R.string.toolbar_dialog_title_device_config);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dlg) {
                    setAlertShowing(false);
                    setBusy(false);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onPanelClosed(0, null);
                }
            });
            final Dialog deviceConfigDialog = dialog;
            Button modifyFacilityButton = (Button) dialog.findViewById(R.id.btnModify);
            modifyFacilityButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Writes the current name, sub-category, room key and product name into the
                    // selected appliance before the modify screen opens.
                    ApplianceInfo info = AppModel.getInstance().getSelectedAppliance();
                    info.applianceName = getApplianceName();
                    info.subCategory = getSubCategory();
                    info.category = getDeviceCode();
                    info.zipCode = getZipCode();
                    ActivityNavigator.getInstance().toApplianceModify(AirCleanerControlActivity.this, info);
                    deviceConfigDialog.dismiss();
                }
            });
            Button notifyTermsButton = (Button) dialog.findViewById(R.id.btnNotification);
            notifyTermsButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ApplianceInfo device = AppModel.getInstance().getSelectedAppliance();
                    int notificationLevel = deviceManager.getVariant();
                    int notificationMode = deviceManager.getDeviceCode();
                    // This path passes false for the enabled flag, whereas openHmsNotification
                    // passes the controller's value.
                    ActivityNavigator.getInstance().toNotificationSetting(AirCleanerControlActivity.this,
                            device, notificationLevel, false, notificationMode, false);
                    deviceConfigDialog.dismiss();
                }
            });
            Button electricityBudgetButton = (Button) dialog.findViewById(R.id.btnUnitPrice);
            electricityBudgetButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ApplianceInfo device = AppModel.getInstance().getSelectedAppliance();
                    ActivityNavigator.getInstance().toElectricityUnitPrice(AirCleanerControlActivity.this, device);
                    deviceConfigDialog.dismiss();
                }
            });
            cancel = (Button) dialog.findViewById(R.id.btnCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onPanelClosed(0, null);
                    deviceConfigDialog.dismiss();
                }
            });
            break;
        case 6:
            // Dialog生成
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.apl_cloudservice_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(R.string.toolbar_dialog_cloudservice_setting);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dlg) {
                    setAlertShowing(false);
                    setBusy(false);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onPanelClosed(0, null);
                }
            });
            Button homeStyleButton = (Button) dialog.findViewById(R.id.btnHomeStyle);
            final Dialog cloudServiceDialog = dialog;
            Button locationServiceButton = (Button) dialog.findViewById(R.id.btnLocation);
            locationServiceButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ApplianceInfo device = AppModel.getInstance().getSelectedAppliance();
                    String deviceCode = getApplianceName();
                    ActivityNavigator.getInstance().toLocationServiceSetting(AirCleanerControlActivity.this, device, deviceCode);
                    cloudServiceDialog.dismiss();
                }
            });
            cancel = (Button) dialog.findViewById(R.id.btnCancelCloud);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onPanelClosed(0, null);
                    cloudServiceDialog.dismiss();
                }
            });
            break;
        case 203:
            // Dialog生成
            dialog = new Dialog(this);
            dialog.setTitle(R.string.title_error_info);
            dialog.setContentView(R.layout.support_info_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            // Besides the usual flags, this dismiss clears supportInfoShown and restarts
            // refreshChecker.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dlg) {
                    asBaseDialogActivity();
                    setBusy(false);
                    supportInfoShown = false;
                    AirCleanerControlActivity.this.setAlertShowing(false);
                    refreshChecker.start();
                }
            });
            final Dialog supportInfoDialog = dialog;
            cancel = (Button) dialog.findViewById(R.id.btnCancel_support_info);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    supportInfoDialog.dismiss();
                }
            });
            Button supportPageButton = (Button) dialog.findViewById(R.id.btnSupportPage);
            supportPageButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Dismisses first, then opens the support page with the appliance's model and
                    // product codes.
                    supportInfoDialog.dismiss();
                    ActivityNavigator nav = ActivityNavigator.getInstance();
                    asBaseDialogActivity();
                    nav.toSupportPage(AirCleanerControlActivity.this, appliance.modelCode, "", String.valueOf(appliance.productCode), "", true);
                }
            });
            break;
        default:
            // A preparer can supply dialogs for ids not handled here; when it returns null, the
            // superclass decides.
            DialogCallback preparer = dialogPreparer;
            if (preparer != null) {
                dialog = preparer.createDialog(id, args);
            }
            if (dialog == null) {
                return super.onCreateDialog(id, args);
            }
            break;
        }
        return dialog;
    }

    /**
     * Hides menu items after inflating. When isSmartLinkEnabled holds, room notification is
     * hidden, and electricity too in the NA region. Otherwise room notification is hidden when
     * notificationChecker rejects the device. Cloud setting is hidden when the device lacks it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_air_cleaner_control, menu);

        if (isSmartLinkEnabled) {
            MenuItem item = menu.findItem(R.id.menu_room_notification);
            item.setVisible(false);
            if (AppUtils.isNaRegion()) {
                item = menu.findItem(R.id.menu_elec);
                item.setVisible(false);
            }
        } else {
            // 通知設定可否判定
            if (!notificationChecker.isSupportedDevice(appliance)) {
                MenuItem item = menu.findItem(R.id.menu_room_notification);
                item.setVisible(false);
            }
        }

        if (!hasCloudSetting(appliance.getRawData())) {
            MenuItem item = menu.findItem(R.id.menu_cloud);
            item.setVisible(false);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            ActivityNavigator.getInstance().toApplianceListDefault(this);
            return true;
        // Refresh is ignored while a progress indicator is up. When stale holds it shows progress
        // style 2, otherwise style 0. It then asks the controller for a fresh status, re-requests pet info and
        // starts a weather request.
        case R.id.menu_refresh:
            if (isProgressShowing()) {
                return true;
            }
            if (stale) {
                showProgress(2);
            } else {
                showProgress(0);

            }
            deviceManager.requestUpdate(false);
            requestRoomStatus();
            PinpointWeatherInformationActivity.requestPinpointWeather(this, getZipCode());
            return true;
        case R.id.menu_change_appliance_info:
            openChangeApplianceInfo();
            return true;
        case R.id.menu_room_notification:
            openRoomNotification();
            return true;
        case R.id.menu_hms_notification:
            openHmsNotification();
            return true;
        case R.id.menu_consume:
            openConsume();
            return true;
        case R.id.menu_elec:
            openElectricity();
            return true;
        case R.id.menu_info:
            openApplianceInfo();
            return true;
        case R.id.menu_cloud:
            openCloudSetting();
            return true;
        case R.id.menu_graph:
            openGraph(0);
            return true;
        case R.id.menu_help:
            openHelp();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After a splash redirect nothing more runs. Outside the global build, pet info is requested on
     * every resume.
     */
    @Override protected void onResume() {
        super.onResume();
        if (isRedirectingToSplash()) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "Reboot@onResume");
            }
            return;
        }

        if (!AppUtils.isGlobalBuild()) {
            requestRoomStatus();
        }
    }

    /**
     * Sends a command from a fragment or the home-fit dialog. It is skipped during a splash
     * redirect or while progress shows, so a second tap during a running command does nothing.
     * Otherwise it shows progress style 1 and marks commandPending before sending.
     */
    @Override public void onItemSelected(CommandBuilder cb) {
        if (isRedirectingToSplash()) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "Reboot@performCommand");
            }
            return;
        }
        if (isProgressShowing()) {
            return;
        }
        dismissProgress();
        showProgress(1);
        commandPending = true;
        deviceManager.sendRawCommand(cb);
    }

    @Override public void onAirConWarning() {
    }

    /**
     * List adapter for the home-fit dialog: mode "01" disables rows 2 and 3, and mode "FF"
     * disables row 1. isEnabled and getView apply the same rule, so rows look disabled exactly
     * when they cannot be tapped.
     */
    public class SingleChoiceModeAdapter extends ArrayAdapter<String> {
        private String mode;
        private LayoutInflater inflater;
        private int layoutResourceId;
        private List<String> items;

        public SingleChoiceModeAdapter(Context context, int layoutResourceId, List<String> objects, String mode) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            this.items = objects;
            this.mode = mode;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The mode the dialog was opened with, read back by the OK handler.
         */
        public String getMode() {
            return mode;
        }

        /**
         * Decides whether a row can be tapped. ListView asks this per row because
         * areAllItemsEnabled returns false.
         */
        @Override public boolean isEnabled(int position) {
            if (mode.equals("01") && (position == 2 || position == 3)) {
                return false;
            } else if (mode.equals("FF") && position == 1) {
                return false;
            }
            return true;
        }

        @Override public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Reuses convertView when one is given. The enabled state is reset to true first, because
         * a recycled row may have been disabled for another position.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutResourceId, null);
            }
            String item = items.get(position);
            CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            textView.setText(item);

            convertView.setEnabled(true);
            if (mode.equals("01") && (position == 2 || position == 3)) {
                convertView.setEnabled(false);
            } else if (mode.equals("FF") && position == 1) {
                convertView.setEnabled(false);
            }
            return convertView;
        }
    }
}
