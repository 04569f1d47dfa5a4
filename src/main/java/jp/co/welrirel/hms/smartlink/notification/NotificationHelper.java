/*
 * Registers the app's notification channels and posts NotificationMessage objects as expandable
 * notifications with up to two action buttons. The constructor creates the channels on Android O
 * and later. showNotification builds the notification, attaches broadcast intents for the buttons
 * that target NotificationReceiver, and sets the timestamp from the message's last update. It
 * posts under a tag made from the appliance id and an id made from the category. As a result, a
 * newer message for the same appliance and category replaces the one already shown.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * 通知表示をサポートするヘルパー。
 */
public class NotificationHelper {
    /**
     * Every notification posted by showNotification uses this channel.
     */
    private static final String NOTIFICATION_AIR_CHANNEL_DEFAULT = "CocoroAir";
    /**
     * This class only creates the location channel and never posts to it.
     */
    private static final String NOTIFICATION_AIR_CHANNEL_LOCATION = "CocoroAirLocation";

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.app_name);
	        // Recreating a channel with an existing id does not duplicate it or reset its
	        // importance, so it is safe to construct this helper repeatedly.
	        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_AIR_CHANNEL_DEFAULT, channelName, NotificationManager.IMPORTANCE_HIGH));
	        // The low-importance, badge-free location channel is registered only when AppUtils
	        // reports a global build or a warm model.
	        if (AppUtils.isGlobalBuild() || AppUtils.isWarmModel()) {
		        channelName = context.getString(R.string.app_name) + " for Location";
		        NotificationChannel c = new NotificationChannel(NOTIFICATION_AIR_CHANNEL_LOCATION, channelName, NotificationManager.IMPORTANCE_LOW);
		        c.setShowBadge(false);
		        manager.createNotificationChannel(c);
	        }
        }
    }

    public void showNotification(PendingIntent intent, NotificationMessage data) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String title = data.getTitle();
        String text = data.getMessage();

        int msgCmd = data.getCategory();
        int applianceId = data.getApplianceId();

        // For example, category 3 gives id 12288 and appliance 57 gives tag "57". The pair of tag
        // and id decides which earlier notification gets replaced.
        int notificationId = notificationIdFor(data.getCategory());
        String notificationTag = notificationTagFor(data.getApplianceId());

        // BigTextStyle lets long message text expand instead of being cut to one line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);

        builder
                .setSmallIcon(R.drawable.notificationicon)
                .setColor(androidx.core.content.res.ResourcesCompat.getColor(context.getResources(), R.color.color_common_blue, null))
                .setTicker(data.getMessage())
                .setStyle(style)
                .setContentTitle(title)
                .setContentText(text);

        if (intent != null) {
            builder.setContentIntent(intent);
        }

		// On O and later a notification without a channel is not shown, so the default channel is
		// attached here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(NOTIFICATION_AIR_CHANNEL_DEFAULT);
		}

        NotificationButton button1 = null;
        List<NotificationButton> buttons = data.getButtons();
        // A null or empty button list adds no actions, and any buttons beyond the second are
        // ignored.
        if ( buttons != null &&  buttons.size() >0 ) {
            button1 = buttons.get(0);
        }
        if (button1 != null) {

            Intent ns = buildButton1Intent(button1, msgCmd, applianceId);
            // The id, tag and message fields travel with the broadcast so that
            // NotificationReceiver can tell which notification and which button fired.
            ns.putExtra("NOTIFICATION_NOTIFICATION_ID", notificationId);
            ns.putExtra("NOTIFICATION_NOTIFICATION_TAG", notificationTag);
            ns.putExtra("NOTIFICATION_BOX_ID", data.getBoxId());
            ns.putExtra("NOTIFICATION_BUTTON_LOG", data.getLog());
            ns.putExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE", data.getType());
            ns.putExtra("NOTIFICATION_BUTTON_MESSAGE_SELECTED", "button1");

            // The request code comes from offsetApplianceId with 0 for the first button and 1 for
            // the second. With FLAG_UPDATE_CURRENT, an existing PendingIntent that matches on
            // action, component and request code has its extras replaced by these.
            PendingIntent ni = PendingIntent.getBroadcast(context, data.offsetApplianceId(0), ns, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action(0, button1.getLabel(), ni));
        }

        NotificationButton button2 = null;
        if (buttons != null &&  buttons.size() >1 ) {
            button2 = buttons.get(1);
        }
        if (button2 != null) {

            Intent ns = buildButton2Intent(button2, msgCmd, applianceId);
            ns.putExtra("NOTIFICATION_NOTIFICATION_ID", notificationId);
            ns.putExtra("NOTIFICATION_NOTIFICATION_TAG", notificationTag);
            ns.putExtra("NOTIFICATION_BOX_ID", data.getBoxId());
            ns.putExtra("NOTIFICATION_BUTTON_LOG", data.getLog());
            ns.putExtra("NOTIFICATION_BUTTON_MESSAGE_TYPE", data.getType());
            ns.putExtra("NOTIFICATION_BUTTON_MESSAGE_SELECTED", "button2");

            PendingIntent ni = PendingIntent.getBroadcast(context, data.offsetApplianceId(1), ns, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action(0, button2.getLabel(), ni));
        }

        Date modified;
        try {
            // The shared BaseNotification.dateFormat parses the last update. A missing or
            // malformed value falls back to epoch 0.
            modified = BaseNotification.dateFormat.parse(data.getLastUpdate());
        } catch (ParseException e) {
            modified = new Date(0);
        }

        long when = modified.getTime();
        // The epoch-0 fallback fails this check, so the builder keeps its default posting time in
        // that case.
        if (when > 0)
            builder.setWhen(when);

        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
        Notification n = builder.build();
        // Auto-cancel removes the notification when the user taps it.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        nmc.notify(notificationTag, notificationId, n);
    }

    /**
     * Creates an explicit broadcast to NotificationReceiver carrying the button's command, its
     * params when present, and the appliance id. The action string distinguishes it from the
     * second button.
     */
    private Intent buildButton1Intent(NotificationButton button, int msgCmd, int applianceId) {

        Intent ns = new Intent(context, NotificationReceiver.class);
        ns.setAction("NOTIFICATION_AIR_ACTION_BUTTON1");

        ns.putExtra("NOTIFICATION_BUTTON_COMMAND", button.getCmd());

        NotificationButton.NotificationParams params = button.getParams();
        if( params != null ) {
            ns.putExtra("NOTIFICATION_BUTTON_PARAM", params);
        }
        ns.putExtra("extra_applianceid_from_notif", applianceId);

        return ns;
    }

    /**
     * Mirrors buildButton1Intent except for the action name. That separate name keeps the two
     * buttons' PendingIntents distinct.
     */
    private Intent buildButton2Intent(NotificationButton button, int msgCmd, int applianceId) {

        Intent ns = new Intent(context, NotificationReceiver.class);
        ns.setAction("NOTIFICATION_AIR_ACTION_BUTTON2");

        ns.putExtra("NOTIFICATION_BUTTON_COMMAND", button.getCmd());

        NotificationButton.NotificationParams params = button.getParams();
        if( params != null ) {
            ns.putExtra("NOTIFICATION_BUTTON_PARAM", params);
        }
        ns.putExtra("extra_applianceid_from_notif", applianceId);

        return ns;
    }

    private int notificationIdFor(int cmd) {
        // Categories are spread 4096 apart. For example, category 1 maps to 4096 and category 2
        // maps to 8192.
        return cmd * 4096;
    }

    private String notificationTagFor(int applianceId) {
        return Integer.toString(applianceId);
    }
}
