/*
 * Carries out the command of a pressed notification button for one appliance and reports server
 * responses to the caller's ResponseCallback. Most execute methods first check auto-login. For
 * ctrl, the house box list is fetched and AppModel's appliance lists are rebuilt before a raw
 * device command goes through DeviceController; feedback and set_mild commands send a control
 * request to the server, and transitions open a screen. Each of these paths that completes ends in
 * sendDeviceEvent, which posts a message log only when eventType is 1. Requests depend on the
 * AppModel singleton and its current account.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.ParcelablePair;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.BoxInfo;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton.ButtonInfo;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton.NotificationParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ内アクション実行クラス.
 */
public class NotificationCommandExecutor implements ApplianceApi.ResponseCallback {
	private Context context;
	private String command;
	private int applianceId;
	private String boxId;

	private NotificationParams params;
	/**
	 * Receives the notification's log value; sendDeviceEvent posts the message log only when it is
	 * 1.
	 */
	private int eventType;
	private ButtonInfo buttonInfo;

	/**
	 * The caller's callback; it gets every error but only appevents successes, see onError and
	 * onSuccess.
	 */
	private ApplianceApi.ResponseCallback listener;

	private AppModel appModel;

	public NotificationCommandExecutor(final Context context,
									   final String command, final int applianceId, final String boxId,
									   final NotificationParams prms, final int eventType, final ButtonInfo buttonInfo,
									   final ApplianceApi.ResponseCallback listener) {

		this.context = context;
		this.command = command;
		this.applianceId = applianceId;
		this.boxId = boxId;
		this.params = prms;
		this.eventType = eventType;
		this.buttonInfo = buttonInfo;
		this.listener = listener;

		// If no account is current, the saved one and its details are loaded here, because
		// sendCommandWithParams and sendDeviceEvent call getCurrentAccount without a null check.
		appModel = AppModel.getInstance();
		if (appModel.getCurrentAccount() == null) {
			appModel.loadCurrentAccount();
			appModel.loadAccountDetails(appModel.getCurrentAccount());
		}
	}

	/**
	 * 画面遷移の場合エクストラで渡すキーを返す
	 *
	 * @param command
	 * @param prms
	 * @return
	 */
	public static String getActivityExtraKey(final String command,
											 final NotificationParams prms) {
		// Unknown commands return an empty key; a null command throws NullPointerException because
		// equals is called on it.
		String activityId = "";
		if (command.equals("trans_timer")) {
			activityId = "extra_to_activity_timer";
		} else if (command.equals("trans_graph")) {
			activityId = "extra_to_activity_graph";
			if (prms != null) {
				// A graph transition whose view param is EL_PRICE opens the electricity screen
				// instead, giving the same key as trans_electricity.
				if( "EL_PRICE".equals( prms.getValue("view") ) ) {
					activityId = "extra_to_activity_electricity";
				}
			}
		} else if (command.equals("trans_airclnr")) {
			activityId = "extra_to_activity_aircleaner";
		} else if (command.equals("trans_consume")) {
			activityId = "extra_to_activity_consume";
		} else if (command.equals("trans_home")) {
			activityId = "extra_to_activity_home";
		} else if (command.equals("trans_msg")) {
			activityId = "extra_to_activity_notification_list";
		} else if (command.equals("trans_aircon")) {
			activityId = "extra_to_activity_aircon";
		} else if (command.equals("trans_aircon_filter")) {
			activityId = "extra_to_activity_maintenance";
		} else if (command.equals("trans_enquete")) {
			activityId = "extra_to_activity_enquete_webview";
		} else if (command.equals("trans_electricity")) {
			activityId = "extra_to_activity_electricity";
		}
		return activityId;
	}

	public static boolean isCtrlCommand(final String command){
		if("ctrl".equals(command)){
			return true;
		}
		return false;
	}

	public static boolean isEventCommand(final String command){

		if("event".equals(command)){
			return true;
		}
		return false;
	}

	public static boolean isSetMildCommand(final String command){

		if("set_mild".equals(command)){
			return true;
		}
		return false;
	}

