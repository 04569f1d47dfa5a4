/*
 * Reads a single-value property code from a device response; isOk is true only when that code is
 * exactly "30", and any other value, including null, gives false.
 */
package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;

public class ResultCheck {
	
	private boolean ok;

	private ResultCheck(String hexString) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(ResultCheck.class, "value = " + hexString);
		}
		this.ok = "30".equals(hexString);
	}
	
	public static ResultCheck fromResponse(DeviceApi.EchonetProperty property) {
		String hexString = property.asSingle().getCode();
		return new ResultCheck(hexString);
	}

	public boolean isOk() {
		return ok;
	}
}
