/*
 * Decodes a version block of hex digits: one protocol byte followed by six four-byte version
 * fields at consecutive offsets, each formatted as dotted text. The string must hold at least 50
 * characters.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;

/**
 * Version info.
 */
public class VersionInfo {

    private String firmwareVersion;
    private String bootloaderVersion;
    private String radioVersion;
    private String wifiVersion;
    private String appVersion;
    private String controllerVersion;
    private int protocolVersion;

    /**
     * Fields are read in offset order: chars 0–1, then 2–9, 10–17 and so on through 42–49.
     */
    private VersionInfo(String hexString) {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(VersionInfo.class, "value = " + hexString); }

        protocolVersion = parseHexByte(hexString.substring(0, 2));
        firmwareVersion = formatVersion(hexString.substring(2, 10));
        bootloaderVersion = formatVersion(hexString.substring(10, 18));
        radioVersion = formatVersion(hexString.substring(18, 26));
        wifiVersion = formatVersion(hexString.substring(26, 34));
        appVersion = formatVersion(hexString.substring(34, 42));
        controllerVersion = formatVersion(hexString.substring(42, 50));
    }

    public static VersionInfo fromResponse(DeviceApi.EchonetProperty data) {
        return new VersionInfo(data.getValue().getCode());
    }

    /**
     * Reads one byte as an unsigned value from 0 to 255.
     */
    private int parseHexByte(String hexByte) {
        return Integer.parseInt(hexByte, 16);
    }

    /**
     * The first two bytes become the first two numbers, and the last two bytes become one number.
     * For example, "01020304" gives "1.2.772", since 0x0304 is 772; leading zeros are dropped.
     */
    private String formatVersion(String versionHex) {
        return String.valueOf(Integer.parseInt(versionHex.substring(0, 2), 16))
                + "."
                + String.valueOf(Integer.parseInt(versionHex.substring(2, 4), 16))
                + "."
                + String.valueOf(Integer.parseInt(versionHex.substring(4), 16));
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public String getRadioVersion() {
        return radioVersion;
    }

    public String getWifiVersion() {
        return wifiVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getControllerVersion() {
        return controllerVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
