/*
 * Base fragment for appliance day graphs: it restores or initialises shared state and provides
 * chart setup steps that subclasses call in order from their own onCreateView. cleanerData,
 * airConData, appliance and calendar survive recreation through onSaveInstanceState, with the two
 * data objects stored as JSON strings. populateChart turns the first 96 air cleaner points into
 * one line data set. Each point's min reading is its x position on a 0 to 1440 minute axis, and a
 * level of -1000 leaves a gap. Inner formatters turn axis values into labels for temperature,
 * humidity, PM2.5 and time of day.
 */
package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphPoint;
import jp.co.welrirel.hms.smartlink.graph.data.AirConGraphData;
import jp.co.welrirel.hms.smartlink.json.GsonFactory;

public class GraphFragment extends Fragment {
    /**
     * When there is no saved state, this is parsed with datePattern into calendar, so the string
     * and the pattern must agree or parsing fails.
     */
    protected String defaultDate = "2018-01-01T00:00:00";
    protected String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * setupXAxis reads this, so onCreateView must set it before the chart is built.
     */
    protected Calendar calendar;
    protected AirCleanerGraphData cleanerData;
    protected AirConGraphData airConData;
    protected ApplianceInfo appliance;

    /**
     * An unknown graph type also yields -1000, the value the point getters return for invalid
     * readings, so populateChart skips it like a gap. index must be below the point count or get
     * throws.
     */
    private int getGraphValue(int index, int graphType) {
        AirCleanerGraphPoint point = cleanerData.getPoints().get(index);
        int value = -1000;

        switch(graphType) {
            case 0:
                value = point.getDustLevel();
                break;
            // the PM2.5 page: the F1 value whose maximum sets its axis; the odour page: the three levels of its 0-3 axis
            case 1:
                value = point.getOdorLevel();
                break;
            case 2:
                value = point.getPollenLevel();
                break;
            case 3:
                value = point.getSmokeLevel();
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * Reusing the chart's first data set keeps its styling and only swaps the entries. A new set
     * gets the graph colour, no circles, no value text and the left axis.
     */
    private LineDataSet getOrCreateDataSet(LineChart chart, ArrayList<Entry> values) {
        LineDataSet value = null;
        // If there is data, update the point list
        if( (chart.getData() != null) && (chart.getData().getDataSetCount() > 0) ) {
            value = ((LineDataSet) chart.getData().getDataSetByIndex(0));
            value.setValues(values);
            // Both notifications make the chart recompute its ranges for the new entries.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }
        // Otherwise, create it and set up its appearance
        else {
           value = new LineDataSet(values, "");
            int color = getResources().getColor(R.color.graph_color_1);

            value.setDrawIcons(true);

            value.setAxisDependency(YAxis.AxisDependency.LEFT);
            value.setDrawCircles(false);

            value.setCircleColor(color);

            value.setDrawCircleHole(false);

            value.setCircleRadius(1f);
            value.setDrawHighlightIndicators(false);

            value.setColor(color);

            value.setLineWidth(2f);

            value.setValueTextSize(0f);

            value.setDrawFilled(false);

        }
        return value;
    }

    /**
     * This returns no view; subclasses call it first to set state and then inflate their own
     * layout. Saved data is applied only while the fields are still null, so data already handed
     * in is kept.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Retrieve state if applicable
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("appliance");
            Gson fgson = GsonFactory.createGson().create();
            String graphDayJson = savedInstanceState .getString("aircleaner_graph_day");
            if(graphDayJson != null) {
                if(cleanerData == null) {
                    cleanerData = fgson.fromJson(graphDayJson, AirCleanerGraphData.class);
                }
            }
            graphDayJson = savedInstanceState.getString("aircon_graph_day");
            if(graphDayJson != null) {
                if(airConData == null) {
                    airConData = fgson.fromJson(graphDayJson, AirConGraphData.class);
                }
            }
            calendar = (Calendar)savedInstanceState.getSerializable("today_calendar");
        }
        // Build a new screen
        else {
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            calendar = Calendar.getInstance();
            try {
                // On ParseException, calendar keeps the current time from getInstance.
                calendar.setTime(sdf.parse(defaultDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateView. Null data objects are left out, so
        // no JSON is written for them.
        super.onSaveInstanceState(outState);
        outState.putParcelable("appliance", appliance);
        if(cleanerData != null) {
            outState.putString("aircleaner_graph_day", GsonFactory.toJson(cleanerData));
        }
        if(airConData != null) {
            outState.putString("aircon_graph_day", GsonFactory.toJson(airConData));
        }
        outState.putSerializable("today_calendar", calendar);
    }

    /**
     * Hide legend and set an empty description.
     *
     * @param chart
     */
    protected void setupChartDescription(LineChart chart) {

        // Hide legend
        chart.getLegend().setEnabled(false);
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
    }

    /**
     * Fixes the x axis to one day in minutes, 60 × 24 = 1440. The five forced labels fall at 0,
     * 360, 720, 1080 and 1440 and show as 00:00, 06:00, 12:00, 18:00 and 24:00.
     */
    protected void setupXAxis(LineChart chart) {

        XAxis xAxis = chart.getXAxis();

        xAxis.setLabelCount(5, true);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(60f*24f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new MinuteAxisFormatter(calendar.getTimeInMillis()));
    }


    /**
     * graphType selects the level as in getGraphValue, and cleanerData must hold at least 96
     * points. Misses in a row are counted. After a run of four or more, the colour slot of the
     * last kept entry becomes the not-available colour, marking the line across the gap, while a
     * run of three or fewer is drawn plainly. Example: points 10 to 13 are missing and 14 is
     * valid, so count is 4 at point 14 and the colour of point 9's entry changes.
     */
    protected void populateChart(LineChart chart, int graphType) {

        ArrayList<Entry> values = new ArrayList<>();
        List<Integer> circleColors = new ArrayList<Integer>();
        List<Integer> valColors = new ArrayList<Integer>();

        int count = 0;
        for(int i=0; i<96; i++) {

            int value = getGraphValue(i, graphType);

            if(value == -1000) {
                count++;
                continue;
            }
            // Mark the previous entry when more than 3 points were missing before this one
            else if( (3 < count) && (values.size() > 0)) {
                valColors.set(valColors.size() - 1, getResources().getColor(R.color.graph_aircon_operation_na));
            }

            count = 0;

            circleColors.add(getResources().getColor(R.color.graph_color_1));
            valColors.add(getResources().getColor(R.color.graph_color_1));
            values.add(new Entry(cleanerData.getPoints().get(i).getMinReading(), value, null, null));
         }

        ArrayList<ILineDataSet> sets = new ArrayList<>();
        // With no valid points, no data set is added, but the chart still receives an empty
        // LineData, which replaces any earlier data.
        if(values.size() > 0) {
            LineDataSet value = getOrCreateDataSet(chart, values);
            value.setCircleColors(circleColors);
            value.setColors(valColors);
            sets.add(value);
        }
        LineData data = new LineData(sets);

        chart.setData(data);
    }

    /**
     * Turns off the description and scaling and turns on the right axis, which subclasses then
     * style.
     */
    protected void configureChart(LineChart chart) {
        // Hide description
        Description description = chart.getDescription();
        description.setEnabled(false);

        // Disable scaling
        chart.setScaleEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(true);
    }
       // Labels are clamped at 0/40, or at 32/104 for US appliances in the NA region
    public class TemperatureAxisFormatter implements IAxisValueFormatter {

        /**
         * appliance is read only in the NA region and must then be set. With the default range, 40
         * gives the max label with 40, 0 gives the min label with 0, and 22.8 gives "22".
         */
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            float min = 0;
            float max = 40;
            if(AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
                min = 32;
                max = 104;
            }
           if(value >= max) {
                return getString(R.string.graph_tmpr_yaxis_max, (int)max);
            } else  if(value <= min) {
                return getString(R.string.graph_tmpr_yaxis_min, (int)min);
            } else {
                return Integer.toString((int) value);
            }
        }

    }


    /**
     * Values at or above 75 get the max label and values at or below 25 get the min label. Others
     * are truncated, so 50.7 shows "50".
     */
    public class HumidityAxisFormatter implements IAxisValueFormatter
    {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if(value >= 75f) {
                return getString(R.string.graph_humid_yaxis_max);
            } else if(value <= 25f) {
                return getString(R.string.graph_humid_yaxis_min);
            } else {
                return Integer.toString((int) value);
            }
        }
    }

    /**
     * Zero and below show the min label; positive values are truncated to an integer string.
     */
    public class Pm25AxisFormatter implements IAxisValueFormatter
    {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if(value <= 0f){
                return getString(R.string.graph_pm25_yaxis_min);
            }
            else {
                return Integer.toString((int) value);
            }

        }
    }

