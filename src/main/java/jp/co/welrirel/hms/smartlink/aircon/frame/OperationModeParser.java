/*
 * Logs four bytes of a hex string, while tracing is enabled, as eco-auto operation mode, room
 * shape, install position and season labels. Each byte is read with readFieldAt and matched in a
 * switch, and an unmatched value is logged as its raw hex text. Reading byte 28 needs at least 58
 * characters, and any non-hex byte stops the method with NumberFormatException.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

public class OperationModeParser {
    private static final Class logTag = OperationModeParser.class;
    public static void logOperationMode(String rawHex) {
    if (!DebugLog.traceEnabled) return;
        // Only an empty string is skipped. Any other string must be long enough for every read, or
        // the method stops partway through its log output.
        if (!rawHex.isEmpty()) {
            String cooling_0f9_17 = readFieldAt(rawHex,16);
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF9:17byte目:(0x"+cooling_0f9_17+")");
            String operationMode;
            int val = Integer.parseInt(cooling_0f9_17, 16);
            // Byte 16: 0x00 to 0x04 have labels. For example, "02" parses to 2 and logs 冷房, while
            // "0a" logs as "0a".
            switch(val){
                case 0x00:
                    operationMode = "初期値";
                    break;
                case 0x01:
                    operationMode = "暖房";
                    break;
                case 0x02:
                   operationMode = "冷房";
                    break;
                case 0x03:
                   operationMode = "送風（冷房）";
                    break;
                case 0x04:
                    operationMode = "除湿";
                    break;
                default:
                    operationMode = cooling_0f9_17;
                    break;
            }
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "エコ自動運転中の運転モード:"+operationMode);

            String cooling_0f9_21 = readFieldAt(rawHex,20);
            String internalShape;
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF9:21byte目:(0x"+cooling_0f9_21+")");
            val = Integer.parseInt(cooling_0f9_21, 16);
            // Byte 20: 0x00 to 0x02 map to square, tall and wide labels; other values log raw.
            switch(val){
                case 0x00:
                    internalShape = "正方形";
                    break;
                case 0x01:
                    internalShape = "タテ長";
                    break;
                case 0x02:
                   internalShape = "ヨコ長";
                    break;
                default:
                    internalShape = cooling_0f9_21;
                    break;
            }
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "部屋形状:"+internalShape);

            String cooling_0f9_22 = readFieldAt(rawHex,21);
            String dataPosition;
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF9:22byte目:(0x"+cooling_0f9_22+")/据付位置 0：中央、1：左、2：右");
            val = Integer.parseInt(cooling_0f9_22, 16);
            // Byte 21 uses the same 0x00 to 0x02 range, for center, left and right.
            switch(val){
                case 0x00:
                    dataPosition = "中央";
                    break;
                case 0x01:
                    dataPosition = "左";
                    break;
                case 0x02:
                   dataPosition = "右";
                    break;
                default:
                    dataPosition = cooling_0f9_22;
                    break;
            }
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "据付位置:"+dataPosition);

            String cooling_0f9_29 = readFieldAt(rawHex,28);
            String season;
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF9:29byte目::(0x"+cooling_0f9_29+")");
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "(0x00：季節なし、0x01：春、0x02：夏、0x03：秋、0x04：冬、0x05：梅雨)");
            val = Integer.parseInt(cooling_0f9_29, 16);
            // Byte 28 covers 0x00 to 0x05, from no season through rainy season, and logs raw hex
            // beyond that.
            switch(val){
                case 0x00:
                    season = "季節なし";
                    break;
                case 0x01:
                    season = "春";
                    break;
                case 0x02:
                   season = "夏";
                    break;
                case 0x03:
                    season = "秋";
                    break;
                case 0x04:
                   season = "冬";
                    break;
                case 0x05:
                   season = "梅雨";
                    break;
                default:
                    season = cooling_0f9_29;
                    break;
            }
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "エアコン季節判定情報:"+season);
        }
    }

    // 指定位置のフィールドを読み出す（43・45は2バイト、他は1バイト）
    public static String readFieldAt(String hex, int dataIndex) {
        // The offset is twice the byte index. Indexes 43 and 45 return four characters and every
        // other index two, so readFieldAt(hex, 43) is substring(86, 90) and readFieldAt(hex, 16)
        // is substring(32, 34).
        int offset = dataIndex*2;
        int len;

        // Indexes 16 and 28 get the same one-byte length as the final default branch.
        if(dataIndex==16 || dataIndex==28){
        len = 1;
        } else if(dataIndex==43 || dataIndex==45){
        len = 2;
        } else {
        len = 1;
        }
        return hex.substring(offset, offset+len*2);
        }
}
