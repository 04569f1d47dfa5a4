/*
 * Draws one day of appliance data as a bar chart, with a two-row operation-mode table under it.
 * Only an instance made by newInstance builds anything. Its onCreateView fills the mode-to-legend
 * map for the device class, sets up the chart, and then builds the table. The bars come from
 * getHourlyValues, differenced hour by hour in bindPowerChart. That method also picks the y-axis
 * maximum and tick step from ApplianceGraphActivity's range tables and stores them on the graph
 * data, where configureAxes and the air-conditioner table read them later. The table comes from
 * getModes: 96 quarter-hour slots, with -1000 where data is missing. These are run-length encoded
 * into Segment lists, and each segment's count sizes its cell in proportion to the screen width.
 */
package jp.co.welrirel.hms.smartlink.appliancegraph;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BaseDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;
import jp.co.welrirel.hms.smartlink.graph.data.AirConGraphData;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.graph.activity.ApplianceGraphActivity;

/**
 * 	棒グラフのFragmentクラス
 *
 */
public class ApplianceBarFragment extends GraphFragment {

    /** rootview */
    private View rootView;

    /** エアコン用ラベル */
    private Map<Integer, LegendItem> airConLabels;

    /** 空気清浄機用ラベル */
    private Map<Integer, LegendItem> cleanerLabels;

    /** フラグメント単独動作用 */
    private boolean standalone = false;

    /** 表作成用 */
    public class LegendItem {
        /**
         * Colour and caption for one operation mode. The table builders use the colour as the
         * caption cell's text colour and also as the fill of the colour-strip cell.
         */
        private int color;
        private String label;

        public LegendItem(int colorInt, String labe) {
            this.color = colorInt;
            this.label = labe;
        }

        public String getLabel() {
            return this.label;
        }

        public int getColor() {
            return this.color;
        }

    }

    /**
     * Inflates the bar layout on every call, but builds the chart and the table only when
     * standalone is true. Otherwise the chart stays empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_appliance_graph_bar, container, false);
        BarChart chart = (BarChart) rootView.findViewById(R.id.bar_chart);
        // Blank no-data text means a non-standalone instance shows an empty area instead of the
        // chart library's default message.
        chart.setNoDataText("");

        if (!standalone) {
            return rootView;
        }

        new Handler();

        // Any deviceClass other than the exact string AIR_CON, including null, takes the
        // air-cleaner branch.
        if ("AIR_CON".equals(appliance.deviceClass)) {
            airConLabels = new HashMap<>();
            airConLabels.put(1, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_stop), getString(R.string.graph_aircon_operation_stop)));
            airConLabels.put(2, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_auto), getString(R.string.graph_aircon_operation_auto)));
            airConLabels.put(3, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_heating), getString(R.string.graph_aircon_operation_heating)));
            airConLabels.put(4, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_conditioning), getString(R.string.graph_aircon_operation_conditioning)));
            airConLabels.put(5, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_dehumidification), getString(R.string.graph_aircon_operation_dehumidification)));
            airConLabels.put(6, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_pci), getString(R.string.graph_aircon_operation_pci)));
            airConLabels.put(8, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_sleep), getString(R.string.graph_aircon_operation_sleep)));
            airConLabels.put(7, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_other), getString(R.string.graph_aircon_operation_other)));
            // The -1000 entry covers missing slots. buildAirConTable also looks it up for any mode
            // code without its own entry, so removing it would leave that lookup null.
            airConLabels.put(-1000, new LegendItem(getResources().getColor(R.color.graph_aircon_operation_na), "欠落"));

            // The chart must be set up before the table. bindPowerChart inside it stores the
            // y-axis maximum on airConData through applyAirConLimits, and buildAirConTable reads
            // that maximum to choose its margins.
            setupAirConChart(rootView);
            buildAirConTable(rootView);
        } else {
            cleanerLabels = new HashMap<>();
            cleanerLabels.put(1, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_stop), getString(R.string.graph_aircleaner_operation_stop)));
            // Captions for codes 2 and 8 come from the device's current status through
            // getSettingText, so the appliance's raw data must parse for this branch to run.
            cleanerLabels.put(2, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_omakase), getString(getSettingText("20"))));
            cleanerLabels.put(3, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_auto), getString(R.string.graph_aircleaner_operation_auto)));
            cleanerLabels.put(4, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_pollen), getString(R.string.graph_aircleaner_operation_pollen)));
            cleanerLabels.put(5, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_sleep), getString(R.string.graph_aircleaner_operation_sleep)));
            cleanerLabels.put(6, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_quiet), getString(R.string.graph_aircleaner_operation_quiet)));
            cleanerLabels.put(7, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_other), getString(R.string.graph_aircleaner_operation_other)));
            cleanerLabels.put(8, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_kouka), getString(getSettingText("40"))));
            cleanerLabels.put(-1000, new LegendItem(getResources().getColor(R.color.graph_aircleaner_operation_na), "欠落"));

            // Same order as the air-conditioner branch. This table does not read the limits, but
            // configureAxes inside the chart setup does.
            setupCleanerChart(rootView);
            buildCleanerTable(rootView);
        }

        return rootView;

    }

    /**
     * 1日分の湿度データ（15分刻み）を取得する。存在しないデータは-1000とする。
     *
     * @return
     */
    public float[] getRawValues() {
        // Slot i holds point i's room humidity from airConData. Slots past the end of the point
        // list become -1000, and points beyond 96 are ignored. Only airConData is read, and the
        // only caller is getSegments, which the air-conditioner table uses.
        float[] humi = new float[96];

        for (int i = 0; i < 96; i++) {
            if (airConData.getPoints().size() <= i) {
                humi[i] = -1000;
            } else {
                humi[i] = airConData.getPoints().get(i).getRoomHumidity();
            }
        }
        return humi;
    }

