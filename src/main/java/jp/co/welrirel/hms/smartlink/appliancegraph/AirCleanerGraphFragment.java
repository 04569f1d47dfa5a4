package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;

import d.a.a.a.c.i;

import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;

public class AirCleanerGraphFragment extends GraphFragment {

    public static AirCleanerGraphFragment newInstance(AirCleanerGraphData cleanerDayData) {
        // Save cleaner data
        AirCleanerGraphFragment fragment = new AirCleanerGraphFragment();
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
        chart.f(1000);
        chart.invalidate();
    }

    @Override
    public View G0(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        super.G0(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_appliance_graph_dust, container, false);
        initChart(layout);
        return layout;
    }
    @Override
    protected void setupXAxis(LineChart chart){
        super.setupXAxis(chart);
        d.a.a.a.c.a axisLeft = chart.getAxisLeft();
        axisLeft.E(0f);
        axisLeft.D(4f);
        axisLeft.I(5, true);
        String[] labels = {f0(R.string.graph_label_clean), "", "", "", ""};
        axisLeft.L(new d.a.a.a.e.g_2(labels));
        i axisRight = chart.getAxisRight();
        axisRight.D(4f);
        axisRight.E(0f);
        axisRight.h(Color.argb(0, 0, 0, 0));
        axisRight.G(false);
        axisRight.F(false);
    }
}
