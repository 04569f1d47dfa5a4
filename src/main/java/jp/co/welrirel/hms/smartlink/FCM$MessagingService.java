/*
 * Receives Firebase Cloud Messaging messages, logs the sender, data and notification parts when
 * tracing is on, and passes only the data payload, wrapped in a NotificationMessage, to
 * AppModel.launchFromNotification. New tokens are stored through FCM$InstanceIDService.storeToken,
 * so both token paths write the same preference.
 */
package jp.co.welrirel.hms.smartlink;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.welrirel.hms.smartlink.notification.NotificationMessage;

/**
 * メッセージングサービス
 */
public class FCM$MessagingService extends FirebaseMessagingService {

    /**
     * 通知表示
     *
     * @param message メッセージ
     */
    private void showNotification(RemoteMessage message) {
        // get the payload
        NotificationMessage notification = new NotificationMessage(message.getData());
        if (DebugLog.traceEnabled) {DebugLog.logDebug(this.getClass(), "handle FCM notification.");}
        if (DebugLog.traceEnabled) {DebugLog.logDebug(this.getClass(), "notification:" + notification);}
        // The app model decides what to show or launch; this service only builds the message from
        // the data map.
        AppModel.getInstance().launchFromNotification(notification);
    }

    @Override
    public void onNewToken(String token) {
        // Shares the save with the instance ID service, so whichever callback the library uses
        // ends up in the same "gcm_id" entry.
        FCM$InstanceIDService.storeToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (DebugLog.traceEnabled) {DebugLog.logDebug(getClass(), "onMessageReceived from: " + from);}
        if (DebugLog.traceEnabled) {DebugLog.logDebug(getClass(), "onMessageReceived data: " + (data.size() == 0 ? "no data" : data.toString()));}
        if (DebugLog.traceEnabled) {DebugLog.logDebug(getClass(), "onMessageReceived notification: " + (notification == null ? "no notification" : "title = " + notification.getTitle() + " body = " + notification.getBody()));}

        // Check if message contains a data payload.
        String msg = data.containsKey("message") ? data.get("message") : "";
        String category = data.containsKey("category") ? data.get("category") : "";

        // Every received message reaches showNotification, whether or not it has a data payload or
        // a notification part; the notification part is only logged above.
        showNotification(remoteMessage);
    }

}
