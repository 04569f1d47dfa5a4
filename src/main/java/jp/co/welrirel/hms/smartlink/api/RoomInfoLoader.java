/*
 * Loads the current status of the appliances for a list of rooms, one appliance at a time, through
 * a single shared instance. loadRooms builds RoomEntry objects and requests the box list; the
 * success reply, posted to the handler, becomes an appliance list that is matched to entries
 * before loadNextRoom starts. Each device status reply updates the pending entry and triggers the
 * next request until no entry remains in STATE_APPLIANCE_LOADED, when onLoaded receives all
 * entries. The loading flag rejects a second run until onLoaded or onError has been delivered.
 */
package jp.co.welrirel.hms.smartlink.api;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ParcelablePair;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfoLoader implements ApiBase.ApiCallback {
	protected DeviceApi deviceManager;

	/**
	 * Either method ends a run; the loader then clears its reference and the loading flag.
	 */
	public interface Callback {
		void onError(String errorCode);

		void onLoaded(ArrayList<RoomEntry> roomItems);
	}

	private Callback callback = null;
	private ArrayList<ApplianceInfo> appliances = null;
	private ArrayList<RoomEntry> roomItems = null;
	private boolean loading = false;
	/**
	 * Entry whose device status request is in flight; cleared before the next entry is chosen.
	 */
	private RoomEntry pendingItem = null;
	private Handler handler = null;
	private String applianceCode;
	private boolean selectAppliance = false;
	
	private static RoomInfoLoader instance;

	/**
	 * Clears the callback and loading flag after notifying, so later replies for this run reach no
	 * callback and a new run may start.
	 */
	private void notifyError(String errorCode) {
		if (callback != null)
			callback.onError(errorCode);
		callback = null;
		loading = false;
	}

	/**
	 * Lazily creates the single instance; the constructor's Handler binds to the looper of the
	 * thread making the first call, and later result processing is posted there.
	 */
	public static synchronized RoomInfoLoader getInstance() {
		if (instance == null) {
			instance = new RoomInfoLoader();
		}
		return instance;
	}

	private RoomInfoLoader() {
		handler = new Handler();
		deviceManager = AppModel.getInstance().getDeviceApi();
	}

	/**
	 * One entry per requested code in the same order, duplicates included, each starting in
	 * STATE_UNINIT.
	 */
	private void buildRoomItems(List<Integer> codes) {
		roomItems = new ArrayList<RoomEntry>();
		for (int i = 0; i < codes.size(); i++) {
			RoomEntry item = new RoomEntry(codes.get(i));
			roomItems.add(item);
		}
	}

	private void requestBoxInfo() {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(RoomInfoLoader.class, "==getBoxInfo==");
		// The loader passes itself as the ApiCallback, so the reply arrives in onSuccess or
		// onError under "setting/boxInfo".
		AppModel.getInstance().getSmartLinkApi()
				.fetchBoxList(AppModel.getInstance().getAppSecret(), "terminal",
						this);
	}

	/**
	 * 取得した機器情報(JSONObject)をArrayListに変換
	 */
	private void onBoxInfoLoaded(JSONObject obj) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(RoomInfoLoader.class, "==boxInfoLoaded==");

		// Without a current account, or on a parse failure, appliances stays null from loadRooms
		// and the posted runnable reports NO_APPLIANCE.
		AccountInfo account = AppModel.getInstance().getCurrentAccount();
		if (account == null) {
			if (DebugLog.infoEnabled)
				DebugLog.logWarning(RoomInfoLoader.class,
						"boxInfoLoaded  AccountInfo is null!");
			return;
		}
		String loginId = account.getLoginId();

		ArrayList<BoxInfo> list = null;

		try {
			list = SmartLinkApi.parseBoxList(obj);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ArrayList<ParcelablePair> boxList = new ArrayList<ParcelablePair>();

		int listSize = list.size();
		for (int j = 0; j < listSize; j++) {
			ParcelablePair tmppair = new ParcelablePair();
			tmppair.setValue(list.get(j).box.getBoxId());
			tmppair.setLabel(loginId);
			boxList.add(tmppair);
		}

		appliances = ApplianceListActivity
				.toApplianceList(AppModel.getInstance().getApplicationContext(), list, null);

	}

	private void requestDeviceStatus(ApplianceInfo info) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(RoomInfoLoader.class, "==getDeviceStatus==");

		// A null appliance counts as a failed status so the loop continues.
		if (info == null) {
			skipCurrentRoom();
			return;
		}
		deviceManager.fetchDeviceStatus(info.serialNumber,
				AppModel.getInstance().getAppSecret(), info.groupCode,
				info.objectCode, this);
	}

	/**
	 * 機器の状態取得完了
	 */
	private void onDeviceStatusLoaded(JSONObject obj) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(RoomInfoLoader.class, "==deviceStatusLoaded==");

		DeviceApi.DeviceStatus status;
		try {
			status = deviceManager.createDeviceStatus();
			status.readJson(obj.getJSONObject("deviceStatus"));

			applyDeviceStatus(status.properties);
		} catch (JSONException e) {
			e.printStackTrace();
			skipCurrentRoom();
		}
	}

	/**
	 * The entry leaves STATE_APPLIANCE_LOADED here, so loadNextRoom never picks it again; this
	 * keeps the loop finite.
	 */
	private void skipCurrentRoom() {
		if (pendingItem != null) {
			pendingItem.setState(RoomEntry.STATE_STATUS_FAILED);
		}
		pendingItem = null;
		loadNextRoom();
	}

	/**
	 * 取得した機器状態をRoomEntryに適用
	 */
	private void applyDeviceStatus(HashMap<String, DeviceApi.EchonetProperty> status) {
		if (pendingItem != null) {
			pendingItem.setStatus(status);
		}
		pendingItem = null;
		loadNextRoom();
	}

	/**
	 * 次の部屋の機器状態を取得する。残りが無ければコールバックに通知
	 */
	private void loadNextRoom() {
		// Takes the first entry still in STATE_APPLIANCE_LOADED; with three entries where the
		// second is invalid, the first and third are queried in turn, then onLoaded receives all
		// three.
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(RoomInfoLoader.class, "==getRoomInfo==");
		RoomEntry item = null;
		for (int s = 0; s < roomItems.size(); s++) {
			RoomEntry ri = roomItems.get(s);
			if (ri.getState() == RoomEntry.STATE_APPLIANCE_LOADED) {
				item = ri;
				break;
			}
		}

		if (item == null) {
			if (callback != null) {
				callback.onLoaded(roomItems);
			}
			callback = null;
			loading = false;
		} else {
			pendingItem = item;
			requestDeviceStatus(item.getAppliance());
		}
	}

	private void assignAppliances() {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(RoomInfoLoader.class, "==setAppliance==");

		// Matches by productCode; when several appliances share a code, every entry with that code
		// gets the first such appliance.
		for (int i = 0; i < roomItems.size(); i++) {
			RoomEntry item = roomItems.get(i);
			ApplianceInfo info = findAppliance(item.getApplianceId());
			item.setAppliance(info);
		}
	}

	private void selectApplianceById(String id) {
		if (appliances == null)
			return;

		for (int i = 0; i < appliances.size(); i++) {
			ApplianceInfo info = appliances.get(i);
			if (info.serialNumber.equals(id)) {
				// Only the first entry is filled, with the appliance whose serialNumber equals the
				// id; other entries stay in STATE_UNINIT and are never queried, and with no match
				// onLoaded receives entries that are all uninitialised.
				RoomEntry item = roomItems.get(0);
				item.setAppliance(info);
				return;
			}
		}

	}

	private ApplianceInfo findAppliance(int applianceId) {
		if (appliances == null)
			return null;
		for (int i = 0; i < appliances.size(); i++) {
			ApplianceInfo info = appliances.get(i);
			if (info.productCode == applianceId) {
				return info;
			}
		}
		return null;
	}

	@Override
	public void onError(String api, int errCode, String code) {
		if (api.compareTo("setting/boxInfo") == 0) {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RoomInfoLoader.class,
						"機器情報一覧取得エラー code:" + code);
			notifyError(code);
		} else if (api.compareTo("control/deviceStatus") == 0) {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RoomInfoLoader.class, "機器状態取得エラー code:"
						+ code);
			// Status errors are not posted to the handler; the entry is skipped on the thread that
			// delivered the error.
			skipCurrentRoom();
		}

	}

	@Override
	public void onSuccess(String api, final JSONObject obj) {
		if (api.compareTo("setting/boxInfo") == 0) {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RoomInfoLoader.class, "機器情報一覧取得完了");

			// Posted to the handler so the entries and loader fields are changed on the handler's
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					onBoxInfoLoaded(obj);

					if (appliances == null || appliances.size() == 0) {
						notifyError(ResultCodes.NO_APPLIANCE);
					} else {
						// When set, serial-number matching for the first entry replaces
						// productCode matching for all entries.
						if (selectAppliance) {
							selectApplianceById(applianceCode);
						} else {
							assignAppliances();
						}

						loadNextRoom();
					}
				}
			});

		} else if (api.compareTo("control/deviceStatus") == 0) {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RoomInfoLoader.class, "機器状態取得完了");

			handler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceStatusLoaded(obj);
				}
			});
		}

	}

	/**
	 * A null callback is ignored; an empty list or a run already in progress is rejected through
	 * cb without touching the current run's state.
	 */
	public void loadRooms(List<Integer> roomCodes, Callback cb) {
		if (cb == null)
			return;

		if (roomCodes.size() == 0) {
			cb.onError(ResultCodes.EMPTY_ROOM_LIST);
			return;
		}

		if (loading) {
			cb.onError(ResultCodes.ALREADY_LOADING);
			return;
		}

		callback = cb;

		loading = true;
		// Reset so that a list from an earlier run cannot pass the check in onSuccess when the new
		// reply fails to parse.
		appliances = null;

		buildRoomItems(roomCodes);
		requestBoxInfo();
	}

}
