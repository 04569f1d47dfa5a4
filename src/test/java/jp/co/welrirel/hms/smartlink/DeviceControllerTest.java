/*
 * Feeds an air purifier's status, in the cloud's deviceProperty form, straight into
 * DeviceController.onSuccess and reads back the SettingsFlags record the screen displays. The
 * frame constants are hex strings, and the comments above them give their byte positions.
 * deliverStatus wraps these frames with codes 80, 86 and FD into one status array. A listener
 * records each callback as a short string, so a test can check that exactly one update or one
 * error was reported. The last test builds command frames and delivers one back as the new F3,
 * closing the loop from command to shown value.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import jp.co.welrirel.hms.smartlink.aircon.frame.AirconCommandBuilder;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An air purifier's status frames become the values its screen shows; commands build the frames that change them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    // F1: temperature 25 (byte 4), humidity 45 (byte 5), PM2.5 level 12 (bytes 28-29)
    static final String F1 = "000000" + "19" + "2d" + "00".repeat(22) + "000c" + "00".repeat(9);
    // F2: smell 2 (byte 15 = 60), dust 4 (byte 16 = 80), PM2.5 1 (byte 17 = 20), filter colour 3 (byte 18 = 75)
    static final String F2 = "00".repeat(14) + "3c" + "50" + "14" + "4b" + "00".repeat(13);
    // F3: mode 10 (auto), timer state 24 (on-timer) at 1:00, off-timer 2:00, power on, LED 10
    static final String F3 = "00000000" + "10" + "24" + "06" + "0c" + "80" + "00".repeat(17) + "10";
    /**
     * Supplies the version data the controller turns into versions; only the first entry is
     * checked.
     */
    static final String FD = "01" + "01020003" + "00".repeat(20);

    private final List<String> events = new ArrayList<>();
    private DeviceController controller;

    @Before
    public void setUp() {
        // Each callback appends a word to events, so the list's text shows both which paths ran
        // and in what order.
        controller = new DeviceController(new DeviceController.DeviceListener() {
            @Override public void onPropertyUpdated(boolean fromProperty) { events.add("updated"); }
            @Override public void onCommandError(int statusCode, String errorCode) { events.add("error " + errorCode); }
            @Override public void onRequestError(int responseCode, String errorCode) { events.add("request " + errorCode); }
            @Override public void onAirConWarning() { }
        }, false);
        ApplianceInfo cleaner = new ApplianceInfo();
        cleaner.deviceClass = "AIR_CLEANER";
        cleaner.countryCode = "TW";
        cleaner.modelCode = "KI-LX75";
        cleaner.groupCode = "1";
        cleaner.objectCode = "013501";
        // Configured before any status is delivered, with the same class, model and object code
        // that the delivered property carries.
        controller.setDeviceSettings(cleaner);
    }

    /**
     * Builds one status entry whose value sits under a key named by its valueType, for example
     * valueSingle holding code 30.
     */
    private static JSONObject property(String code, String type, String value) throws Exception {
        return new JSONObject().put("statusCode", code).put("valueType", type).put(type, new JSONObject().put("code", value));
    }

    /** The cloud's control/deviceProperty answer, as DeviceApi hands it to the controller when the screen opens. */
    private void deliverStatus(String f2, String f3) throws Exception {
        // Only F2 and F3 vary per test; 80, 86, F1 and FD stay fixed, so a changed reading traces
        // back to the frame a test passed.
        JSONArray status = new JSONArray().put(property("80", "valueSingle", "30"))
                .put(property("86", "valueBinary", "000000000000")).put(property("F1", "valueBinary", F1))
                .put(property("F2", "valueBinary", f2)).put(property("F3", "valueBinary", f3))
                .put(property("FD", "valueBinary", FD));
        // Passed under the same target the API answers with; the place Bedroom is what the test
        // later expects as roomKey.
        controller.onSuccess("control/deviceProperty", new JSONObject().put("deviceProperty", new JSONObject()
                .put("deviceId", 7).put("echonetNode", "1").put("echonetObject", "013501").put("registerLevel", 1)
                .put("propertyUpdatedAt", "2026-01-01T09:30:00").put("label", "KI-LX75").put("className", "AIR_CLEANER")
                .put("maker", "000005").put("series", "KI").put("model", "KI-LX75").put("place", "Bedroom")
                .put("property", new JSONArray()).put("status", status)));
        // Runs anything the controller queued on the main looper, such as the listener calls,
        // before the test looks at events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusFramesBecomeTheValuesTheScreenShows() throws Exception {
        deliverStatus(F2, F3);

        // Exactly one update and no error means the whole status array was accepted.
        assertEquals("[updated]", events.toString());
        SettingsFlags shown = (SettingsFlags) controller.getStatusRecord();
        assertEquals("Bedroom", shown.roomKey);
        assertEquals("25", shown.temperature);
        assertEquals("45", shown.humidity);
        assertEquals(12, shown.pm25Value);
        assertEquals(2, shown.smellLevel);
        assertEquals(4, shown.dustLevel);
        assertEquals(1, shown.pm25Level);
        assertEquals(3, shown.airColor);
        assertEquals("10", shown.operationMode);
        assertEquals("24", shown.timerState);
        // Timer times stay encoded in the record; decodeTime turns them into the h:mm text the
        // screen shows.
        assertEquals("1:00", AirCleanCommand.decodeTime(shown.onTimerTime));
        assertEquals("2:00", AirCleanCommand.decodeTime(shown.offTimerTime));
        assertEquals("10", shown.ledState);
        assertTrue(shown.commandPowerOn);
        assertTrue(shown.statusOk);
        assertEquals("1.2.3", shown.versions[0]);
    }

    @Test
    public void malformedFrameTakesTheSystemErrorPath() throws Exception {
        // a smell level that is not hex
        deliverStatus(F2.replace("3c", "zz"), F3);

        // Only the error is recorded, with no update, so one bad frame rejects the whole delivery.
        assertEquals("[error " + ResultCodes.ERROR_GENERAL + "]", events.toString());
    }

    @Test
    public void commandFramesChangeWhatTheStatusShows() throws Exception {
        DeviceApi api = new DeviceApi();
        // the air purifier's mode command (AirCleanerModeFragment: sleep "11") as the cloud applies it to F3
        JSONObject sent = new CommandBuilder(3, "11", false, F3).buildRequest(api).getJSONObject(0);
        // Compared in lower case, so the builder may write the code in either case.
        assertEquals("f3", sent.getString("statusCode").toLowerCase());
        // The command's frame goes back as the new F3, as if the appliance had applied it, and the
        // mode read from it must equal the one sent.
        deliverStatus(F2, sent.getJSONObject("valueBinary").getString("code"));
        assertEquals("11", ((SettingsFlags) controller.getStatusRecord()).operationMode);

        // the air conditioner's cooling at 26 degrees: power on, mode B0 = 42, temperature B3 = 26
        JSONArray aircon = AirconCommandBuilder.buildModeCommands(api, 0xb0,
                new AirconCommandBuilder.CommandParams(66, 26f, 0), false, false, 17);
        // Entry 0 is the power command; entry 1 is not checked here.
        assertEquals("30", aircon.getJSONObject(0).getJSONObject("valueSingle").getString("code"));
        // The first CommandParams value, 66, is 0x42, written as the hex text 42.
        assertEquals("42", aircon.getJSONObject(2).getJSONObject("valueSingle").getString("code"));
        assertEquals("26", aircon.getJSONObject(3).getJSONObject("valueRange").getString("code"));
    }
}
