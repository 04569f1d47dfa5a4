/*
 * Plots temperature and humidity over 96 readings, taking them from the air conditioner data when
 * the appliance class is "AIR_CON" and from the air cleaner data otherwise. onCreateView inflates
 * the layout and calls setupView. setupView runs the base setup, sets the two Y axes and then
 * calls plotSeries. plotSeries skips the -1000 sentinel readings and builds one left-bound
 * temperature set and one right-bound humidity set. Both axis ranges and both series are taken
 * from the same source, so the appliance and both data objects must be set by newInstance before
 * the view is created.
 */
package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;
import jp.co.welrirel.hms.smartlink.graph.data.AirConGraphData;

public class TempAndHumGraphFragment  extends GraphFragment {

    public static TempAndHumGraphFragment newInstance(ApplianceInfo selectedAppliance, AirCleanerGraphData cleanerData, AirConGraphData airConData)
    {
        TempAndHumGraphFragment fragment = new TempAndHumGraphFragment();
        fragment.appliance = selectedAppliance;
        fragment.cleanerData = cleanerData;
        fragment.airConData = airConData;
        return fragment;
    }

    private void plotSeries(LineChart chart)
    {
        ArrayList<Entry> tempEntries = new ArrayList<>();
        ArrayList<Entry> humEntries = new ArrayList<>();

        List<Integer> tempFillColors = new ArrayList<>();
        List<Integer> tempCircleColors = new ArrayList<>();

        List<Integer> humFillColors = new ArrayList<>();
        List<Integer> humCircleColors = new ArrayList<>();

        int tempDelay = 0;
        int humDelay  = 0;
        // The loop reads exactly 96 points, so the chosen points list must hold at least that many
        // or get(idx) throws.
        for (int idx = 0; idx < 96; ++idx) {
            float maxTemp;
            float averageTemp;
            float avgHumidity;
            if ("AIR_CON".equals(appliance.deviceClass)) {
                maxTemp = airConData.getPoints().get(idx).getMaxReading();
                // The entry X value is taken from getMinReading; the Y value comes from the max or
                // current reading.
                averageTemp = airConData.getPoints().get(idx).getMinReading();
                avgHumidity = airConData.getPoints().get(idx).getCurrentReading();
            } else {
                maxTemp = cleanerData.getPoints().get(idx).getMaxReading();
                averageTemp = cleanerData.getPoints().get(idx).getMinReading();
                avgHumidity = cleanerData.getPoints().get(idx).getCurrentReading();
            }

            // Do Temperature (-1000 marks a missing reading)
            if (maxTemp == -1000.0f) {
                // tempDelay counts how many missing readings in a row come before the next valid
                // one.
                ++tempDelay;
            } else {
                // after more than three missing readings, mark the point before the gap as not operating
                if (tempDelay > 3 && tempCircleColors.size() > 0) {
                    // Only a gap of 4 or more recolors the point: valid, then four -1000s, then
                    // valid gives tempDelay 4, while three missing give 3 and leave it unchanged.
                    // The size check skips gaps before the first plotted point.
                    tempCircleColors.set(tempCircleColors.size()-1, getResources().getColor(R.color.graph_aircon_operation_na));
                }
                tempFillColors.add(getResources().getColor(R.color.graph_color_1));
                tempCircleColors.add(getResources().getColor(R.color.graph_color_1));
                tempEntries.add(new Entry(averageTemp, maxTemp, null, null));
                // The counter resets only on a valid reading, so separate gaps are never added
                // together.
                tempDelay = 0;
            }

            // Do Humidity
            if (avgHumidity == -1000.0f) {
                ++humDelay;
            } else {
                if (humDelay > 3 && humCircleColors.size() > 0) {
                    humCircleColors.set(humCircleColors.size()-1, getResources().getColor(R.color.graph_aircon_operation_na));
                }
                humFillColors.add(getResources().getColor(R.color.graph_color_2));
                humCircleColors.add(getResources().getColor(R.color.graph_color_2));
                // Humidity entries use the same X value as the temperature entries at the same
                // index, but a gap in one series never shortens the other.
                humEntries.add(new Entry(averageTemp, avgHumidity, null, null));
                humDelay = 0;
            }
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // An empty series adds no data set; if both are empty, the chart gets a LineData with no
        // sets.
        if (tempEntries.size() > 0) {
            LineDataSet tSet = getOrCreateTemperatureDataSet(chart, tempEntries);
            // The per-entry line colors come from the list holding the not-operating marks; the
            // circle colors keep the plain series color.
            tSet.setColors(tempCircleColors);
            tSet.setCircleColors(tempFillColors);
            dataSets.add(tSet);
        }

        if (humEntries.size() > 0) {
            LineDataSet hSet = getOrCreateHumidityDataSet(chart, humEntries);
            hSet.setColors(humCircleColors);
            hSet.setCircleColors(humFillColors);
            dataSets.add(hSet);
        }

        LineData data = new LineData(dataSets); // add the datasets
        chart.setData(data); // set the data into the chart
    }

    private LineDataSet getOrCreateHumidityDataSet(LineChart chart, ArrayList<Entry> humEntries)
    {
        final int fillColor;
        LineDataSet dataSet;
        // If the chart already holds data, the set at index 0 gets the new entries and both the
        // data and the chart are notified so the cached bounds are recalculated.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet humDataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            humDataSet.setValues(humEntries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            return humDataSet;
        } else {
            dataSet = new LineDataSet(humEntries, getString(R.string.graph_tab_hum));
            fillColor = getResources().getColor(R.color.graph_color_2);
            // Binding humidity to the right axis makes it follow the humidity range set in
            // setupXAxis.
            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSet.setDrawIcons(true);
            dataSet.setDrawCircles(false);
            dataSet.setCircleColor(fillColor);
            dataSet.setDrawCircleHole(false);
            dataSet.setCircleRadius(1f);
            dataSet.setDrawHighlightIndicators(false);
            dataSet.setColor(fillColor);
            dataSet.setLineWidth(2f);
            // A value text size of 0, circles off and no highlight lines leave only the plain
            // colored line.
            dataSet.setValueTextSize(0f);
            dataSet.setDrawFilled(false);
            return dataSet;
        }
    }

