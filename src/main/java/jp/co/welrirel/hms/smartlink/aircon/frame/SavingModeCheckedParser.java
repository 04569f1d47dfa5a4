/*
 * Logs, while tracing is enabled, byte 0 of a hex string as the やさしさ setting: ON only when it
 * equals 1, and OFF for any other value.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

public class SavingModeCheckedParser {
        private static final Class logTag = SavingModeCheckedParser.class;
    public static void logSavingModeChecked(String rawF6Check) {
        if (!DebugLog.traceEnabled) return;
            if (!rawF6Check.isEmpty()) {
                String cooling_savingModeLevel = readByteHex(rawF6Check,0);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xF6:1byte目(0x"+cooling_savingModeLevel+")");
                int val = Integer.parseInt(cooling_savingModeLevel, 16);
                // The value is printed in decimal, so "0a" logs as OFF(10). A string under two
                // characters throws from substring.
                if(val == 1) {if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "やさしさON("+val+")");
                } else {if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "やさしさOFF("+val+")");}
            }
    }

    private static String readByteHex(String hex, int idx) {
        return hex.substring(idx*2, idx*2+2);
    }
}
