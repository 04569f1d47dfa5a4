/*
 * Decodes an air-cleaner status string of hex digits into typed fields, and builds the hex command
 * strings sent back. The private constructor is reached through fromString or fromResponse. It
 * reads fixed two-character slices, one byte each, at offset byte index × 2, and unpacks the flags
 * byte into power, lock and detail bits. Most command builders create a BitFieldBuilder over
 * bitPositions, add entries by code and call build, which yields a four-byte bitmap with each
 * code's bit set, followed by the property data; the rest return fixed frames. Static helpers map
 * mode codes to R.string constants and convert clock times to and from ten-minute counts.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.api.FrameBuilder;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * Air clean command model.
 */
public class AirCleanCommand {

    /**
     * Row code − 1 holds {code, bit}: codes 1–4 carry −1 and set no bitmap bit, and codes 5–27 map
     * to bits 1–23. buildBitmap indexes rows by code − 1, so the rows must stay in code order with
     * no gaps. For example, code 19 reads row 18, {19, 15}, and marks bit 15.
     */
    public static final int[][] bitPositions = new int[][] {
            {1, -1}, {2, -1}, {3, -1}, {4, -1},
            {5, 1}, {6, 2}, {7, 3}, {8, 4}, {9, 5}, {10, 6}, {11, 7}, {12, 8},
            {13, 9}, {14, 10}, {15, 11}, {16, 12}, {17, 13}, {18, 14}, {19, 15}, {20, 16}, {21, 17}, {22, 18}, {23, 19}, {24, 20}, {25, 21}, {26, 22}, {27, 23}
    };

    private String capacity;
    private String timerCode;
    private String modeCode;
    private String secondaryCode;
    private String modeDetail;

    private String errorFlag;
    private String filterFlag;
    private String sensorCode;
    private boolean powerOn;
    private boolean lockOn;

    private String rawStatus;

    /**
     * The string must hold at least 54 characters, because the filter flag sits at offsets 52–53;
     * a shorter one makes substring throw StringIndexOutOfBoundsException. Flag values are
     * compared exactly as given, so letter case matters.
     */
    private AirCleanCommand(String hexString) {

        if (DebugLog.traceEnabled) { DebugLog.logDebug(AirCleanCommand.class, "value = " + hexString); }

        this.rawStatus = hexString;
        // Byte 4 is the mode code; modeCode keeps the raw two characters, which
        // getHandledModeString returns.
        String modeToSet = hexString.substring(8, 10);
        setMode(modeToSet);
        this.modeCode = modeToSet;
        setCapacity(hexString.substring(10, 12));
        setTimerCode(hexString.substring(12, 14));
        setSensorCode(hexString.substring(14, 16));
        // Byte 8 holds power in its top bit, lock in the next bit and a six-bit detail in the
        // rest; see setFlagsByte.
        setFlagsByte(hexString.substring(16, 18));
        // Byte 10 is kept unchanged as the secondary mode code.
        String secondaryMode = hexString.substring(20, 22);
        setSecondaryMode(secondaryMode);
        this.secondaryCode = secondaryMode;
        // Byte 18; hasErrorFlag treats only the exact text "FF" as an error.
        errorFlag = hexString.substring(36, 38);
        // Byte 26; getFilterMode reduces it to "F0", "10" or "00".
        filterFlag = hexString.substring(52, 54);
    }

