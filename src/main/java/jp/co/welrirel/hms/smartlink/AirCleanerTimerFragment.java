/*
 * Shows the on and off timer times with their switches, and lets the user change or clear each
 * timer. bindState copies timerState and the decoded times into the views while the binding guard
 * is set. Afterwards, the row listeners either open TimePickerFragment with both shown times and
 * timerState, or send command 101 or 103 through OptionHost.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.dialogs.TimePickerFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * 入/切タイマータブ: 入タイマー("24")と切タイマー("18")、両方("28")の時刻を表示する。
 * 時刻を押すとTimePickerFragmentで設定し、スイッチを切るとそのタイマーを取り消す。
 */
public class AirCleanerTimerFragment extends BaseModalFragment {

    /** フラグメントTAG */
    public static final String TAG = AirCleanerTimerFragment.class.getSimpleName();

    private TextView onTimeText;
    private TextView offTimeText;
    private SwitchCompat onTimerSwitch;
    private SwitchCompat offTimerSwitch;
    /**
     * Holds the last timer state from bindState and hands it to the picker; "14" is passed until
     * the first bind.
     */
    private String timerState = "14";
    /** bindState中のsetCheckedではコマンドを送らない */
    private boolean binding = false;

    public static AirCleanerTimerFragment newInstance(int resId) {
        AirCleanerTimerFragment fragment = new AirCleanerTimerFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    /** "power" は切タイマーか(dialogs.TimerFragmentと同じ)。time2 はもう一方のタイマーの時刻。 */
    private void showTimePicker(boolean offTimer) {
        // The picker gets this row's shown time and the other row's shown time, so a row whose
        // timer is inactive passes "--:--" as its text.
        TextView own = offTimer ? offTimeText : onTimeText;
        TextView other = offTimer ? onTimeText : offTimeText;
        TimePickerFragment.newInstance(own.getText().toString(), offTimer, other.getText().toString(), timerState)
                .show(getFragmentManager(), "timePicker");
    }

    /**
     * Wires one row. offTimer chooses which picker mode the row opens and which command its switch
     * sends when turned off.
     */
    private void setupRow(final TextView timeText, final SwitchCompat timerSwitch, final boolean offTimer) {
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(offTimer);
            }
        });
        timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by setChecked inside bindState are ignored here, so redrawing never
                // opens a picker or sends a command.
                if (binding) {
                    return;
                }
                // Turning a switch on only opens the picker. Turning it off sends code 103 for the
                // off timer or 101 for the on timer.
                if (isChecked) {
                    showTimePicker(offTimer);
                } else {
                    ((OptionHost) getActivity()).onItemSelected(new CommandBuilder(offTimer ? 103 : 101, "00", false, null));
                }
            }
        });
    }

    @Override
    public void setupView(View rootView) {
        onTimeText = rootView.findViewById(R.id.on_timer_time);
        offTimeText = rootView.findViewById(R.id.off_timer_time);
        onTimerSwitch = rootView.findViewById(R.id.on_timer_switch);
        offTimerSwitch = rootView.findViewById(R.id.off_timer_switch);
        setupRow(onTimeText, onTimerSwitch, false);
        setupRow(offTimeText, offTimerSwitch, true);
    }

    @Override
    public void bindState(final ExpiringInfo info) {
        SettingsFlags flags = (SettingsFlags) info;
        timerState = flags.timerState;
        // For example, "28" marks both timers active, "24" only the on timer and "18" only the off
        // timer. Any other value marks neither, which shows "--:--" in both rows and unchecks both
        // switches.
        boolean onActive = timerState.equals("24") || timerState.equals("28");
        boolean offActive = timerState.equals("18") || timerState.equals("28");
        // binding must be set before the setChecked calls and cleared after them, or the switch
        // listeners would treat the redraw as user input.
        binding = true;
        onTimeText.setText(onActive ? AirCleanCommand.decodeTime(flags.onTimerTime) : "--:--");
        offTimeText.setText(offActive ? AirCleanCommand.decodeTime(flags.offTimerTime) : "--:--");
        onTimerSwitch.setChecked(onActive);
        offTimerSwitch.setChecked(offActive);
        binding = false;
    }
}
