/*
 * Shows a list of TimerSetting entries as rows of timer_setting_list_item, each with the time, a
 * mode text, a weekday list and an enabled switch. Toggling a row's switch is passed to the parent
 * ListView as an item click at that row, so the list's item click listener handles the change. Row
 * ids come from each setting's key. items is the same list given to super, so both read the same
 * entries.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveModeText;

public class TimerSettingAdapter extends ArrayAdapter<TimerSetting> {

    ArrayList<TimerSetting> items;
    Context context;

    public TimerSettingAdapter(ArrayList<TimerSetting> items, Context context) {
        super(context, R.layout.timer_setting_list_item, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public TimerSetting getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The setting's key is used as the row id, so the id follows the entry rather than its
        // position.
        return items.get(position).getKey();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        DebugLog.logDebug(TimerSettingAdapter.class, String.format("getView:" + position));

        TimerSetting poll = items.get(position);

        LayoutInflater inflater = LayoutInflater.from(context);

        // A recycled row is reused as is. Every field below is set on each call, so no value from
        // the row's earlier position stays.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.timer_setting_list_item, parent, false);
        }

        SwitchCompat sw = (SwitchCompat) convertView.findViewById(R.id.soft_switch);
        // The listener is cleared before setChecked. Otherwise setting the state from the model
        // would fire the recycled row's old listener and report a click for a stale position.
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(poll.isEnabled());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((ListView) parent).performItemClick(buttonView, position, 0);
            }
        });

        final TextView tvTime = (TextView) convertView.findViewById(R.id.list_item_time);

        tvTime.setText(poll.getTime());

        // A powered-on timer shows its drive mode text plus a suffix, sleep taking priority over
        // advance when both are set. Otherwise the row shows the stop string.
        if (poll.isPowerOn()) {
            String mode = poll.getMode();
            String driveModeText = DriveModeText.getDriveModeText(context, mode);
            if (poll.isSleep()) {
                driveModeText = driveModeText + context.getString(R.string.aircon_timer_tmp_sleep);
            }
            else if (poll.isAdvance()) {
                driveModeText = driveModeText + context.getString(R.string.aircon_timer_tmp_just_on);
              }
            ((TextView) convertView.findViewById(R.id.list_item_mode)).setText(driveModeText);
        } else
            ((TextView) convertView.findViewById(R.id.list_item_mode)).setText(context.getString(R.string.time_setting_stop));
        String txt = "";
        ArrayList<String> weeks = poll.getWeekdays();
        // Each weekday is followed by the comma string, in the list's order. For two
        // entries a and b this gives "a,b," before the trim below.
        for (String weekday : weeks) {
            txt += weekday;
            txt += getContext().getString(R.string.comma);
        }

        // The repeat title is filled only when at least one weekday exists and the setting is
        // repeatable. Otherwise both the title and the week text may end up empty.
        String width = "";
        if (txt.length() > 0) {
            // drop the trailing separator
            txt = txt.substring(0, txt.length() - 1);
            if (items.get(position).isRepeatable()) {
                width = context.getString(R.string.label_repeat);
            }
        }
        ((TextView) convertView.findViewById(R.id.list_item_repeat_title)).setText(width);
        ((TextView) convertView.findViewById(R.id.list_item_repeat_week)).setText(txt);

        return convertView;
    }
}
