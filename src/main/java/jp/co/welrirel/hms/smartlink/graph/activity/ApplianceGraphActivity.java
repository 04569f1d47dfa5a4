/*
 * Shows one day of logged readings for the selected air conditioner or air cleaner as a tabbed set
 * of graph pages plus a bar chart, with buttons to step back up to six days. onCreate reads the
 * appliance and starting tab, then requestGraphData asks the sync manager for logs covering the
 * target day plus an hour on either side, and the reply arrives in onSuccess or onError.
 * onSuccess parses the log frames into 104 fifteen-minute slots and axis ranges and caches them in
 * a map keyed by dayOffset. It then posts to the handler either showChartPage on first load or
 * reloadChart after a day change, and the day buttons reuse a cached day when one exists.
 */
package jp.co.welrirel.hms.smartlink.graph.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.aircon.frame.DeviceStatusParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphData;
import jp.co.welrirel.hms.smartlink.graph.data.AirCleanerGraphPoint;
import jp.co.welrirel.hms.smartlink.graph.data.AirConGraphData;
import jp.co.welrirel.hms.smartlink.graph.data.AirConGraphPoint;
import jp.co.welrirel.hms.smartlink.appliancegraph.AirCleanerGraphFragment;
import jp.co.welrirel.hms.smartlink.appliancegraph.ApplianceBarFragment;
import jp.co.welrirel.hms.smartlink.appliancegraph.CleanGraphFragment;
import jp.co.welrirel.hms.smartlink.appliancegraph.OdorGraphFragment;
import jp.co.welrirel.hms.smartlink.appliancegraph.Pm25GraphFragment;
import jp.co.welrirel.hms.smartlink.appliancegraph.TempAndHumGraphFragment;
import jp.co.welrirel.hms.smartlink.appliancegraph.TempGraphFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own network callback, since requestGraphData passes this; parsed results are stored
 * under dayOffset, and a reply for a day that is no longer selected is dropped.
 */
public class ApplianceGraphActivity extends BaseDialogActivity implements ApplianceApi.ResponseCallback {
	
	/**
	 * Intent action that newIntent sets on the launching intent, prefixed with AppModel.PACKAGE_NAME.
	 */
	public static final String ACTION_APPLICATION_GRAPH = AppModel.PACKAGE_NAME + ".application_graph";
	/**
	 * Column indexes into every range table below: each row is {min, max, partition count}, so row
	 * {10, 30, 4} spans 10 to 30 in four partitions.
	 */
	public static int INDEX_MIN = 0, INDEX_MAX = 1, INDEX_VALUE = 2;
	
	/**
	 * Temperature axis rows used unless the US/NA case applies; findTableBound takes the first row
	 * holding both extremes, and the last row is the catch-all it falls back to.
	 */
	public static int[][] TEMP_RANGES_DEFAULT = {
		{0, 20, 4},
		{10, 30, 4},
		{20, 40, 4},
		{0, 40, 4},
	};
	/**
	 * Used instead of TEMP_RANGES_DEFAULT only when AppUtils.isNaRegion() is true and the
	 * appliance's countryCode is "US"; same row layout and last-row fallback.
	 */
	public static int[][] TEMP_RANGES_US = {
		{32, 68, 4},
		{50, 86, 4},
		{68, 104, 4},
		{32, 104, 4},
	};
	/**
	 * Humidity axis rows for findRangeBound, sliding by 5 across 25 to 75; a day with readings
	 * from 33 to 48 fits {30, 50}, and the last row {25, 75} is only a fallback.
	 */
	public static int[][] HUMIDITY_RANGES = {
		{25, 45, 4},
		{30, 50, 4},
		{35, 55, 4},
		{40, 60, 4},
		{45, 65, 4},
		{50, 70, 4},
		{55, 75, 4},
		{25, 75, 4}
	};
	/**
	 * PM2.5 axis rows chosen in parseCleanerLogs; the last row {0, 500, 5} is used when no earlier
	 * row contains the tested value.
	 */
	public static int[][] PM25_RANGES = {
			{0, 100, 5},
			{0, 200, 4},
			{0, 300, 6},
			{0, 400, 4},
			{0, 500, 5},
	};
	public static int[][] ODOR_RANGES = {
			{0, 100, 5},
			{0, 500, 5},
			{0, 1000, 5},
			{0, 2000, 4},
			{0, 3000, 6},
			{0, 4000, 4},
			{0, 5000, 5},
	};
	public static int[][] DUST_RANGES = {
		{0, 100, 5},
		{0, 200, 4},
		{0, 300, 6},
		{0, 400, 4},
		{0, 500, 5},
		{0, 600, 6},
	};
	/**
	 * Per-day caches keyed by dayOffset (0 for today down to -6); onCreate creates only the map
	 * matching the appliance's deviceClass, and the other stays null.
	 */
	private Map<Integer, AirCleanerGraphData> cleanerData;
	private Map<Integer, AirConGraphData> airConData;
	/**
	 * Appliance being graphed, taken from the intent or saved state; its deviceClass selects
	 * air-con or cleaner handling throughout, and its deviceName is passed as the time-zone ID for
	 * day boundaries.
	 */
	private ApplianceInfo appliance;
	
	/**
	 * Moment the activity was created; toTimeSlotIndex shifts it by dayOffset to decide which log
	 * timestamps fall on the graphed day.
	 */
	private Date createdAt;
	/**
	 * Timestamp format shared by the request parameters and the log datetime parser, with literal
	 * T and Z characters; both sides apply timeZoneId.
	 */
	private String datePattern = "yyyyMMdd'T'HHmmss'Z'";
	protected String timeZoneId = "UTC";
	/**
	 * Created in onCreate on the main thread, so the callbacks post their UI work here.
	 */
	private Handler handler = null;
	protected GraphPagerAdapter pagerAdapter;
	protected ApplianceBarFragment chartFragment;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Tab to select once the pager exists, from the intent extra or the saved TAB value.
	 */
	private int initialTab = 0;
	/**
	 * Days relative to today, kept between -6 and 0 because updateDayButtons hides the arrow at
	 * each end; it also keys the caches and shifts every date computation.
	 */
	private int dayOffset = 0;
	TextView dateText;
	ImageButton dayBackButton, dayNextButton;
	/**
	 * Set on the first day-button press and never cleared, so every later reply goes through
	 * reloadChart instead of rebuilding the pager in showChartPage.
	 */
	private boolean dayChanged = false;
	/**
	 * Day of the most recent fetch and the number of fetches still awaiting a reply; a reply is
	 * only parsed when it is the last outstanding one and its day is still selected.
	 */
	private int requestedDayOffset = 0;
	private final AtomicInteger pendingRequests = new AtomicInteger();
	
