/*
 * Binds a list of timer entries to rows that show each entry's time, an on/off switch, a mode icon
 * and its repeat days. A row's switch toggle is not handled here: it is forwarded to the hosting
 * ListView as an item click, so the list's click listener owns the state change. The device's raw
 * status data, parsed by DeviceStatus, picks the icon variant for some mode codes. One flag is
 * read once in the constructor, and the rest are re-parsed on every row bind.
 */
package jp.co.welrirel.hms.smartlink.timer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.timer.model.TimerItem;

public class TimerListAdapter extends ArrayAdapter<TimerItem> {

    ArrayList<TimerItem> items;

    private boolean aiEnabled;

    private String unitLabel;

    Context context;

    private ApplianceInfo deviceInfo;

    /**
     * The same list goes to ArrayAdapter and into items, so the overrides below and the base class
     * share one list. unitLabel takes the device country code, and aiEnabled is fixed here, so
     * later changes to the device data do not update it.
     */
    public TimerListAdapter(ArrayList<TimerItem> successItems, Context context, ApplianceInfo deviceInfo) {
        super(context, R.layout.timer_setting_list_item, successItems);

        this.items = successItems;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.unitLabel = deviceInfo.countryCode;
        DeviceStatus deviceStatus = DeviceStatus.parse(deviceInfo.getRawData());
        this.aiEnabled = deviceStatus.isFlagG();
    }

    /**
     * Reads straight from items instead of through the base class; a position outside the list
     * throws.
     */
    @Override
    public TimerItem getItem(int position) {
        return items.get(position);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        DebugLog.logDebug(TimerListAdapter.class, String.format("getView:" + position));
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.weeklytimer_setting_list_item, parent, false);
        }

        final SwitchCompat swtch = rowView.findViewById(R.id.soft_switch);
        // Clearing the listener before setChecked stops a recycled row's old listener from firing
        // a click for the wrong position while the state is restored.
        swtch.setOnCheckedChangeListener(null);
        swtch.setChecked(items.get(position).isEnabled());

        swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                ((ListView) parent).performItemClick(arg0, position, 0);
            }
        });

        String time = items.get(position).getTime();
        String formatTime = time;
        // Only in the NA region is the stored time string reformatted by AppUtils; elsewhere it is
        // shown as stored.
        if (AppUtils.isNaRegion()) {
            Context context = TimerListAdapter.this.context;
            formatTime = AppUtils.formatTimeString(context, time);
        }

        TextView txtTime = rowView.findViewById(R.id.list_item_time);
        txtTime.setText(formatTime);

        if (items.get(position).isPowerOn()) {
            String modeCode = items.get(position).getModeCode();

            DeviceStatus deviceStatus = DeviceStatus.parse(deviceInfo.getRawData());
            int curLevel = deviceStatus.getLevel();
            AirCleanCommand.modeToStringRes(modeCode, aiEnabled, unitLabel, null, curLevel);
            Resources resources = context.getResources();
            // Starts from the generic AI icon, which stays for any mode code not matched below.
            Drawable iconDrawable = resources.getDrawable(R.drawable.drive_mode_ai);
            switch (modeCode) {
                case "10":
                    // Codes "10" and "20" choose between two icons from device status flags, while
                    // the other listed codes map to fixed icons.
                    if (deviceStatus.isFlagX()) {
                        iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_auto_timer);
                    } else {
                        iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_ai_timer);
                    }
                    break;
                case "20":
                    if (deviceStatus.isFlagNOrLevel()) {
                        iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_ai_ex_timer);
                    } else {
                        iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_ai_timer);
                    }
                    break;
                case "16": // max
                    iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_max_timer);
                    break;
                case "11": // sleep
                    iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_sleep_timer);
                    break;
                case "13": // pollen
                    iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_pollen_timer);
                    break;
                case "14": // low
                    iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_low_timer);
                    break;
                case "15": // med
                    iconDrawable = context.getResources().getDrawable(R.drawable.btn_mode_select_med_timer);
                    break;

            }

            TextView txtMode = rowView.findViewById(R.id.list_item_mode);
            // Both branches hide the text label and show the image, so the mode is always shown as
            // an icon.
            txtMode.setVisibility(View.GONE);
            ImageView imgMode = rowView.findViewById(R.id.ic_list_item_mode);
            imgMode.setVisibility(View.VISIBLE);
            imgMode.setImageDrawable(iconDrawable);

        } else {
            TextView txtMode = rowView.findViewById(R.id.list_item_mode);
            txtMode.setVisibility(View.GONE);
            ImageView imgMode = rowView.findViewById(R.id.ic_list_item_mode);
            imgMode.setVisibility(View.VISIBLE);

            Resources resources = context.getResources();
            // A powered-off timer shows the off icon whatever its mode code.
            Drawable iconDrawable = resources.getDrawable(R.drawable.btn_mode_select_off_timer);
            imgMode.setImageDrawable(iconDrawable);
        }

        String repeatTitle = "";
        String repeat = "";
        // Appends a separator after every day; for example, "Mon" and "Wed" give "Mon, Wed, "
        // before trimming.
        for (String rep : items.get(position).getRepeatDays()) {
            repeat += rep;
            repeat += getContext().getString(R.string.comma_with_space);
        }

        if (repeat.length() > 0) {
            // Drops the last two characters, which with a two-character separator turns "Mon, Wed,
            // " into "Mon, Wed".
            repeat = repeat.substring(0, repeat.length() - 2); // remove the trailing separator
            // The repeat title appears only when there is at least one day and the item is
            // repeatable; otherwise the title stays empty while the days may still show.
            if (items.get(position).isRepeatable()) {
                repeatTitle = context.getString(R.string.label_repeat);
            }
        }

        TextView txtRepeatTitle = rowView.findViewById(R.id.list_item_repeat_title);
        txtRepeatTitle.setText(repeatTitle);

        TextView txtRepeat = rowView.findViewById(R.id.list_item_repeat_week);
        txtRepeat.setText(repeat);

        return rowView;
    }

}