	/**
	 * 画面遷移を実行するコマンドかどうか
	 *
	 * @param command
	 * @return
	 */
	public static boolean isTransitionCommand(final String command) {
		// Accepts the same ten commands that getActivityExtraKey maps, so a true result always
		// yields a non-empty key.
		boolean result = false;
		if ("trans_timer".equals(command)) {
			result = true;
		} else if ("trans_graph".equals(command)) {
			result = true;
		} else if ("trans_airclnr".equals(command)) {
			result = true;
		} else if ("trans_consume".equals(command)) {
			result = true;
		} else if ("trans_home".equals(command)) {
			result = true;
		} else if ("trans_aircon".equals(command)) {
			result = true;
		} else if ("trans_msg".equals(command)) {
			result = true;
		} else if ("trans_electricity".equals(command)) {
			result = true;
		} else if ("trans_aircon_filter".equals(command)) {
			result = true;
		} else if ("trans_enquete".equals(command)) {
			result = true;
		}
		return result;
	}

	/* 家の機器一覧を受け取り、一覧作成後に制御を実行する */
	private class BoxInfoListener implements ApiBase.ApiCallback {

		@Override
		public void onSuccess(final String node, final JSONObject contents) {
			// The device command is sent only after the box list is in AppModel, because
			// sendApplianceControl looks the box up there; a result of -1 ends the flow with no
			// callback to listener.
			final int result = createApplianceList(contents);
			if (result == 0) {
				run();
			}
		}

		@Override
		public void onError(String node, int code, String uri) {
			// Reported under the node name setting/boxInfo whatever node was given.
			listener.onError("setting/boxInfo", code, uri);
		}
	}