    /**
     * Formats an axis value given in hours as HH:mm: 13.5 gives hour 13 and minute 30, shown as
     * "13:30".
     */
    public class HourAxisFormatter implements IAxisValueFormatter
    {
        private DateFormat timeFormat;

        public HourAxisFormatter(long referenceTimestamp) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        /**
         * value is hour.
         */
        @Override
        public String getFormattedValue(float value, AxisBase axis)
        {

            int hour = (int)value;
            float fdiff = value - (float)hour;

            int minute = (int)(fdiff * 60);
            float ffdiff = fdiff - ((float)minute/60f);
            int second = (int)ffdiff * 60;

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            // Setting hour 24 on a lenient Calendar rolls over to 00:00 of the next day, so the
            // end of the axis is written out directly.
            if (hour == 24) {
                return "24:00";
            }

            try {
                return timeFormat.format(cal.getTime());
            } catch ( Exception x ) {
                return "xx";
            }
        }
    }


    /**
     * Formats an axis value given in minutes of the day as HH:mm: 750.5 gives hour 12 and minute
     * 30, shown as "12:30", and 1440 gives hour 24.
     */
    public class MinuteAxisFormatter implements IAxisValueFormatter
    {
        private DateFormat timeFormat;

        public MinuteAxisFormatter(long referenceTimestamp) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis)
        {
            // value is minutes of the day
            int hour = (int)value / 60;
            float minutes2 = value - hour * 60;
            int minute = (int)minutes2;
            float seconds2 = minutes2 - minute;
            int sec = (int)seconds2 * 60;

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, sec);

            // As in HourAxisFormatter, hour 24 would wrap to 00:00, so the last label of the
            // 1440-minute axis is fixed here.
            if (hour == 24) {
                return "24:00";
            }

            // Any formatting error shows "xx" instead of breaking axis drawing.
            try {
                return timeFormat.format(cal.getTime());
            } catch ( Exception x ) {
                return "xx";
            }
        }
    }

}
