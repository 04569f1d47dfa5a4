/*
 * Shows a weather screen for a postal code and provides static helpers that other screens call.
 * onCreate fills the header from intent extras, binds every view and then calls requestWeather.
 * The success callback fills the area name, the main icon, up to five hourly slots, up to three
 * daily slots, today's laundry, pollen, dust and PM2.5 indices, and a credit line. An AREA of
 * E0001 in any response makes the request repeat with the fixed code 1000005.
 * requestPinpointWeather, getArea, getPointTemperature and getPointHumidity are static so another
 * activity can fetch and show today's area, temperature and humidity in its own views that use the
 * same ids. Missing JSON fields fall back to empty strings, and several displays swap an empty
 * value or the text null for the unknown-value resource.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited showProgress, dismissProgress and showMessage for the loading indicator
 * and the error dialog. MessageListener is also not declared here. Every view field below is bound
 * in onCreate before the forecast request starts.
 */
public class PinpointWeatherInformationActivity extends BaseDialogActivity {

        /**
         * Area label in this screen's layout. requestWeather's success path writes AREA into it
         * and replaces the text onCreate took from the observatory_area extra.
         */
        private TextView observatoryArea;
        private TextView dateText;
        /**
         * These two show the current values passed as extras. They are separate views from
         * pwi_point_temperature and pwi_point_humidity, which only requestPinpointWeather writes.
         */
        private TextView temperatureText;
        private TextView humidityText;
        /**
         * Main weather icon. setPointForecast sets it once for each PointList entry whose DATE is
         * already past, so the last past entry in list order decides the final image.
         */
        private ImageView weatherImage;
        /**
         * Title and value pairs for today's indices. setWeeklyForecast shows or hides each pair
         * together, so a title never stays visible without its value.
         */
        private TextView laundryTitle;
        private TextView laundryText;
        private TextView pollenTitle;
        private TextView pollenText;
        private TextView dustTitle;
        private TextView dustText;
        private TextView pm25Title;
        private TextView pm25Text;
        /**
         * Five hourly slots, each a label, an icon and a temperature with the same suffix.
         * setPointForecast fills them in PointList order from entries that are not yet past. Slots
         * with no matching entry keep their layout defaults.
         */
        private TextView hourLabel1;
        private TextView hourLabel2;
        private TextView hourLabel3;
        private TextView hourLabel4;
        private TextView hourLabel5;
        private ImageView hourIcon1;
        private ImageView hourIcon2;
        private ImageView hourIcon3;
        private ImageView hourIcon4;
        private ImageView hourIcon5;
        private TextView hourTemperature1;
        private TextView hourTemperature2;
        private TextView hourTemperature3;
        private TextView hourTemperature4;
        private TextView hourTemperature5;
        /**
         * Three daily slots, each a weekday label, icon, max/min text and rain chance.
         * setWeeklyForecast fills them from future WeeklyList entries whose weekday is not
         * today's.
         */
        private TextView dayLabel1;
        private TextView dayLabel2;
        private TextView dayLabel3;
        private ImageView dayIcon1;
        private ImageView dayIcon2;
        private ImageView dayIcon3;
        private TextView dayMaxMin1;
        private TextView dayMaxMin2;
        private TextView dayMaxMin3;
        private TextView rainChance1;
        private TextView rainChance2;
        private TextView rainChance3;
        /**
         * Receives the CREDIT text, which may be empty, once the forecast has loaded.
         */
        private TextView creditText;

        /**
         * Created with no looper argument while the activity is constructed on the main thread, so
         * posted Runnables run on the UI thread. requestWeather's error path relies on this to
         * show its dialog.
         */
        private Handler handler = new Handler();