    /**
     * Picks the label constant for a two-character mode code with a case-sensitive string switch,
     * so "0f" misses "0F" and falls to airclean_mode_default. mode must be non-null. Only code
     * "40" consults the build type and deviceCountry, and deviceCountry must then be non-null on a
     * global build. Only code "20" consults chars 38–39 of rawStatus and threshold. For example,
     * mode "20" with detail "81" gives airclean_mode_dog.
     */
    public static int modeToStringRes(String mode, boolean secondaryFlag, String deviceCountry, String rawStatus, int threshold) {
        // A null rawStatus gives an empty detail that matches no inner case, so code "20" then
        // goes by secondaryFlag and threshold alone; a non-null rawStatus needs at least 40
        // characters.
        String modeDetail = rawStatus != null ? rawStatus.substring(38, 40) : "";
        int result;
        switch (mode) {
            case "50": result = R.string.airclean_mode_powerful_shot; break;
            case "FF": result = R.string.airclean_mode_stop_error; break;
            case "15": result = R.string.airclean_mode_middle; break;
            case "10": result = R.string.airclean_mode_auto; break;
            case "16": result = R.string.airclean_mode_strong; break;
            case "11": result = R.string.airclean_mode_sleep; break;
            case "13": result = R.string.airclean_mode_pollen; break;
            case "60": result = R.string.airclean_mode_clean; break;
            case "18": result = R.string.airclean_mode_smell_patrol; break;
            case "0F": result = R.string.airclean_mode_stop_error; break;
            case "1A": result = R.string.airclean_mode_turbo; break;
            case "14": result = R.string.airclean_mode_quiet; break;
            case "0E": case "1E": result = R.string.airclean_mode_autoclean; break;
            case "80": result = R.string.airclean_mode_demo; break;
            case "00": result = R.string.airclean_mode_stop; break;
            case "02": result = R.string.airclean_mode_setting; break;
            // On a global build the country code picks the label. For ID, TH, TW and unlisted
            // countries, secondaryFlag chooses between two variants, while JP and US ignore it.
            // Other builds always get airclean_mode_feel.
            case "40":
                if (AppUtils.isGlobalBuild()) {
                    if (deviceCountry.equals("ID")) {
                        result = secondaryFlag ? R.string.airclean_mode_antidust_ex : R.string.airclean_mode_antidust;
                    } else if (deviceCountry.equals("TH")) {
                        result = secondaryFlag ? R.string.airclean_mode_cleanion_ex : R.string.airclean_mode_cleanion;
                    } else if (deviceCountry.equals("JP")) {
                        result = R.string.airclean_mode_feel;
                    } else if (deviceCountry.equals("US")) {
                        result = R.string.airclean_mode_express_clean;
                    } else if (deviceCountry.equals("TW")) {
                        result = secondaryFlag ? R.string.airclean_mode_feel : R.string.airclean_mode_cleanion;
                    } else {
                        result = secondaryFlag ? R.string.airclean_mode_feel_ex : R.string.airclean_mode_feel;
                    }
                } else {
                    result = R.string.airclean_mode_feel;
                }
                break;
            case "20":
                switch (modeDetail) {
                    case "83":
                    case "84":
                        result = R.string.airclean_mode_cat;
                        break;
                    case "81":
                    case "82":
                        result = R.string.airclean_mode_dog;
                        break;
                    default:
                        if (secondaryFlag) {
                            result = R.string.airclean_mode_ai_ex;
                        } else {
                            // With detail "00" and secondaryFlag false, threshold 4 gives
                            // airclean_mode_ai, while 5 or more picks the other label.
                            result = threshold >= 5 ? R.string.drive_mode_sharp_cocoro_air : R.string.airclean_mode_ai;
                        }
                        break;
                }
                break;
            default:
                result = R.string.airclean_mode_default;
                break;
        }
        return result;
    }

    /**
     * Compares rawStatus as a whole against "82", "84" and "20", so callers pass a two-character
     * code rather than a full status string. Any other value, including a longer string, returns
     * the empty string, and a null one throws NullPointerException. secondaryFlag changes the
     * frame only for "84".
     */
    public static String buildSpecialCommand(String mode, String rawStatus, boolean secondaryFlag) {
        String command = "";
        if (rawStatus.equals("82"))
            command = "31801F002000000088300000000000000000008244775360A40000";
        else if (rawStatus.equals("84"))
            command = secondaryFlag ? "31C01F002000000087300000000000000000FF8444776570A40000" : "31801F002000000087300000000000000000008444776570A40000";
        else if (rawStatus.equals("20"))
            command = "318019002000000080000000000000000000000000000000000000";
        return command;
    }

    /**
     * Reads the detail code at chars 38–39 of a full status string, which must be at least 40
     * characters long; only "81" to "84" count as special.
     */
    public static boolean isSpecialMode(String status) {
        String modeCode = status.substring(38, 40);
        boolean isSpecial = false;
        switch (modeCode) {
            case "84":
            case "82":
            case "83":
            case "81":
                isSpecial = true;
                break;
        }
        return isSpecial;
    }

    public static AirCleanCommand fromString(String command) {
        return new AirCleanCommand(command);
    }

    /**
     * The frame is the property value's code string, parsed as in fromString.
     */
    public static AirCleanCommand fromResponse(DeviceApi.EchonetProperty data) {
        return new AirCleanCommand(data.getValue().getCode());
    }

    private String setMode(String modeToSet) {
        return modeToSet;
    }

    private String setSecondaryMode(String modeToSet) {
        return modeToSet;
    }

