/*
 * Shows one appliance's energy figures as graphs drawn by JavaScript inside a WebView that loads a
 * bundled HTML page, with today's and this month's amounts in text views beside them. onCreate
 * picks the per-country scales, rounding limits and number formats, and sets up the WebView.
 * onPostCreate then requests the daily series, and a successful daily reply triggers the monthly
 * request. The graph is first drawn only once three things are ready: the monthly data, the
 * measured graph size from the first layout pass, and the finished page load. Whichever of these
 * arrives last clears showPending and calls updatePriceViews.
 */
package jp.co.welrirel.hms.smartlink.activity;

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

import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.EnergyApi;
import jp.co.welrirel.hms.smartlink.api.EnergyApi.DailyEnergy;
import jp.co.welrirel.hms.smartlink.api.EnergyApi.MonthlyEnergy;
import jp.co.welrirel.hms.smartlink.api.EnergyApi.SensorData;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcoGraphActivity extends BaseDialogActivity implements ApiBase.ApiCallback {
	/**
	 * エコグラフ画面起動用のIntentアクション
	 */
	public static final String ACTION_ECO = AppModel.PACKAGE_NAME + ".ECO";

	/**
	 * Candidate upper bounds for the graph's vertical axis, in ascending order. The scale-limit
	 * methods return the first entry at or above the data maximum, so each array must stay sorted.
	 * The last entry also becomes the rounding limit in onCreate: index 5 for the default arrays
	 * and index 3 for the four-entry country arrays.
	 */
	private static final double[] DEFAULT_DAILY_SCALE = {
		  15,  100,  200,  250,  500, 1000,
	};
	private static final double[] DEFAULT_MONTHLY_SCALE = {
		 300, 1000, 2000, 5000, 7500,10000
	};

	private static final double[] TH_DAILY_SCALE = {
		  10,  20,  150, 300,
	};
	private static final double[] TH_MONTHLY_SCALE = {
		 200, 400, 5000, 10000,
	};

	private static final double []MY_DAILY_SCALE = {
		  1,  2,  10,  20,
	};
	private static final double []MY_MONTHLY_SCALE = {
		 10,  20, 250, 500,
	};

	private static final double []VN_DAILY_SCALE = {
			  4,  8,  65, 130,
	};
	private static final double []VN_MONTHLY_SCALE = {
			 100,  200, 2000, 4000,
	};

	private static final double []PH_DAILY_SCALE = {
			  25,  50,  400, 750,
	};
	private static final double []PH_MONTHLY_SCALE = {
			 450, 900, 13000, 25000,
	};

	private static final double []ID_DAILY_SCALE = {
			  4,  7,  60, 110,
	};
	private static final double []ID_MONTHLY_SCALE = {
			 80,  150, 1800, 3500,
	};

	private static final double []SG_DAILY_SCALE = {
			  1,  2,  10, 20,
	};
	private static final double []SG_MONTHLY_SCALE = {
			 15,  30, 300, 600,
	};

	private static final double []IN_DAILY_SCALE = {
			  10,  20,  150, 250,
	};
	private static final double []IN_MONTHLY_SCALE = {
			 150,  300, 4000, 7500,
	};

	private static final double []BD_DAILY_SCALE = {
			  25,  50,  400, 750,
	};
	private static final double []BD_MONTHLY_SCALE = {
			 450, 900, 13000, 25000,
	};

	private static final double []TW_DAILY_SCALE = {
			  50,  150,  300, 600,
	};
	private static final double []TW_MONTHLY_SCALE = {
			 600, 1800, 3600, 7200,
	};

	private static final double []EG_DAILY_SCALE = {
			  5,  10,  50, 100,
	};
	private static final double []EG_MONTHLY_SCALE = {
			 50,  100, 1300, 2500,
	};

	/**
	 * View state values kept in viewMode; onResume redraws according to them.
	 */
	private static int MODE_NONE = 0;
	private static int MODE_MONTHLY = 1;
	private static int MODE_YEARLY = 2;

	/**
	 * Delay before the JavaScript redraw call when showDailyGraph is asked to redraw.
	 */
	private static int REDRAW_DELAY_MS = 500;

	/**
	 * Set in onCreate so that only the first onGlobalLayout callback measures and resizes the
	 * WebView; later layout passes return early.
	 */
	private boolean layoutPending = false;

	/**
	 * Graph size in density-independent units, rounded and then trimmed to a multiple of 5 in
	 * onGlobalLayout. Zero means layout has not been measured yet, which blocks the first draw.
	 */
	private int graphWidth = 0;
	private int graphHeight = 0;

	private String applianceName = null;

	/**
	 * Created in onCreate on the thread running it, so runnables posted from API callbacks touch
	 * views on that thread.
	 */
	private Handler handler = null;

	protected ApplianceInfo appliance = null;
	protected EnergyApi dataSource;

	//集計済み情報
	private double todayPrice = 0;
	/**
	 * todayPrice and monthPrice are picked out of the parsed series by today's day and the current
	 * month. They stay 0 when the series is too short.
	 */
	private double monthPrice = 0;

	//データ取得後、グラフ表示待ちか否か
	private boolean showPending = false;

	/**
	 * Set by parseDailyData, and read by showDailyGraph and findDailyScaleLimit.
	 */
	protected EnergyApi.MonthlyEnergy monthlyEnergy;
	protected EnergyApi.DailyEnergy lastYearData;
	protected EnergyApi.DailyEnergy thisYearData;

	/**
	 * Set by onPageFinished; the graph is not drawn before the page's JavaScript functions exist.
	 */
	private boolean pageLoaded = false;

	/**
	 * Starts as MODE_NONE, so onResume draws nothing before the first graph has been shown.
	 */
	private int viewMode = MODE_NONE;

	/**
	 * True for the global build, decided once in onCreate. It switches labels to currency codes
	 * and selects the per-country tables.
	 */
	private boolean isRegionalPricing = false;

	/**
	 * For each graph, a limit and the value that roundPrice substitutes for any point above it.
	 * The limits are compared by exact equality against the max argument, so they must differ from
	 * priceCap.
	 */
	private double roundLowLimit;
	private double roundLowValue;
	private double[] dailyScale;
	private double roundHighLimit;
	private double roundHighValue;
	private double[] monthlyScale;
	private String unitLabel;

	private String numberPattern;
	private String displayPattern;
	/**
	 * Ceiling used by roundPrice for the text amounts. Above it the shown amount becomes this cap,
	 * unless the cap equals one of the round limits.
	 */
	private double priceCap = 10000000;
	/**
	 * Prefixed to the amounts in regional builds. The non-regional branch uses unitLabel instead.
	 */
	private String currencyUnit = "円";

	/**
	 * Draws the current month's daily series by calling monthGraph in the page. It builds a title
	 * from the month, followed by each daily value after index 0, divided by getUnitDivisor and
	 * clamped by roundPrice against roundLowLimit. The axis top comes from findDailyScaleLimit,
	 * and the unit label comes from the country code or kWh. With isReDrawing true, the call is
	 * posted after REDRAW_DELAY_MS and the progress dialog is dismissed then. Otherwise it loads
	 * at once. Either way it sets viewMode to MODE_MONTHLY. It returns silently if the WebView,
	 * the data or its date is missing.
	 */
	private void showDailyGraph(Boolean isReDrawing) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(getClass(), "showDailyGraph");
		}
		setPeriodButtons(true);
		final WebView wv = (WebView)findViewById(R.id.eco_graph_webView);
		if((wv == null)||(monthlyEnergy == null)) return;

		String yearMonth = monthlyEnergy.getDate();
		if(yearMonth == null)return;

		// The date is in yyyyMM form, so substring(4) yields the month digits. For example, "03"
		// parses to 3 and selects monthsArray[2].
		int month = Integer.parseInt(yearMonth.substring(4));
		String[] monthsArray = getResources().getStringArray(R.array.list_eco_graph_title_months);
		String monthStr = "";
		// The month title is left empty when the resource array has fewer entries than the month
		// number.
		if(month <= monthsArray.length){
			monthStr = monthsArray[month-1];
		}

		double devide = getUnitDivisor();
		SensorData sensorData = monthlyEnergy.getSensor();
		if(sensorData != null){
			double[] values = sensorData.getValues();
			int size = values.length;
			// Starts at 1 and skips index 0. parseDailyData reads values[dayOfMonth], so index n
			// is day n of the month.
			for(int i=1; i<size; i++){
				monthStr += getString(R.string.delimit_array)+ roundPrice(values[i]/devide,roundLowLimit);
			}
		}

		// The divided maximum decides the axis top. For example, under ID the divisor is 1000, so
		// a peak of 45000 becomes 45, and ID_DAILY_SCALE {4,7,60,110} yields 60.
		double scale = findDailyScaleLimit(monthlyEnergy,dailyScale,devide);
		String furtherUnit = getString(R.string.eco_graph_horizontal_unit);
		String graphUnit = "";
		if(isRegionalPricing){
			switch(appliance.countryCode){
				case "SG":
					graphUnit = "SGD";
					break;
				case "PH":
					graphUnit = "PHP";
					break;
				case "TH":
					graphUnit = "THB";
					break;
				case "MY":
					graphUnit = "MYR";
					break;
				case "ID":
					graphUnit = "kIDR";
					break;
				case "VN":
					graphUnit = "kVND";
					break;
				case "IN":
					graphUnit = "INR";
					break;
				case "BD":
					graphUnit = "BDT";
					break;
				case "TW":
					graphUnit = "$";
					break;
				case "EG":
					graphUnit = "EGP";
					break;
				default:
			}
		}
		else{
			graphUnit = getString(R.string.unit_kWh);
		}
		// The series string is embedded between single quotes in a javascript: URL, so the label
		// strings and delimiter must not contain a single quote.
		String updateMonthly = "javascript:monthGraph(" + graphWidth + "," + graphHeight + ",'" + monthStr +"',"+ scale + ",'" + graphUnit + "','" + furtherUnit + "'," + String.valueOf(isRegionalPricing) + ");";
		// The delayed path is the one used by updatePriceViews. It also ends the progress shown by
		// requestEcoGraphData once the first graph is drawn.
		if(isReDrawing){
			handler.postDelayed(new Runnable(){
				@Override public void run(){
					wv.loadUrl(updateMonthly);
					dismissProgress();
				}
			}, REDRAW_DELAY_MS); //REDRAW_DELAY_MS ミリ秒遅延して描画
		}else{
			wv.loadUrl(updateMonthly);
		}
		viewMode = MODE_MONTHLY;
	}

	/**
	 * 表示文字列を更新する
	 */
	private void updatePriceViews() {
		// Draws the daily graph with the redraw delay, then fills the two amount text views. For
		// example, under SG the pattern "#,###.##" turns 1234.567 into "SGD 1,234.57". The default
		// branch appends unitLabel instead, giving "1,235" followed by the kWh label.
		showDailyGraph(true);
		//金額を表示
		DecimalFormat formatter = new DecimalFormat(displayPattern);
		TextView todayPriceText = (TextView) findViewById(R.id.todayPrice);
		TextView thisMonthPriceText = (TextView) findViewById(R.id.thisMonthPrice);
		// Both amounts are clamped against priceCap. Because priceCap differs from both round
		// limits, a value above it becomes exactly priceCap.
		double roundTodayPrice = roundPrice(todayPrice,priceCap);
		double roundMonthPrice = roundPrice(monthPrice,priceCap);

		// Regional builds put the currency code before the number; otherwise the kWh label follows
		// it.
		if(isRegionalPricing){
			todayPriceText.setText(currencyUnit + " " + formatter.format(roundTodayPrice));
			thisMonthPriceText.setText(currencyUnit + " " + formatter.format(roundMonthPrice));
		}else{
			todayPriceText.setText(formatter.format(roundTodayPrice) + unitLabel);
			thisMonthPriceText.setText(formatter.format(roundMonthPrice) + unitLabel);
		}
	}
	private void showMonthlyGraph(){
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(getClass(), "showMonthlyGraph");
		}
		// Passing false disables the year button and enables the month button, marking yearly as
		// the current view.
		setPeriodButtons(false);
		WebView wv = (WebView)findViewById(R.id.eco_graph_webView);
		// Draws nothing unless both yearly series have been parsed, that is, until a monthly reply
		// succeeded.
		if ((wv != null) && (lastYearData != null) && (thisYearData != null)) {
			double devide = getUnitDivisor();
			String lastYearStr = buildYearSeries(lastYearData, getString(R.string.last_year),devide);
			// The axis top is the larger of the two years' scale picks. For example, default picks
			// of 2000 for last year and 5000 for this year give 5000, so both series fit.
			double scale = findMonthlyScaleLimit(lastYearData, monthlyScale,devide);//最高値で値数決定

			String yearStr = buildYearSeries(thisYearData, getString(R.string.this_year),devide);

			// Both series share the same axis limit, so the larger of the two wins.
			double tmp = findMonthlyScaleLimit(thisYearData, monthlyScale,devide);
			if (scale < tmp) {
				scale = tmp;
			}

			String[] months = getResources().getStringArray(R.array.list_eco_graph_months);
			String monthStr = "";
		 	// Each month label gets a leading comma, so the string starts with ",". The page
		 	// receives it as the category list.
		 	for(int i =0 ;i< months.length;i++){
				monthStr += "," + months[i];
		 	}
			String furtherUnit = "";
			if(isRegionalPricing){
				switch(appliance.countryCode){
					case "SG":
						furtherUnit = "SGD";
						break;
					case "PH":
						furtherUnit = "PHP";
						break;
					case "TH":
						furtherUnit = "THB";
						break;
					case "MY":
						furtherUnit = "MYR";
						break;
					case "ID":
						furtherUnit = "kIDR";
						break;
					case "VN":
						furtherUnit = "kVND";
						break;
					case "IN":
						furtherUnit = "INR";
						break;
					case "BD":
						furtherUnit = "BDT";
						break;
					case "TW":
						furtherUnit = "$";
						break;
					case "EG":
						furtherUnit = "EGP";
						break;
					default:
				}
			}
			else{
				furtherUnit = getString(R.string.unit_kWh);
			}
			// Arguments passed to yearGraph, in order: the size, both titled series, the axis top,
			// the unit, and the month labels. viewMode is set before the load.
			final String updateYearly = "javascript:yearGraph(" + graphWidth + "," + graphHeight + ",'" +
                                              lastYearStr + "','" + yearStr + "'," + scale + ",'" + furtherUnit +
                                              "','" + monthStr + "');";
			viewMode = MODE_YEARLY;
			wv.loadUrl(updateYearly);
		}
	}

	/**
	 * エコグラフ画面起動用のIntentを設定する<br />
	 *
	 * @param i 設定対象のIntent
	 * @param appliance 対象機器
	 * @param applianceName 機器名
	 * @return 設定済みのIntent
	 */
	public static Intent buildEcoIntent(Intent i, ApplianceInfo appliance, String applianceName) {

		// The receiving onCreate reads these two extras back under the same keys when there is no
		// saved state.
		i.setAction(ACTION_ECO);
		i.putExtra("appliance_id", appliance.getKey());
		i.putExtra("appliance_name", applianceName);
		return i;
	}
	 /**
	  * 期間選択ボタンの表示設定
	  *
	  * @param enableMonth
	 */
	private void setPeriodButtons(boolean enableMonth){
		Button btnMonth = (Button) findViewById(R.id.btnMonth);
		Button btnYear = (Button) findViewById(R.id.btnYear);
		// The button for the graph being shown is disabled, and the other one enabled.
		btnMonth.setEnabled(!enableMonth);
		btnYear.setEnabled(enableMonth);
	}

	/**
	 * 日毎データのレスポンス解析処理<br />
	 * 日毎データの解析結果をmonthlyEnergyに格納する。<br />
	 * 月毎データ要求を発行する。<br />
	 *
	 * @param data 日毎データ
	 * @throws JSONException
	 */
	private void parseDailyData(final JSONObject data) throws JSONException {
		// Replaces monthlyEnergy from the first element of the "daily" array; an empty array
		// throws JSONException, which onSuccess turns into a general error. It then starts the
		// second request, for the two-year monthly series covered by getYearRange, with this
		// activity as callback again.
		monthlyEnergy = dataSource.createMonthlyEnergy();
		//daily配列
		JSONArray days = data.getJSONArray("daily");
		// Only the first element is used.
		JSONObject day = days.getJSONObject(0);

		monthlyEnergy.parse(day);

		//本日の金額を取得
		SensorData sensorData = monthlyEnergy.getSensor();
		if(sensorData != null){
			double[] values = sensorData.getValues();
			int dayOfMonth = getCurrentDay();

			//ERROR時には0を設定
			if((values != null) && (values.length > dayOfMonth)){
				// The index is today's day of the month, 1..31, so the array needs more entries
				// than today's date. For example, on day 31 a 31-entry array is too short, and
				// todayPrice keeps its previous value.
				todayPrice = values[dayOfMonth];
			}
		}

		//モバイル用金額タイプのEcho情報を取得
		dataSource.requestMonthly("powerBillEcho", appliance.serialNumber, String.valueOf(getYearRange()),
			AppModel.getInstance().getAppSecret(), this);
	}
	/**
	 * 今月をyyyyMM形式で取得<br />
	 *
	 * @return
	 */
	private String getCurrentYearMonth() {
		// Passed as the month parameter of the daily request. It uses the device's default time
		// zone and current date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		String ym = sdf.format(new Date());
		return ym;
	}

	/**
	 * 前年と今年のyyyy<br />
	 *
	 * @return yyyy-yyyy
	 */
	private String getYearRange(){

		// The variable named lastYear holds the current year. The result is the previous year, the
		// split_character resource, and the current year.
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
		String lastYear = sdfYear.format(new Date());
		int year = Integer.parseInt(lastYear);

		return String.valueOf(year-1) + getString(R.string.split_character) + lastYear;
	}
	/**
	 * 並んでいる値の最大値を判定し、最大値以上となる最小の目盛を返す<br />
	 *
	 * @param climate 日毎データ
	 * @param scales 目盛配列
	 * @param devide 単位除数
	 * @return
	 */
	private double findDailyScaleLimit(MonthlyEnergy climate,double[] scales,double devide) {
		// Finds the largest value in the series, starting with index 0 as the candidate, so index
		// 0 also competes. It divides that value by devide and returns the first scale entry at or
		// above it. Above every entry, or with no sensor data, it returns the last entry. For
		// example, DEFAULT_DAILY_SCALE with a peak of 180 gives 200, and with a peak of 1200 gives
		// 1000.
		int scalesLength = scales.length;

		//最新年において最大値の属する範囲を決定するために格納indexを算出
		int maxIndex = 0;
		// 日データを切り出す
		SensorData sensorData = climate.getSensor();
		if(sensorData != null){
			double[] values = sensorData.getValues();
			int valuesLength = values.length;
			for(int i=1; i<valuesLength; i++){
				// Strict greater-than keeps the earliest index when values tie.
				if(values[i] > values[maxIndex]){
					maxIndex = i;
				}
			}
			//最大値で補助線目盛を決定する
			double wattUnit = values[maxIndex]/devide;
			for(int j=0;j<scalesLength;j++){
				if(wattUnit <= scales[j] ) return scales[j];
			}
		}
		// Reached when no entry is large enough or there is no sensor data, so the axis top is
		// capped at the largest candidate.
		return scales[scalesLength-1];
	}
	/*
	 * 日毎・月次グラフ用単位数値を取得
	 * IDとVNの場合は1000で割った値を取得する。
	 */
	private double getUnitDivisor(){
		// Both graphs and their scale lookups divide raw values by this. ID and VN use 1000,
		// matching their kIDR and kVND graph labels; every other country uses 1.
		double devideUnit = 1;
		if("ID".equals(appliance.countryCode) || "VN".equals(appliance.countryCode)){
			devideUnit = 1000;
		}
		return devideUnit;
	}
	/*
	 * 価格表示を丸める
	 */
	private double roundPrice(double price,double max){
		// Returns the price unchanged up to max. Above max, a max equal to roundLowLimit or
		// roundHighLimit yields the matching substitute value; any other max is itself returned.
		// For example, under SG a daily value of 25 exceeds roundLowLimit 20 and is plotted as 30,
		// while a monthly value of 700 exceeds 600 and becomes 620.
		if(price > max){
			if(max==roundLowLimit){
				return roundLowValue;
			}else if(max==roundHighLimit){
				return roundHighValue;
			}
			return max;
		}
		return price ;
	}
	/*
	 * 年毎のデータ行を作成
	 */
	private String buildYearSeries(DailyEnergy eCliOneYearAfter,String addTitle,double devide){
		// Starts with the title, then adds every value after index 0 divided by devide and clamped
		// against roundHighLimit, separated by the delimit_array resource.
		String returnStr = addTitle;
		// 月データを切り出す
		SensorData sensorData = eCliOneYearAfter.getSensor();
		if(sensorData != null){
			double[] values = sensorData.getValues();
			int valuesLength = values.length;
			for(int i=1; i<valuesLength; i++){
				returnStr += getString(R.string.delimit_array)+roundPrice(values[i]/devide,roundHighLimit);
			}
		}
		return returnStr;
	}
	/**
	 * 並んでいる値の最大値を判定し、最大値以上となる最小の目盛を返す<br />
	 *
	 * @param dailyEnergy 月毎データ
	 * @param scales 目盛配列
	 * @param devide 単位除数
	 * @return
	 */
	private double findMonthlyScaleLimit(DailyEnergy dailyEnergy, double[] scales,double devide) {
		// Same selection as findDailyScaleLimit, applied to one year of monthly values. For
		// example, TH_MONTHLY_SCALE {200,400,5000,10000} with a peak of 4500 gives 5000.
		int scalesLength = scales.length;

		//最新年において最大値の属する範囲を決定するために格納indexを算出
		int maxIndex = 0;
		// 月データを切り出す
		SensorData sensorData = dailyEnergy.getSensor();
		if(sensorData != null){
			double[] values = sensorData.getValues();
			int valuesLength = values.length;
			for(int i=1; i<valuesLength; i++){
				if(values[i] > values[maxIndex]){
					maxIndex = i;
				}
			}
			//最大値で補助線目盛を決定する
			double wattUnit = values[maxIndex]/devide;
			for(int j=0;j<scalesLength;j++){
				if(wattUnit <= scales[j] ) return scales[j];
			}
		}
		return scales[scalesLength-1];
	}

	/**
	 * 今月を取得
	 *
	 */
	private int getCurrentMonth(){
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, so adding 1 gives 1..12, matching the 1-based monthly
		// series used by parseMonthlyData.
		return month + 1;
	}

	/**
	 * 本日を取得
	 *
	 */
	private int getCurrentDay(){
		Calendar cal = Calendar.getInstance();
		// Calendar.DATE is the day of the month, 1..31.
		int day = cal.get(Calendar.DATE);
		return day;
	}
	/**
	 * 月毎データのレスポンス解析処理<br />
	 *
	 * @param data 月毎データ
	 * @throws JSONException
	 */
	private void parseMonthlyData(final JSONObject data) throws JSONException {
		// Replaces both yearly series. monthPrice is taken from this year's values at the current
		// month, and the first draw is then posted to the handler.
		lastYearData = dataSource.createDailyEnergy();
		thisYearData = dataSource.createDailyEnergy();

		//monthly配列
		JSONArray monthlyList = data.getJSONArray("monthly");
		// The reply must hold exactly two years: index 0 is last year and index 1 is this year.
		// Any other count throws JSONException, which onSuccess reports as a general error.
		if (monthlyList.length() != 2) {
			throw new JSONException("An illegal parameter");
		}
		JSONObject lastYear = monthlyList.getJSONObject(0);
		JSONObject yearAfter = monthlyList.getJSONObject(1);
		lastYearData.parse(lastYear);
		thisYearData.parse(yearAfter);

		//今月の金額を取得
		SensorData sensorData = thisYearData.getSensor();
		if(sensorData != null){
			double[] values = sensorData.getValues();
			int month = getCurrentMonth();

			//ERROR時には0を設定
			if((values != null) && (values.length > month)){
				// values[month] uses the 1-based month, so index 0 is not a month and the array
				// needs at least month+1 entries.
				monthPrice = values[month];
			}
		}

		handler.post(new Runnable(){
			public void run() {
				// If layout has not been measured or the page has not finished loading, the draw
				// is deferred via showPending. onPageFinished or onGlobalLayout completes it
				// later.
				if ((graphWidth == 0)||(graphHeight == 0)||(!pageLoaded)) {
					showPending = true;
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(getClass(), "monthlyDataLoaded  Not prepared to show dailyGraph.");
					}
					return;
				}

				updatePriceViews();

				if (DebugLog.traceEnabled) {
					DebugLog.logDebug(getClass(), "monthlyDataLoaded  show initial data.");
				}
			}
		});
	}
	/**
	 * エラー時処理<br />
	 *
	 * @param command コマンド
	 * @param errorCode エラーコード
	 * @param error エラーメッセージ
	 */
	protected void showError(String command, int errorCode, String error){
		// Chooses the message text. Only errorCode -1 carries a ResultCodes string to distinguish
		// network, timeout and re-login errors; any other code or string falls back to the system
		// error. After the user closes the dialog, a re-login leads to the appliance list, and
		// everything else finishes the activity.
		String errMsg = getString(R.string.error_system);

		// -1 is also what onSuccess passes for parse failures, together with ERROR_GENERAL, which
		// lands in the system-error branch.
		if(errorCode == -1){
			if (error.equals(ResultCodes.ERROR_NETWORK)) {
				errMsg = getString(R.string.error_cloud);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(R.string.error_cloud));
				}
			} else if (error.equals(ResultCodes.ERROR_TIMEOUT)) {
				errMsg = getString(R.string.error_timeout);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(R.string.error_timeout));
				}
			} else if (error.equals(ResultCodes.ERROR_RELOGIN)) {
				errMsg = getString(R.string.error_relogin);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(R.string.error_relogin));
				}

				//メッセージ確認後に機器一覧画面へ遷移させる。
				isInitialized = true;
			} else {
				errMsg = getString(R.string.error_system);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(R.string.error_system));
				}
			}
		} else {
//ステータスコードが想定外の場合もシステムエラーです
			errMsg = getString(R.string.error_system);
			if (DebugLog.warnEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
			}
		}

		showMessage(errMsg, new BaseDialogActivity.MessageListener(){
			@Override
			public void onResult(int selected) {
				//再ログインが必要な場合
				if (isInitialized) {
					// The flag is reset before navigating so the re-login route is taken only
					// once.
					isInitialized = false;
					ActivityNavigator.getInstance().toApplianceListMode(
							EcoGraphActivity.this.asBaseDialogActivity());
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Handles the toolbar up arrow the same as the back key.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
	@Override
	public void onError(final String command,final int errorCode, final String message) {
		if (DebugLog.warnEnabled) {
			DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s", errorCode, message));
		}
		// The error dialog and the progress dismissal are posted to the handler rather than run
		// inside the callback.
		handler.post(new Runnable(){
			public void run() {
				//プログレスダイアログ非表示
				dismissProgress();
				showError(command, errorCode, message);
			}
		});
	}

	@Override
	public void onSuccess(final String command, final JSONObject data) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), "onComplete");
		}
		try {
			// The reply command decides the parser: "daily" leads on to the monthly request, and
			// "monthly" ends the chain. Any other command is only logged, which leaves the
			// progress dialog showing.
			if (command.equals("daily")) {
				parseDailyData(data);
			} else if (command.equals("monthly")) {
				parseMonthlyData(data);
			} else {
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), "Not support command:" + command);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply dismisses progress and reports a general error, so the activity
			// finishes after the message.
			handler.post(new Runnable(){
				public void run() {
					//プログレスダイアログ非表示
					dismissProgress();
					showError(command,-1,ResultCodes.ERROR_GENERAL);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eco_graph);

		// Must exist before the data requests start in onPostCreate, since the callbacks post to
		// it.
		handler = new Handler();
		dataSource = AppModel.getInstance().getEnergyApi();

		Intent i = getIntent();
		// After recreation, the appliance comes from saved state. Otherwise it is looked up by the
		// intent's id and also stored as the model's selected appliance, which the rate-button
		// handlers read later.
		if (savedInstanceState != null) {
			appliance =  (ApplianceInfo) savedInstanceState.getParcelable("APPLIANCE");
			applianceName =  savedInstanceState.getString("APPLIANCE_NAME");
		} else {
			String key = i.getStringExtra("appliance_id");
			appliance = AppModel.getInstance().findApplianceById(key);
			AppModel.getInstance().setSelectedAppliance(appliance);
			applianceName =  i.getStringExtra("appliance_name");
		}

		// Every scale, rounding and label choice below depends on this flag and on
		// appliance.countryCode.
		isRegionalPricing = AppUtils.isGlobalBuild();

		if(isRegionalPricing){
			switch(appliance.countryCode){
				case "SG":
					// Each regional case takes its limits from the last entry of that country's
					// scale arrays and adds a margin for the clamped value. For example, TH gives
					// roundLowLimit 300 and roundLowValue 320, and roundHighLimit 10000 and
					// roundHighValue 10200. SG instead sets roundLowValue to a fixed 30.
					roundLowLimit = SG_DAILY_SCALE[3];
					roundLowValue = 30.0;
					dailyScale = SG_DAILY_SCALE;

					roundHighLimit = SG_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = SG_MONTHLY_SCALE;

					numberPattern = "#,###.##";

					currencyUnit = "SGD";
					break;
				case "PH":
					roundLowLimit = PH_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = PH_DAILY_SCALE;

					roundHighLimit = PH_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = PH_MONTHLY_SCALE;

					numberPattern = "##,###";

					currencyUnit = "PHP";
					break;
				case "TH":
					roundLowLimit = TH_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = TH_DAILY_SCALE;

					roundHighLimit = TH_MONTHLY_SCALE[3];
					roundHighValue = 200 + roundHighLimit;

					monthlyScale = TH_MONTHLY_SCALE;
					numberPattern = "##,###";

					currencyUnit = "THB";
					break;
				case "MY":
					roundLowLimit = MY_DAILY_SCALE[3];
					roundLowValue = 5 + roundLowLimit;
					dailyScale = MY_DAILY_SCALE;

					roundHighLimit = MY_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = MY_MONTHLY_SCALE;
					numberPattern = "#,###.##";

					currencyUnit = "MYR";
					break;
				case "ID":
					roundLowLimit = ID_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = ID_DAILY_SCALE;

					roundHighLimit = ID_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = ID_MONTHLY_SCALE;
					numberPattern = "#,###,###";

					currencyUnit = "IDR";
					break;
				case "VN":
					roundLowLimit = VN_DAILY_SCALE[3];
					roundLowValue = 40 + roundLowLimit;
					dailyScale = VN_DAILY_SCALE;

					roundHighLimit = VN_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = VN_MONTHLY_SCALE;
					numberPattern = "#,###,###";

					currencyUnit = "VND";
					break;
				case "IN":
					roundLowLimit = IN_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = IN_DAILY_SCALE;

					roundHighLimit = IN_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = IN_MONTHLY_SCALE;
					numberPattern = "#,###.##";
					currencyUnit = "INR";
					break;
				case "BD":
					roundLowLimit = BD_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = BD_DAILY_SCALE;

					roundHighLimit = BD_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = BD_MONTHLY_SCALE;
					numberPattern = "#,###,###";
					currencyUnit = "BDT";
					break;
				case "TW":
					roundLowLimit = TW_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = TW_DAILY_SCALE;

					roundHighLimit = TW_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = TW_MONTHLY_SCALE;
					numberPattern = "#,###";
					currencyUnit = "$";
					break;
				case "EG":
					roundLowLimit = EG_DAILY_SCALE[3];
					roundLowValue = 20 + roundLowLimit;
					dailyScale = EG_DAILY_SCALE;

					roundHighLimit = EG_MONTHLY_SCALE[3];
					roundHighValue = 20 + roundHighLimit;

					monthlyScale = EG_MONTHLY_SCALE;
					numberPattern = "#,###.##";
					currencyUnit = "EGP";
					break;
				default:
			}

			unitLabel = getString(R.string.unit_kWh);
			displayPattern = numberPattern;
		}
		else{
			// Non-regional builds use the six-entry default arrays. The last entries give
			// roundLowLimit 1000 and roundLowValue 1020, and roundHighLimit 10000 and
			// roundHighValue 10200.
			roundLowLimit = DEFAULT_DAILY_SCALE[5];
			roundLowValue = 20 + roundLowLimit;
			dailyScale = DEFAULT_DAILY_SCALE;

			roundHighLimit = DEFAULT_MONTHLY_SCALE[5];
			roundHighValue = 200 + roundHighLimit;

			monthlyScale = DEFAULT_MONTHLY_SCALE;
			numberPattern = "#,###";
			unitLabel = getString(R.string.unit_kWh);
			displayPattern = numberPattern;
			currencyUnit = "円";
		}

		final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.title_eco_graph);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		TextView commentText = (TextView) findViewById(R.id.explanation);
		// The explanation text depends on the build and, outside regional builds, on the
		// appliance's device class.
		if(isRegionalPricing){
			commentText.setText(getString(R.string.ls_electric_price_difficult_message));
		}
		else if(appliance.deviceClass.equals("AIR_CON")){
			commentText.setText(getString(R.string.explanation_eco_graph_aircon));
		}
		else{
			commentText.setText(getString(R.string.explanation_eco_graph_airclean));
		}

		WebView wv = (WebView)findViewById(R.id.eco_graph_webView);

		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		// On one specific device model the WebView renders through a software layer. The SDK check
		// keeps setLayerType, added in API 11, from running on older releases.
		if (Build.MODEL.equals("SC-04E")) {
			if (Build.VERSION.SDK_INT >= 11) {
				wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		//初回レイアウト時にグラフサイズを決定する
		layoutPending = true;

		//長押し操作を無効化する
		wv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//何も処理しないので、常にtrueを返してイベント発生を無効化する。
				return true;
			}
		});
		// Returning true for ACTION_MOVE consumes drags so the page cannot scroll; taps still pass
		// through. The long-click listener above similarly consumes long presses.
		wv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				//スクロール動作を無効化する。
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		// Page completion is one of the three conditions for the first draw.
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				if (DebugLog.traceEnabled) {
					DebugLog.logDebug(getClass(), "onPageFinished");
				}
				pageLoaded = true;
				// Draws here only if data already arrived and layout has produced a size. Clearing
				// showPending first keeps the other callbacks from drawing again.
				if (showPending && (graphHeight != 0) && (graphWidth != 0)) {
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(getClass(), "onPageFinished  show graph first.");
					}
					showPending = false;
					updatePriceViews();
				}
			}
		});

		// JavaScript is required because the graphs are drawn by the monthGraph and yearGraph
		// calls.
		WebSettings websetting= wv.getSettings();
		websetting.setUseWideViewPort(true); //viewport対応
		websetting.setLoadWithOverviewMode(true);
		websetting.setJavaScriptEnabled(true);

		// Measures the WebView once, converts the size to density-independent units, trims it to a
		// multiple of 5, and resizes the view to match. It then draws if data and page are both
		// ready.
		wv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				if (DebugLog.traceEnabled) {
					DebugLog.logDebug(getClass(), "onGlobalLayout");
				}
				// Only the first callback continues. Setting layout params below triggers another
				// layout pass, and this check makes that pass return early.
				if (layoutPending) {
					layoutPending = false;
				}else{
					return;
				}

				WebView webView = (WebView)findViewById(R.id.eco_graph_webView);

				float density = webView.getResources().getDisplayMetrics().density;

				// Pixel size divided by density, rounded to the nearest unit. For example, 1000 px
				// at density 2.75 gives 363.6, which becomes 364.
				graphWidth = (int) ((webView.getWidth()/density) + 0.5f); //四捨五入
				graphHeight = (int) ((webView.getHeight()/density) + 0.5f); //四捨五入

