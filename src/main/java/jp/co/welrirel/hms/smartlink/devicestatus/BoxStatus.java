/*
 * Turns the hex code of a device response property into three flags, taken from the fifth and
 * sixth bytes of that hex string.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;

public class BoxStatus {
	
	private boolean flagA;
	private boolean flagB;
	private boolean flagC;
	
	private BoxStatus(String hexString) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(BoxStatus.class, "value = " + hexString);
		}
		
		// Needs at least 12 hex characters, or substring throws StringIndexOutOfBoundsException.
		// flagA and flagB come from positions 6 and 5 of the binary string
		// StatusUtil.toBinaryPadded returns for the fifth byte; flagC comes from position 5 of the
		// sixth.
		String flagsHexString = hexString.substring(8, 10);
		parseFlags(flagsHexString);

		String flagsHexString2 = hexString.substring(10, 12);
		this.flagC = parseFlagC(flagsHexString2);
	}
	
	public static BoxStatus fromResponse(DeviceApi.EchonetProperty property) {
		String hexString = property.asBinary().getCode();
		return new BoxStatus(hexString);		
	}
	
	private void parseFlags(String flagsHexString) {
		String flags = StatusUtil.toBinaryPadded(flagsHexString);
		flagB = flags.substring(5, 6).equals("1");
		flagA = flags.substring(6, 7).equals("1");
	}
	
	private boolean parseFlagC(String flagsHexString) {
		String flags = StatusUtil.toBinaryPadded(flagsHexString);
		boolean flag = flags.substring(5, 6).equals("1");		
		return flag;
	}

	public boolean isFlagC() {
		return flagC;
	}
	
	public boolean isFlagA() {
		return flagA;
	}
	
	public boolean isFlagB() {
		return flagB;
	}
}
