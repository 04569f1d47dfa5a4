/*
 * Parses a device status hex string into fields read at fixed character positions: a two-character
 * code, four flag bytes split into bits, four two-byte values, a one-byte value and a level byte.
 * All fields are set once in the constructor. The other methods only return them or combine them,
 * as isFlagNOrLevel, isSupported and isSupportedOrTerminal do with the level, flagN, flagX and the
 * AppUtils checks.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;

public class DeviceStatus {
	
	private String code;
	private boolean flagB;
	private boolean flagC;
	private boolean flagD;
	private boolean flagE;
	private boolean flagF;
	private boolean flagG;
	private boolean flagH;
	private boolean flagN;
	private boolean flagO; 
	private boolean flagP;
	private boolean flagQ;
	private boolean flagR;
	private boolean flagS;
	private boolean flagT;
	private boolean flagU;
	private boolean flagV;
	private boolean flagW;
	private boolean flagX;
	private int valueI;
	private int valueJ;
	private int valueK;
	private int valueL;
	private int valueM;
	private int level;
	
	/**
	 * The input must hold at least 60 hex characters, since the level is read from positions 58 to
	 * 60. A shorter string throws StringIndexOutOfBoundsException, and non-hex text in a parsed
	 * slice throws NumberFormatException.
	 */
	private DeviceStatus(String hexString) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(DeviceStatus.class, "value = " + hexString);
		}

		// Two hex characters at offset 14 form the eighth byte, kept as text rather than parsed to
		// a number.
		this.code = hexString.substring(14, 16);

		String flagsHexString0 = hexString.substring(16, 18);
		parseFlagsByte0(flagsHexString0);

		String flagsHexString1 = hexString.substring(18, 20);
		parseFlagsByte1(flagsHexString1);

		String flagsHexString2 = hexString.substring(20, 22);
		parseFlagsByte2(flagsHexString2);

		String flagsHexString3 = hexString.substring(22, 24);
		parseFlagsByte3(flagsHexString3);

		// 24-25-26-27
		this.valueI = parseValueI(hexString.substring(24, 28));

		// 28-29-30-31
		this.valueJ = parseValueJ(hexString.substring(28, 32));

		// 32-33-34-35
		this.valueK = parseValueK(hexString.substring(32, 36));

		// 36 + 37
		this.valueL = parseValueL(hexString.substring(36, 38));
		
		// 38-39-40-41
		this.valueM = parseValueM(hexString.substring(38, 42));

		String levelString = hexString.substring(58, 60);
		this.level = Integer.parseInt(levelString, 16); // 30バイト目
	}

	public static DeviceStatus parse(String value) {
		DeviceStatus status = new DeviceStatus(value);
		return status;
	}
	
	private void parseFlagsByte1(String flagsHexString) {
		String flags = StatusUtil.toBinaryPadded(flagsHexString);
		DebugLog.logDebug(DeviceStatus.class, "10バイト目  = " + flags );
		this.flagN = flags.substring(7, 8).equals("1");
		this.flagB = flags.substring(3, 4).equals("1");
		// The top two bits set at most one of flagO, flagP and flagQ, for "01", "10" and "11"
		// respectively, while "00" leaves all three false. Example: a byte whose binary form
		// begins with 10 sets only flagP.
		this.flagO = flags.substring(0, 2).equals("01");
		this.flagP = flags.substring(0, 2).equals("10");
		this.flagQ = flags.substring(0, 2).equals("11");
	}

	private void parseFlagsByte2(String flagsHexString) {
		String flags = StatusUtil.toBinaryPadded(flagsHexString);
		this.flagR = flags.substring(0, 1).equals("1");
		this.flagS = flags.substring(1, 2).equals("1");
		this.flagT = flags.substring(2, 3).equals("1");
		this.flagU = flags.substring(4, 5).equals("1");
		this.flagV = flags.substring(5, 6).equals("1");
		this.flagW = flags.substring(6, 7).equals("1");
		this.flagX = flags.substring(7, 8).equals("1");
	}

	private void parseFlagsByte3(String flagsHexString) {
		String flags = StatusUtil.toBinaryPadded(flagsHexString);
		this.flagH = flags.substring(4, 5).equals("1");
		this.flagG = flags.substring(5, 6).equals("1");
		this.flagF = flags.substring(6, 7).equals("1");
		this.flagE = flags.substring(7, 8).equals("1");
	}

	private void parseFlagsByte0(String flagsHexString) {
		String flags = StatusUtil.toBinaryPadded(flagsHexString);
		this.flagC = flags.substring(1, 2).equals("1");
		this.flagD = flags.substring(6, 7).equals("1");
	}

	// two hex bytes: high byte shifted by 8 bits plus low byte
	private int parseValueI(String hexString) {
		String prefix = hexString.substring(0, 2);
		prefix += "00";
		String suffix = hexString.substring(2);
		int value = Integer.parseInt(prefix, 16) + Integer.parseInt(suffix, 16);
		return value;
	}

	private int parseValueK(String hexString) {
		String prefix = hexString.substring(0, 2);
		prefix += "00";
		String suffix = hexString.substring(2);
		int value = Integer.parseInt(prefix, 16) + Integer.parseInt(suffix, 16);
		return value;
	}

	/**
	 * A single byte, so the result lies between 0 and 255.
	 */
	private int parseValueL(String hexString) {
		return Integer.parseInt(hexString, 16);
	}

	private int parseValueM(String hexString) {
		String prefix = hexString.substring(0, 2);
		prefix += "00";
		String suffix = hexString.substring(2);
		int value = Integer.parseInt(prefix, 16) + Integer.parseInt(suffix, 16);
		return value;
	}
	
	/**
	 * Same arithmetic as parseValueI: appending "00" to the high byte multiplies it by 256.
	 * Example: "01F4" gives 0x100 + 0xF4 = 256 + 244 = 500, and the largest possible value is
	 * 65535.
	 */
	private int parseValueJ(String hexString) {
		String prefix = hexString.substring(0, 2);
		prefix += "00";
		String suffix = hexString.substring(2);
		int value = Integer.parseInt(prefix, 16) + Integer.parseInt(suffix, 16);
		return value;
	}
	
	/**
	 * Requires both a level of 5 or above and flagX; isSupported relies on this stricter test,
	 * while isSupportedOrTerminal uses the level test alone.
	 */
	private boolean isLevelAtLeastFive() {
		return getLevel() >= 5 && isFlagX();
	}
	
	private boolean isLevelAtLeastFiveOnly() {
		return getLevel() >= 5;
	}
	
	public boolean supportsOnOffTimer() {
		return flagP;
	}

	public boolean supportsNextTimer() {
		return flagO;
	}
	
	/**
	 * A level of 3 or below gives false, and level 5 gives true regardless of flagN. Level 4, and
	 * any level of 6 or above, follows flagN; for example, level 7 with flagN unset returns false.
	 */
	public boolean isFlagNOrLevel() {
		if (getLevel() <= 3) {
			return false;
		}
		if (getLevel() == 4) {
			return isFlagN();
		}
		if (getLevel() == 5) {
			return true;
		}
		if (getLevel() >= 6) {
			return isFlagN();
		} else {
			return false;
		}
	}
	
	public boolean isFlagS() {
		return flagS;
	}
	
	public int getValueI() {
		return valueI;
	}

	public int getValueK() {
		return valueK;
	}

	public int getValueL() {
		return valueL;
	}
	
	public int getValueM() {
		return valueM;
	}

	public int getLevel() {
		return level;
	}

	public int getValueJ() {
		return valueJ;
	}
	
	public String getCode() {
		return code;
	}

	/**
	 * True whenever AppUtils.isNaRegion() is true, whatever the status holds. Otherwise, only a
	 * global build whose level is at least 5 with flagX set returns true.
	 */
	public boolean isSupported() {
		return AppUtils.isNaRegion() || (AppUtils.isGlobalBuild() && isLevelAtLeastFive());
	}

	public boolean isFlagG() {
		return flagG;
	}

	public boolean supportsAllModes() {
		return flagF;
	}
	
	public boolean supportsChildLock() {
		return flagB;
	}

	public boolean isFlagX() {
		return flagX;
	}

	public boolean isNewModel() {
		return flagV;
	}

	public boolean isFlagT() {
		return flagT;
	}
	
	public boolean isFlagW() {
		return flagW;
	}
	
	public boolean supportsCloudSetting() {
		return flagC;
	}
	
	public boolean isHighEndModel() {
		return flagH;
	}
	
	public boolean isFlagN() {
		return flagN;
	}

	/**
	 * Unlike isSupported, this ignores flagX and the global-build check.
	 */
	public boolean isSupportedOrTerminal() {
		return AppUtils.isNaRegion() || isLevelAtLeastFiveOnly();
	}
	
	public boolean isFlagU() {
		return flagU;
	}
	
	public boolean isFlagR() {
		return flagR;
	}
	
	public boolean supportsWeeklyTimer() {
		return flagQ;
	}

	public boolean supportsHumidifier() {
		return flagD;
	}

	public boolean supportsLed() {
		return flagE;
	}
}