    /**
     * toBinaryPadded puts the most significant bit at index 0. For example, "C5" becomes 11000101:
     * powerOn and lockOn are true and modeDetail is "000101".
     */
    private void setFlagsByte(String flagsChunk) {
        String binary = StatusUtil.toBinaryPadded(flagsChunk);
        powerOn = binary.substring(0, 1).equals("1");
        lockOn = binary.substring(1, 2).equals("1");
        modeDetail = binary.substring(2, 8);
    }

    private void setSensorCode(String smartMode) {
        sensorCode = smartMode;
    }

    private void setTimerCode(String code) {
        timerCode = code;
    }

    /**
     * Only "24", "18", "14" and "28" are kept, compared exactly; any other code, such as "20",
     * stores "00".
     */
    private void setCapacity(String capacityCode) {
        if (!capacityCode.equals("24")) {
            if (!capacityCode.equals("18")) {
                if (!capacityCode.equals("14")) {
                    if (!capacityCode.equals("28")) {
                        capacity = "00";
                        return;
                    } else capacity = "28";
                } else capacity = "14";
            } else capacity = "18";
        } else capacity = "24";
    }

    // time in steps of ten minutes
    public static String encodeTime(String h, String m) {
        // Minutes are floored to the ten-minute step before combining: 7:45 gives 7 × 6 + 4 = 46,
        // written "2e". toHexString is lowercase, a zero is prefixed only for counts below 16, and
        // counts of 256 or more give three digits. Non-numeric input throws NumberFormatException.
        int hour = Integer.parseInt(h);
        int minute = Integer.parseInt(m);
        int mget = minute / 10;
        int calc = hour * 6 + mget;
        String output = Integer.toHexString(calc);
        if (output.length() == 1) output = "0" + output;
        return output;
    }

    /**
     * Reverses encodeTime: "2e" is 46, which gives 7 hours and 4 × 10 minutes, so "7:40". The hour
     * is not padded, and minutes lost to flooring are not restored.
     */
    public static String decodeTime(String val) {
        int input = Integer.parseInt(val, 16);
        int a = input / 6;
        int b = input % 6;
        int b_10 = b * 10;
        String ab = String.format("%d", a) + ":";
        // The minute part is 0–50 in steps of ten, so only 0 needs padding, giving "00".
        ab += (String.format("%d", b_10).length() == 1) ? "0" + String.format("%d", b_10) : String.format("%d", b_10);
        return ab;
    }

    public static String buildSettingCommand() {
        return "30801F000000000087300000000000000000008444776570A40000";
    }

    public static String buildDogModeCommand() {
        return "30801F000000000088300000000000000000008244775360A40000";
    }

    public static String buildAutoCleanOffCommand() {
        // Code 19 maps to bit 15. This builder and buildAutoCleanOnCommand differ only in the
        // value: "00" here and "FF" there.
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(19, "00");
        return envFrame.build();
    }

