/*
 * Wraps device commands into JSON arrays of properties for sending. Each builder picks a hex
 * payload, mostly from AirCleanCommand, turns it into a property through DeviceApi.createProperty,
 * and adds that property's JSON to a new array. Every builder emits a property with code f3;
 * buildPairedCommand also emits an 80 property ahead of it.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.api.DeviceApi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds the property arrays sent to the device for each command.
 */
public class CommandBuilder {

    public static JSONArray buildFirstCommand(DeviceApi api) throws JSONException{
        JSONArray array = new JSONArray();
        String hex = AirCleanCommand.buildSettingCommand();
        // String.format("%2x", 243) yields "f3" in lower case. Each builder repeats this same
        // expression, so changing the code means changing every call.
        array.put(api.createProperty(String.format("%2x", 243), hex, 2).toJson());
        return array;
    }

    public static JSONArray buildSecondCommand(DeviceApi api) throws JSONException{
        JSONArray array = new JSONArray();
        String hex = AirCleanCommand.buildDogModeCommand();
        array.put(api.createProperty(String.format("%2x", 243), hex, 2).toJson());
        return array;
    }

    public static JSONArray buildFlagCommand(DeviceApi api, String flag) throws JSONException{
        JSONArray array = new JSONArray();
        // Only the exact, case-sensitive string "FF" selects the auto-clean-on payload; "ff" or
        // any other value selects off, and a null flag throws NullPointerException.
        String hex = flag.equals("FF") ? AirCleanCommand.buildAutoCleanOnCommand() : AirCleanCommand.buildAutoCleanOffCommand();
        array.put(api.createProperty(String.format("%2x", 243), hex, 2).toJson());
        return array;
    }

    public static JSONArray buildStringCommand(DeviceApi api, String hex) throws JSONException{
        JSONArray array = new JSONArray();
        // The caller's hex is passed through AirCleanCommand.buildTimerCommand rather than sent as
        // it is.
        String hex1 = AirCleanCommand.buildTimerCommand(hex);
        array.put(api.createProperty(String.format("%2x", 243), hex1, 2).toJson());
        return array;
    }

    public static JSONArray buildThirdCommand(DeviceApi api) throws JSONException {
        JSONArray array = new JSONArray();
        String hex = AirCleanCommand.buildStatusQueryCommand();
        array.put(api.createProperty(String.format("%2x", 243), hex, 2).toJson());
        return array;
    }

    public static JSONArray buildFourthCommand(DeviceApi api) throws JSONException {
        JSONArray array = new JSONArray();
        String hex = AirCleanCommand.buildStatusQueryAltCommand();
        array.put(api.createProperty(String.format("%2x", 243), hex, 2).toJson());
        return array;
    }

    public static JSONArray buildKeyedCommand(DeviceApi api, String key) throws JSONException {
        JSONArray array = new JSONArray();
        String autoMode = AirCleanCommand.buildLevelCommand(key);
        array.put(api.createProperty(String.format("%2x", 243), autoMode, 2).toJson());
        return array;
    }

    public static JSONArray buildSelectorCommand(DeviceApi api, String selection) throws JSONException {
        JSONArray array = new JSONArray();
        // Only the string "1" picks the first fixed payload; every other value picks the second.
        String hex = selection.equals("1") ? "308019000000000080000000000000000000000000000000000000" : "308019000000000000000000000000000000000000000000000000";
        array.put(api.createProperty(String.format("%2x", 243), hex, 2).toJson());
        return array;
    }

    public static JSONArray buildToggleCommand(DeviceApi api, String toggle) throws JSONException{
        JSONArray array = new JSONArray();
        String lock = toggle.equals("FF") ? AirCleanCommand.buildLockOnCommand() : AirCleanCommand.buildLockOffCommand();
        array.put(api.createProperty(String.format("%2x", 243), lock, 2).toJson());
        return array;
    }

    public static JSONArray buildModeCommand(DeviceApi api, String value) throws JSONException{
        JSONArray array = new JSONArray();
        // Three-way choice: "F0" gives the filter reset payload, "10" the filter payload, and any
        // other value the filter off payload.
        String filterCommand = value.equals("F0") ? AirCleanCommand.buildFilterResetCommand() : (value.equals("10") ? AirCleanCommand.buildFilterCommand() : AirCleanCommand.buildFilterOffCommand());
        array.put(api.createProperty(String.format("%2x", 243), filterCommand, 2).toJson());
        return array;
    }

    public static JSONArray buildOptionCommand(DeviceApi api, String value1, String value2, boolean control) throws JSONException {
        JSONArray array = new JSONArray();
        String property = AirCleanCommand.buildModeCommand(value1, value2, control);
        array.put(api.createProperty(String.format("%2x", 243), property, 2).toJson());
        return array;
    }

    public static JSONArray buildCodedCommand(DeviceApi api, String selected, String value) throws JSONException{
        JSONArray array = new JSONArray();
        // value is used only when selected is "08"; for any other selection, the fan payload is
        // built without it.
        String modeCommand = selected.equals("08") ? AirCleanCommand.buildModeSelectCommand(value) : AirCleanCommand.buildFanCommand();
        array.put(api.createProperty(String.format("%2x", 243), modeCommand, 2).toJson());
        return array;
    }

    public static JSONArray buildPairedCommand(DeviceApi api, String vowel) throws JSONException{
        JSONArray array = new JSONArray();
        // "FF" pairs the 80 value "30" with the power-on payload; any other value pairs "31" with
        // the power-off payload. String.format("%2x", 128) gives "80", and the array keeps
        // insertion order, so the 80 property always precedes the f3 one.
        boolean isUpper = vowel.equals("FF");
        DeviceApi.EchonetProperty property;
        String running;
        if (isUpper) {
            property = api.createProperty(String.format("%2x", 128), "30", 0);
            running = AirCleanCommand.buildPowerOnCommand();
        } else {
            property = api.createProperty(String.format("%2x", 128), "31", 0);
            running = AirCleanCommand.buildPowerOffCommand();
        }
        array.put(property.toJson());
        array.put(api.createProperty(String.format("%2x", 243), running, 2).toJson());
        return array;
    }

    public static JSONArray buildCodeCommand(DeviceApi api, String selection, String detail) throws JSONException {
        JSONArray array = new JSONArray();
        // "20" sends detail through buildTimerSetCommand; any other selection builds the switch
        // payload and leaves detail out.
        String save = selection.equals("20") ? AirCleanCommand.buildTimerSetCommand(detail) : AirCleanCommand.buildSwitchCommand();
        array.put(api.createProperty(String.format("%2x", 243), save, 2).toJson());
        return array;
    }

    public static JSONArray buildRawCommand(DeviceApi api, String vowel, String detail) throws JSONException {
        JSONArray array = new JSONArray();
        // detail goes to createProperty as the f3 payload with no wrapping by AirCleanCommand.
        array.put(api.createProperty(String.format("%2x", 243), detail, 2).toJson());
        return array;
    }
}
