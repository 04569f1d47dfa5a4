/*
 * Handles taps on the two action buttons of a notification. A transition command restarts the app
 * at SplashActivity with the target screen key and the notification data as extras. The ctrl,
 * set_mild, event and nop commands each build a ButtonInfo recording which button was pressed and
 * pass it to a NotificationCommandExecutor, with this receiver as the callback. After either path
 * the notification is cancelled and the system dialogs are closed.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.activity.SplashActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton.NotificationParams;

import org.json.JSONObject;

/**
 * 通知内アクション受信.
 */
public class NotificationReceiver extends BroadcastReceiver implements
		ApplianceApi.ResponseCallback {

	@Override
	public void onError(String node, int code, String uri) {
		// Executor results are only logged; the receiver does nothing further on success or
		// failure.
		DebugLog.logError(this.getClass(), "executeCommand error");
	}

	@Override
	public void onSuccess(String node, JSONObject contents) {
		DebugLog.logDebug(this.getClass(), "executeCommand complete");
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Other broadcasts return here, so the notification is left in place.
		if (!"NOTIFICATION_AIR_ACTION_BUTTON1".equals(action)
				&& !"NOTIFICATION_AIR_ACTION_BUTTON2"
						.equals(action)) {
			return;
		}

		handleButtonIntent(context, intent);

	}

	private void handleButtonIntent(final Context context, final Intent intent) {

		final String command = intent.getStringExtra("NOTIFICATION_BUTTON_COMMAND");
		final NotificationParams prms = (NotificationParams) intent
				.getParcelableExtra("NOTIFICATION_BUTTON_PARAM");
		// Defaults to 0 when absent, the same value NotificationMessage uses for no appliance.
		final int applianceId = intent.getIntExtra("extra_applianceid_from_notif", 0);
		// Passed to the executor as eventType, so the message log is posted only when this extra
		// is 1.
		final int log = intent.getIntExtra("NOTIFICATION_BUTTON_LOG", 0);
		final String messageType = intent.getStringExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE");
		final String selArea = intent.getStringExtra("NOTIFICATION_BUTTON_MESSAGE_SELECTED");

		if (NotificationCommandExecutor.isTransitionCommand(command)) {
			final String activityId = NotificationCommandExecutor
					.getActivityExtraKey(command, prms);

			final Intent activityIntent = new Intent(context, SplashActivity.class);
			// SINGLE_TOP with CLEAR_TOP reuses an existing SplashActivity and removes the
			// activities above it.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent
					.putExtra("extra_launch_from_notif", true);
			activityIntent
					.putExtra("extra_to_activity_from_notif", activityId);
			// prms is Parcelable, so it can travel as an extra; it is null when the incoming
			// intent had none.
			activityIntent.putExtra("extra_notification_params", prms);
			activityIntent.putExtra("extra_applianceid_from_notif", applianceId);
			activityIntent.putExtra("extra_notification_log", log);
			activityIntent.putExtra("extra_notification_type", messageType);
			activityIntent.putExtra("extra_notification_selected_area", selArea);
			// Needed because a receiver's context is not an activity and cannot start one without
			// a new task.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);

		} else {
			if(NotificationCommandExecutor.isCtrlCommand(command)){
				final String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");

				NotificationButton.ButtonInfo buttonInfo = new NotificationButton.ButtonInfo();
				buttonInfo.setMessageType(messageType);

				// Any action other than BUTTON1 reaching this point is BUTTON2, because onReceive
				// filtered out the rest.
				if("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())){
					buttonInfo.setSelected("button1");
				}else{
					buttonInfo.setSelected("button2");
				}

				final NotificationCommandExecutor executor = new NotificationCommandExecutor(context, command, applianceId, boxId,prms, log, buttonInfo,this);
				// ctrl sends a device command only after the appliance list has been refreshed.
				executor.executeFcmControl();
			}else if(NotificationCommandExecutor.isSetMildCommand(command)){
				final String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");

				NotificationButton.ButtonInfo buttonInfo = new NotificationButton.ButtonInfo();
				buttonInfo.setMessageType(messageType);

				if("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())){
					buttonInfo.setSelected("button1");
				}else{
					buttonInfo.setSelected("button2");
				}

				final NotificationCommandExecutor executor = new NotificationCommandExecutor(context, command, applianceId, boxId,prms, log, buttonInfo,this);
				// set_mild sends feedback chosen by the param mode, then the log.
				executor.executeSendLoose();
			}else if(NotificationCommandExecutor.isEventCommand(command)){
				final String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");
				NotificationButton.ButtonInfo buttonInfo = new NotificationButton.ButtonInfo();
				buttonInfo.setMessageType(messageType);

				if("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())){
					buttonInfo.setSelected("button1");
				}else{
					buttonInfo.setSelected("button2");
				}

				final NotificationCommandExecutor executor = new NotificationCommandExecutor(context, command, applianceId, boxId,prms, log, buttonInfo,this);
				executor.executeSendEvent();
			}else if(command.equals("nop")){
				final String boxId = intent.getStringExtra("NOTIFICATION_BOX_ID");
				NotificationButton.ButtonInfo buttonInfo = new NotificationButton.ButtonInfo();
				buttonInfo.setMessageType(messageType);
				if("NOTIFICATION_AIR_ACTION_BUTTON1".equals(intent.getAction())){
					buttonInfo.setSelected("button1");
				}else{
					buttonInfo.setSelected("button2");
				}

				final NotificationCommandExecutor executor = new NotificationCommandExecutor(context, command, applianceId, boxId,prms, log, buttonInfo,this);
				executor.executeControl();
			}
		}

		// Runs for every command right after the executor call returns, without waiting for any
		// server response.
		final int notificationId = intent.getIntExtra(
				"NOTIFICATION_NOTIFICATION_ID", 0);
		final String tag = intent.getStringExtra("NOTIFICATION_NOTIFICATION_TAG");
		final NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling needs the same tag and id the notification was posted with; a null tag
		// matches a notification posted without one.
		mgr.cancel(tag, notificationId);
		// Closes the notification shade so the user sees the opened screen or the result.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}
}
