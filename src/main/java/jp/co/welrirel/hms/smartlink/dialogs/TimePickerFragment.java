/*
 * Lets the user pick an on-timer or off-timer time in ten-minute steps and turns the choice into a
 * device command. newInstance packs the current time, the timer kind, the other timer's time and a
 * timer-state code into arguments. onCreateDialog opens MinuteStepTimePickerDialog at that time or
 * at fifteen minutes from now, and the chosen time reaches onTimeChosen. That method rejects a
 * time equal to the other timer's for the listed state codes; otherwise it saves hour and minute
 * per product code and passes a CommandBuilder to the host activity.
 */
package jp.co.welrirel.hms.smartlink.dialogs;

import android.app.AlertDialog;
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

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.activity.AirCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.asean.R;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Encodes a time as its count of ten-minute steps since midnight, in lowercase hex padded to
     * two digits. 07:30 gives 7*6+3 = 45, written 2d, and 00:50 gives 5, written 05. Minutes below
     * a step are dropped by the integer division.
     */
    private String formatTime(int hour, int min) {
        String binCode = Integer.toHexString(hour * 6 + min / 10);
        if (binCode.length() == 1) {
            binCode = '0' + binCode;
        }
        return binCode;
    }

    public static TimePickerFragment newInstance(
        String time, boolean onTimer, String time2, String timerState) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("power", onTimer);
        args.putString("time", time);
        args.putString("time2", time2);
        args.putString("timerState", timerState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The minute argument is already a multiple of ten, because MinuteStepTimePickerDialog
     * multiplies the picker index by 10.
     */
    private void onTimeChosen(boolean onTimer, int hour, int min) {
        final String timeString
            = getArguments().getString("time2", "--:--");
        String timerState = getArguments().getString("timerState", "14");

        // The overlap check runs only when the other timer has a time and the state code matches
        // one of the listed values for this timer kind. 28 applies to both kinds, 18 only to the
        // off timer and 24 only to the on timer.
        if (!"--:--".equals(timeString)) {
            if (timerState.equals("28")
                || (!onTimer && timerState.equals("18"))
                || (onTimer && timerState.equals("24"))) {
                String[] time2Value = getArguments().getString("time2").split(":");
                // time2 is compared as parsed integers, so 07:30 and 7:30 both match hour 7,
                // minute 30. On a match the alert is shown and nothing is saved or sent.
                if (Integer.valueOf(time2Value[0]) == (hour)
                    && Integer.valueOf(time2Value[1]) == min) {
                    // もう一方のタイマーと同じ時刻ならAlertを表示してreturn
                    AlertDialog.Builder alertDialogBuilder
                        = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(
                        getString(R.string.confirm_overlap_timer));
                    alertDialogBuilder.setPositiveButton("OK",
                                                         null
                    );
                    alertDialogBuilder.show();
                    return;
                }
            }
        }
        // The host activity must be both an OptionHost and an AirCleanerControlActivity, or these
        // casts throw.
        BaseModalFragment.OptionHost host
            = (BaseModalFragment.OptionHost) getActivity();
        final int modelIndex = ((AirCleanerControlActivity) getActivity()).getNavigator().productCode;
        CommandBuilder builder;
        if (onTimer) {
            saveOnTimer(hour, min, modelIndex);
            builder = new CommandBuilder(
                102, formatTime(hour, min), false, null);
        } else {
            saveOffTimer(hour, min, modelIndex);
            builder = new CommandBuilder(
                100, formatTime(hour, min), false, null);
        }
        host.onItemSelected(builder);
    }

    private void saveOnTimer(int hour, int min, int modelIndex) {
        // The hour is stored unpadded and the minute padded to two digits, for example 7 and 05,
        // under the current product code.
        PreferenceStore.setOntimerHour(getActivity(), String.format("%d", hour), modelIndex);
        PreferenceStore.setOntimerMinute(getActivity(), String.format("%02d", min), modelIndex);
    }

    private void saveOffTimer(int hour, int min, int modelIndex) {
        PreferenceStore.setOfftimerHour(getActivity(), String.format("%d", hour), modelIndex);
        PreferenceStore.setOfftimerMinute(getActivity(), String.format("%02d", min), modelIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // The fallback time is fifteen minutes from now. The dialog then rounds the minute down to
        // its ten-minute step, so at 14:47 the fallback is 15:02 and shows as 15:00.
        c.add(Calendar.MINUTE, 15);
        final boolean onTimer = getArguments().getBoolean("power");
        final String time_str = getArguments().getString("time");
        // The time argument must be non-null and either --:-- or hour:minute. Anything else fails
        // in split or parseInt.
        String[] time = time_str.split(":");
        int hour = 0, min = 0;
        if (time_str.equals("--:--")) {
            hour = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
        } else {
            hour = Integer.parseInt(time[0]);
            min = Integer.parseInt(time[1]);
        }
        TimePickerDialog dialog = new MinuteStepTimePickerDialog(
            getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onTimeChosen(onTimer, hourOfDay, minute);
            }
        }, hour, min, true);
        dialog.show();
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int i, int i1) {
    }

}