    /**
     * 1日分の各時間の最後となる室内温度データ（1時間毎）を取得する。
     *
     * @return
     */
    public float[] getHourlyValues() {
        // Each of up to 26 hourly slots takes the last reading of its four quarter-hour points
        // that is not -1000, checking point 4h+3 first. Only whole groups of four are read, so
        // with 98 points slots 0 to 23 are filled and the trailing partial group is dropped. Slots
        // never reached keep Java's default 0, not -1000.
        float[] temperature = new float[26];

        int index;
        if ("AIR_CON".equals(appliance.deviceClass)) {
            // エアコン

            for (index = 0; index <= 25 && airConData.getPoints().size()/4 > index; index++) {
                // Falls back through 4h+2 and 4h+1 to 4h, which may itself be -1000. Example:
                // points 8 to 11 reading 20.5, 21.0, -1000, -1000 give slot 2 the value 21.0 from
                // point 9.
                if (airConData.getPoints().get(index * 4 + 3).getRoomTemp() != -1000.0F) {
                    temperature[index] = airConData.getPoints().get(index * 4 + 3).getRoomTemp();
                } else if (airConData.getPoints().get(index * 4 + 2).getRoomTemp() != -1000.0F) {
                    temperature[index] = airConData.getPoints().get(index * 4 + 2).getRoomTemp();
                } else if (airConData.getPoints().get(index * 4 + 1).getRoomTemp() != -1000.0F) {
                    temperature[index] = airConData.getPoints().get(index * 4 + 1).getRoomTemp();
                } else {
                    temperature[index] = airConData.getPoints().get(index * 4).getRoomTemp();
                }
            }
        } else {
            // 空気清浄機

            for (index = 0; index <= 25 && cleanerData.getPoints().size()/4 > index; index++) {
                // Same fallback order, applied to the air cleaner's getTemperature readings.
                if (cleanerData.getPoints().get(index * 4 + 3).getTemperature() != -1000.0F) {
                    temperature[index] = cleanerData.getPoints().get(index * 4 + 3).getTemperature();
                } else if (cleanerData.getPoints().get(index * 4 + 2).getTemperature() != -1000.0F) {
                    temperature[index] = cleanerData.getPoints().get(index * 4 + 2).getTemperature();
                } else if (cleanerData.getPoints().get(index * 4 + 1).getTemperature() != -1000.0F) {
                    temperature[index] = cleanerData.getPoints().get(index * 4 + 1).getTemperature();
                } else {
                    temperature[index] = cleanerData.getPoints().get(index * 4).getTemperature();
                }
            }
        }

        return temperature;
    }

    /**
     * 1日分の運転モード（15分刻み）を取得する。存在しないデータは-1000とする。
     *
     * @return
     */
    public int[] getModes() {
        // Air conditioners contribute each point's getPower value and air cleaners each point's
        // getStatus value, one per quarter-hour slot. The -1000 padding for missing tail slots is
        // what the segment builders treat as missing data and what the legend maps use as their
        // fallback key.
        int[] mode = new int[96];

        if ("AIR_CON".equals(appliance.deviceClass)) {
            // エアコン
            for (int i = 0; i < 96; i++) {
                if (airConData.getPoints().size() <= i) {
                    mode[i] = -1000;
                } else {
                    mode[i] = airConData.getPoints().get(i).getPower();
                }
            }

        } else {
            // 空気清浄機
            for (int i = 0; i < 96; i++) {
                if (cleanerData.getPoints().size() <= i) {
                    mode[i] = -1000;
                } else {
                    mode[i] = cleanerData.getPoints().get(i).getStatus();
                }
            }
        }
        return mode;

    }

