/*
 * Reads the first two bytes of a hex string. The first is logged as a power-source label for 0x30,
 * 0x31 or 0x41, or as unknown with its hex value.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

public class NetworkFrameParser {
    private static final Class logTag = NetworkFrameParser.class;

    public static void logNetworkStatus(String rawHex) {
        // There is no early return on tracing, so the substring and parse calls run, and can
        // throw, even when nothing is logged. The string needs at least four characters.
        if (!rawHex.isEmpty()) {
            String cooling_0f1_1 = readByteHex(rawHex,0);
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF1:1byte目(0x"+cooling_0f1_1+")");
            String cooling_mode;
            int val = Integer.parseInt(cooling_0f1_1, 16);
            switch(val){
                case 0x30:
                    cooling_mode = "エアコン本体でのON";
                    break;
                case 0x31:
                    cooling_mode = "エアコンOFF";
                    break;
                case 0x41:
                    cooling_mode = "ネットワーク経由でのON";
                    break;
                default:
                    cooling_mode = "不明(0x"+Integer.toHexString(val)+")";
                    break;
            }
        
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, cooling_mode);
            String cooling_0f1_2 = readByteHex(rawHex,1);
            if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF1:1byte目(0x"+cooling_0f1_2+")");
            Integer.parseInt(cooling_0f1_2, 16);
        }
    }

    private static String readByteHex(String hex, int idx) {
        return hex.substring(idx*2, idx*2+2);
    }

}
