/*
 * Logs the second byte of a hex string, index 1, as the やさしさ setting: ON only for 1, and OFF
 * otherwise.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

public class SavingModeParser {
    private static final Class logTag = SavingModeParser.class;
    public static void logSavingMode(String rawF6) {
            // No tracing check guards the reads, so a non-empty string under four characters
            // throws even when logging is off.
            if (!rawF6.isEmpty()) {
                String cooling_0f6_1 = readByteHex(rawF6,1);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF6:1byte目(0x"+cooling_0f6_1+")");
                int val = Integer.parseInt(cooling_0f6_1, 16);
                if(val == 1) {if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "やさしさON("+val+")");
                } else {if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "やさしさOFF("+val+")");}
            }
    }

    private static String readByteHex(String hex, int idx) {
        return hex.substring(idx*2, idx*2+2);
    }
}
