/*
 * Fetches monthly and daily energy data from the server's data/energy endpoint and turns the
 * returned JSON into plain arrays. requestMonthly and requestDaily build a GET URL from the type,
 * box id, date and app secret, set up the inherited connection field, and hand an ApiRequest to
 * ApiTask; its perform reads the status, parses the body and reports through the callback. A
 * callback whose exact class is not RequestController is first wrapped in one, which is also asked
 * to queue a further request. perform reads the instance fields connection and responseBody when
 * it runs, not values captured at request time. MonthlyEnergy and DailyEnergy, made through the
 * create methods, parse such JSON into a SensorData array, zero-filled when the sensor entry is
 * null.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnergyApi extends ApiBase {

    /**
     * Holds one monthly result: the date string, the sum values and the sensor series. Only parse
     * sets the fields, so the getters return null until parse has run.
     */
    public static class MonthlyEnergy {
        private double[] sums;
        private String date;
        private SensorData sensor;

        private MonthlyEnergy() {
        }

        public String getDate() {
            return date;
        }

        public SensorData getSensor() {
            return sensor;
        }

        /**
         * Requires the date, sum and sensor keys, or getString/getJSONArray throws JSONException
         * and any fields assigned before that stay set. Null entries in sum become 0.0, so [1.5,
         * null, 2] gives {1.5, 0.0, 2.0}.
         */
        public void parse(JSONObject json) throws JSONException {
            date = json.getString("date");

            JSONArray sumArray = json.getJSONArray("sum");
            int length = sumArray.length();
            sums = new double[length];
            for (int i = 0; i < length; i++) {
                if (sumArray.isNull(i)) {
                    sums[i] = 0.0;
                } else {
                    sums[i] = sumArray.getDouble(i);
                }
            }

            JSONArray sensorArray = json.getJSONArray("sensor");
            // Only the first sensor element is used. A null there, as in [null], yields a
            // placeholder of 32 zero values instead of a parsed series.
            if (sensorArray.isNull(0)) {  //[null]
                sensor = new SensorData();
                sensor.initValues(32);
            } else {
                JSONObject jsonSensor = sensorArray.getJSONObject(0);
                sensor = new SensorData();
                sensor.parseSensor(jsonSensor);
            }
        }
    }

    /**
     * Same layout as MonthlyEnergy but keeps no date, and its placeholder for a null sensor entry
     * has 13 values instead of 32.
     */
    public static class DailyEnergy {
        private double[] sums;
        private SensorData sensor;

        private DailyEnergy() {
        }

        public SensorData getSensor() {
            return sensor;
        }

        /**
         * date is still read with getString, so a response without it fails with JSONException
         * even though the value is then dropped.
         */
        public void parse(JSONObject json) throws JSONException {
            //「date」の情報は使わない.
            String date = json.getString("date");

            JSONArray sumArray = json.getJSONArray("sum");
            int length = sumArray.length();
            sums = new double[length];
            for (int i = 0; i < length; i++) {
                if (sumArray.isNull(i)) {
                    sums[i] = 0.0;
                } else {
                    sums[i] = sumArray.getDouble(i);
                }
            }

            //データが存在しない場合はnullが設定される.
            JSONArray sensorArray = json.getJSONArray("sensor");
            if (sensorArray.isNull(0)) {  //[null]
                sensor = new SensorData();
                sensor.initValues(13);
            } else {
                JSONObject jsonSensor = sensorArray.getJSONObject(0);
                sensor = new SensorData();
                sensor.parseSensor(jsonSensor);
            }
        }
    }

    /**
     * Wraps the per-slot values of one sensor entry; values stays null until initValues or
     * parseSensor runs.
     */
    public static class SensorData {
        private double[] values;

        private SensorData() {
        }

        public double[] getValues() {
            return values;
        }

        /**
         * Produces len zeros, 13 for the daily placeholder and 32 for the monthly one; a negative
         * len throws NegativeArraySizeException.
         */
        public void initValues(int len) {
            values = new double[len];
            for (int i = 0; i < len; i++) {
                values[i] = 0.0f;
            }
        }

        /**
         * labelId and energyKind must be present as integers or JSONException is thrown, but their
         * values are not kept; only data fills values.
         */
        public void parseSensor(JSONObject json) throws JSONException {
            int labelId = json.getInt("labelId");
            int energyKind = json.getInt("energyKind");
            JSONArray dataArray = json.getJSONArray("data");
            int length = dataArray.length();
            // at least 13 entries; missing ones are filled with 0
            values = new double[Math.max(length, 13)];

            // Runs until i has reached both length and 13, that is max(length, 13) steps, matching
            // the array size. JSONArray.isNull is true past the end of the array, so missing slots
            // become 0.0: 5 data entries give 13 values with indexes 5 to 12 zero, while 20
            // entries give 20 values.
            for (int i = 0; length > i || i < 13; i++) {
                if (dataArray.isNull(i)) {
                    values[i] = 0.0;
                } else {
                    values[i] = dataArray.getDouble(i);
                }
            }
        }

    }

    /**
     * The MonthlyEnergy constructor is private, so other classes get an empty instance through
     * this method and then call parse.
     */
    public MonthlyEnergy createMonthlyEnergy() {
        return new MonthlyEnergy();
    }

    /**
     * Returns 0 once the request is handed to ApiTask and -1 if the URL cannot be built or the
     * connection cannot be opened; the outcome of the HTTP call itself reaches cb, not the caller.
     */
    public int requestMonthly(final String apiType, final BoxId boxId, final String date, NameHolder appSecret, final ApiCallback callback) {
        final ApiCallback cb;
        // The check is on the exact class, so a subclass of RequestController is wrapped too. When
        // wrapping, the new controller becomes cb, so every onSuccess and onError below passes
        // through it, and it gets the same arguments to queue a group search.
        if (callback.getClass() != RequestController.class) {
            RequestController rc = new RequestController(callback);
            cb = rc;
            rc.queueGroupSearch(apiType, boxId, date, appSecret, callback);
        } else {
            cb = callback;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Parameters are appended as given, with no URL encoding. The masked dump below cuts
            // the string at the first "&appSecret=", so appSecret has to stay the last parameter.
            sb.append(getApiPath()).append("data/energy?cmd=monthly&type=").append(apiType).append("&id=").append(boxId.getBoxId()).append("&date=").append(date).append("&appSecret=").append(appSecret.getValue());
            URL url = new URL(sb.toString());
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "月別エネルギー情報取得要求");
            }
            if (DebugLog.dumpEnabled) {
                // appSecret is masked in the dumped URL
                DebugLog.logVerbose(getClass(), sb.substring(0, sb.indexOf("&appSecret=")) + "&appSecret=***");
            }
            // The connection is stored in the inherited field that perform later reads. Redirects
            // are not followed, and connecting and reading each time out after 30 seconds.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
            new ApiTask().execute(new ApiRequest() {

                @Override
                public int perform() {
                    int result = 0;
                    try {
                        // A -3 from checkResponseCode ends perform without a callback from this
                        // method; finally still disconnects.
                        result = checkResponseCode(connection, cb, "monthly", ResultCodes.ERROR_GENERAL);
                        if (result == -3) return -3;
                        // A 200 body is parsed and kept in the inherited responseBody field before
                        // onSuccess. Any other status goes to onError with that status, mapped to
                        // ERROR_UNAUTHORIZED only when it equals HTTP_UNAUTHORIZED.
                        if (result == 200) {
                            responseBody = new JSONObject(readResponseBody(connection, false));
                            cb.onSuccess("monthly", responseBody);
                        } else {
                            cb.onError("monthly", result, result == ResultCodes.HTTP_UNAUTHORIZED ? ResultCodes.ERROR_UNAUTHORIZED : ResultCodes.ERROR_GENERAL);
                        }
                    } catch (SocketTimeoutException e) {
                        // SocketTimeoutException is a subclass of IOException, so it has to be
                        // caught first to be reported as a timeout rather than a network error.
                        e.printStackTrace();
                        cb.onError("monthly", -1, ResultCodes.ERROR_TIMEOUT);
                    } catch (IOException e) {
                        String ex = e.getMessage();
                        // An IOException whose message contains the AUTH_CHALLENGE text is
                        // reported as a 401 and perform returns 401. Other IO failures count as
                        // network errors, and perform returns result as it stood, 0 if the status
                        // was never read.
                        if (ex != null && ex.contains(ResultCodes.AUTH_CHALLENGE)) {
                            cb.onError("monthly", 401, ResultCodes.ERROR_UNAUTHORIZED);
                            return HttpURLConnection.HTTP_UNAUTHORIZED;
                        } else {
                            e.printStackTrace();
                            cb.onError("monthly", -1, ResultCodes.ERROR_NETWORK);
                        }
                    } catch (JSONException e) {
                        // When the JSONObject constructor rejects a 200 body, result is still 200,
                        // so perform returns 200 although cb got a general error.
                        e.printStackTrace();
                        cb.onError("monthly", -1, ResultCodes.ERROR_GENERAL);
                    } finally {
                        // finally runs on every exit, including the early -3 and 401 returns, so
                        // the connection is disconnected each time.
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });
            return 0;
        } catch (MalformedURLException e) {
            // cb hears of a malformed URL straight away and no ApiTask is started.
            e.printStackTrace();
            cb.onError("monthly", -1, ResultCodes.ERROR_GENERAL);
            return -1;
        } catch (IOException e) {
            // Failures of openConnection are reported as network errors before any task exists, so
            // this -1 is the only result besides the callback.
            e.printStackTrace();
            cb.onError("monthly", -1, ResultCodes.ERROR_NETWORK);
            return -1;
        }
    }

    /**
     * The DailyEnergy constructor is private, so other classes get an empty instance through this
     * method and then call parse.
     */
    public DailyEnergy createDailyEnergy() {
        return new DailyEnergy();
    }

    /**
     * Mirrors requestMonthly with cmd=daily and the tag daily; apart from that, a wrapping
     * controller queues a group fetch instead of a group search.
     */
    public int requestDaily(final String apiType, final BoxId boxId, final String date, NameHolder appSecret, final ApiCallback callback) {
        final ApiCallback cb;
        if (callback.getClass() != RequestController.class) {
            RequestController rc = new RequestController(callback);
            cb = rc;
            rc.queueGroupFetch(apiType, boxId, date, appSecret, callback);
        } else {
            cb = callback;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(getApiPath()).append("data/energy?cmd=daily&type=").append(apiType).append("&id=").append(boxId.getBoxId()).append("&date=").append(date).append("&appSecret=").append(appSecret.getValue());
            URL url = new URL(sb.toString());
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "日別エネルギー情報取得要求");
            }
            if (DebugLog.dumpEnabled) {
                // appSecret is masked in the dumped URL
                DebugLog.logVerbose(getClass(), sb.substring(0, sb.indexOf("&appSecret=")) + "&appSecret=***");
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
            new ApiTask().execute(new ApiRequest() {

                @Override
                public int perform() {
                    int result = 0;
                    try {
                        result = checkResponseCode(connection, cb, "daily", ResultCodes.ERROR_GENERAL);
                        // The -3 return, status mapping and exception handling match
                        // requestMonthly's perform, reported under the tag daily.
                        if (result == -3) return -3;
                        if (result == 200) {
                            responseBody = new JSONObject(readResponseBody(connection, false));
                            cb.onSuccess("daily", responseBody);
                        } else {
                            cb.onError("daily", result, result == ResultCodes.HTTP_UNAUTHORIZED ? ResultCodes.ERROR_UNAUTHORIZED : ResultCodes.ERROR_GENERAL);
                        }
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        cb.onError("daily", -1, ResultCodes.ERROR_TIMEOUT);
                    } catch (IOException e) {
                        String ex = e.getMessage();
                        if (ex != null && ex.contains(ResultCodes.AUTH_CHALLENGE)) {
                            cb.onError("daily", 401, ResultCodes.ERROR_UNAUTHORIZED);
                            return HttpURLConnection.HTTP_UNAUTHORIZED;
                        } else {
                            e.printStackTrace();
                            cb.onError("daily", -1, ResultCodes.ERROR_NETWORK);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onError("daily", -1, ResultCodes.ERROR_GENERAL);
                    } finally {
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });
            // 0 only means the request was handed to ApiTask; the HTTP result arrives through cb.
            return 0;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            cb.onError("daily", -1, ResultCodes.ERROR_GENERAL);
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            cb.onError("daily", -1, ResultCodes.ERROR_NETWORK);
            return -1;
        }
    }
}
