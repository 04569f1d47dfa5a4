/*
 * Logs the fields of the FA settings frame, held as a hex string, and exposes byte accessors for
 * other parsers. getByteAt maps a 0-based byte index to two hex characters. The code and reason
 * bytes at indices 16 and 17 are read by DeviceStatusParser. logSettingsFrame does nothing unless
 * trace logging is on and the input is non-empty. It then logs each field's raw byte followed by a
 * label, mapping known values to fixed labels and leaving other values as hex.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import jp.co.welrirel.hms.smartlink.DebugLog;

/**
 * Parses the settings/status info frame (EPC "FA"), logs it, and provides
 * accessors for the two code/reason bytes consumed by other parsers.
 */
public class SettingsFrameParser {

    private static final Class TAG = SettingsFrameParser.class;

    /** Logs every settings field carried by the "FA" frame at TRACE level. */
    public static void logSettingsFrame(String raw) {
        // Returning early means the substring and parse calls, which throw on short or non-hex
        // input, only run when trace logging is enabled.
        if (!DebugLog.traceEnabled) {
            return;
        }
        if (raw.isEmpty()) {
            return;
        }

        // 17 byte: home-style app setting
        String fieldHex = getByteAt(raw, 16);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFA:17byte\u76ee(0x" + fieldHex + ")");
        }
        // Only 0x00 and 0x01 are relabelled; any other value is logged again as its original hex.
        int myhomeflow = Integer.parseInt(fieldHex, 16);
        switch (myhomeflow) {
            case 0x00:
                fieldHex = "OFF";
                break;
            case 0x01:
                fieldHex = "ON";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "\u308f\u304c\u5bb6\u6d41\u30a2\u30d7\u30ea\u8a2d\u5b9a\u60c5\u5831:" + fieldHex);
        }

        // 18 byte: home-style temporary release
        fieldHex = getByte17Hex(raw);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFA:18byte\u76ee(0x" + fieldHex + ")");
        }
        int mygentle = Integer.parseInt(fieldHex, 16);
        switch (mygentle) {
            case 0x00:
                fieldHex = "\u901a\u5e38";
                break;
            case 0x01:
                fieldHex = "\u6211\u304c\u5bb6\u6d41\u89e3\u9664";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "\u308f\u304c\u5bb6\u6d41\u4e00\u6642\u89e3\u9664\u60c5\u5831:" + fieldHex);
        }

        // 19 byte: speed
        fieldHex = getByteAt(raw, 18);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFA:19byte\u76ee:\u30b9\u30d4\u30fc\u30c9" + "(" + fieldHex + ")");
        }
        int mySpeed = Integer.parseInt(fieldHex, 16);
        switch (mySpeed) {
            case 0x00:
                fieldHex = "OFF";
                break;
            case 0x01:
                fieldHex = "ON";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u30b9\u30d4\u30fc\u30c9:" + fieldHex);
        }

        // 24 byte: patrol status
        fieldHex = getByteAt(raw, 23);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFA:24byte\u76ee:\u30d1\u30c8\u30ed\u30fc\u30eb" + "(" + fieldHex + ")");
        }
        int mypat = Integer.parseInt(fieldHex, 16);
        switch (mypat) {
            case 0x00:
                fieldHex = "OFF";
                break;
            case 0x01:
                fieldHex = "\u5185\u90e8\u30d1\u30c8\u30ed\u30fc\u30eb";
                break;
            case 0x02:
                fieldHex = "\u304a\u90e8\u5c4b\u30d1\u30c8\u30ed\u30fc\u30eb";
                break;
            // 0xFF has its own label, and other unknown values fall through as hex.
            case 0xFF:
                fieldHex = "\u305d\u306e\u4ed6(\u30a8\u30e9\u30fc)";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u30d1\u30c8\u30ed\u30fc\u30eb:" + fieldHex);
        }

        // 27 byte: set temperature in 0.5 degree steps
        fieldHex = getByteAt(raw, 26);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "0xFA:27byte\u76ee:0.5\u2103\u523b\u307f\u306e\u8a2d\u5b9a\u6e29\u5ea6(0x" + fieldHex + ")");
        }
        // The byte is a count of half degrees, e.g. 0x2D = 45 is logged as "22.5(45)".
        int ahalf = Integer.parseInt(fieldHex, 16);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "0.5\u2103\u523b\u307f\u306e\u8a2d\u5b9a\u6e29\u5ea6:" + ahalf / 2.0f + "(" + ahalf + ")");
        }

        // 40 byte: operation mode details for AIoT
        String detailHex = getByteAt(raw, 39);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "0xFA:40byte\u76ee:AIoT\u7528\u904b\u8ee2\u30e2\u30fc\u30c9\u8a73\u7d30(0x" + detailHex + ")");
        }
        int TGAIJ_DETAIL = Integer.parseInt(detailHex, 16);
        // The integer is converted back to a label plus hex by describeOperationMode.
        detailHex = describeOperationMode(TGAIJ_DETAIL);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "AIoT\u7528\u904b\u8ee2\u30e2\u30fc\u30c9\u8a73\u7d30:" + detailHex);
        }

        // 42 byte: gentleness setting status
        String flagHex = getByteAt(raw, 41);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFA:42byte\u76ee:\u3084\u3055\u3057\u3055(0x" + flagHex + ")");
        }
        int yasasi = Integer.parseInt(flagHex, 16);
        switch (yasasi) {
            case 0x00:
                flagHex = "\u901a\u5e38";
                break;
            case 0x01:
                flagHex = "\u3084\u3055\u3057\u3055";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u3084\u3055\u3057\u3055:" + flagHex);
        }

        // 43 byte: Sleep mode setting status of the body
        flagHex = getByteAt(raw, 42);
        if (flagHex != null && DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "0xFA:43byte\u76ee:\u304a\u3084\u3059\u307f\uff08\u672c\u4f53\uff09(0x" + flagHex + ")");
        }
        // As with the other single-byte flags, only 0x00 and 0x01 get labels.
        int ona = Integer.parseInt(flagHex, 16);
        switch (ona) {
            case 0x00:
                flagHex = "\u5207";
                break;
            case 0x01:
                flagHex = "\u5165";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u304a\u3084\u3059\u307f\uff08\u672c\u4f53\uff09:" + flagHex);
        }

        // 44 byte: Sleep mode setting status for AIoT
        flagHex = getByteAt(raw, 43);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "0xFA:44byte\u76ee:\u304a\u3084\u3059\u307f\uff08IOT\uff09(0x" + flagHex + ")");
        }
        int aplusona = Integer.parseInt(flagHex, 16);
        switch (aplusona) {
            case 0x00:
                flagHex = "\u5207";
                break;
            case 0x01:
                flagHex = "\u5165";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u304a\u3084\u3059\u307f\uff08IoT\uff09:" + flagHex);
        }

        // 45 byte: Outing setting status of the body
        flagHex = getByteAt(raw, 44);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "0xFA:45byte\u76ee:\u304a\u51fa\u304b\u3051\uff08\u672c\u4f53\uff09(0x" + flagHex + ")");
        }
        int oso = Integer.parseInt(flagHex, 16);
        switch (oso) {
            case 0x00:
                flagHex = "\u5207";
                break;
            case 0x01:
                flagHex = "\u5165";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u304a\u51fa\u304b\u3051\uff08\u672c\u4f53\uff09:" + flagHex);
        }
        // 46 byte: Outing setting status for AIoT
        flagHex = getByteAt(raw, 45);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG,
                "0xFA:46byte\u76ee:\u304a\u51fa\u304b\u3051\uff08IoT\uff09(0x" + flagHex + ")");
        }
        int aplusoso = Integer.parseInt(flagHex, 16);
        switch (aplusoso) {
            case 0x00:
                flagHex = "\u5207";
                break;
            case 0x01:
                flagHex = "\u5165";
                break;
            default:
                break;
        }
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(TAG, "\u304a\u51fa\u304b\u3051\uff08IoT\uff09:" + flagHex);
        }
    }

    /**
     * Codes 0x41-0x44 match the operation-mode codes "41"-"44" that DeviceStatusParser branches
     * on, and every other code gets the fallback label. The code is always appended as two-digit
     * uppercase hex, e.g. 0x42 gives its label followed by "(0x42)".
     */
    private static String describeOperationMode(int detailCode) {
        String label;
        switch (detailCode) {
            case 0x41:
                label = "\u81ea\u52d5";
                break;
            case 0x42:
                label = "\u51b7\u623f";
                break;
            case 0x43:
                label = "\u6696\u623f";
                break;
            case 0x44:
                label = "\u9664\u6e7f";
                break;
            default:
                label = "\u305d\u306e\u4ed6";
                break;
        }
        return label + "(0x" + String.format("%02X", detailCode) + ")";
    }

    /** 17th byte as hex (index 16). */
    public static String getByte16Hex(String raw) {
        // Index 16 covers hex characters 32-33.
        return getByteAt(raw, 16);
    }

    /** 18th byte as hex (index 17). */
    public static String getByte17Hex(String raw) {
        return getByteAt(raw, 17);
    }

    /**
     * Bytes are two hex characters, so index 3 covers characters 6-7. Input shorter than
     * 2*byteIndex+2 characters throws StringIndexOutOfBoundsException, and the characters are not
     * checked to be hex.
     */
    public static String getByteAt(String raw, int byteIndex) {
        int i = byteIndex * 2;
        return raw.substring(i, i + 2);
    }
}
