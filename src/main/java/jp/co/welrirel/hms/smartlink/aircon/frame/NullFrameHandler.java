/*
 * Calls isEmpty on the hex string and returns without any result.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

public class NullFrameHandler {
    public static void validateNotEmpty(String rawHex) {
        if (rawHex.isEmpty()) return;    
    }
}
