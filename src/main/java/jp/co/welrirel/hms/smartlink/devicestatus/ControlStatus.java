/*
 * Decodes a control status string of hex digits into bucketed levels and on/off flags, reading
 * single bytes at fixed offsets of two characters each. Raw readings become small levels by range
 * (airflow 0–3, dust and humidity 0–4) or by exact match (filter life 0–4). Single bytes become
 * flags by exact match, such as "FF". The string must hold at least 62 characters. statusCode
 * starts as "01", but parseModeAndPower always overwrites it.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;

/**
 * Control status wrapper.
 */
public class ControlStatus {

    private String statusCode;
    /**
     * Hold levels from parseAirflow (0–3) and from parseDustLevel and parseHumidityLevel (0–4).
     */
    private int airflow, dustLevel, humidityLevel;
    private int filterLife;
    /**
     * cleaningActive and sensorAvailable both come from the byte at chars 60–61: cleaningActive
     * from its low six bits and sensorAvailable from its top two bits.
     */
    private boolean powerOn, alarmActive, childLock, powerSaving, waterTankEmpty, cleaningActive, sensorAvailable;

    /**
     * Parsing stops with an exception at the first slice that is out of range or cannot be read as
     * hex, so a short or malformed string yields no object.
     */
    private ControlStatus(String hexString) {

        //状態コード
        statusCode = "01";

        if (DebugLog.traceEnabled) { DebugLog.logDebug(ControlStatus.class, "value = " + hexString); }

        //風量設定
        airflow = parseAirflow(hexString.substring(28, 30));
        //PM状態
        dustLevel = parseDustLevel(hexString.substring(30, 32));
        //湿度状態
        humidityLevel = parseHumidityLevel(hexString.substring(32, 34));
        //フィルターお手入れ
        filterLife = parseFilterLife(hexString.substring(34, 36));
        //ブザー警報
        alarmActive = parseAlarmActive(hexString.substring(38, 40));
        //チャイルドロック
        childLock = parseChildLock(hexString.substring(40, 42));
        //節電下限
        powerSaving = parsePowerSaving(hexString.substring(44, 46));
        //電源状態と状態コード
        parseModeAndPower(hexString.substring(48, 50));
        //給水タンク異常の検知
        waterTankEmpty = parseWaterTankEmpty(hexString.substring(50, 52));
        //自動お掃除
        cleaningActive = parseCleaningActive(hexString.substring(60, 62));
        // For example, "41" is 01000001: the low six bits "000001" make cleaningActive true, and
        // the top two bits "01" make sensorAvailable true.
        sensorAvailable = parseSensorAvailable(hexString.substring(60, 62));
    }

    public static ControlStatus fromResponse(DeviceApi.EchonetProperty data) {
        return new ControlStatus(data.getValue().getCode());
    }

    /**
     * Only exact percentages map: 100 → 4, 75 → 3, 50 → 2, 25 → 1. Anything else, such as "3C"
     * (60), gives 0.
     */
    private int parseFilterLife(String hexChunk) {
        int raw = Integer.parseInt(hexChunk, 16);
        if (raw == 100) return 4;
        if (raw == 75) return 3;
        if (raw == 50) return 2;
        if (raw == 25) return 1;
        return 0;
    }

    /**
     * Bands: above 75 → 4, 56–75 → 3, 36–55 → 2, 16–35 → 1, below 16 → 0. For example, "30" is 48,
     * which is level 2. parseHumidityLevel uses the same bands.
     */
    private int parseDustLevel(String hexChunk) {
        int raw = Integer.parseInt(hexChunk, 16);
        if (raw > 75) return 4;
        if (56 <= raw && raw <= 75) return 3;
        if (36 <= raw && raw < 56) return 2;
        if (16 <= raw && raw < 36) return 1;
        return 0;
    }

    private boolean parseCleaningActive(String hexChunk) {
        String binary = StatusUtil.toBinaryPadded(hexChunk).substring(2, 8);
        return binary.equalsIgnoreCase("000001") || binary.equalsIgnoreCase("000010");
    }

    private boolean parseSensorAvailable(String hexChunk) {
        return !StatusUtil.toBinaryPadded(hexChunk).substring(0, 2).equalsIgnoreCase("00");
    }

    /**
     * The top bit is power. The low two bits are stored as a two-digit binary string, so "82"
     * (10000010) gives powerOn true and statusCode "10".
     */
    private void parseModeAndPower(String hexChunk) {
        String binary = StatusUtil.toBinaryPadded(hexChunk);
        powerOn = binary.substring(0, 1).equalsIgnoreCase("1");
        statusCode = binary.substring(6, 8);
    }

    /**
     * This flag, like parseWaterTankEmpty and parseAlarmActive, is true only for "FF", in either
     * case.
     */
    private boolean parseChildLock(String hexChunk) {
        return hexChunk.equalsIgnoreCase("FF");
    }

    private boolean parseWaterTankEmpty(String hexChunk) {
        return hexChunk.equalsIgnoreCase("FF");
    }

    /**
     * True for "00" or "01", in either case; every other value is false.
     */
    private boolean parsePowerSaving(String hexChunk) {
        return hexChunk.equalsIgnoreCase("00") || hexChunk.equalsIgnoreCase("01");
    }

    private int parseHumidityLevel(String hexChunk) {
        int raw = Integer.parseInt(hexChunk, 16);
        if (raw > 75) return 4;
        if (56 <= raw && raw <= 75) return 3;
        if (36 <= raw && raw < 56) return 2;
        if (16 <= raw && raw < 36) return 1;
        return 0;
    }

    /**
     * These bands exclude their lower bound, unlike parseDustLevel: 17–50 → 1, 51–75 → 2, above 75
     * → 3. For example, "32" is 50, which is level 1.
     */
    private int parseAirflow(String hexChunk) {
        int raw = Integer.parseInt(hexChunk, 16);
        if (raw > 75) return 3;
        if (50 < raw && raw <= 75) return 2;
        if (16 < raw && raw <= 50) return 1;
        return 0;
    }

    private boolean parseAlarmActive(String hexChunk) {
        return hexChunk.equalsIgnoreCase("FF");
    }

    public int getFilterLife() {
        return filterLife;
    }

    public int getDustLevel() {
        return dustLevel;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public int getHumidityLevel() {
        return humidityLevel;
    }

    public int getAirflow() {
        return airflow;
    }

    public boolean getCleaningActive() {
        return cleaningActive;
    }

    public boolean getSensorAvailable() {
        return sensorAvailable;
    }

    public boolean getPowerOn() {
        return powerOn;
    }

    public boolean getChildLock() {
        return childLock;
    }

    public boolean getWaterTankEmpty() {
        return waterTankEmpty;
    }

    public boolean getPowerSaving() {
        return powerSaving;
    }

    public boolean getAlarmActive() {
        return alarmActive;
    }
}