    public static String buildAutoCleanOnCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(19, "FF");
        return envFrame.build();
    }

    /**
     * Code 12 maps to bit 8, which is the top bit of the first bitmap byte; timerMode is passed
     * through unchecked.
     */
    public static String buildTimerCommand(String timerMode) {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(12, timerMode);
        return envFrame.build();
    }

    /**
     * Reads the device detail at chars 38–39, so status must be at least 40 characters long. The
     * mode goes on code 5, which is bit 1: codeIndex = (0 + 1) × 8 − 1 = 7, the lowest bit of the
     * first byte.
     */
    public static String buildModeCommand(String mode, String status, boolean specialMode) {
        String deviceMode = status.substring(38, 40);
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(5, mode);
        // Requesting mode "20" while the device detail is "84" or "82" bypasses the bitmap frame
        // and returns one of two fixed frames, chosen by specialMode.
        if (mode.equals("20") && (deviceMode.equals("84") || deviceMode.equals("82"))) {
            return specialMode ? "318019002000000080000000000000000000000000000000000000"
                    : "318019002000000000000000000000000000000000000000000000";
        }
        return envFrame.build();
    }

    public static String buildStatusQueryCommand() {
        return "000020000000000000000000000000000000000000000000000200";
    }

    public static String buildStatusQueryAltCommand() {
        return "000020000000000000000000000000000000000000000000000100";
    }

    /**
     * Code 11 maps to bit 7; levelValue is passed through unchecked.
     */
    public static String buildLevelCommand(String levelValue) {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(11, levelValue);
        return envFrame.build();
    }

    /**
     * Code 16 maps to bit 12; lock off and lock on differ only in the value, "00" or "FF".
     */
    public static String buildLockOffCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(16, "00");
        return envFrame.build();
    }

    public static String buildLockOnCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(16, "FF");
        return envFrame.build();
    }

    /**
     * All three filter builders use code 27, which is bit 23 at codeIndex 3 × 8 − 7 = 17 in the
     * third byte. They differ only in the value: "F0", "10" or "00".
     */
    public static String buildFilterResetCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(27, "F0");
        return envFrame.build();
    }

    public static String buildFilterCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(27, "10");
        return envFrame.build();
    }

    public static String buildFilterOffCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(27, "00");
        return envFrame.build();
    }

    /**
     * Code 14 maps to bit 10; power off and power on differ only in the value, "00" or "FF".
     */
    public static String buildPowerOffCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(14, "00");
        return envFrame.build();
    }

    /**
     * Code 6 maps to bit 2 and is shared with buildModeSelectCommand, buildSwitchCommand and
     * buildTimerSetCommand, which differ by its value: "04", "08", "10" or "20".
     */
    public static String buildFanCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(6, "04");
        return envFrame.build();
    }

    /**
     * Sets two bits: code 6 (bit 2) with "08" and code 8 (bit 4), which carries mode.
     */
    public static String buildModeSelectCommand(String mode) {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(6, "08");
        envFrame.addEntry(8, mode);
        return envFrame.build();
    }

    public static String buildPowerOnCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(14, "FF");
        return envFrame.build();
    }

    public static String buildSwitchCommand() {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(6, "10");
        return envFrame.build();
    }

    /**
     * Code 6 (bit 2) carries "20" and code 7 (bit 3) carries timerValue.
     */
    public static String buildTimerSetCommand(String timerValue) {
        BitFieldBuilder envFrame = new BitFieldBuilder(bitPositions);
        envFrame.addEntry(6, "20");
        envFrame.addEntry(7, timerValue);
        return envFrame.build();
    }

    public String getCapacity() {
        return capacity;
    }

    public String getSensorCode() {
        return sensorCode;
    }

    public String getTimerCode() {
        return timerCode;
    }

    public String getRawStatus() { return rawStatus; }

    /**
     * The comparison is case-sensitive, so "ff" is not an error.
     */
    public boolean hasErrorFlag() { if (errorFlag.equals("FF")) return true; else return false; }

    public boolean getLockOn() { return lockOn; }

    public boolean getPowerOn() {
        return powerOn;
    }

    public String getHandledModeString() {
        return modeCode;
    }

    public String getSecondaryMode() { return secondaryCode; }

    public String getModeDetail() {
        return modeDetail;
    }

    /**
     * Any value other than "F0" or "10", including lowercase "f0", reads as "00".
     */
    public String getFilterMode() {
        if (filterFlag.equals("F0")) return "F0";
        if (filterFlag.equals("10")) return "10";
        return "00";
    }

    /**
     * A frame builder whose bitmap is filled from a {code, bit} table such as bitPositions.
     */
    public static class BitFieldBuilder extends FrameBuilder {

        public BitFieldBuilder(int[][] map) {
            super(map, 5, 27);
        }

        @Override
        public String buildBitmap(int modeIndex) {
            StringBuilder b0;
            b0 = new StringBuilder("");
            for (int i = 0; i < modeIndex; i++) {
                b0.append("00000000");
            }

            for (FrameEntry exIndex : entries) {
                try {
                    // Row code − 1 gives the entry's bit number. A code below 1 or above the table
                    // length throws ArrayIndexOutOfBoundsException, which is caught below.
                    int curr = table[exIndex.getCode() - 1][1];
                    int index = curr - 1;
                    int shift = index / 8;
                    index %= 8;
                    // bits are numbered from the low end of each byte
                    if (curr != -1) {
                        // Bits count from the low end of each byte, while characters run from the
                        // high end. For bit 15: index 14, shift 1, in-byte index 6, so codeIndex =
                        // 2 × 8 − 7 = 9.
                        int codeIndex = (shift + 1) * 8 - (index + 1);
                        b0.replace(codeIndex, codeIndex + 1, "1");
                    }
                } catch (IndexOutOfBoundsException ex) {
                    DebugLog.logDebug(BitFieldBuilder.class, "Illegal param. index = " + exIndex.getCode() + "of size = " + table.length);
                }
            }

            // The string of binary digits goes through toHex, and that result is logged and
            // returned.
            String bX = toHex(b0.toString());
            DebugLog.logDebug(BitFieldBuilder.class, "updatedBits(Hex) = " + bX);
            return bX;
        }

        @Override
        public String build() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(buildBitmap(4));
            stringBuffer.append(buildPropertyData());
            return stringBuffer.toString();
        }
    }
}