/**
 * Wraps the platform time picker dialog so its minute column offers only 00, 10, 20, 30, 40 and
 * 50. The minute spinner holds an index from 0 to 5: values go in divided by 10 and come out
 * multiplied by 10, so 37 enters as index 3 and is returned as 30. The platform listener is passed
 * as null, so the chosen time is delivered only through this class's onClick.
 */
class MinuteStepTimePickerDialog extends TimePickerDialog {

    private final OnTimeSetListener listener;
    private TimePicker picker;

    public MinuteStepTimePickerDialog(final Context activity, final OnTimeSetListener callback, final int hourOfDay, final int minute, final boolean is24HourView) {
        super(activity, THEME_HOLO_LIGHT, null, hourOfDay, minute / 10, is24HourView);
        listener = callback;
        // for Android 7.0
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            // Only on Build.VERSION_CODES.N is the picker's delegate swapped through reflection.
            // Other levels keep the picker as the superclass built it.
            applySpinnerDelegate(activity, hourOfDay, minute / 10, is24HourView);
        }
    }

    /**
     * Spinner用のDelegateを適用させる
     */
    private void applySpinnerDelegate(Context context, int hourOfDay, int minute, boolean is24HourView) {
        try {
            // 親クラスのmTimePickerにアクセス
            Field m_timePickerField = findField(TimePickerDialog.class, TimePicker.class, "mTimePicker");
            TimePicker timePicker = (TimePicker) m_timePickerField.get(this);
            // pickerに適用されているDelegateを参照
            Field mDelegateField = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
            final Object delegate = mDelegateField.get(timePicker);
            // Spinner用のdelegateを取得
            final Class<?> spinnerDelegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
            // すでにSpinnerと判定されていたら何もしない
            if (delegate.getClass() == spinnerDelegateClass) {
                return;
            }

            // 今あるdelegateを取り除く
            mDelegateField.set(timePicker, null);
            timePicker.removeAllViews();
            // Spinnerのdelegateのコンストラクタ
            Constructor spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
            spinnerDelegateConstructor.setAccessible(true);
            // 指定されたスタイルでSpinnerのdelegateのインスタンスを作成
            Object spinnerDelegate = spinnerDelegateConstructor.newInstance(timePicker, context, null, android.R.attr.timePickerStyle, 0);
            // Spinnerのdelegateを適用
            mDelegateField.set(timePicker, spinnerDelegate);
            // 表示形式と時刻を設定し直す
            timePicker.setIs24HourView(is24HourView);
            // The new delegate is given the hour and the minute index, which is already divided by
            // 10. The dialog is then registered again as the time-changed listener.
            timePicker.setCurrentHour(hourOfDay);
            timePicker.setCurrentMinute(minute);
            // timePickerのリスナーをセットする
            timePicker.setOnTimeChangedListener(this);

        } catch (Exception e) {
            // 上の処理でエラーがあった場合
            throw new RuntimeException(e);
        }
    }

    /**
     * リフレクションでフィールドを取得する
     */
    private Field findField(Class sourceClass, Class type, String name) {
        // Looks up the field by name first, then falls back to the first declared field of the
        // given type, and returns null if neither exists. A null result makes the caller's get
        // throw, and that exception ends up wrapped in the RuntimeException of
        // applySpinnerDelegate.
        try {
            final Field field = sourceClass.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // フィールド名から見つからなかった場合は型から検索かけてみる
            for (final Field field : sourceClass.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            }
            return null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The picker and its minute NumberPicker are found by platform ids each time the window
        // attaches. updateTime and onClick read the picker field, so they need this to have run
        // first.
        picker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));

        final NumberPicker minutePicker = (NumberPicker) picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // A range of 0 to 5 with the six labels 00 to 50 turns each spinner position into one
        // ten-minute step.
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(5);
        List<String> displayedValues = new ArrayList<>();
        for (int i = 0; i < 60; i += 10) {
            displayedValues.add(String.format("%02d", i));
        }
        minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
    }

    @Override
    public void updateTime(final int hourOfDay, final int minute) {
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute / 10);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
        case BUTTON_POSITIVE:
            if (listener != null) {
                // Converts the index back to minutes: position 3 returns 30.
                listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute() * 10);
            }
            break;
        case BUTTON_NEGATIVE:
            // Negative cancels the dialog, and any other button is ignored.
            this.cancel();
            break;
        }
    }
}