    private LineDataSet getOrCreateTemperatureDataSet(LineChart chart, ArrayList<Entry> tempEntries)
    {
        LineDataSet dataSet;
        final int fillColor;
        // This uses the same reuse rule as the humidity helper: existing data means the set at
        // index 0 is refilled instead of a new set being built.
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
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setDrawCircles(false);
            dataSet.setCircleColor(fillColor);
            dataSet.setDrawCircleHole(false);
            dataSet.setCircleRadius(1f);
            dataSet.setDrawHighlightIndicators(false);
            dataSet.setColor(fillColor);
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(0f);
            dataSet.setDrawFilled(false);
            return dataSet;
        }
    }

    private void setupView(View view)
    {
        final LineChart chart = view.findViewById(R.id.line_chart);

        // US appliances get the Fahrenheit unit caption; every other country code keeps the
        // layout's default text.
        if ("US".equals(appliance.countryCode)) {
            TextView textView = view.findViewById(R.id.line_chart_temp_unit);
            textView.setText(R.string.graph_aircleaner_temp_unit_f);
        }
        configureChart(chart);
        setupChartDescription(chart);
        setupXAxis(chart);

        // The axes are set before plotting, so the ranges are in place when the data sets are
        // attached.
        plotSeries(chart);

        chart.animateX(1000);
        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_appliance_graph_tempandhum, container, false);

        setupView(view);

        return view;
    }

    @Override
    protected void setupXAxis(LineChart chart) {
        super.setupXAxis(chart);

        final float fChartMaxTemp;
        final float fChartMinTemp;
        final float fChartMaxHum;
        final float fChartMinHum;

        if ("AIR_CON".equals(appliance.deviceClass)) {
            fChartMaxTemp = airConData.getMaxTemp();
            fChartMinTemp = airConData.getMinTemp();
            fChartMaxHum = airConData.getMaxHum();
            fChartMinHum = airConData.getMinHum();
        } else {
            fChartMaxTemp = cleanerData.getMaxTemp();
            fChartMinTemp = cleanerData.getMinTemp();
            fChartMaxHum = cleanerData.getMaxHum();
            fChartMinHum = cleanerData.getMinHum();
        }

        YAxis yLeft = chart.getAxisLeft();
        yLeft.setAxisMaximum(fChartMaxTemp);
        yLeft.setAxisMinimum(fChartMinTemp);
        // Five forced labels split each range into four equal steps: a minimum of 10 and a maximum
        // of 30 label 10, 15, 20, 25 and 30.
        yLeft.setLabelCount(5, true);
        yLeft.setValueFormatter(new TemperatureAxisFormatter());

        AxisBase yRight = chart.getAxisRight();
        yRight.setAxisMaximum(fChartMaxHum);
        yRight.setAxisMinimum(fChartMinHum);
        yRight.setLabelCount(5, true);
        yRight.setValueFormatter(new HumidityAxisFormatter());

        // The dashes are 10 long with 10 gaps and no phase shift, and only the left (temperature)
        // axis gets them and the zero line.
        yLeft.enableGridDashedLine(10f, 10f, 0f);
        yLeft.setDrawZeroLine(true);
    }
}
