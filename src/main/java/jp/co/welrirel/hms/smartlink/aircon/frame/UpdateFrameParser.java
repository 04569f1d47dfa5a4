/*
 * Logs the FD firmware update frame, which is a count byte followed by four version fields.
 * extractField cuts a field from the hex string by byte index, and formatVersion renders a version
 * field as dotted decimal. Nothing runs unless trace logging is on and the input is non-empty.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

/**
 * Parses and logs the firmware update frame (EPC "FD").
 */
public class UpdateFrameParser {

    private static final Class TAG = UpdateFrameParser.class;

    /** Logs the firmware update fields carried by the "FD" frame at TRACE level. */
    public static void logUpdateFrame(String raw) {
        // The early return keeps substring and parse failures on short input from happening unless
        // trace logging is on.
        if (!DebugLog.traceEnabled) {
            return;
        }
        if (raw.isEmpty()) {
            return;
        }

        // 1 byte: number of microcomputers to be updated
        String fieldHex = extractField(raw, 0);
        // The count is logged as raw hex, without conversion.
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFD:1byte\u76ee:(0x" + fieldHex + ")");
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8\u5bfe\u8c61\u30de\u30a4\u30b3\u30f3\u6570:" + fieldHex);
        }

        // 2-5 byte: first microcomputer version
        fieldHex = extractField(raw, 1);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFD:2byte\u76ee:(0x" + fieldHex + ")");
        }
        String version = formatVersion(fieldHex);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u7b2c\uff11\u30de\u30a4\u30b3\u30f3Ver.:" + version);
        }

        // 6-9 byte: Second microcomputer version
        fieldHex = extractField(raw, 5);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFD:6byte\u76ee:" + "(0x" + fieldHex + ")");
        }
        version = formatVersion(fieldHex);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u7b2c\uff12\u30de\u30a4\u30b3\u30f3Ver.:" + version);
        }

        // 10-13 byte: 3rd microcomputer version
        fieldHex = extractField(raw, 9);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFD:10byte\u76ee:(0x" + fieldHex + ")");
        }
        version = formatVersion(fieldHex);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u7b2c\uff13\u30de\u30a4\u30b3\u30f3Ver.:" + version);
        }

        // 14-17 byte: 4th microcomputer version
        fieldHex = extractField(raw, 13);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFD:14byte\u76ee:(0x" + fieldHex + ")");
        }
        version = formatVersion(fieldHex);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u7b2c\uff14\u30de\u30a4\u30b3\u30f3Ver.:" + version);
        }
    }

    /**
     * Example: index 5 is 4 bytes wide and covers characters 10-17. An index outside the listed
     * cases is read as 1 byte.
     */
    public static String extractField(String raw, int index) {
        int width;
        // Version fields are 4 bytes wide, every other field is 1 byte.
        switch (index) {
            case 1:
            case 5:
            case 9:
            case 13:
                width = 4;
                break;
            case 0:
            default:
                width = 1;
                break;
        }
        int i = index * 2;
        int len = width * 2;
        return raw.substring(i, i + len);
    }

    /**
     * The first byte is the major number, the second the minor, and all remaining characters
     * together the patch. Example: "01020003" gives "1.2.3". A 4-byte field leaves 4 hex
     * characters for the patch, up to 65535.
     */
    public static String formatVersion(String hex) {
        int major = Integer.parseInt(hex.substring(0, 2), 16);
        int minor = Integer.parseInt(hex.substring(2, 4), 16);
        int patch = Integer.parseInt(hex.substring(4), 16);
        String ver;
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(major);
        ver = sb.toString() + ".";
        sb = new StringBuilder();
        sb.append(minor);
        ver += sb.toString() + ".";
        sb = new StringBuilder();
        sb.append(patch);
        return ver + sb.toString();
    }
}
