/*
 * Decodes an air-quality status string of hex digits into readings, using fixed character offsets
 * of two per byte. The constructor sets the clamp bounds first. It then turns the mode byte into a
 * signed value clamped by region and the level byte into a value clamped to 6–99. Five two-byte
 * readings, the one-byte humidity and the four-byte running hours become plain integers, and a
 * sixteen-bit status word becomes pmLevel. The string must hold at least 76 characters, because
 * humidity sits at offsets 74–75.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * Air status report wrapper.
 */
public class AirStatusReport {

    /**
     * Clamp bounds for decodeMode: lowerBound applies when AppUtils.isNaRegion() is false, and
     * lowerLimit and upperLimit apply when it is true. The constructor assigns them before
     * decodeMode runs.
     */
    private int lowerBound;
    private int lowerLimit;
    private int upperLimit;

    /**
     * Lower clamp for clampAllowed; maxAllowed is its upper clamp.
     */
    private int minAllowed;

    private int pm25Value;
    private int pm10Value;
    private int co2Value;

    String levelCode;
    String modeCode;

    private int humidityValue;
    private int formaldehydeValue;
    private int odorValue;
    private int maxAllowed = 99;
    /**
     * Holds either an R.string constant or a raw level from 10 to 499, so callers must tell the
     * two apart; see parseStatusCode.
     */
    int pmLevel;

    private int runningHours;

    private AirStatusReport(String hexString) {
        lowerLimit = 31;
        lowerBound = -1;
        upperLimit = 123;
        minAllowed = 6;

        if (DebugLog.traceEnabled) { DebugLog.logDebug(AirStatusReport.class, "value = " + hexString); }

        // Byte 3 is the mode value and byte 4 is the level.
        modeCode = decodeMode(hexString.substring(6, 8));
        levelCode = clampAllowed(hexString.substring(8, 10));

        // Chars 54–57 form the sixteen-bit status word behind pmLevel.
        parseStatusCode(hexString.substring(54, 58));

        //pm25状態
        pm25Value = parsePm25(hexString.substring(58, 62));
        //pm10状態
        pm10Value = parsePm10(hexString.substring(62, 66));
        //CO2状態
        co2Value = parseCo2(hexString.substring(70, 74));
        //湿度状態
        humidityValue = parseHumidity(hexString.substring(74, 76));
        //HCHO
        formaldehydeValue = parseFormaldehyde(hexString.substring(30, 34));
        //odor状態
        odorValue = parseOdor(hexString.substring(34, 38));
        //running hours
        runningHours = parseRunningHours(hexString.substring(42, 50));
    }

    /**
     * Values up to minAllowed become "6" and values above maxAllowed become "99". For example,
     * "05" gives "6", and "64" (100) gives "99".
     */
    private String clampAllowed(String hexChunk) {
        int value = Integer.parseInt(hexChunk, 16);
        return value <= minAllowed ? "6"
                : value > maxAllowed ? "99" : Integer.toString(value);
    }

    /**
     * Returns a decimal string, and each bound comes back as a fixed string. When isNaRegion() is
     * false, "F6" reads as 246, which becomes −10 and gives "-1", while "40" (64) passes the 51
     * cap and gives "99". When isNaRegion() is true, "1E" (30) gives "31".
     */
    private String decodeMode(String hexChunk) {
        int rawValue = Integer.parseInt(hexChunk, 16);
        // signed byte
        if (rawValue > 127) {
            rawValue -= 256;
        }

        if (!AppUtils.isNaRegion()) {
            return rawValue <= lowerBound ? "-1"
                    : rawValue >= 51 ? "99" : Integer.toString(rawValue);
        } else {
            return rawValue <= lowerLimit ? "31"
                    : rawValue >= upperLimit ? "123" : Integer.toString(rawValue);
        }
    }

    public static AirStatusReport fromResponse(DeviceApi.EchonetProperty data) {
        return new AirStatusReport(data.getValue().getCode());
    }

    private int parseRunningHours(String hexChunk) {
        return Integer.parseInt(hexChunk, 16);
    }

    /**
     * Reads four hex digits as a big-endian number: the high byte with "00" appended, plus the low
     * byte. For example, "01F4" gives 256 + 244 = 500. parseCo2, parseFormaldehyde, parseOdor and
     * parsePm10 work the same way.
     */
    private int parsePm25(String hexChunk) {
        return Integer.parseInt(hexChunk.substring(0, 2) + "00", 16)
                + Integer.parseInt(hexChunk.substring(2), 16);
    }

    private int parseCo2(String hexChunk) {
        return Integer.parseInt(hexChunk.substring(0, 2) + "00", 16)
                + Integer.parseInt(hexChunk.substring(2), 16);
    }

    private int parseHumidity(String humidityChunk) {
        return Integer.parseInt(humidityChunk, 16);
    }

    /**
     * The two bytes are joined into sixteen bits, most significant first. If the top bit is set,
     * pmLevel gets airclean_pm_calculating; otherwise the low ten bits are the level.
     */
    private void parseStatusCode(String hexChunk) {
        String first = StatusUtil.toBinaryPadded(hexChunk.substring(0, 2));
        String second = StatusUtil.toBinaryPadded(hexChunk.substring(2, 4));
        String binary = first + second;
        if (!binary.substring(0, 1).equalsIgnoreCase("1")) {
            // For example, "0064" gives 0000000001100100, whose low ten bits are 100, stored as
            // is. A level of 9 or less maps to airclean_pm_low, and 500 or more maps to
            // airclean_pm_high.
            int level = Integer.parseInt(binary.substring(6, 16), 2);
            pmLevel = level <= 9 ? R.string.airclean_pm_low
                    : level >= 500 ? R.string.airclean_pm_high
                    : level;
        } else {
            pmLevel = R.string.airclean_pm_calculating;
        }
    }

    private int parseFormaldehyde(String hexChunk) {
        return Integer.parseInt(hexChunk.substring(0, 2) + "00", 16)
                + Integer.parseInt(hexChunk.substring(2), 16);
    }

    private int parseOdor(String hexChunk) {
        return Integer.parseInt(hexChunk.substring(0, 2) + "00", 16)
                + Integer.parseInt(hexChunk.substring(2), 16);
    }

    private int parsePm10(String hexChunk) {
        return Integer.parseInt(hexChunk.substring(0, 2) + "00", 16)
                + Integer.parseInt(hexChunk.substring(2), 16);
    }

    public int getRunningHours() {
        return runningHours;
    }

    public int getPm25Value() {
        return pm25Value;
    }

    public int getCo2Value() {
        return co2Value;
    }

    public String getLevelCode() {
        return levelCode;
    }

    public int getHumidityValue() {
        return humidityValue;
    }

    public int getPmLevel() {
        return pmLevel;
    }

    public int getFormaldehydeValue() {
        return formaldehydeValue;
    }

    public int getOdorValue() {
        return odorValue;
    }

    public int getPm10Value() {
        return pm10Value;
    }

    public String getModeCode() {
        return modeCode;
    }
}