if (DebugLog.traceEnabled) {
 final int w = webView.getWidth();
 final int h = webView.getHeight();
DebugLog.logDebug(getClass(), "onGlobalLayout  WebView width:" + w + ", WebView height:" + h);
}
if (DebugLog.traceEnabled) {
 final int gw = graphWidth;
 final int gh = graphHeight;
DebugLog.logDebug(getClass(), "onGlobalLayout  Graph width:" + gw + ", Graph height:" + gh);
}

				//大きさを5pｘ単位に丸める。
				int cropWidth = graphWidth % 5;
				// Trimming to a multiple of 5 turns 364 into 360.
				int cropHeight = graphHeight % 5;
				graphWidth = graphWidth - cropWidth;
				graphHeight = graphHeight - cropHeight;

				//graphWidth,graphHeightに合わせてWebView表示サイズを変更する
				ViewGroup.LayoutParams lp = webView.getLayoutParams();
				// Converts back to pixels slightly under the trimmed size. For example, (360 -
				// 0.5) × 2.75 = 988.625, which becomes 988 px.
				lp.width = (int)((graphWidth-0.5f) * density);
				lp.height = (int)((graphHeight-0.5f) * density);
				webView.setLayoutParams(lp);

if (DebugLog.traceEnabled) {
 final int w = webView.getWidth();
 final int h = webView.getHeight();
DebugLog.logDebug(getClass(), "onGlobalLayout resize  WebView width:" + w + ", WebView height:" + h);
}
if (DebugLog.traceEnabled) {
 final int gw = graphWidth;
 final int gh = graphHeight;
DebugLog.logDebug(getClass(), "onGlobalLayout resize  Graph width:" + gw + ", Graph height:" + gh);
}

				// データ取得済みかつページロード完了済みの場合はグラフを表示する。
				if (showPending && pageLoaded) {
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(getClass(), "onGlobalLayout  show graph first.");
					}
					// Same hand-off as in onPageFinished: the data and the page were both ready,
					// and this measurement was the last missing piece.
					showPending = false;
					updatePriceViews();
				}
			}
		});

		// Loading starts here, while the data requests begin only in onPostCreate, so either may
		// finish first.
		wv.loadUrl("file:///android_asset/ecoGraph.html");

		Button monthButton = (Button) this.findViewById(R.id.btnMonth);
		// The button reacts on touch-down and returns true, so it does not wait for a click. The
		// redraw is immediate and does not touch the progress dialog.
		monthButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_DOWN){
					showDailyGraph(false);

					return true;
				}
				return false;
			}
		});

		Button yearButton = (Button) this.findViewById(R.id.btnYear);
		yearButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_DOWN){
					showMonthlyGraph();
					return true;
				}
				return false;
			}
		});

		Button btnInputElectricityRate = (Button) findViewById(R.id.btnInputElectricityRate);
		final EcoGraphActivity activity = this;
		// The listener is chosen once, from the build flag: regional builds open the
		// electric-expense screen, the others the unit-price screen. Both do nothing while isBusy
		// reports true.
		btnInputElectricityRate.setOnClickListener(
			isRegionalPricing?
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isBusy()) {
						final ApplianceInfo appliance = AppModel.getInstance().getSelectedAppliance();
						ActivityNavigator.getInstance().toElectricExpense(
								activity, appliance);
					}
				}
			}
			:
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isBusy()) {
						final ApplianceInfo appliance = AppModel.getInstance().getSelectedAppliance();
						ActivityNavigator.getInstance().toElectricityUnitPrice(
								activity, appliance);
					}
				}
			});
	}

	@Override
	protected void onDestroy() {
	if (DebugLog.traceEnabled) {
		DebugLog.logDebug(getClass(), ">> onDestroy <<");
	}
		// The WebView is detached from its parent before it is stopped and destroyed.
		super.onDestroy();

		//WebView に関するリソースを解放。
		WebView wv = (WebView)findViewById(R.id.eco_graph_webView);
		LinearLayout ll = (LinearLayout) findViewById(R.id.webViewParent);
		if (ll != null) {
			ll.removeView(wv);
		}
		if (wv != null) {
			wv.stopLoading();
			wv.setWebViewClient(null);
			wv.clearCache(false);
			wv.destroyDrawingCache();
			wv.destroy();
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "onDestroy  webview is destroy!");
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//データ取得要求の前にスプラッシュ画面への遷移中かをチェック
		if (isRedirectingToSplash()) {
			// The data request is skipped while the app is moving to the splash screen.
			return;
		}
		// Starts the daily-then-monthly request chain after onCreate has set dataSource and
		// appliance.
		requestEcoGraphData();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
		}
		// Removing this framework key before super runs stops previously saved managed dialogs
		// from being restored.
		savedInstanceState.remove("android:savedDialogs");

		super.onRestoreInstanceState(savedInstanceState);

		appliance =  (ApplianceInfo) savedInstanceState.getParcelable("APPLIANCE");
		applianceName =  savedInstanceState.getString("APPLIANCE_NAME");
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Redraws the last shown graph without delay, for example after the activity returns from
		// the rate screens.
		if(viewMode == MODE_MONTHLY ){
			showDailyGraph(false);
		} else if (viewMode == MODE_YEARLY){
			showMonthlyGraph();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
		}
		super.onSaveInstanceState(outState);
		// The same keys are read back in onCreate and onRestoreInstanceState.
		outState.putParcelable("APPLIANCE", appliance);
		outState.putString("APPLIANCE_NAME", applianceName);
	}
	/**
	  * エコグラフ表示用情報取得要求実行
	 */
	public void requestEcoGraphData() {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), "グラフ表示用情報取得要求実行");
		}

		// The progress dialog stays up until the delayed daily draw or an error path dismisses it.
		showProgress(getString(R.string.progress_get_eco_graph));

		//当月の日別データを取得
		dataSource.requestDaily("powerBillEcho", appliance.serialNumber,
				String.valueOf(getCurrentYearMonth()),
				AppModel.getInstance().getAppSecret(), this);
	}
}
