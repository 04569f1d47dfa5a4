/*
 * Plain container of public mutable fields with no logic of its own: callers write and read the
 * fields directly, and the class adds nothing to what it inherits from ExpiringInfo.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.ExpiringInfo;

/**
 * Holds setting values of a device.
 * DeviceController fills it from the status frames (80, 86, F1, F2, F3, FD); the control screens read it.
 */
public class SettingsFlags extends ExpiringInfo {
    /**
     * Fields without an initializer start at Java defaults: false for booleans, 0 for ints and
     * null for strings. Readers must therefore allow a null string until the field is filled.
     */
    public boolean statusOk;
    public int smellLevel;
    public int dustLevel;
    public int pm25Level;
    public int pm25Value;
    public int airColor;
    public boolean fault;
    public String subCode;
    public boolean pciSupported;
    public boolean lightControlAvailable;
    public boolean pmSensorAvailable;
    public boolean humiditySensorAvailable;
    public boolean filterSignAvailable;
    public String rawStatus;
    public String onTimerTime;
    public String offTimerTime;
    public boolean timerAvailable;
    public String secondaryCode;
    public boolean sleepModeAvailable;
    public boolean autoModeAvailable;
    public boolean pollenModeAvailable;
    public boolean powerOn;
    public boolean commandPowerOn;
    public boolean childLock;
    public boolean errorFlag;
    public boolean cloudConnected;

    /**
     * The fields in this block start with explicit values, so code that reads them before any
     * status is applied sees these fixed values rather than null or false defaults.
     */
    public boolean cloudSupported = false;
    public String operationMode = "00";
    public boolean cocoroSupported = false;
    public boolean humidifySupported = false;
    public String strengthCode = "000000";
    public String ledState = "00";
    public String temperature = "";
    public String humidity = "";
    public String timerState = "14";

    /**
     * Six slots, each null until assigned; the array length is fixed, so writers must stay within
     * indexes 0 to 5.
     */
    public String[] versions = new String[6];

    public boolean humidifyOn = false;
    public boolean pciOff = false;
    public boolean pciActive = false;

    /**
     * From here the fields again rely on Java defaults, apart from humidifyState, which starts as
     * an empty string.
     */
    public String statusCode;
    public boolean sensorAvailable;
    public boolean childLockState;
    public boolean waterTankEmpty;
    public boolean powerSaving;
    public boolean alarmActive;
    public String humidifyState = "";
    public boolean lightOn;
    public boolean humanSensorAvailable;
    public boolean humanSensorSupported;
    public boolean humanSensorOn;
    public boolean extendedMode;
    public boolean homeFitEnabled;
    public boolean homeFitSupported;
    public boolean otherSettingAvailable;
    public String smellMode;
    public boolean hasCat;
    public boolean hasDog;
    public boolean aiExSupported;
    public boolean tarboSupported;
    public boolean dogSupported;
    public boolean catSupported;
    public boolean petSupported;
    public boolean petEnabled;
    public boolean humidifyEnabled;
    public boolean regionalModel;
}
