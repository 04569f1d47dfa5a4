/*
 * Modal fragment with an on/off switch for humidify mode. A toggle by the user sends a command to
 * the host through OptionHost.onItemSelected, while bindState applies device status without
 * sending anything back. The switch stays hidden until a first state is known.
 * isChangedCheckboxAtGetStatusTime tells the listener which change came from status.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.asean.R;

public class HumidifierModeFragment extends BaseModalFragment {

    /** フラグメントTAG */
    public static final String TAG = HumidifierModeFragment.class.getSimpleName();

    private SwitchCompat onOffSwitch;

    /** 最終更新時のチェックボタンstate*/
    private boolean lastChecked = false;

    /** チェックボタンのstate変更検知(通信は行わない): true 変更をキャンセル */
    private boolean isChangedCheckboxAtGetStatusTime = false;

    /**
     * The layout ID goes into the "resId" argument that BaseModalFragment.onCreateView reads.
     */
    public static HumidifierModeFragment newInstance(int resId) {
        HumidifierModeFragment fragment = new HumidifierModeFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupView(View rootView) {
        onOffSwitch = (SwitchCompat) rootView.findViewById(R.id.on_off_switch);

        onOffSwitch.setVisibility(View.GONE);

        onOffSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged (CompoundButton buttonView,boolean isChecked) {
                        // Recorded before the early return, so that bindState can compare incoming
                        // status with what the switch shows.
                        lastChecked  = onOffSwitch.isChecked();

                        onOffSwitch.setVisibility(View.VISIBLE);

                        // bindState sets this only when the status differs from lastChecked, which
                        // is exactly when setChecked will fire this listener; clearing it here
                        // consumes that one call.
                        if (isChangedCheckboxAtGetStatusTime) {
                            isChangedCheckboxAtGetStatusTime = false;
                            return;
                        }

                        // lastChecked true builds command 4 and false builds 5. The host activity
                        // must implement OptionHost for the cast below.
                        CommandBuilder command = lastChecked
                                ? new CommandBuilder(4, "00", false, null)
                                : new CommandBuilder(5, "00", false, null);
                        ((OptionHost)getActivity()).onItemSelected(command);
                        updateHumidityLabel(lastChecked);
                    }
                }
        );
    }

    @Override
    public void bindState(final ExpiringInfo info) {
        SettingsFlags flags = (SettingsFlags) info;
        // Status code "20" forces the switch off whatever humidifyOn says. Example: with
        // lastChecked false and humidifyOn true under another code, the flag is set, and
        // setChecked(true) then shows the switch without sending a command.
        boolean checked = flags.statusCode.equals("20")
                ? false : flags.humidifyOn;
        if (lastChecked != checked) {
            isChangedCheckboxAtGetStatusTime = true;
        }
        updateHumidityLabel(checked);
        onOffSwitch.setChecked(checked);
        // When the state does not change, setChecked does not call the listener, so the switch is
        // made visible here instead.
        if (!checked) {
            onOffSwitch.setVisibility(View.VISIBLE);
        }
    }

    public void updateHumidityLabel(boolean isOn) {
        int humidityLabelText = isOn ? R.string.airclean_mode_humid_on : R.string.airclean_mode_humid_off;
        // Needs the fragment's view to exist, so bindState works only after onCreateView.
        TextView humidityLabel = getView().findViewById(R.id.air_cleaner_humid_text);
        humidityLabel.setText(humidityLabelText);
    }
}
