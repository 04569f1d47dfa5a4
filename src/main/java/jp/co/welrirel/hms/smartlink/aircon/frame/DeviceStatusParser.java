/*
 * Turns a device-status JSON payload and a map of two-character hex property codes into log
 * output, a code/reason pair, or a drive-mode string resource. The JSON path runs through
 * parseDeviceStatus, which reads the "deviceStatus" object into a DeviceApi.DeviceStatus. The
 * drive-mode path runs through buildDriveModeStatus, which gathers flags from property FA (or F6
 * on lower model indexes), F1, B3, CF and the appliance raw data into a DriveModeStatus.
 * resolveDriveModeResId then picks a resource from that holder through a fixed decision tree.
 * Failures surface as StatusException with a numeric code, and an API error's message is parsed as
 * hex to give that code.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.StatusInfo;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the device status JSON payload returned by the API and resolves the
 * drive mode of the air conditioner from its EPC (EchonetProperty) values.
 */
public class DeviceStatusParser {

    /**
     * Passed to every DebugLog call in this class as the log source.
     */
    private static final Class TAG = DeviceStatusParser.class;


    /**
     * Returns true only when the payload has a readable "deviceStatus" object that contains
     * property "80"; every failure ends as false rather than an exception.
     */
    public static boolean hasDeviceProperty80(JSONObject settingsJson) {
        boolean ret = false;

        try {
            DeviceApi.DeviceStatus deviceStatus =
                            parseDeviceStatus(settingsJson, "80");

            // A null lookup means the property is absent from the parsed status.
            if (deviceStatus.properties.get("80") != null) {
                ret = true;
            } else {
                if (DebugLog.infoEnabled) {
                    DebugLog.logWarning(TAG, "getDeviceStatusFromJson : not found property:80");
                }
            }

        } catch (StatusException e) {
             // The StatusException from parseDeviceStatus is swallowed, so a missing or malformed
             // "deviceStatus" object reads the same as an absent property.
             ret = false;
        }
        return ret;
    }

