/*
 * Drives one networked appliance, either class "AIR_CON" or another class, through DeviceApi and
 * turns its property map into a DriveState or SettingsFlags display record. A command is wrapped
 * by sendStatusArray and sent as control/deviceControl, and onSuccess routes each reply to its
 * handler. An accepted command is polled through control/controlResult. A finished or abandoned
 * poll starts a deviceProperty or deviceStatus fetch, whose handler rebuilds the record through
 * validateStatus and tells the DeviceListener. The flags propertyRequested, statusRequested,
 * cPushAbandoned and cPushFailed carry state between these asynchronous steps, and
 * setDeviceSettings must be called before any request because nearly every method reads
 * deviceSettings.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.api.DeviceApi.ControlListResponse.ControlItem;
import jp.co.welrirel.hms.smartlink.api.DeviceApi.ControlResult;
import jp.co.welrirel.hms.smartlink.api.DeviceApi.DeviceInfo;
import jp.co.welrirel.hms.smartlink.api.DeviceApi.DeviceStatus;
import jp.co.welrirel.hms.smartlink.api.DeviceApi.EchonetProperty;
import jp.co.welrirel.hms.smartlink.aircon.frame.AirconCommandBuilder;
import jp.co.welrirel.hms.smartlink.aircon.frame.AirconCommandBuilder.CommandParams;
import jp.co.welrirel.hms.smartlink.aircon.frame.DeviceStatusParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.OperationModeParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.SettingsFrameParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.UpdateFrameParser;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.AirStatusReport;
import jp.co.welrirel.hms.smartlink.devicestatus.BoxStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.ControlStatus;
import jp.co.welrirel.hms.smartlink.api.appliance.FeatureSet;
import jp.co.welrirel.hms.smartlink.devicestatus.ResultCheck;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.devicestatus.VersionInfo;
import jp.co.welrirel.hms.smartlink.api.ApiBase.ApiCallback;
import jp.co.welrirel.hms.smartlink.api.ApiBase.ApiException;

import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ApiCallback for most requests, so replies to fetches started with this land in
 * onSuccess or onError; requestDeviceStatus and requestPropertyUpdate use their own callbacks
 * instead.
 */
public class DeviceController implements ApiCallback {

    /**
     * Receives results on the handler's thread or, from refreshState, on the caller's thread.
     * Every onCommandError call in this class passes -1 as statusCode together with a result code
     * string.
     */
    public interface DeviceListener extends EventListener {
        /**
         * fromProperty is true when the record was rebuilt from a deviceProperty reply and false
         * when it was rebuilt from a deviceStatus reply.
         */
        void onPropertyUpdated(boolean fromProperty);
        void onCommandError(int statusCode, String errorCode);
        void onRequestError(int responseCode, String errorCode);

        /**
         * Raised just before onPropertyUpdated, or during refreshState, whenever isDryModeActive
         * reports true.
         */
        void onAirConWarning();
    }

    /**
     * After a successful rebuild, refreshState returns shouldRetry() from a listener of this type
     * instead of plain true.
     */
    public interface RetryableListener extends DeviceListener {
        boolean shouldRetry();
    }

    /**
     * Output of parseModeResult: modeCode is 0 to 5 by the F2/F3 rules there, and flagValue
     * becomes 1 when the upper F2 code is "42".
     */
    private class ModeResult {
        public int modeCode = 0;
        public int flagValue = 0;
    }

    /**
     * All network calls go through this DeviceApi instance, which the constructor creates.
     */
    protected DeviceApi controller;
    private DeviceListener listener;
    /**
     * Set when control-result polling gives up after 20 wait/exec replies; the next property or
     * status load reports a timeout error instead of an update and clears it.
     */
    protected boolean cPushAbandoned = false;
    /**
     * Counts deviceControl timeouts retried in command mode; reset to 0 after two retries or on
     * any other outcome.
     */
    protected int retryCount = 0;
    /**
     * Error code kept from the last wait/exec result when polling was abandoned; a non-empty value
     * other than the text "null" turns the reported error into CODE_RESULT_WAIT.
     */
    protected String pendingError = "";
    /**
     * Control id from the last deviceControl reply that carried no error, sent as the only entry
     * of the controlResult query.
     */
    protected String lastCommandResult = "";
    /**
     * Null in test mode; then no delayed polls, timeout retries or load notifications are
     * scheduled.
     */
    protected Handler handler = null;
    protected ApplianceInfo deviceSettings = null;
    /**
     * When true, a CODE_DEVICE_TIMEOUT from deviceControl is retried instead of being reported at
     * once.
     */
    protected boolean commandMode = false;
    /**
     * Supplies the deviceId for every control request; each property load and refreshState replace
     * it wholesale.
     */
    protected DeviceInfo deviceProperty = new DeviceInfo();
    /**
     * Chooses the fetch after a finished control result: true fetches deviceProperty, false
     * fetches deviceStatus. requestUpdate sets it, and every command sender clears it.
     */
    protected boolean propertyRequested;
    /**
     * Set by applyDisplayUpdate; the next successful load clears the display values once more
     * before notifying and then resets it.
     */
    protected boolean cPushFailed = false;
    /**
     * True while a sent command waits for its refreshed status; applyDisplayUpdate uses it to
     * choose a status fetch over a property fetch.
     */
    protected boolean statusRequested;
    /**
     * Number of 1-second re-polls after wait/exec results, capped at 20.
     */
    protected int statusRetryCount = 0;
    /**
     * Result of readDeviceCode, which stays -1 until the first property load or refreshState.
     */
    protected int deviceCode = -1;
    /**
     * Map from property code to property, read by the build methods and replaced by each load.
     */
    public HashMap<String, EchonetProperty> propertyMap;
    /**
     * Current display records; only the one matching deviceClass is used, and a build replaces it
     * only when it succeeds.
     */
    private DriveState airConStatus;
    private SettingsFlags otherStatus;
    /**
     * Timestamp copied into the next record that is built.
     */
    private Calendar statusTime;
    /**
     * feature1Enabled turns on parseFanSwing and the "1" in lastResponse; feature2Enabled lets
     * resolveLevel pass a fan level through.
     */
    private boolean feature1Enabled = false;
    private boolean feature2Enabled = false;
    /**
     * Gates the reading of property BA (humidity) in buildAirConStatus.
     */
    private boolean humidityEnabled;
    /**
     * When false, stored default temperatures are shown as their first two characters plus ".0".
     */
    private boolean useWholeDegrees = false;
    private boolean feature3Enabled;
    /**
     * Codes that readFeatureFlags reads from raw appliance data and buildAirConStatus copies into
     * DriveState.
     */
    private String fanMode, operationMode, swingMode;
    /**
     * Set by parseModeResult when raw-data chars 12-13 are "41" and no FA property exists.
     */
    private boolean extendedStatus;
    /**
     * Set to 0 or 1 by parseModeResult from raw data; it selects modeCode 4 or 5 as the fallback.
     */
    protected int setType;

    /**
     * Humidity sentinels that buildAirConStatus accepts outside its 25..75 range; unknownHumidity
     * is shown as "--".
     */
    static final public int minHumidity = Integer.parseInt("0");
    static final public int maxHumidity = Integer.parseInt("100");
    public static final int unknownHumidity = Integer.parseInt("253");
    /**
     * Temperature values that buildAirConStatus accepts besides 0..40.
     */
    static final private int minTemperature = Integer.parseInt("-127");
    static final private int maxTemperature = Integer.parseInt("125");
    static final private int unknownTemperature = Integer.parseInt("126");