	/**
	 * Midnight of today in the appliance's time zone, moved by dayOffset days; for example
	 * dayOffset -2 gives midnight two days back. It only feeds the date label.
	 */
	private Calendar getTargetDayCalendar() {
		Date now = new Date(System.currentTimeMillis());
		String tzId = appliance.deviceName;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tzId));
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		return cal;
	}
	
	/**
	 * Formats the target day with the graph_date_format resource; this formatter keeps the default
	 * time zone, not the appliance's.
	 */
	private String formatGraphDate() {
		Date date = getTargetDayCalendar().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.graph_date_format));
		return sdf.format(date);
	}
	/**
	 * Starts a fetch for the current dayOffset, and the reply comes back through onSuccess or
	 * onError on this object. Terminal and appliance IDs come from PreferenceStore, looked up by
	 * the account's user ID and the selected appliance's product code, and are sent as strings
	 * along with the access token.
	 */
	private void requestGraphData() {
		showProgress(getString(R.string.progress_graph));
		requestedDayOffset = dayOffset;
		pendingRequests.incrementAndGet();
		ApplianceInfo applianceInfo = AppModel.getInstance().getSelectedAppliance();
		AppModel am = AppModel.getInstance();
		int terminalId = PreferenceStore.getTerminalId(getApplicationContext(), am.getCurrentAccount().getUserId());
		int applianceId = PreferenceStore.getApplianceId(getApplicationContext(), applianceInfo.productCode);
		String fromTime = getStartTimeParam();
		String toTime = getEndTimeParam();
		// Air conditioners use a separate log request; every other class goes to the
		// home-appliance logs and later to parseCleanerLogs.
		if("AIR_CON".equals(appliance.deviceClass)) {
			am.getApplianceApi().requestAirConditionerLogs(fromTime, toTime, 
					am.getCurrentAccount().getAccessToken(), String.valueOf(terminalId), String.valueOf(applianceId), this);
		} else {
			am.getApplianceApi().requestHomeApplianceLogs(fromTime, toTime, 
					am.getCurrentAccount().getAccessToken(), String.valueOf(terminalId), String.valueOf(applianceId), this);
		}
	}
	
	/**
	 * Collects the drive-related frames of one air-con log entry so that resolveLevel can turn
	 * them into a small integer level for the entry's slot. Fields start at "00", false or -1000,
	 * so missing frames still give a defined status.
	 */
	public class AirConLog {
		private String code1 = "00";
		
		private String code2 = "00";

		/**
		 * Set from the "88" frame; when false, resolveLevel returns 7 without consulting the
		 * parser result.
		 */
		private boolean driveModeEnabled = false;

		private String remark = "";
		private boolean filterOn = false;
		private boolean deodorOn = false;
		private boolean plasmaOn = false;
		private boolean autoOff = false;
		private String code3 = "00";
		private String modelName;
		private int deviceNo;
		/**
		 * Stays -1000 unless an "F0" frame supplies a value.
		 */
		private int levelValue = -1000;

		public AirConLog(int deviceNo) {
			this.deviceNo = deviceNo;
		}
		
		/**
		 * Fills a DriveModeStatus from the collected codes, with a fixed temperature text of
		 * "16.0" and warming-up and special cooling off, and asks DeviceStatusParser for the
		 * matching drive-mode string resource. It maps that resource to a level: 1 stop or
		 * auto-off, 2 auto, 3 heating, 4 cooling, 5 dehumidification, 6 patrol or plasmacluster, 7
		 * cleaning, watch-keeping or other, 8 sleep. An unlisted resource yields -1000, which
		 * leaves the slot empty.
		 */
		public int resolveLevel() {
			DeviceStatusParser.DriveModeStatus st = new DeviceStatusParser.DriveModeStatus();
			st.operationCategory = code1;
			st.operationMode = code2;
			st.temperatureText = "16.0";
			st.warmingUp = false;
			st.specialCooling = false;
			st.softMode = filterOn;
			st.subModeCode = remark;
			st.autoOffActive = deodorOn;
			st.stopped = plasmaOn;
			st.sleepCode = modelName;
			st.defrostActive = autoOff;
			st.subStatusCode = code3;
			st.applianceVersion = deviceNo;
			st.watchVariant = levelValue;
			
			int resId = DeviceStatusParser.getDriveModeResIdWithSleep(appliance, st);
			if (driveModeEnabled) {
				switch (resId) {
					case R.string.drive_mode_auto:
					case R.string.drive_mode_auto_defrost: {
						return 2;
					}
					case R.string.drive_mode_cooling:// 冷房
					case R.string.drive_mode_soft_cooling:// やわらかクール
					case R.string.drive_mode_cooling_temperature:// 冷房/設定温度
					case R.string.drive_mode_super_jet: {
						return 4;
					}
					case R.string.drive_mode_dehumidification: {
						return 5;
					}
					case R.string.drive_mode_heating:// 暖房
					case R.string.drive_mode_soft_heating:// やわらかヒート
					case R.string.drive_mode_heating_temperature://暖房/設定温度
					case R.string.drive_mode_keeping_heat:// 保温ヒート
					case R.string.drive_mode_heating_defrost://暖房/除霜
					case R.string.drive_mode_heating_cocoroair_defrost: {
						return 3;
					}
					case R.string.drive_mode_stop:
					case R.string.drive_mode_cooling_auto_off:
					case R.string.drive_mode_heating_auto_off:
					case R.string.drive_mode_patrol_auto_off:
					case R.string.drive_mode_auto_auto_off:
					case R.string.drive_mode_auto_off:
					case R.string.drive_mode_cleaning_auto_off:
					{
						return 1;
					}
					case R.string.drive_mode_sleep: // "おやすみ"
					{
						return 8;
					}
					case R.string.drive_mode_cleaning:
					case R.string.drive_mode_watch_keeping:
					case R.string.drive_mode_other:
					case R.string.drive_mode_edion_watch_keeping: {
						return 7;
					}
					case R.string.drive_mode_patrol:
					case R.string.drive_mode_plasmacluster_normal://PCのみ
					case R.string.drive_mode_plasmacluster_other:
					{
						return 6;
					}
				}
			} else {
				// With drive mode off, every entry counts as level 7 whatever the codes say.
				return 7;
			}
			return -1000;
		}

		public void setCode3(String code3) {
			this.code3 = code3;
		}

		public void setAutoOff(boolean autoOff) { this.autoOff = autoOff; }

		/**
		 * Takes the first two characters as code1 and the next two as code2; null or shorter input
		 * keeps both at "00", and characters past the fourth are ignored.
		 */
		public void setCodes(String hexString) {
			if(hexString != null && hexString.length() >= 4) {
				code1 = hexString.substring(0, 2);
				code2 = hexString.substring(2, 4);
			}
		}

		public void setDeodorOn(boolean deodorOn) { this.deodorOn = deodorOn; }

		public void setPlasmaOn(boolean plasmaOn) { this.plasmaOn = plasmaOn; }

		public void setFilterOn(boolean filterOn) { this.filterOn = filterOn; }

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public void setDriveModeEnabled(boolean driveModeEnabled) {
			this.driveModeEnabled = driveModeEnabled;
		}

		public void setModelName(String value) {
			this.modelName = value;
		}

		public void setLevelValue(int value) { this.levelValue = value; }
	}
	
	/**
	 * Supplies the graph pages: one page for air conditioners, five for air cleaners. When another
	 * day is shown, updateData replaces the data it hands to pages.
	 */
	public class GraphPagerAdapter extends FragmentStatePagerAdapter {
		private ApplianceInfo appliance;
		/**
		 * Tab titles resolved from resources when the adapter is built; the cleaner order here
		 * must match the page order in getItem.
		 */
		private String[] allTabTitles = new String[] {
			getString(R.string.graph_tab_kirei),
			getString(R.string.graph_tab_pm25),
			getString(R.string.graph_tab_odor),
			getString(R.string.graph_tab_dust),
			getString(R.string.graph_tab_tempandhum)
		};
		private String[] airConTempTitles = new String[] {
			getString(R.string.graph_tab_temp)
		};
		private String[] airConHumTitles = new String[] {
			getString(R.string.graph_tab_tempandhum)
		};
		private AirConGraphData airConData;
		private AirCleanerGraphData cleanerData;
		
		public GraphPagerAdapter(FragmentManager fm, ApplianceInfo appliance,
			AirCleanerGraphData data, AirConGraphData airConData) {
			super(fm);
			this.appliance = appliance;
			cleanerData = data;
			this.airConData = airConData;
		}

		/**
		 * For air conditioners, page 0 is the temperature-and-humidity graph while the appliance's
		 * raw data reports power on, and otherwise the temperature-only graph; getPageTitle uses the same
		 * test, so the title and page agree. Positions past the last page return null.
		 */
		@Override
		public Fragment getItem(int position) {
			if("AIR_CON".equals(appliance.deviceClass)) {
				switch(position) {
				case 0:
					if(FeatureFrameParser.isPowerOn(appliance.getRawData())) {
						return TempAndHumGraphFragment.newInstance(appliance, cleanerData, airConData);
					}
					return TempGraphFragment.newInstance(appliance, airConData);
				default:
					return null;
				}
			}
			switch(position) {
			case 0:
				return CleanGraphFragment.newInstance(cleanerData);
			case 1:
				return Pm25GraphFragment.newInstance(cleanerData);
			case 2:
				return OdorGraphFragment.newInstance(cleanerData);
			case 3:
				return AirCleanerGraphFragment.newInstance(cleanerData);
			case 4:
				return TempAndHumGraphFragment.newInstance(appliance, cleanerData, airConData);
			default:
				return null;
			}
		}

		/**
		 * Air conditioners always get one page (the length of either one-entry title array);
		 * cleaners get five.
		 */
		@Override
		public int getCount() {
			if("AIR_CON".equals(appliance.deviceClass)) {
				return airConHumTitles.length;
			}
			return allTabTitles.length;
		}

		/**
		 * Reads the power state at call time, so the title follows the appliance's current raw
		 * data.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			if("AIR_CON".equals(appliance.deviceClass)) {
				if(FeatureFrameParser.isPowerOn(appliance.getRawData())) {
					return airConHumTitles[position];
				}
				return airConTempTitles[position];
			}
			return allTabTitles[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			if (position <= getCount()) {
				Fragment f = (Fragment) object;
				FragmentTransaction tr = f.getFragmentManager().beginTransaction();
				tr.remove(f);
				tr.commit();
			}
		}

		/**
		 * データが渡された際に更新する
		 */
		public void updateData(AirCleanerGraphData data, AirConGraphData airConData) {
			cleanerData = data;
			this.airConData = airConData;
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			return -2;
		}
	}

	/**
	 * Parses a log timestamp in datePattern, read as timeZoneId time, into a calendar in the
	 * appliance's zone. On a parse failure finish() is called, but the returned calendar still
	 * holds the current time and the caller carries on with it.
	 */
	private Calendar parseDateTime(String createdAt) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(appliance.deviceName));
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
			sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			Date d = sdf.parse(createdAt);
			cal.setTime(d);
		} catch (ParseException e) {
			e.printStackTrace();
			finish();
		}
		return cal;
	}
	
	/**
	 * Turns an air-cleaner log reply into the cached day at dayOffset. Each log has a datetime
	 * mapped to a slot and segments tagged by epc, offset and a hex value. F1 frames feed
	 * humidity, temperature, the field tracked as maxCadr and odor; F2 frames feed pollen, smoke
	 * and dust; F3 sets the status. Each slot keeps the largest value seen, and the day-wide
	 * extremes then pick the axis rows. A JSONException posts an ERROR_GENERAL error to the
	 * handler.
	 */
	private void parseCleanerLogs(final String uuid, JSONObject result) {
		// Replaces any cached entry for this day with 104 fresh slots, so every reply is parsed
		// into empty slots.
		initCleanerData();
		AirCleanerGraphData airCleanerData = cleanerData.get(dayOffset);
		try {
			JSONArray logs = result.getJSONArray("logs");
			// An empty log list leaves the freshly initialised day in the cache with its default
			// axis bounds.
			if (logs.length() == 0) {
				return;
			}
			// Extremes start at impossible sentinels so the first real value replaces them; they
			// only move when a slot's stored value rises.
			int maxHumidity = -1000;
			int minHumidity = 1000;
			int maxTemperature = -1000;
			int minTemperature = 1000;
			int maxPollen = -1000;
			int maxSmoke = -1000;
			int maxOdor = -1000;
			int maxCadr = -1000;
			for (int i = 0; i < logs.length(); i++) {
				JSONObject log = logs.getJSONObject(i);
				// A timestamp from the hour before or after the day lands in the extra slots 96 to
				// 103.
				int index = toTimeSlotIndex(log.getString("datetime"));
				JSONArray seg = log.getJSONArray("segments");
				for(int j = 0; j < seg.length(); j++) {
					JSONObject frame = seg.getJSONObject(j);
					int offset = 0;
					int epcId = -1;
					String epc = frame.getString("epc");
					// Turns the epc tag into a switch key; any other tag leaves epcId at -1 and
					// the frame is skipped.
					switch(epc) {
					case "F2":
						epcId = 0;
						break;
					case "F1":
						epcId = 1;
						break;
					case "F3":
						epcId = 2;
						break;
					}
					switch(epcId) {
					case 1:
						int value = Integer.parseInt(frame.getString("value"), 16);
						offset = frame.getInt("offset");
						switch(offset) {
						// Humidity: clampPercent forces the value into 25..75 or -1000, and -1000
						// never beats a stored value, so out-of-range readings are dropped.
						case 5:
							value = clampPercent(value);
							if(airCleanerData.getPoints().get(index).getCurrentReading() < value) {
								airCleanerData.getPoints().get(index).setCurrentReading(value);
								if(maxHumidity < value) {
									maxHumidity = value;
								}
								if(minHumidity > value) {
									minHumidity = value;
								}
							}
							break;
						// Stored unclamped through setTemperature and tracked as maxCadr, which
						// becomes the day's maxCadr.
						case 22:
							if(airCleanerData.getPoints().get(index).getTemperature() < value) {
								airCleanerData.getPoints().get(index).setTemperature(value);
								if(maxCadr < value) {
									maxCadr = value;
								}
							}
							break;
						// Temperature limited to the region's range and stored through
						// setMaxReading; for example, outside the US a raw 0x2D (45) becomes 40.
						case 4:
							value = clampTempRange(value);
							if(airCleanerData.getPoints().get(index).getMaxReading() < value) {
								airCleanerData.getPoints().get(index).setMaxReading(value);
								if(maxTemperature < value) {
									maxTemperature = value;
								}
								if(minTemperature > value) {
									minTemperature = value;
								}
							}
							break;
						case 28:
							// For example a raw 0x2FF becomes 0xFF (255).
							value &= 511; // 001 1111 1111
							if(airCleanerData.getPoints().get(index).getOdorLevel() < value) {
								airCleanerData.getPoints().get(index).setOdorLevel(value);
								if(maxOdor < value) {
									maxOdor = value;
								}
							}
							break;
						}
						break;
					case 0:
						value = Integer.parseInt(frame.getString("value"), 16);
						offset = frame.getInt("offset");
						switch(offset) {
						// Pollen collapses to 0..3 through toThreeLevel, e.g. raw 50 becomes 2.
						case 15:
							value = toThreeLevel(value);
							if(airCleanerData.getPoints().get(index).getPollenLevel() < value) {
								airCleanerData.getPoints().get(index).setPollenLevel(value);
								if(maxPollen < value) {
									maxPollen = value;
								}
							}
							break;
						// Smoke collapses to 0..4 through toFiveLevel, e.g. raw 30 becomes 2; dust
						// below uses the same scale but updates no day-wide extreme.
						case 16:
							value = toFiveLevel(value);
							if(airCleanerData.getPoints().get(index).getSmokeLevel() < value) {
								airCleanerData.getPoints().get(index).setSmokeLevel(value);
								if(maxSmoke < value) {
									maxSmoke = value;
								}
							}
							break;
						case 18:
							value = toFiveLevel(value);
							if(airCleanerData.getPoints().get(index).getDustLevel() < value) {
								airCleanerData.getPoints().get(index).setDustLevel(value);
							}
						}
						break;
					case 2:
						// Only the first F3 frame that maps to a known mode sets the slot's
						// status; a -1000 from mapFanMode leaves the slot open for a later frame.
						if(airCleanerData.getPoints().get(index).getStatus() == -1000) {
							value = Integer.parseInt(frame.getString("value"), 16);
							airCleanerData.getPoints().get(index).setStatus(mapFanMode(value));
						}
						break;
					}
				}
			}
			// Picks the first non-final row whose bounds contain maxOdor, or else the final row.
			// For example maxOdor 150 gives a maximum of 200 with 4 partitions, and a day with no
			// odor values (maxOdor -1000) falls through to 500 and 5.
			for(int i = 0; i < PM25_RANGES.length; i++) {
				if(i == PM25_RANGES.length - 1) {
					airCleanerData.setMaxPm25(PM25_RANGES[i][INDEX_MAX]);
					airCleanerData.setPartitionPm25(PM25_RANGES[i][INDEX_VALUE]);
				} else if(PM25_RANGES[i][INDEX_MIN] <= maxOdor && PM25_RANGES[i][INDEX_MAX] >= maxOdor) {
					airCleanerData.setMaxPm25(PM25_RANGES[i][INDEX_MAX]);
					airCleanerData.setPartitionPm25(PM25_RANGES[i][INDEX_VALUE]);
					break;
				}
			}
			
			airCleanerData.setMaxCadr(maxCadr);
			// Axis bounds come from whole table rows, so both extremes must fit a single row; with
			// no temperature readings the sentinels stay, and the first row accepts them.
			airCleanerData.setMaxTemperature(findTableBound(maxTemperature, minTemperature, true));
			airCleanerData.setMinTemperature(findTableBound(maxTemperature, minTemperature, false));
			airCleanerData.setMaxHumidity(findRangeBound(maxHumidity, minHumidity, true));
			airCleanerData.setMinHumidity(findRangeBound(maxHumidity, minHumidity, false));
			cleanerData.put(dayOffset, airCleanerData);
			return;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a JSONException skipped the normal return; the dialog work is posted
		// to the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				showError(uuid, -1, ResultCodes.ERROR_GENERAL);
			}
		});
	}
	/**
	 * Air-conditioner counterpart of parseCleanerLogs, with frames matched by epc alone. BB gives
	 * temperature, BA humidity, and 85 the value tracked as maxPower; FA with an offset gives room
	 * humidity or drive flags, and F1, 88, CF and F0 feed an AirConLog built for each log entry.
	 * After each entry, its resolved level fills the slot's power if that is still empty.
	 */
	private void parseAirConLogs(final String uuid, JSONObject result) {
		initAirConData();
		AirConGraphData conData = airConData.get(dayOffset);
		// The model name must parse as an integer; otherwise parseInt throws NumberFormatException
		// before the try, and the JSONException handler does not catch it.
		int verNo = Integer.parseInt(appliance.getModelName());
		try {
			JSONArray logs = result.getJSONArray("logs");
			if (logs.length() == 0) {
				return;
			}
			int maxHumidity = -1000;
			int minHumidity = 1000;
			int maxTemperature = -1000;
			int minTemperature = 1000;
			int maxPower = -1000;
			for (int i = 0; i < logs.length(); i++) {
				JSONObject log = logs.getJSONObject(i);
				int index = toTimeSlotIndex(log.getString("datetime"));
				JSONArray seg = log.getJSONArray("segments");
				// A new AirConLog for each entry, so drive frames from one log never mix with
				// another's.
				AirConLog cl = new AirConLog(verNo);
				for(int j = 0; j < seg.length(); j++) {
					JSONObject frame = seg.getJSONObject(j);
					String epc = frame.getString("epc");
					switch (epc) {
						case "F1":
							cl.setCodes(frame.getString("value"));
							break;
						// Temperature goes through clampTempValue, whose fixed 0..40 range applies
						// regardless of region, unlike the cleaner path.
						case "BB": {
							int value = clampTempValue(Integer.parseInt(frame.getString("value"), 16));
							if(conData.getPoints().get(index).getMaxReading() < value) {
								conData.getPoints().get(index).setMaxReading(value);
								if(maxTemperature < value) {
									maxTemperature = value;
								}
								if(minTemperature > value) {
									minTemperature = value;
								}
							}
							break;
						}
						case "BA": {
							// Humidity goes through clampHumidityValue: values 25..75 pass, a few
							// special codes snap to 25 or 75, and anything else becomes -1000 and
							// is ignored.
							int value = clampHumidityValue(Integer.parseInt(frame.getString("value"), 16));
							if(conData.getPoints().get(index).getCurrentReading() < value) {
								conData.getPoints().get(index).setCurrentReading(value);
								if(maxHumidity < value) {
									maxHumidity = value;
								}
								if(minHumidity > value) {
									minHumidity = value;
								}
							}
							break;
						}
						// Stored unclamped as room temperature and tracked as maxPower, which
						// becomes the day's max power.
						case "85": {
							int value = Integer.parseInt(frame.getString("value"), 16);
							if(conData.getPoints().get(index).getRoomTemp() < value) {
								conData.getPoints().get(index).setRoomTemp(value);
								if(maxPower < value) {
									maxPower = value;
								}
							}
							break;
						}
						// Drive mode counts as enabled only when the value is exactly "42".
						case "88":
							cl.setDriveModeEnabled("42".equals(frame.getString("value")));
							break;
						case "FA":
							// A missing value, or the literal text "null", switches to fallbacks:
							// offset 0x1b borrows the same entry's B3 frame, and the drive-flag
							// offsets reset to defaults.
							if(frame.isNull("value") || frame.getString("value").equals("null")) {
								switch(frame.getInt("offset")) {
									case 0x1b:
										// take the value from the B3 frame of the same log instead
										for(int k = 0; k < seg.length(); k++) {
											if(DebugLog.dumpEnabled) {
												DebugLog.logVerbose(getClass(), "EPC: " + seg.getJSONObject(k).getString("epc"));
											}
											if("B3".equals(seg.getJSONObject(k).getString("epc"))) {
												// The B3 value is stored as parsed, without the
												// halving applied to a real FA value.
												float h = Integer.parseInt(seg.getJSONObject(k).getString("value"), 16);
												conData.getPoints().get(index).setRoomHumidity(h);
												break;
											}
										}
										break;
									case 0x28:
										cl.setRemark("40");
										break;
									case 0x2A:
										cl.setFilterOn(false);
										break;
									case 0x2C:
										cl.setModelName("00");
										break;
									case 0x2D:
										cl.setDeodorOn(false);
										break;
									case 0x2E:
										cl.setPlasmaOn(false);
										break;
									case 0x37:
										cl.setAutoOff(false);
										break;
								}
								break;
							}
							switch(frame.getInt("offset")) {
								case 0x1b:
									// Room humidity is half the raw value; e.g. hex 5B (91) gives
									// 45.5.
									float h = (float) (Integer.parseInt(frame.getString("value"), 16) / 2.0);
									conData.getPoints().get(index).setRoomHumidity(h);
									break;
								case 0x28:
									cl.setRemark(frame.getString("value"));
									break;
								case 0x2A:
									cl.setFilterOn(frame.getString("value").equals("01"));
									break;
								case 0x2C:
									cl.setModelName(frame.getString("value"));
									break;
								case 0x2D:
									cl.setDeodorOn(frame.getString("value").equals("01"));
									break;
								case 0x2E:
									cl.setPlasmaOn(frame.getString("value").equals("01"));
									break;
								case 0x37:
									cl.setAutoOff(frame.getString("value").equals("01"));
									break;
							}
							break;
						case "CF":
							cl.setCode3(frame.getString("value"));
							break;
						case "F0":
							cl.setLevelValue(Integer.parseInt(frame.getString("value"), 16));
							break;
						default:
							break;
					}
				}
				// The first entry for a slot that resolves to a real level sets its power; a -1000
				// from resolveLevel lets a later entry try.
				if(conData.getPoints().get(index).getPower() == -1000) {
					conData.getPoints().get(index).setPower(cl.resolveLevel());
				}
			}
			// Same row selection as the cleaner path; with no qualifying readings, the sentinels
			// select the first row of each table.
			conData.setMaxPower(maxPower);
			conData.setMaxTemperature(findTableBound(maxTemperature, minTemperature, true));
			conData.setMinTemperature(findTableBound(maxTemperature, minTemperature, false));
			conData.setMaxHumidity(findRangeBound(maxHumidity, minHumidity, true));
			conData.setMinHumidity(findRangeBound(maxHumidity, minHumidity, false));
			airConData.put(dayOffset, conData);
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				showError(uuid, -1, ResultCodes.ERROR_GENERAL);
			}
		});
	}
	/**
	 * Returns the upper or lower bound of the first humidity row holding both minHumidity and
	 * maxHumidity, checking every row but the last, and uses the last row {25, 75} if none fits.
	 * For example min 52 and max 70 match {50, 70}, giving 70 or 50.
	 */
	private int findRangeBound(int maxHumidity, int minHumidity, boolean upper) {
		for(int i = 0; i < HUMIDITY_RANGES.length - 1; i++) {
			if(HUMIDITY_RANGES[i][INDEX_MIN] <= minHumidity && HUMIDITY_RANGES[i][INDEX_MAX] >= maxHumidity) {
				return upper 
					? HUMIDITY_RANGES[i][INDEX_MAX]
					: HUMIDITY_RANGES[i][INDEX_MIN];
			}
		}
		// return default range
		int idx = HUMIDITY_RANGES.length - 1;
		return upper 
			? HUMIDITY_RANGES[idx][INDEX_MAX]
			: HUMIDITY_RANGES[idx][INDEX_MIN];
	}
	/**
	 * Same search as findRangeBound, over the region's temperature table. For example, outside the
	 * US, min 12 and max 28 skip {0, 20} and match {10, 30}, while min 5 and max 35 fall back to
	 * {0, 40}.
	 */
	private int findTableBound(int maxTemperature, int minTemperature, boolean upper) {
		int[][] tempRanges;
		if(AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
			tempRanges = TEMP_RANGES_US;
		} else {
			tempRanges = TEMP_RANGES_DEFAULT;
		}
		for(int i = 0; i < tempRanges.length - 1; i++) {
			if(tempRanges[i][INDEX_MIN] <= minTemperature && tempRanges[i][INDEX_MAX] >= maxTemperature) {
				return upper 
					? tempRanges[i][INDEX_MAX]
					: tempRanges[i][INDEX_MIN];
			}
		}
		// return default range
		int idx = tempRanges.length - 1;
		return upper 
			? tempRanges[idx][INDEX_MAX]
			: tempRanges[idx][INDEX_MIN];
	}
	/**
	 * 温度であり得る値しか返さない
	 */
	private int clampTempValue(int value) {
		// Values 0 to 40 pass unchanged; the codes 0x80 and 0x81 become 0, 0x7d and 0x7f become
		// 40, and everything else is -1000, so it never wins a slot.
		if(value == 0x80) {
			return 0;
		} else if(value == 0x81) {
			return 0;
		} else if(value >= 0 && value <= 40) {
			return value;
		} else if(value == 0x7d) {
			return 40;
		} else if(value == 0x7f) {
			return 40;
		} else {
			return -1000;
		}
	}
	/**
	 * 湿度であり得る値しか返さない
	 */
	private int clampHumidityValue(int value) {
		// 0xfe and 0 snap to 25 and 0xff to 75; 0x64 is 100, already outside 25..75, so its branch
		// is reached and it also snaps to 75. Other values outside 25..75 give -1000.
		if(value == 0xfe) {
			return 25;
		} else if(value == 0x00) {
			return 25;
		} else if(value >= 25 && value <= 75) {
			return value;
		} else if(value == 0x64) {
			return 75;
		} else if(value == 0xff) {
			return 75;
		} else {
			return -1000;
		}
	}
	/**
	 * Humidity clamp for the cleaner path: 6..24 becomes 25, 25..75 passes, 76..99 becomes 75, and
	 * 0..5 or 100 and above give -1000; e.g. 10 gives 25 and 80 gives 75.
	 */
	private int clampPercent(int value) {
		if(value >= 6 && value < 25) {
			return 25;
		} else if(value >= 25 && value <= 75) {
			return value;
		} else if(value > 75 && value <= 99) {
			return 75;
		} else {
			return -1000;
		}
	}
	
	/**
	 * Cleaner temperature clamp by region. In the US/NA case 32..104 passes, 105..130 becomes 104
	 * and 0xff becomes 32; otherwise 0..40 passes, 41..55 (0x37) becomes 40 and 0xff becomes 0.
	 * Any other value returns -1000.
	 */
	private int clampTempRange(int value) {
		int hi;
		int extra;
		if(AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
			extra = 130;
			hi = 104;
			int lo = 32;
			if(value == 0xff) {
				return lo;
			} else if(value >= lo && value <= hi) {
				return value;
			} else if(value > hi && value <= extra) {
				return hi;
			} else {
				return -1000;
			}
		} else {
			extra = 0x37;
			hi = 40;
			int lo = 0;
			if(value == 0xff) {
				return lo;
			} else if(value >= lo && value <= hi) {
				return value;
			} else if(value > hi && value <= extra) {
				return hi;
			} else {
				return -1000;
			}
		}
	}
	
	/**
	 * Maps an F3 status code to a mode level for the slot. StatusUtil.isValidCode is checked
	 * first, so any code it accepts gives 1 even if it is listed below; 0x01 and unlisted codes
	 * give -1000, leaving the slot to a later frame.
	 */
	private int mapFanMode(int olf) {
		if(StatusUtil.isValidCode(olf)) {
			return 1;
		} else if (olf == 0x01) {
			return -1000;
		} else if (olf == 0x10) {
			return 3;
		} else if (olf == 0x11) {
			return 5;
		} else if (olf == 0x13) {
			return 4;
		} else if (olf == 0x14) {
			return 6;
		} else if (olf == 0x15) {
			return 7;
		} else if (olf == 0x16) {
			return 7;
		} else if (olf == 0x18) {
			return 7;
		} else if (olf == 0x1e) {
			return 7;
		} else if (olf == 0x20) {
			return 2;
		} else if (olf == 0x40) {
			return 8;
		} else if (olf == 0x50) {
			return 7;
		} else if (olf == 0x1a) {
			return 7;
		} else if (olf == 0x60) {
			return 7;
		} else if (olf == 0x80) {
			return 7;
		} else if (olf == 0xff) {
			return 7;
		} else {
			return -1000;
		}
	}
	
	/**
	 * 15分おきにslot分けする
	 */
	private int toTimeSlotIndex(String createdAt) {
		// Puts a log time into one of 104 quarter-hour slots. A time on the graphed day maps to
		// hour * 4 plus its quarter, e.g. 13:40 gives 52 + 2 = 54. Otherwise the quarter of the
		// hour alone is added to 100 when the time sorts before the reference, or to 96 when after
		// it; these extra slots hold the hour fetched on each side of the day.
		Calendar cdt = parseDateTime(createdAt);
		Calendar compare = Calendar.getInstance(TimeZone.getTimeZone(appliance.deviceName));
		compare.setTime(this.createdAt);
		// The reference is the activity's creation time moved by dayOffset days; the same-day case
		// compares only its day of month.
		compare.add(Calendar.DAY_OF_MONTH, dayOffset);
		int base;
		if(cdt.get(Calendar.DAY_OF_MONTH) == compare.get(Calendar.DAY_OF_MONTH)) {
			base = cdt.get(Calendar.HOUR_OF_DAY) * 4;
			int minute = cdt.get(Calendar.MINUTE);
			if(minute >= 0 && minute < 15) {
				return base + 0;
			}else if(minute >= 15 && minute < 30) {
				return base + 1;
			}else if(minute >= 30 && minute < 45) {
				return base + 2;
			}else if(minute >= 45 && minute < 60) {
				return base + 3;
			} else {
				return base;
			}
		} else if(cdt.compareTo(compare) < 0) {
			base = 100;
			int minute = cdt.get(Calendar.MINUTE);
			if(minute >= 0 && minute < 15) {
				return base + 0;
			}else if(minute >= 15 && minute < 30) {
				return base + 1;
			}else if(minute >= 30 && minute < 45) {
				return base + 2;
			}else if(minute >= 45 && minute < 60) {
				return base + 3;
			} else {
				return base;
			}
		} else {
			base = 96;// 24時間 * 4slot
			int minute = cdt.get(Calendar.MINUTE);
			if(minute >= 0 && minute < 15) {
				return base + 0;
			}else if(minute >= 15 && minute < 30) {
				return base + 1;
			}else if(minute >= 30 && minute < 45) {
				return base + 2;
			}else if(minute >= 45 && minute < 60) {
				return base + 3;
			} else {
				return base;
			}
		}
	}
	
	/**
	 * Builds 104 empty slots 15 minutes apart (minute 0 to 1545), with every value at -1000 so any
	 * real reading replaces it. Default axes are temperature 0..40, or 32..104 in the US/NA case,
	 * humidity 25..75 and PM2.5 up to 500. The result overwrites the cache entry for dayOffset.
	 */
	private void initCleanerData() {
		AirCleanerGraphData data = new AirCleanerGraphData();
		for(int i = 0; i < 104; i++) {
			AirCleanerGraphPoint point = new AirCleanerGraphPoint();
			point.setMinReading(i * 15);
			point.setDustLevel(-1000);
			point.setPollenLevel(-1000);
			point.setSmokeLevel(-1000);
			point.setOdorLevel(-1000);
			point.setMaxReading(-1000);
			point.setCurrentReading(-1000);
			point.setTemperature(-1000);
			point.setStatus(-1000);
			data.addPoint(point);
		}
		float minTemp;
		float maxTemp;
		if(AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
			maxTemp = 104;
			minTemp = 32;
		} else {
			maxTemp = 40;
			minTemp = 0;
		}
		data.setMaxTemperature(maxTemp);
		data.setMinTemperature(minTemp);
		data.setMaxHumidity(75);
		data.setMinHumidity(25);
		data.setMaxPm25(500);
		
		cleanerData.put(dayOffset, data);
	}
	
	/**
	 * Air-con version of initCleanerData, with the same 104 slots and default axes but without the
	 * cleaner-only levels and PM2.5 maximum.
	 */
	private void initAirConData() {
		AirConGraphData data = new AirConGraphData();
		for(int i = 0; i < 104; i++) {
			AirConGraphPoint p = new AirConGraphPoint();
			p.setMinReading(i * 15);
			p.setMaxReading(-1000);
			p.setCurrentReading(-1000);
			p.setRoomTemp(-1000);
			p.setPower(-1000);
			data.addPoint(p);
		}
		float minTemp;
		float maxTemp;
		if(AppUtils.isNaRegion() && "US".equals(appliance.countryCode)) {
			maxTemp = 104;
			minTemp = 32;
		} else {
			maxTemp = 40;
			minTemp = 0;
		}
		data.setMaxTemperature(maxTemp);
		data.setMinTemperature(minTemp);
		data.setMaxHumidity(75);
		data.setMinHumidity(25);
		airConData.put(dayOffset, data);
		
	}

	/**
	 * Request start: midnight of the target day in the appliance's zone minus one hour, formatted
	 * in timeZoneId. The calendar starts at the current time, and the day shift is applied before
	 * the time fields are reset.
	 */
	private String getStartTimeParam() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(appliance.deviceName));
		cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.HOUR_OF_DAY, -1);
		Date pre24 = cal.getTime();
		SimpleDateFormat s1 = new SimpleDateFormat(datePattern);
		s1.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return s1.format(pre24);
	}
	
	/**
	 * Request end: 23:59:59.999 of the target day plus one hour, i.e. 00:59:59.999 of the next
	 * day, so the reply covers the day with an hour on each side.
	 */
	private String getEndTimeParam() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(appliance.deviceName));
		cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		cal.add(Calendar.HOUR_OF_DAY, 1);
		Date now = cal.getTime();
		SimpleDateFormat s2 = new SimpleDateFormat(datePattern);
		s2.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return s2.format(now);
	}
	
	/**
	 * Shows both arrows, then hides back at -6 and next at 0, which keeps dayOffset within seven
	 * days; also refreshes the date label.
	 */
	private void updateDayButtons() {
		dayBackButton.setVisibility(View.VISIBLE);
		dayNextButton.setVisibility(View.VISIBLE);
		if(dayOffset == -6) {
			dayBackButton.setVisibility(View.INVISIBLE);
		} else if(dayOffset == 0) {
			dayNextButton.setVisibility(View.INVISIBLE);
		}
		dateText.setText(formatGraphDate());
	}
	
	/**
	 * Shows the day at dayOffset from the cache when present. Otherwise it fetches that day, and
	 * because dayChanged is set, onSuccess calls back here once the day is cached. The pager gets
	 * the new data, and the bar chart fragment is replaced on the handler.
	 */
	private void reloadChart() {
		AirCleanerGraphData cData = null;
		AirConGraphData aData = null;
		if("AIR_CON".equals(appliance.deviceClass)) {
			if(airConData.get(dayOffset) != null) {
				aData = airConData.get(dayOffset);
			} else {
				requestGraphData();
				return;
			}
		} else {
			if(cleanerData.get(dayOffset) != null) {
				cData = cleanerData.get(dayOffset);
			} else {
				requestGraphData();
				return;
			}
		}
		pagerAdapter.updateData(cData, aData);
		chartFragment = ApplianceBarFragment.newInstance(appliance, cData, aData);

		handler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_bar_chart, chartFragment);
				ft.commit();
				dismissProgress();
			}
		});
	}
	/**
	 * First display after the initial reply: builds the pager and tabs, adds the bar chart
	 * fragment and dismisses progress. Later day changes go through reloadChart instead.
	 */
	private void showChartPage() {
		AirCleanerGraphData cData = null;
		AirConGraphData aData = null;
		if("AIR_CON".equals(appliance.deviceClass)) {
			aData = airConData.get(dayOffset);
		} else {
			cData = cleanerData.get(dayOffset);
		}
		pagerAdapter = new GraphPagerAdapter(getSupportFragmentManager(), appliance, cData, aData);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);
		chartFragment = ApplianceBarFragment.newInstance(appliance, cData, aData);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_bar_chart, chartFragment);
		ft.commit();
		dismissProgress();
		// The initial tab is selected 100 ms after the tabs are attached to the pager.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tabLayout.getTabAt(initialTab).select();				
			}
		}, 100);
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.onBackPressed();
		return super.onSupportNavigateUp();
	}

	/**
	 * Chooses a message from the status and error code. Status -1 with ERROR_NETWORK or ERROR_TIMEOUT gets
	 * its own text, ERROR_RELOGIN gets the re-login text and sets isInitialized, and anything else gets
	 * the system error. When the dialog is answered, isInitialized sends the user to the appliance
	 * list; otherwise the activity finishes.
	 */
	protected void showError(
			final String uuid, int status, String errorCode) {
		String mesg;
		int messageId = R.string.error_system;
		if (status == -1) {
			if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
				messageId = R.string.error_cloud;
				mesg = getString(R.string.error_cloud);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(messageId));
				}
			} else if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
				messageId = R.string.error_timeout;
				mesg = getString(R.string.error_timeout);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(messageId));
				}
			} else if (errorCode.equals(ResultCodes.ERROR_RELOGIN)) {
				mesg = getString(R.string.error_relogin);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(R.string.error_relogin));
				}
				isInitialized = true;
			} else {
				mesg = getString(R.string.error_system);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(messageId));
				}
			}
		} else {
			mesg = getString(R.string.error_system);
			if (DebugLog.warnEnabled) {
				DebugLog.logError(getClass(),
						getString(R.string.error_system) + "  getErrorCode:" + status);
			}
		}
		showMessage(mesg, new MessageListener() {
			@Override
			public void onResult(int which) {
				if (isInitialized) {
					isInitialized = false;
					ActivityNavigator nav = ActivityNavigator.getInstance();
					nav.toApplianceListMode(ApplianceGraphActivity.this.getActivity());
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Request failure: logs, then moves progress dismissal and the error dialog onto the handler.
	 */
	@Override
	public void onError(final String uuid, final int status, final String errorCode) {
		pendingRequests.decrementAndGet();
		if (DebugLog.warnEnabled) {
			DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s",status, errorCode));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				showError(uuid, status, errorCode);
			}
		});
	}

	/**
	 * Parses on the calling thread, then posts the display step to the handler, where dayChanged
	 * decides between building the pages and refreshing them.
	 */
	@Override
	public void onSuccess(String uuid, JSONObject result) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), "onComplete");
		}
		// A reply for an earlier or no longer selected day is dropped.
		if (pendingRequests.decrementAndGet() > 0 || requestedDayOffset != dayOffset) {
			return;
		}
		if("AIR_CON".equals(appliance.deviceClass)) {
			parseAirConLogs(uuid, result);
		} else {
			parseCleanerLogs(uuid, result);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dayChanged) {
					reloadChart();
				} else {
					showChartPage();
				}
			}
		});
	}

	/**
	 * Order matters: createdAt is fixed before any parsing, the handler exists before any callback
	 * can arrive, and appliance is known before the cache map and title are chosen. The request
	 * goes out last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createdAt = new Date(System.currentTimeMillis());

		setContentView(R.layout.activity_appliancer_graph);
		handler = new Handler();
		int tab = 0;
		Intent intent = getIntent();
		// Saved state wins over the intent, so a re-created activity keeps its appliance and last
		// tab.
		if(savedInstanceState != null) {
			appliance = (ApplianceInfo) savedInstanceState.getParcelable("APPLIANCE");
			tab = savedInstanceState.getInt("TAB");
		} else {
			appliance = (ApplianceInfo) intent.getParcelableExtra("appliance");
			tab = intent.getIntExtra("tab", 0);
		}
		initialTab = tab;
		Toolbar appBar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(appBar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if ("AIR_CON".equals(appliance.deviceClass)) {
				getSupportActionBar().setTitle(getString(R.string.graph_title_aircon));
			} else {
				getSupportActionBar().setTitle(getString(R.string.graph_title_aircleaner));
			}
		}
		if ("AIR_CON".equals(appliance.deviceClass)) {
			airConData = new HashMap<>();
		} else {
			cleanerData = new HashMap<>();
		}
		dateText = (TextView) findViewById(R.id.text_day);
		dayBackButton = (ImageButton) findViewById(R.id.btn_day_back);
		dayBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dayBackButton.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dayBackButton.setEnabled(true);
					}
				}, 1000);	// 連続的な押下を防ぐ
				// dayOffset changes first because updateDayButtons and reloadChart read it.
				// dayChanged is set before reloadChart so that any fetch it starts comes back
				// through reloadChart rather than showChartPage.
				dayOffset--;
				updateDayButtons();
				dayChanged = true;
				reloadChart();
			}
		});
		dayNextButton = (ImageButton) findViewById(R.id.btn_day_next);
		dayNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dayNextButton.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dayNextButton.setEnabled(true);
					}
				}, 1000);	// 連続的な押下を防ぐ
				// Same order as the back button, moving one day forward.
				dayOffset++;
				updateDayButtons();
				dayChanged = true;
				reloadChart();
			}
		});
		// Sets the label and hides the next arrow for today before any data arrives.
		updateDayButtons();
		showProgress(getString(R.string.progress_graph));
		requestGraphData();
	}
	@Override
	protected void onDestroy() {

		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(),">> onDestroy <<");
		}

		super.onDestroy();

	}
	/**
	 * The home item finishes the activity directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(),">> onRestoreInstanceState <<");
		}
		// The saved dialog entry is removed before the framework restore runs, so no saved dialogs
		// are restored; appliance is then read again from the bundle.
		savedInstanceState.remove("android:savedDialogs");
		super.onRestoreInstanceState(savedInstanceState);
		appliance = (ApplianceInfo) savedInstanceState.getParcelable("APPLIANCE");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(),">> onSaveInstanceState <<");
		}

		super.onSaveInstanceState(outState);

		// Keys match those read in onCreate and onRestoreInstanceState.
		outState.putParcelable("APPLIANCE", appliance);
		// the pager only exists once the first graph data has arrived
		outState.putInt("TAB", viewPager != null ? viewPager.getCurrentItem() : initialTab);
	}


	/**
	 * Fills the caller's intent rather than creating one; the "appliance" and "tab" extras are the
	 * keys onCreate reads.
	 */
	public static Intent newIntent(Intent intent, ApplianceInfo appliance, int indexToShow) {
		intent.setAction(ACTION_APPLICATION_GRAPH);
		intent.putExtra("appliance", appliance);
		intent.putExtra("tab", indexToShow);
		return intent;
	}
	
	/**
	 * Buckets a value into 0..3: 0 gives 0, 1..33 gives 1, 34..66 gives 2, and anything else,
	 * including negatives, gives 3.
	 */
	private int toThreeLevel(int val) {
		if(val == 0) {
			return 0;
		} else if(val > 0 && val <= 33) {
			return 1;
		} else if(33 < val && val <= 66) {
			return 2;
		} else {
			return 3;
		}
	}
	/**
	 * Five-step version: 0 gives 0, 1..25 gives 1, 26..50 gives 2, 51..75 gives 3, and everything
	 * else gives 4; e.g. 76 gives 4.
	 */
	private int toFiveLevel(int val) {
		if(val == 0) {
			return 0;
		} else if(val > 0 && val <= 25) {
			return 1;
		} else if(25 < val && val <= 50) {
			return 2;
		} else if(50 < val && val <= 75) {
			return 3;
		} else {
			return 4;
		}
	}
}
