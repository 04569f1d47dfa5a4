/*
 * Dialog fragment that lets the user pick an on or off timer time in ten-minute steps and sends it
 * to the host activity as a command. newInstance packs the current time text and the on/off flag
 * into arguments. onCreateDialog reads them and opens MinuteStepTimePickerDialog, whose minute
 * spinner holds indexes 0 to 5 shown as 00 to 50. On the positive button the index is turned back
 * into minutes and the time is saved in PreferenceStore for the activity's product code. A
 * CommandBuilder carrying the time as a two-digit hex slot number then goes to the activity's
 * onItemSelected.
 */
package jp.co.welrirel.hms.smartlink.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.activity.AirCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;

/**
 * タイマーの時刻を10分刻みで選択するダイアログFragment。
 */
public class TimerFragment extends androidx.fragment.app.DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * 時間を10分単位の通し番号にして16進数2桁の文字列に変換する。
     *
     * @param hour 時
     * @param minute 分
     * @return 16進数2桁で表記した時間
     */
    private String formatTime(int hour, int minute){
        // Counts ten-minute slots from midnight, six per hour: 13:40 gives 78 + 4 = 82, hex "52";
        // 00:30 gives 3, padded to "03"; the largest, 23:50, gives 143, "8f".
        int value = (hour * 6) + (minute / 10);
        String strValue = Integer.toHexString(value);
        if (strValue.length() == 1) {
            strValue = "0" + strValue;
        }
        return strValue;
    }

    /**
     * time is either "HH:mm" or "--:--" for no setting; on is passed through as the power flag of
     * applyTimerSetting.
     */
    public static TimerFragment newInstance(String time, boolean on) {
        TimerFragment timerFragment = new TimerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("power", on);
        bundle.putString("time", time);
        timerFragment.setArguments(bundle);
        return timerFragment;
    }

    /**
     * タイムピッカーで入力された時間を保持し、タイマー設定のコマンドを通知する。
     *
     * @param power 電源ON／OFFタイマーか
     * @param hour 時
     * @param minute 分
     */
    private void applyTimerSetting(boolean power, int hour, int minute){
        // The host activity must be both an OptionHost and an AirCleanerControlActivity, or these
        // casts throw ClassCastException.
        BaseModalFragment.OptionHost optionHost = (BaseModalFragment.OptionHost) getActivity();
        int channel = ((AirCleanerControlActivity) getActivity()).getNavigator().productCode;
        CommandBuilder builder;
        // true sends command 102 and false sends command 100, both with the same slot encoding.
        if (power) {
            saveOnTimer(hour, minute, channel);
            builder = new CommandBuilder(
                    102,
                    formatTime(hour, minute),
                    false,
                    null);
        } else {
            saveOffTimer(hour, minute, channel);
            builder = new CommandBuilder(
                    100,
                    formatTime(hour, minute),
                    false,
                    null);
        }
        optionHost.onItemSelected(builder);
    }

    /**
     * 起動タイマーの時間を保持する。
     *
     * @param onHour 起動タイマーの時間(時)
     * @param onMinute 起動タイマーの時間(分)
     * @param channel チャンネル
     */
    private void saveOnTimer(int onHour, int onMinute, int channel) {
        PreferenceStore.setOfftimerHour(getActivity(), String.format("%d", onHour), channel);
        PreferenceStore.setOfftimerMinute(getActivity(), String.format("%02d", onMinute), channel);
    }

    /**
     * 停止タイマーの時間を保持する。
     *
     * @param offHour 停止タイマーの時間(時)
     * @param offMinute 停止タイマーの時間(分)
     * @param channel チャンネル
     */
    private void saveOffTimer(int offHour, int offMinute, int channel) {
        PreferenceStore.setOntimerHour(getActivity(), String.format("%d", offHour), channel);
        PreferenceStore.setOntimerMinute(getActivity(), String.format("%02d", offMinute), channel);
    }

    /**
     * タイマー時刻を選択するダイアログを生成する．
     *
     * @param savedInstanceState 保存済みの状態
     * @return 生成したダイアログ
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // 未設定時の初期値は現在時刻の15分後
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 15);

        Bundle args = getArguments();
        boolean on = args.getBoolean("power");
        String currentTime = args.getString("time");

        // split runs before the "--:--" check, but its parts are used only in the else branch.
        // Text without a colon or with non-numeric parts throws there.
        String[] time = currentTime.split(":");
        int hour;
        int minutes;
        if (currentTime.equals("--:--")) {
            // 表示設定が未設定の時のデフォルト
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minutes = cal.get(Calendar.MINUTE);
        } else {
            hour = Integer.parseInt(time[0]);
            minutes = Integer.parseInt(time[1]);
        }

        // タイムPickerをミニッツステップをカスタマイズしたものに差し替え
        TimePickerDialog dialog = new MinuteStepTimePickerDialog(
                getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // This receives whole minutes, already multiplied by ten in
                        // MinuteStepTimePickerDialog.onClick.
                        applyTimerSetting(on, hour, minute);
                    }
                },
                hour,
                minutes,
                true);
        dialog.show();
        return dialog;
    }

    /**
     * Left empty: picked times arrive through the listener that onCreateDialog gives to
     * MinuteStepTimePickerDialog.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDays, int minutes) {
    }


    /**
     * タイムピッカーの分を10分ステップにしたカスタマイズTimePickerDialog。
     */
    private class MinuteStepTimePickerDialog extends TimePickerDialog {
        private TimePicker timePicker;
        /**
         * Called from onClick. The base class gets null as its listener, so it never reports the
         * raw minute index itself.
         */
        private final OnTimeSetListener listener;

        /**
         * コンストラクタ
         *
         * @param context Context
         * @param listener OnTimeSetListener
         * @param hour 時刻の時
         * @param minute 時刻の分
         * @param is24HourView 24時間表示にするか
         */
        public MinuteStepTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
            // Passes minute / 10, so the picker's minute value is an index: 35 becomes 3, shown as
            // "30".
            super(context, 3 /* THEME_HOLO_LIGHT */, null, hour, ((minute / 10)), is24HourView);
            this.listener = listener;
            // Only API 24 gets the reflective swap to the spinner delegate; on other levels the
            // dialog keeps the picker it built.
            if (Build.VERSION.SDK_INT == 24) {
                this.applySpinnerDelegate(context, hour, (minute / 10), is24HourView);
            }
        }

        /**
         * 指定したクラスのメンバーフィールドから、指定のタイプのフィールドを見つけて返す。
         *
         * @param klass		メンバーフィールドを探すクラス
         * @param type		フィールドのタイプ
         * @param fieldName	まず試すフィールド名
         */
        private Field findField(Class klass, Class type, String fieldName) {
            // Tries the exact name first, then the first declared field of the wanted type. It
            // returns null when neither matches, and the caller's dereference of that null ends in
            // its catch, which rethrows it as a RuntimeException.
            try {
                Field field = klass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Field name has changed, search for a field with this type
                for (Field field : klass.getDeclaredFields()) {
                    if (field.getType() == type) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }
            return null;
        }

        /**
         * Android 7.0ではTimePickerの内部デリゲートをSpinner形式のものに差し替え、分を10分刻みにできるようにする。
         *
         * @param context Context
         * @param hour 時刻の時
         * @param minute 時刻の分
         * @param is24HourView 24時間表示にするか
         */
        private void applySpinnerDelegate(Context context, int hour, int minute, boolean is24HourView) {
            try {
                // TimePickerDialog からフィールド mTimePicker を取得
                Field timePickerField = findField(TimePickerDialog.class, TimePicker.class, "mTimePicker");
                TimePicker timePicker = (TimePicker) timePickerField.get(this);

                // TimePickerのフィールド mDelegate を TimePickerSpinnerDelegate のインスタンスに置き換える
                Field delegateField = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
                Object delegate = delegateField.get(timePicker);
                Class delegatePickerClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
                // The delegate is replaced only when the picker is not already using the spinner
                // delegate, so a spinner picker is left as it is.
                if (delegate.getClass() != delegatePickerClass) {
                    delegateField.set(timePicker, null);
                    // Clears the views of the old delegate before the new delegate adds its own to
                    // the same picker.
                    timePicker.removeAllViews();
                    Constructor constructor = delegatePickerClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                    constructor.setAccessible(true);
                    // The arguments follow the constructor signature looked up above: picker,
                    // context, no attribute set, the default time picker style attribute and no
                    // style resource.
                    delegate = constructor.newInstance(timePicker, context, null, android.R.attr.timePickerStyle, 0);
                    delegateField.set(timePicker, delegate);
                    // The fresh delegate starts from its defaults, so the 24-hour flag, hour,
                    // minute index and change listener are set again.
                    timePicker.setIs24HourView(is24HourView);
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                    timePicker.setOnTimeChangedListener(this);
                }
            } catch (Exception e) {
                // Any reflection failure is rethrown unchecked, so the dialog constructor fails
                // instead of showing a partly built picker.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // クラスメンバーのtimePickerを取得
            timePicker = (TimePicker)findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
            // 分のピッカーを取得
            NumberPicker minutePicker = (NumberPicker)timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
            // 最小値、最大値を設定（10分刻み）
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(5);

            // 10分刻みの文字列ArrayListを作り直して設定
            List<String> displayedValues = new ArrayList<String>();
            // Six labels for i = 0, 10 … 50, one for each value of the 0 to 5 range set above.
            for (int i = 0; i < 60; i+=10) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Buttons other than negative and positive do nothing.
            switch(which) {
                case BUTTON_NEGATIVE:
                    this.cancel();
                    break;
                case BUTTON_POSITIVE:
                    if (null != this.listener) {
                        // Turns the minute index back into minutes: index 4 becomes 40.
                        this.listener.onTimeSet(this.timePicker, this.timePicker.getCurrentHour(), this.timePicker.getCurrentMinute() * 10);
                    }
                    break;
            }
        }

        @Override
        public void updateTime(int hourOfDay, int minutes) {
            this.timePicker.setCurrentHour(Integer.valueOf(hourOfDay));
            // Stores the minutes as an index, so 25 shows as "20".
            this.timePicker.setCurrentMinute(Integer.valueOf((minutes / 10)));
        }
    }


}
