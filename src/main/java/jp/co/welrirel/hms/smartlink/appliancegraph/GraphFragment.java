package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;

import d.a.a.a.c.i;
import d.a.a.a.d.j;
import d.a.a.a.d.k;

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
    protected String defaultDate = "2018-01-01T00:00:00";
    protected String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
    protected Calendar calendar;
    protected AirCleanerGraphData cleanerData;
    protected AirConGraphData airConData;
    protected ApplianceInfo appliance;

    private int getGraphValue(int index, int graphType) {
        AirCleanerGraphPoint point = cleanerData.getPoints().get(index);
        int value = -1000;

        switch(graphType) {
            case 0:
                value = point.getDustLevel();
                break;
            case 1:
                value = point.getPollenLevel();
                break;
            case 2:
                value = point.getOdorLevel();
                break;
            case 3:
                value = point.getSmokeLevel();
                break;

            default:
                break;
        }

        return value;
    }

    private d.a.a.a.d.l getOrCreateDataSet(LineChart chart, ArrayList<j> values) {
        d.a.a.a.d.l value = null;
        // If there is data, update the point list
        if( (chart.getData() != null) && (((k)chart.getData()).f() > 0) ) {
            value = ((d.a.a.a.d.l) ((k)chart.getData()).e(0));
            value.R0(values);
            ((k)chart.getData()).s();
            chart.v();
        }
        // Otherwise, create it and set up its appearance
        else {
           value = new d.a.a.a.d.l(values, "");
            int color = Z().getColor(R.color.graph_color_1);

            value.J0(true);

            value.G0(i.a.LEFT);
            value.d1(false);

            value.Z0(color);

            value.c1(false);

            value.b1(1f);
            value.T0(false);

            value.H0(color);

            value.X0(2f);

            value.M0(0f);

            value.W0(false);

        }
        return value;
    }

    @Override
    public View G0(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Retrieve state if applicable
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("appliance");
            d.b.c.f_2 fgson = GsonFactory.createGson().b();
            String graphDayJson = savedInstanceState .getString("aircleaner_graph_day");
            if(graphDayJson != null) {
                if(cleanerData == null) {
                    cleanerData = fgson.i(graphDayJson, AirCleanerGraphData.class);
                }
            }
            graphDayJson = savedInstanceState.getString("aircon_graph_day");
            if(graphDayJson != null) {
                if(airConData == null) {
                    airConData = fgson.i(graphDayJson, AirConGraphData.class);
                }
            }
            calendar = (Calendar)savedInstanceState.getSerializable("today_calendar");
        }
        // Build a new screen
        else {
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            calendar = Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(defaultDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void Y0(Bundle outState) {
        super.Y0(outState);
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
        chart.getLegend().g(false);
        d.a.a.a.c.c_2 description = new d.a.a.a.c.c_2();
        description.l("");
        chart.setDescription(description);
    }

    protected void setupXAxis(LineChart chart) {

        d.a.a.a.c.h xAxis = chart.getXAxis();

        xAxis.I(5, true);
        xAxis.E(0f);
        xAxis.D(60f*24f);
        xAxis.P(d.a.a.a.c.h.a.BOTTOM);
        xAxis.L(new MinuteAxisFormatter(calendar.getTimeInMillis()));
    }


    protected void populateChart(LineChart chart, int graphType) {

        ArrayList<j> values = new ArrayList<>();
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
                valColors.set(valColors.size() - 1, Z().getColor(R.color.graph_aircon_operation_na));
            }

            count = 0;

            circleColors.add(Z().getColor(R.color.graph_color_1));
            valColors.add(Z().getColor(R.color.graph_color_1));
            values.add(new j(cleanerData.getPoints().get(i).getMinReading(), value, null, null));
         }

        ArrayList<d.a.a.a.g.b.e_2> sets = new ArrayList<>();
        if(values.size() > 0) {
            d.a.a.a.d.l value = getOrCreateDataSet(chart, values);
            value.a1(circleColors);
            value.I0(valColors);
            sets.add(value);
        }
        k data = new k(sets);

        chart.setData(data);
    }

    protected void configureChart(LineChart chart) {
        // Hide description
        d.a.a.a.c.c_2 description = chart.getDescription();
        description.g(false);

        // Disable scaling
        chart.setScaleEnabled(false);

        i rightAxis = chart.getAxisRight();
        rightAxis.g(true);
    }
       // Labels are clamped at 0/40, or at 32/104 for US appliances in the NA region
    public class TemperatureAxisFormatter implements d.a.a.a.e.d_2 {

        @Override
        public String a(float value, d.a.a.a.c.a axis) {
            float min = 0;
            float max = 40;
            if(AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
                min = 32;
                max = 104;
            }
           if(value >= max) {
                return g0(R.string.graph_tmpr_yaxis_max, (int)max);
            } else  if(value <= min) {
                return g0(R.string.graph_tmpr_yaxis_min, (int)min);
            } else {
                return Integer.toString((int) value);
            }
        }

    }


    public class HumidityAxisFormatter implements d.a.a.a.e.d_2
    {

        @Override
        public String a(float value, d.a.a.a.c.a axis) {
            if(value >= 75f) {
                return f0(R.string.graph_humid_yaxis_max);
            } else if(value <= 25f) {
                return f0(R.string.graph_humid_yaxis_min);
            } else {
                return Integer.toString((int) value);
            }
        }
    }

    public class Pm25AxisFormatter implements d.a.a.a.e.d_2
    {
        @Override
        public String a(float value, d.a.a.a.c.a axis) {
            if(value <= 0f){
                return f0(R.string.graph_pm25_yaxis_min);
            }
            else {
                return Integer.toString((int) value);
            }

        }
    }

    public class HourAxisFormatter implements d.a.a.a.e.d_2
    {
        private DateFormat timeFormat;

        public HourAxisFormatter(long referenceTimestamp) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        /**
         * value is hour.
         */
        @Override
        public String a(float value, d.a.a.a.c.a axis)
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


    public class MinuteAxisFormatter implements d.a.a.a.e.d_2
    {
        private DateFormat timeFormat;

        public MinuteAxisFormatter(long referenceTimestamp) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public String a(float value, d.a.a.a.c.a axis)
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

}
