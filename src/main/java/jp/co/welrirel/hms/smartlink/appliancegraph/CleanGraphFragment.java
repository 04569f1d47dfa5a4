/*
 * Builds the chart page for series 0 of the air cleaner graph data. newInstance stores the data on
 * the fragment, and onCreateView inflates the layout and runs setupChart. setupChart calls the
 * base setup, then this class's axis setup, then fills the chart from series 0 and animates it.
 * The left axis is a fixed 0–4 scale with only its bottom tick labelled, and the right axis
 * repeats that range but is invisible.
 */
package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;

public class CleanGraphFragment extends GraphFragment {

    public static CleanGraphFragment newInstance(AirCleanerGraphData cleanerData)
    {
        CleanGraphFragment fragment = new CleanGraphFragment();
        fragment.cleanerData = cleanerData;
        return fragment;
    }

    private void setupChart(View view)
    {
        final LineChart chart = view.findViewById(R.id.line_chart);
        configureChart(chart);
        setupChartDescription(chart);
        setupXAxis(chart);

        // Series index 0 selects what this page plots; the sibling odor and PM2.5 pages pass 2 and
        // 1.
        populateChart(chart, 0);

        // The axes are configured before this call, so the 1000 ms X animation runs on an already
        // scaled chart.
        chart.animateX(1000);
        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_appliance_graph_kirei, container, false);

        setupChart(view);

        return view;
    }

    @Override
    protected void setupXAxis(LineChart chart) {
        super.setupXAxis(chart);
        AxisBase axis = chart.getAxisLeft();
        axis.setAxisMaximum(4f);
        axis.setAxisMinimum(0f);
        // Forcing 5 labels on a 0–4 range puts a tick on each whole number, so the formatter shows
        // labels[0] at 0 and blanks at 1 to 4.
        axis.setLabelCount(5, true);
        String[] labels = {
                getString(R.string.graph_label_clean),
                "",
                "",
                "",
                ""
        };
        axis.setValueFormatter(new IndexAxisValueFormatter(labels));

        YAxis yAxis = chart.getAxisRight();
        yAxis.setAxisMaximum(4f);
        yAxis.setAxisMinimum(0f);

        // Alpha 0 hides the right labels, while the matching range keeps both axes scaled alike.
        yAxis.setTextColor(Color.argb(0,0,0,0));
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
    }
}