        /**
         * Returns the top-level AREA string. If the key is absent or reading it throws
         * JSONException, it returns an empty string instead. Both request methods compare this
         * result with E0001 before using it as a place name.
         */
        public static String getArea(JSONObject json) {
            String obserArea = "";
            try {
                if (json.has("AREA")) {
                    obserArea = json.getString("AREA");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Trace output throughout this class is gated by DebugLog.traceEnabled and only logs
            // values. It never changes what a method returns.
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getArea: area: " + obserArea);
            }

            return obserArea;
        }
        
        /**
         * Same lookup as getArea, applied to the CREDIT key. An absent key or a read failure
         * yields an empty string, and that is written to creditText without substitution.
         */
        private String getCredit(JSONObject json){
        	String credit = "";
        	try{
        		if(json.has("CREDIT")){
        			credit = json.getString("CREDIT");
        		}
        			
        	}catch(JSONException e){
        		e.printStackTrace();
        	}
        	if (DebugLog.traceEnabled) {
                DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getCredit: credit: " + credit);
            }
            
        	return credit;
        }

        /**
         * Chooses one PointList entry by hour and returns its HUMIDITY string. It walks the list
         * backwards, skips entries whose HOUR is later than the current HOUR_OF_DAY, and takes the
         * first remaining entry that has HOUR. For example, at 14:20 with HOURs 9, 12 and 15 it
         * skips 15 and returns the humidity of the 12 entry. It returns an empty string when
         * PointList is absent, when every HOUR is in the future, or when the list is empty.
         */
        public static String getPointHumidity(JSONObject json) {
        	Calendar cal = Calendar.getInstance();
        	// The device's local hour (0 to 23) is read once per call. HOUR values are compared
        	// against it as plain integers.
        	int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        	if (DebugLog.traceEnabled) {
        	    DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointHumidity: hourOfDay: " + hourOfDay);
        	}

            String pointHumidity = "";
            try {
                if (json.has("PointList")) {
                    JSONArray pointListArray = json.getJSONArray("PointList");
                    if (DebugLog.traceEnabled) {
                    	String strPointListArray = String.valueOf(pointListArray);
                        DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointHumidity: pointListArray: " + strPointListArray);
                    }

                    // Going from the last index down makes the first qualifying entry the one
                    // nearest the end of the list. The array order therefore decides which hour is
                    // used.
                    for (int cnt=pointListArray.length()-1; cnt>=0; cnt--)
                    {
                        JSONObject point = pointListArray.getJSONObject(cnt);
                        if (DebugLog.traceEnabled) {
                        	String strPoint = String.valueOf(point);
                            DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointHumidity: point: " + strPoint);
                        }

                        // Entries without HOUR do not end the loop; the walk moves on to the
                        // previous index.
                        if (point.has("HOUR")) {
                        	String strHour = point.getString("HOUR");
                        	if (DebugLog.traceEnabled) {
                        	    DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointHumidity: hour: " + strHour);
                        	}

                        	// 現在の時刻より未来はスキップする,直近の時刻を採用 
                        	if (Integer.parseInt(strHour) > hourOfDay) {
                        		continue;
                        	}

                        	// The break below runs even when the chosen entry has no HUMIDITY. An
                        	// earlier entry is never used as a fallback, and the result stays
                        	// empty.
                        	if (point.has("HUMIDITY")) {
                        		pointHumidity = point.getString("HUMIDITY");
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointHumidity: pointHumidity: " + pointHumidity);
            }

            return pointHumidity;
        }
        
        /**
         * Uses exactly the same selection as getPointHumidity and returns the chosen entry's TEMP.
         * Each call reads the clock on its own. Keep the two methods' rules identical so the
         * temperature and humidity shown together come from the same entry.
         */
        public static String getPointTemperature(JSONObject json) {
        	Calendar cal = Calendar.getInstance();
        	int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        	if (DebugLog.traceEnabled) {
        	    DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointTemp: hourOfDay: " + hourOfDay);
        	}

            String pointTemp = "";
            try {
                if (json.has("PointList")) {
                    JSONArray pointListArray = json.getJSONArray("PointList");
                    if (DebugLog.traceEnabled) {
                    	String strPointListArray = String.valueOf(pointListArray);
                        DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointTemp: pointListArray: " + strPointListArray);
                    }

                    for (int cnt=pointListArray.length()-1; cnt>=0; cnt--)
                    {
                        JSONObject point = pointListArray.getJSONObject(cnt);
                        if (DebugLog.traceEnabled) {
                        	String strPoint = String.valueOf(point);
                            DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointTemp: point: " + strPoint);
                        }

                        if (point.has("HOUR")) {
                        	String strHour = point.getString("HOUR");
                        	if (DebugLog.traceEnabled) {
                        	    DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointTemp: hour: " + strHour);
                        	}

                        	// 現在の時刻より未来はスキップする,直近の時刻を採用 
                        	if (Integer.parseInt(strHour) > hourOfDay) {
                        		continue;
                        	}

                        	// If the selected entry lacks TEMP, the search still stops here and
                        	// the result stays an empty string.
                        	if (point.has("TEMP")) {
                        		pointTemp = point.getString("TEMP");
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(PinpointWeatherInformationActivity.class, "getPointTemp: pointTemp: " + pointTemp);
            }

            return pointTemp;
        }

        /**
         * Asks the appliance API for today's pinpoint weather for zipCode. It writes the area,
         * temperature and humidity into the given activity's pwi_observatory_area,
         * pwi_point_temperature and pwi_point_humidity views, so that activity's layout must
         * contain all three ids. Unlike requestWeather, it shows no progress and no error dialog.
         */
        public static void requestPinpointWeather(final Activity activity, String zipCode) {
        	ApplianceApi info = AppModel.getInstance().getApplianceApi();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            // The date is sent as eight digits, yyyyMMdd, taken from the device's default time
            // zone.
            String today = format.format(new Date());

            info.getPinpointWeather(zipCode, today, new ApplianceApi.ResponseCallback() {

                @Override
                public void onError(String command, int state, String code) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: start");
                    }
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: command: " + command);
                    }
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: code: " + code);
                    }
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: end");
                    }
                }

                @Override
                public void onSuccess(String command, final JSONObject json) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onComplete: start");
                    }
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onComplete: command: " + command);
                    }
                    if (DebugLog.traceEnabled) {
                    	String strJson = String.valueOf(json);
                        DebugLog.logDebug(getClass(), "onComplete: json: " + strJson);
                    }

                	// View updates go through runOnUiThread, so they run on the activity's UI
                	// thread whatever thread delivers the callback.
                	activity.runOnUiThread(new Runnable() {

                		@Override
                		public void run() {
                            String obserArea = getArea(json);

                            if (DebugLog.traceEnabled) {
                            	DebugLog.logDebug(getClass(), "onComplete: observatoryArea: " + obserArea);
                            }
                            
                            // An AREA of E0001 restarts the whole request with the fixed code
                            // 1000005. This response is then dropped without touching any view, so
                            // the retry's callback does the display.
                            if ("E0001".equals(obserArea)) {
                            	requestPinpointWeather(activity, "1000005");
                            	return;
                            }
                            // Global builds show a fixed string resource in the area label instead
                            // of the returned AREA. Other builds show AREA as returned, which may
                            // be empty.
                            if (AppUtils.isGlobalBuild()) {
                                TextView observatoryArea = (TextView) activity.findViewById(R.id.pwi_observatory_area);
                            	observatoryArea.setText(R.string.airclean_weather_accuweather);
                            } else {
                                TextView observatoryArea = (TextView) activity.findViewById(R.id.pwi_observatory_area);
                            	observatoryArea.setText(obserArea);
                            }

                            String pointTemperature = getPointTemperature(json);
                            // org.json's getString turns a JSON null into the text null. Both that
                            // text and an empty result therefore show the unknown-value string.
                            if (TextUtils.isEmpty(pointTemperature) || "null".equals(pointTemperature)) {
                                TextView temperatureText = (TextView) activity.findViewById(R.id.pwi_point_temperature);
                                temperatureText.setText(activity.getString(R.string.airclean_weather_unknown));
                            }
                            else {
                                TextView temperatureText = (TextView) activity.findViewById(R.id.pwi_point_temperature);
                                temperatureText.setText(pointTemperature);
                            }

                            // The humidity is shown under the same rule as the temperature above.
                            String pointHumidity = getPointHumidity(json);
                            if (TextUtils.isEmpty(pointHumidity) || "null".equals(pointHumidity)) {
                                TextView humidityText = (TextView) activity.findViewById(R.id.pwi_point_humidity);
                                humidityText.setText(activity.getString(R.string.airclean_weather_unknown));
                            }
                            else {
                                TextView humidityText = (TextView) activity.findViewById(R.id.pwi_point_humidity);
                                humidityText.setText(pointHumidity);
                            }
                		}
                	});
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onComplete: end");
                    }
                }
            });
        }

