/*
 * Shows an energy graph screen inside a WebView that loads a bundled HTML page and draws charts by
 * calling its JavaScript functions monthGraph and yearGraph with fixed comma-separated value
 * strings. The values are chosen by device type and two locale flags. The first daily graph is
 * drawn only when three things hold: the graph size has been measured, the page has loaded, and a
 * draw is pending. Whichever of onGlobalLayout, onPageFinished or the monthly API response comes
 * last does the drawing. Two buttons switch between the daily and yearly graphs, and onResume
 * redraws the current one. API callbacks parse JSON into EnergyApi objects or raise error dialogs
 * on the main thread through handler.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.EnergyApi;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoEcoGraphActivity extends BaseDialogActivity implements ApiBase.ApiCallback {
    private static final String ECO_KEY = AppModel.PACKAGE_NAME + ".ECO";

    /**
     * 日別グラフを表示している状態です。<br>
     */
    private static int DAILY_GRAPH_MODE = 1;
    /**
     * 月別グラフを表示している状態です。<br>
     */
    private static int MONTLY_GRAPH_MODE = 2;

    /**
     * アニメーション用ディレイ(ms)です。<br>
     */
    private static int redrawDelay = 500;

    /**
     * EnergyApi
     */
    protected EnergyApi graphManager;
    /**
     * 日別電力量を保持します。<br>
     */
    protected EnergyApi.MonthlyEnergy dailyGraphData;
    /**
     * 月別電力量を保持します。<br>
     */
    protected EnergyApi.DailyEnergy monthlyFirstData;
    /**
     * Filled from the second entry of the monthly array; handleMonthlyResponse reads its sensor
     * values.
     */
    protected EnergyApi.DailyEnergy monthlySecondData;

    /**
     * グラフ表示処理に利用するハンドラです。<br>
     */
    private Handler handler = null;
    /**
     * アプライアンスです。<br>
     */
    protected ApplianceInfo appliance = null;
    /**
     * グラフの横幅です。<br>
     */
    private int gWidth = 0;
    /**
     * グラフの縦幅です。<br>
     */
    private int gHeight = 0;
    /**
     * 日別グラフの表示待ちか否かのフラグです。<br>
     */
    private boolean dailyGraphPending = false;
    /**
     * グラフサイズの算出待ちか否かのフラグです。<br>
     */
    private boolean needsLayout = false;
    /**
     * ページロード済み設定です。<br>
     */
    private boolean pageLoaded = false;
    /**
     * 現在表示している画面です。<br>
     */
    private int currentGraphMode = DAILY_GRAPH_MODE;
    /**
     * 現在表示しているアプライアンスの名前です。<br>
     */
    private String applianceName = null;
    /**
     * Set in onCreate from AppUtils.isGlobalBuild and AppUtils.isTestMode. Every branch in this
     * class tests isUSDLocale && !isDollarLocale first, then isDollarLocale, so isDollarLocale
     * wins when both are true.
     */
    private boolean isUSDLocale = false;
    private boolean isDollarLocale = false;
    /**
     * Every branch of onCreate overwrites this from the device_type extra, so a missing extra
     * makes it null. Null is not equal to "AIR_CLEANER", so the non-air-cleaner data set is then
     * shown.
     */
    private String deviceType = "AIR_CON";

    /**
     * The device_type extra put here is read in onCreate; "AIR_CLEANER" selects one data set and
     * any other value selects the other.
     */
    public static Intent createIntent(Context context, String deviceType) {
        return new Intent(context, DemoEcoGraphActivity.class).putExtra("device_type", deviceType);
    }

    /**
     * Enables exactly one of the two view buttons. Passing true (daily graph showing) disables
     * btnMonth and enables btnYear, and false does the reverse, so only the button for the other
     * graph is active.
     */
    private void setGraysButtonsEnable(boolean enable) {
        Button btnMonth = (Button) findViewById(R.id.btnMonth);
        Button btnYear = (Button) findViewById(R.id.btnYear);
        btnMonth.setEnabled(!enable);
        btnYear.setEnabled(enable);
    }

    /**
     * Parses the first entry of the "daily" array into a new object that replaces dailyGraphData.
     * A missing key or an empty array throws JSONException, which onSuccess turns into an error
     * dialog. Unlike the monthly handler, this one schedules no drawing.
     */
    private void handleDailyResponse(JSONObject root) throws JSONException {
        dailyGraphData = this.graphManager.createMonthlyEnergy();
        final JSONObject dailyRoot = root.getJSONArray("daily").getJSONObject(0);
        dailyGraphData.parse(dailyRoot);
        EnergyApi.SensorData sensor = dailyGraphData.getSensor();
        if (sensor != null) {
            double[] SensorValue = sensor.getValues();

            // The day of month (1 to 31) is used directly as an array index, so the length check
            // guards against the end of the month.
            int todayIndex = currentDay();
            if (SensorValue != null && SensorValue.length > todayIndex) {
                double todayValue = SensorValue[todayIndex];
            }
        }
    }

    // 現在の月を取得します
    private int currentMonth() {
        final Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero based, so adding 1 gives 1 for January through 12 for December;
        // the caller uses this value directly as an array index.
        return cal.get(Calendar.MONTH) + 1;
    }

    // 現在の日付を取得します
    private int currentDay() {
        final Calendar cal = Calendar.getInstance();
        // Calendar.DATE is the day of the month and starts at 1, in the device's default time
        // zone.
        return cal.get(Calendar.DATE);
    }

    /**
     * 月別の電力量を受け取ります。<br>
     *
     * @param root 月別表示データ
     */
    private void handleMonthlyResponse(JSONObject root) throws JSONException {
        // Both objects are replaced before parsing, so any earlier monthly data is dropped even if
        // the parse below throws.
        monthlyFirstData = this.graphManager.createDailyEnergy();
        monthlySecondData = this.graphManager.createDailyEnergy();
        final JSONArray monthly = root.getJSONArray("monthly");
        // Exactly two entries are required; any other count, zero included, throws and is reported
        // by onSuccess as a general error.
        if (monthly.length() != 2) {
            throw new JSONException("An illegal parameter");
        }
        final JSONObject firstRoot = monthly.getJSONObject(0);
        final JSONObject secondRoot = monthly.getJSONObject(1);
        monthlyFirstData.parse(firstRoot);
        monthlySecondData.parse(secondRoot);
        EnergyApi.SensorData sensor = monthlySecondData.getSensor();
        if (sensor != null) {
            // センサーの消費電力
            double[] SensorValue = sensor.getValues();
            int currentMonth = currentMonth();
            // 現在の月の電力量を取得
            if (SensorValue != null && SensorValue.length > currentMonth) {
                double monthValue = SensorValue[currentMonth];
            }
        }


        // Posted through handler so the WebView is used on the main thread. If the size or the
        // page is not ready, the draw is marked pending for onPageFinished or onGlobalLayout to do
        // later. Otherwise it draws now, with the animation delay.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (gWidth == 0 || gHeight == 0 || !pageLoaded) {
                    dailyGraphPending = true;
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(this.getClass(), "monthlyDataLoaded  Not prepared to show dailyGraph.");
                    }
                } else {
                    renderDailyGraphNow();
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(this.getClass(), "monthlyDataLoaded  show initial data.");
                    }
                }
            }
        });
    }

    /**
     * Builds a title followed by fixed daily values, chooses max, and calls monthGraph in the page
     * with the measured size. The values and max are chosen by deviceType and the locale flags.
     * With animate true, the call waits redrawDelay ms. The Boolean parameter is unboxed, so
     * callers must not pass null.
     */
    private void renderDailyGraph(Boolean animate) {
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(this.getClass(), "showDailyGraph");
        }
        setGraysButtonsEnable(true);
        final WebView webView = (WebView) findViewById(R.id.eco_graph_webView);
        final double max;

        // Only the air-cleaner branches for isUSDLocale-only and for isDollarLocale replace this
        // default title; the third air-cleaner branch keeps it.
        StringBuilder stringBuilderAryDay = new StringBuilder(getString(R.string.eco_graph_monthly_graph_title_9));


        // There are six fixed data sets: device type picks the outer branch and the locale flags
        // pick the inner one. Each appended string starts with a comma so the title becomes its
        // first field. max is passed alongside the string to the page.
        if ("AIR_CLEANER".equals(deviceType)) {
            if (isUSDLocale && !isDollarLocale) {
                stringBuilderAryDay = new StringBuilder(getString(R.string.eco_graph_monthly_graph_title_11));
                stringBuilderAryDay.append(",0.0684,0.076,0.0608,0.0646,0.0798,0.0494,0.057,0.0646,0.076,0.0836,0.0798,0.0304,0.0,0.0,0.0456,0.0684,0.076,0.076,0.057,0.0646,0.0722,0.0532,0.076,0.0798,0.0684,0.0722,0.0,0.0,0.0,0.0,0.0");
                max = 0.3;

            } else if (isDollarLocale) {

                stringBuilderAryDay = new StringBuilder(getString(R.string.eco_graph_monthly_graph_title_11));
                stringBuilderAryDay.append(",4,5,6,5,7,6,6,16,7,6,7,5,6,5,6,5,5,8,7,5,5,5,6,6,7,7,7,8,6,5,5");
                max = 50.0;
            } else {
                stringBuilderAryDay.append(",4.0,5.0,6.0,5.0,7.0,6.0,6.0,16.0,7.0,6.0,7.0,5.0,6.0,5.0,6.0,5.0,5.0,8.0,7.0,5.0,5.0,5.0,6.0,6.0,7.0,7.0,7.0,8.0,6.0,5.0,5.0");
                max = 90.0;
            }
        } else {
            if (isUSDLocale && !isDollarLocale) {
                stringBuilderAryDay.append(",0.48,0.42,0.45,0.36,0.42,0.72,0.78,0.42,0.48,0.45,0.48,0.48,0.78,0.90,0.48,0.42,0.18,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0");
                max = 1.0;

            } else if (isDollarLocale) {

                stringBuilderAryDay.append(",14,13,16,8,26,21,17,13,15,13,10,35,27,18,18,17,16,17,21,25,12,16,17,19,15,8,5,17,14,15,15");
                max = 100.0;
            } else {

                stringBuilderAryDay.append(",52.0,54.0,48.0,24.0,78.0,70.0,51.0,38.0,46.0,40.0,32.0,116.0,73.0,54.0,57.0,51.0,49.0,51.0,65.0,76.0,35.0,49.0,51.0,57.0,46.0,24.0,16.0,51.0,41.0,46.0,46.0");
                max = 180.0;
            }
        }

        String horizontalUnit = getString(R.string.eco_graph_horizontal_unit);
        String localMonthUnit = "$";
        // isjapan is "true" only in the isUSDLocale-without-isDollarLocale case. It is put into
        // the script unquoted, so the page receives a JavaScript boolean literal.
        String isjapan = "false";
        if (isUSDLocale && !isDollarLocale) {
            localMonthUnit = getString(R.string.unit_usdoller);
            isjapan = "true";
        } else if (isDollarLocale) {
            localMonthUnit = "$";
        } else {
            localMonthUnit = getString(R.string.unit_yen);
            isjapan = "false";
        }

        final String aryDayString = stringBuilderAryDay.toString();
        // For example, with gWidth 360, gHeight 200 and the default branch, this becomes
        // javascript:monthGraph(360,200,'<title>,52.0,...',180.0,'<yen unit>','<unit>',false); and
        // the string arguments are wrapped in single quotes.
        final String url = "javascript:" + "monthGraph(" + gWidth + "," + gHeight + ",'" + aryDayString + "'," + max + ",'" + localMonthUnit + "','" + horizontalUnit + "'," + isjapan + ");";
        if (animate) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            }, redrawDelay);
        } else {
            webView.loadUrl(url);
        }

        // Set even when the draw itself is still waiting in the delayed Runnable.
        currentGraphMode = DAILY_GRAPH_MODE;
    }

    /**
     * Used only by the deferred first-draw paths (the monthly response, onPageFinished and
     * onGlobalLayout), which always take the delayed, animated route.
     */
    private void renderDailyGraphNow() {
        renderDailyGraph(true);
    }

    /**
     * Builds a last-year string and a this-year string, each a label followed by fixed values, and
     * picks max using the same device and locale branches as the daily graph. It then calls
     * yearGraph with the size and a month list. Unlike the daily graph, this call is never
     * delayed.
     */
    private void renderMonthlyGraph() {
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(this.getClass(), "showMonthlyGraph");
        }
        setGraysButtonsEnable(false);
        final WebView webView = (WebView) findViewById(R.id.eco_graph_webView);
        final double max;
        final String lastYearLabel = getString(R.string.last_year);
        final StringBuilder aryPMYearStringBuilder = new StringBuilder(lastYearLabel);
        final String thisYearLabel = getString(R.string.this_year);
        final StringBuilder aryThisYearStringBuilder = new StringBuilder(thisYearLabel);

        if ("AIR_CLEANER".equals(deviceType)) {
            if (isUSDLocale && !isDollarLocale) {

                aryPMYearStringBuilder.append(",1.60,1.70,1.60,1.70,2.00,1.30,1.90,1.60,3.20,2.80,1.50,0.0");
                aryThisYearStringBuilder.append(",1.60,1.80,1.50,1.70,1.90,1.40,1.90,1.60,3.10,2.80,1.60,0.0");
                max = 6.0;
            } else if (isDollarLocale) {
                aryPMYearStringBuilder.append(",96,104,70,71,50,103,69,99,85,83,46,118");
                aryThisYearStringBuilder.append(",83,93,69,66,55,42,69,64,74,70,61,0");
                max = 600.0;
            } else {

                aryPMYearStringBuilder.append(",298.0,312.0,210.0,211.0,150.0,311.0,208.0,288.0,195.0,190.0,197.0,349.0");
                aryThisYearStringBuilder.append(",250.0,278.0,207.0,198.0,167.0,125.0,208.0,194.0,0.0,0.0,0.0,0.0");
                max = 900.0;
            }

        } else {
            if (isUSDLocale && !isDollarLocale) {
                aryPMYearStringBuilder.append(",10.50,11.00,13.00,16.00,16.00,15.00,15.00,12.00,12.00,10.00,11.50,11.00");
                aryThisYearStringBuilder.append(",11.00,12.00,14.00,15.00,17.00,14.50,13.00,12.00,8.70,0.0,0.0,0.0");
                max = 30.0;

            } else if (isDollarLocale) {

                final String lastYearDefaultString = lastYearLabel + ",1465.0,1275.0,380.0,58.0,42.0,17.0,1096.0,1380.0,1250.0,110.0,643.0,980.0";

                final String thisYearDefaultString = thisYearLabel + ",1260.0,1180.0,470.0,45.0,38.0,40.0,1176.0,1587.0,0.0,0.0,0.0,0.0";
                aryPMYearStringBuilder.append(",555,425,123,19,14,5,365,463,417,39,214,326");
                aryThisYearStringBuilder.append(",420,393,163,15,12,13,392,529,410,152,168,0");
                max = 1200.0;
            } else {
                aryPMYearStringBuilder.append(",1465.0,1275.0,380.0,58.0,42.0,17.0,1096.0,1380.0,1250.0,110.0,643.0,980.0");
                aryThisYearStringBuilder.append(",1260.0,1180.0,470.0,45.0,38.0,40.0,1176.0,1587.0,0.0,0.0,0.0,0.0");
                max = 1800.0;
            }
        }

        // The month names are joined into a string that starts with a comma; for example,
        // {"A","B"} gives ",A,B".
        final String[] months = getResources().getStringArray(R.array.list_eco_graph_months);
        String horizontalUnitString = "";
        for (int i = 0; i < months.length; i++) {
            horizontalUnitString = horizontalUnitString + "," + months[i];
        }

        String localMonthUnit = "$";
        if (isUSDLocale && !isDollarLocale) {
            localMonthUnit = getString(R.string.unit_usdoller);
        } else if (isDollarLocale) {
            localMonthUnit = "$";
        } else {
            localMonthUnit = getString(R.string.unit_yen);
        }

        final String arylastYearString = aryPMYearStringBuilder.toString();
        final String aryThisYearString = aryThisYearStringBuilder.toString();
        // Both series and the month list are single-quoted arguments; unlike monthGraph, this call
        // passes no isjapan argument.
        final String url = "javascript:" + "yearGraph(" + gWidth + "," + gHeight + ",'" + arylastYearString + "','" + aryThisYearString + "'," + max + ",'" + localMonthUnit + "','" + horizontalUnitString + "');";

        // The mode is recorded before loadUrl, and setGraysButtonsEnable(false) above has already
        // made btnMonth the active button.
        currentGraphMode = MONTLY_GRAPH_MODE;

        webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onError(final String command, final int errorCode, final String exceptionName) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(this.getClass(), String.format("【ERROR】 %d:%s", errorCode, exceptionName));
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                DemoEcoGraphActivity.this.showError(command, errorCode, exceptionName);
            }
        });
    }

    @Override
    public void onSuccess(final String command, JSONObject root) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), "onComplete");
        }
        try {
            if (command.equals("daily")) {
                // 今日
                handleDailyResponse(root);
            } else if (command.equals("monthly")) {
                // 今年
                handleMonthlyResponse(root);
            } else {
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(this.getClass(), "Not support command:" + command);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    dismissProgress();
                    DemoEcoGraphActivity.this.showError(command, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eco_graph);
        handler = new Handler();
        // The two flags are read once here and steer every data, unit and price choice on this
        // screen.
        isUSDLocale = AppUtils.isGlobalBuild();
        isDollarLocale = AppUtils.isTestMode();

        final Intent intent = getIntent();
        // After recreation, the appliance and its name come from the saved bundle. On first start,
        // only the name is read, from the appliance_name extra, and appliance stays null.
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            applianceName = savedInstanceState.getString("APPLIANCE_NAME");
        } else {
            applianceName = intent.getStringExtra("appliance_name");
        }

        // Toolbar
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_demo_ecograph);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final TextView explanation = (TextView) findViewById(R.id.explanation);
        final TextView todayPrice = (TextView) findViewById(R.id.todayPrice);
        final TextView monthPrice = (TextView) findViewById(R.id.thisMonthPrice);

        // The price texts are fixed per locale flags and device type; only the first two branches
        // also set the explanation text.
        if (isUSDLocale && !isDollarLocale) {
            deviceType = intent.getStringExtra("device_type");
            explanation.setText(getResources().getString(R.string.ls_electric_price_difficult_message));
            String todayText;
            if ("AIR_CLEANER".equals(deviceType)) {
                todayText = "0.07";
            } else {
                todayText = "0.18";
            }
            todayPrice.setText(getString(R.string.unit_usdoller).concat(" ").concat(todayText));
            String monthText;
            if ("AIR_CLEANER".equals(deviceType)) {
                monthText = "1.60";
            } else {
                monthText = "8.70";
            }


            monthPrice.setText(getString(R.string.unit_usdoller).concat(" ").concat(monthText));
        } else if (isDollarLocale) {
            deviceType = intent.getStringExtra("device_type");
            explanation.setText(getResources().getString(R.string.ls_electric_price_difficult_message));
            String todayText;
            if ("AIR_CLEANER".equals(deviceType)) {
                todayText = "2";
            } else {
                todayText = "5";
            }
            todayPrice.setText("$".concat(" ").concat(todayText));

            String monthText;
            if ("AIR_CLEANER".equals(deviceType)) {
                monthText = "48";
            } else {
                monthText = "265";
            }

            monthPrice.setText("$".concat(" ").concat(monthText));
        } else {
            deviceType = intent.getStringExtra("device_type");
            if ("AIR_CLEANER".equals(deviceType)) {
                ((TextView) findViewById(R.id.todayPrice)).setText("3" + getString(R.string.yen));
                ((TextView) findViewById(R.id.thisMonthPrice)).setText("187" + getString(R.string.yen));
            } else {
                ((TextView) findViewById(R.id.todayPrice)).setText("0" + getString(R.string.yen));
                ((TextView) findViewById(R.id.thisMonthPrice)).setText("13" + getString(R.string.yen));
            }
        }

        final WebView webView = (WebView) findViewById(R.id.eco_graph_webView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // SC-04Eの場合HWレイヤを無効化
        if (Build.MODEL.equals("SC-04E")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // Arms the one-time measurement done by the global layout listener below.
        needsLayout = true;

        // Consumes every long click, so the WebView's own long-press handling does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // Consuming move events keeps the page from scrolling or panning under a drag; down, up
        // and other actions still reach the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onPageFinished");
                }
                pageLoaded = true;
                if (!dailyGraphPending || gHeight == 0 || gWidth == 0) {
                    return;
                }
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onPageFinished  show graph first.");
                }
                dailyGraphPending = false;
                renderDailyGraphNow();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // JavaScript must be enabled because both graph calls are javascript: URLs run in this
        // page.
        webSettings.setJavaScriptEnabled(true);

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onGlobalLayout");
                }
                if (!needsLayout) {
                    return;
                }
                needsLayout = false;
                final WebView webView = (WebView) findViewById(R.id.eco_graph_webView);
                float scale = webView.getResources().getDisplayMetrics().density;
                // Converts pixels to density-independent units, rounding to nearest: 1080 px at
                // density 3.0 gives (int)(360 + 0.5) = 360.
                gWidth = (int) ((webView.getWidth() / scale) + 0.5F);
                gHeight = (int) ((webView.getHeight() / scale) + 0.5F);
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onGlobalLayout  WebView width:" + webView.getWidth() + ", WebView height:" + webView.getHeight());
                }
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onGlobalLayout  Graph width:" + gWidth + ", Graph height:" + gHeight);
                }
                // Rounds both sizes down to a multiple of 5; for example, 363 gives a remainder of
                // 3 and becomes 360.
                int wMod = gWidth % 5;
                int hMod = gHeight % 5;
                gWidth = gWidth - wMod;
                gHeight = gHeight - hMod;

                ViewGroup.LayoutParams params = webView.getLayoutParams();
                // Converts back to pixels from the rounded size minus half a unit; for example,
                // (360 - 0.5) * 3.0 = 1078.5, truncated to 1078 px.
                params.width = (int) ((gWidth - 0.5F) * scale);
                params.height = (int) ((gHeight - 0.5F) * scale);
                webView.setLayoutParams(params);

                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onGlobalLayout resize  WebView width:" + webView.getWidth() + ", WebView height:" + webView.getHeight());
                }
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(this.getClass(), "onGlobalLayout resize  Graph width:" + gWidth + ", Graph height:" + gHeight);
                }

                // If the page finished loading before layout, the size was the last missing
                // condition, so the pending first graph is drawn here.
                if (dailyGraphPending && pageLoaded) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(this.getClass(), "onGlobalLayout  show graph first.");
                    }
                    dailyGraphPending = false;
                    renderDailyGraphNow();
                }
            }
        });

        // WebViewでecoGraph.htmlをロードする
        dailyGraphPending = true;

        // The pending flag set just above means whichever of onPageFinished or onGlobalLayout
        // finds both conditions met draws the first graph.
        webView.loadUrl("file:///android_asset/ecoGraph.html");
        Button btnMonth = (Button) findViewById(R.id.btnMonth);
        // Switches on ACTION_DOWN rather than on click, as soon as a finger lands, and consumes
        // that event; the daily redraw here is not delayed.
        btnMonth.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    renderDailyGraph(false);
                    return true;
                } else {
                    return false;
                }
            }
        });

        Button btnYear = (Button) findViewById(R.id.btnYear);
        // Same ACTION_DOWN pattern as btnMonth, drawing the yearly graph instead.
        btnYear.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    renderMonthlyGraph();
                    return true;
                } else {
                    return false;
                }
            }
        });
        Button btnInputElectricityRate = (Button) findViewById(R.id.btnInputElectricityRate);
        // This button only shows a toast saying it cannot be used, and only when isBusy() returns
        // false.
        btnInputElectricityRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy()) {
                    Toast.makeText(DemoEcoGraphActivity.this, DemoEcoGraphActivity.this.getString(R.string.demo_cannot_use_button), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
        final WebView webView2 = (WebView) findViewById(R.id.eco_graph_webView);
        LinearLayout webViewParent = (LinearLayout) findViewById(R.id.webViewParent);

        if (webViewParent != null) {
            webViewParent.removeView(webView2);
        }
        if (webView2 != null) {
            webView2.stopLoading();
            webView2.setWebViewClient(null);
            webView2.clearCache(false);
            webView2.destroyDrawingCache();
            webView2.destroy();
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(this.getClass(), "onDestroy  webview is destroy!");
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        isRedirectingToSplash();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), ">> onRestoreInstanceState <<");
        }
        savedInstanceState.remove("android:savedDialogs");
        super.onRestoreInstanceState(savedInstanceState);
        appliance = savedInstanceState.getParcelable("APPLIANCE");
        applianceName = savedInstanceState.getString("APPLIANCE_NAME");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentGraphMode == DAILY_GRAPH_MODE) {
            renderDailyGraph(false);
        } else if (currentGraphMode == MONTLY_GRAPH_MODE) {
            renderMonthlyGraph();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        outState.putParcelable("APPLIANCE", appliance);
        outState.putString("APPLIANCE_NAME", applianceName);
    }

    /**
     * With status -1, errorString (which must not be null) selects network, timeout, relogin or
     * system text; any other status shows the system text and logs the code. The relogin branch
     * sets isInitialized. When the user answers, a true isInitialized is cleared and leads to the
     * appliance list; otherwise this screen finishes.
     */
    protected void showError(String command, int statusCode, String errorString) {
        String message;
        if (statusCode == -1) {
            if (errorString.equals(ResultCodes.ERROR_NETWORK)) {
                message = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(this.getClass(), getString(R.string.error_cloud));
                }
            } else if (errorString.equals(ResultCodes.ERROR_TIMEOUT)) {
                message = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(this.getClass(), getString(R.string.error_timeout));
                }
            } else if (errorString.equals(ResultCodes.ERROR_RELOGIN)) {
                message = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(this.getClass(), getString(R.string.error_relogin));
                }
                isInitialized = true;
            } else {
                message = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(this.getClass(), getString(R.string.error_system));
                }
            }
        } else {
            message = getString(R.string.error_system);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(this.getClass(), getString(R.string.error_system) + "  getErrorCode:" + statusCode);
            }
        }
        MessageListener listener = new MessageListener() {

            @Override
            public void onResult(int result) {
                if (isInitialized) {
                    isInitialized = false;
                    ActivityNavigator.getInstance().toApplianceListMode(DemoEcoGraphActivity.this.asBaseDialogActivity());
                } else {
                    DemoEcoGraphActivity.this.finish();
                }
            }
        };
        showMessage(message, listener);
    }
}
