/*
 * Shows one day of air cleaner readings as a line chart of the smoke level, graph type 3 in the
 * base class. newInstance stores the data. onCreateView lets the base class restore state and set
 * the reference calendar before inflating the layout. The chart is then configured, given its axes
 * and filled. The axis override keeps the base minute axis and adds a left axis running from 0 to
 * 4 that is labelled only at the bottom.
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

public class AirCleanerGraphFragment extends GraphFragment {

    public static AirCleanerGraphFragment newInstance(AirCleanerGraphData cleanerDayData) {
        // Save cleaner data
        AirCleanerGraphFragment fragment = new AirCleanerGraphFragment();
        // A null argument leaves cleanerData null, so the base class can still fill it from saved
        // state.
        if(cleanerDayData != null) {
            fragment.cleanerData = cleanerDayData;
        }
        return fragment;
    }

    private void initChart(View layout) {
        LineChart chart = (LineChart)layout.findViewById(R.id.line_chart);
        configureChart(chart);
        setupChartDescription(chart);
        setupXAxis(chart);
        populateChart(chart, 3);
        chart.animateX(1000);
        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        // This must run first: it sets calendar, which setupXAxis reads, and it restores
        // cleanerData after recreation.
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_appliance_graph_dust, container, false);
        initChart(layout);
        return layout;
    }
    @Override
    protected void setupXAxis(LineChart chart){
        super.setupXAxis(chart);
        AxisBase axisLeft = chart.getAxisLeft();
        axisLeft.setAxisMinimum(0f);
        axisLeft.setAxisMaximum(4f);
        axisLeft.setLabelCount(5, true);
        // IndexAxisValueFormatter rounds each value to an index, so 0 shows the clean label and 1
        // to 4 show blanks.
        String[] labels = {getString(R.string.graph_label_clean), "", "", "", ""};
        axisLeft.setValueFormatter(new IndexAxisValueFormatter(labels));
        YAxis axisRight = chart.getAxisRight();
        axisRight.setAxisMaximum(4f);
        axisRight.setAxisMinimum(0f);
        // Transparent text keeps the right axis on the same 0 to 4 range without showing any
        // labels.
        axisRight.setTextColor(Color.argb(0, 0, 0, 0));
        axisRight.setDrawGridLines(false);
        axisRight.setDrawAxisLine(false);
    }
}
