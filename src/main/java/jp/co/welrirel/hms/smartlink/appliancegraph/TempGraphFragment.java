/*
 * Plots one temperature line over 96 air conditioner readings on a single left axis. onCreateView
 * inflates the temperature layout and calls setupView. setupView sets the unit caption, runs the
 * base chart setup, turns the right axis off, sets the left axis from the data's min and max and
 * then plots. plotTemperature skips the -1000 sentinel readings and marks the point before a long
 * gap with the not-operating color. The appliance and data must be set through newInstance before
 * the view is built.
 */
package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.data.AirConGraphData;

public class TempGraphFragment extends GraphFragment {

    public static TempGraphFragment newInstance(ApplianceInfo selectedAppliance, AirConGraphData airConData)
    {
        TempGraphFragment fragment = new TempGraphFragment();
        fragment.appliance = selectedAppliance;
        fragment.airConData = airConData;
        return fragment;
    }

    private void plotTemperature(LineChart chart)
    {
        ArrayList<Entry> tempEntries = new ArrayList<>();
        List<Integer> tempFillColors = new ArrayList<>();
        List<Integer> tempCircleColors = new ArrayList<>();

        int tempDelay = 0;
        // Exactly 96 points are read, so getPoints must return at least 96 or get(idx) throws.
        for (int idx = 0; idx < 96; ++idx) {
            final float maxTemp = airConData.getPoints().get(idx).getMaxReading();
            // The entry X comes from getMinReading and its Y from getMaxReading.
            final float averageTemp = airConData.getPoints().get(idx).getMinReading();

            // Do Temperature (-1000 marks a missing reading)
            if (maxTemp == -1000.0f) {
                ++tempDelay;
            } else {
                // after more than three missing readings, mark the point before the gap as not operating
                if (tempDelay > 3 && tempCircleColors.size() > 0) {
                    // Recoloring happens only after 4 or more consecutive missing readings and
                    // only if a point was already plotted; for example, valid, 5 missing, valid
                    // recolors the first valid point's line color, but a gap of 2 does not.
                    tempCircleColors.set(tempCircleColors.size()-1, getResources().getColor(R.color.graph_aircon_operation_na));
                }
                tempFillColors.add(getResources().getColor(R.color.graph_color_1));
                tempCircleColors.add(getResources().getColor(R.color.graph_color_1));

                // Datapoint
                tempEntries.add(new Entry(averageTemp, maxTemp, null, null));
                // The reset makes each gap count on its own, so two short gaps split by a valid
                // reading never trigger the mark.
                tempDelay = 0;
            }
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // With no valid readings the set is left out and the chart receives empty LineData.
        if (tempEntries.size() > 0) {
            LineDataSet tSet = getOrCreateTemperatureDataSet(chart, tempEntries);
            // The line colors, which carry the gap marks, are applied per entry, while the circles
            // keep the plain color from the second list.
            tSet.setColors(tempCircleColors);
            tSet.setCircleColors(tempFillColors);
            dataSets.add(tSet);
        }

        LineData data = new LineData(dataSets); // add the datasets
        chart.setData(data);                   // set the data into the chart
    }

    private LineDataSet getOrCreateTemperatureDataSet(LineChart chart, ArrayList<Entry> tempEntries)
    {
        LineDataSet dataSet;
        final int fillColor;
        // When data is already attached, the set at index 0 gets the new entries and the chart is
        // notified so its bounds are recomputed.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet tempDataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            tempDataSet.setValues(tempEntries); // set the entries to show
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            return tempDataSet;
        } else {
            dataSet = new LineDataSet(tempEntries, getString(R.string.graph_tab_temp));
            fillColor = getResources().getColor(R.color.graph_color_1);
            dataSet.setDrawIcons(true);
            // Binding to the left axis ties the line to the temperature range set in setupXAxis.
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setDrawCircles(false);
            dataSet.setCircleColor(fillColor);
            dataSet.setDrawCircleHole(false);
            dataSet.setCircleRadius(1f);
            dataSet.setDrawHighlightIndicators(false);
            dataSet.setColor(fillColor);
            dataSet.setLineWidth(2f);
            // Zero text size hides value labels, and with circles and highlight lines off only the
            // colored line is drawn.
            dataSet.setValueTextSize(0f);
            dataSet.setDrawFilled(false);
            return dataSet;
        }
    }

    private void setupView(View view)
    {
        final LineChart chart = view.findViewById(R.id.line_chart);
        // Only the "US" country code switches the caption to Fahrenheit; the readings themselves
        // are plotted as received.
        if ("US".equals(appliance.countryCode)) {
            TextView textView = view.findViewById(R.id.line_chart_temp_unit);
            textView.setText(R.string.graph_aircleaner_temp_unit_f);
        }
        configureChart(chart);
        YAxis rightAxis = chart.getAxisRight();
        // Only one left-bound series is plotted here, so the right axis is turned off.
        rightAxis.setEnabled(false);

        setupChartDescription(chart);
        setupXAxis(chart);

        plotTemperature(chart);

        chart.animateX(1000);
        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_appliance_graph_temp, container, false);

        setupView(view);

        return view;
    }

    @Override
    protected void setupXAxis(LineChart chart) {
        super.setupXAxis(chart);

        final float fChartMaxTemp = airConData.getMaxTemp();
        final float fChartMinTemp = airConData.getMinTemp();

        YAxis yLeft = chart.getAxisLeft();
        yLeft.setAxisMaximum(fChartMaxTemp);
        yLeft.setAxisMinimum(fChartMinTemp);
        yLeft.setValueFormatter(new TemperatureAxisFormatter());
        // Five forced labels give four equal steps: a minimum of 16 and a maximum of 32 label 16,
        // 20, 24, 28 and 32.
        yLeft.setLabelCount(5, true);

        // Dashed grid lines (10 long, 10 apart) and a drawn zero line are applied to the
        // temperature axis only.
        yLeft.enableGridDashedLine(10f, 10f, 0f);
        yLeft.setDrawZeroLine(true);
    }
}
