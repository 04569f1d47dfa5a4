/*
 * Lets the user pick one of five modes and, for cool or heat, a temperature, then passes both as
 * strings to the hosting TimerSettingActivity. Each mode view carries an integer tag from 65 to 69
 * that drives the behaviour. ModeClickListener moves the selection and calls
 * refreshTemperatureDisplay, which either shows the remembered cool or heat value with working
 * up/down buttons or hides the value. adjustTemperature steps the shown value by 0.5 within limits
 * taken from the arguments and stores it per mode, and the OK button turns the selected tag and
 * the shown text into the returned strings.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class TimerModeDialog extends DialogFragment {
    /**
     * Remembered cool and heat values, kept with a dot as decimal separator so switching between
     * the two modes restores each one's own value; the argument temperature replaces the matching
     * one when the dialog opens.
     */
    private String coolTemperature = AppUtils.getDefaultCoolTemperature();
    private String heatTemperature = AppUtils.getDefaultWarmTemperature();

    /**
     * Clamp limits for adjustTemperature, read from the arguments in onCreateDialog with defaults
     * 32, 18 and 18.
     */
    private int maxTemperature;
    private int minCoolTemperature;
    private int minHeatTemperature;

    private View dialogView;
    private View selectedModeView;

    private class ModeClickListener implements View.OnClickListener {
        /**
         * The mode number is not stored; the clicked view's tag decides the mode.
         */
        ModeClickListener(int mode) {
        }

        @Override
        public void onClick(View v) {
            // Tapping the mode that is already selected does nothing, so its shown temperature is
            // not reset.
            if (selectedModeView != v) {
                if (selectedModeView != null)
                    selectedModeView.setSelected(false);

                v.setSelected(true);

                selectedModeView = v;

                refreshTemperatureDisplay();
            }
        }
    }

    private void disableTemperatureButtons() {
        dialogView.findViewById(R.id.tmpr_down).setEnabled(false);
        dialogView.findViewById(R.id.tmpr_up).setEnabled(false);

        ((TextView) dialogView.findViewById(R.id.tmpr_text)).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.tmpr_empty_text)).setVisibility(View.VISIBLE);
    }

    private void showTemperature(String temperature) {
        dialogView.findViewById(R.id.tmpr_down).setEnabled(true);
        dialogView.findViewById(R.id.tmpr_up).setEnabled(true);

        ((TextView) dialogView.findViewById(R.id.tmpr_empty_text)).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.tmpr_text)).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.tmpr_text)).setText(temperature);
    }

    private float readTemperature() {
        // The shown value may use a comma as decimal separator, which Float.parseFloat rejects, so
        // it is turned into a dot first.
        String text = (String) ((TextView) dialogView.findViewById(R.id.tmpr_text)).getText();
        return Float.parseFloat(text.replace(",", "."));
    }

    private void adjustTemperature(boolean increase) {
        float temperature = readTemperature();
        // Example: 31.5 stepped up gives 32.0; another step gives 32.5, which is clamped to
        // maxTemperature 32.
        temperature += (increase ? 0.5f : -0.5f);

        if (temperature > maxTemperature)
            temperature = maxTemperature;

        int tag = (Integer) selectedModeView.getTag();
        // Every tag but cool takes the heat branch; the buttons are enabled only for cool and
        // heat, so this serves heat. With a minimum of 18, stepping down from 18.0 stays at 18.0.
        if (tag != 66) {
            if (temperature < minHeatTemperature)
                temperature = minHeatTemperature;

            heatTemperature = Float.toString(temperature);
        } else {
            if (temperature < minCoolTemperature)
                temperature = minCoolTemperature;

            coolTemperature = Float.toString(temperature);
        }

        ((TextView) dialogView.findViewById(R.id.tmpr_text)).setText(AppUtils.formatTemperature(temperature));
    }

    private void refreshTemperatureDisplay() {
        int tag = (Integer) selectedModeView.getTag();
        // Tags 65, 68 and 69 have no settable temperature, so the value is hidden and the buttons
        // are disabled; 66 and 67 show their remembered value, and any other tag leaves the
        // display as it was.
        switch (tag) {
            case 65:
            case 68:
            case 69:
                disableTemperatureButtons();
                break;

            case 66:
                showTemperature(AppUtils.formatTemperature(Float.parseFloat(coolTemperature)));
                break;

            case 67:
                showTemperature(AppUtils.formatTemperature(Float.parseFloat(heatTemperature)));
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog.
        dialogView = inflater.inflate(R.layout.timer_setting_mode_dialog, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String mode;
                        // Each mode string is the tag written in hexadecimal, for example 66
                        // becomes "42".
                        switch (((Integer) selectedModeView.getTag())) {
                            case 65:
                                mode = "41";
                                break;
                            case 66:
                                mode = "42";
                                break;
                            case 67:
                                mode = "43";
                                break;
                            case 68:
                                mode = "44";
                                break;
                            case 69:
                                mode = "45";
                                break;
                            default:
                                mode = "";
                                break;
                        }

                        String temp;
                        // The empty-text view is visible exactly for the modes without a
                        // temperature, so those send "0.0"; otherwise the shown value is sent with
                        // a dot separator.
                        if (((TextView) dialogView.findViewById(R.id.tmpr_empty_text)).getVisibility() == View.VISIBLE) {
                            temp = "0.0";
                        } else {
                            temp = (String) ((TextView) dialogView.findViewById(R.id.tmpr_text)).getText();
                            temp = temp.replace(",", ".");
                        }

                        ((TimerSettingActivity) getActivity()).setModeAndTemperature(mode, temp);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDialog().cancel();
                    }
                });

        final boolean disableHeat = getArguments().getBoolean("withoutHeat", false);

        // AUTO
        View mode = dialogView.findViewById(R.id.auto);
        mode.setOnClickListener(new ModeClickListener(65));
        mode.setTag(65);
        // COOL
        mode = dialogView.findViewById(R.id.cool);
        mode.setOnClickListener(new ModeClickListener(66));
        mode.setTag(66);
        // HEAT
        mode = dialogView.findViewById(R.id.heat);
        // Heat is tagged even when hidden so the tag switches still recognise it, but it gets no
        // click listener.
        mode.setTag(67);
        if (disableHeat) {
            mode.setVisibility(View.GONE);
        } else {
            mode.setOnClickListener(new ModeClickListener(67));
        }
        // DEHUM
        mode = dialogView.findViewById(R.id.dry);
        mode.setOnClickListener(new ModeClickListener(68));
        mode.setTag(68);
        // PIC
        FrameLayout frame = (FrameLayout) dialogView.findViewById(R.id.pci);
        frame.setOnClickListener(new ModeClickListener(69));
        frame.setTag(69);
        frame.getChildAt(1).setEnabled(false);

        final TextView tmpr_text = (TextView) dialogView.findViewById(R.id.tmpr_text);
        ((ImageButton) dialogView.findViewById(R.id.tmpr_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(true);
            }
        });
        ((ImageButton) dialogView.findViewById(R.id.tmpr_down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(false);
            }
        });

        String modeText = getArguments().getString("mode");
        String tmpText = getArguments().getString("temperature");
        // The mode argument must be one of "41" to "45": null throws in the switch, and any other
        // value leaves selectedModeView null so the next line fails.
        switch (modeText) {
            case "41":
                // AUTO
                selectedModeView = dialogView.findViewById(R.id.auto);
                break;
            case "42":
                // COOL
                selectedModeView = dialogView.findViewById(R.id.cool);
                break;
            case "43":
                // HEAT
                selectedModeView = dialogView.findViewById(R.id.heat);
                break;
            case "44":
                // DRY
                selectedModeView = dialogView.findViewById(R.id.dry);
                break;
            case "45":
                // PIC
                selectedModeView = dialogView.findViewById(R.id.pci);
                break;
        }
        selectedModeView.setSelected(true);
        // Refreshing first shows the default cool or heat value; the next line overwrites it with
        // the passed temperature, and the per-mode field is updated afterwards so later steps and
        // mode switches start from it.
        refreshTemperatureDisplay();
        tmpr_text.setText(tmpText);
        if ("42".equals(modeText)) {
            coolTemperature = tmpText.replace(",", ".");
        } else if ("43".equals(modeText)) {
            heatTemperature = tmpText.replace(",", ".");
        }

        // The limits are only used by adjustTemperature on later taps, so reading them after the
        // display setup still puts them in place first.
        maxTemperature = getArguments().getInt("max_temp", 32);
        minCoolTemperature = getArguments().getInt("min_cool_temp", 18);
        minHeatTemperature = getArguments().getInt("min_heat_temp", 18);

        // hide mode buttons for "Cool/Heat"
        if (getArguments().getInt("onlyCoolHeat") == 1) {
            dialogView.findViewById(R.id.auto).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dry).setVisibility(View.GONE);
            dialogView.findViewById(R.id.pci).setVisibility(View.GONE);
        }

        return builder.create();

    }
}