    /**
     * Logs the status properties of the air conditioner.
     */
    public static void applyDeviceStatus(final HashMap<String, DeviceApi.EchonetProperty> properties)
                                                            throws StatusException {
        // The list fixes the order in which properties are logged. F7 and F8 have no case in the
        // switch below, so they are only logged raw.
        ArrayList<String> propertyKeys = new ArrayList<>();
        propertyKeys.add("CF");
        propertyKeys.add("F0");
        propertyKeys.add("F1");
        propertyKeys.add("F2");
        propertyKeys.add("F3");
        propertyKeys.add("F6");
        propertyKeys.add("F7");
        propertyKeys.add("F8");
        propertyKeys.add("F9");
        propertyKeys.add("FA");
        propertyKeys.add("FD");

        for (String key : propertyKeys) {
            try {
                // Starting from "" lets a missing property and an empty code share the "is empty"
                // branch.
                String value = "";
                DeviceApi.EchonetProperty wifiValue = properties.get(key);
                if (wifiValue != null) {
                    value = wifiValue.getCodeOrThrow();
                }
                if (value.isEmpty()) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(TAG, key + ": is empty");
                    }
                } else {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(TAG, key + ":" + value);
                    }
                    // Dispatches each non-empty code to its frame logger; F1 and F2 both go to the
                    // network logger.
                    switch (key) {
                        case "CF":
                            CleanModeLogger.logCleanMode(value);
                            break;
                        case "F0":
                            FeatureFrameParser.logFeatures(value);
                            break;
                        case "F1":
                            NetworkFrameParser.logNetworkStatus(value);
                            break;
                        case "FA":
                            SettingsFrameParser.logSettingsFrame(value);
                            break;
                        case "F2":
                            NetworkFrameParser.logNetworkStatus(value);
                            break;
                        case "F3":
                            SavingModeParser.logSavingMode(value);
                            break;
                        case "F6":
                            SavingModeCheckedParser.logSavingModeChecked(value);
                            break;
                        case "F9":
                            OperationModeParser.logOperationMode(value);
                            break;
                        case "FD":
                            UpdateFrameParser.logUpdateFrame(value);
                            break;
                        default:
                            break;
                    }
                }
            } catch (ApiBase.ApiException e) {
                e.printStackTrace();
                // The error message is read as hex, e.g. "FA" becomes 250. Throwing here leaves
                // the loop, so keys after the failing one are not logged.
                int reasonCode = Integer.parseInt(e.getErrorMessage(), 16);
                throw new StatusException(reasonCode);
            }
        }
    }

    /**
     * Parse the status string and reflect it in the returned Status info
     *  @param settingsJson The JSON object containing the device settings.
     */
    public static StatusInfo parseSettingsFromJson(JSONObject settingsJson) throws StatusException {
        // Fills the code and reason from bytes 17 and 18 of the FA frame, i.e. hex characters
        // 32-33 and 34-35.
        StatusInfo info = new StatusInfo();

        try {
            DeviceApi.DeviceStatus deviceStatus =
                            parseDeviceStatus(settingsJson, "FA");

            DeviceApi.EchonetProperty infoProperty = deviceStatus.properties.get("FA");
            if (infoProperty == null) {
                // 250 is 0xFA, the code of the missing property, which matches the hex-to-int rule
                // used for API errors.
                throw new StatusException(250);
            }
            String value = infoProperty.getCodeOrThrow();
            info.setCode(SettingsFrameParser.getByte16Hex(value));
            info.setReason(SettingsFrameParser.getByte17Hex(value));

        } catch (ApiBase.ApiException e) {
            e.printStackTrace();
            int reasonCode = Integer.parseInt(e.getErrorMessage(), 16);
            throw new StatusException(reasonCode);
        }

        return info;
    }
    
    /**
     * statusCode only sets the error code on failure: "FA" gives 250 and "80" gives 128. The
     * DeviceStatus instance comes from the app model's device API.
     */
    private static DeviceApi.DeviceStatus parseDeviceStatus(JSONObject settingsJson,
                                 String statusCode) throws StatusException {
        DeviceApi.DeviceStatus deviceStatus =
                         AppModel.getInstance().getDeviceApi().createDeviceStatus();
        try {
            // getJSONObject throws JSONException when the key is missing or is not an object, and
            // that is turned into StatusException.
            deviceStatus.readJson(settingsJson.getJSONObject("deviceStatus"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new StatusException(Integer.parseInt(statusCode, 16));
        }
        return deviceStatus;
    }


    /** Obtains the driving mode string resource ID from the EPC raw data of the device. */
    public static int getDriveModeResId(
                    ApplianceInfo appliance,
                    final HashMap<String, DeviceApi.EchonetProperty> properties)
                    throws StatusException {
        // Unlike getDriveModeText, this path does not apply the sleep override.
        DriveModeStatus status = buildDriveModeStatus(appliance, properties);
        return resolveDriveModeResId(status);
    }

    /**
     * Category "31" is checked before any operation mode. A mode with no branch gives
     * drive_mode_nothing, while mode "40" and any unmatched inner case keep the drive_mode_other
     * default.
     */
    private static int resolveDriveModeResId(DriveModeStatus status) {

        int drivemodeStr = R.string.drive_mode_other;
        boolean isAutoOff = status.autoOffActive;
        boolean isStop = status.stopped;

        // Example: category "31", mode "42" and the auto-off flag set gives
        // drive_mode_cooling_auto_off. The same category with neither flag set gives
        // drive_mode_stop.
        if (status.operationCategory.equals("31")) {
            if (isAutoOff || isStop) {
                if (status.operationMode.equals("41")) {
                    drivemodeStr = R.string.drive_mode_auto_auto_off;
                } else if (status.operationMode.equals("42")) {
                    drivemodeStr = R.string.drive_mode_cooling_auto_off;
                } else if (status.operationMode.equals("43")) {
                    drivemodeStr = R.string.drive_mode_heating_auto_off;
                } else {
                    drivemodeStr = R.string.drive_mode_auto_off;
                }
            } else {
                drivemodeStr = R.string.drive_mode_stop;
            }
        } else if (status.operationMode.equals("41")) {
            if (status.defrostActive) {
                drivemodeStr = R.string.drive_mode_auto_defrost;
            } else {
                drivemodeStr = R.string.drive_mode_auto;
            }
        } else if (status.operationMode.equals("42")) {
            // Warming up or special cooling takes priority over the super-jet and soft flags and
            // yields plain cooling.
            if (status.warmingUp || status.specialCooling) {
                drivemodeStr = R.string.drive_mode_cooling;
            } else {
                if (status.superJet) {
                    drivemodeStr = R.string.drive_mode_super_jet;
                } else {
                    if (status.softMode) {
                        drivemodeStr = R.string.drive_mode_soft_cooling;
                    } else {
                        drivemodeStr = R.string.drive_mode_cooling_temperature;
                    }
                }
            }
        } else if (status.operationMode.equals("43")) {
            if (status.warmingUp || status.specialCooling) {
                // Defrost is honoured here only when special cooling is set without warming up.
                if (!status.warmingUp && status.defrostActive) {
                    drivemodeStr = R.string.drive_mode_heating_cocoroair_defrost;
                } else {
                    drivemodeStr = R.string.drive_mode_heating;
                }
            } else {
                if (status.softMode) {
                    drivemodeStr = R.string.drive_mode_soft_heating;
                } else {
                    if (status.defrostActive) {
                        drivemodeStr = R.string.drive_mode_heating_defrost;
                    } else {
                        // The full-width form is accepted as well as ASCII. Example: "15.0" with
                        // applianceVersion 17 gives keeping-heat, and with version 18 gives the
                        // temperature string.
                        if ((status.temperatureText.equals("１５.０")
                            || status.temperatureText.equals("15.0"))
                            && status.applianceVersion < 18) {
                            drivemodeStr = R.string.drive_mode_keeping_heat;
                        } else {
                            drivemodeStr = R.string.drive_mode_heating_temperature;
                        }
                    }
                }
            }
        } else if (status.operationMode.equals("44")) {
            drivemodeStr = R.string.drive_mode_dehumidification;
        } else if (status.operationMode.equals("45")
            || status.operationMode.equals("53")) {
            // Other sub-status codes keep drive_mode_other.
            if (status.subStatusCode.compareTo("41") == 0) {
                // Sub-status "41" with mode "45" and no auto-off gives the normal string. Mode
                // "53", or auto-off, gives the other string.
                if (status.operationMode.equals("45") && !isAutoOff) {
                    drivemodeStr = R.string.drive_mode_plasmacluster_normal;
                } else {
                    drivemodeStr = R.string.drive_mode_plasmacluster_other;
                }
            }

        } else if (status.operationMode.equals("54")
            || status.operationMode.equals("55")) {
            // 0 means the raw-data byte checked by getWatchVariant was not "01".
            if (status.watchVariant == 0) {
                drivemodeStr = R.string.drive_mode_watch_keeping;
            } else {
                drivemodeStr = R.string.drive_mode_edion_watch_keeping;
            }

        } else if (status.operationMode.equals("52")
            || status.operationMode.equals("51")) {
            // Sub-mode "5D" or "5E" selects patrol, and any other value selects cleaning. Either
            // one switches to its auto-off form when the stopped or auto-off flag is set.
            if (status.subModeCode.equals("5D")
                || status.subModeCode.equals("5E")) {
                if (!status.stopped && !isAutoOff) {
                    drivemodeStr = R.string.drive_mode_patrol;
                } else {
                    drivemodeStr = R.string.drive_mode_patrol_auto_off;
                }
            } else {
                if (!status.stopped && !isAutoOff) {
                    drivemodeStr = R.string.drive_mode_cleaning;
                } else {
                    drivemodeStr = R.string.drive_mode_cleaning_auto_off;
                }
            }
        } else if (status.operationMode.equals("40")) {
            // Keeps drive_mode_other.
        } else {
            drivemodeStr = R.string.drive_mode_nothing;
        }

        return drivemodeStr;
    }

    /** Resolves the drive mode, showing sleep mode when the sleep code is "02". */
    public static int getDriveModeResIdWithSleep(ApplianceInfo appliance, DriveModeStatus status) {
        // Sleep code "02" replaces whatever the tree chose. sleepCode is only read from FA on
        // model index 23 or above; otherwise it stays "00" and never triggers.
        int drivemodeStr = resolveDriveModeResId(status);

        if ("02".equals(status.sleepCode)) {
            drivemodeStr = R.string.drive_mode_sleep;
        }
        return drivemodeStr;
    }

    /**
     * Get the driving mode string from the EPC raw data of the device.
     * @param context context used to resolve the string
     * @param properties list of appliance's EPC raw data
     * @return driving mode string
     */
    public static String getDriveModeText(
                        ApplianceInfo appliance, Context context,
                        final HashMap<String, DeviceApi.EchonetProperty> properties)
                        throws StatusException {
        DriveModeStatus status = buildDriveModeStatus(appliance, properties);
        int drivemodeStr = getDriveModeResIdWithSleep(appliance, status);

        // temperatureText is passed as the format argument, so a resource with a placeholder
        // embeds it. The text is "" when the temperature is out of range.
        return context.getString(drivemodeStr, status.temperatureText);
    }

    /**
     * Extract the family-specific index from the device's raw bytes.
     *
     * @param appliance raw device data of the target device.
     * @return family-specific index, or -1 if the appliance is null.
     */
    private static int getModelIndex(ApplianceInfo appliance) {
        // -1 is below 23, so buildDriveModeStatus takes the F6 branch for a null appliance.
        if (appliance == null) {
            return -1;
        }
        return FeatureFrameParser.readStatusValue(appliance.getRawData());
    }

    /**
     * Return the Watchkeeping variant. Depending on the value of #5 of the RAW
     * data, return 0 for the regular type and 1 for the other type.
     * 
     * @param appliance raw device data of the target device.
     * @return 0:Regular type 1:other type
     */
    public static int getWatchVariant(ApplianceInfo appliance) {
        int code = 0;
        String raw = appliance.getRawData();
        // Raw data shorter than 64 hex characters (32 bytes) keeps the regular type. Characters
        // 10-11 are byte index 5.
        if (raw.length() >= 64) {
            String data5 = raw.substring(10, 12);
            if (data5.compareTo("01") == 0) {
                code = 1;
            }
        }
        return code;
    }

    /**
     * Obtain the set temperature from the air conditioner information.
     *  @param properties EPC properties of the air conditioner
     * @param appliance the target device
     * @return String of set temperature, empty when out of range, or null when failed
     */
    private static String formatTargetTemperature(final HashMap<String, DeviceApi.EchonetProperty> properties,
                                    ApplianceInfo appliance)
                    throws ApiBase.ApiException {
        // B3 must be present even on half-degree appliances, although its code is only read on the
        // whole-degree path.
        DeviceApi.EchonetProperty property = properties.get("B3");
        if (property == null) {
            return null;
        }

        try {
            float prevFloat = 0.0f;

            if (isHalfDegreeAppliance(appliance)) {

                DeviceApi.EchonetProperty wifiValue = properties.get("FA");
                if (wifiValue == null) {
                    return null;
                }

                // set temperature in 0.5 degree steps
                int intValue = Integer.parseInt(
                                   wifiValue.asBinary().getSlice(27, 1), 16);
                // The FA byte is a count of half degrees, e.g. 0x2D = 45 gives 22.5.
                prevFloat = intValue / 2.0f;
            } else {
                // The whole-degree code is read as decimal, e.g. "26" gives 26.0. Non-digits throw
                // NumberFormatException, which ends as null below.
                prevFloat = Integer.parseInt(property.getCodeOrThrow(), 10);
            }
            int maxTemperature = FeatureFrameParser.getHeightForType(appliance.getRawData());
            property = properties.get("F1");
            if (property == null) {
                return null;
            }
            String codefoothalf = "00";
            try {
                // Characters 2-3 of F1 are the same field that buildDriveModeStatus stores as
                // operationMode, where "43" selects the heating strings. That value chooses which
                // raw-data bound serves as the minimum.
                codefoothalf = property.getCodeOrThrow().substring(2, 4);
            } catch (IndexOutOfBoundsException e) {

                // An F1 code shorter than 4 characters yields null, which the caller reports as
                // StatusException 179.
                return null;
            }

            int minTemperature = 0;
            if (codefoothalf.compareTo("43") == 0) {
                minTemperature = FeatureFrameParser.getRowsForType(appliance.getRawData());
            } else {
                minTemperature = FeatureFrameParser.getWidthForType(appliance.getRawData());
            }
            // 15.0 is accepted even below the minimum temperature.
            if (prevFloat < minTemperature && prevFloat != 15.0f) {
                // Out of range gives "" rather than null, so the caller carries on with empty
                // text. Example: with a minimum of 16, 15.5 gives "" but 15.0 gives "15.0".
                return "";
            } else if (prevFloat > maxTemperature) {
                return "";

            }
            // Locale.US keeps '.' as the separator, so the result can match the "15.0" check in
            // resolveDriveModeResId.
            return String.format(Locale.US, "%.1f", prevFloat);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns whether the CocoroAir flag is set in the raw data of the device.
     * 
     * @param appliance the target device
     * @return true if the flag is set
     */
    public static boolean hasCocoroAir(ApplianceInfo appliance) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, ">> hasCocoroAirFromAppliance <<");
        }
        // A null appliance reports the flag as unset instead of reading raw data.
        if (appliance == null) {
            return false;
        }
        return FeatureFrameParser.hasAioFlag(appliance.getRawData());
    }

    /**
     * Returns whether the set temperature of the device is read in units of
     * 0.5 ℃.
     * 
     * @param appliance the target device
     * @return true if the set temperature is in units of 0.5 ℃
     */
    private static boolean isHalfDegreeAppliance(ApplianceInfo appliance) {
        if (appliance == null) {
            return false;
        }
        // The half-degree decision is the result of FeatureFrameParser.hasHumidifier on the raw
        // data.
        return FeatureFrameParser.hasHumidifier(appliance.getRawData());
    }

    /**
     * Mutable holder filled by buildDriveModeStatus and read by the resolvers. Its defaults
     * (sub-mode "00", sub-status "42", sleep "00", false flags) stand whenever no property sets a
     * field.
     */
    public static class DriveModeStatus {
        public boolean warmingUp = false;
        public boolean softMode = false;
        public String operationCategory;
        public String operationMode;
        public String subModeCode = "00";
        public boolean specialCooling = false;
        public String temperatureText;
        public String subStatusCode = "42";
        public boolean superJet = false;
        // Sleep code ("02" = sleep).
        public String sleepCode = "00";
        public boolean autoOffActive = false;
        public boolean stopped = false;
        public boolean defrostActive = false;
        /**
         * watchVariant is 0 or 1 from getWatchVariant. applianceVersion is the model name parsed
         * as decimal and compared against 18.
         */
        public int watchVariant;
        public int applianceVersion;
    }

    private static DriveModeStatus buildDriveModeStatus(
                    ApplianceInfo appliance,
                    final HashMap<String, DeviceApi.EchonetProperty> properties)
                    throws StatusException {
        DriveModeStatus status = new DriveModeStatus();
        try {
            // Model index 23 or above reads the extended flags from FA. Lower indexes, including
            // -1 for a null appliance, read only the warming-up flag from F6.
            if (getModelIndex(appliance) >= 23) {
                status.warmingUp = false;

                // Extract from FA: extended status flags.
                DeviceApi.EchonetProperty extInfo = properties.get("FA");
                if (extInfo == null) {
                    status.softMode = false;
                    // FA is required on this branch, and 250 is 0xFA.
                    throw new StatusException(250);
                } else {
                    try {
                    String value = extInfo.getCodeOrThrow();
                    // Offsets count hex characters, so 82 is byte index 41, 78 is 39, 88 is 44, 90
                    // is 45, 86 is 43, 100 is 50 and 108 is 54. Each flag is true only when its
                    // byte is "01".
                    status.softMode = value.substring(82, 84).equals("01");
                    status.subModeCode = value.substring(78, 80);
                    if (AppUtils.isGlobalBuild()) {
                        // Outside global builds, superJet keeps its false default.
                        status.superJet = value.substring(100, 102).equals("01");
                    }
                    status.autoOffActive = value.substring(88, 90).equals("01");
                    status.stopped = value.substring(90, 92).equals("01");
                    status.defrostActive = value.substring(108, 110).equals("01");

                    status.sleepCode = value.substring(86, 88);

                    // This is the same code/reason pair as parseSettingsFromJson. Code "01" with
                    // reason "00" marks special cooling.
                    StatusInfo info = new StatusInfo();
                    info.setCode(SettingsFrameParser.getByte16Hex(extInfo.getCodeOrThrow()));
                    info.setReason(SettingsFrameParser.getByte17Hex(extInfo.getCodeOrThrow()));
                    if (info.getCode().equals("01") && info.getReason().equals("00")) {
                        status.specialCooling = true;
                    }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        // An FA code shorter than 110 characters cannot supply every offset and is
                        // reported as 250.
                        throw new StatusException(250);
                    }
                }

            } else {
                // Extract from F6: warming-up flag.
                DeviceApi.EchonetProperty extInfo = properties.get("F6");
                if (extInfo != null) {
                    String value = extInfo.getCodeOrThrow();
                    // F6 needs at least 64 characters and a first byte of "00" or "01"; anything
                    // else is reported as 246 (0xF6).
                    if (value.length() < 64) {
                        throw new StatusException(246);
                    }
                    if (value.substring(0, 2).compareTo("01") == 0) {
                        status.warmingUp = true;
                    } else if (value.substring(0, 2).compareTo("00") == 0) {
                        status.warmingUp = false;
                    } else {
                        throw new StatusException(246);
                    }
                } else {
                    // A missing F6 means not warming up and is not an error.
                    status.warmingUp = false;
                }
            }

            // Extract from F1: operation category and operation mode.
            DeviceApi.EchonetProperty infoProperty = properties.get("F1");
            if (infoProperty == null) {
                // F1 is required in both branches, and 241 is 0xF1.
                throw new StatusException(241);
            }
            try {
                String value = infoProperty.getCodeOrThrow();
                // The category is characters 0-1 and the mode is characters 2-3.
                status.operationCategory = value.substring(0, 2);
                status.operationMode = value.substring(2, 4);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new StatusException(241);
            }

            // Extract from B3 / FA: target temperature string.
            status.temperatureText = formatTargetTemperature(properties, appliance);
            // Only null fails, with 179 (0xB3). An empty out-of-range text is accepted.
            if (status.temperatureText == null) {
                throw new StatusException(179);
            }

            // Extract from CF: sub-status code.
            infoProperty = properties.get("CF");
            if (infoProperty == null) {
                throw new StatusException(207);
            }
            // The whole CF code is kept and later compared with "41".
            status.subStatusCode = infoProperty.getCodeOrThrow();

            status.watchVariant = getWatchVariant(appliance);
            status.applianceVersion = Integer.parseInt(appliance.getModelName());
        } catch (ApiBase.ApiException e) {
            e.printStackTrace();
            // Same hex-message-to-code rule as elsewhere in this class.
            int reasonCode = Integer.parseInt(e.getErrorMessage(), 16);
            throw new StatusException(reasonCode);
        }
        return status;
    }

    /**
     * Carries the numeric code. The codes thrown in this class equal the hex value of the property
     * being read.
     */
    public static class StatusException extends Exception {
        int errorCode;

        public StatusException(int code) {
            errorCode = code;
        }

        public int getErrorCode() {
            return errorCode;
        }

    }
}
