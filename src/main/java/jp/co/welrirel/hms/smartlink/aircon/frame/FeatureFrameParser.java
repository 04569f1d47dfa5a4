/*
 * Reads fields from a hex string at two characters per byte. Zero-based byte index n matches the
 * (n+1)th byte named in the log text, so index 4 is the fifth byte. logFeatures logs the model,
 * watch and bit-flag bytes only while tracing is enabled. The other static methods decode single
 * bytes: byte 13 into size values, bytes 6 to 8 into flags, and bytes 4 and 10 to 12 into raw
 * codes. Every reader throws StringIndexOutOfBoundsException when the string is too short for its
 * byte, and NumberFormatException on non-hex text where it parses.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.DebugLog;

public class FeatureFrameParser {
    private static final Class logTag = FeatureFrameParser.class;

    public static void logFeatures(String rawHex) {
        if (!DebugLog.traceEnabled) return;
            if (!rawHex.isEmpty()) {
                String cooling_0f0_5 = readByteAt(rawHex, 4);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:5byte目(0x"+cooling_0f0_5+")");
                int val = Integer.parseInt(cooling_0f0_5, 16);
                String machineKind;
                // Model bytes 0x14 to 0x18 get a named label. Others log as unknown via
                // Integer.toHexString, which drops a leading zero, so 0x05 prints as "5".
                switch(val){
                    default:
                        machineKind = "不明(0x"+Integer.toHexString(val)+")";
                        break;
                    case 0x14:
                        machineKind = "14冷モデル";
                        break;
                    case 0x15:
                        machineKind = "15冷モデル";
                        break;
                    case 0x16:
                        machineKind = "16冷モデル";
                        break;
                    case 0x17:
                        machineKind = "17冷モデル";
                       break;
                    case 0x18:
                        machineKind = "18冷モデル";
                        break;

                }
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, machineKind);

                String cooling_0f0_7 = readByteAt(rawHex, 6);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:7byte目(0x"+cooling_0f0_7+")");
                String miraieari;
                // 0x41 logs あり and 0x42 logs なし; any other value logs an empty label.
                switch(Integer.parseInt(cooling_0f0_7, 16)){
                    case 0x41:
                        miraieari = "あり";
                        break;
                    case 0x42:
                        miraieari = "なし";
                        break;
                    default:
                        miraieari = "";
                        break;
                }
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "見張り機能："+miraieari); 

                // Masks tested in order against byte 8, each logging its label with あり or なし. For
                // example, 0x31 gives あり for 0x01, 0x10 and 0x20, and なし for 0x40.
                ArrayList<Integer> check0f09IntervalList = new ArrayList<>();
                check0f09IntervalList.add(0x01);
                check0f09IntervalList.add(0x10);
                check0f09IntervalList.add(0x20);
                check0f09IntervalList.add(0x40);

                String cooling_0f0_9 = readByteAt(rawHex, 8);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:9byte目(0x"+cooling_0f0_9+")");

                val = Integer.parseInt(cooling_0f0_9, 16);
                for(Integer interval: check0f09IntervalList){
                    switch(interval){
                        case 0x01:
                            machineKind = "AIOT対応：";
                            break;
                        case 0x02:
                            machineKind = "ココロエア（地域）対応：";
                            break;
                        case 0x04:
                            machineKind = "ココロエア（学習）対応：";
                            break;
                        case 0x10:
                            machineKind = "0.5度刻み対応：";
                            break;
                        case 0x20:
                            machineKind = "やさしさ対応：";
                            break;
                        case 0x40:
                            machineKind = "スピード対応：";
                            break;
                        default:
                            machineKind = "";
                            break;
                    }
                    miraieari = (val & interval) != 0? "あり":"なし"; //bit単位の判定
                    if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, machineKind+miraieari); //ログ出力
                }
                
                // Bytes 9, 29, 30 and 31 are only logged as raw hex. Reading index 31 needs at
                // least 64 characters in rawHex.
                String cooling_0f0_10 = readByteAt(rawHex, 9);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:10byte目(0x"+cooling_0f0_10+")");
                Integer.parseInt(cooling_0f0_10, 16);

                String cooling_0f0_30 = readByteAt(rawHex, 29);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:30byte目(0x"+cooling_0f0_30+")");
                Integer.parseInt(cooling_0f0_30, 16);

                String cooling_0f0_31 = readByteAt(rawHex, 30);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:31byte目(0x"+cooling_0f0_31+")");
                Integer.parseInt(cooling_0f0_31, 16);

                String cooling_0f0_32 = readByteAt(rawHex, 31);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF0:32byte目(0x"+cooling_0f0_32+")");
                Integer.parseInt(cooling_0f0_32, 16);
            }
    }

    // 0xF0:5byte目
    public static String readModelCode(String rawHex) {
        // Returns the two raw characters of byte 4, e.g. "14", which readStatusValue parses as the
        // number 20.
        return readByteAt(rawHex, 4);
    }

    // 0xF0:14byte目に応じた値
    public static int getHeightForType(String rawF0) {
        // Byte 13 "02" gives 30, "03" gives 28, and any other text, including "01", gives 32.
        String aodressBodyType = readByteAt(rawF0, 13);
        int chkHeight;

        if ("02".equals(aodressBodyType)) {
            chkHeight = 30;
        } else if ("03".equals(aodressBodyType)) {
            chkHeight = 28;
        } else {
            chkHeight = 32;
        }
        return chkHeight;
    }

    // 0xF0:14byte目に応じた値
    public static int getDepthForType(String rawF0) {
        String aodressBodyType = readByteAt(rawF0, 13);
        // Only "03" changes the result, to 28; every other byte 13 value, including "02", gives
        // 32.
        if ("03".equals(aodressBodyType)) {
            return 28;
        } else {
            return 32;
        }
    }

    // 0xF0:14byte目に応じた値
    public static int getWidthForType(String rawF0) {
        String bodyType = readByteAt(rawF0, 13);
        // Byte 13 "02" gives 14, "03" gives 20, and any other value gives 18.
        if ("02".equals(bodyType)) {
            return 14;
        } else if ("03".equals(bodyType)) {
            return 20;
        } else {
            return 18;
        }
    }

    // 0xF0:14byte目に応じた値
    public static int getRowsForType(String rawF0) {
        String bodyType = readByteAt(rawF0, 13);
        // Here "01" rather than "02" is the special case: "01" gives 15, "03" gives 20, and other
        // values give 18.
        if ("01".equals(bodyType)) {
            return 15;
        } else if ("03".equals(bodyType)) {
            return 20;
        } else {
            return 18;
        }
    }

    /** 0xF0:5byte目 → 数値化 */
    public static int readStatusValue(String hex) {
        return Integer.parseInt(readByteAt(hex, 4), 16);
    }

    /**
     * Byte idx spans characters idx*2 up to idx*2+2, e.g. index 13 reads characters 26 and 27.
     */
    private static String readByteAt(String hex, int idx) {
        return hex.substring(idx*2, idx*2+2);
    }

    // AIOT対応かつココロエア対応
    public static boolean hasAioFlag(String hex) {
        // True only when bit 0x01 is set and at least one of 0x02 or 0x04 is set. So 0x03 and 0x05
        // give true, while 0x01 and 0x06 give false.
        int bitstatus = Integer.parseInt(readByteAt(hex, 8), 16);
        return (bitstatus & 0x01) != 0 && (bitstatus & 0x06) != 0;
    }

    // 0.5度刻み対応
    public static boolean hasHumidifier(String hex) {
        int bitstatus = Integer.parseInt(readByteAt(hex, 8), 16);
        // Tests bit 0x10 of byte 8, the same bit logFeatures labels as half-degree support; e.g.
        // 0x31 gives true.
        return  (bitstatus & 0x10) != 0;
    }
    
    // 0xF0:9byte目の 0x80 ビット
    public static boolean hasFilter(String hex) {
        int bitstatus = Integer.parseInt(readByteAt(hex, 8), 16);
        return (bitstatus & 0x80) != 0;
    }

    // 0xF0:8byte目の 0x80 ビット
    public static boolean isPowerOn(String hex) {
        // Byte 7 is read only here and in hasTimer, which tests bit 0x08 of the same byte.
        int coolstatus = Integer.parseInt(readByteAt(hex, 7), 16);
        return (coolstatus & 0x80) != 0;
    }

    // 見張り機能あり
    public static boolean isAutoMode(String hex) {
        // Exact comparison, so only 0x41 returns true; 0x42 or any other value returns false.
        return (Integer.parseInt(readByteAt(hex, 6), 16) == 0x41);
    }

    // やさしさ対応
    public static boolean hasSensor(String hex) {
        // Bit 0x20 of byte 8, the same bit logFeatures prints as the やさしさ flag.
        return (Integer.parseInt(readByteAt(hex, 8), 16) & 0x20) != 0;
    }

    // 0xF0:8byte目の 0x08 ビット
    public static boolean hasTimer(String hex) {
        return (Integer.parseInt(readByteAt(hex, 7), 16) & 0x08) != 0;
    }

    // 0xF0:-12byte → 文字列
    public static String readSerialCode(String hex) {
        // Returns byte 11 as two raw characters without parsing, so non-hex text passes through
        // unchanged.
        return readByteAt(hex, 11);
    }
    
    // 0xF0:-11byte → 文字列
    public static String readCode10(String hex) {
        return readByteAt(hex, 10);
    }

    // 0xF0:-13byte → 文字列
    public static String readCode12(String hex) {
        return readByteAt(hex, 12);
    }
}
