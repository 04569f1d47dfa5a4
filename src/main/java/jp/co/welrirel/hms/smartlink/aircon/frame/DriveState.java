/*
 * Holds one air conditioner's drive state as public mutable fields with defaults, on top of
 * ExpiringInfo.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.ExpiringInfo;
import jp.co.welrirel.hms.smartlink.asean.R;

public class DriveState extends ExpiringInfo {

    /**
     * Starts as an empty string rather than null, like most string fields here, so isEmpty can be
     * called on it directly.
     */
    public String rawFrame = "";

    public String deviceName = "";
    public String deviceId = "";
    public String modelName = "";
    public String serialNumber = "";
    public String firmwareVersion = "";
    public String macAddress = "";

    public int modeIndex;   
    public int tempIndex;
    public int timerIndex;

    /**
     * Holds a string resource id, not text, and defaults to the stop label.
     */
    public int stopLabelRes = R.string.drive_mode_stop;
    public boolean powerOn;

    public String errorCode = "";
    public String humidityCode = "";
    public String fanCode = "00";
    public String swingCode = "00";
    public boolean lockEnabled = false;
    public boolean autoOn = false;

    public String ionCode = "00";
    public String outdoorTemp = "";
    public String indoorTemp = "";
    public String filterCode = "";
    public String sensorCode = "";

    public boolean coolingOn = false;
    public boolean heatingOn = false;
    public boolean dehumidifyOn = false;
    public boolean sensing = false;
    public String lastResponse = "";
    public boolean zoneValues = false;
    /**
     * The text "-1" is the default for both target values, rather than an empty string.
     */
    public String targetTemp = "-1";
    public String targetHumidity = "-1";
    /**
     * Four slots, each null until assigned. countryCode below also starts null.
     */
    public String[] zoneValuesArray = new String[4];
    public boolean feature3Enabled;
    public String countryCode;
}
