/*
 * Builds the chart page for series 1 of the air cleaner graph data. Unlike the fixed-scale pages,
 * its left axis takes its top value and tick count from the data object. setupChart runs the base
 * setup, this axis setup and populateChart with index 1, then animates the chart.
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

import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;

public class Pm25GraphFragment extends GraphFragment {

    public static Pm25GraphFragment newInstance(AirCleanerGraphData cleanerData)
    {
        Pm25GraphFragment fragment = new Pm25GraphFragment();
        fragment.cleanerData = cleanerData;
        return fragment;
    }

    private void setupChart(View view)
    {
        final LineChart chart = view.findViewById(R.id.line_chart);
        configureChart(chart);
        setupChartDescription(chart);
        setupXAxis(chart);

        // Index 1 selects the PM2.5 series; the axis bounds set just before come from the same
        // data object.
        populateChart(chart, 1);

        chart.animateX(1000);
        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_appliance_graph_pm25, container, false);

        setupChart(view);

        return view;
    }

    @Override
    protected void setupXAxis(LineChart chart) {
        super.setupXAxis(chart);
        AxisBase axis = chart.getAxisLeft();
        axis.setAxisMinimum(0f);
        axis.setAxisMaximum(cleanerData.getMaxPm25());
        // One more label than partitions, spread evenly by force, puts a tick at each boundary: a
        // max of 100 with 4 partitions gives ticks at 0, 25, 50, 75 and 100.
        axis.setLabelCount(cleanerData.getPartitionPm25() + 1, true);
        axis.setValueFormatter(new Pm25AxisFormatter());

        YAxis yAxis = chart.getAxisRight();
        yAxis.setAxisMinimum(0f);
        // The right axis copies the data-driven range but stays invisible, as on the other pages.
        yAxis.setAxisMaximum(cleanerData.getMaxPm25());

        yAxis.setTextColor(Color.argb(0,0,0,0));
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
    }
}