    /**
     * 同じ運転モードが続く区間を表す。
     */
    public class Segment {
        /** 数 */
        private int count = 0;

        /** 設定 */
        private int mode = 0;

        /** 区間に付随する値 */
        private float value = 0;

        /**
         * @param mode 設定
         * @param count 数
         */
        public Segment(int mode, int count) {
            // A run of count consecutive quarter-hour slots sharing one mode. This two-argument
            // form leaves value at 0, so segments from buildSegments never differ by value.
            this.count = count;
            this.mode  = mode;
            this.value = 0;
        }

        /**
         * @param mode 設定
         * @param count 数
         * @param value 区間に付随する値
         */
        public Segment(int mode, int count, float value) {
            // In buildSegmentsWithValues, value is the humidity reading at the slot that opened
            // the run. buildAirConTable appends it to the caption for modes 3 and 4.
            this.count = count;
            this.mode  = mode;
            this.value = value;
        }

        /** カウント取得 */
        public int getCount() {
            return count;
        }

        /** 設定取得 */
        public int getMode() {
            return mode;
        }

        /** 区間に付随する値 */
        public float getValue() {
            return value;
        }

    }

    /**
     * Run-length encodes the modes in three passes: plain runs, then absorption of short missing
     * runs, then merging of neighbours that became equal. Example: eight slots of 2, two of -1000
     * and six of 2 give (2,8),(-1000,2),(2,6), then (2,10),(2,6), then (2,16). Counts always total
     * modes.length, and an empty array yields an empty list.
     */
    private ArrayList<Segment> buildSegments(int[] modes) {
        ArrayList<Segment> table = new ArrayList<>();

        // -1 marks that no run has started yet, so the first element opens a run instead of
        // closing one.
        int mode = -1;
        int sequence = 0;
        for (int i = 0; i < modes.length; i++) {
            // The last element is handled apart because the loop ends before any later change
            // could flush the open run. It closes that run if the mode changes here, then adds a
            // run that includes this element. Example: 2,2,3 gives (2,2) and then (3,1).
            if ((modes.length -1) == i ) {
                if (mode != modes[i] && mode != -1) {
                    table.add(new Segment(mode, sequence));
                    sequence = 0;
                }
                table.add(new Segment(modes[i], sequence + 1));
                break;
            }

            // On a change, the finished run is stored and the new one starts at 1. continue skips
            // the increment below so the new element is not counted twice.
            if (mode != modes[i]) {
                if (mode != -1) {
                    table.add(new Segment(mode, sequence));
                    mode = modes[i];
                    sequence = 1;
                    continue;
                }
                // Reached only for the first element: the run opens here, and the increment below
                // counts it as 1.
                mode = modes[i];
            }
            sequence++;
        }

        ArrayList<Segment> table1 = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            int count = table.get(i).getCount();
            int mode1 = table.get(i).getMode();

            // Only a missing run directly after another segment is absorbed, taking that earlier
            // segment's mode. A missing run at the very start, or one of four or more slots, is
            // kept. i is advanced so the absorbed run is not copied again.
            if (table.size() > i+1) {
                // 1時間未満の欠落データを直前の区間に吸収させる
                if (table.get(i+1).getMode() == -1000 && table.get(i+1).getCount() < 4) {
                    count += table.get(i+1).getCount();
                    i++;
                }
            }

            table1.add(new Segment(mode1, count));
        }

        ArrayList<Segment> table2 = new ArrayList<>();
        for (int i = 0; i < table1.size(); i++) {
            int count = table1.get(i).getCount();
            int mode1 = table1.get(i).getMode();

            // Absorption can leave equal modes side by side, as in (2,10),(2,6). This loop folds
            // any number of such neighbours into one segment.
            while (table1.size() > i+1 && table1.get(i).getMode() == table1.get(i+1).getMode()) {
                // 直後と同じ
                count += table1.get(i+1).getCount();
                i++;

                mode1 = table1.get(i).getMode();
            }
            table2.add(new Segment(mode1, count));
        }


