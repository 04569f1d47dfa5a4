/*
 * Parses timer records in the cloud's JSON form with TimerSetting.fromJson and writes them back
 * with toJson, checking which fields survive the round trip. cloudTimer builds one fixed record
 * and varies only the timer type, the control mode and the temperature, so each test compares the
 * output against known input.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timer record as the cloud sends it and as the timer screens send it back. */
@RunWith(RobolectricTestRunner.class)
public class TimerSettingTest {

    /**
     * A null type is written as JSON null, not as a string. The repetition sets only Monday and
     * Wednesday, which is why two weekdays are expected.
     */
    private static JSONObject cloudTimer(String type, int mode, int temperature) throws Exception {
        return new JSONObject("{\"timer_id\":7,\"timezone\":\"Asia/Tokyo\",\"enabled\":true,\"advance\":false,"
                + "\"type\":" + (type == null ? "null" : "\"" + type + "\"") + ",\"time\":\"22:30\",\"end_time\":\"06:10\","
                + "\"repetition\":{\"repeatable\":true,\"sun\":false,\"mon\":true,\"tue\":false,\"wed\":true,\"thu\":false,\"fri\":false,\"sat\":false},"
                + "\"control\":{\"type\":48,\"mode\":" + mode + ",\"temperature\":" + temperature
                + ",\"air_flow\":65,\"wind_vertical\":2,\"wind_horizontal\":10}}");
    }

    @Test
    public void coolTimerKeepsDaysTemperatureAndWindWhenSentBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimerSetting timer = TimerSetting.fromJson(context, cloudTimer(null, 0x42, 53));

        // The control temperature 53 shows as 26.5, half the sent value, and goes back unchanged
        // as 53.
        assertEquals("26.5", timer.getTemperature());
        assertEquals(2, timer.getWeekdays().size());
        JSONObject sent = timer.toJson(context);
        assertEquals("22:30", sent.getString("time"));
        assertTrue(sent.getJSONObject("repetition").getBoolean("mon"));
        assertTrue(sent.getJSONObject("repetition").getBoolean("wed"));
        assertFalse(sent.getJSONObject("repetition").getBoolean("sun"));
        JSONObject control = sent.getJSONObject("control");
        assertEquals(0x30, control.getInt("type"));
        assertEquals(53, control.getInt("temperature"));
        assertEquals(65, control.getInt("air_flow"));
        assertEquals(10, control.getInt("wind_horizontal"));
    }

    @Test
    public void autoModeSendsNoTemperatureAndSleepSendsItsWakeUpTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With mode 0x41 the temperature 255 is passed back exactly as received.
        JSONObject auto = TimerSetting.fromJson(context, cloudTimer(null, 0x41, 255)).toJson(context);
        assertEquals(255, auto.getJSONObject("control").getInt("temperature"));

        // A sleep timer keeps its type and sends both its start time and its end_time.
        JSONObject sleep = TimerSetting.fromJson(context, cloudTimer("sleep", 0x42, 52)).toJson(context);
        assertEquals("sleep", sleep.getString("type"));
        assertEquals("22:30", sleep.getString("time"));
        assertEquals("06:10", sleep.getString("end_time"));
    }
}