	/**
	 * Device controller results are only logged; none of them reach listener, so the caller never
	 * hears whether the raw command failed.
	 */
	private class NotificationControlListener implements
			DeviceController.DeviceListener {

		@Override
		public void onCommandError(final int result, final String error) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationControlListener.class,
						String.format("NotificationApplianceControlListener:notifyError"));
			}
		}

		@Override
		public void onRequestError(final int errorCode, final String message) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationControlListener.class,
						String.format("NotificationApplianceControlListener:onError"));
			}
		}

		@Override
		public void onAirConWarning() {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationControlListener.class,
						String.format("NotificationApplianceControlListener:showErrorInfoDialog"));
			}
		}

		@Override
		public void onPropertyUpdated(boolean result) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationControlListener.class,
						String.format("NotificationApplianceControlListener:onComplete"));
			}
		}
	}

	private void sendEffectCommand() {
		// params must be non-null; a missing mode gives null and the string switch throws
		// NullPointerException, while an unrecognised mode sends nothing.
		final String mode = params.getValue("mode");

		CommandBuilder command = null;
		switch (mode) {
		case "EFFECT_POWERFUL":
			command = new CommandBuilder(9, null, false, null);
			sendApplianceControl(command);
			return;
		case "EFFECT_STRONG":
			command = new CommandBuilder(10, null, false, null);
			sendApplianceControl(command);
			return;
		case "DOG_POWERFUL":
			command = new CommandBuilder(11, null, false, null);
			sendApplianceControl(command);
			return;
		case "CAT_POWERFUL":
			command = new CommandBuilder(12, null, false, null);
			sendApplianceControl(command);
			return;
		case "HUMID_ON":
			command = new CommandBuilder(4, "00", false, null);
			sendApplianceControl(command);
			return;
		case "HUMID_OFF":
			command = new CommandBuilder(5, "00", false, null);
			sendApplianceControl(command);
			return;
		}

	}

	private void sendCommand(final String command) {
		sendCommandWithParams(command, null);
	}

	private void sendCommandWithParams(final String command, final JSONObject prms) {
		// The terminal id is stored per user id, and the request targets a one-element appliance
		// list with this executor as the response callback.
		final int terminalId = PreferenceStore.getTerminalId(context,
				appModel.getCurrentAccount().getUserId());
		final List<Integer> applianceIds = new ArrayList<>();
		applianceIds.add(applianceId);
		appModel.getApplianceApi().sendControlRequest(
				appModel.getCurrentAccount().getTerminalAppId(),
				String.valueOf(terminalId), this, command, applianceIds, prms);
	}

	private int createApplianceList(final JSONObject contents) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(NotificationCommandExecutor.class,
					"==createApplianceList==");
		}

		// Get account
		final AccountInfo account = appModel.getCurrentAccount();
		// -1 means no appliance list was built: no account, a box list that cannot be parsed, or
		// zero boxes.
		if (account == null) {
			if (DebugLog.infoEnabled) {
				DebugLog.logWarning(NotificationCommandExecutor.class,
						"createApplianceList  AccountInfo is null!");
			}
			return -1;
		}
		final String userId = account.getLoginId();

		// Create appliance list
		ArrayList<BoxInfo> boxInfos = null;
		try {
			boxInfos = SmartLinkApi.parseBoxList(contents);
		} catch (final JSONException e) {
			e.printStackTrace();
			return -1;
		}

		final ArrayList<ParcelablePair> pairs = new ArrayList<>();
		final int num = boxInfos.size();
		if ( num == 0 ) {
			return -1;
		}

		for (int i = 0; i < num; i++) {
			final BoxInfo box = boxInfos.get(i);
			final ParcelablePair pair = new ParcelablePair();
			pair.setValue( box.box.getBoxId() );
			pair.setLabel( userId );
			pairs.add(pair);
		}
		if ( num != 0 ) {
			// Appliance List, Boxを保持
			appModel.replaceApplianceInfoList(boxInfos);
			// Converts the boxes into ApplianceInfo entries and replaces AppModel's appliance
			// list, which sendApplianceControl then searches by box id.
			final ArrayList<ApplianceInfo> infos11 = ApplianceListActivity.toApplianceList(
					context, boxInfos, null);
			appModel.replaceApplianceList(infos11);
		}
		return 0;
	}

	private JSONObject buildTimerJson(){
		// Returns null when params has no timer_id or the put fails, so the feedback request then
		// goes out with null parameters.
		JSONObject timerJson = null;
		final String timer_id = params.getValue("timer_id");
		if (timer_id != null) {
			timerJson = new JSONObject();
			try {
				timerJson.put("timer_id", timer_id);
			} catch (final JSONException e) {
				timerJson = null;
			}
		}
		return timerJson;
	}
	/**
	 * フィードバック送信
	 */
	private void sendFeedbackCommand() {
		final String mode = params.getValue("mode");
		// Maps the mode to a server command name; for example MILD_SHORT sends shorten_mildening
		// with no parameters. As in sendEffectCommand, a null mode throws and an unknown one sends
		// nothing.
		switch (mode) {
		case "SLEEP_FEEDBACK": {
			final JSONObject prm = buildTimerJson();
			sendCommandWithParams("sleep_feedback", prm);
			return;
		}
		case "WAKEUP_FEEDBACK": {
			final JSONObject prm = buildTimerJson();
			sendCommandWithParams("wakeup_feedback", prm);
			return;
		}
		case "HUMID_OFF_MIDDLE":
			sendCommand("goouton");
			return;
		case "MILD_SHORT":
			sendCommand("shorten_mildening");
			return;
		case "MILD_RESET":
			sendCommand("reset_mildening");
			return;
		}
	}

	private void sendDeviceEvent(){
		// eventType が 1 のときだけメッセージログを送信する
		if( eventType == 1 ){
			// buttonInfo must be non-null whenever eventType is 1, since its JSON becomes the log
			// body.
			final int terminalId = PreferenceStore.getTerminalId(context, appModel.getCurrentAccount().getUserId());

			appModel.getApplianceApi().postMessageLog(
					appModel.getCurrentAccount().getTerminalAppId(),
					String.valueOf(terminalId),
					Integer.toString(applianceId),
					buttonInfo.toJson(),
					this);
		}
	}

	@Override
	public void onError(final String node, final int code,
						 final String message) {
		if (DebugLog.warnEnabled) {
			DebugLog.logError(NotificationCommandExecutor.class,
					String.format("%d:%s", code, message));
		}
		// Every node falls through to the same path, so all errors, including box list failures,
		// go to listener.
		switch (node) {
		case "setting/boxInfo":
		case "message_log":
		case "appevents":
		default:
			break;
		}
		listener.onError(node, code, message);
	}

	@Override
	public void onSuccess(final String node, final JSONObject contents) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(NotificationCommandExecutor.class,
					String.format("OnComplete"));
		}

		// Only appevents successes are forwarded; successes for any other node are dropped.
		switch (node) {
		case "appevents":
			listener.onSuccess(node, contents);
			break;
		default:
			break;
		}
	}

	/**
	 * Called from BoxInfoListener once the appliance list exists; sends the effect command first
	 * and then the log.
	 */
	public void run() {
		sendEffectCommand();
		sendDeviceEvent();
	}

	public void executeFcmControl(){
		if (!PreferenceStore.isAutoLogin(context)) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationCommandExecutor.class,"executeControlFromFCM : 未ログイン　終了");
			}
			return;
		}

		// Clearing first means a failed box fetch leaves AppModel with empty appliance lists.
		appModel.clearApplianceInfoList();
		appModel.clearApplianceList();
		AppModel.getInstance().getSmartLinkApi().fetchBoxList(AppModel.getInstance().getAppSecret(), "house", new BoxInfoListener());
	}

	/**
	 * The receiver uses this for nop buttons: nothing is sent to the device, only the message log.
	 */
	public void executeControl() {
		if (!PreferenceStore.isAutoLogin(context)) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationCommandExecutor.class,
						"executeControl : 未ログイン　終了");
			}
			return;
		}

		// Post Log
		sendDeviceEvent();
	}

	public void executeSendEvent(){

		// Loginチェック
		if (!PreferenceStore.isAutoLogin(context)) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationCommandExecutor.class,
						"executeSendEvent : 未ログイン　終了");
			}
			return;
		}

		// Send Notification Feedback
		sendFeedbackCommand();

		// Post Log
		sendDeviceEvent();
	}

	/**
	 * Same steps as executeSendEvent; the receiver uses it for set_mild buttons.
	 */
	public void executeSendLoose(){

		if (!PreferenceStore.isAutoLogin(context)) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(NotificationCommandExecutor.class,"executeSendLoose : 未ログイン　終了");
			}
			return;
		}

		// Send Notification Feedback
		sendFeedbackCommand();

		// Post Log
		sendDeviceEvent();
	}


	/**
	 * Has no login check; navigation goes through the appliance list with the screen key from
	 * getActivityExtraKey, and the log is posted afterwards.
	 */
	public void openActivity(final Activity currentActiv) {
		final String id = NotificationCommandExecutor.getActivityExtraKey(
				command, params);
			ActivityNavigator.getInstance().toApplianceListFromNotification(
					currentActiv, applianceId, id, params, 0, null);
			sendDeviceEvent(); // 画面遷移ボタンの場合、ポストログを行う
	}

	public void sendApplianceControl(final CommandBuilder command) {
		ApplianceInfo applianceInfo = null;
		final ArrayList<ApplianceInfo> list = appModel.getApplianceList();
		for (int i = 0; i < list.size(); i++) {
			final ApplianceInfo appInfo = list.get(i);
			// The first appliance whose box id matches is used; if none matches, no command is
			// sent and nothing is reported.
			if (appInfo.serialNumber.getBoxId().equals(this.boxId)) {
				applianceInfo = list.get(i);
				break;
			}
		}
		if (applianceInfo != null) {
			final DeviceController applianceControl = new DeviceController(
					new NotificationControlListener(), true);
			// The new controller is stored on the shared ApplianceInfo, replacing any earlier one,
			// before settings are applied and the command is sent.
			applianceInfo.controller = applianceControl;
			applianceControl.setDeviceSettings(applianceInfo);
			applianceControl.sendRawCommand(command);
		}
	}
}
