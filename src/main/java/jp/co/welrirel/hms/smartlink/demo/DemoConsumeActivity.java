/*
 * The consumables screen of the demo. DemoAirCleanerControlActivity.openConsume starts it. It shows
 * the demo's own filter and unit states in ConsumeActivity's layouts, talks to no server, and answers
 * the buy, replace and reset buttons with the demo's "not available" message.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.Arrays;

import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class DemoConsumeActivity extends BaseDialogActivity {

    // デモの消耗品: 種類名, アイコン, 残り(%)
    private static final int[][] DEMO_ITEMS = {
            {R.string.airclean_expendables_dust, R.drawable.icon_expendables_filter, 80},
            {R.string.airclean_expendables_smell, R.drawable.icon_expendables_filter, 65},
            {R.string.airclean_expendables_humid, R.drawable.icon_expendables_humid, 40},
            {R.string.airclean_expendables_ion, R.drawable.icon_expendables_ag, 15},
    };

    /**
     * Row of DEMO_ITEMS that fills the chart; starting at 0 shows the first row on open, and only
     * a list tap changes it.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.consume_comment).setVisibility(View.GONE);

        // One listener serves the buy, replace and every row's reset button, so each of them only
        // shows the same toast.
        View.OnClickListener unsupported = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnsupported();
            }
        };
        findViewById(R.id.icon_buy).setOnClickListener(unsupported);
        findViewById(R.id.icon_exchange).setOnClickListener(unsupported);

        final ListView list = (ListView) findViewById(R.id.consume_list);
        // The adapter's list keeps the order of DEMO_ITEMS, so getView reads each row straight
        // from the array by position.
        final ArrayAdapter<int[]> adapter = new ArrayAdapter<int[]>(this, R.layout.consume_list_item, Arrays.asList(DEMO_ITEMS)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused when offered; every value and the reset listener
                // are set again below, so nothing from its previous row remains.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.consume_list_item, parent, false);
                int[] item = DEMO_ITEMS[position];
                ((ImageView) view.findViewById(R.id.consume_item_icon)).setImageResource(item[1]);
                ((TextView) view.findViewById(R.id.consume_item_kind)).setText(item[0]);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.consume_item_progress);
                // A maximum of 100 lets the third column read directly as a percentage: 40 fills
                // 40% of the bar.
                progressBar.setMax(100);
                progressBar.setProgress(item[2]);
                // Visibility depends on the selection, so the notifyDataSetChanged after a tap is
                // what updates these markers on rows already drawn.
                view.findViewById(R.id.consume_item_selected)
                        .setVisibility(position == selectedIndex ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.consume_item_reset).setOnClickListener(unsupported);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Rebinding the rows and redrawing the chart together keep the list and the top
                // area on the same item.
                adapter.notifyDataSetChanged();
                showItem();
            }
        });
        showItem();
    }

    /**
     * 選択中の消耗品の残りを円グラフと文字で表示する。
     */
    private void showItem() {
        // Text, icon and chart all come from this one row; its first column is a string resource
        // id, so setText shows that string.
        int[] item = DEMO_ITEMS[selectedIndex];
        ((TextView) findViewById(R.id.kind_name)).setText(item[0]);
        ((TextView) findViewById(R.id.chart_val)).setText(String.valueOf(item[2]));
        ((ImageView) findViewById(R.id.chart_icon)).setImageResource(item[1]);

        PieChart chart = (PieChart) findViewById(R.id.consume_chart);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.getLegend().setEnabled(false);
        // An empty description keeps the chart from drawing its default description label.
        chart.getDescription().setText("");
        // Two slices, the remainder and the rest up to 100: a value of 65 gives slices of 65 and
        // 35.
        PieDataSet dataSet = new PieDataSet(Arrays.asList(new PieEntry(item[2], 0), new PieEntry(100 - item[2], 1)), "");
        // The remaining slice is green only above 20; 20 or less, such as the 15 of the fourth
        // row, is red, and the other slice stays light grey.
        dataSet.setColors(Arrays.asList(item[2] > 20 ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0xE5, 0x39, 0x35), Color.LTGRAY));
        PieData data = new PieData(dataSet);
        // Slice values are not drawn; the number shows only in chart_val.
        data.setDrawValues(false);
        chart.setData(data);
        // Both calls make the chart take the new data and redraw, which matters because showItem
        // runs again on every tap.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    private void showUnsupported() {
        Toast.makeText(this, getString(R.string.demo_cannot_use_button), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
