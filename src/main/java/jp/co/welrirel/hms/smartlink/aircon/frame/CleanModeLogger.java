/*
 * Logs, only when tracing is enabled, the first byte of a hex string as the clean-mode setting:
 * 0x41 as ON, 0x42 as OFF, and anything else as its raw hex.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

public abstract class CleanModeLogger {
    private static final Class logTag = CleanModeLogger.class;
    public static void logCleanMode(String rawHex) {
        if (!DebugLog.traceEnabled) return;
            if (!rawHex.isEmpty()) {
                String cooling_0cf = readByteHex(rawHex,0);
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "0xCF:(0x"+cooling_0cf+")");
                String Check4;
                // A string shorter than two characters throws from substring, and non-hex text
                // throws from parseInt, before the setting is logged.
                switch(Integer.parseInt(cooling_0cf, 16)){
                    case 0x41:
                        Check4 = "ON";
                        break;
                    case 0x42:
                        Check4 = "OFF";
                        break;
                    default:
                        Check4 = cooling_0cf;
                        break;
                }
                if(DebugLog.traceEnabled) DebugLog.logDebug(logTag, "空気清浄モード設定:"+Check4);
            }
    }
    
    private static String readByteHex(String hex, int idx) {
        return hex.substring(idx*2, idx*2+2);
    }

}