        /**
         * Starts this screen's forecast request and returns getWeather's status code. onCreate
         * shows progress only when the code is 0. The E0001 retry dismisses progress at once when
         * the code is negative. Both callbacks end by dismissing progress: the error path before
         * its message dialog, the success path after all views are filled.
         */
        private int requestWeather(String zipCode) {
            ApplianceApi info = AppModel.getInstance().getApplianceApi();

            return info.getWeather(zipCode, new ApplianceApi.ResponseCallback() {

                @Override
                public void onError(String command, int state, String code) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: start");
                    }
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: command: " + command);
                    }
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: state: " + state);
                    }
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: code: " + code);
                    }

                    int messageId;
                    // Only ERROR_NETWORK selects the cloud error text; every other code gets the
                    // system error text. The string is resolved before posting, so the Runnable
                    // only carries the final message.
                    if (code.equals(ResultCodes.ERROR_NETWORK)) {
                    	messageId = R.string.error_cloud;
                    } else {
                        messageId = R.string.error_system;
                    }
                    final String message = getString(messageId);
                    // Posted through the main-thread handler because the dialog and progress view
                    // must be touched on the UI thread. The listener finishes the activity
                    // whatever result the dialog reports, so an error always closes this screen.
                    handler.post(new Runnable() {

						@Override
						public void run() {
		                    dismissProgress();
		                    showMessage(message, new MessageListener() {

		                        @Override
		                        public void onResult(int result) {
		                            finish();
		                        }
		                    });

						}
                    	
                    });
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onError: end");
                    }
                }

                @Override
                public void onSuccess(String command, final JSONObject json) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onComplete: start");
                    }
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onComplete: command: " + command);
                    }
                    if (DebugLog.traceEnabled) {
                    	String strJson = String.valueOf(json);
                        DebugLog.logDebug(getClass(), "onComplete: json: " + strJson);
                    }

                    // Runs on the UI thread and writes straight into the view fields, which
                    // onCreate bound before the request began.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String obserArea = getArea(json);

                            if (DebugLog.traceEnabled) {
                                DebugLog.logDebug(getClass(), "onComplete: observatoryArea: " + obserArea);
                            }
                           
                            // E0001 reveals the pwi_error view and reissues the request with
                            // 1000005 while progress stays visible. If the reissue returns a
                            // negative status, progress is dismissed here. Otherwise the reissue's
                            // callbacks dismiss it, since both of them do. The return skips
                            // filling views from the E0001 response.
                            if ("E0001".equals(obserArea)) {
                        		findViewById(R.id.pwi_error).setVisibility(View.VISIBLE);
                        		if (requestWeather("1000005") < 0) {
                        		    dismissProgress();
                        		}
                        		return;
                            }
                            // Hourly and weekly slots are filled before the credit line. Progress
                            // is dismissed only after every part has been written.
                            observatoryArea.setText(obserArea);

                            setPointForecast(json);
                            setWeeklyForecast(json);
                            creditText.setText(getCredit(json));
                            dismissProgress();

                        }
                    });
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "onComplete: end");
                    }
                }
            });
        }
        
        /**
         * Maps a weather code string to a drawable by testing fixed groups in an if/else chain,
         * and the first group that matches wins. Anything unmatched falls to the final else and
         * gets ic_weather_sun1. That includes null, an empty string and any other text. Because
         * every branch assigns res_id, the starting 0 is never returned. For example, 132 skips
         * the first group, matches the second and returns ic_weather_sun2.
         */
        private int getWeatherIconResource(String weatherId) {
        	int res_id = 0;

            // equals is called on the literal, so a null weatherId compares false instead of
            // throwing. It then ends up in the default branch.
            if ("100".equals(weatherId) ||
                "123".equals(weatherId) ||
                "124".equals(weatherId) ||
                "130".equals(weatherId) ||
                "131".equals(weatherId) ||
            	"500".equals(weatherId) ||
            	"600".equals(weatherId) ) {
                res_id = R.drawable.ic_weather_sun1;
            }
            else if ("101".equals(weatherId) ||
                     "132".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun2;
            }
            else if ("102".equals(weatherId) ||
                     "103".equals(weatherId) ||
                     "106".equals(weatherId) ||
                     "107".equals(weatherId) ||
                     "120".equals(weatherId) ||
                     "121".equals(weatherId) ||
                     "140".equals(weatherId) ||
                     "108".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun3;
            }
            else if ("104".equals(weatherId) ||
                     "105".equals(weatherId) ||
                     "160".equals(weatherId) ||
                     "170".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun4;
            }
            else if ("871".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun5;
            }
            else if ("110".equals(weatherId) ||
                     "111".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun6;
            }
            else if ("112".equals(weatherId) ||
                     "113".equals(weatherId) ||
                     "114".equals(weatherId) ||
                     "118".equals(weatherId) ||
                     "122".equals(weatherId) ||
                     "126".equals(weatherId) ||
                     "127".equals(weatherId) ||
                     "128".equals(weatherId) ||
                     "129".equals(weatherId) ||
                     "119".equals(weatherId) ||
                     "125".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun7;
            }
            else if ("115".equals(weatherId) ||
                     "116".equals(weatherId) ||
                     "117".equals(weatherId) ||
                     "181".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun8;
            }
            else if ("881".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_sun9;
            }
            else if ("200".equals(weatherId) ||
                     "209".equals(weatherId) ||
                     "231".equals(weatherId) ) {
            	res_id = R.drawable.ic_weather_cloud1;
            }
            else if ("201".equals(weatherId) ||
                     "223".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud2;
            }
            else if ("202".equals(weatherId) ||
                     "203".equals(weatherId) ||
                     "206".equals(weatherId) ||
                     "207".equals(weatherId) ||
                     "220".equals(weatherId) ||
                     "221".equals(weatherId) ||
                     "240".equals(weatherId) ||
                     "208".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud3;
            }
            else if ("204".equals(weatherId) ||
                     "205".equals(weatherId) ||
                     "250".equals(weatherId) ||
                     "260".equals(weatherId) ||
                     "270".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud4;
            }
            else if ("572".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud5;
            }
            else if ("872".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud6;
            }
            else if ("210".equals(weatherId) ||
                     "211".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud7;
            }
            else if ("212".equals(weatherId) ||
                     "213".equals(weatherId) ||
                     "214".equals(weatherId) ||
                     "218".equals(weatherId) ||
                     "222".equals(weatherId) ||
                     "224".equals(weatherId) ||
                     "225".equals(weatherId) ||
                     "226".equals(weatherId) ||
                     "227".equals(weatherId) ||
                     "219".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud8;
            }
            else if ("215".equals(weatherId) ||
                     "216".equals(weatherId) ||
                     "217".equals(weatherId) ||
                     "228".equals(weatherId) ||
                     "229".equals(weatherId) ||
                     "230".equals(weatherId) ||
                     "281".equals(weatherId) ) {
            	res_id = R.drawable.ic_weather_cloud9;
            }
            else if ("582".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud10;
            }
            else if ("882".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_cloud11;
            }
            else if ("300".equals(weatherId) ||
                     "304".equals(weatherId) ||
                     "306".equals(weatherId) ||
                     "328".equals(weatherId) ||
                     "329".equals(weatherId) ||
                     "350".equals(weatherId) ||
                     "308".equals(weatherId) ) {
            	res_id = R.drawable.ic_weather_rain1;
            }
            else if ("301".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain2;
            }
            else if ("302".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain3;
            }
            else if ("303".equals(weatherId) ||
                    "309".equals(weatherId) ||
                    "322".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain4;
            }
            else if ("573".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain5;
            }
            else if ("873".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain6;
            }
            else if ("311".equals(weatherId) ||
                     "316".equals(weatherId) ||
                     "320".equals(weatherId) ||
                     "323".equals(weatherId) ||
                     "324".equals(weatherId) ||
                     "325".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain7;
            }
            else if ("313".equals(weatherId) ||
                     "317".equals(weatherId) ||
                     "321".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain8;
            }
            else if ("314".equals(weatherId) ||
                     "315".equals(weatherId) ||
                     "326".equals(weatherId) ||
                     "327".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain9;
            }
            else if ("583".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain10;
            }
            else if ("883".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_rain11;
            }
            else if ("400".equals(weatherId) ||
                     "405".equals(weatherId) ||
                     "425".equals(weatherId) ||
                     "426".equals(weatherId) ||
                     "427".equals(weatherId) ||
                     "450".equals(weatherId) ||
                     "340".equals(weatherId) ||
                     "406".equals(weatherId) ||
                     "407".equals(weatherId) ) {
            	res_id = R.drawable.ic_weather_snow1;
            }
            else if ("401".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow2;
            }
            else if ("402".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow3;
            }
            else if ("403".equals(weatherId) ||
                     "409".equals(weatherId)) {
            	res_id =R.drawable.ic_weather_snow4;
            }
            else if ("874".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow5;
            }
            else if ("411".equals(weatherId) ||
                     "420".equals(weatherId) ||
                     "361".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow6;
            }
            else if ("413".equals(weatherId) ||
                     "421".equals(weatherId) ||
                     "371".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow7;
            }
            else if ("414".equals(weatherId) ||
                     "422".equals(weatherId) ||
                     "423".equals(weatherId) ||
                     "424".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow8;
            }
            else if ("884".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_snow9;
            }
            else if ("550".equals(weatherId)) {
            	// From here on each group holds a single code and maps one-to-one to its own
            	// drawable.
            	res_id = R.drawable.ic_weather_megasun1;
            }
            else if ("552".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megasun2;
            }
            else if ("553".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megasun3;
            }
            else if ("558".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megasun4;
            }
            else if ("562".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megasun5;
            }
            else if ("563".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megasun6;
            }
            else if ("568".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megasun7;
            }
            else if ("850".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain1;
            }
            else if ("851".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain2;
            }
            else if ("852".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain3;
            }
            else if ("853".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain4;
            }
            else if ("854".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain5;
            }
            else if ("855".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain6;
            }
            else if ("861".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain7;
            }
            else if ("862".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain8;
            }
            else if ("863".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain9;
            }
            else if ("864".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain10;
            }
            else if ("865".equals(weatherId)) {
            	res_id = R.drawable.ic_weather_megarain11;
            }
            else {
            	res_id = R.drawable.ic_weather_sun1;
            }

            return res_id;
        }

        /**
         * Walks PointList in order. An entry whose DATE is already past sets the main icon and
         * takes no slot. Any other dated entry fills the next hourly slot with its DATE hour, its
         * icon and its TEMP, and the walk stops after the fifth slot. For example, at 14:30 with
         * entries at 12:00, 15:00, 18:00 and 21:00, the 12:00 entry sets the main icon, the other
         * three fill slots 1 to 3, and slots 4 and 5 are left unchanged. A missing PointList
         * leaves every hourly view as it was.
         */
        private void setPointForecast(JSONObject json) {
        	try{
        		if (!json.has("PointList")){
        			return;
        		}
	        	JSONArray pointListArray = json.getJSONArray("PointList");
	        	if(DebugLog.traceEnabled){
	        		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setPoint: pointListArray: " + pointListArray);
	        	}
	        	int cnt = 0;

	        	// j visits every entry, while cnt counts only filled slots. Past or undated
	        	// entries therefore never shift the slot numbering.
	        	for(int j=0; j < pointListArray.length();j++){
	        		JSONObject point = pointListArray.getJSONObject(j);
	        		if(DebugLog.traceEnabled){
	            		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setPoint: point: " + point);
	            	}
	        		
	        		// Entries without DATE are ignored entirely: they neither set the main icon
	        		// nor take a slot.
	        		if(point.has("DATE")){
	        			String date = point.getString("DATE");
	        			if(DebugLog.traceEnabled){
	                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setPoint: date: " + date);
	                	}
	        			
	        			String weatherId = "";
	        			String temp = "";
	        			Calendar cal = null;
	        			String hourOfDay = "";
	        			// DATE must match DATE_FORMAT, including a numeric zone offset, so the
	        			// parsed instant can be compared with the current time.
	        			try{
	        				// 過去の予報は現在の天気として表示する
			        		if(new Date().compareTo(new SimpleDateFormat(DATE_FORMAT).parse(date))>0){
			        			if(point.has("WEATHER")){
			        				weatherId = point.getString("WEATHER");
		                        }
			        			// A past entry without WEATHER passes an empty code here, which
			        			// gives the default icon.
			        			weatherImage.setImageResource(getWeatherIconResource(weatherId));
			        			// continue keeps past entries out of cnt. Each later past entry
			        			// overwrites the main icon set by the one before it.
			        			continue;
			        		}
	        				cal = Calendar.getInstance();
	        				cal.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
	                	}catch(ParseException e){
	                		cal = null;
	                		e.printStackTrace();
	                	}
	        			if(cal!=null){
	        				// The parsed instant is placed in a Calendar in the device's default
	        				// time zone. The label therefore shows the local hour, not the hour
	        				// written in DATE.
	        				hourOfDay = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
	        			}
	        			if(DebugLog.traceEnabled){
	                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setPoint: hourOfDay: " + hourOfDay);
	                	}
	
	        			if(point.has("WEATHER")){
	        				weatherId = point.getString("WEATHER");
	                    }
	                	if(point.has("TEMP")){
	                		temp = point.getString("TEMP");
	                    }
	                	
	                	// cnt selects the slot. weather_hour_string receives the hour text and
	                	// roominfo_temperature receives TEMP. A missing TEMP is formatted as an
	                	// empty string, not the unknown-value text.
	                	switch(cnt){
	                	case 0:
	                		hourLabel1.setText(getString(R.string.weather_hour_string, hourOfDay));
	                		hourIcon1.setImageResource(getWeatherIconResource(weatherId));
	                		hourTemperature1.setText(getString(R.string.roominfo_temperature, temp));
	                		break;
	    	            case 1:
	    	            	hourLabel2.setText(getString(R.string.weather_hour_string, hourOfDay));
	                		hourIcon2.setImageResource(getWeatherIconResource(weatherId));
	                		hourTemperature2.setText(getString(R.string.roominfo_temperature, temp));
	                		break;
	    	            case 2:
	    	            	hourLabel3.setText(getString(R.string.weather_hour_string, hourOfDay));
	                		hourIcon3.setImageResource(getWeatherIconResource(weatherId));
	                		hourTemperature3.setText(getString(R.string.roominfo_temperature, temp));
	                		break;
	    	            case 3:
	    	            	hourLabel4.setText(getString(R.string.weather_hour_string, hourOfDay));
	                		hourIcon4.setImageResource(getWeatherIconResource(weatherId));
	                		hourTemperature4.setText(getString(R.string.roominfo_temperature, temp));
	                		break;
	    	            case 4:
	    	            	hourLabel5.setText(getString(R.string.weather_hour_string, hourOfDay));
	                		hourIcon5.setImageResource(getWeatherIconResource(weatherId));
	                		hourTemperature5.setText(getString(R.string.roominfo_temperature, temp));
	                		break;
	    	            default:
	    	            	break;
	                	}
	                	// The walk ends once five slots are filled, so the default branch above is
	                	// never reached.
	                	if(5 == ++cnt){
	            			break;
	            		}
	        		}
	        	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Walks WeeklyList in order. The entry whose weekday name matches today's supplies today's
         * laundry, pollen, dust and PM2.5 indices and takes no slot. Entries whose DATE is past
         * are skipped. The rest fill daily slots 1 to 3 with weekday, icon, max/min temperature
         * and rain chance, and the walk stops after the third. Only the weekday name is compared,
         * not the full date, so any entry on the same weekday as today takes the indices branch.
         */
        private void setWeeklyForecast(JSONObject json) {
        		try{
	        		if (!json.has("WeeklyList")){
	        			return;
	        		}
	
	        		JSONArray weeklyListArray = json.getJSONArray("WeeklyList");
	            	if(DebugLog.traceEnabled){
	            		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: weeklyListArray: " + weeklyListArray);
	            	}
	            	
	        		int cnt = 0;
	            	// As in setPointForecast, j visits every entry and cnt counts only filled
	            	// slots.
	            	for(int j=0;j<weeklyListArray.length();j++){
	                	JSONObject weekly = weeklyListArray.getJSONObject(j);
	                	if(DebugLog.traceEnabled){
	                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: weekly: " + weekly);
	                	}
	
	                	if(weekly.has("DATE")){
	                		String date = weekly.getString("DATE");
	                		if(DebugLog.traceEnabled){
	                    		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: date: " + date);
	                    	}
	                		
	                		String dow = "";
		        			String weatherId = "";
		        			String tempmax = "";
		        			String tempmin = "";
		        			String pop = "";
		        			try{
			        			// The E pattern gives the weekday text in the default locale, so
			        			// daily labels follow the device language. The today check formats
			        			// the current date with the same pattern so both sides use the
			        			// same text.
			        			dow = new SimpleDateFormat("E").format(new SimpleDateFormat(DATE_FORMAT).parse(date));
				        		if(DebugLog.traceEnabled){
				            		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: dayOfWeek: " + dow);
				            	}
				            	
				            	// 今日の分は生活指数だけを表示する
				            	if(dow.equals(new SimpleDateFormat("E").format(new Date()))){
				                    // Each of the four indices is handled on its own. A missing
				                    // value or the text null hides its title and value. A present
				                    // value sets the text and makes both visible again, so
				                    // visibility is reset in both directions on every response.
				                    String wash = "";
				                    String pollen = "";
				                    String yellow_sand = "";
				                    String pm25 = "";
				                    
				            		if(weekly.has("WASH")){
				                        wash = weekly.getString("WASH");
				                    }
				                    if(DebugLog.traceEnabled){
				                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: wash: " + wash);
				                	}
				                    
				                    if(TextUtils.isEmpty(wash) || wash.equals("null")){
			                        	laundryText.setVisibility(View.GONE);
			                        	laundryTitle.setVisibility(View.GONE);
			                        }
				                    else{
				                    	String washToday = "";
					            		// WASH is tested against 80, then 60, then 40, from the
					            		// top. For example, 72 fails 80 and passes 60, giving 乾く;
					            		// 40 gives 乾きにくい; 39 or less gives 部屋干し. The value must be
					            		// an integer string.
					            		if(80<=Integer.parseInt(wash)){
					                    	washToday = "よく乾く";
					                    }
					                    else if(60<=Integer.parseInt(wash)){
					                    	washToday = "乾く";
					                    }
					                    else if(40<=Integer.parseInt(wash)){
					                    	washToday = "乾きにくい";
					                    }
					                    else {
					                    	washToday = "部屋干し";
					                    }
					                    laundryText.setText(washToday);
			                        	laundryText.setVisibility(View.VISIBLE);
			                        	laundryTitle.setVisibility(View.VISIBLE);
				                    }

				                    if (weekly.has("POLLEN")) {
				            			pollen = weekly.getString("POLLEN");
				            	    }
				            	    if(DebugLog.traceEnabled){
				                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: pollen: " + pollen);
				                	}
				            	    
				            	    if (TextUtils.isEmpty(pollen) || pollen.equals("null")){
				            	    	pollenText.setVisibility(View.GONE);
				                    	pollenTitle.setVisibility(View.GONE);
				            	    }
				            	    else{
				            	    	String pollenToday = "";
					            		// POLLEN thresholds are 5, 4 and 3 from the top. For
					            		// example, 4 gives 多い, 3 gives やや多い, and 2 or less gives
					            		// 少ない.
					            		if(5 <= Integer.parseInt(pollen)){
					            			pollenToday = "とても多い";
					            		}
					            		else if(4 <= Integer.parseInt(pollen)){
					            			pollenToday = "多い";
					            		}
					            		else if(3 <= Integer.parseInt(pollen)){
					            			pollenToday = "やや多い";
					            		}
					            		else{
					            			pollenToday = "少ない";
					            		}
					            		pollenText.setText(pollenToday);
					            		pollenText.setVisibility(View.VISIBLE);
					            		pollenTitle.setVisibility(View.VISIBLE);
				            	    }

				            	    if (weekly.has("YELLOWSAND")) {
				            			yellow_sand = weekly.getString("YELLOWSAND");
				            	    }
				            	    if (TextUtils.isEmpty(yellow_sand) || yellow_sand.equals("null")) {
				            			dustText.setVisibility(View.GONE);
				                    	dustTitle.setVisibility(View.GONE);
				            	    }
				            	    else {
					            		if(DebugLog.traceEnabled){
					                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: yellowSand: " + yellow_sand);
					                	}
					            		
					            		String yellowsandToday = "";
					            		// YELLOWSAND uses only two thresholds, 3 and 2. For
					            		// example, 2 gives 少し多い and 1 gives 少ない.
					            		if(3 <= Integer.parseInt(yellow_sand)){
					            			yellowsandToday = "とても多い";
					            		}
					            		else if(2 <= Integer.parseInt(yellow_sand)){
					            			yellowsandToday = "少し多い";
					            		}
					            		else{
					            			yellowsandToday = "少ない";
					            		}
					            		dustText.setText(yellowsandToday);
					            		dustText.setVisibility(View.VISIBLE);
				                    	dustTitle.setVisibility(View.VISIBLE);
				            	    }

				            	    if (weekly.has("PM25")) {
				            			pm25 =  weekly.getString("PM25");
				            	    }
				            	    if(DebugLog.traceEnabled){
				                		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: pm25: " + pm25);
				                	}
				            		if (TextUtils.isEmpty(pm25) || pm25.equals("null")){
				            			pm25Text.setVisibility(View.GONE);
				                    	pm25Title.setVisibility(View.GONE);
				            	    }
				            	    else{
				            	    	String pm25Today = "";
					            		// PM25 uses the same two thresholds and labels as
					            		// YELLOWSAND: 3 or more, 2, or below 2.
					            		if(3 <= Integer.parseInt(pm25)){
					            			pm25Today = "とても多い";
					            		}
					            		else if(2 <= Integer.parseInt(pm25)){
					            			pm25Today = "少し多い";
					            		}
					            		else{
					            			pm25Today = "少ない";
					            		}
					            		pm25Text.setText(pm25Today);
					            		pm25Text.setVisibility(View.VISIBLE);
				                    	pm25Title.setVisibility(View.VISIBLE);
				            	    }
				            		// Today's entry ends here, so it never fills a daily slot and
				            		// never advances cnt.
				            		continue;
				                }
				            	// Entries whose DATE is already past are skipped, so each daily
				            	// slot shows an entry that has not yet passed.
				            	if(new Date().compareTo(new SimpleDateFormat(DATE_FORMAT).parse(date))>0){
			                		continue;
			                	}
			            	}catch(ParseException e){
			            		e.printStackTrace();
			            	}
			
			                if(weekly.has("WEATHER")){
			                	weatherId = weekly.getString("WEATHER");
		                	}
							if(DebugLog.traceEnabled){
			            		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: weather: " + weatherId);
			            	}
			                
					    	// A missing weather code becomes the unknown-value text. That text
					    	// goes through getWeatherIconResource like any code, and unless it
					    	// equals a listed code it gets the default icon.
					    	if(TextUtils.isEmpty(weatherId) || weatherId.equals("null")){
					    		weatherId = getString(R.string.airclean_weather_unknown);
					        }
			                
			                if(weekly.has("TEMPMAX")){
			                	tempmax =  weekly.getString("TEMPMAX");
		        			}
			            	if(DebugLog.traceEnabled){
			            		DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: tempMax: " + tempmax);
			            	}
					        // Both temperatures fall back to the unknown-value text independently.
					        // One side can therefore show a number while the other shows the
					        // fallback.
					        if(TextUtils.isEmpty(tempmax) || tempmax.equals("null")){
					        	tempmax = getString(R.string.airclean_weather_unknown);
					        }
					        
					        if(weekly.has("TEMPMIN")){
					        	tempmin =  weekly.getString("TEMPMIN");
		            		}
					        if(DebugLog.traceEnabled){
					            DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: tempMin: " + tempmin);
					        }
					        if (TextUtils.isEmpty(tempmin) || tempmin.equals("null")){
					        	tempmin = getString(R.string.airclean_weather_unknown);
					        }

			                if(weekly.has("POP")){
			                	pop = weekly.getString("POP");
		            		}
			                if(DebugLog.traceEnabled){
			                	DebugLog.logDebug(PinpointWeatherInformationActivity.class,"setWeekly: pop: " + pop);
			                }
					        if(TextUtils.isEmpty(pop) || pop.equals("null")){
					        	pop = getString(R.string.airclean_weather_unknown);
					        }
			                // tempmax and tempmin fill weather_max_min_temperature's two arguments
			                // in that order, and pop fills weather_rainy_percentage. The icon
			                // comes from the possibly replaced weatherId.
			                switch(cnt){
			                case 0:
			                	dayLabel1.setText(dow);
			                	dayIcon1.setImageResource(getWeatherIconResource(weatherId));
				        	    dayMaxMin1.setText(getString(R.string.weather_max_min_temperature, tempmax, tempmin));
				        	    rainChance1.setText(getString(R.string.weather_rainy_percentage, pop));
			                    break;
			                case 1:
			                	dayLabel2.setText(dow);
				        	    dayIcon2.setImageResource(getWeatherIconResource(weatherId));
				        	    dayMaxMin2.setText(getString(R.string.weather_max_min_temperature, tempmax, tempmin));
				        	    rainChance2.setText(getString(R.string.weather_rainy_percentage, pop));
			                    break;
			                case 2:
			                	 dayLabel3.setText(dow);
				        		 dayIcon3.setImageResource(getWeatherIconResource(weatherId));
				        		 dayMaxMin3.setText(getString(R.string.weather_max_min_temperature, tempmax, tempmin));
				        		 rainChance3.setText(getString(R.string.weather_rainy_percentage, pop));
			                    break;
			                default:
			                	 break;
			                }
			                // The walk ends once three slots are filled, so the default branch is
			                // never reached.
			                if(3 == ++cnt){
			        			break;
			        		}
	                	}
	                }
	        	}catch (JSONException e) {
	                e.printStackTrace();
	            }
        }
        
        /**
         * Sets up the layout and toolbar, and shows the current area, temperature and humidity
         * passed in as extras. It then binds every view field and only after that calls
         * requestWeather, whose callbacks write into those fields. Moving the request earlier
         * would let a callback find unbound fields. Progress is shown only when requestWeather
         * returns 0; any other status leaves no indicator on screen.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_pinpoint_weather_information);

            Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // A fixed Japanese title set in code rather than from a string resource.
                getSupportActionBar().setTitle("気象情報");
            }
            Intent intent = getIntent();
            // Default used when the zip_code extra is absent. The request is still sent with it,
            // and the E0001 retry applies to its response like any other.
            String zipCode = "0000000";
            if (intent.hasExtra("zip_code")) {
            	zipCode = intent.getStringExtra("zip_code");
            }
        	String area = "";
            if (intent.hasExtra("observatory_area")) {
            	area = intent.getStringExtra("observatory_area");
            }
            String temperature = "";
            if (intent.hasExtra("point_temperature")) {
            	temperature = intent.getStringExtra("point_temperature");
            }
            String humidity = "";
            if (intent.hasExtra("point_humidity")) {
            	humidity = intent.getStringExtra("point_humidity");
            }
            
            observatoryArea = (TextView) findViewById(R.id.pwi_observatory_area);
            observatoryArea.setText(area);

            dateText = (TextView) findViewById(R.id.pwi_date);
            // The header date is formatted once here with DATE_FORMAT2 in the default locale and
            // time zone. It is not refreshed if the screen stays open past midnight.
            dateText.setText(new SimpleDateFormat(DATE_FORMAT2).format(new Date()));

            temperatureText = (TextView) findViewById(R.id.pwi_temperature);
            // An empty extra or the literal text null shows the unknown-value string. Any other
            // text is shown unchanged.
            if (TextUtils.isEmpty(temperature) || "null".equals(temperature)) {
                temperatureText.setText(getString(R.string.airclean_weather_unknown));
            }
            else {
                temperatureText.setText(temperature);
            }

            humidityText = (TextView) findViewById(R.id.pwi_humidity);
            if (TextUtils.isEmpty(humidity) || "null".equals(humidity)) {
                humidityText.setText(getString(R.string.airclean_weather_unknown));
            }
            else {
                humidityText.setText(humidity);
            }

            weatherImage = (ImageView) findViewById(R.id.pwi_weather_image);

            laundryTitle = (TextView) findViewById(R.id.pwi_laundry_title);
            laundryText = (TextView) findViewById(R.id.pwi_laundry);
            pollenTitle = (TextView) findViewById(R.id.pwi_pollen_title);
            pollenText = (TextView) findViewById(R.id.pwi_pollen);
            dustTitle = (TextView) findViewById(R.id.pwi_dust_title);
            dustText = (TextView) findViewById(R.id.pwi_dust);
            pm25Title = (TextView) findViewById(R.id.pwi_pm25_title);
            pm25Text = (TextView) findViewById(R.id.pwi_pm25);

            hourLabel1 = (TextView) findViewById(R.id.pwi_hour_1);
            hourLabel2 = (TextView) findViewById(R.id.pwi_hour_2);
            hourLabel3 = (TextView) findViewById(R.id.pwi_hour_3);
            hourLabel4 = (TextView) findViewById(R.id.pwi_hour_4);
            hourLabel5 = (TextView) findViewById(R.id.pwi_hour_5);

            hourIcon1 = (ImageView) findViewById(R.id.pwi_hourly_weather_image_1);
            hourIcon2 = (ImageView) findViewById(R.id.pwi_hourly_weather_image_2);
            hourIcon3 = (ImageView) findViewById(R.id.pwi_hourly_weather_image_3);
            hourIcon4 = (ImageView) findViewById(R.id.pwi_hourly_weather_image_4);
            hourIcon5 = (ImageView) findViewById(R.id.pwi_hourly_weather_image_5);

            hourTemperature1 = (TextView) findViewById(R.id.pwi_hourly_temperature_1);
            hourTemperature2 = (TextView) findViewById(R.id.pwi_hourly_temperature_2);
            hourTemperature3 = (TextView) findViewById(R.id.pwi_hourly_temperature_3);
            hourTemperature4 = (TextView) findViewById(R.id.pwi_hourly_temperature_4);
            hourTemperature5 = (TextView) findViewById(R.id.pwi_hourly_temperature_5);

            dayLabel1 = (TextView) findViewById(R.id.pwi_day_of_week_1);
            dayLabel2 = (TextView) findViewById(R.id.pwi_day_of_week_2);
            dayLabel3 = (TextView) findViewById(R.id.pwi_day_of_week_3);

            dayIcon1 = (ImageView) findViewById(R.id.pwi_daily_weather_image_1);
            dayIcon2 = (ImageView) findViewById(R.id.pwi_daily_weather_image_2);
            dayIcon3 = (ImageView) findViewById(R.id.pwi_daily_weather_image_3);

            dayMaxMin1 = (TextView) findViewById(R.id.pwi_temperature_maxmin_1);
            dayMaxMin2 = (TextView) findViewById(R.id.pwi_temperature_maxmin_2);
            dayMaxMin3 = (TextView) findViewById(R.id.pwi_temperature_maxmin_3);

            rainChance1 = (TextView) findViewById(R.id.pwi_rainy_per_1);
            rainChance2 = (TextView) findViewById(R.id.pwi_rainy_per_2);
            rainChance3 = (TextView) findViewById(R.id.pwi_rainy_per_3);
            
            // creditText is the last field bound before the request starts. The success callback
            // writes it after the hourly and weekly slots.
            creditText = (TextView)findViewById(R.id.pwi_credit);

            int ret = requestWeather(zipCode);
            // Progress appears only for a 0 status. The callbacks later dismiss it, from the error
            // path before the message dialog or from the success path after the views are filled.
            if (ret == 0) {
            	showProgress(getString(R.string.progress_auto_update));
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // The toolbar's up arrow, enabled in onCreate, behaves like the back key. Other
                // menu items go to the superclass.
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Pattern for every DATE value parsed here. Z in SimpleDateFormat reads a numeric zone
         * offset such as +0900, so DATE strings without an offset fail to parse. A new
         * SimpleDateFormat is built for each use, which keeps parsing free of shared formatter
         * state.
         */
        public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
        /**
         * Header date pattern: month and day with the Japanese 月 and 日 markers, followed by the
         * weekday in parentheses.
         */
        private static final String DATE_FORMAT2 = "M月d日(E)";
}