        return table2;
    }
    /**
     * Same three passes as buildSegments, but in modes 3 and 4 a run also ends when the value
     * changes, compared exactly as floats. Each segment keeps the value it started with. Example:
     * modes 4,4,4,4 with values 50,50,55,55 give (4,2,50) and (4,2,55), while mode 2 with those
     * values stays one segment (2,4,50).
     */
    private ArrayList<Segment> buildSegmentsWithValues(int[] modes, float[] values) {
        ArrayList<Segment> table = new ArrayList<>();

        int mode = -1;
        float value = 0;
        int sequence = 0;
        for (int i = 0; i < modes.length; i++) {
            // The first element opens the run directly with count 1, so the -1 start value is
            // never compared as a real run.
            if (i == 0) {
                mode = modes[i];
                value  = values[i];

                sequence = 1;
            } else if (i == modes.length - 1) {
                // The final element closes the open run if its mode differs, or, in modes 3 and 4,
                // if its value differs. It then emits the last run including itself; no other
                // branch stores that last run.
                if (mode != modes[i] || ((mode == 4 || mode == 3) && value != values[i])) {
                    table.add(new Segment(mode, sequence, value));
                    mode = modes[i];
                    value  = values[i];
                    sequence = 0;
                }
                table.add(new Segment(mode, sequence + 1, value));
                break;
            } else if (mode != modes[i]) {
                table.add(new Segment(mode, sequence, value));
                mode = modes[i];
                value  = values[i];

                sequence = 1;

            } else if ((mode == 4 || mode == 3) && value != values[i]) {
                // モード3・4では値が変われば別の区間とする
                table.add(new Segment(mode, sequence, value));

                mode = modes[i];
                value  = values[i];

                sequence = 1;
            } else {
                sequence++;
            }
        }


        ArrayList<Segment> table1 = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            int count   = table.get(i).getCount();
            int mode1   = table.get(i).getMode();
            float value1 = table.get(i).getValue();

            if (table.size() > i+1) {
                // 1時間未満の欠落データを直前の区間に吸収させる
                if (table.get(i+1).getMode() == -1000 && table.get(i+1).getCount() < 4) {
                    count += table.get(i+1).getCount();
                    i++;
                }
            }

            // An absorbed missing run keeps the preceding segment's mode and value, so a short gap
            // inside a mode 3 or 4 run does not change its value.
            table1.add(new Segment(mode1, count, value1));
        }

        ArrayList<Segment> table2 = new ArrayList<>();
        for (int i = 0; i < table1.size(); i++) {
            int   count = table1.get(i).getCount();
            int   mode1 = table1.get(i).getMode();
            float value1 = table1.get(i).getValue();

            // Equal-mode neighbours merge as in buildSegments. In modes 3 and 4, merging stops at
            // the first neighbour whose value differs from the segment being built, and that
            // neighbour starts its own segment on the next iteration.
            while (table1.size() > i+1 && table1.get(i).getMode() == table1.get(i+1).getMode()) {
                // 直後と同じ
                if (((mode1 == 4 || mode1 == 3) && table1.get(i+1).getValue() != value1)) {
                    // モード3・4では値が変われば別の区間とする
                    break;
                }
                count += table1.get(i+1).getCount();
                i++;

                mode1 = table1.get(i).getMode();
            }
            table2.add(new Segment(mode1, count, value1));
        }


        return table2;
    }
    /**
     * Pairs the quarter-hour modes with the air conditioner's humidity readings. Both arrays have
     * 96 entries, which buildSegmentsWithValues reads index for index.
     */
    private List<Segment> getSegments() {
        int[] modes = getModes();
        float[] values = getRawValues();

        return buildSegmentsWithValues(modes, values);
    }


    /**
     * Returns a string resource id, not text. The device status is parsed from the appliance's raw
     * data, and its isFlagG result and level are passed with the country code to
     * AirCleanCommand.modeToStringRes for the given mode code.
     */
    private int getSettingText(String mode) {
        DeviceStatus ds = DeviceStatus.parse(appliance.getRawData());

        return AirCleanCommand.modeToStringRes(mode, ds.isFlagG(), appliance.countryCode, null, ds.getLevel());
    }

    /**
     * フラグメント単独動作に対応するためnewInstanceメソッド
     *
     * @param appliance
     * @return
     */
    public static ApplianceBarFragment newInstance(ApplianceInfo appliance,
                                                AirCleanerGraphData cleanerData, AirConGraphData airConData) {
        // The only place standalone becomes true, so only fragments built here draw anything. The
        // data object matching the device class must be set before onCreateView runs: it reads
        // only airConData for AIR_CON and only cleanerData otherwise.
        ApplianceBarFragment fragment = new ApplianceBarFragment();
        fragment.appliance = appliance;
        fragment.cleanerData = cleanerData;
        fragment.airConData = airConData;
        fragment.standalone = true;
        return fragment;
    }

    /**
     * 消費電力のグラフ表示
     * @param chart
     */
    private void bindPowerChart(BarChart chart) {

        // Turns the hourly readings into 24 bars, each the difference between hour i and hour i-1,
        // truncated to an int. Example: 120.2 at hour 1 and 130.7 at hour 2 give a bar of 10 at x
        // 2.5. If either reading is -1000, the bar is -1000, which falls below the zero axis
        // minimum set in configureAxes.
        float[] arg = getHourlyValues();

        ArrayList<BarEntry> arg1 = new ArrayList<>();
        // yMax starts at 0 and only rises, so negative differences and missing hours never affect
        // the axis range.
        int yMax = 0;
        // arg.length - 2 limits the loop to indices 0 to 23, one bar per hour of the 0 to 24 x
        // axis. The 0.5 offset centres each bar in its hour.
        for (int i = 0; i < arg.length - 2; i++) {

            // 消費計算
            if (i == 0) {
                // Hour 0 is measured against slot 25, which is filled only when at least 104
                // points exist. Otherwise slot 25 keeps 0, and the first bar equals the hour-0
                // reading itself.
                if (arg[arg.length - 1] == -1000.0F || arg[i] == -1000.0F) {
                    arg1.add(new BarEntry(0+i+0.5f, -1000.0F));
                } else {
                    int power = (int) (arg[i] - arg[arg.length - 1]);

                    arg1.add(new BarEntry(0+i+0.5f, power));
                    if(yMax < power) {
                        yMax = power;
                    }
                }
            } else {
                if (arg[i-1] == -1000.0F || arg[i] == -1000.0F) {
                    arg1.add(new BarEntry(0+i+0.5f, -1000.0F));
                } else {
                    int power = (int) (arg[i] - arg[i-1]);

                    arg1.add(new BarEntry(0+i+0.5f, power));
                    if(yMax < power) {
                        yMax = power;
                    }
                }
            }
        }

        // 消費電力の最大・単位を製品ごとに変更する
        if ("AIR_CON".equals(appliance.deviceClass)) {
            // These limits must be stored before configureAxes runs, because it reads the maximum
            // and tick step from the data object.
            applyAirConLimits(yMax);
        } else {
            applyCleanerLimits(yMax);
        }

        // The label is never shown, since hideLegend turns the legend off after this.
        BaseDataSet<BarEntry> set = new BarDataSet(arg1, "消費電力（Wh）");
        set.setColor(getResources().getColor(R.color.graph_color_1));
        set.setDrawValues(false);
        set.setFormLineWidth(1f);
        set.setHighlightEnabled(false);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(set);

        BarData data = new BarData(dataSets);

        chart.setData(data);
    }

    /**
     * レジェンドを消す
     * @param chart
     */
    private void hideLegend(BarChart chart) {
        chart.getLegend().setEnabled(false);
    }

    /**
     * 空気清浄機の場合は実際の消費電力に合わせて、範囲一覧から軸の最大値・目盛間隔を選ぶ。
     * 範囲一覧の下限以上かつ上限以下の場合、その行の最大値・目盛間隔で表示する。
     * @param yMax
     */
    private void applyCleanerLimits(int yMax) {
        // Rows are tested in order, and the first whose inclusive min-to-max range holds yMax
        // wins. The last row is never range-tested; it is applied whenever the loop reaches it.
        // Example: with three rows and yMax above the first two ranges, the third row is stored
        // even if yMax exceeds its maximum. An empty DUST_RANGES stores nothing.
        for (int i = 0; i < ApplianceGraphActivity.DUST_RANGES.length; i++) {
            if (i == ApplianceGraphActivity.DUST_RANGES.length - 1) {
                // ループの最後まで来たら無条件にその数値にする。
                cleanerData.setMaxCadr(ApplianceGraphActivity.DUST_RANGES[i][ApplianceGraphActivity.INDEX_MAX]);
                cleanerData.setPartitionCadr(ApplianceGraphActivity.DUST_RANGES[i][ApplianceGraphActivity.INDEX_VALUE]);
                return;
            }
            if (ApplianceGraphActivity.DUST_RANGES[i][ApplianceGraphActivity.INDEX_MIN] <= yMax &&
                    ApplianceGraphActivity.DUST_RANGES[i][ApplianceGraphActivity.INDEX_MAX] >= yMax) {

                cleanerData.setMaxCadr(ApplianceGraphActivity.DUST_RANGES[i][ApplianceGraphActivity.INDEX_MAX]);
                cleanerData.setPartitionCadr(ApplianceGraphActivity.DUST_RANGES[i][ApplianceGraphActivity.INDEX_VALUE]);

                return;
            }
        }
    }

    /**
     * エアコンの場合は実際の消費電力に合わせて、範囲一覧から軸の最大値・目盛間隔を選ぶ。
     * 範囲一覧の下限以上かつ上限以下の場合、その行の最大値・目盛間隔で表示する。
     * @param yMax
     */
    private void applyAirConLimits(int yMax) {
        // Same selection over ODOR_RANGES, storing the power maximum and step on airConData.
        // buildAirConTable later compares that maximum with 999 to set its margins.
        for (int i = 0; i < ApplianceGraphActivity.ODOR_RANGES.length; i++) {
            if (i == ApplianceGraphActivity.ODOR_RANGES.length - 1) {
                // ループの最後まで来たら無条件にその数値にする。
                airConData.setMaxPower(ApplianceGraphActivity.ODOR_RANGES[i][ApplianceGraphActivity.INDEX_MAX]);
                airConData.setPartitionPower(ApplianceGraphActivity.ODOR_RANGES[i][ApplianceGraphActivity.INDEX_VALUE]);
                return;
            }
            if (ApplianceGraphActivity.ODOR_RANGES[i][ApplianceGraphActivity.INDEX_MIN] <= yMax &&
                    ApplianceGraphActivity.ODOR_RANGES[i][ApplianceGraphActivity.INDEX_MAX] >= yMax) {

                airConData.setMaxPower(ApplianceGraphActivity.ODOR_RANGES[i][ApplianceGraphActivity.INDEX_MAX]);
                airConData.setPartitionPower(ApplianceGraphActivity.ODOR_RANGES[i][ApplianceGraphActivity.INDEX_VALUE]);

                return;
            }
        }
    }

    /**
     * Builds a caption row and a colour-strip row from buildSegments, without the value split used
     * for air conditioners. Each cell is count times one slot width, which is the screen width
     * less 70 dp, divided by 96. Example: 1080 px at density 3 gives (1080 - 210) / 96 = 9.06 px
     * per slot, so a 16-slot segment gets 145 px.
     */
    private void buildCleanerTable(View inflatedView) {
        // 表作成
        TextView title = ((TextView) inflatedView.findViewById(R.id.graph_title));
        title.setText(getString(R.string.graph_aircleaner_bar_title));
        TextView ylabel = (TextView) inflatedView.findViewById(R.id.label_yleft);
        ylabel.setText(getString(R.string.graph_aircleaner_bar_unit));

        // 画面幅を取得
        DisplayMetrics disp = getResources().getDisplayMetrics();

        // グラフエリアの左右マージン値 (dp)
        int graph_area_margin = 70;
        // 15分あたりの幅 (px) を計算
        float hour_dp = (disp.widthPixels - graph_area_margin * disp.density) / 96f;

        int[] modes = getModes();
        // 1日分のデータを設定毎に分解した区間リストを取得
        ArrayList<Segment> segments = buildSegments(modes);

        // One TableRow is added to each table and every cell goes into it, so the cells line up in
        // one horizontal strip.
        TableLayout table_oparate = (TableLayout)inflatedView.findViewById(R.id.table_oparate);
        TableRow tr1 = new TableRow(getContext());
        table_oparate.addView(tr1);

        TableLayout table_oparate_color = (TableLayout)inflatedView.findViewById(R.id.table_oparate_color);
        TableRow tr2 = new TableRow(getContext());
        table_oparate_color.addView(tr2);

        for (int i = 0; i < segments.size(); i++) {
            LegendItem litem;
            // Codes without a legend entry also use the -1000 entry, so any unknown code is shown
            // as missing data.
            if (cleanerLabels.containsKey(segments.get(i).getMode())) {
                litem = cleanerLabels.get(segments.get(i).getMode());
            } else {
                // データ欠落時
                litem = cleanerLabels.get(-1000);
            }

            // Each cell width is truncated to whole pixels, so the strip can fall short of the
            // full width by up to one pixel per segment.
            int count = segments.get(i).getCount();
            TextView tex1 = new TextView(getContext());
            tex1.setText(litem.getLabel());
            // セルの幅をすべてのセルの時間数(15分刻み)で占有率で換算して設定
            tex1.setWidth((int)(count * hour_dp));
            // 高さはgraph_table_heiht_size
            tex1.setHeight(getResources().getDimensionPixelSize(R.dimen.graph_table_heiht_size));
            tex1.setTextColor(litem.getColor());
            tex1.setTextSize(10);
            tr1.addView(tex1);

            TextView tex2= new TextView(getContext());
            // 背景色に凡例の色を指定。
            tex2.setBackgroundColor(litem.getColor());
            // 高さはgraph_table_heiht_color_size
            tex2.setHeight(getResources().getDimensionPixelSize(R.dimen.graph_table_heiht_color_size));
            // The strip cell repeats the caption but draws it in the same colour as its
            // background.
            tex2.setText(litem.getLabel());
            // セルの幅をすべてのセルの時間数(15分刻み)で占有率で換算して設定
            tex2.setWidth((int)(count * hour_dp));
            // テキスト色は凡例の色を指定。
            tex2.setTextColor(litem.getColor());
            tex2.setTextSize(10);
            tr2.addView(tex2);
        }
    }

    /**
     * Same two-row table as the air-cleaner version, but it also labels the x axis and splits mode
     * 3 and 4 runs by humidity through getSegments. Its slot width comes from margins that depend
     * on airConData's maximum power. applyAirConLimits sets that maximum, so this must run after
     * setupAirConChart.
     */
    private void buildAirConTable(View inflatedView) {
        // 表作成
        TextView title = ((TextView) inflatedView.findViewById(R.id.graph_title));
        title.setText(getString(R.string.graph_aircon_bar_title));
        TextView ylabel = (TextView) inflatedView.findViewById(R.id.label_yleft);
        ylabel.setText(getString(R.string.graph_aircon_bar_unit));
        TextView xlabel = (TextView) inflatedView.findViewById(R.id.label_xleft);
        xlabel.setText(getString(R.string.graph_time));

        DisplayMetrics disp = getResources().getDisplayMetrics();
        List<Segment> segments = getSegments();

        TableLayout table_oparate = (TableLayout)inflatedView.findViewById(R.id.table_oparate);
        TableRow tr1 = new TableRow(getContext());
        table_oparate.addView(tr1);

        TableLayout table_oparate_color = (TableLayout)inflatedView.findViewById(R.id.table_oparate_color);
        TableRow tr2 = new TableRow(getContext());
        table_oparate_color.addView(tr2);

        // Y軸の目盛りの値によって余白を設定する。
        // 最大の目盛りの値が3桁より大きい場合
        // ＝最大の目盛りの値が4桁以上の場合
        // 左の余白の値が34dp 右の余白の値が14dpであること
        // 表もこれにあわせてレイアウトの設定を変更する。
        int margin_left;
        int margin_right;

        // Only the wide case rewrites the margins of both tables. In the narrow case the tables
        // keep their existing margins, and 26 and 12 dp are used only for the width calculation.
        if (airConData.getMaxPower() > 999) {
            margin_left = 34;
            margin_right = 14;
            // 表の余白の値を変更。
            ViewGroup.MarginLayoutParams paramas1 = (ViewGroup.MarginLayoutParams) table_oparate.getLayoutParams();
            paramas1.setMarginStart((int)(margin_left * disp.density));
            paramas1.setMarginEnd((int)(margin_right * disp.density));
            table_oparate.setLayoutParams(paramas1);

            ViewGroup.MarginLayoutParams paramas2 = (ViewGroup.MarginLayoutParams) table_oparate_color.getLayoutParams();
            paramas2.setMarginStart((int)(margin_left * disp.density));
            paramas2.setMarginEnd((int)(margin_right * disp.density));
            table_oparate_color.setLayoutParams(paramas2);

        } else {
            // 基本3桁までの場合
            // 左の余白の値が26dp 右の余白の値が12dpであること
            margin_left = 26;
            margin_right = 12;
        }

        // 左右の余白と両側16dpずつを合わせたマージン値 (dp)
        int graph_vertical_margin = 16;

        // Example: the wide case gives 34 + 14 + 16 + 16 = 80 dp, so at 1080 px and density 3 each
        // slot is (1080 - 240) / 96 = 8.75 px. The narrow case totals 70 dp, the same figure
        // buildCleanerTable uses.
        int graph_area_margin = margin_left + margin_right + graph_vertical_margin + graph_vertical_margin;

        // 15分あたりの幅 (px) を計算
        float hour_dp = (disp.widthPixels - graph_area_margin * disp.density) / 96f;

        for (int i = 0; i < segments.size(); i++) {
            LegendItem litem;
            if (airConLabels.containsKey(segments.get(i).getMode())) {
                litem = airConLabels.get(segments.get(i).getMode());
            } else {
                litem = airConLabels.get(-1000);
            }

            int count = segments.get(i).getCount();
            String text = litem.getLabel();
            // Modes 3 and 4 append the segment's starting humidity with one decimal, for example
            // 55.0 after the caption. The colour strip keeps the plain caption.
            if (segments.get(i).getMode() == 4 || segments.get(i).getMode() == 3) {
                text += String.format("%2.1f", segments.get(i).getValue());
            }

            TextView tex1 = new TextView(getContext());
            tex1.setText(text);
            int Area_length = (int) (count * hour_dp);

            // セルの幅をすべてのセルの時間数(15分刻み)で占有率で換算して設定
            tex1.setWidth(Area_length);

            // 高さはgraph_table_heiht_size
            tex1.setHeight(getResources().getDimensionPixelSize(R.dimen.graph_table_heiht_size));

            tex1.setTextColor(litem.getColor());
            tex1.setTextSize(10);
            tr1.addView(tex1);

            TextView tex2 = new TextView(getContext());

            // 背景色に凡例の色を指定。
            tex2.setBackgroundColor(litem.getColor());

            // 高さはgraph_table_heiht_color_size
            tex2.setHeight(getResources().getDimensionPixelSize(R.dimen.graph_table_heiht_color_size));

            tex2.setText(litem.getLabel());
            tex2.setWidth((int) (count * hour_dp));

            // テキスト色は凡例の色を指定。
            tex2.setTextColor(litem.getColor());
            tex2.setTextSize(10);
            tr2.addView(tex2);
        }
    }

    /**
     * 空気清浄機グラフの描画
     *
     * @param inflatedView
     */
    private void setupCleanerChart(View inflatedView) {
        // Order matters: bindPowerChart sets the data and stores the axis limits that
        // configureAxes then reads. The 1000 ms y animation starts before invalidate requests the
        // redraw.
        BarChart chart = (BarChart) inflatedView.findViewById(R.id.bar_chart);
        setupChartBase(chart);
        bindPowerChart(chart);
        configureAxes(chart);
        hideLegend(chart);

        // Now we should have data
        // Tell the chart to render the data
        chart.animateY(1000);

        chart.invalidate();
    }

    /**
     * エアコングラフの描画
     *
     * @param inflatedView
     */
    private void setupAirConChart(View inflatedView) {
        // Same sequence as setupCleanerChart. Which limits are stored and read is chosen by device
        // class inside the called methods.
        BarChart chart = (BarChart) inflatedView.findViewById(R.id.bar_chart);
        setupChartBase(chart);
        bindPowerChart(chart);
        configureAxes(chart);
        hideLegend(chart);

        // Now we should have data
        // Tell the chart to render the data
        chart.animateY(1000);

        chart.invalidate();
    }

    /**
     * 軸の設定
     *
     * @param chart
     */
    protected void configureAxes(BarChart chart) {
        XAxis xAxis = chart.getXAxis();
        // Five forced labels over 0 to 24 fall every six hours. That range holds the 24 bars
        // placed at i + 0.5.
        xAxis.setLabelCount(5, true);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(24f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // X軸の時間表示
        xAxis.setValueFormatter(new HourAxisFormatter(this.calendar.getTimeInMillis()));

        // Maximum and tick step are the values applyAirConLimits or applyCleanerLimits stored
        // during bindPowerChart. Calling this earlier would use whatever the data objects held
        // before.
        int max = "AIR_CON".equals(appliance.deviceClass) ? airConData.getMaxPower() : cleanerData.getMaxCadr();
        int interlval = "AIR_CON".equals(appliance.deviceClass) ? airConData.getPartitionPower() : cleanerData.getPartitionCadr();

        AxisBase left = chart.getAxisLeft();
        left.setAxisMaximum(max);
        left.setAxisMinimum(0f);
        left.setGranularity(interlval);

        // 右側も同じ範囲で設定し、色を透明にする
        YAxis right = chart.getAxisRight();
        // The right axis mirrors the left range, but its labels are drawn fully transparent.
        right.setAxisMaximum(max);
        right.setAxisMinimum(0f);
        right.setGranularity(interlval);
        right.setTextColor(Color.argb(0, 0, 0, 0));
    }

    /**
     * 設定
     *
     * @param chart
     */
    protected void setupChartBase(BarChart chart) {
        // With scaling off, the chart keeps its fixed 0 to 24 hour range, matching the table cells
        // sized to the screen width below it.
        chart.getDescription().setEnabled(false);

        chart.setScaleEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

    }

}
