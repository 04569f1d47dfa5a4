/*
 * Lets the user pick a timer's fan volume, vertical (portrait) direction and horizontal
 * (landscape) direction from rows of option views, then hands the three chosen codes to
 * TimerSettingActivity. onCreateDialog inflates the layout, tags each option view with its code
 * and attaches a listener that marks the view selected, records it as its row's choice and scrolls
 * it to the row's middle. applyArguments must run afterwards: it reads the capability params,
 * hides or re-images unsupported options, and clicks the stored setting's view so it starts
 * selected. On OK, the tags of the selected views are sent, with fixed defaults for rows that are
 * gone or unselected.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class AirDirectionDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog; every later lookup goes through it, so nothing here works before that
     * call.
     */
    private View      dialogView;
    /**
     * Capability codes from the arguments; they decide which options and rows are hidden.
     */
    private String    modeParam;
    private String    landscapeParam;
    private String    portraitParam;
    private String    volumeParam;


    /**
     * The current choice per row, null until a view in that row is clicked. The OK handler reads
     * their tags.
     */
    private View    selectedVolumeView;
    private View    selectedPortraitView;
    private View    selectedLandscapeView;

    private boolean       advanceControl  = false;

    /**
     * Only exactly 0x01 turns advance control on; any other value resets it to false.
     */
    private void setAdvanceControl(int mode_byte) {
        advanceControl = false;
        if (mode_byte == 0x01) {
            advanceControl = true;
        }
    }

    /**
     * Only the view id is kept; lookups go by the map key.
     */
    private class OptionEntry {
        final int viewId;

        OptionEntry(String data, int viewId) {
            this.viewId     = viewId;
        }
    }

    /**
     * Maps a stored volume code to its option view. applyModeOptions removes entries, so a removed
     * code can no longer preselect its view and falls back to auto.
     */
    public final HashMap<String, OptionEntry> modeOptions = new HashMap<String, OptionEntry>() {
        {
            put("41", new OptionEntry("41", R.id.mode_auto));
            put("31", new OptionEntry("31", R.id.mode_quiet));
            put("33", new OptionEntry("33", R.id.mode_very_weak));
            put("35", new OptionEntry("35", R.id.mode_weak));
            put("37", new OptionEntry("37", R.id.mode_strong));
            put("38", new OptionEntry("38", R.id.mode_rapid));
        }
    };

    private void applyModeOptions(String mode) {
        // When volumeParam is "03", the quiet, very weak, weak and strong views show the next
        // level's image and rapid is hidden. Their tags are unchanged, so the view now showing the
        // weak image still sends "33".
        if ("02".equals(volumeParam)) {
            modeOptions.remove("31");
            dialogView.findViewById(R.id.mode_quiet).setVisibility(View.GONE);
        } else if ("03".equals(volumeParam)) {
            modeOptions.remove("38");
            ((ImageView) dialogView.findViewById(R.id.mode_quiet))
                    .setImageResource(R.drawable.air_control_mode_very_weak);
            ((ImageView) dialogView.findViewById(R.id.mode_very_weak))
                    .setImageResource(R.drawable.air_control_mode_weak);
            ((ImageView) dialogView.findViewById(R.id.mode_weak))
                    .setImageResource(R.drawable.air_control_mode_strong);
            ((ImageView) dialogView.findViewById(R.id.mode_strong))
                    .setImageResource(R.drawable.air_control_mode_rapid);
            dialogView.findViewById(R.id.mode_rapid).setVisibility(View.GONE);
        } else if ("00".equals(volumeParam)) {
            dialogView.findViewById(R.id.volume_layout).setVisibility(View.GONE);
        }
        // Mode "44" hides the volume row whatever volumeParam says, which makes the OK handler
        // send "41".
        if(modeParam.equals("44")){
            dialogView.findViewById(R.id.volume_layout).setVisibility(View.GONE);
        }

        // Example: with volumeParam "02" and airFlow "31", "31" was removed, get returns null and
        // mode_auto is clicked. An empty or unknown code also lands on mode_auto.
        View targetView = dialogView.findViewById(R.id.mode_auto);
        if (!TextUtils.isEmpty(mode)) {
            if (modeOptions.get(mode) != null && modeOptions.get(mode).viewId != 0) {
                targetView = dialogView.findViewById(modeOptions.get(mode).viewId);
            }
        }
        // The click runs VolumeSelectListener, which sets selectedVolumeView. Without it the row
        // would start unselected and OK would fall back to "41".
        targetView.performClick();


        // This runs after the click and leaves only mode_auto visible; the selection made above is
        // not changed here.
        if (advanceControl) {
            dialogView.findViewById(R.id.mode_quiet).setVisibility(View.GONE);
            dialogView.findViewById(R.id.mode_very_weak).setVisibility(View.GONE);
            dialogView.findViewById(R.id.mode_weak).setVisibility(View.GONE);
            dialogView.findViewById(R.id.mode_strong).setVisibility(View.GONE);
            dialogView.findViewById(R.id.mode_rapid).setVisibility(View.GONE);
        }
    }

    /**
     * Maps a stored portrait code to its view. applyPortraitOptions may remove "05".
     */
    public final HashMap<String, OptionEntry> portraitOptions = new HashMap<String, OptionEntry>() {
        {
            put("01", new OptionEntry("01", R.id.portrait_obliquely_upward));
            put("02", new OptionEntry("02", R.id.portrait_horizontal));
            put("03", new OptionEntry("03", R.id.portrait_obliquely_downward_1));
            put("00", new OptionEntry("00", R.id.portrait_auto));
            put("04", new OptionEntry("04", R.id.portrait_obliquely_downward_2));
            put("05", new OptionEntry("05", R.id.portrait_down));
            put("07", new OptionEntry("07", R.id.portrait_swing));
        }
    };

    private void applyPortraitOptions(String portrait) {
        // portrait_down becomes INVISIBLE rather than GONE, so it keeps its space in the row. This
        // happens only when portraitParam is "02" and the mode is "43" or "41". With "00" the
        // whole row is hidden and OK sends "FF".
        if ("02".equals(portraitParam)) {
            if ((modeParam.equals("43")) ||
                    (modeParam.equals("41"))) {
                portraitOptions.remove("05");
                dialogView.findViewById(R.id.portrait_down).setVisibility(View.INVISIBLE);
            }
        } else if ("00".equals(portraitParam)) {
            dialogView.findViewById(R.id.port_layout).setVisibility(View.GONE);
        }

        // An empty, unknown or removed portrait code falls back to portrait_auto.
        View targetView = dialogView.findViewById(R.id.portrait_auto);
        if (!TextUtils.isEmpty(portrait)) {
            if (portraitOptions.get(portrait) != null &&
                    portraitOptions.get(portrait).viewId != 0) {
                targetView = dialogView.findViewById(portraitOptions.get(portrait).viewId);
            }
        }
        targetView.performClick();

        // This leaves only portrait_auto visible, after the selection click has already run.
        if (advanceControl) {
            dialogView.findViewById(R.id.portrait_obliquely_upward).setVisibility(View.GONE);
            dialogView.findViewById(R.id.portrait_horizontal).setVisibility(View.GONE);
            dialogView.findViewById(R.id.portrait_obliquely_downward_1).setVisibility(View.GONE);
            dialogView.findViewById(R.id.portrait_obliquely_downward_2).setVisibility(View.GONE);
            dialogView.findViewById(R.id.portrait_down).setVisibility(View.GONE);
            dialogView.findViewById(R.id.portrait_swing).setVisibility(View.GONE);
        }

    }

    /**
     * Maps a stored landscape code to its view. applyLandscapeOptions may remove "0A", "07" and
     * "08".
     */
    public final HashMap<String, OptionEntry> landscapeOptions = new HashMap<String, OptionEntry>() {
        {
            put("02", new OptionEntry("02", R.id.landscape_left));
            put("03", new OptionEntry("03", R.id.landscape_right));
            put("0A", new OptionEntry("0A", R.id.landscape_auto));
            put("01", new OptionEntry("01", R.id.landscape_straight));
            put("08", new OptionEntry("08", R.id.landscape_enclose));
            put("07", new OptionEntry("07", R.id.landscape_wide));
            put("0F", new OptionEntry("0F", R.id.landscape_swing));
        }
    };

    private void applyLandscapeOptions(String land) {
        // With landscapeParam "02" the auto, wide and enclose codes lose their entries and views.
        // With "00" the whole row is hidden and OK sends "FF".
        if ("02".equals(landscapeParam)) {
            landscapeOptions.remove("0A");
            landscapeOptions.remove("07");
            landscapeOptions.remove("08");
            dialogView.findViewById(R.id.landscape_enclose).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_wide).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_auto).setVisibility(View.GONE);
        } else if ("00".equals(landscapeParam)) {
            dialogView.findViewById(R.id.land_layout).setVisibility(View.GONE);
        }

        View targetView = dialogView.findViewById("02".equals(landscapeParam)
                ? R.id.landscape_straight : R.id.landscape_auto);
        if (!TextUtils.isEmpty(land)) {
            if (landscapeOptions.get(land) != null && landscapeOptions.get(land).viewId != 0) {
                targetView = dialogView.findViewById(landscapeOptions.get(land).viewId);
            }
        }
        targetView.performClick();

        // Hides every landscape option except landscape_straight.
        if (advanceControl) {
            dialogView.findViewById(R.id.landscape_auto).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_enclose).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_wide).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_swing).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_left).setVisibility(View.GONE);
            dialogView.findViewById(R.id.landscape_right).setVisibility(View.GONE);
        }
    }

    /**
     * Stored for the apply methods, so this must run before any of them, as applyArguments does.
     */
    private void setParams(String mode, String land, String port, String vol) {
        modeParam               = mode;
        landscapeParam          = land;
        portraitParam           = port;
        volumeParam             = vol;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent; the AlertDialog supplies the container through setView.
        dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.timer_setting_air_direction_dialog, null);
        builder.setView(dialogView).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: with nothing selected, or the volume row GONE, "41" is sent;
                        // otherwise the selected view's tag, e.g. "35". Only GONE on the row
                        // layout triggers the default, not INVISIBLE.
                        String volume = selectedVolumeView == null ? "41" : (String) selectedVolumeView.getTag();
                        volume        = dialogView.findViewById(R.id.volume_layout).getVisibility() != View.GONE ? volume : "41";

                        // Portrait and landscape fall back to "FF" the same way when unselected or
                        // when their row is GONE.
                        String portrait = selectedPortraitView == null ? "FF" : (String) selectedPortraitView.getTag();
                        portrait        = dialogView.findViewById(R.id.port_layout).getVisibility() != View.GONE ? portrait : "FF";

                        String landscape = selectedLandscapeView == null ? "FF" : (String) selectedLandscapeView.getTag();
                        landscape        = dialogView.findViewById(R.id.land_layout).getVisibility() != View.GONE ? landscape : "FF";


                        ((TimerSettingActivity)getActivity()).setTimerBytes(volume, portrait, landscape);

                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AirDirectionDialogFragment.this.getDialog().cancel();
                    }
                });

        // Each tag is the code the OK handler sends for that view. It must equal the view's key in
        // modeOptions so that a stored code preselects the same view; the portrait and landscape
        // rows below follow the same rule.
        View volume_auto = dialogView.findViewById(R.id.mode_auto);
        volume_auto.setOnClickListener(new VolumeSelectListener("41"));
        volume_auto.setTag("41");

        View volume_quiet = dialogView.findViewById(R.id.mode_quiet);
        volume_quiet.setOnClickListener(new VolumeSelectListener("31"));
        volume_quiet.setTag("31");

        View volume_very_weak = dialogView.findViewById(R.id.mode_very_weak);
        volume_very_weak.setOnClickListener(new VolumeSelectListener("33"));
        volume_very_weak.setTag("33");

        View volume_weak = dialogView.findViewById(R.id.mode_weak);
        volume_weak.setOnClickListener(new VolumeSelectListener("35"));
        volume_weak.setTag("35");

        View volume_strong = dialogView.findViewById(R.id.mode_strong);
        volume_strong.setOnClickListener(new VolumeSelectListener("37"));
        volume_strong.setTag("37");

        View volume_rapid = dialogView.findViewById(R.id.mode_rapid);
        volume_rapid.setOnClickListener(new VolumeSelectListener("38"));
        volume_rapid.setTag("38");


        View portrait_obliquely_upward = dialogView
                .findViewById(R.id.portrait_obliquely_upward);
        portrait_obliquely_upward.setOnClickListener(new PortraitSelectListener("01"));
        portrait_obliquely_upward.setTag("01");

        View portrait_horizontal = dialogView.findViewById(R.id.portrait_horizontal);
        portrait_horizontal.setOnClickListener(new PortraitSelectListener("02"));
        portrait_horizontal.setTag("02");

        View portrait_obliquely_downward_1 = dialogView
                .findViewById(R.id.portrait_obliquely_downward_1);
        portrait_obliquely_downward_1.setOnClickListener(new PortraitSelectListener("03"));
        portrait_obliquely_downward_1.setTag("03");

        View portrait_auto = dialogView.findViewById(R.id.portrait_auto);
        portrait_auto.setOnClickListener(new PortraitSelectListener("00"));
        portrait_auto.setTag("00");

        View portrait_obliquely_downward_2 = dialogView
                .findViewById(R.id.portrait_obliquely_downward_2);
        portrait_obliquely_downward_2.setOnClickListener(new PortraitSelectListener("04"));
        portrait_obliquely_downward_2.setTag("04");

        View portrait_down = dialogView.findViewById(R.id.portrait_down);
        portrait_down.setOnClickListener(new PortraitSelectListener("05"));
        portrait_down.setTag("05");

        View portrait_swing = dialogView.findViewById(R.id.portrait_swing);
        portrait_swing.setOnClickListener(new PortraitSelectListener("07"));
        portrait_swing.setTag("07");

        View landscape_left = dialogView.findViewById(R.id.landscape_left);
        landscape_left.setOnClickListener(new LandscapeSelectListener("02"));
        landscape_left.setTag("02");

        View landscape_right = dialogView.findViewById(R.id.landscape_right);
        landscape_right.setOnClickListener(new LandscapeSelectListener("03"));
        landscape_right.setTag("03");

        View landscape_auto = dialogView.findViewById(R.id.landscape_auto);
        landscape_auto.setOnClickListener(new LandscapeSelectListener("0A"));
        landscape_auto.setTag("0A");

        View landscape_straight = dialogView.findViewById(R.id.landscape_straight);
        landscape_straight.setOnClickListener(new LandscapeSelectListener("01"));
        landscape_straight.setTag("01");

        View landscape_enclose = dialogView.findViewById(R.id.landscape_enclose);
        landscape_enclose.setOnClickListener(new LandscapeSelectListener("08"));
        landscape_enclose.setTag("08");

        View landscape_wide = dialogView.findViewById(R.id.landscape_wide);
        landscape_wide.setOnClickListener(new LandscapeSelectListener("07"));
        landscape_wide.setTag("07");

        View landscape_swing = dialogView.findViewById(R.id.landscape_swing);
        landscape_swing.setOnClickListener(new LandscapeSelectListener("0F"));
        landscape_swing.setTag("0F");


        return builder.create();
    }

    /**
     * Uses dialogView, so call this only after onCreateDialog. The params and advance flag are set
     * first because each apply method reads them. A second call removes map entries again, and
     * removed entries are never restored.
     */
    public void applyArguments() {
        setParams(getArguments().getString("param_mode"),
                getArguments().getString("param_land"), getArguments().getString("param_port"),
                getArguments().getString("param_volume"));
        setAdvanceControl(getArguments().getInt("controlAdvance"));
        applyModeOptions(getArguments().getString("airFlow"));
        applyPortraitOptions(getArguments().getString("airDirectionPortrait"));
        applyLandscapeOptions(getArguments().getString("airDirectionLandscape"));
    }

    /**
     * Keeps at most one selected view in the volume row.
     */
    private class VolumeSelectListener implements View.OnClickListener {
        VolumeSelectListener(String val) { }

        @Override
        public void onClick(View v) {
            // Clicking the view that is already selected does nothing, so a choice cannot be
            // cleared by clicking it again.
            if (selectedVolumeView != v) {
                if (selectedVolumeView != null) {
                    selectedVolumeView.setSelected(false);
                }
                v.setSelected(true);
                selectedVolumeView = v;
                HorizontalScrollView scroll_view = (HorizontalScrollView) dialogView
                        .findViewById(R.id.volume_scroll);
                scrollToCenter(scroll_view, v);
            }
        }
    }

    /**
     * Same selection rule for the portrait row, scrolling portrait_scroll.
     */
    private class PortraitSelectListener implements View.OnClickListener {
        PortraitSelectListener(String val) {}

        @Override
        public void onClick(View v) {
            if (selectedPortraitView != v) {
                if (selectedPortraitView != null) {
                    selectedPortraitView.setSelected(false);
                }
                v.setSelected(true);
                selectedPortraitView = v;
                HorizontalScrollView scroll_view = (HorizontalScrollView) dialogView
                        .findViewById(R.id.portrait_scroll);
                scrollToCenter(scroll_view, v);
            }
        }
    }

    /**
     * Same selection rule for the landscape row, scrolling landscape_scroll.
     */
    private class LandscapeSelectListener implements View.OnClickListener {
        LandscapeSelectListener(String val) {}

        @Override
        public void onClick(View v) {
            if (selectedLandscapeView != v) {
                if (selectedLandscapeView != null) {
                    selectedLandscapeView.setSelected(false);
                }
                v.setSelected(true);
                selectedLandscapeView = v;
                HorizontalScrollView scroll_view = (HorizontalScrollView) dialogView
                        .findViewById(R.id.landscape_scroll);
                scrollToCenter(scroll_view, v);
            }
        }
    }

    /**
     * Scrolls so the target's centre meets the viewport centre. Example: a viewport width of 400,
     * scrollX 0, and a target with width 100 at left 500 give scrollValue 0 + 200 - 50 = 150. The
     * view then scrolls by 350, putting the target at 150–250 inside the viewport, centred on 200.
     */
    private void scrollToCenter(HorizontalScrollView scroll_view, View target) {
        int width = target.getWidth();
        int scrollCenter = scroll_view.getWidth() / 2;
        int scrollValue = scroll_view.getScrollX() + scrollCenter - width / 2;

        scroll_view.smoothScrollBy(target.getLeft() - scrollValue, 0);
    }

}
