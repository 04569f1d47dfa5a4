/*
 * Lets the user pick an operating mode and a target temperature, then hands both to the host
 * activity. setupView wires every button once and tags each mode button with its code. bindState
 * then loads a DriveState, seeds separate cached temperatures for cooling and heating, and clicks
 * the button matching the state's mode so the normal click path selects it. The selected button's
 * tag then decides which cache the up/down buttons write and clamp against, whether the
 * temperature controls show, and which mode decide sends. setupView must run before bindState, and
 * bindState before any temperature press, since selectedButton starts null.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.ExpiringInfo;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

public class AirConModeFragment extends BaseModalFragment {
  public static final String TAG = AirConModeFragment.class.getSimpleName();

  /**
   * Null until bindState; adjustTemperature reads its step flag and clamp limits from it, and
   * updateSoftMode reads its per-mode soft flags.
   */
  private DriveState settings;
  private BackListener callback;
  private View rootView;
  /**
   * Null until the first click, which bindState forces; its Integer tag, set in setupView, is the
   * mode code used everywhere else.
   */
  private View selectedButton;
  private SwitchCompat softSwitch;
  /**
   * Cooling and heating each keep their own last value, so switching between the two restores that
   * mode's value rather than what is on screen.
   */
  private String cachedCoolTemperature;
  private String cachedHeatTemperature;

  // Operation mode codes (auto, cool, heat, dry, pci) mapped to their buttons
  private final HashMap<Integer, ModeButtonInfo>
      modeButtons = new HashMap<Integer, ModeButtonInfo>() {
    {
      // Keys are the same codes setupView puts in the button tags; bindState looks up the state's
      // mode here to find the button to click.
      put(65, new ModeButtonInfo(65, R.id.auto));
      put(66, new ModeButtonInfo(66, R.id.cool));
      put(67, new ModeButtonInfo(67, R.id.heat));
      put(68, new ModeButtonInfo(68, R.id.dry));
      put(69, new ModeButtonInfo(69, R.id.pci));
    }
  };

  private class ModeButtonClickListener implements View.OnClickListener {
    ModeButtonClickListener(int mode) {
    }

    @Override
    public void onClick(View v) {
      // onBack runs on every click, even a repeat click on the selected button. The selection and
      // UI refresh only happen for a different button, so a repeat click does not reload the
      // cached temperature.
      callback.onBack();

      if (selectedButton != v) {
        if (selectedButton != null) {
          selectedButton.setSelected(false);
        }
        v.setSelected(true);
        selectedButton = v;
        updateModeUi();
      }
    }
  }

  private class ModeButtonInfo {
    final int viewId;

    ModeButtonInfo(int mode, int viewId) {
      this.viewId = viewId;
    }
  }

  /**
   * Used for the modes without a temperature: the step buttons and soft switch are disabled, and
   * the number and degree sign are swapped for the empty placeholder.
   */
  private void disableControls() {
    getView().findViewById(R.id.soft_switch).setEnabled(false);
    getView().findViewById(R.id.tmpr_down).setEnabled(false);
    getView().findViewById(R.id.tmpr_up).setEnabled(false);
    ((TextView) getView().findViewById(R.id.tmpr_text)).setVisibility(View.GONE);
    ((TextView) getView().findViewById(R.id.tmpr_empty_text)).setVisibility(View.VISIBLE);
    ((TextView) getView().findViewById(R.id.degree_text)).setVisibility(View.GONE);
  }

  /**
   * Besides re-enabling, writes the given cached text into tmpr_text, which adjustTemperature and
   * submitSettings later read back.
   */
  private void enableControls(String text) {
    getView().findViewById(R.id.soft_switch).setEnabled(true);
    getView().findViewById(R.id.tmpr_down).setEnabled(true);
    getView().findViewById(R.id.tmpr_up).setEnabled(true);
    ((TextView) getView().findViewById(R.id.tmpr_empty_text)).setVisibility(View.GONE);
    ((TextView) getView().findViewById(R.id.tmpr_text)).setVisibility(View.VISIBLE);
    ((TextView) getView().findViewById(R.id.tmpr_text)).setText(text);
    ((TextView) getView().findViewById(R.id.degree_text)).setVisibility(View.VISIBLE);
  }

  private float readTemperature() {
    TextView textView = getView().findViewById(R.id.tmpr_text);
    CharSequence s = textView.getText();
    // Turns a comma decimal separator into a dot so "24,5" parses as 24.5; text that is not a
    // number makes parseFloat throw.
    String replace = ((String) s).replace(",", ".");
    return Float.parseFloat(replace);
  }

  private void adjustTemperature(boolean increase) {
    float temperature = readTemperature();
    final float delta;
    // Steps by 0.5 when settings.sensing is set, otherwise by whole degrees.
    if (settings.sensing) {
      delta = increase ? 0.5f : -0.5f;
    } else {
      delta = increase ? 1.0f : -1.0f;
    }
    temperature += delta;
    // Upper bound for every mode is tempIndex, e.g. 25.5 becomes 25.0 when tempIndex is 25.
    if (temperature > settings.tempIndex) {
      temperature = settings.tempIndex;
    }
    // Cooling clamps from below at timerIndex, every other mode at modeIndex. Example: sensing on,
    // cool, shown 18.5, timerIndex 18: down gives 18.0, and another down gives 17.5, raised back
    // to 18.0.
    if ((int) selectedButton.getTag() == 66) {
      if (temperature < settings.timerIndex) {
        temperature = settings.timerIndex;
      }
      // The cache stores Float.toString output (e.g. "18.0"), while the display uses
      // AppUtils.formatTemperature; enableControls later shows the cached form.
      cachedCoolTemperature = Float.toString(temperature);
    } else {
      if (temperature < settings.modeIndex) {
        temperature = settings.modeIndex;
      }
      cachedHeatTemperature = Float.toString(temperature);
    }
    TextView textViewTemperature = getView().findViewById(R.id.tmpr_text);
    textViewTemperature.setText(AppUtils.formatTemperature(temperature));
  }

  public static AirConModeFragment newInstance(int resId) {
    final AirConModeFragment fragment = new AirConModeFragment();
    final Bundle args = new Bundle();
    args.putInt("resId", resId);
    fragment.setArguments(args);
    return fragment;
  }

  private void updateSoftMode(final boolean cooling) {
    // The host must implement NavigationHost; the soft row is shown only when its menu reports
    // soft mode available, and hidden otherwise.
    if (((NavigationHost) getActivity()).getMenu().isFeature2Enabled()) {
      getView().findViewById(R.id.soft_mode_layout).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.soft_mode_layout_underline).setVisibility(View.VISIBLE);
      if (cooling) {
        // setChecked fires the switch listener from setupView whenever the value changes, which
        // toggles the temperature controls as well.
        softSwitch.setChecked(settings.coolingOn);
        setSoftModeEnabled(settings.coolingOn);
      } else {
        softSwitch.setChecked(settings.heatingOn);
        setSoftModeEnabled(settings.heatingOn);
      }
    } else {
      getView().findViewById(R.id.soft_mode_layout).setVisibility(View.GONE);
      getView().findViewById(R.id.soft_mode_layout_underline).setVisibility(View.GONE);
    }
  }

  private void updateModeUi() {
    // The tag is unboxed to the mode code; an unknown code leaves the view unchanged.
    switch ((int) selectedButton.getTag()) {
      case 66:
            // Soft mode is applied after enableControls, so a checked soft switch can disable the
            // controls just enabled.
            enableControls(cachedCoolTemperature);
        updateSoftMode(true);
        break;

      case 67:
            enableControls(cachedHeatTemperature);
        updateSoftMode(false);
        break;

      case 65:
      case 68:
      case 69:
            disableControls();
        break;

      default:
            break;
    }
  }

  private void setSoftModeEnabled(boolean on) {
    // Only ever disables; when off it leaves the controls as they are, which after enableControls
    // means enabled.
    if (on) {
      getView().findViewById(R.id.tmpr_down).setEnabled(false);
      getView().findViewById(R.id.tmpr_up).setEnabled(false);
      ((TextView) getView().findViewById(R.id.tmpr_text)).setVisibility(View.GONE);
      ((TextView) getView().findViewById(R.id.tmpr_empty_text)).setVisibility(View.VISIBLE);
      ((TextView) getView().findViewById(R.id.degree_text)).setVisibility(View.GONE);
    }
  }

  private void submitSettings() {
    int newMode = (int) selectedButton.getTag();
    // The soft switch is sent as 1 when checked, 0 otherwise.
    int newSoft = ((SwitchCompat) getView().findViewById(R.id.soft_switch)).isChecked() ? 1 : 0;
    // Read from tmpr_text even when that view is hidden, so for modes without a temperature the
    // last text it held is sent.
    float newTemp = readTemperature();

    ((ActivityHost) getActivity()).applyDimensions(newMode, newTemp, newSoft);
  }

  /**
   * Sets up the listeners of the mode, temperature and decide buttons.
   *
   * @param view item layout
   */
  @Override
  public void setupView(final View view) {
    // The host must implement BackListener. The callback and root view are kept for the listeners
    // below.
    callback = (BackListener) getActivity();
    this.rootView = view;

    final View auto = rootView.findViewById(R.id.auto);
    auto.setOnClickListener(new ModeButtonClickListener(65));
    // Each tag must match a key of modeButtons, because selection logic reads the mode only from
    // the tag.
    auto.setTag(65);
    final View cool = rootView.findViewById(R.id.cool);
    cool.setOnClickListener(new ModeButtonClickListener(66));
    cool.setTag(66);
    final View heat = rootView.findViewById(R.id.heat);
    heat.setOnClickListener(new ModeButtonClickListener(67));
    heat.setTag(67);
    // In global builds heat is hidden but stays tagged and wired.
    if (AppUtils.isGlobalBuild()) {
      heat.setVisibility(View.GONE);
    }
    final View dry = rootView.findViewById(R.id.dry);
    dry.setOnClickListener(new ModeButtonClickListener(68));
    dry.setTag(68);
    final View pci = rootView.findViewById(R.id.pci);
    pci.setOnClickListener(new ModeButtonClickListener(69));
    pci.setTag(69);
    // Requires pci's view to be a FrameLayout with at least two children; the second child is
    // disabled.
    FrameLayout frameLayout = (FrameLayout) pci;
    View transparentLayer = frameLayout.getChildAt(1);
    transparentLayer.setEnabled(false);

    softSwitch = rootView.findViewById(R.id.soft_switch);
    softSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Enables or disables the step buttons and swaps number and placeholder to match the
        // switch.
        if(softSwitch.isChecked()) {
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

    ImageButton tmprUp = rootView.findViewById(R.id.tmpr_up);
    tmprUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // onBack is called before every step, as with mode clicks.
        callback.onBack();
        adjustTemperature(true);
      }
    });

    ImageButton tmprDown = rootView.findViewById(R.id.tmpr_down);
    tmprDown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callback.onBack();
        adjustTemperature(false);
      }
    });

    ImageButton decideButton = rootView.findViewById(R.id.decide);
    decideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitSettings();
      }
    });
  }

  @Override
  public void bindState(final ExpiringInfo state) {
    // Requires the view to exist, since getView() is dereferenced below.
    settings = (DriveState) state;

    // The cooling cache comes from deviceId, formatted. The heating cache comes from deviceName as
    // given and is raised to modeIndex if lower, e.g. "15" with modeIndex 16 becomes "16.0".
    cachedCoolTemperature = AppUtils.formatTemperature(Float.parseFloat(settings.deviceId));
    cachedHeatTemperature = settings.deviceName;
    if (Float.parseFloat(cachedHeatTemperature) < settings.modeIndex) {
      cachedHeatTemperature = Float.toString(settings.modeIndex);
    }

    // rawFrame is parsed as hexadecimal, e.g. "42" gives 66, the cool button. Codes missing from
    // the map fall back to auto, and non-hex text throws.
    final ModeButtonInfo mode = modeButtons.get(Integer.parseInt(settings.rawFrame, 16));
    if (mode == null) {
      // performClick goes through ModeButtonClickListener, so selection, UI update and onBack
      // happen as for a real tap.
      getView().findViewById(R.id.auto).performClick();
    } else {
      getView().findViewById(mode.viewId).performClick();
    }

    TextView tmprText = getView().findViewById(R.id.tmpr_text);
    // Cooling shows its own cache and every other mode shows the heating cache; soft mode is
    // refreshed with the matching flag for cooling and heating only.
    String tmprTextValue = ((int) selectedButton.getTag() != 66) ? cachedHeatTemperature : cachedCoolTemperature;
    if((int) selectedButton.getTag() != 66) {
      if ((int) selectedButton.getTag() == 67) {
        updateSoftMode(false);
      }
    } else {
      updateSoftMode(true);
    }
    tmprText.setText(tmprTextValue);
  }
}
