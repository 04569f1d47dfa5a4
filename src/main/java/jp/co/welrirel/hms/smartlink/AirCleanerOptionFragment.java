/*
 * Shows up to three on/off switches, each visible only when the DeviceStatus parsed from the
 * navigator's raw data says the device supports it. setupView must run before bindState, which
 * uses the switches it creates. A switch flipped by hand sends a CommandBuilder to the hosting
 * activity, which must implement both OptionHost and NavigationHost, as both are reached by
 * casting getActivity().
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * その他設定タブ: 加湿・チャイルドロック・ランプ(LED)の入/切を、機器が対応するものだけ表示して切り替える。
 */
public class AirCleanerOptionFragment extends BaseModalFragment {

    /** フラグメントTAG */
    public static final String TAG = AirCleanerOptionFragment.class.getSimpleName();

    private SwitchCompat humidSwitch;
    private SwitchCompat childLockSwitch;
    private SwitchCompat ledSwitch;
    /** bindState中のsetCheckedではコマンドを送らない */
    private boolean binding = false;

    public static AirCleanerOptionFragment newInstance(int resId) {
        AirCleanerOptionFragment fragment = new AirCleanerOptionFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    /** 入で onMode、切で offMode のコマンドを送るスイッチ。 */
    private SwitchCompat setupSwitch(View rootView, int id, final int onMode, final int offMode) {
        SwitchCompat optionSwitch = rootView.findViewById(id);
        // The listener reads binding when it fires, not when it is attached, so it stays silent
        // during every later bindState.
        optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!binding) {
                    ((OptionHost) getActivity()).onItemSelected(new CommandBuilder(isChecked ? onMode : offMode, "00", false, null));
                }
            }
        });
        return optionSwitch;
    }

    @Override
    public void setupView(View rootView) {
        // For example, turning the humidifier switch on sends a command with mode 4, and turning
        // it off one with mode 5.
        humidSwitch = setupSwitch(rootView, R.id.humid_switch, 4, 5);
        childLockSwitch = setupSwitch(rootView, R.id.child_lock_switch, 13, 14);
        ledSwitch = setupSwitch(rootView, R.id.led_switch, 201, 202);
    }

    @Override
    public void bindState(final ExpiringInfo info) {
        // The info passed in must be a SettingsFlags; any other ExpiringInfo ends in a
        // ClassCastException.
        SettingsFlags flags = (SettingsFlags) info;
        DeviceStatus device = DeviceStatus.parse(((NavigationHost) getActivity()).getNavigator().getRawData());
        humidSwitch.setVisibility(device.supportsHumidifier() ? View.VISIBLE : View.GONE);
        childLockSwitch.setVisibility(device.supportsChildLock() ? View.VISIBLE : View.GONE);
        ledSwitch.setVisibility(device.supportsLed() ? View.VISIBLE : View.GONE);
        // setChecked calls the listener synchronously when the state changes, so the flag must be
        // raised before these three calls and lowered after them.
        binding = true;
        humidSwitch.setChecked(flags.humidifyOn);
        childLockSwitch.setChecked(flags.childLock);
        // The LED counts as on only when ledState is exactly F0; null or any other value leaves it
        // off, and calling equals on the literal keeps a null from throwing.
        ledSwitch.setChecked("F0".equals(flags.ledState));
        binding = false;
    }
}
