/*
 * Drives a chain of SmartLink calls that pairs a box and registers this terminal, with each step's
 * listener starting the next call on success. Pairing starts from updateTerminal or
 * setTerminalName; after it, a new server goes straight to the device-info lookup. An older server
 * first registers an hourly electricity rate, then a timezone, then device info. Both paths then
 * store the device id in session.productCode, fetch the terminal list into mTermList and register
 * the first entry, ending in onSetupComplete; a failure at any step ends the chain with one
 * onSetupError carrying that step's target, status and code.
 */
package jp.co.welrirel.hms.smartlink.api;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.SpecLoader;
import jp.co.welrirel.hms.smartlink.api.ApiBase.ApiCallback;
import jp.co.welrirel.hms.smartlink.discovery.DeviceLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalRegistrar {
	/**
	 * api makes most calls; the new-server device lookup and the final registerTerminal go through
	 * AppModel's shared SmartLinkApi instead.
	 */
	private final SmartLinkApi api;
	/**
	 * Shared across steps: serialNumber identifies the box in the pairing, setting and device
	 * calls, and productCode is written by GetDeviceInfoListener before initTerminalInfo reads it.
	 */
	private final ApplianceInfo session;
	/**
	 * Filled by GetTerminalInfoListener and then read by initTerminalInfo.
	 */
	private ArrayList<TerminalInfo> mTermList = null;
	private final boolean mIsNewServer;

	TerminalSetupCallback callback;
	
	public interface TerminalSetupCallback {
		public void onSetupComplete();
		public void onSetupError(String target, int status, String code);
	}

	public TerminalRegistrar(Context context, ApplianceInfo session, boolean isNewServer, TerminalSetupCallback callback) {
		context.getApplicationContext();
		this.api = new SmartLinkApi();
		this.session = session;
		this.callback = callback;
		mIsNewServer = isNewServer;
	}

	private class GetDeviceInfoListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(GetDeviceInfoListener.class,  "GetDeviceInfoCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(GetDeviceInfoListener.class,  "GetDeviceInfoCompleteListener 111: onComplete");
			}
			try {
				// A parse failure, or a null or empty appliance list, ends the chain with
				// ERROR_GENERAL.
				ArrayList<Appliance> appliances = SmartLinkApi.parseDeviceInfo(responseBody);
				if ((appliances != null) && (appliances.size() > 0)) {
					// Only the first appliance's device id is kept, and it must be stored before
					// the terminal fetch, because initTerminalInfo uses it later.
					session.productCode = appliances.get(0).getDeviceId();
					api.fetchTerminalInfo(null, AppModel.getInstance().getAppSecret(), "self", new GetTerminalInfoListener());
				} else {
					callback.onSetupError(target, -1, ResultCodes.ERROR_GENERAL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onSetupError(target, -1, ResultCodes.ERROR_GENERAL);
			}
		}
	}
	
	private class GetTerminalInfoListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(GetTerminalInfoListener.class,  "GetTerminalInfoCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(GetTerminalInfoListener.class,  "GetTerminalInfoCompleteListener : onComplete");
			}
			try {

				mTermList = SmartLinkApi.parseTerminalList(responseBody);
				// An empty or null list reports ERROR_GENERAL; the initTerminalInfo call that
				// follows then only logs and returns, so no registration is sent.
				if ((mTermList == null) || (mTermList.size() <= 0)) {
					callback.onSetupError(target, -1, ResultCodes.ERROR_GENERAL);
				}
				initTerminalInfo();
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onSetupError(target, -1, ResultCodes.ERROR_GENERAL);
			}
		}
	}

	private class RegisterDeviceInfoListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterDeviceInfoListener.class,  "RegisterDeviceInfoCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterDeviceInfoListener.class,  "RegisterDeviceInfoCompleteListener : onComplete");
			}
			// From here the old-server path joins the new-server path by looking the device up.
			api.fetchDeviceInfo(session.serialNumber, AppModel.getInstance().getAppSecret(), new GetDeviceInfoListener());
		}
	}

	private class RegisterTimezoneListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterTimezoneListener.class,  "RegisterElectricityUnitCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterTimezoneListener.class,  "RegisterTimezoneCompleteListener : onComplete");
			}
			// Copies the session's appliance fields into an Appliance for registerDeviceInfo,
			// whose result goes to RegisterDeviceInfoListener.
			Appliance appliance = new Appliance();
			appliance.setMaker(session.manufacturer);
			appliance.setModel(session.modelCode);
			appliance.setEchonetNode(session.groupCode);
			appliance.setEchonetObject(session.objectCode);
			appliance.setLabelPartD(session.category);
			appliance.setLabelPartC(session.applianceName);
			appliance.setLabelPartE(session.subCategory);
			appliance.setLabelPartA(session.deviceClass);
			appliance.setLabelPartF(session.zipCode);
			api.registerDeviceInfo(session.serialNumber, AppModel.getInstance().getAppSecret(), appliance, new RegisterDeviceInfoListener());
		}
	}
	
	private class RegisterElectricityUnitListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterElectricityUnitListener.class,  "RegisterElectricityUnitCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterElectricityUnitListener.class,  "RegisterElectricityUnitCompleteListener : onComplete");
			}
			SmartLinkApi.TimezoneSetting tzSet = new SmartLinkApi.TimezoneSetting();
			// The timezone value is taken from session.deviceName.
			tzSet.setTimezone(session.deviceName);
			api.requestBoxSetting(session.serialNumber, AppModel.getInstance().getAppSecret(), tzSet, new RegisterTimezoneListener());
		}
	}
	
	private class RegisterTerminalListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterTerminalListener.class,  "RegisterTerminalInfoCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(RegisterTerminalListener.class,  "RegisterTerminalInfoCompleteListener : onComplete");
			}
			callback.onSetupComplete();
		}		
	}
	
	private class PairingCompleteListener implements ApiCallback {
		@Override
		public void onError(String target, int status, String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(PairingCompleteListener.class,  "PairingCompleteListener : onError : " + target + ", state=" + status + ", code=");
			}
			// Two error pairs are remapped, and only while session.deviceLink reports a nonzero
			// state: HTTP_BAD_REQUEST with CODE_INVALID_REQUEST becomes CODE_PAIRING_CONFLICT, and
			// HTTP_REQUEST_TOO_LONG with CODE_CANNOT_REGISTER_DEVICE becomes
			// CODE_REGISTER_DEVICE_ERROR. With state 0, or with any other pair, the original code
			// is passed on unchanged.
			if ((status == ResultCodes.HTTP_BAD_REQUEST)
					&& (code.equals(ResultCodes.CODE_INVALID_REQUEST))) {
				if (session.deviceLink.getState() != 0) {
					callback.onSetupError(target, status, ResultCodes.CODE_PAIRING_CONFLICT);
					return;
				}
			} else if ((status == ResultCodes.HTTP_REQUEST_TOO_LONG)
					&& (code.equals(ResultCodes.CODE_CANNOT_REGISTER_DEVICE))) {
				if (session.deviceLink.getState() != 0) {
					callback.onSetupError(target, status, ResultCodes.CODE_REGISTER_DEVICE_ERROR);
					return;
				}
			}
			callback.onSetupError(target, status, code);
		}

		@Override
		public void onSuccess(String target, JSONObject responseBody) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(PairingCompleteListener.class,  "PairingCompleteListener : onComplete");
			}
			SpecLoader.readSpecVersions(AppModel.getInstance()); // 仕様バージョンを読み込み
			// mIsNewServer, fixed at construction, chooses between the direct device lookup and
			// the older sequence of bill, timezone and device-info registration.
			if (mIsNewServer) {
				AppModel.getInstance().getSmartLinkApi().fetchDeviceInfo(session.serialNumber, AppModel.getInstance().getAppSecret(), new GetDeviceInfoListener());
			} else {
				try {
					//電力量
					JSONObject obj = new JSONObject();
					obj.put("kind", 1);
					obj.put("base", 0);
					JSONArray array = new JSONArray();
					// Each of the 24 hourly entries gets the same per-country value, so "SG" gives
					// 24 copies of 0.25. Unlisted codes fall to the default with ID's value, and
					// outside a global build no entries are added, so "hour" is sent empty.
					for (int i = 0; i < 24; i++) {
						if (AppUtils.isGlobalBuild()) {
							switch (session.countryCode) {
							case "SG": // シンガポール
								array.put(0.25);
								break;
							case "TH": // タイ
							case "US": // アメリカ
							case "CA": // カナダ
								array.put(3.96);
								break;
							case "MY": // マレーシア
								array.put(0.218);
								break;
							case "VN": // ベトナム
								array.put(1721.00);
								break;
							case "PH": // フィリピン
								array.put(9.83);
								break;
							case "TW": // 台湾
								array.put(2.89);
								break;
							case "IN": // インド
								array.put(3.00);
								break;
							case "BD": // バングラデシュ
								array.put(10.0);
								break;
							case "EG": // エジプト
								array.put(1.0);
								break;
							case "ID": // インドネシア
							default:
								array.put(1467.00);
							}
						}
					}
					obj.put("hour", array);				
					api.registerBillSetting(session.serialNumber, AppModel.getInstance().getAppSecret(), obj, new RegisterElectricityUnitListener(), true);
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON failure while building the body is reported under the pairing target
					// with status -1.
					callback.onSetupError("setting/pairing/", -1, ResultCodes.ERROR_GENERAL);
				}
			}
		}

	}

	/**
	 * Logs and returns when mTermList is null or empty; otherwise it prepares and registers only
	 * the first terminal entry.
	 */
	private void initTerminalInfo() throws JSONException {
		if (mTermList == null) {
			if( DebugLog.warnEnabled )
			{
				DebugLog.logError( TerminalRegistrar.class, "Failed initTerminalInfo. mTermList is null" );
			}
			return;
		} else if( mTermList.size() <= 0 ) {
			if( DebugLog.warnEnabled )
			{
				DebugLog.logError( TerminalRegistrar.class, "Failed initTerminalInfo. mTermList's size is 0" );
			}
			return;
		}
		TerminalInfo term = mTermList.get(0);
		term.pruneUnmatched();

		// The box is enabled for session.serialNumber and both device kinds are disabled for
		// session.productCode, so productCode must already be set by GetDeviceInfoListener.
		term.setBoxEnabled(true, session.serialNumber);
		term.setKindOneDeviceEnabled(false, session.productCode);
		term.setKindTwoDeviceEnabled(false, session.productCode);

		JSONObject ntfSettings = new JSONObject();
		JSONArray ntfStatus = new JSONArray();

		JSONObject termJson = term.toJson();
		// getJSONObject and getJSONArray throw JSONException when a key is missing; it propagates
		// to GetTerminalInfoListener, which reports ERROR_GENERAL.
		ntfSettings = termJson.getJSONObject("notifySettingUpdate");
		ntfStatus = termJson.getJSONArray("notifyStatusChange");
		AppModel.getInstance().getSmartLinkApi().registerTerminal(
				AppModel.getInstance().getAppSecret(), 
				term.getName(), 
				term.getOs(), 
				term.getOsVersion(), 
				term.getPushId(),
				ntfSettings, 
				ntfStatus, 
				new RegisterTerminalListener(), 
				true);
	}
	
	public void updateTerminal() {
		api.requestPairing(session.serialNumber, false, AppModel.getInstance().getAppSecret(), new PairingCompleteListener());
	}
	
	public void setTerminalName(DeviceLink.DeviceInfo deviceInfo) {
		int len;
		// cloudKey is read as a zero-terminated byte string, and the scan stops at the first zero
		// byte or at the end of the array. For the bytes 'A','B',0,'C', len is 2 and boxId is
		// "AB".
		for (len = 0; len < deviceInfo.cloudKey.length; len++) {
			if (deviceInfo.cloudKey[len] == 0) {
				break;
			}
		}
		String boxId = new String(deviceInfo.cloudKey, 0, len, Charset.forName("US-ASCII"));
		session.serialNumber.setBoxId(boxId);
		// Apart from setting the box id first, this starts the same pairing as updateTerminal.
		api.requestPairing(session.serialNumber, false, AppModel.getInstance().getAppSecret(), new PairingCompleteListener());
	}

}
