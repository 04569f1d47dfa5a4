/*
 * Shows the device's power state as two selectable buttons and sends a power command through the
 * hosting activity when either button is pressed. setupView must run before bindState, because
 * bindState writes to the button fields that setupView fills.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.view.View;

import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * 運転タブ: 電源の入/切を表示し、押されたボタンの電源コマンドを送る。
 */
public class AirCleanerPowerFragment extends BaseModalFragment {

    /** フラグメントTAG */
    public static final String TAG = AirCleanerPowerFragment.class.getSimpleName();

    private View powerOnButton;
    private View powerOffButton;

    /**
     * The layout id is kept in the fragment arguments under "resId", so it is restored when the
     * framework re-creates the fragment.
     */
    public static AirCleanerPowerFragment newInstance(int resId) {
        AirCleanerPowerFragment fragment = new AirCleanerPowerFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupView(View rootView) {
        powerOnButton = rootView.findViewById(R.id.power_on_button);
        powerOffButton = rootView.findViewById(R.id.power_off_button);
        // The on button sends CommandBuilder code 1 and the off button sends code 2, both with
        // "00". The activity must implement OptionHost, or the cast throws ClassCastException.
        powerOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OptionHost) getActivity()).onItemSelected(new CommandBuilder(1, "00", false, null));
            }
        });
        powerOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OptionHost) getActivity()).onItemSelected(new CommandBuilder(2, "00", false, null));
            }
        });
    }

    /** 運転モード "00" は停止中。 */
    @Override
    public void bindState(final ExpiringInfo info) {
        // Any mode other than "00" counts as running, so exactly one of the two buttons ends up
        // selected. info must be a SettingsFlags, or the cast throws.
        boolean powerOn = !((SettingsFlags) info).operationMode.equals("00");
        powerOnButton.setSelected(powerOn);
        powerOffButton.setSelected(!powerOn);
    }
}
