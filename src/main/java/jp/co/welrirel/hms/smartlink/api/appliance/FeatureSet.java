/*
 * Holds fourteen air cleaner feature flags taken from one 16-bit value: fromRawData parses
 * characters 16 to 19 of the hex string, and each has method tests one bit counted from the most
 * significant.
 */
package jp.co.welrirel.hms.smartlink.api.appliance;

/**
 * 機種ごとの仕様データ (ApplianceInfo.getRawData の 16 進文字列) が示す空気清浄機の機能。
 * 9 バイト目と 10 バイト目のビットを上位から順に読む。
 */
public class FeatureSet {
    private final int bits;

    private FeatureSet(int bits) {
        this.bits = bits;
    }

    public static FeatureSet fromRawData(String rawData) {
        // Fewer than 20 characters throw StringIndexOutOfBoundsException; a non-hex digit throws
        // NumberFormatException.
        return new FeatureSet(Integer.parseInt(rawData.substring(16, 20), 16));
    }

    private boolean bit(int index) {
        // Index 0 tests 0x8000 and index 13 tests 0x0004, so 8004 yields only the humidifier and
        // pollen mode.
        return (bits & (0x8000 >> index)) != 0;
    }

    public boolean hasHumidifier() { return bit(0); }
    public boolean hasIonMode() { return bit(1); }
    public boolean hasChildLock() { return bit(2); }
    public boolean hasLightControl() { return bit(3); }
    public boolean hasDustSensor() { return bit(4); }
    public boolean hasOdorSensor() { return bit(5); }
    public boolean hasPmSensor() { return bit(6); }
    public boolean hasHumiditySensor() { return bit(7); }
    public boolean hasFilterSign() { return bit(8); }
    public boolean hasTimer() { return bit(9); }
    public boolean hasBuzzer() { return bit(10); }
    public boolean hasSleepMode() { return bit(11); }
    public boolean hasAutoMode() { return bit(12); }
    public boolean hasPollenMode() { return bit(13); }
}
