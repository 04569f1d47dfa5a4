/*
 * Modal screen that shows one device timer, chosen by the device's operation mode, and lets the
 * user arm or cancel it. bindState takes a SettingsFlags status, works out whether the timer is
 * armed and which timer applies, then redraws the label, icon, time and switch. Toggling the
 * switch opens a confirmation dialog whose answer comes back to onActivityResult. On OK it sends a
 * CommandBuilder to the hosting OptionHost; otherwise it rebinds the last status to undo the
 * toggle. The ignoreCheck flag keeps switch changes made by bindState from opening that dialog.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.welrirel.hms.smartlink.activity.AirCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.dialog.TwoButtonDialogFragment;
import jp.co.welrirel.hms.smartlink.dialogs.TimerFragment;

public class TimerSettingFragment extends BaseModalFragment {
    public static final String TAG = TimerSettingFragment.class.getSimpleName();
    private SwitchCompat timerSwitch;
    /**
     * Last checked state seen by the switch listener; bindState compares it with the device state
     * to predict whether setChecked will fire the listener.
     */
    private boolean switchOn = false;
    /**
     * Time shown after the last bindState, handed to the time picker when the time is tapped.
     */
    private String timeText;
    private boolean timerActive;
    /**
     * Kept so that a declined dialog can restore the switch from the device's last reported state.
     */
    private SettingsFlags currentStatus;
    /**
     * One-shot flag, raised before a programmatic setChecked and cleared by the listener call it
     * suppresses.
     */
    private boolean ignoreCheck = false;
    public boolean powerOff;

    /**
     * Reads the displayed time and encodes it for transmitting as a command.
     *
     * @return encoded timer time
     */
    private String getSelectedTime() {
        // Expects text of the form "H:MM"; for "7:05", encodeTime receives "7" and "05".
        TextView timeTextView = getView().findViewById(R.id.air_cleaner_timer_time);
        String timeText = timeTextView.getText().toString();

        String[] timeSplit = timeText.split(":");
        String hours = timeSplit[0];
        String minutes = timeSplit[1];

        return AirCleanCommand.encodeTime(hours, minutes);
    }

    /**
     * Formats the timer time of the given status into human-readable form.
     *
     * @param status ON/OFF timer status
     * @return human-readable string
     */
    private String formatStatus(ExpiringInfo status) {
        // Both times are decoded, but only the one matching powerOff is returned.
        String asTextO = ((SettingsFlags) status).onTimerTime;
        String asTextP = ((SettingsFlags) status).offTimerTime;

        String humanTextO = AirCleanCommand.decodeTime(asTextO);
        String humanTextP = AirCleanCommand.decodeTime(asTextP);

        return this.powerOff ? humanTextP : humanTextO;
    }

    private boolean isTimerEnabled(ExpiringInfo status) {
        String OCodeN = ((SettingsFlags) status).timerState;
        // Only these two timerState codes count as armed; any other value means the timer is off.
        return OCodeN.equals("24") || OCodeN.equals("18");
    }

    public static TimerSettingFragment newInstance(int keyId) {

        TimerSettingFragment fragment = new TimerSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("resId", keyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void updateDisplay(ExpiringInfo status) {

        TextView timerTextView = getView().findViewById(R.id.air_cleaner_timer_text);
        TextView timerDescription = getView().findViewById(R.id.timer_description);
        timerDescription.setText(R.string.airclean_timer_setting);

        Drawable top;
        int textId;
        // powerOff selects the off-timer icon and label, otherwise the on-timer ones.
        if (this.powerOff) {
            top = this.getResources().getDrawable(R.drawable.ic_pict_offtimer_on);
            textId = R.string.power_off;
        } else {
            top = this.getResources().getDrawable(R.drawable.ic_pict_ontimer_on);
            textId = R.string.power_on;
        }
        timerTextView.setText(textId);
        timerDescription.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);

        // Relies on timerActive and powerOff having been set by bindState beforehand.
        updateTimeText(status);
    }

    private void updatePowerOff(ExpiringInfo status) {
        // Any operation mode other than "00" selects the off timer.
        powerOff = !((SettingsFlags) status).operationMode.equals("00");
    }

    private void showConfirmDialog() {
        int msgId = R.string.confirm_cancel_timer;

        if (switchOn) {
            msgId = R.string.confirm_request_timer;
        }
        String msg = getString(msgId);
        String bPos = getString(R.string.ok);
        String bNeg = getString(R.string.cancel);
        // Request code 1 follows a switch turned on and 2 a switch turned off; onActivityResult
        // branches on it.
        TwoButtonDialogFragment.showForResult(this, switchOn ? 1 : 2, null, msg, bPos, bNeg);
    }

    @Override
    public void setupView(View view) {

        TextView timerView = view.findViewById(R.id.air_cleaner_timer_time);

        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerFragment timerFragment = TimerFragment.newInstance(timeText, powerOff);
                timerFragment.show(getFragmentManager(), "timePicker");
            }
        });
        timerSwitch = view.findViewById(R.id.timer_on_off_switch);
        // The switch stays hidden until bindState or a check change shows it.
        timerSwitch.setVisibility(View.GONE);
        timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchOn = timerSwitch.isChecked();
                timerSwitch.setVisibility(View.VISIBLE);
                // A programmatic change consumes the flag without a dialog; a user change asks for
                // confirmation first.
                if (ignoreCheck) {
                    ignoreCheck = false;
                } else {
                    showConfirmDialog();
                }
            }
        });
    }

    @Override
    public void bindState(ExpiringInfo status) {
        boolean timerOn = isTimerEnabled(status);
        currentStatus = (SettingsFlags) status;

        // the setChecked call below must not open the confirm dialog
        if (switchOn != timerOn) {
            // setChecked calls the listener only when the value changes, so the flag is raised
            // only then; raising it otherwise would swallow the next real tap.
            ignoreCheck = true;
        }

        timerActive = isTimerEnabled(status);
        updatePowerOff(status);
        updateDisplay(status);

        // When the timer is off, updateTimeText has already enabled or disabled the switch by
        // whether a stored time exists.
        if (isTimerEnabled(status)) timerSwitch.setEnabled(true);

        timerSwitch.setChecked(timerOn);

        // When the timer is on, the listener makes the switch visible on a checked change.
        if (!timerOn) timerSwitch.setVisibility(View.VISIBLE);

        TextView timerView = getView().findViewById(R.id.air_cleaner_timer_time);
        // Read after updateDisplay so the picker opens with the time now shown.
        timeText = timerView.getText().toString();
    }

    boolean hasNoTime(boolean isPowerOff) {
        // The host must be AirCleanerControlActivity; its navigator's productCode selects which
        // stored times are read.
        AirCleanerControlActivity activity = ((AirCleanerControlActivity) getActivity());

        int applianceSlot = activity.getNavigator().productCode;

        boolean noTime;

        if (isPowerOff) {
            // Either part empty counts as no time, so a saved hour with an empty minute still
            // returns true.
            noTime = PreferenceStore.getOfftimerHour(getContext(), applianceSlot).equals("") || PreferenceStore.getOfftimerMinute(getContext(), applianceSlot).equals("");
        } else {
            noTime = PreferenceStore.getOntimerHour(getContext(), applianceSlot).equals("") || PreferenceStore.getOntimerMinute(getContext(), applianceSlot).equals("");
        }

        return noTime;
    }

    public void updateTimeText(ExpiringInfo status) {
        AirCleanerControlActivity activity = ((AirCleanerControlActivity) getActivity());

        int applianceSlot = activity.getNavigator().productCode;

        // An armed timer shows the device's decoded time; otherwise a stored time is shown with
        // the switch enabled, or "--:--" with the switch disabled so the timer cannot be armed
        // without a time.
        String timeString = "";
        if (timerActive) {
            timeString = formatStatus(status);
        } else {
            if (hasNoTime(this.powerOff)) {
                timerSwitch.setEnabled(false);
                timeString = "--:--";
            } else {
                timerSwitch.setEnabled(true);
                String hours, mins;
                if (this.powerOff) {
                    hours = PreferenceStore.getOfftimerHour(getContext(), applianceSlot);
                    mins = PreferenceStore.getOfftimerMinute(getContext(), applianceSlot);
                } else {
                    hours = PreferenceStore.getOntimerHour(getContext(), applianceSlot);
                    mins = PreferenceStore.getOntimerMinute(getContext(), applianceSlot);
                }
                timeString = formatTime(hours, mins);
            }
        }

        TextView timerView = getView().findViewById(R.id.air_cleaner_timer_time);
        timerView.setText(timeString);
    }

    private String formatTime(String ho, String mi) {
        String timeString = ho + ":";
        // Hours stay as stored while minutes are zero-padded: ("7", "5") gives "7:05". A
        // non-numeric minute throws NumberFormatException.
        timeString += String.format("%02d", Integer.parseInt(mi));

        return timeString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must implement OptionHost to receive the command.
        OptionHost owner = (BaseModalFragment.OptionHost) getActivity();
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    CommandBuilder on;
                    if (this.powerOff) {
                        // Sends 102 when powerOff, else 100, with whatever time the time view
                        // shows at this moment, encoded by getSelectedTime.
                        on = new CommandBuilder(102, getSelectedTime(), false, null);
                    } else {
                        on = new CommandBuilder(100, getSelectedTime(), false, null);
                    }
                    owner.onItemSelected(on);
                } else {
                    // A declined dialog rebinds the stored status, which resets the switch to the
                    // device state without reopening the dialog.
                    bindState(this.currentStatus);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    CommandBuilder off;
                    if (this.powerOff) {
                        // Sends "00" with 103 when powerOff, else with 101.
                        off = new CommandBuilder(103, "00", false, null);
                    } else {
                        off = new CommandBuilder(101, "00", false, null);
                    }
                    owner.onItemSelected(off);
                } else {
                    bindState(this.currentStatus);
                }
                break;
        }
    }
}
