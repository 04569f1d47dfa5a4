/*
 * Lets the user pick an air conditioner drive mode and target temperature, then hands the choice
 * to the hosting activity. setupView tags each mode button with its drive code and wires the
 * listeners. bindState then loads a DriveState, seeds the cool and heat temperatures, and clicks
 * the button for the reported mode. Mode clicks go through ModeClickListener into applyMode, which
 * shows or hides the temperature row and soft switch, while the up and down buttons step the shown
 * value within the state's limits. setupView must run before bindState, since the tags and
 * listeners are set there.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.asean.R;

public class AirConditionerModeFragment extends BaseModalFragment {

    public static final String TAG = AirConditionerModeFragment.class.getSimpleName();
    // drive mode codes: 65 auto, 66 cool, 67 heat, 68 dry, 69 PCI
    private final HashMap<Integer, ModeButton> modeButtons = new HashMap<Integer, ModeButton>() {{
        // Keyed by drive code; bindState looks up the parsed mode here and falls back to the auto
        // button for codes not in the map.
        put(65, new ModeButton(65, R.id.auto) );
        put(66, new ModeButton(66, R.id.cool) );
        put(67, new ModeButton(67, R.id.heat) );
        put(68, new ModeButton(68, R.id.dry));
        put(69, new ModeButton(69, R.id.pci) );
    }};
    /**
     * Set by bindState and read by every temperature step and soft-mode update, so those paths
     * need bindState to have run first.
     */
    private DriveState settings;
    /**
     * The mode button currently marked selected; its tag holds the drive code that applyMode,
     * adjustTemperature and sendSettings switch on.
     */
    private View selectedView;
    private View rootView;
    private SwitchCompat softSwitch;
    private BackListener host;
    /**
     * Formatted text kept per mode so switching between heat and cool restores the last value
     * shown for that mode.
     */
    private String heatTemperature;
    private String coolTemperature;

    private void disableTemperatureControls() {
        getView().findViewById(R.id.soft_switch).setEnabled(false);
        getView().findViewById(R.id.tmpr_down).setEnabled(false);
        getView().findViewById(R.id.tmpr_up).setEnabled(false);
        ((TextView) getView().findViewById(R.id.tmpr_text)).setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.tmpr_empty_text)).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.degree_text)).setVisibility(View.GONE);
    }

    private void enableTemperatureControls(String newText) {
        getView().findViewById(R.id.soft_switch).setEnabled(true);
        getView().findViewById(R.id.tmpr_down).setEnabled(true);
        getView().findViewById(R.id.tmpr_up).setEnabled(true);
        ((TextView) getView().findViewById(R.id.tmpr_empty_text)).setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.tmpr_text)).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.tmpr_text)).setText(newText);
        ((TextView) getView().findViewById(R.id.degree_text)).setVisibility(View.VISIBLE);
    }

    /**
     * Reads back the shown text and accepts a comma decimal separator, e.g. "25,5" parses as 25.5.
     */
    private float readTemperature() {
        return Float.parseFloat(((String) ((TextView) getView().findViewById(R.id.tmpr_text)).getText()).replace(",", "."));
    }

    private void adjustTemperature(boolean tmprUp) {
        float temperature = readTemperature();
        // Steps by 0.5 when sensing is set, otherwise by 1; e.g. 25.5 stepped up with sensing
        // gives 26.0.
        float newTemperature = temperature + (settings.sensing ? (tmprUp ? 0.5f : -0.5f) : (tmprUp ? 1 : -1));
        // The upper bound is tempIndex in every mode; the lower bound depends on the mode below.
        if (newTemperature > settings.tempIndex) {
            newTemperature = settings.tempIndex;
        }
        String newText;
        // Cool uses timerIndex as its floor, other modes use modeIndex; e.g. cool at 18 with
        // timerIndex 18 stepping down gives 17, clamped back to 18. The result is also stored so a
        // later mode switch restores it.
        if ((int) selectedView.getTag() == 66) {
            newText = AppUtils.formatTemperature(newTemperature < settings.timerIndex ? settings.timerIndex : newTemperature);
            coolTemperature = newText;
        } else {
            newText = AppUtils.formatTemperature(newTemperature < settings.modeIndex ? settings.modeIndex : newTemperature);
            heatTemperature = newText;
        }
        ((TextView) getView().findViewById(R.id.tmpr_text)).setText(newText);
    }

    public static AirConditionerModeFragment newInstance(int menuType) {
        AirConditionerModeFragment fragment = new AirConditionerModeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("resId", menuType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shows the soft row only when the host menu enables feature 2. The switch takes coolingOn or
     * heatingOn, and when that flag is set the temperature controls are hidden again after
     * applyMode enabled them.
     */
    private void updateSoftMode(boolean coolOrHeat) {
        if (((NavigationHost) getActivity()).getMenu().isFeature2Enabled()) {
            getView().findViewById(R.id.soft_mode_layout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.soft_mode_layout_underline).setVisibility(View.VISIBLE);
            boolean disablePreviousDrive;
            if (coolOrHeat) {
                softSwitch.setChecked(settings.coolingOn);
                disablePreviousDrive = settings.coolingOn;
            } else {
                softSwitch.setChecked(settings.heatingOn);
                disablePreviousDrive = settings.heatingOn;
            }
            updateTemperatureControls(disablePreviousDrive);
        } else {
            getView().findViewById(R.id.soft_mode_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.soft_mode_layout_underline).setVisibility(View.GONE);
        }
    }

    /**
     * Heat and cool re-enable the temperature row with their remembered value before
     * updateSoftMode, so a set soft flag can then disable it again; auto, dry and PCI hide the
     * value entirely.
     */
    private void applyMode() {
        switch ((int) selectedView.getTag()) {
            case 67:
                enableTemperatureControls(heatTemperature);
                updateSoftMode(false);
                break;
            case 66:
                enableTemperatureControls(coolTemperature);
                updateSoftMode(true);
                break;
            case 65:
            case 68:
            case 69:
                disableTemperatureControls();
        }
    }

    /**
     * Only ever disables; re-enabling is left to enableTemperatureControls or the soft switch
     * listener.
     */
    private void updateTemperatureControls(boolean disablePreviousDrive) {
        if (disablePreviousDrive) {
            getView().findViewById(R.id.tmpr_down).setEnabled(false);
            getView().findViewById(R.id.tmpr_up).setEnabled(false);
            ((TextView) getView().findViewById(R.id.tmpr_text)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.tmpr_empty_text)).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.degree_text)).setVisibility(View.GONE);
        }
    }

    /**
     * Reads tmpr_text even when it is hidden, so in auto, dry or PCI modes the last shown value is
     * sent; pci is 1 when the soft switch is on.
     */
    private void sendSettings() {
        int drive = (int) selectedView.getTag();
        int pci = ((SwitchCompat) getView().findViewById(R.id.soft_switch)).isChecked() ? 1 : 0;
        float temperature = readTemperature();
        ((ActivityHost) getActivity()).applyDimensions(drive, temperature, pci);
    }

    @Override
    public void setupView(View view) {
        // The casts here and in other methods require the activity to implement BackListener,
        // NavigationHost and ActivityHost, or a ClassCastException is thrown.
        host = (BackListener) getActivity();
        rootView = view;
        View autodrive = view.findViewById(R.id.auto);
        autodrive.setOnClickListener(new ModeClickListener(65));
        autodrive.setTag(65);
        View coolingDrive = view.findViewById(R.id.cool);
        coolingDrive.setOnClickListener(new ModeClickListener(66));
        coolingDrive.setTag(66);
        View heatingDrive = view.findViewById(R.id.heat);
        heatingDrive.setOnClickListener(new ModeClickListener(67));
        heatingDrive.setTag(67);
        // Hides the heat button for a global build whose raw navigator data reports a timer.
        if(AppUtils.isGlobalBuild() && FeatureFrameParser.hasTimer(((NavigationHost) getActivity()).getNavigator().getRawData()))
            heatingDrive.setVisibility(View.GONE);
        View dryDrive = view.findViewById(R.id.dry);
        dryDrive.setOnClickListener(new ModeClickListener(68));
        dryDrive.setTag(68);
        View pciDrive = view.findViewById(R.id.pci);
        pciDrive.setOnClickListener(new ModeClickListener(69));
        pciDrive.setTag(69);
        // The PCI button is a FrameLayout; its second child is disabled.
        FrameLayout layout = (FrameLayout) pciDrive;
        View switchToRemove = layout.getChildAt(1);
        switchToRemove.setEnabled(false);
        softSwitch = view.findViewById(R.id.soft_switch);
        softSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked soft mode hides the temperature value and disables stepping; unchecked
                // restores both, whatever the current drive mode.
                if (softSwitch.isChecked()) {
                    rootView.findViewById(R.id.tmpr_down).setEnabled(false);
                    rootView.findViewById(R.id.tmpr_up).setEnabled(false);
                    ((TextView) rootView.findViewById(R.id.tmpr_text)).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.tmpr_empty_text)).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.degree_text)).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.tmpr_down).setEnabled(true);
                    rootView.findViewById(R.id.tmpr_up).setEnabled(true);
                    ((TextView) rootView.findViewById(R.id.tmpr_empty_text)).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.tmpr_text)).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.degree_text)).setVisibility(View.VISIBLE);
                }
            }
        });
        ((ImageButton) view.findViewById(R.id.tmpr_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onBack();
                adjustTemperature(true);
            }
        });
        ((ImageButton) view.findViewById(R.id.tmpr_down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onBack();
                adjustTemperature(false);
            }
        });
        ((ImageButton) view.findViewById(R.id.decide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSettings();
            }
        });
    }

    @Override
    public void bindState(ExpiringInfo state) {
        // The cast requires the state to be a DriveState. Cool text comes from deviceId run
        // through formatTemperature, heat text from deviceName as it stands.
        settings = (DriveState) state;
        coolTemperature = AppUtils.formatTemperature(Float.valueOf(Float.parseFloat(settings.deviceId)));
        heatTemperature = settings.deviceName;
        // Heat is raised to modeIndex when below it, e.g. "16" with modeIndex 18 becomes "18.0"
        // via Float.toString rather than formatTemperature.
        if (Float.parseFloat(heatTemperature) < settings.modeIndex) {
            heatTemperature = Float.toString(settings.modeIndex);
        }
        // rawFrame holds the mode in hex, e.g. "42" parses to 66, cool.
        int driveFeatures = Integer.parseInt(settings.rawFrame, 16);
        ModeButton modeButton = modeButtons.get(driveFeatures);
        View driveButton = modeButton == null ? getView().findViewById(R.id.auto) : getView().findViewById(modeButton.viewId);
        // performClick runs ModeClickListener at once, so both temperature texts must be set
        // above. If this button was already selected, the listener returns early without
        // applyMode, which is why soft mode and the text are refreshed again below.
        driveButton.performClick();
        TextView tmptrText = ((TextView) getView().findViewById(R.id.tmpr_text));
        String temperatureText;
        if ((int) selectedView.getTag() != 66) {
            if ((int) selectedView.getTag() == 67) {
                updateSoftMode(false);
            }
            temperatureText = heatTemperature;
        } else {
            updateSoftMode(true);
            temperatureText = coolTemperature;
        }
        tmptrText.setText(temperatureText);
    }

    private class ModeButton {
        final int viewId;

        ModeButton(int feature, int id) {
            viewId = id;
        }
    }

    /**
     * Shared by all five mode buttons; the drive code is read from the clicked view's tag, not
     * from this object.
     */
    private class ModeClickListener implements View.OnClickListener {
        ModeClickListener(int feature) {
        }

        @Override
        public void onClick(View view) {
            host.onBack();
            // Clicking the already selected mode does nothing, so applyMode runs only on a real
            // change.
            if (selectedView != view) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                view.setSelected(true);
                selectedView = view;
            } else {
                return;
            }
            applyMode();
        }
    }
}