    /**
     * isTest leaves the Handler null. A real Handler is bound to the calling thread's Looper, so
     * posted polls and notifications run on that thread, which must have a Looper.
     */
    public DeviceController(DeviceListener listener, boolean isTest) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, ">> constractor <<");
        }
        controller = new DeviceApi();
        if (isTest) {
            this.handler = null;
        }
        else {
            this.handler = new Handler();
        }
        this.listener = listener;
    }

    /**
     * Each supports helper here forwards to one FeatureFrameParser check on the appliance raw
     * data. readFeatureFlags stores supportsFan in feature1Enabled, supportsSwing in
     * useWholeDegrees, supportsHumidity in feature3Enabled, supportsTimer in humidityEnabled and
     * supportsEnergySaving in feature2Enabled.
     */
    private boolean supportsFan() {
        return FeatureFrameParser.hasAioFlag(deviceSettings.getRawData());
    }

    private boolean supportsSwing() {
        return FeatureFrameParser.hasHumidifier(deviceSettings.getRawData());
    }

    private boolean supportsHumidity() {
        return FeatureFrameParser.isPowerOn(deviceSettings.getRawData());
    }

    private boolean supportsTimer() {
        return FeatureFrameParser.hasFilter(deviceSettings.getRawData());
    }

    private boolean supportsEnergySaving() {
        return FeatureFrameParser.hasSensor(deviceSettings.getRawData());
    }

    /**
     * True only for AIR_CON appliances whose model name is "15", "16" or "17", when properties 88
     * and 86 are both present and 88 holds "41". A read failure is logged and gives false.
     */
    private boolean isDryModeActive() {
        if ("AIR_CON".equals(deviceSettings.deviceClass)) {
            if (propertyMap != null) {
                final String model = deviceSettings.getModelName();
                if (model != null &&
                        (model.equals("15")
                            || model.equals("16")
                            || model.equals("17"))) {
                    EchonetProperty statusA = propertyMap.get("88");
                    EchonetProperty statusB = propertyMap.get("86");
                    if (statusA != null && statusB != null) {
                        try {
                            if (statusA.getCodeOrThrow().compareTo("41") == 0) {
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Legacy command path for models up to 17. Example: type 66 gives code "42" and the fan level
     * passes through resolveLevel. On success rawFrame becomes "42", the two-digit hex of 66, and
     * deviceId becomes the temperature with one decimal, such as "26.5".
     */
    private void sendTemperatureCommand(int type, float temperature, int fan) {
        final String validCode = getCommandCode(type);
        final int swingValue = resolveLevel(feature2Enabled, fan);

        try {
            JSONArray commands = AirconCommandBuilder.buildTemperatureCommands(controller, 176, validCode, temperature, useWholeDegrees, swingValue);
            sendStatusArray(commands);
            // Marks a command as outstanding, so the coming control result is followed by a status
            // fetch rather than a property fetch.
            propertyRequested = false;
            statusRequested = true;
            // Updates the shown mode and target before the device confirms them; airConStatus must
            // already have been built or created.
            airConStatus.rawFrame = String.format("%02x", type);
            if (type == 66) {
                airConStatus.deviceId = String.format("%.1f", temperature);
            }
            else if (type == 67) {
                airConStatus.deviceName = String.format("%.1f", temperature);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
        }
    }

    /**
     * Overlays the saved per-product defaults on airConStatus. When whole degrees are off, the
     * saved strings need at least two characters; for example, "26.5" becomes "26.0".
     */
    private void updateDisplayFromDevice() {
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
            String coldSetting = PreferenceStore.getColdDefaultDeviceId(AppModel.getInstance(), deviceSettings.productCode);
            if (this.useWholeDegrees == false) {
                coldSetting = coldSetting.substring(0, 2) + ".0";
            }
            airConStatus.deviceId = coldSetting;
            String heatSetting = PreferenceStore.getWarmDefaultDeviceId(AppModel.getInstance(), deviceSettings.productCode);
            if (this.useWholeDegrees == false) {
                heatSetting = heatSetting.substring(0, 2) + ".0";
            }
            airConStatus.deviceName = heatSetting;
            airConStatus.rawFrame = PreferenceStore.getDriveModeDeviceId(AppModel.getInstance(), deviceSettings.productCode);
        }
    }

    /**
     * Blanks the fields that buildAirConStatus fills with humidity (serialNumber) and indoor
     * temperature (modelName), or else the SettingsFlags humidity and temperature.
     */
    private void clearDisplayValues() {
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
            airConStatus.serialNumber = "--";
            airConStatus.modelName = "--";
        }
        else {
            otherStatus.humidity = "--";
            otherStatus.temperature = "--";
        }
    }

    private String getSwingMode() {
        return swingMode;
    }

    private String getFanMode() {
        return fanMode;
    }

    private String getOperationMode() {
        return operationMode;
    }

    /**
     * These three reads feed the cached operationMode, fanMode and swingMode through
     * readFeatureFlags.
     */
    private String readSwingMode() {
        return FeatureFrameParser.readSerialCode(deviceSettings.getRawData());
    }

    private String readFanMode() {
        return FeatureFrameParser.readCode10(deviceSettings.getRawData());
    }

    private String readOperationMode() {
        return FeatureFrameParser.readCode12(deviceSettings.getRawData());
    }

    // Polls the result of the last accepted control command
    private void resendControlCommand() {
        // The reply comes back to onSuccess as control/controlResult.
        String[] commandIds = {lastCommandResult};
        controller.fetchControlResult(deviceSettings.serialNumber,
                AppModel.getInstance().getAppSecret(), commandIds, this);
    }

    /**
     * Only AIR_CON appliances get flags; for other classes the fields keep their earlier values.
     * This must run before validateStatus, which reads these flags.
     */
    private void readFeatureFlags() {
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
            deviceProperty.getModel();
            useWholeDegrees = this.supportsSwing();
            feature1Enabled = this.supportsFan();
            feature2Enabled = this.supportsEnergySaving();
            feature3Enabled = this.supportsHumidity();
            humidityEnabled = this.supportsTimer();
            operationMode = readOperationMode();
            fanMode = readFanMode();
            swingMode = readSwingMode();
        }
    }

    /**
     * Handles the deviceControl reply. An error code equal to the text "null" means the command
     * was accepted: its id is stored, and the result is polled after 2 seconds.
     */
    private void onDeviceControlCompleted(JSONObject data) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, "--> commandCompleted()");
        }
        getStatusRecord();

        // Only the first control item is examined, which matches the single device that
        // sendStatusArray sends.
        ControlItem contl = controller.createControlListResponse().parseItems(data).get(0);
        if (contl.errorCode.compareTo("null") == 0) {
            lastCommandResult = contl.id;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resendControlCommand();
                    }
                }, 2000L);
            }
        }
        else if (commandMode && contl.errorCode.compareTo(ResultCodes.CODE_DEVICE_TIMEOUT) == 0) {
            if (retryCount >= 2) {
                retryCount = 0;

                listener.onCommandError(-1, ResultCodes.CODE_DEVICE_TIMEOUT);
                return;
            }
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray emptyArray = new JSONArray();
                        sendStatusArray(emptyArray);
                    }
                }, 10000L);
            }
            retryCount++;
            return;
        }
        else {
            // Any other error is reported as CODE_LAN_NOT_CONNECTED when that is the code, and
            // otherwise as CODE_DEVICE_TIMEOUT.
            String errorCode = contl.errorCode.compareTo(ResultCodes.CODE_LAN_NOT_CONNECTED) == 0 ? ResultCodes.CODE_LAN_NOT_CONNECTED : ResultCodes.CODE_DEVICE_TIMEOUT;
            listener.onCommandError(-1, errorCode);
        }

        // Reached after an acceptance or a reported error; the retry branch returns early so that
        // its count is kept.
        retryCount = 0;
    }

    /**
     * Handles a controlResult reply, reading only the first entry of resultList.
     */
    private void onControlResultCompleted(JSONObject data) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, "--> commandResultCompleted()");
        }
        final ControlResult results = controller.createControlResult();
        results.readJson(data.getJSONArray("resultList").getJSONObject(0));
            // success and unmatch both count as finished. The record is refreshed by a property
            // fetch when requestUpdate asked for one, and by a status fetch otherwise.
            if (results.getStatus().compareTo("success") == 0
                    || results.getStatus().compareTo("unmatch") == 0) {

                if (propertyRequested) {
                    controller.fetchDeviceProperty(deviceSettings.serialNumber,
                            AppModel.getInstance().getAppSecret(),
                            deviceSettings.groupCode,
                            deviceSettings.objectCode,
                            true, this);
                }
                else {
                    boolean error = this.statusRequested;
                    controller.fetchDeviceStatus(deviceSettings.serialNumber,
                            AppModel.getInstance().getAppSecret(),
                            deviceSettings.groupCode, deviceSettings.objectCode, this);
                }
            }
            else if (results.getStatus().compareTo("wait") == 0
                    || results.getStatus().compareTo("exec") == 0) {
                if (statusRetryCount >= 20) {
                    cPushAbandoned = true;
                    pendingError = results.getErrorCode();
                    statusRetryCount = 0;
                    if (propertyRequested) {
                        controller.fetchDeviceProperty(deviceSettings.serialNumber,
                                AppModel.getInstance().getAppSecret(),
                                deviceSettings.groupCode,
                                deviceSettings.objectCode,
                                true, this);
                    }
                    else {
                        controller.fetchDeviceStatus(deviceSettings.serialNumber,
                                AppModel.getInstance().getAppSecret(),
                                deviceSettings.groupCode, deviceSettings.objectCode, this);
                    }
                    return;
                }
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resendControlCommand();
                        }
                    }, 1000L);
                }

                statusRetryCount++;
                return;
            }
            else if (results.getStatus().compareTo("error") == 0) {
                    String errorCode = results.getErrorCode();
                    listener.onCommandError(-1, errorCode);
            }
            else {
                return;
            }

        // Resets the poll counter after a finished or failed result.
        statusRetryCount = 0;
    }

    /**
     * Maps mode types 66 to 69 to the codes "42" to "45"; any other type gives "41".
     */
    public static String getCommandCode(int type) {
        switch (type) {
            case 66:
                return "42";
            case 67:
                return "43";
            case 68:
                return "44";
            case 69:
                return "45";
            default:
                return "41";
        }
    }

    /**
     * Returns the level only when enabled is true and the level is 0 or 1; every other case gives
     * -1. For example, (true, 2) gives -1 and (false, 0) gives -1.
     */
    public static int resolveLevel(boolean enabled, int level) {
        if (enabled) {
            if (level == 0) {
                return 0;
            }
            if (level == 1) {
                return level;
            }
        }
        return -1;
    }

    /**
     * Rebuilds state from a deviceProperty reply, reached through onSuccess or through the
     * requestPropertyUpdate callback.
     */
    private void onDevicePropertyLoaded(JSONObject data) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, "--> devPropertyLoaded()");
        }

        this.deviceProperty = controller.createDeviceInfo();

        JSONObject property = data.getJSONObject("deviceProperty");

        if (property != null) {
            this.deviceProperty.readJson(property);

            // The flags must be refreshed before validateStatus, because buildAirConStatus reads
            // humidityEnabled, feature1Enabled and useWholeDegrees.
            this.readFeatureFlags();

            deviceCode = readDeviceCode();

            propertyMap = this.deviceProperty.statuses;
            // The timestamp is parsed with deviceSettings.deviceName as its argument.
            statusTime   = this.deviceProperty.parseUpdatedAt(this.deviceSettings.deviceName);

            // validateStatus returns 0, or the code of the property that failed; for example, 0x88
            // when property 88 is absent.
            int status = this.validateStatus();
            if (status == 0) {
                // After abandoned polling, the listener gets an error instead of an update:
                // CODE_RESULT_TIMEOUT by default, or CODE_RESULT_WAIT when pendingError holds a
                // code other than "null".
                if (cPushAbandoned) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(DeviceController.class, "-- CPush Abandoned. --");
                    }
                    cPushAbandoned = false;
                    String errorCode = ResultCodes.CODE_RESULT_TIMEOUT;
                    if (pendingError.isEmpty() == false) {
                        if (pendingError.compareTo("null") != 0) {
                            errorCode = ResultCodes.CODE_RESULT_WAIT;
                        }
                    }
                    pendingError = "";
                    listener.onCommandError(-1, errorCode);
                }
                else {
                    if (cPushFailed) {
                        if (DebugLog.traceEnabled) {
                            DebugLog.logDebug(DeviceController.class, "-- CPush Failed. --");
                        }
                        cPushFailed = false;
                        this.clearDisplayValues();
                    }
                    // The notification is posted through the handler so that it runs on the
                    // handler's thread; in test mode it is skipped.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                notifyStatusUpdate(true);
                            }
                        });
                    }
                }
            }
            else {
                // A failed build becomes a JSONException, which onSuccess turns into
                // onCommandError with ERROR_GENERAL.
                throw new JSONException("irregal staus");
            }
        }
        else {
            throw new JSONException("could not get Statuses.");
        }
    }

    /**
     * Follows the same flow as onDevicePropertyLoaded for a deviceStatus reply, except that
     * deviceProperty and the feature flags are not refreshed and statusRequested is cleared on
     * success.
     */
    private void onDeviceStatusLoaded(JSONObject data) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, "--> deviceStatusLoaded()");
        }

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        final DeviceStatus statusInfo = controller.createDeviceStatus();
        statusInfo.readJson(data.getJSONObject("deviceStatus"));
        // Only the property map and the timestamp change; the build still reads labels and places
        // from the last deviceProperty.
        propertyMap = statusInfo.properties;
        statusTime   = statusInfo.parseUpdatedAt(this.deviceSettings.deviceName);
        int status = this.validateStatus();

        if (status == 0) {
            if (cPushAbandoned) {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(DeviceController.class, "-- CPush Abandoned. --");
                }
                cPushAbandoned = false;
                String errorCode = ResultCodes.CODE_RESULT_TIMEOUT;
                if (pendingError.isEmpty() == false) {
                    if (pendingError.compareTo("null") != 0) {
                        errorCode = ResultCodes.CODE_RESULT_WAIT;
                    }
                }
                pendingError = "";
                listener.onCommandError(-1, errorCode);
            }
            else {
                // The outstanding command is now reflected, so applyDisplayUpdate will next choose
                // a property fetch.
                statusRequested = false;
                if (cPushFailed) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(DeviceController.class, "-- CPush Failed. --");
                    }
                    cPushFailed = false;
                    this.clearDisplayValues();
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            notifyStatusUpdate(false);
                        }
                    });
                }
            }
        }
        else {
            if (DebugLog.warnEnabled) {
                DebugLog.logError(DeviceController.class, String.format("Irregal status value"));
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(DeviceController.class, String.format("Irregal status value:%02x", status));
            }
            throw new JSONException("irregal staus");
        }
    }

    /**
     * Builds the record for the current deviceClass. 0 means the record was built; any other value
     * names the property that was missing or invalid.
     */
    private int validateStatus() {
        int result = 0;
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
                result = buildAirConStatus();
        }
        else {
                result = buildOtherStatus();
        }
        return result;
    }

    /**
     * Builds a SettingsFlags record for appliances that are not AIR_CON. Properties 80, 86, F1,
     * F2, F3 and FD are required in that order, and the first missing one returns its code and
     * leaves otherStatus unchanged. A null map returns 0 without building anything.
     */
    private int buildOtherStatus() {
        int result = 0;
        if (this.propertyMap == null) {
            return result;
        }

        try {
            SettingsFlags ret = new SettingsFlags();
            ret.updatedAt = statusTime;

            ret.name         = deviceProperty.label;
            final String vendorCode = deviceProperty.className;
            final String maker   = deviceProperty.maker;
            final String series  = deviceProperty.series;
            final String model   = deviceProperty.model;
            // The place string is converted to full-width digits and then looked up as a room
            // name.
            ret.roomKey      = AppUtils.toFullWidthDigits(deviceProperty.place);
            ret.roomKey = AppUtils.getRoomName(AppModel.getInstance(), ret.roomKey);

            ret.subCode      = deviceSettings.countryCode;
            if (DebugLog.traceEnabled) {
                final String deviceObj = deviceSettings.groupCode;
            }

            EchonetProperty stateA = propertyMap.get("80");
            if (stateA != null) {
                ResultCheck errinfo = ResultCheck.fromResponse(stateA);
                ret.statusOk = errinfo.isOk();
            }
            else {
                return 0x80;
            }

            EchonetProperty stateB = propertyMap.get("86");
            if (stateB != null) {
                BoxStatus boxState = BoxStatus.fromResponse(stateB);
                ret.fault = boxState.isFlagA();
                boxState.isFlagB();
                boxState.isFlagC();
            }
            else {
                return 0x86;
            }

            // The capability flags come from the appliance raw data, not from the property map.
            FeatureSet features = FeatureSet.fromRawData(this.deviceSettings.getRawData());
            features.hasHumidifier();
            ret.pciSupported = features.hasIonMode();
            features.hasChildLock();
            ret.lightControlAvailable = features.hasLightControl();
            features.hasDustSensor();
            features.hasOdorSensor();
            ret.pmSensorAvailable = features.hasPmSensor();
            ret.humiditySensorAvailable = features.hasHumiditySensor();
            ret.filterSignAvailable = features.hasFilterSign();
            ret.timerAvailable = features.hasTimer();
            features.hasBuzzer();
            ret.sleepModeAvailable = features.hasSleepMode();
            ret.autoModeAvailable = features.hasAutoMode();
            ret.pollenModeAvailable = features.hasPollenMode();

            EchonetProperty stateD = propertyMap.get("F1");
            if (stateD != null) {
                AirStatusReport report = AirStatusReport.fromResponse(stateD);
                ret.humidity = report.getLevelCode();
                ret.temperature = report.getModeCode();
                ret.pm25Value = report.getPmLevel();
            }
            else {
                return 0xF1;
            }

            EchonetProperty stateE = propertyMap.get("F2");
            if (stateE != null) {
                ControlStatus ctrlState = ControlStatus.fromResponse(stateE);
                ret.powerOn = ctrlState.getPowerOn();
                ret.statusCode = ctrlState.getStatusCode();
                ret.smellLevel = ctrlState.getAirflow();
                ret.dustLevel = ctrlState.getDustLevel();
                ret.pm25Level = ctrlState.getHumidityLevel();
                ret.airColor = ctrlState.getFilterLife();
                ctrlState.getCleaningActive();
                ret.sensorAvailable = ctrlState.getSensorAvailable();
                ret.childLockState = ctrlState.getChildLock();
                ret.waterTankEmpty = ctrlState.getWaterTankEmpty();
                ret.powerSaving = ctrlState.getPowerSaving();
                ret.alarmActive = ctrlState.getAlarmActive();
            }
            else {
                return 0xF2;
            }

            EchonetProperty stateF = propertyMap.get("F3");
            if (stateF != null) {
                AirCleanCommand acState = AirCleanCommand.fromResponse(stateF);
                ret.operationMode = acState.getHandledModeString();
                ret.commandPowerOn = acState.getPowerOn();
                // チャイルドロック: 19 バイト目 (猫モードのロック確認と 13/14 のコマンドが FF/00 を書く)
                ret.childLock = acState.hasErrorFlag();
                ret.strengthCode = acState.getModeDetail();
                ret.secondaryCode = acState.getSecondaryMode();

                ret.rawStatus = acState.getRawStatus();
                // 加湿の入/切: 加湿コマンド (buildLockOn/OffCommand) が書く 16 バイト目
                ret.humidifyOn = ret.rawStatus.substring(30, 32).equals("FF");
                ret.timerState = acState.getCapacity();
                ret.onTimerTime = acState.getTimerCode();
                ret.offTimerTime = acState.getSensorCode();
                ret.errorFlag = acState.hasErrorFlag();
                ret.ledState = acState.getFilterMode();
            }
            else {
                return 0xF3;
            }

            EchonetProperty stateG = propertyMap.get("FD");
            if (stateG != null) {
                VersionInfo verInfo = VersionInfo.fromResponse(stateG);
                // versions must hold at least six entries.
                ret.versions[0] = verInfo.getFirmwareVersion();
                ret.versions[1] = verInfo.getBootloaderVersion();
                ret.versions[2] = verInfo.getRadioVersion();
                ret.versions[3] = verInfo.getWifiVersion();
                ret.versions[4] = verInfo.getAppVersion();
                ret.versions[5] = verInfo.getControllerVersion();
            }
            else {
                return 0xFD;
            }

            // The record is assigned only after every required property has parsed, so a failure
            // never exposes a half-filled record.
            otherStatus = ret;

        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A numeric parse failure in any parser returns 0xB3, which is 179.
            result = java.lang.Integer.parseInt("B3", 16);
        }
        return result;
    }

    /**
     * Builds a DriveState for AIR_CON appliances. BB, F1 and 88 are required, along with F2, F3
     * and, when feature1Enabled is set, FA through the helpers. BA, FA, FD, A0, CF and 80 are
     * optional. On any failure the code of the offending property is returned, and airConStatus
     * keeps its previous value.
     */
    private int buildAirConStatus() {
        int result = 0;

        // With no map yet, the method returns 0 and keeps the previous record.
        if (this.propertyMap == null) {
            return result;
        }

        DriveState ret = new DriveState();
        ret.updatedAt = statusTime;

        ret.name      = deviceProperty.label;
        final String vendorCode = deviceProperty.className;
        final String maker    = deviceProperty.maker;
        final String series   = deviceProperty.series;
        final String model    = deviceProperty.model;
        ret.roomKey = AppUtils.toFullWidthDigits(deviceProperty.place);
        ret.roomKey = AppUtils.getRoomName(AppModel.getInstance(), ret.roomKey);

        final ModeResult modeResult = new ModeResult();
        final StatusInfo warmColdCode = new StatusInfo();
        try {
            EchonetProperty stateA = this.propertyMap.get("BB");
            String tempIn;
            if (stateA != null) {
                tempIn = stateA.getCodeOrThrow();
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "温度:" + tempIn);
                }
            }
            else {
                return 0xBB;
            }

            int tempValue = 0;
            try {
                tempValue = Integer.parseInt(tempIn);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0xBB;
            }

            // Accepts 0..40 and the special sensor values
            if (!((tempValue <= 40 && tempValue >= 0) || tempValue == maxTemperature || tempValue == minTemperature || tempValue == unknownTemperature)) {
                // 187 equals 0xBB, the same code as a missing temperature property. For example,
                // "41" or "-5" fail here, while "25" or "126" pass.
                return 187;
            }

            EchonetProperty stateB = this.propertyMap.get("BA");
            String humInput = "";
            // Humidity is read only when humidityEnabled is set; otherwise serialNumber stays "".
            // A non-numeric value counts as minHumidity and is shown blank. Values outside 25..75,
            // other than 0, 100 and 253, return 186 (0xBA), and 253 is shown as "--". tempValue is
            // reused here because the temperature number is no longer needed.
            if ((stateB != null) && humidityEnabled) {
                humInput = stateB.getValue().getCode();
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "湿度:" + humInput);
                }
                if (humInput != null) {
                    try {
                        tempValue = Integer.parseInt(humInput, 10);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        humInput = "";
                        tempValue = minHumidity;
                    }
                    if ((tempValue < 25 || tempValue > 75) && tempValue != maxHumidity && tempValue != minHumidity && tempValue != unknownHumidity) {
                        return 186;
                    }
                    if (tempValue == unknownHumidity) {
                        humInput = "--";
                    }
                }
                else {
                    humInput = "";
                }
            }
            // serialNumber carries the humidity text and modelName the temperature text;
            // clearDisplayValues blanks exactly these two.
            ret.serialNumber = humInput;
            try {
                // parseModeResult also sets setType and extendedStatus, and parseFanSwing fills
                // warmColdCode from FA. The code carried by their StatusException becomes the
                // result.
                this.parseModeResult(modeResult);
                if (this.feature1Enabled) {
                    this.parseFanSwing(warmColdCode);
                }
            }
            catch (StatusException e) {
                e.printStackTrace();
                return e.errorCode;
            }

            try {
                // Failures of this call are ignored, and the build continues.
                DeviceStatusParser.applyDeviceStatus(propertyMap);
            } catch (DeviceStatusParser.StatusException e) {
            }

            ret.humidityCode = this.getOperationMode();
            ret.fanCode = this.getFanMode();
            ret.swingCode = this.getSwingMode();

            // FA is a hex string with two characters per byte, so it needs at least 100
            // characters; chars 82-83 equal to "01" set autoOn.
            EchonetProperty stateC = this.propertyMap.get("FA");
            if (stateC != null) {
                final String modeValue = stateC.asBinary().getCode();
                ret.ionCode     = modeValue.substring(94, 96);
                ret.indoorTemp  = modeValue.substring(96, 98);
                ret.filterCode  = modeValue.substring(98, 100);
                ret.autoOn      = (modeValue.substring(82, 84).equals("01"));
            }
            EchonetProperty stateD = this.propertyMap.get("FD");
            if (stateD != null) {
                final String tempZones = stateD.asBinary().getCode();
                if (tempZones != null) {
                    final int znTypePtn = Integer.parseInt(UpdateFrameParser.extractField(tempZones, 0), 16);

                    // Four values, taken at fields 1, 5, 9 and 13, are formatted as versions into
                    // zoneValuesArray.
                    ret.zoneValuesArray[0] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(tempZones, 1));
                    ret.zoneValuesArray[1] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(tempZones, 5));
                    ret.zoneValuesArray[2] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(tempZones, 9));
                    ret.zoneValuesArray[3] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(tempZones, 13));
                }
            }
            EchonetProperty stateE = this.propertyMap.get("A0");
            if (stateE != null) {
                ret.outdoorTemp = stateE.asSingle().getCode();
            }

            // F1 is required. A first byte of "41" sets sensorCode to "1" and anything else sets
            // "0"; the second byte goes to macAddress.
            EchonetProperty stateF = this.propertyMap.get("F1");
            if (stateF != null) {
                final String modeValue = stateF.getCodeOrThrow();
                final String modeCode = modeValue.substring(0, 2);
                final String macaddress = modeValue.substring(2, 4);
                if (modeCode.equals("41")) {
                    ret.sensorCode = "1";
                }
                else {
                    ret.sensorCode = "0";
                }
                ret.macAddress = macaddress;
            }
            else {
                return 0xF1;
            }

            EchonetProperty stateG = this.propertyMap.get("CF");
            if (stateG != null) {
                ret.dehumidifyOn = stateG.getCodeOrThrow().equals("41");
            }
            boolean humidityPower = false;
            // Property 80 equal to "31" is one of the two conditions that mark the appliance as
            // off below.
            EchonetProperty stateH = this.propertyMap.get("80");
            if (stateH != null) {
                final String powerStatus = stateH.getCodeOrThrow();
                humidityPower =  powerStatus.equals("31");
            }

            // The 88 code is kept as errorCode and drives both the power state and the drive-mode
            // text.
            EchonetProperty stateI = this.propertyMap.get("88");
            if (stateI != null) {
                   final String modeValue = stateI.getCodeOrThrow();
                ret.errorCode = modeValue;
            }
            else {
                return 0x88;
            }


            EchonetProperty stateK = this.propertyMap.get("F9");
            if (stateK != null) {
                final String modeValue = stateK.getCodeOrThrow();
                String tempMinStr = OperationModeParser.readFieldAt(modeValue, 43);
                final int minIn = Integer.parseInt(tempMinStr, 16);
                String tempMaxStr = OperationModeParser.readFieldAt(modeValue, 45);
                final int maxIn = Integer.parseInt(tempMaxStr, 16);
            }

            // Power is off when 80 is "31" or 88 is "41", and on otherwise. For example, 80 "30"
            // with 88 "42" gives powerOn true.
            final String errcode = ret.errorCode;
            boolean powerOn = false;
            boolean powerOff = false;
            if (humidityPower) {
                powerOff = true;
            }
            else {
                if (errcode.equals("41")) {
                    powerOff = true;
                }
            }
            if (powerOff) {
                powerOn = false;
            }
            else {
                powerOn = true;
            }
            ret.powerOn = powerOn;


            // firmwareVersion holds the drive-mode text and stopLabelRes its string resource. When
            // 88 is "41" they are the error-stop string; otherwise they are whatever
            // DeviceStatusParser derives, and its StatusException code is returned on failure.
            ret.firmwareVersion  = null;
            int stopMessage = 0;
            if (errcode.compareTo("41") == 0) {
                stopMessage = R.string.drive_mode_error_stop;
                ret.firmwareVersion = AppModel.getInstance().getString(stopMessage);
            }
            else {
                try {
                    ret.firmwareVersion = DeviceStatusParser.getDriveModeText(deviceSettings, AppModel.getInstance(), propertyMap);
                    stopMessage = DeviceStatusParser.getDriveModeResId(deviceSettings, propertyMap);
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "表示：" + ret.firmwareVersion + ", 内部運転モード：" + AppModel.getInstance().getString(stopMessage));
                    }
                } catch (DeviceStatusParser.StatusException e) {
                    e.printStackTrace();
                    return e.getErrorCode();
                }
            }

            ret.stopLabelRes = stopMessage;

            ret.tempIndex = FeatureFrameParser.getHeightForType(deviceSettings.getRawData());
            ret.timerIndex = FeatureFrameParser.getWidthForType(deviceSettings.getRawData());
            FeatureFrameParser.getDepthForType(deviceSettings.getRawData());
            ret.modeIndex = FeatureFrameParser.getRowsForType(deviceSettings.getRawData());

            // The set temperatures and mode come from saved preferences for this product. As in
            // updateDisplayFromDevice, they are cut to whole degrees when useWholeDegrees is
            // false.
            ret.coolingOn = PreferenceStore.getSoftModeCool(AppModel.getInstance()).equals("01");
            ret.heatingOn = PreferenceStore.getSoftModeWarm(AppModel.getInstance()).equals("01");
            String coldSetting = PreferenceStore.getColdDefaultDeviceId(AppModel.getInstance(), deviceSettings.productCode);
            if (this.useWholeDegrees == false) {
                ret.deviceId = coldSetting.substring(0, 2) + ".0";
            }
            else {
                ret.deviceId = coldSetting;
            }
            String heatSetting = PreferenceStore.getDriveModeDeviceId(AppModel.getInstance(), deviceSettings.productCode);
            ret.rawFrame = heatSetting;

            String hex = String.valueOf(modeResult.flagValue);
            hex = String.valueOf(modeResult.modeCode);

            ret.modelName = tempIn;
            String drvMessage = PreferenceStore.getWarmDefaultDeviceId(AppModel.getInstance(), deviceSettings.productCode);
            if (this.useWholeDegrees == false) {
                ret.deviceName = drvMessage.substring(0, 2) + ".0";
            }
            else {
                ret.deviceName = drvMessage;
            }
            // lastResponse is "1" when feature1Enabled is set and "" otherwise.
            ret.lastResponse = (this.feature1Enabled) ? "1" : "";
            ret.sensing = this.useWholeDegrees;
            ret.feature3Enabled = feature3Enabled;
            // targetTemp and targetHumidity come from FA bytes 16 and 17 through parseFanSwing.
            // When the drive text equals the cleaning string followed by the start string,
            // targetHumidity is forced to "01".
            ret.targetTemp = warmColdCode.getCode();

            if ((AppModel.getInstance().getString(R.string.drive_mode_cleaning) + AppModel.getInstance().getString(R.string.drive_mode_start)).equals(ret.firmwareVersion)) {
                ret.targetHumidity = "01";
            }
            else {
                ret.targetHumidity = warmColdCode.getReason();
            }
            if (DebugLog.traceEnabled) {
                final String groupCode = deviceSettings.groupCode;
            }
            ret.countryCode  = deviceSettings.countryCode;

            // The record is published only after every step above has succeeded.
            airConStatus = ret;
        }
        catch (ApiException e) {
            e.printStackTrace();
            final String errorMessage = e.getErrorMessage();
            result = java.lang.Integer.parseInt(errorMessage, 16);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            result = java.lang.Integer.parseInt("B3", 16);
        }
        return result;
    }

    /**
     * Fetches the property with this as callback, so the reply goes through onSuccess to
     * onDevicePropertyLoaded.
     */
    public void requestDeviceProperty() {
            controller.fetchDeviceProperty(
                    deviceSettings.serialNumber,
                    AppModel.getInstance().getAppSecret(),
                    deviceSettings.groupCode,
                    deviceSettings.objectCode,
                    true, this);
    }

    /**
     * Fetches status with a one-off callback that handles only control/deviceStatus. Unlike
     * sendStatusRequest, it leaves statusRequested as it is.
     */
    public void requestDeviceStatus() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, "機器状態更新要求実行:ステータス");
        }
        ApiCallback callback = new ApiCallback() {

            @Override
            public void onError(String command, int responseCode, String errorCode) {
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s",
                            responseCode, errorCode));
                }
                listener.onRequestError(responseCode, errorCode);
            }

            @Override
            public void onSuccess(String command, JSONObject data) {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), ">>onComplete<<");
                }
                if (DebugLog.dumpEnabled) {
                    DebugLog.logVerbose(getClass(), String.format("%s:%s", command, data.toString()));
                }
                try {
                    if (command.compareTo("control/deviceStatus") == 0) {
                        onDeviceStatusLoaded(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
                }
            }
        };
        controller.fetchDeviceStatus(
                deviceSettings.serialNumber,
                AppModel.getInstance().getAppSecret(),
                deviceSettings.groupCode,
                deviceSettings.objectCode, callback);
    }

    /**
     * Returns setType as parseModeResult last set it.
     */
    public int getVariant() {
        return setType;
    }

    public boolean isFeature1Enabled() {
        return feature1Enabled;
    }

    public boolean isExtendedStatus() {
        return extendedStatus;
    }

    public boolean isFeature2Enabled() {
        return feature2Enabled;
    }

    /**
     * Sends a command built by the caller. A build failure here is only logged, and the listener
     * gets no callback.
     */
    public void sendRawCommand(CommandBuilder commandBuilder) {
        try {
            JSONArray commands = commandBuilder.buildRequest(controller);
            sendStatusArray(commands);
            propertyRequested = false;
            statusRequested = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            if (DebugLog.warnEnabled) {
                DebugLog.logError(DeviceController.class, AppModel.getInstance().getString(R.string.error_system));
            }
        }
    }

    /**
     * Model names must parse as integers; a non-numeric name throws NumberFormatException out of
     * this method. Models up to 17 use the legacy temperature path with params.option as the fan
     * level. Later models use buildModeCommands and then update the shown mode and target the same
     * way.
     */
    public void sendTemperatureSetting(CommandParams params) {
        final int modelNo = Integer.parseInt(deviceSettings.getModelName());
        if (modelNo <= 17) {
            sendTemperatureCommand(params.modeCode, params.temperature, params.option);
        }
        else {
            try {
                JSONArray commands = AirconCommandBuilder.buildModeCommands(controller, 176, params, this.useWholeDegrees, false, modelNo);
                sendStatusArray(commands);
                propertyRequested = false;
                statusRequested = true;
                airConStatus.rawFrame = String.format("%02x", params.modeCode);
                if (params.modeCode == 66) {
                    airConStatus.deviceId = String.format("%.1f", params.temperature);
                } else if (params.modeCode == 67) {
                    airConStatus.deviceName = String.format("%.1f", params.temperature);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
            }
        }
    }

    /**
     * Uses the same split as sendTemperatureSetting, but newer models get buildParamCommands,
     * which also receives the model number.
     */
    public void sendCommandSetting(CommandParams params) {
        final int modelNo = Integer.parseInt(deviceSettings.getModelName());
        if (modelNo <= 17) {
            sendTemperatureCommand(params.modeCode, params.temperature, params.option);
        } else {
            try {
                JSONArray commands = AirconCommandBuilder.buildParamCommands(controller, params, modelNo);
                sendStatusArray(commands);
                propertyRequested = false;
                statusRequested = true;
                airConStatus.rawFrame = String.format("%02x", params.modeCode);
                if (params.modeCode == 66) {
                    airConStatus.deviceId = String.format("%.1f", params.temperature);
                } else if (params.modeCode == 67) {
                    airConStatus.deviceName = String.format("%.1f", params.temperature);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
            }
        }
    }

    /**
     * Wraps the property list for the one device into the deviceControl body. An empty array sends
     * a control with no properties; requestUpdate and the timeout retry use this to start a result
     * poll and a refresh. The reply returns as control/deviceControl.
     */
    protected void sendStatusArray(JSONArray status) {

        JSONObject device = null;
        try {
            device = new JSONObject();
            device.put("deviceId", deviceProperty.deviceId);
            device.put("echonetNode", deviceSettings.groupCode);
            device.put("echonetObject", deviceSettings.objectCode);
            device.put("status", status);
            JSONArray devices = new JSONArray();
            devices.put(device);

            controller.controlDevice(deviceSettings.serialNumber,
                    AppModel.getInstance().getAppSecret(),
                    AppModel.getInstance().getCurrentAccount().getTerminalAppId(), devices, this);
        }
        catch (JSONException e) {
            e.printStackTrace();
            listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
        }
    }

    /**
     * Resets the display while a refresh is pending. A record is created if none exists, rebuilt
     * from the current map with its result ignored, overlaid with the saved defaults and blanked.
     * cPushFailed makes the next load blank the values again before notifying. A status fetch
     * follows if a command is outstanding, and a property fetch otherwise.
     */
    public void applyDisplayUpdate() {
        ExpiringInfo status = this.getStatusRecord();
        if (status == null) {
            status = this.createStatusRecord();
        }
        this.validateStatus();
        this.updateDisplayFromDevice();

        this.clearDisplayValues();

        this.cPushFailed = true;
        if (this.statusRequested) {
            this.sendStatusRequest();
        }
        else {
            this.requestDeviceProperty();
        }
    }

    /**
     * Sends the fixed code "31" with no temperature and fan level -1, which is the value
     * resolveLevel gives when no level applies.
     */
    public void sendStandbyCommand() {
        try {
            JSONArray commands = AirconCommandBuilder.buildTemperatureCommands(controller, 128, "31", 0.0F, false, -1);
            sendStatusArray(commands);
            propertyRequested = false;
            statusRequested = true;
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
        }
    }

    /**
     * Sends an empty control to start the poll chain. fetchProperty is stored so that
     * onControlResultCompleted can choose the fetch once the result is finished.
     */
    public void requestUpdate(boolean fetchProperty) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, String.format("機器状態更新要求実行:%s", (fetchProperty)? "プロパティ" : "ステータス"));
        }
        statusRequested = false;
        JSONArray emptyArray = new JSONArray();
        sendStatusArray(emptyArray);
        propertyRequested = fetchProperty;
    }

    /**
     * Rebuilds state synchronously from the cached ApplianceInfo without a network call. A
     * DeviceInfo is filled from the settings, and its status map from the parsed echonetProperty
     * bytes keyed by each property's status code. On success it returns true, or the
     * RetryableListener's shouldRetry(); on failure it reports ERROR_GENERAL and returns false.
     */
    public boolean refreshState() {
        try {
            deviceProperty = controller.createDeviceInfo();
            deviceProperty.deviceId     = deviceSettings.productCode;
            deviceProperty.echonetNode  = deviceSettings.groupCode;
            deviceProperty.echonetObject = deviceSettings.objectCode;
            deviceProperty.label   = deviceSettings.applianceName;
            deviceProperty.maker   = deviceSettings.manufacturer;
            deviceProperty.series  = deviceSettings.series;
            deviceProperty.model   = deviceSettings.modelCode;
            deviceProperty.place   = deviceSettings.category;
            deviceProperty.properties = new ArrayList<>();
            deviceProperty.statuses = new HashMap<>();

            Map<String, byte[]> propMap =
                    AppUtils.parseEchonetProperties(this.deviceSettings.echonetProperty);
            for (Map.Entry<String, byte[]> propEntry: propMap.entrySet()) {
                EchonetProperty property = EchonetProperty.ofBytes(propEntry.getKey(), propEntry.getValue());
                deviceProperty.statuses.put(property.getStatusCode(), property);
            }

            readFeatureFlags();

            deviceCode = readDeviceCode();

            propertyMap = deviceProperty.statuses;
            // The manufactureDate from the settings serves as the record time.
            statusTime   = this.deviceSettings.manufactureDate;
            int status = this.validateStatus();
            if (status == 0) {
                // Unlike the load handlers, this calls the listener directly on the current thread
                // and never calls onPropertyUpdated.
                if (isDryModeActive()) {
                    listener.onAirConWarning();
                }
                if ((listener instanceof RetryableListener)) {
                    return ((RetryableListener)listener).shouldRetry();
                }
                return true;

            } else {
                throw new JSONException("irregal staus");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
        }
        return false;
    }

    /**
     * Must be called before any request or build; the product code also becomes the deviceId sent
     * in control bodies. A null value leaves deviceProperty unchanged.
     */
    public void setDeviceSettings(ApplianceInfo settings) {
        this.deviceSettings = settings;
        if (settings != null) {
            deviceProperty.deviceId = settings.productCode;
        }
    }

    /**
     * Enables retries of CODE_DEVICE_TIMEOUT in onDeviceControlCompleted.
     */
    public void setCommandMode(boolean mode) {
        this.commandMode = mode;
    }

    @Override
    public void onError(String command, int responseCode, String errorCode) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(DeviceController.class, String.format("【ERROR】 %d:%s", responseCode, errorCode));
        }
        listener.onRequestError(responseCode, errorCode);
    }

    /**
     * The dry-mode warning is raised before the update callback.
     */
    protected void notifyStatusUpdate(boolean fromProperty) {
        if (isDryModeActive()) {
            listener.onAirConWarning();
        }
        listener.onPropertyUpdated(fromProperty);
    }

    @Override
    public void onSuccess(String command, JSONObject data) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, ">>onComplete<<");
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(DeviceController.class, String.format("%s:%s", command, data.toString()));
        }
        try {
            if (command.compareTo("control/deviceProperty") == 0) {
                onDevicePropertyLoaded(data);
            }
            else if (command.compareTo("control/deviceControl") == 0) {
                onDeviceControlCompleted(data);
            }
            else if (command.compareTo("control/controlResult") == 0) {
                onControlResultCompleted(data);
            }
            else if (command.compareTo("control/deviceStatus") == 0) {
                onDeviceStatusLoaded(data);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
        }
    }

    /**
     * Creates an empty record of the type for deviceClass and stores it in the matching field.
     */
    protected ExpiringInfo createStatusRecord() {
        ExpiringInfo status = null;
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
            status = airConStatus = new DriveState();
        }
        else {
            status = otherStatus = new SettingsFlags();
        }
        return status;
    }

    public ApplianceInfo getDeviceSettings() {
        return deviceSettings;
    }

    /**
     * May return null before the first successful build or createStatusRecord.
     */
    public ExpiringInfo getStatusRecord() {
        ExpiringInfo ret = null;
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
            ret = airConStatus;
        }
        else {
            ret = otherStatus;
        }
        return ret;
    }

    /**
     * Carries the code of the property that made a parse fail; buildAirConStatus returns it as its
     * result.
     */
    protected class StatusException extends Exception {
        int errorCode;
        public StatusException(int code) {
            errorCode = code;
        }
    }

    /**
     * Reads FA bytes 16 and 17 as hex into info's code and reason. A missing FA gives code 0xFA,
     * and an ApiException's hex message becomes the code.
     */
    public void parseFanSwing(StatusInfo info) throws StatusException {
        try {
            EchonetProperty propFA = propertyMap.get("FA");
            if (propFA != null) {
                final String settings = propFA.getCodeOrThrow();
                info.setCode(SettingsFrameParser.getByte16Hex(settings));
                info.setReason(SettingsFrameParser.getByte17Hex(settings));
            }
            else {
                throw new StatusException(0xFA);
            }
        }
        catch (ApiException e) {
            e.printStackTrace();
            final String errorMessage = e.getErrorMessage();
            int errInt = Integer.parseInt(errorMessage, 16);
            throw new StatusException(errInt);
        }
        return;
    }

    /**
     * Clears statusRequested before fetching, so a later applyDisplayUpdate picks a property
     * fetch.
     */
    public void sendStatusRequest() {
        statusRequested = false;
        controller.fetchDeviceStatus(
                deviceSettings.serialNumber,
                AppModel.getInstance().getAppSecret(),
                deviceSettings.groupCode,
                deviceSettings.objectCode, this);
    }

    /**
     * Derives setType, extendedStatus and the ModeResult from the raw data and from properties F2
     * and F3.
     */
    public void parseModeResult(ModeResult modeResult) throws StatusException {
        try {
            int upperCode;
            int lowerCode;
            try {
                final String rawData = deviceSettings.getRawData();
                // Raw data under 64 chars gives setType 0. Otherwise chars 10-11 equal to "01"
                // give 1, and any other value keeps the previous setType. Raw data under 14 chars
                // makes the next substring throw, which is reported as 0xF2.
                if (rawData.length() < 64) {
                    setType = 0;
                }
                else {
                    String setTime = rawData.substring(10, 12);
                    if (setTime.compareTo("01") == 0) {
                        setType = 1;
                    }
                }
                String remainTimeProp = rawData.substring(12, 14);
                if (remainTimeProp.compareTo("41") == 0 && (propertyMap.get("FA") == null)) {
                    extendedStatus = true;
                }
                else {
                    extendedStatus = false;
                }

                EchonetProperty propF2 = propertyMap.get("F2");
                if (propF2 != null) {
                    final String status = propertyMap.get("F2").getCodeOrThrow();
                    // The first two bytes of F2 map "31" to 0, "41" to 1, "42" to 2 (also setting
                    // flagValue 1) and anything else to 0. For example, "4131" gives upper 1 and
                    // lower 0.
                    final String codeUp = status.substring(0, 2);
                    final String codeDown = status.substring(2, 4);
                    if (codeUp.compareTo("31") == 0) {
                        upperCode = 0;
                    }
                    else if (codeUp.compareTo("41") == 0) {
                        upperCode = 1;
                    }
                    else if (codeUp.compareTo("42") == 0) {
                        modeResult.flagValue = 1;
                        upperCode = 2;
                    }
                    else {
                        upperCode = 0;
                    }
                    if (codeDown.compareTo("31") == 0) {
                        lowerCode = 0;
                    }
                    else if (codeDown.compareTo("41") == 0) {
                        lowerCode = 1;
                    }
                    else if (codeDown.compareTo("42") == 0) {
                        lowerCode = 2;
                    }
                    else {
                        lowerCode = 0;
                    }
                    // When both codes are 0, modeCode is 0 and F3 is not needed.
                    if (upperCode == 0 && lowerCode == 0) {
                        modeResult.modeCode = 0;
                        modeResult.flagValue = 0;
                        return;
                    }
                }
                else {
                    throw new StatusException(0xF2);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new StatusException(0xF2);
            }

            EchonetProperty propF3 = propertyMap.get("F3");
            String errorCode = "";
            String heatCode = "";
            if (propF3 != null) {
                try {
                    final String status = propF3.getCodeOrThrow();
                    errorCode = status.substring(0, 2);
                    heatCode  = status.substring(2, 4);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    throw new StatusException(0xF3);
                }
                // The checks run in order. Lower set with F3 byte 2 equal to "43" gives 2; upper
                // set with F3 byte 1 equal to "44" gives 1, or "43" gives 3; anything else gives 4
                // or 5 by setType. For example, F2 "4131" with F3 "4441" gives 1.
                if (lowerCode != 0 && heatCode.compareTo("43") == 0) {
                    modeResult.modeCode = 2;
                }
                else if (upperCode != 0 && errorCode.compareTo("44") == 0) {
                    modeResult.modeCode = 1;
                }
                else if (upperCode != 0 && errorCode.compareTo("43") == 0) {
                    modeResult.modeCode = 3;
                }
                else {
                    if (this.setType == 0) {
                        modeResult.modeCode = 4;
                    }
                    else {
                        modeResult.modeCode = 5;
                    }
                }
            }
            else {
                throw new StatusException(0xF3);
            }
        }
        catch (ApiException e) {
            e.printStackTrace();
            final String errorMessage = e.getErrorMessage();
            int errInt = Integer.parseInt(errorMessage, 16);
            throw new StatusException(errInt);
        }
        return;
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    /**
     * Appliances that are not AIR_CON get the fixed code 0x18; AIR_CON appliances read it from raw
     * data.
     */
    protected int readDeviceCode() {
        int code = 0x18;
        if (deviceSettings.deviceClass.equals("AIR_CON")) {
            code = FeatureFrameParser.readStatusValue(deviceSettings.getRawData());
        }
        return code;
    }

    /**
     * Works like requestDeviceProperty, but uses a one-off callback that handles only
     * control/deviceProperty replies.
     */
    public void requestPropertyUpdate() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(DeviceController.class, "機器状態更新要求実行:プロパティ");
        }
        ApiCallback callback =
            new ApiCallback() {

                @Override
                public void onError(String command, int responseCode, String errorCode) {
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s",
                                responseCode, errorCode));
                    }
                    listener.onRequestError(responseCode, errorCode);
                }

                @Override
                public void onSuccess(String command, JSONObject data) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), ">>onComplete<<");
                    }
                    if (DebugLog.dumpEnabled) {
                        DebugLog.logVerbose(getClass(), String.format("%s:%s", command, data.toString()));
                    }
                    try {
                        if (command.compareTo("control/deviceProperty") == 0) {
                            onDevicePropertyLoaded(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onCommandError(-1, ResultCodes.ERROR_GENERAL);
                    }
                }
            };

        controller.fetchDeviceProperty(
                deviceSettings.serialNumber,
                AppModel.getInstance().getAppSecret(),
                deviceSettings.groupCode,
                deviceSettings.objectCode,
                true, callback);
    }
}
