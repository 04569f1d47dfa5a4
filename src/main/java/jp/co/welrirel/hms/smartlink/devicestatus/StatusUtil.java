/*
 * Static helpers around device status. Three checks parse an ApplianceInfo's raw data into a
 * DeviceStatus and return one of its tests, giving false for a null appliance. One check reads the
 * power bit of property "F3" from a JSON response through AirCleanCommand and gives false on any
 * exception. The rest pad hex to binary and test operation-mode codes.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusUtil {

    /**
     * Creates a status holder and fills it from the "deviceStatus" object. On a JSONException the
     * stack trace is printed and the holder is still returned.
     */
    private static DeviceApi.DeviceStatus fetchStatusHolder(JSONObject response) {
        DeviceApi.DeviceStatus status = AppModel.getInstance().getDeviceApi().createDeviceStatus();
        try {
            status.readJson(response.getJSONObject("deviceStatus"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    public static boolean isPowerActive(ApplianceInfo applianceInfo) {
        boolean result = false;
        if (applianceInfo != null) {
            result = DeviceStatus.parse(applianceInfo.getRawData()).isSupported();
        }
        return result;
    }

    public static boolean isFilterWarning(ApplianceInfo applianceInfo) {
        boolean result = false;
        if (applianceInfo != null) {
            result = DeviceStatus.parse(applianceInfo.getRawData()).isFlagNOrLevel();
        }
        return result;
    }

    public static boolean isDeviceError(ApplianceInfo applianceInfo) {
        boolean result = false;
        if (applianceInfo != null) {
            result = DeviceStatus.parse(applianceInfo.getRawData()).isSupportedOrTerminal();
        }
        return result;
    }

    // hex byte as an 8-digit binary string
    public static String toBinaryPadded(String hex) {
        // Pads on the left to eight digits, so "5" (101) becomes "00000101". Longer results are
        // not cut, so "1FF" gives nine digits, and non-hex input throws NumberFormatException.
        String binary = Integer.toBinaryString(Integer.parseInt(hex, 16));
        StringBuilder builder = new StringBuilder();
        for(int i = binary.length(); i < 8; i++) {
            builder.append("0");
        }
        binary = builder.toString() + binary;
        return binary;
    }

    /**
     * Any exception on the way, such as a missing property or a short value string, is printed and
     * gives false.
     */
    public static boolean isPoweredOnFromJson(JSONObject response) {
        try {
            return AirCleanCommand.fromResponse(fetchStatusHolder(response).properties.get("F3")).getPowerOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when bits 4–7 are all zero or the value is exactly 0x1E. For example, 0x0F and 0x1E
     * pass while 0x1A fails; bits above the low byte are not examined, so 0x105 passes.
     */
    public static boolean isValidCode(int data) {
        return 0 == (data & 0xf0) || !(data != 0x1e);
    }

    // an unparsable code counts as valid
    public static boolean isValidFrameCode(SettingsFlags flags) {
        // operationMode is read as hex; a null value also throws NumberFormatException and so
        // counts as valid.
        try {
            return isValidCode(Integer.parseInt(flags.operationMode, 16));
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
