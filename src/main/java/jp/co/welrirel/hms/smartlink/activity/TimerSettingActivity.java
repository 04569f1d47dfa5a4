/*
 * Runs the screen for creating, editing or deleting one timer on an air conditioner. onCreate
 * builds a TimerSetting from the saved state, from the intent extras, or as fresh defaults
 * (optionally overridden by notification parameters), then refreshViews copies it into the views.
 * Pickers, radio buttons, weekday toggles and the mode and air-direction dialogs all edit that
 * same object and redraw through refreshViews. Saving or deleting sends the timer as JSON through
 * ApplianceApi with this activity as the callback. onSuccess and onError then post back through a
 * main-thread Handler to close the screen or show an error. The wind_land, wind_port and
 * wind_volume strings decide which air controls and images appear.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.AirDirectionDialogFragment;
import jp.co.welrirel.hms.smartlink.TimerModeDialog;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.TimerSetting;
import jp.co.welrirel.hms.smartlink.airsettings.AirSettingsBinding;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveModeText;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.dialog.MessageDialogFragment;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;

import org.json.JSONObject;

/**
 * Implements ApplianceApi.ResponseCallback so the register, update and delete requests sent from
 * the save and delete dialogs report back to onSuccess and onError; timerSetting is the one
 * mutable model every handler edits.
 */
public class TimerSettingActivity extends BaseDialogActivity implements ApplianceApi.ResponseCallback {

    /**
     * Set on the intent by createIntent and built from the package name held in AppModel.
     */
    public static final String  ACTION_TIMER_SETTING    = AppModel.PACKAGE_NAME + ".TIMER_SETTING";    // タイマー設定

    /**
     * Shortest accepted sleep span, 3 h = 10800 s; isValidDuration rejects anything shorter.
     */
    private static int minDurationSeconds = 3 * 60 * 60;
    /**
     * Longest accepted sleep span, 24 h minus 10 min = 85800 s, checked by isValidDuration.
     */
    private static int maxDurationSeconds = 24 * 60 * 60 - 10 * 60;
    private ApplianceInfo appliance;
    /**
     * Raw two-character codes copied from the DriveState given to createIntent; "00" hides the
     * matching air image in onCreate, and windLand also picks the horizontal direction that
     * advance timers get on save.
     */
    private String windLand;
    private String windPort;
    private String windVolume;
    /**
     * Model edited by every control on the screen; onCreate creates one only when neither the
     * saved bundle nor the intent supplied it.
     */
    private TimerSetting timerSetting;
    /**
     * Filled from the appliance's deviceName and handed to TimeZone.getTimeZone, so a new timer's
     * default time is computed in that zone rather than the phone's zone.
     */
    private String timeZoneId;

    /***
     * タイマー設定画面
     *
     * @param intent      現在のインテント
     * @param timerSetting 既存のタイマー設定
     * @param appliance   家電データ
     * @param param       風向風量等設定パラメータ
     * @return 設定済みのインテント
     */
    public static Intent createIntent(    Intent intent,
                                          TimerSetting timerSetting,
                                          ApplianceInfo appliance,
                                          DriveState param) {
        // Mutates and returns the caller's intent. The DriveState fields go out under other key
        // names: swingCode as wind_land, fanCode as wind_port and humidityCode as wind_volume;
        // onCreate reads them back by those keys. A null param throws NullPointerException here.
        intent.setAction(TimerSettingActivity.ACTION_TIMER_SETTING);
        intent.putExtra("wind_land", param.swingCode);
        intent.putExtra("wind_port", param.fanCode);
        intent.putExtra("wind_volume", param.humidityCode);
        intent.putExtra("timer_setting", timerSetting);
        intent.putExtra("appliance", appliance);
        return intent;
    }

    /**
     * Turns the mode names found in notification parameters into the two-digit mode codes
     * TimerSetting stores, e.g. "COOL" to "42". Any other name, including lower case, yields null,
     * and a null mode makes the string switch throw NullPointerException.
     */
    private String modeToCode(String mode)
    {
        switch(mode)
        {
            case "AUTO":
                return "41";
            case "COOL":
                return "42";
            case "WARM":
                return "43";
            case "DRY":
                return "44";
            case "PCI":
                return "45";
            default:
                return null;
        }
    }

    /**
     * Forces cooling mode "42" with AppUtils' default cooling temperature when the stored mode is
     * neither "42" nor "43" and the label shows neither one's text. onRadioButtonClicked calls it
     * after advance or sleep is chosen. Example: mode "41" becomes "42" at the default
     * temperature, and setModeAndTemperature redraws the screen.
     */
    private void refreshModeTemperature()
    {
        TextView modeText = (TextView) findViewById(R.id.mode_text);
        TextView temperatureText = (TextView) findViewById(R.id.temperature_text);

        String coolMode = DriveModeText.getDriveModeText(this, "42");
        String warmMode = DriveModeText.getDriveModeText(this, "43");

        // Both the stored code and the visible label are checked, so a label already showing cool
        // or warm text also blocks the change.
        if(timerSetting.getMode().compareTo("42") != 0 && modeText.getText().toString().compareTo(coolMode) != 0 &&
                timerSetting.getMode().compareTo("43") != 0 && modeText.getText().toString().compareTo(warmMode) != 0)
        {
            modeText.setText(coolMode);
            String defaultCoolTempCode = AppUtils.getDefaultCoolTemperature();
            temperatureText.setText(AppUtils.formatTemperature(Float.parseFloat(defaultCoolTempCode)));
            setModeAndTemperature("42", defaultCoolTempCode);
        }
    }
    /**
     * Time picker whose minute spinner moves in 10-minute steps. The wrapped TimePicker holds a
     * minute index from 0 to 5, not real minutes: the constructor and updateTime divide by 10,
     * onAttachedToWindow relabels the spinner, and onClick multiplies back. Example: 7:35 becomes
     * index 3, shown as "30", and OK reports 7:30.
     */
    private class MinutePickerDialog extends TimePickerDialog {
        private TimePicker timePicker;
        private final TimePickerDialog.OnTimeSetListener timeSetListener;

        public MinutePickerDialog(Context context, TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minutes, boolean is24HourView) {
            // The base class gets a null listener, so it reports nothing itself; the real listener
            // is kept in timeSetListener and fired only from onClick with the scaled minute.
            super(context, THEME_HOLO_LIGHT, null, hourOfDay, minutes / 10, is24HourView);
            timeSetListener = listener;

            // onAttachedToWindow looks up a NumberPicker with the framework id "minute", which is
            // part of the spinner layout that TimePickerSpinnerDelegate builds. On API 24 only,
            // the picker's delegate is swapped to that class.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
            {
                fixSpinnerDelegate(context, hourOfDay, minutes / 10, is24HourView);
            }
        }

