/*
 * Shows three horizontally scrolling rows of wind options (volume, vertical direction, horizontal
 * direction) and sends the chosen combination to AirConControlActivity. setupView attaches a click
 * listener to each option button and sets its tag to a string code; those tags, not the listeners,
 * are what the getters and the decide button read. bindState first makes every conditional view
 * visible again. It then loads the saved codes from PreferenceStore, hides options the DriveState
 * frame does not allow, and swaps a saved code that points at a hidden option for another. Finally
 * the select methods look each code up in the option maps and call performClick on the matching
 * button. Each click updates one selected* field, toggles the selected state and centres the
 * button, so setupView must run before bindState.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.activity.AirConControlActivity;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * Air Conditioner Wind Fragment Class.
 */
public class AirConWindFragment extends BaseModalFragment {

    public static final String TAG = AirConWindFragment.class.getSimpleName();

    /**
     * Volume button currently highlighted; null until the first click, and its tag is the code
     * sent on decide (falls back to "41" while null).
     */
    private View selectedVolume;

    private View selectedPortrait;

    private View selectedLandscape;

    /**
     * Host activity cast in setupView; every option click calls onBack on it, including clicks
     * made by the select methods.
     */
    private BackListener listener;

    /**
     * Stores resId in the arguments bundle under the key "resId"; nothing else in this class reads
     * it.
     */
    public static AirConWindFragment newInstance(int resId) {
        AirConWindFragment fragment = new AirConWindFragment();

        Bundle args = new Bundle();
        args.putInt("resId", resId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Scrolls so the child's centre sits at the centre of the visible area. Example: scroll width
     * 400, scrollX 100, child width 80, child left 500 gives scrollCenter 300, childLeft 260 and
     * offset 240. After scrolling, scrollX is 340, the visible centre is at 540 and the child's
     * centre (500 + 40) is also at 540.
     */
    private void scrollToCenter(HorizontalScrollView scroll, View targetView) {
        int cW = targetView.getWidth();

        int totalLayoutWidth = scroll.getWidth();


        int currentScrollX = scroll.getScrollX();

        int scrollCenter = currentScrollX + (totalLayoutWidth / 2);

        int selectedCenter = cW / 2;

        int childLeft = scrollCenter - selectedCenter;

        int offset = targetView.getLeft() - childLeft;

        scroll.smoothScrollBy(offset, 0);
    }

    @Override
    public void setupView(View view) {
        // Throws ClassCastException unless the host activity implements BackListener.
        listener = (BackListener) getActivity();

        // set up view click.
        view.findViewById(R.id.mode_auto).setOnClickListener(new VolumeClickListener("41"));
        // Each tag must match a key of the matching option map, because selection is restored by
        // looking up that map and the same tag is later sent as the setting.
        view.findViewById(R.id.mode_auto).setTag("41");
        view.findViewById(R.id.mode_quiet).setOnClickListener(new VolumeClickListener("31"));
        view.findViewById(R.id.mode_quiet).setTag("31");
        view.findViewById(R.id.mode_very_weak).setOnClickListener(new VolumeClickListener("33"));
        view.findViewById(R.id.mode_very_weak).setTag("33");
        view.findViewById(R.id.mode_weak).setOnClickListener(new VolumeClickListener("35"));
        view.findViewById(R.id.mode_weak).setTag("35");
        view.findViewById(R.id.mode_strong).setOnClickListener(new VolumeClickListener("37"));
        view.findViewById(R.id.mode_strong).setTag("37");
        view.findViewById(R.id.mode_rapid).setOnClickListener(new VolumeClickListener("38"));
        view.findViewById(R.id.mode_rapid).setTag("38");

        // Vertical-direction codes; "00" (portrait_auto) is the fallback for unknown saved codes.
        view.findViewById(R.id.portrait_obliquely_upward).setOnClickListener(new PortraitClickListener("01"));
        view.findViewById(R.id.portrait_obliquely_upward).setTag("01");
        view.findViewById(R.id.portrait_horizontal).setOnClickListener(new PortraitClickListener("02"));
        view.findViewById(R.id.portrait_horizontal).setTag("02");
        view.findViewById(R.id.portrait_obliquely_downward_1).setOnClickListener(new PortraitClickListener("03"));
        view.findViewById(R.id.portrait_obliquely_downward_1).setTag("03");
        view.findViewById(R.id.portrait_auto).setOnClickListener(new PortraitClickListener("00"));
        view.findViewById(R.id.portrait_auto).setTag("00");
        view.findViewById(R.id.portrait_obliquely_downward_2).setOnClickListener(new PortraitClickListener("04"));
        view.findViewById(R.id.portrait_obliquely_downward_2).setTag("04");
        view.findViewById(R.id.portrait_down).setOnClickListener(new PortraitClickListener("05"));
        view.findViewById(R.id.portrait_down).setTag("05");
        view.findViewById(R.id.portrait_swing).setOnClickListener(new PortraitClickListener("07"));
        view.findViewById(R.id.portrait_swing).setTag("07");

        // Horizontal-direction codes; the same strings as the portrait row are reused, but they
        // are looked up in a separate map.
        view.findViewById(R.id.landscape_left).setOnClickListener(new LandscapeClickListener("02"));
        view.findViewById(R.id.landscape_left).setTag("02");
        view.findViewById(R.id.landscape_right).setOnClickListener(new LandscapeClickListener("03"));
        view.findViewById(R.id.landscape_right).setTag("03");
        view.findViewById(R.id.landscape_auto).setOnClickListener(new LandscapeClickListener("0A"));
        view.findViewById(R.id.landscape_auto).setTag("0A");
        view.findViewById(R.id.landscape_straight).setOnClickListener(new LandscapeClickListener("01"));
        view.findViewById(R.id.landscape_straight).setTag("01");
        view.findViewById(R.id.landscape_enclose).setOnClickListener(new LandscapeClickListener("08"));
        view.findViewById(R.id.landscape_enclose).setTag("08");
        view.findViewById(R.id.landscape_wide).setOnClickListener(new LandscapeClickListener("07"));
        view.findViewById(R.id.landscape_wide).setTag("07");
        view.findViewById(R.id.landscape_swing).setOnClickListener(new LandscapeClickListener("0F"));
        view.findViewById(R.id.landscape_swing).setTag("0F");

        view.findViewById(R.id.decide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be an AirConControlActivity here, in addition to implementing
                // BackListener.
                AirConControlActivity activity = (AirConControlActivity) getActivity();

                // send settings.
                activity.setOperationState(selectedVolume == null ? "41" : (String) selectedVolume.getTag(),
                        selectedPortrait == null ? "FF" : (String) selectedPortrait.getTag(),
                        selectedLandscape == null ? "FF" : (String) selectedLandscape.getTag());
                // setOperationState must come first, since this call sends whatever state the
                // activity then holds.
                activity.sendCurrentSettings();
            }
        });
    }

