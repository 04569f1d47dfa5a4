/*
 * Per-room record for the room summary: an entry starts with a requested appliance id,
 * setAppliance checks the matched appliance, setStatus stores its fetched properties, and
 * buildSummary turns them into a localized message. State moves from STATE_UNINIT through
 * STATE_APPLIANCE_LOADED to STATE_SUCCESS or STATE_STATUS_FAILED, or stops at
 * STATE_APPLIANCE_INVALID; RoomInfoLoader fetches status only for entries in
 * STATE_APPLIANCE_LOADED.
 */
package jp.co.welrirel.hms.smartlink.api;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.aircon.frame.DeviceStatusParser;
import jp.co.welrirel.hms.smartlink.asean.R;

public class RoomEntry {
	public static final int STATE_UNINIT = 0;
	public static final int STATE_APPLIANCE_LOADED = 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_STATUS_FAILED = 3;
	public static final int STATE_APPLIANCE_INVALID = 4;

	private int state = STATE_UNINIT;

	private int applianceId;
	private ApplianceInfo appliance;
	private HashMap<String, DeviceApi.EchonetProperty> status;

	/**
	 * Falls back to the unknown text when the parser throws StatusException for this appliance and
	 * status.
	 */
	private final String describeAppliance(Context context) {
		try {
			return DeviceStatusParser.getDriveModeText(appliance, context,
					status);
		} catch (DeviceStatusParser.StatusException e) {
			e.printStackTrace();
			return context.getString(R.string.roominfo_unknown);
		}
	}

	/**
	 * Reads property "BA" as an integer: 253 gives unknown, below 25 low, above 75 high, otherwise
	 * the number, so 50 fills the humidity template with "50"; a missing or unparseable value also
	 * gives unknown.
	 */
	private final String describeHumidity(Context context) {
		DeviceApi.EchonetProperty humidity = status.get("BA");
		if (humidity != null) {
			try {
				int code = Integer.parseInt(humidity.getCodeOrThrow());
				if (code == 253) {
					return context.getString(R.string.roominfo_unknown);
				} else if (code < 25) {
					return context.getString(R.string.roominfo_low_humidity);
				} else if (code > 75) {
					return context.getString(R.string.roominfo_high_humidity);
				} else {
					return context.getString(R.string.roominfo_humidity,
							String.valueOf(code));
				}
			} catch (ApiBase.ApiException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return context.getString(R.string.roominfo_unknown);
	}

	/**
	 * Property "BB" works the same way: below 0 is low, above 40 high, and 0 through 40 inclusive
	 * is shown as the number, so 40 prints "40" and 41 gives the high text.
	 */
	private final String describeTemperature(Context context) {
		DeviceApi.EchonetProperty temp = status.get("BB");
		if (temp != null) {
			try {
				int code = Integer.parseInt(temp.getCodeOrThrow());
				if (code < 0) {
					return context.getString(R.string.roominfo_low_temperature);
				} else if (code > 40) {
					return context.getString(R.string.roominfo_high_temperature);
				} else {
					return context.getString(R.string.roominfo_temperature,
							String.valueOf(code));
				}
			} catch (ApiBase.ApiException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return context.getString(R.string.roominfo_unknown);
	}

	public ApplianceInfo getAppliance() {
		return appliance;
	}

	public int getApplianceId() {
		return applianceId;
	}
	
	/**
	 * Returns null unless state is STATE_SUCCESS; setStatus only sets that state for a non-null
	 * status, which the describe helpers read.
	 */
	public final String buildSummary(Context context) {
		String message = null;

		if (state == RoomEntry.STATE_SUCCESS) {
			message = context.getString(R.string.roominfo_message,
					appliance.applianceName, describeTemperature(context),
					describeHumidity(context), describeAppliance(context));
		}

		return message;
	}

	public int getState() {
		return state;
	}
	
	public RoomEntry() {
	}
	
	public RoomEntry(int applianceId) {
		super();
		this.applianceId = applianceId;
	}

	public void setAppliance(ApplianceInfo info) {
		this.appliance = info;
		state = STATE_APPLIANCE_LOADED;
		// An entry for id 5 matched to an appliance with productCode 7, a null appliance, or one
		// failing isSupportedAndComplete is marked invalid and never queried.
		if (info == null || applianceId != info.productCode
				|| !info.isSupportedAndComplete()) {
			state = STATE_APPLIANCE_INVALID;
		}
	}

	public void setStatus(HashMap<String, DeviceApi.EchonetProperty> status) {
		this.status = status;
		state = (status != null ? STATE_SUCCESS : STATE_STATUS_FAILED);
	}

	public void setState(int newState) {
		this.state = newState;
	}
}