        /**
         * Looks up a private field by name first. When no field has that name, it takes the first
         * declared field whose type is exactly targetType, and either hit is made accessible. It
         * returns null if nothing matches; the caller's get() then throws and lands in its catch
         * block.
         */
        private Field findFieldByNameOrType(Class targetClass, Class targetType, String targetName) {
            Field targetField = null;
            try {
                targetField = targetClass.getDeclaredField(targetName);
                targetField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                for (Field field : targetClass.getDeclaredFields()) {
                    if (field.getType() == targetType) {
                        targetField = field;
                        targetField.setAccessible(true);
                        break;
                    }
                }
            }

            return targetField;
        }

        /**
         * Works through reflection. It reads the dialog's TimePicker, and if that picker's
         * delegate is not already a TimePickerSpinnerDelegate, it clears it, builds a spinner
         * delegate, and reapplies 24-hour mode, the hour, the minute index and the dialog as
         * change listener. minutes here is already the 0–5 index. Any reflection failure is
         * rethrown unchecked, so the dialog constructor fails.
         */
        private void fixSpinnerDelegate(Context context, int hourOfDay, int minutes, boolean is24HourView) {
            try {
                Field mTimePickerField = findFieldByNameOrType(TimePickerDialog.class, TimePicker.class, "mTimePicker");
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                Field delegate = findFieldByNameOrType(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
                Class c = Class.forName("android.widget.TimePickerSpinnerDelegate");

                Object oDelegate = delegate.get(mTimePicker);
                if (oDelegate.getClass() != c) {
                    // Replace the delegate only when the default one is not the spinner delegate
                    delegate.set(mTimePicker, null);
                    // Children left by the old delegate are removed, so only the layout that the
                    // new spinner delegate inflates remains in the picker.
                    mTimePicker.removeAllViews();
                    Constructor constructor = c.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                    constructor.setAccessible(true);
                    delegate.set(mTimePicker, constructor.newInstance(mTimePicker, context, null, android.R.attr.timePickerStyle, 0));
                    mTimePicker.setIs24HourView(is24HourView);
                    mTimePicker.setCurrentHour(hourOfDay);
                    mTimePicker.setCurrentMinute(minutes);
                    // The dialog is registered again because the newly built delegate does not
                    // carry the change listener the base constructor set on the old one.
                    mTimePicker.setOnTimeChangedListener(this);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        /**
         * Runs when the dialog window attaches. It finds the platform TimePicker and its minute
         * NumberPicker by framework ids through Resources.getSystem() and narrows the minute range
         * to indexes 0–5. It also sets the timePicker field that onClick and updateTime use, so
         * those depend on attachment having happened first.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Get timepicker element
            Resources systemResources = Resources.getSystem();
            timePicker = (TimePicker) findViewById(systemResources.getIdentifier("timePicker", "id", "android"));

            // Get minute element
            NumberPicker minuteElement = (NumberPicker) timePicker.findViewById(systemResources.getIdentifier("minute", "id", "android"));
            minuteElement.setMinValue(0);
            minuteElement.setMaxValue(5);
            List<String> displayedValues = new ArrayList<String>();
            // Builds six labels, one per index: i = 0, 10, …, 50, each zero-padded to two digits
            // ("00" … "50").
            for (int i = 0; i < 60; i += 10) {
                displayedValues.add(String.format("%02d", i));
            }
            minuteElement.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        }

        /**
         * Replaces the base button handling. Negative cancels the dialog; Positive reports the
         * current hour and the minute index times 10, e.g. index 4 gives 40. Other buttons do
         * nothing.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_NEGATIVE:
                    cancel();
                    break;
                case BUTTON_POSITIVE:
                    if (timeSetListener != null) {
                        timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * 10);
                    }
                    break;
            }
        }

        /**
         * Takes real minutes and stores the index, rounding down: 25 becomes 2, which displays
         * "20".
         */
        @Override
        public void updateTime(int hourOfDay, int minutes) {
            timePicker.setCurrentHour(hourOfDay);
            timePicker.setCurrentMinute(minutes / 10);
        }
    }
    /**
     * Set from the "extra_launch_from_notif" extra. When it is true for a new timer, onCreate
     * overwrites mode, temperature, the advance flag and the time with notificationParams, then
     * clears the flag.
     */
    protected boolean launchFromNotification = false;
    protected NotificationButton.NotificationParams notificationParams;

    /**
     * Hook run when the user closes the message from showCommandError; empty here, so the screen
     * stays open after a failed request. It is protected, so a subclass can override it.
     */
    protected void onErrorDismissed() {
    }
    /**
     * Shown when a sleep start/end pair fails isValidDuration; the picked time is then dropped and
     * the stored one is kept.
     */
    private void showInvalidSleepTimeError() {
        MessageDialogFragment.showMessageRes(this, -1, R.string.aircon_timer_sleep_time_invalid);
    }
    /**
     * True only when onCreate had to create the TimerSetting itself. It picks register versus
     * update on save and the confirmation text, and it decides whether the delete menu item is
     * shown and acts.
     */
    protected boolean isNewTimer;
    /**
     * Opens the 10-minute picker on the stored sleep start (isStartTime) or end time, both kept as
     * "HH:mm". The picked value becomes seconds since midnight and is paired with the other stored
     * time. It is written back only when isValidDuration accepts the span. Example: start 23:00
     * with a picked end of 06:00 gives 21600 + 86400 − 82800 = 25200 s (7 h), so it is accepted;
     * an end of 01:00 gives 2 h and is rejected.
     */
    private void showTimePicker(final boolean isStartTime) {
        String startTime = timerSetting.getStartTime();
        String endTime = timerSetting.getEndTime();
        String timeSet = (isStartTime ? startTime : endTime);
        // Expects "HH:mm" with at least two parts; the parsed minute goes into the dialog, which
        // divides it by 10.
        String[] timeSetData = timeSet.split(":");

        MinutePickerDialog dialog = new MinutePickerDialog(self,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        int startSeconds;
                        int endSeconds;
                        if(isStartTime) {
                            String[] endTimeData = timerSetting.getEndTime().split(":");
                            endSeconds = (Integer.parseInt(endTimeData[0]) * 60 * 60) + (Integer.parseInt(endTimeData[1]) * 60);
                            startSeconds = (hourOfDay * 60 * 60) + (minute * 60);
                        }
                        else
                        {
                            endSeconds = (hourOfDay * 60 * 60) + (minute * 60);

                            String[] startTimeData = timerSetting.getStartTime().split(":");
                            startSeconds = (Integer.parseInt(startTimeData[0]) * 60 * 60) + (Integer.parseInt(startTimeData[1]) * 60);
                        }

                        if(isValidDuration(startSeconds, endSeconds))
                        {
                            // minute already arrives as a multiple of 10, so the padded result
                            // looks like "06:30".
                            String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                            if(isStartTime) {
                                timerSetting.setStartTime(time);
                                binding.sleepingText.setText(time);
                            }
                            else {
                                timerSetting.setEndTime(time);
                                binding.wakeupText.setText(time);
                            }
                        }
                        else
                        {
                            showInvalidSleepTimeError();
                        }
                    }
                }, Integer.parseInt(timeSetData[0]), Integer.parseInt(timeSetData[1]), true);
        dialog.show();
    }
    /**
     * Marks each day view selected when the weekday list contains the matching localized day
     * string from resources. RepeatDayClickListener fills that list with the views' own text, so
     * both must spell the days the same way. With no day selected, the repeat box is unchecked,
     * made unclickable and greyed out; otherwise only the label colour is restored.
     */
    private void updateRepeatDays()
    {
        sunView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_sun)));
        monView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_mon)));
        tueView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_tue)));
        wedView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_wed)));
        thuView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_thu)));
        friView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_fri)));
        satView.setSelected(timerSetting.getWeekdays().contains(getString(R.string.time_setting_sat)));

        //曜日が1つもない場合は毎週繰り返しは無し
        if( sunView.isSelected() == false &&
                monView.isSelected() == false &&
                tueView.isSelected() == false &&
                wedView.isSelected() == false &&
                thuView.isSelected() == false &&
                friView.isSelected() == false &&
                satView.isSelected() == false ) {
            repeatCheckBox.setChecked(false);
            repeatCheckBox.setClickable(false);
            repeatCheckBox.setEnabled(false);
            repeatCheckBoxText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.label_color_disable));
        } else {
            repeatCheckBoxText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_common_dark_3));
        }
    }
    /**
     * View references are looked up once in onCreate after the splash-redirect check; refreshViews
     * and the click handlers use them, so they stay null if onCreate returned early.
     */
    private TextView timeText;
    private CheckBox repeatCheckBox;
    private TextView repeatCheckBoxText;
    private View sunView;
    private View monView;
    private View tueView;
    private View wedView;
    private View thuView;
    private View friView;
    private View satView;
    private TextView modeText;
    private TextView temperatureText;
    private ImageView airFlowImage;
    private ImageView airDirectionPortraitImage;
    private ImageView airDirectionLandscapeImage;

    /**
     * Accepts a sleep span of 3 h to 23 h 50 min, measured forward from start to end and wrapping
     * past midnight when end is earlier. Equal times are rejected as a zero span. Example: start
     * 22:00 (79200 s) and end 06:00 (21600 s) give 21600 + 86400 − 79200 = 28800 s = 8 h, so the
     * result is true; start 08:00 and end 10:00 give 7200 s, so it is false.
     */
    private boolean isValidDuration(int startSeconds, int endSeconds)
    {
        if(endSeconds > startSeconds)
        {
            int duration = endSeconds - startSeconds;
            if( duration >= minDurationSeconds &&
                    duration <= maxDurationSeconds)
                return true;
            else
                return false;
        }
        else if(endSeconds < startSeconds)
        {
            int duration = endSeconds + (24 * 60 * 60) - startSeconds;
            if( duration >= minDurationSeconds &&
                    duration <= maxDurationSeconds)
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Shows or hides the four setting rows as a group; onRadioButtonClicked picks the combination
     * for each timer kind. GONE also removes a hidden row from the layout flow.
     */
    private void setAirControlVisibility(boolean isModeDisplay, boolean isAirDirectionDisplay, boolean isTimeDisplay, boolean isSleepTimeDisplay)
    {
        binding.modeLayout.setVisibility(isModeDisplay ? View.VISIBLE : View.GONE);
        binding.airDirectionLayout.setVisibility(isAirDirectionDisplay ? View.VISIBLE : View.GONE);
        binding.timeLayout.setVisibility(isTimeDisplay ? View.VISIBLE : View.GONE);
        binding.sleepTimeLayout.setVisibility(isSleepTimeDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * Assigned in onCreate and used inside anonymous listeners as the Context, the dialog owner
     * and the API callback.
     */
    TimerSettingActivity self;
    /**
     * Kept as a field so the Runnable posted after show() can reach the same fragment instance.
     */
    AirDirectionDialogFragment airDirectionFragment;

    protected AirSettingsBinding binding;

    /**
     * Created in onCreate, so it is bound to the main thread's looper; API callbacks and the
     * air-direction dialog post through it so their view work runs on that thread.
     */
    private Handler handler = null;

    /**
     * Reloads the keys onSaveInstanceState writes. onCreate already read them from the same
     * bundle, so this only assigns the fields again, after onStart.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(DebugLog.traceEnabled){ DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<"); }
        super.onRestoreInstanceState(savedInstanceState);

        windPort = savedInstanceState.getString("wind_port");
        windLand = savedInstanceState.getString("wind_land");
        windVolume = savedInstanceState.getString("wind_volume");
        timerSetting = savedInstanceState.getParcelable("TIMERSETTING");
        appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    /**
     * Stops early when the base class is redirecting to the splash screen, the same check onCreate
     * makes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if(isRedirectingToSplash()) {
            return;
        }
    }

    /**
     * Saves the wind codes, the edited TimerSetting and the appliance so a rebuilt activity keeps
     * unsaved edits. isNewTimer is not saved; onCreate derives it again from whether timerSetting
     * is null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(DebugLog.traceEnabled){ DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<"); }
        super.onSaveInstanceState(outState);

        outState.putString("wind_port", windPort);
        outState.putString("wind_land", windLand);
        outState.putString("wind_volume", windVolume);
        outState.putParcelable("TIMERSETTING",timerSetting);
        outState.putParcelable("APPLIANCE", appliance);
    }

    /**
     * Order matters here. The content view is bound before any findViewById, state is loaded
     * before timeZoneId is read from appliance, and the new-timer defaults are built last, just
     * before refreshViews, which needs every view field set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }

        // On a splash redirect every view field stays null, so none of the handlers below are
        // installed for this instance.
        if (isRedirectingToSplash()) {
            return;
        }

        self = this;

        // Databinding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_timer_setting);

        // リンククリック
        ImageView informationImageView = (ImageView) findViewById(R.id.btn_notifi_setting_information);
        informationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a support page in a browser with ACTION_VIEW, picking one of two addresses
                // by AppUtils.isGlobalBuild().
                String url = AppUtils.isGlobalBuild() ? "http://global.example/smartapp/air/support/airconmenu/cloud01_12.html"
                        : "http://jp.example/support/air_con/cloud/cloud01_03_4.html";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        // Holds the launching Intent, not a Toolbar; the extras from createIntent and from
        // notification launches are read from it.
        Intent toolbar = getIntent();

        //既存のタイマー編集時は親UIから受け取ったタイマーをtimerSettingへセット
        //タイマー登録時はonCreate内でtimerSettingを作成する
        if (savedInstanceState != null) {
            // A non-null bundle means the activity is being rebuilt: edited state wins over the
            // intent, and the notification extras are not read.
            windLand = savedInstanceState.getString("wind_land");
            windPort = savedInstanceState.getString("wind_port");
            windVolume = savedInstanceState.getString("wind_volume");

            timerSetting = savedInstanceState.getParcelable("TIMERSETTING");
            appliance = savedInstanceState.getParcelable("APPLIANCE");
        }
        else {
            windLand = toolbar.getStringExtra("wind_land");
            windPort = toolbar.getStringExtra("wind_port");
            windVolume = toolbar.getStringExtra("wind_volume");

            timerSetting = toolbar.getParcelableExtra("timer_setting");
            appliance = toolbar.getParcelableExtra("appliance");

            // Notification extras are read only on a first launch; they are applied further down,
            // and only when no timer was passed in.
            launchFromNotification = toolbar.getBooleanExtra("extra_launch_from_notif", false);
            toolbar.getStringExtra("extra_to_activity_from_notif");
            notificationParams = toolbar.getParcelableExtra("extra_notification_params");
        }

        // appliance must be non-null from one of the two sources; its deviceName becomes the time
        // zone id for the new-timer defaults.
        timeZoneId = appliance.deviceName;

        // 描画用ハンドラを作成
        handler = new Handler();

        AppModel.getInstance().getDeviceApi();

        // ActionBarを自前のToolbarへ切替え
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mainToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        timeText = (TextView) findViewById(R.id.time_setting);

        // タイマー時間
        LinearLayout timeCell = (LinearLayout) findViewById(R.id.item_time_setting);
        {
            timeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The timer's own switch time is kept as "HH:mm". The chosen value is written
                    // straight to timerSetting and the label with no range check, unlike the sleep
                    // start and end times.
                    String timeSettingString = timerSetting.getTime();

                    String[] timeSting = timeSettingString.split(":");

                    MinutePickerDialog dialog = new MinutePickerDialog(self,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay,
                                                      int minute) {
                                    String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                                    timeText.setText(time);
                                    timerSetting.setTime(time);
                                }
                            }, Integer.parseInt(timeSting[0]),
                            Integer.parseInt(timeSting[1]),
                            true);
                    dialog.show();
                }
            });
        }

        // Each day view gets its own listener instance, and the listener takes the view's text as
        // the weekday name.
        sunView = findViewById(R.id.repeat_sun);
        sunView.setOnClickListener(new RepeatDayClickListener());
        monView = findViewById(R.id.repeat_mon);
        monView.setOnClickListener(new RepeatDayClickListener());
        tueView = findViewById(R.id.repeat_tue);
        tueView.setOnClickListener(new RepeatDayClickListener());
        wedView = findViewById(R.id.repeat_wed);
        wedView.setOnClickListener(new RepeatDayClickListener());
        thuView = findViewById(R.id.repeat_thu);
        thuView.setOnClickListener(new RepeatDayClickListener());
        friView = findViewById(R.id.repeat_fri);
        friView.setOnClickListener(new RepeatDayClickListener());
        satView = findViewById(R.id.repeat_sat);
        satView.setOnClickListener(new RepeatDayClickListener());
        repeatCheckBoxText = (TextView) findViewById(R.id.repeat_checkbox_text);
        repeatCheckBox = (CheckBox) findViewById(R.id.repeat_checkbox);
        // A tap while no weekday is chosen forces the box back off and sets repeat to false;
        // otherwise the box's new checked state becomes the repeat flag.
        repeatCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 1つも曜日が選択されていない場合
                if (timerSetting.getWeekdays().size() == 0) {
                    repeatCheckBox.setChecked(false);
                    timerSetting.setRepeatable(false);
                    repeatCheckBoxText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.label_color_disable));
                } else {
                    boolean isChecked = ((CheckBox) view).isChecked();
                    timerSetting.setRepeatable(isChecked);
                }
            }
        });

        RadioButton airControlModeAdvance = (RadioButton) findViewById(R.id.radio_advance);
        RadioButton airControlModeNormal = (RadioButton) findViewById(R.id.radio_on);
        RadioButton airControlModeOff = (RadioButton) findViewById(R.id.radio_off);

        LinearLayout modeSetting = (LinearLayout) findViewById(R.id.item_mode);
        modeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the dialog the current mode code, the formatted temperature and values
                // read from the appliance's raw data by FeatureFrameParser under the shown keys.
                // onlyCoolHeat is 1 for advance or sleep timers, the same kinds for which
                // refreshModeTemperature forces cooling.
                TimerModeDialog dialog = new TimerModeDialog();
                Bundle arguments = new Bundle();
                arguments.putString("mode", timerSetting.getMode());
                arguments.putString("temperature", AppUtils.formatTemperature(Float.parseFloat(timerSetting.getTemperature())));
                arguments.putBoolean("withoutHeat", FeatureFrameParser.hasTimer(appliance.getRawData()));
                arguments.putInt("max_temp", FeatureFrameParser.getHeightForType(appliance.getRawData()));
                arguments.putInt("min_cool_temp", FeatureFrameParser.getWidthForType(appliance.getRawData()));
                arguments.putInt("min_heat_temp", FeatureFrameParser.getRowsForType(appliance.getRawData()));
                arguments.putInt("onlyCoolHeat", timerSetting.isAdvance() || timerSetting.isSleep() ? 1 : 0);
                dialog.setArguments(arguments);

                dialog.show(self.getSupportFragmentManager(), "missiles");
            }
        });

        modeText = (TextView) findViewById(R.id.mode_text);
        temperatureText = (TextView) findViewById(R.id.temperature_text);

        LinearLayout airDirectionSetting = (LinearLayout) findViewById(R.id.item_air_direction);
        airDirectionSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current codes as two-digit upper-case hex, e.g. an airFlow of 65
                // becomes "41", along with the raw wind_* strings and whether the timer is an
                // advance one.
                airDirectionFragment = new AirDirectionDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putString("param_mode", timerSetting.getMode());
                arguments.putString("param_land", windLand);
                arguments.putString("param_port", windPort);
                arguments.putString("param_volume", windVolume);
                arguments.putString("airFlow", String.format("%02x", timerSetting.getAirFlow()).toUpperCase());
                arguments.putString("airDirectionPortrait", String.format("%02x", timerSetting.getWindVertical()).toUpperCase());
                arguments.putString("airDirectionLandscape", String.format("%02x", timerSetting.getWindHorizontal()).toUpperCase());
                arguments.putInt("controlAdvance", timerSetting.isAdvance() ? 1 : 0);
                airDirectionFragment.setArguments(arguments);

                airDirectionFragment.show(self.getSupportFragmentManager(), "missiles");

                // applyArguments is posted rather than called directly, so it runs on a later
                // main-loop pass after show() returns, once the committed fragment transaction has
                // had its turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        airDirectionFragment.applyArguments();
                    }
                });
            }
        });

        airFlowImage = (ImageView) findViewById(R.id.air_flow);
        airDirectionPortraitImage = (ImageView) findViewById(R.id.air_direction_portrait);
        airDirectionLandscapeImage = (ImageView) findViewById(R.id.air_direction_landscape);

        // A "00" code hides the matching image. refreshViews has no case that makes the portrait
        // or landscape image visible again, so those two stay hidden for the life of the screen.
        if ("00".equals(windVolume)) {
            airFlowImage.setVisibility(View.GONE);
        }
        if ("00".equals(windPort)) {
            airDirectionPortraitImage.setVisibility(View.GONE);
        }
        if ("00".equals(windLand)) {
            airDirectionLandscapeImage.setVisibility(View.GONE);
        }

        // The sleep kind is offered only when FeatureFrameParser.readStatusValue on the raw data
        // returns 32 or more.
        if(FeatureFrameParser.readStatusValue(appliance.getRawData()) < 32)
        {
            binding.sleepRadio.setVisibility(View.GONE);
        }

        ImageButton saveButton = (ImageButton) findViewById(R.id.save);
        {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first; the message depends on isNewTimer, and
                    // setCancelable(false) stops back or an outside touch from dismissing it.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(self);
                    {
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setMessage(getString( isNewTimer ? R.string.confirm_register_timer : R.string.confirm_save_timer));
                        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // タイマーを設定
                                if(timerSetting.isAdvance())
                                {
                                    // Advance timers get fixed air settings before sending: flow
                                    // 0x41 and vertical 0x00. Horizontal comes from windLand: "00"
                                    // gives 0xFF, "01" gives 0x0A, and anything else gives 0x01.
                                    // refreshViews hides the horizontal image for 0xFF.
                                    timerSetting.setAirFlow(Integer.parseInt("41", 16));

                                    timerSetting.setWindHorizontal(Integer.parseInt("00".equals(windLand) ?
                                            "FF" :
                                            "01".equals(windLand) ?
                                                    "0A" :
                                                    "01", 16));

                                    timerSetting.setWindVertical(Integer.parseInt("00", 16));
                                }

                                // The device id is read from preferences by the appliance's
                                // productCode. Passing self sends the reply to onSuccess or
                                // onError, which tell requests apart by the strings "timers",
                                // "timer_update" and "timer_delete". The progress dialog shown
                                // below stays up until one of them dismisses it.
                                JSONObject time = timerSetting.toJson(getApplicationContext());
                                int deviceId = PreferenceStore.getApplianceId(self, appliance.productCode);
                                AppModel model = AppModel.getInstance();
                                // 新規の場合
                                if (isNewTimer == true) {
                                    // タイマー登録
                                    model.getApplianceApi().registerTimer(model.getCurrentAccount().getId(), String.valueOf(deviceId), time, self);

                                } else {
                                    // timer_idから変更前のタイマーのidを取得する
                                    int timerId = timerSetting.getTimerId();

                                    // タイマー変更
                                    model.getApplianceApi().updateTimer(model.getCurrentAccount().getId(), String.valueOf(deviceId), String.valueOf(timerId), time, self);
                                }
                                showProgress(getString(R.string.progress_command_device));
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    alertDialogBuilder.create().show();
                }
            });
        }

        // isNewTimer is derived, not passed in: it is true only when neither bundle nor intent
        // carried a TimerSetting. A fresh timer starts as a non-repeating, powered-on advance
        // timer in mode "42" with the default cooling temperature.
        isNewTimer = false;
        if (timerSetting == null) {
            isNewTimer = true;
            timerSetting = new TimerSetting();

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            if(DebugLog.traceEnabled){
                DebugLog.logDebug(getClass(), "new cal = " + cal.toString());
            }
            if(DebugLog.traceEnabled){
                DebugLog.logDebug(getClass(), "new date = " + new Date().toString());
            }

            // The default time is rounded down to a 10-minute mark and moved ahead 10 or 20
            // minutes, so it lands 6 to 15 whole minutes in the future. Example: 14:32 becomes
            // 14:30 + 10 = 14:40; 14:37 becomes 14:30 + 20 = 14:50; 14:55 becomes 14:50 + 20 =
            // 15:10.
            int min = cal.get(Calendar.MINUTE);
            int surplure = min % 10;
            cal.set(Calendar.MINUTE, min - surplure);

            if (surplure < 5)
                cal.add(Calendar.MINUTE, 10);
            else
                cal.add(Calendar.MINUTE, 20);

            // The formatter uses the same zone as the calendar; with the phone's default zone, the
            // same instant could print as a different hour.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            String initTime = format.format(cal.getTime());

            timerSetting.setTimezone(timeZoneId);
            timerSetting.setTime(initTime);

            timerSetting.setRepeatable(false);
            timerSetting.setPowerOn(true);
            timerSetting.setAdvance(true);
            timerSetting.setMode("42");

            String defaultTemp = AppUtils.getDefaultCoolTemperature();

            timerSetting.setTemperature(defaultTemp);

            timerSetting.setAirFlow(Integer.parseInt("41", 16));

            // Default horizontal direction is 0xFF when windLand is "00", which refreshViews
            // hides, and 0x01 otherwise. Unlike the save path, "01" does not get 0x0A here.
            timerSetting.setWindHorizontal(
					/* "FFH" or "01H" */
                    Integer.parseInt("00".equals(windLand) ?
                            "FF" :
                            "01", 16));

            timerSetting.setWindVertical(Integer.parseInt("00", 16));

            // Notification values override the defaults. Mode goes through modeToCode; for COOL or
            // WARM the temperature and the advance flag are set too, and advance is true only for
            // eco "1". Other modes keep advance true from the defaults. Time comes from h and m,
            // with m zero-padded: h "7" and m "5" give "7:05", and the hour is not padded. A
            // missing h or m keeps initTime.
            if (launchFromNotification) {
                String valueMode = notificationParams.getValue("mode");
                String mode = modeToCode(valueMode);

                timerSetting.setMode(mode);
                if (valueMode.compareTo("COOL") == 0 || valueMode.compareTo("WARM") == 0) {
                    String temperature = notificationParams.getValue("tmpr");
                    timerSetting.setTemperature(temperature);

                    String eco = notificationParams.getValue("eco");
                    if (eco != null && eco.compareTo("1") == 0) {
                        timerSetting.setAdvance(true);
                    } else {
                        timerSetting.setAdvance(false);
                    }
                }

                String h = notificationParams.getValue("h");
                String m = notificationParams.getValue("m");


                if (h != null && m != null) {
                    String time = h + ":";
                    if (m.length() < 2) {
                        time += "0" + m;
                    } else {
                        time += m;
                    }
                    timerSetting.setTime(time);
                }
                else {
                    timerSetting.setTime(initTime);
                }
            }

            // Cleared so the notification values are applied only once for this instance.
            launchFromNotification = false;
        }
        refreshViews();
    }

    /**
     * Runs after onCreate has set isNewTimer. The delete item is hidden for new timers, which
     * matches the isNewTimer check in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timer_setting, menu);

        // 新規タイマー設定時はタイマー削除メニューを無効化する
        if(isNewTimer == true){
            menu.findItem(R.id.menu_delete_timer_setting).setVisible(false);
        }
        return true;
    }

    /**
     * Android calls this only for configuration changes the manifest declares as handled. Instead
     * of adapting the layout, it navigates away through ActivityNavigator.toApplianceListDefault,
     * so unsaved edits are not kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // go to eoj list
        ActivityNavigator.getInstance().toApplianceListDefault(this);
    }

    /**
     * Up closes the screen without saving. Delete asks for confirmation and, on OK, sends
     * deleteTimer with the stored timer id and shows progress until onSuccess or onError. For a
     * new timer, delete does nothing but still reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_delete_timer_setting:
                if(isNewTimer == false) {
                    // タイマー削除
                    // 設定されたタイマーを削除しますか? [OK] [キャンセル]
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(self);
                    {
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setMessage(getString(R.string.confirm_delete_timer));
                        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 設定されたタイマーを削除する
                                int deviceId = PreferenceStore.getApplianceId(self, appliance.productCode);
                                AppModel model = AppModel.getInstance();
                                model.getApplianceApi().deleteTimer(model.getCurrentAccount().getId(), String.valueOf(deviceId), String.valueOf(timerSetting.getTimerId()), self);
                                showProgress(getString(R.string.progress_command_device));

                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs the failure, then posts showCommandError to the main-thread handler so the message and
     * dialog work run there, whatever thread the API called back on.
     */
    @Override
    public void onError(final String command, final int statusCode, final String statusText) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), String.format("%d:%s", statusCode, statusText));
        }

        boolean requestReDraw = false;
        // リクエスト種別で共通処理、個別処理を分岐させる
        if(command.compareTo("timers") == 0 ||
                (command.compareTo("timer_update") == 0) )
        {
            requestReDraw = true;
        }
        else if( requestReDraw == false &&
                 (command.compareTo("timer_delete") == 0) ) {
            requestReDraw = true;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                showCommandError(command, statusCode, statusText);
            }
        });
    }

    /**
     * Picks the message by command. "timers" gives the register failure text; an update rejected
     * with ResultCodes.HTTP_CONFLICT gives the overlap text; other update or delete failures give
     * generic texts. Any other command leaves messageText empty, but a message is still shown.
     * Progress is dismissed in every case, and closing the message calls onErrorDismissed.
     */
    protected void showCommandError(String command, int statusCode, String statusText) {
        int messageId = 0;
        String messageText = "";

        // リクエスト種別で共通処理、個別処理を分岐させる
        if(command.compareTo("timers") == 0 )
        {
            messageId = R.string.error_timer_register;
            messageText = getString(R.string.error_timer_register);
            if(DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(messageId));
        }
        else if(command.compareTo("timer_update") == 0)
        {
            if(statusCode == ResultCodes.HTTP_CONFLICT){
                messageId = R.string.confirm_overlap_timer;
                messageText = getString(R.string.confirm_overlap_timer);
            }
            else {
                messageId = R.string.error_timer_update;
                messageText = getString(R.string.error_timer_update);
            }
            if(DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(messageId));
        }
        else if(command.compareTo("timer_delete") == 0)
        {
            messageId = R.string.error_timer_delete;
            messageText = getString(R.string.error_timer_delete);
            if(DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(messageId));
        }

        showMessage(messageText, new MessageListener() {
            @Override
            public void onResult(int which) {
                onErrorDismissed();
            }
        });
        // 進捗ダイアログを破棄
        dismissProgress();
    }

    /**
     * タイマー設定を画面に反映する
     */
    protected void refreshViews()
    {
        // Copies timerSetting into every view. It runs at the end of onCreate and after each
        // setter below, and it can change timerSetting itself by resetting the vertical direction.
        timeText.setText(timerSetting.getTime());

        repeatCheckBox.setChecked(timerSetting.isRepeatable());

        updateRepeatDays();

        // モード
        View modeButton = null;

        // Precedence is sleep, then advance, then power on, else off, so a setting with both sleep
        // and advance flags shows as sleep. performClick checks the chosen button and runs its
        // click listeners exactly as a tap would.
        if(timerSetting.isSleep())
        {
            // 睡眠
            modeButton = binding.sleepRadio;
        }
        else if(timerSetting.isAdvance())
        {
            // エコ運転
            modeButton = binding.advanceRadio;
        }
        else if(timerSetting.isPowerOn())
        {
            // 入り
            modeButton = binding.onRadio;
        }
        else {
            // 切り
            modeButton = binding.offRadio;
        }
        modeButton.performClick();

        String drivemode = timerSetting.getMode();

        String hexWindPort = String.format("%02x", timerSetting.getWindVertical());

        // With windPort "02", a vertical code of 0x05 is reset to 0x00 for mode "41" or "43", the
        // codes modeToCode gives for AUTO and WARM. Because this edits timerSetting, the reset
        // value is what gets sent on save.
        if ("02".equals(windPort) && (drivemode.equals("41") || drivemode.equals("43")) && hexWindPort.equals("05")) {
            timerSetting.setWindVertical(Integer.parseInt("00", 16));
        }

        // ドライブモード
        modeText.setText(DriveModeText.getDriveModeText(getApplicationContext(), drivemode));

        // Mode "44", which modeToCode gives for DRY, hides the air-flow image; every other mode
        // makes it visible here before the flow switch below may hide it again.
        if (timerSetting.getMode().equals("44")) {
            airFlowImage.setVisibility(View.GONE);
        } else {
            airFlowImage.setVisibility(View.VISIBLE);
        }

        // 温度
        if(timerSetting.getTemperature() != null)
        {
            // The temperature is stored as text: "0.0" shows "----", and other values are parsed
            // as a float and formatted by AppUtils. With none stored, the label shows the warm
            // ("43") or cool ("42") default without writing it into timerSetting, and "----" for
            // other modes.
            if(timerSetting.getTemperature().equals("0.0")) {
                temperatureText.setText("----");
            }
            else {
                String temperature = timerSetting.getTemperature();
                temperature = AppUtils.formatTemperature(Float.parseFloat(temperature));
                temperatureText.setText(temperature);
            }
        }
        else {
            if( "43".equals(timerSetting.getMode()) ) {
                String defaultTemp = AppUtils.getDefaultWarmTemperature();
                defaultTemp = AppUtils.formatTemperature(Float.parseFloat(defaultTemp));
                temperatureText.setText(defaultTemp);
            }
            else if( "42".equals(timerSetting.getMode()) ) {
                String defaultTemp = AppUtils.getDefaultCoolTemperature();
                defaultTemp = AppUtils.formatTemperature(Float.parseFloat(defaultTemp));
                temperatureText.setText(defaultTemp);
            }
            else {
                temperatureText.setText("----");
            }
        }
        // Modes "41", "44" and "45" (AUTO, DRY and PCI in modeToCode) hide the temperature and its
        // unit with INVISIBLE, so their space in the layout is kept.
        if( timerSetting.getMode().equals("41") ||
                timerSetting.getMode().equals("44") ||
                timerSetting.getMode().equals("45") ) {
            binding.temperatureText.setVisibility(View.INVISIBLE);
            binding.temperatureUnitText.setVisibility(View.INVISIBLE);
        }
        else {
            binding.temperatureText.setVisibility(View.VISIBLE);
            binding.temperatureUnitText.setVisibility(View.VISIBLE);
        }

        // The flow code is matched as upper-case two-digit hex. With wind_volume "03", each of
        // "31" to "37" shows the next image up the quiet, very weak, weak, strong, rapid sequence
        // (e.g. "33" shows weak instead of very weak), and "38" is hidden. "41" always shows auto,
        // and unknown codes hide the image.
        String airFlow = String.format("%02x", timerSetting.getAirFlow());
        airFlow = airFlow.toUpperCase();

        switch (airFlow) {
            case "31":
                if ("03".equals(windVolume)) {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_very_weak);
                } else {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_quiet);
                }
                break;
            case "33":
                if ("03".equals(windVolume)) {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_weak);
                } else {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_very_weak);
                }
                break;
            case "35":
                if ("03".equals(windVolume)) {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_strong);
                } else {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_weak);
                }
                break;
            case "37":
                if ("03".equals(windVolume)) {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_rapid);
                } else {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_strong);
                }
                break;
            case "38":
                if ("03".equals(windVolume)) {
                    airFlowImage.setVisibility(View.GONE);
                } else {
                    airFlowImage.setImageResource(R.drawable.air_control_mode_rapid);
                }
                break;
            case "41":
                // 自動
                airFlowImage.setImageResource(R.drawable.air_control_mode_auto);
                break;
            default:
                airFlowImage.setVisibility(View.GONE);
                break;
        }

        // Vertical codes map to their images and "FF" hides the image; a value with no case leaves
        // the previous image and visibility unchanged.
        String portraitWindDirection = String.format("%02x", timerSetting.getWindVertical());
        portraitWindDirection = portraitWindDirection.toUpperCase();
        switch (portraitWindDirection) {
            case "00":
                // 自動
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_auto);
                break;

            case "01":
                // 上
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_obliquely_upward);
                break;

            case "02":
                // 水平
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_horizontal);
                break;

            case "05":
                // 下
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_down);
                break;

            case "07":
                // 上下お任せ
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_swing);
                break;

            case "04":
                // 下
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_obliquely_downward_2);
                break;
            case "03":
                // 下
                airDirectionPortraitImage.setImageResource(R.drawable.air_control_portrait_obliquely_downward_1);
                break;

            case "FF":
                airDirectionPortraitImage.setVisibility(View.GONE);
                break;
        }

        // Horizontal codes map the same way. "0A" is the automatic image, the value advance timers
        // get when windLand is "01"; "FF" hides the image, and other values keep the current
        // image.
        String landscapeWindDirection = String.format("%02x", timerSetting.getWindHorizontal());
        landscapeWindDirection = landscapeWindDirection.toUpperCase();
        switch (landscapeWindDirection) {
            case "02":
                // 左
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_left);
                break;

            case "03":
                // 右
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_right);
                break;

            case "01":
                // 真ん中
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_straight);
                break;

            case "07":
                // ワイド
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_wide);
                break;

            case "08":
                // 奥行き
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_enclose);
                break;

            case "0A":
                // 自動
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_auto);
                break;

            case "0F":
                // 左右お任せ
                airDirectionLandscapeImage.setImageResource(R.drawable.air_control_landscape_swing);
                break;

            case "FF":
                airDirectionLandscapeImage.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Stores a mode code and temperature text on timerSetting, then redraws;
     * refreshModeTemperature uses it to force cooling.
     */
    public void setModeAndTemperature(String mode, String temperature) {
        //サーバーにタイマー送信する内容をセットする
        timerSetting.setMode(mode);
        timerSetting.setTemperature(temperature);

        //viewへセットする
        refreshViews();
    }

    /**
     * Takes the three codes as hex text without a prefix and stores them as ints, e.g. "41"
     * becomes 65 and "0A" becomes 10. refreshViews formats them back into the same upper-case hex
     * to choose images. Text that is not hex makes Integer.decode throw NumberFormatException.
     */
    public void setTimerBytes(String airFlow, String portraitWindDirection, String landscapeWindDirection) {
        //サーバーにタイマー送信する内容をセットする
        timerSetting.setAirFlow(Integer.decode("0x" + airFlow));
        timerSetting.setWindVertical(Integer.decode("0x" + portraitWindDirection));
        timerSetting.setWindHorizontal(Integer.decode("0x" + landscapeWindDirection));

        //viewへセットする
        refreshViews();
    }

    /**
     * Toggles a day view and adds or removes its displayed text in the weekday list; remove
     * deletes the first equal string. When the list ends up empty, repeat is forced off and the
     * checkbox disabled; a non-empty list re-enables the checkbox without checking it.
     */
    private class RepeatDayClickListener implements android.view.View.OnClickListener {
        RepeatDayClickListener() {
        }

        @Override
        public void onClick(View v) {
            ArrayList<String> weekdays = timerSetting.getWeekdays();
            // Each day view must be a TextView whose text is a plain String, or this cast fails.
            String day = (String) ((TextView) v).getText();
            v.setSelected(!v.isSelected());
            if (v.isSelected())
                weekdays.add(day);
            else
                weekdays.remove(day);
            //曜日が1つもない場合は毎週繰り返しは無し
            if (weekdays.size() == 0) {
                timerSetting.setRepeatable(false);
                repeatCheckBox.setChecked(false);
                repeatCheckBox.setClickable(false);
                repeatCheckBox.setEnabled(false);
                repeatCheckBoxText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.label_color_disable));
            } else {
                repeatCheckBox.setClickable(true);
                repeatCheckBox.setEnabled(true);
                repeatCheckBoxText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_common_dark_3));
            }
            timerSetting.setWeekdays(weekdays);
        }
    }

    /**
     * Opens the picker on the sleep start time; showTimePicker checks the new span against the
     * stored end time.
     */
    public void onClickSleepingTime(View view)
    {
        showTimePicker(true);
    }

    /**
     * Opens the picker on the wake-up time, checked against the stored start time.
     */
    public void onClickWakeupTime(View view)
    {
        showTimePicker(false);
    }

    /**
     * Handles the four timer-kind buttons and keeps them exclusive by hand: when the tapped one is
     * checked, the other three are unchecked. Off shows only the time row; on shows mode, air
     * direction and time; advance shows mode and time; sleep shows mode and the sleep times.
     */
    public void onRadioButtonClicked(View view)
    {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        final int radioIds[] = new int[]{R.id.radio_advance, R.id.radio_on, R.id.radio_off, R.id.radio_sleep};
        for(int i = 0; i < radioIds.length; ++i)
        {
            int radioButtonId = radioIds[i];
            if(checked && radioButtonId != view.getId()) {
                ((RadioButton) findViewById(radioButtonId)).setChecked(false);
            }
        }

        // Check which radio button was clicked
        switch(view.getId()) {
            // Off and on return at once. Only a checked advance or sleep button breaks out of the
            // switch to reach refreshModeTemperature, and an unchecked button returns without
            // changing anything.
            case R.id.radio_off:
                if (checked) {
                    timerSetting.setPowerOn(false);
                    timerSetting.setAdvance(false);
                    timerSetting.setSleep(false);

                    setAirControlVisibility(false, false, true, false);
                }
                return;
            case R.id.radio_on:
                if (checked) {
                    timerSetting.setPowerOn(true);
                    timerSetting.setAdvance(false);
                    timerSetting.setSleep(false);

                    setAirControlVisibility(true, true, true, false);
                }
                return;
            case R.id.radio_advance:
                if(checked)
                {
                    timerSetting.setAdvance(true);
                    timerSetting.setPowerOn(true);
                    timerSetting.setSleep(false);

                    setAirControlVisibility(true, false, true, false);
                    break;
                }
                return;
            case R.id.radio_sleep:
                if(checked)
                {
                    timerSetting.setAdvance(false);
                    timerSetting.setPowerOn(true);
                    timerSetting.setSleep(true);
                    // The sleep labels are refilled from the stored start and end times each time
                    // sleep is chosen.
                    binding.sleepingText.setText(timerSetting.getStartTime());
                    binding.wakeupText.setText(timerSetting.getEndTime());

                    setAirControlVisibility(true, false, false, true);
                    break;
                }
                return;
            default:
                return;
        }

        refreshModeTemperature();
    }

    /**
     * Each known type posts to the main thread to dismiss progress, show the matching success
     * toast and finish with RESULT_CANCELED as the result code; any other type is ignored.
     */
    @Override
    public void onSuccess(String type, JSONObject data) {
        if(DebugLog.traceEnabled){ DebugLog.logDebug(getClass(), String.format("OnComplete")); }
        if(type.compareTo("timers") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 進捗ダイアログを非表示にする
                    dismissProgress();

                    // 登録が成功したとき
                    Toast.makeText(self, getString( R.string.complete_succeed_timer_setting ), Toast.LENGTH_SHORT).show();
                    setResult( RESULT_CANCELED );
                    finish();
                }
            });
        } else if(type.compareTo("timer_update") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 進捗ダイアログを非表示にする
                    dismissProgress();
                    // 変更が成功した場合。
                    Toast.makeText(self, getString( R.string.complete_succeed_save_timer_setting ), Toast.LENGTH_SHORT).show();
                    setResult( RESULT_CANCELED );
                    finish();
                }
            });
        } else if(type.compareTo("timer_delete") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 進捗ダイアログを非表示にする
                    dismissProgress();
                    // 削除が成功した場合。
                    Toast.makeText(self, getString(R.string.complete_delete_timer_setting), Toast.LENGTH_SHORT).show();
                    setResult( RESULT_CANCELED );
                    finish();
                }
            });
        }
    }
}