    @Override
    public void bindState(ExpiringInfo state) {
        DriveState frame = (DriveState) state;
        // Restores visibility before the checks below, so an option hidden by an earlier frame
        // shows again if the new frame allows it.
        getView().findViewById(R.id.portrait_swing).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.portrait_down).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.landscape_enclose).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.landscape_wide).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.landscape_auto).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.volume_scroll).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.mode_quiet).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.aircon_wind_volume_bar).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.aircon_wind_port_bar).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.aircon_wind_land_bar).setVisibility(View.VISIBLE);
        String volume,port,land;

        // Saved codes may be changed below when they point at an option this frame hides.
        volume = PreferenceStore.getWindVolume(getContext());
        port = PreferenceStore.getWindPort(getContext());
        land = PreferenceStore.getWindLand(getContext());

        // Fan code "02" with macAddress "43" or "41" makes portrait_down INVISIBLE (it keeps its
        // space) and remaps a saved "05" to "00". Fan code "00" removes the whole vertical row.
        if ("02".equals(frame.fanCode)) {
            if (frame.macAddress.equals("43") || frame.macAddress.equals("41")) {
                getView().findViewById(R.id.portrait_down).setVisibility(View.INVISIBLE);
                if (port.equals("05"))
                    port = "00";
            }
        } else if ("00".equals(frame.fanCode)) {
            getView().findViewById(R.id.aircon_wind_port_bar).setVisibility(View.GONE);
        }

        // Swing code "02" removes three horizontal options, and a saved "07", "0A" or "08" falls
        // back to "01" (landscape_straight); swing code "00" removes the whole horizontal row.
        if ("02".equals(frame.swingCode)) {
            getView().findViewById(R.id.landscape_enclose).setVisibility(View.GONE);
            getView().findViewById(R.id.landscape_wide).setVisibility(View.GONE);
            getView().findViewById(R.id.landscape_auto).setVisibility(View.GONE);
            if (land.equals("07") || land.equals("0A") || land.equals("08")) {
                land = "01";
            }
        } else if ("00".equals(frame.swingCode)) {
            getView().findViewById(R.id.aircon_wind_land_bar).setVisibility(View.GONE);
        }

        // Humidity code "02" removes quiet and remaps "31" to "41". Code "03" shifts the images of
        // four buttons up one step and removes rapid, remapping "38" to "41". Their tags are
        // unchanged, so mode_quiet still sends "31" while showing the very-weak image.
        if ("02".equals(frame.humidityCode)) {
            if (volume.equals("31")) {
                volume = "41";

            }
            getView().findViewById(R.id.mode_quiet).setVisibility(View.GONE);
        } else if ("03".equals(frame.humidityCode)) {
            if (volume.equals("38")) {
                volume = "41";
            }
            ((ImageView) getView().findViewById(R.id.mode_quiet)).setImageResource(R.drawable.air_control_mode_very_weak);
            ((ImageView) getView().findViewById(R.id.mode_very_weak)).setImageResource(R.drawable.air_control_mode_weak);
            ((ImageView) getView().findViewById(R.id.mode_weak)).setImageResource(R.drawable.air_control_mode_strong);
            ((ImageView) getView().findViewById(R.id.mode_strong)).setImageResource(R.drawable.air_control_mode_rapid);
            getView().findViewById(R.id.mode_rapid).setVisibility(View.GONE);

        } else if ("00".equals(frame.humidityCode)) {
            getView().findViewById(R.id.aircon_wind_volume_bar).setVisibility(View.GONE);
        }

        // Compares frame.firmwareVersion with a localized string, so the match depends on the
        // device language.
        String drying = getString(R.string.drive_mode_dehumidification);
        if (frame.firmwareVersion.equals(drying)) {
            getView().findViewById(R.id.aircon_wind_volume_bar).setVisibility(View.GONE);
        }

        // performClick runs each row's listener, so each call also calls onBack and scrolls its
        // row.
        selectMode(volume);
        selectPortrait(port);
        selectLandscape(land);

    }

    // region:selectors


    protected String getLandscapeValue() {
        // These getters apply the same null defaults as the decide button.
        return selectedLandscape == null ? "FF" : (String) selectedLandscape.getTag();
    }

    protected String getPortraitValue() {
        return selectedPortrait == null ? "FF" : (String) selectedPortrait.getTag();
    }

    protected String getVolumeValue() {
        return selectedVolume == null ? "41" : (String) selectedVolume.getTag();
    }

    /**
     * Falls back to landscape_straight when the code is empty, missing from landscapeOptions (e.g.
     * "0B") or mapped to resource id 0.
     */
    protected void selectLandscape(String code) {
        View view = getView();

        if (TextUtils.isEmpty(code) || landscapeOptions.get(code) == null || landscapeOptions.get(code).resourceId == 0) {
            view = view.findViewById(R.id.landscape_straight);
        } else {
            view = view.findViewById(landscapeOptions.get(code).resourceId);
        }

        // A click is used instead of setSelected so the listener updates selectedLandscape and the
        // scroll position.
        view.performClick();
    }

    /**
     * Falls back to portrait_auto under the same three conditions as selectLandscape.
     */
    protected void selectPortrait(String code) {
        View view = getView();

        if (TextUtils.isEmpty(code) || portraitOptions.get(code) == null || portraitOptions.get(code).resourceId == 0) {
            view = view.findViewById(R.id.portrait_auto);
        } else {
            view = view.findViewById(portraitOptions.get(code).resourceId);
        }

        view.performClick();
    }

    /**
     * Falls back to mode_auto under the same three conditions.
     */
    protected void selectMode(String code) {
        View view = getView();

        if (TextUtils.isEmpty(code) || modeOptions.get(code) == null || modeOptions.get(code).resourceId == 0) {
            view = view.findViewById(R.id.mode_auto);
        } else {
            view = view.findViewById(modeOptions.get(code).resourceId);
        }

        view.performClick();
    }

    // region:click-events

    private class LandscapeClickListener implements View.OnClickListener {

        LandscapeClickListener(final String code) {
        }

        @Override
        public void onClick(View view) {
            // onBack fires on every click, even when the clicked view is already selected.
            listener.onBack();

            View prev = selectedLandscape;
            // Compares references, so clicking the current selection changes neither the highlight
            // nor the scroll position.
            if (prev != view) {
                if (prev != null) {
                    prev.setSelected(false);
                }
                view.setSelected(true);
                selectedLandscape = view;
                HorizontalScrollView scroll = (HorizontalScrollView) getView().findViewById(R.id.landscape_scroll);
                scrollToCenter(scroll, view);
            }
        }

    }

    /**
     * Same behaviour as LandscapeClickListener, but for the vertical row and portrait_scroll.
     */
    private class PortraitClickListener implements View.OnClickListener {


        PortraitClickListener(final String code) {
        }

        @Override
        public void onClick(View view) {
            View prev = selectedPortrait;
            listener.onBack();

            if (prev != view) {
                if (prev != null) {
                    prev.setSelected(false);
                }
                view.setSelected(true);
                selectedPortrait = view;
                HorizontalScrollView scroll = (HorizontalScrollView) getView().findViewById(R.id.portrait_scroll);
                scrollToCenter(scroll, view);
            }
        }

    }

    /**
     * Same behaviour for the volume row, scrolling volume_scroll.
     */
    private class VolumeClickListener implements View.OnClickListener {
        VolumeClickListener(String i) {
        }

        @Override
        public void onClick(View view) {
            View prev = selectedVolume;
            listener.onBack();

            if (prev != view) {
                if (prev != null) {
                    prev.setSelected(false);
                }
                view.setSelected(true);
                selectedVolume = view;
                HorizontalScrollView scroll = (HorizontalScrollView) getView().findViewById(R.id.volume_scroll);
                scrollToCenter(scroll, view);
            }
        }
    }

    // endregion

    // region:options-resources

    private class OptionEntry {

        /**
         * A value of 0 is treated by the select methods as "no entry" and triggers the fallback
         * button.
         */
        final int resourceId;

        OptionEntry(final String code, final int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * Maps each volume tag to its button id; the keys equal the tags set in setupView.
     */
    public final HashMap<String, OptionEntry> modeOptions = new HashMap<String, OptionEntry>() {{
        put("41", new OptionEntry("41", R.id.mode_auto));
        put("31", new OptionEntry("31", R.id.mode_quiet));
        put("33", new OptionEntry("33", R.id.mode_very_weak));
        put("35", new OptionEntry("35", R.id.mode_weak));
        put("37", new OptionEntry("37", R.id.mode_strong));
        put("38", new OptionEntry("38", R.id.mode_rapid));
    }};


    /**
     * Vertical-direction tag to button id.
     */
    public final HashMap<String, OptionEntry> portraitOptions = new HashMap<String, OptionEntry>() {{
        put("01", new OptionEntry("01", R.id.portrait_obliquely_upward));
        put("02", new OptionEntry("02", R.id.portrait_horizontal));
        put("03", new OptionEntry("03", R.id.portrait_obliquely_downward_1));
        put("00", new OptionEntry("00", R.id.portrait_auto));
        put("04", new OptionEntry("04", R.id.portrait_obliquely_downward_2));
        put("05", new OptionEntry("05", R.id.portrait_down));
        put("07", new OptionEntry("07", R.id.portrait_swing));
    }};


    /**
     * Horizontal-direction tag to button id.
     */
    public final HashMap<String, OptionEntry> landscapeOptions = new HashMap<String, OptionEntry>() {{
        put("02", new OptionEntry("02", R.id.landscape_left));
        put("03", new OptionEntry("03", R.id.landscape_right));
        put("0A", new OptionEntry("0A", R.id.landscape_auto));
        put("01", new OptionEntry("01", R.id.landscape_straight));
        put("08", new OptionEntry("08", R.id.landscape_enclose));
        put("07", new OptionEntry("07", R.id.landscape_wide));
        put("0F", new OptionEntry("0F", R.id.landscape_swing));
    }};

    // endregion
}
