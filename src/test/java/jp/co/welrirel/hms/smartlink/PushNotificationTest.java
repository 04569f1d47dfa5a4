/*
 * Hands FCM$MessagingService a data message and a new token, as FCM would, and checks what the app
 * keeps: a posted notification and the stored push id. The message test builds the data payload
 * field by field, including an actions JSON with two buttons. It then inspects the single
 * notification, its buttons and the intent behind a tap.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import org.robolectric.RuntimeEnvironment;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import jp.co.welrirel.hms.smartlink.activity.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: FCM messages and tokens as the messaging service receives them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * The application context under Robolectric, whose NotificationManager and preferences the
     * service writes to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messageShowsNotificationWithButtonsAndTapOpensSplash() throws Exception {
        Bundle data = new Bundle();
        data.putString("title", "Filter");
        data.putString("message", "Time to clean the filter");
        data.putString("category", "4");
        data.putString("appliance_id", "7");
        data.putString("box_id", "B1");
        // actions is a JSON string holding a buttons array, and each label is expected as a
        // notification action title.
        data.putString("actions", "{\"buttons\":[{\"label\":\"Stop\",\"cmd\":\"ctrl_stop\",\"param\":{}},"
                + "{\"label\":\"Later\",\"cmd\":\"nop\",\"param\":{}}]}");
        // setupService creates and starts the service as the system would before onMessageReceived
        // is called.
        Robolectric.setupService(FCM$MessagingService.class).onMessageReceived(new RemoteMessage(data));

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(2, n.actions.length);
        assertEquals("Stop", n.actions[0].title.toString());
        // Reads the intent wrapped by the tap's PendingIntent without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("extra_to_activity_notification_list", tap.getStringExtra("extra_to_activity_from_notif"));
        // appliance_id arrives as the string 7 and must leave as an int extra; 0 is only the
        // default returned when the extra is missing.
        assertEquals(7, tap.getIntExtra("extra_applianceid_from_notif", 0));
    }

    @Test
    public void newTokenBecomesThePushIdSentAtRegistration() {
        Robolectric.setupService(FCM$MessagingService.class).onNewToken("token-1");
        // The token is kept where the push id is read from later.
        assertEquals("token-1", PreferenceStore.getGcmId(context));
    }
}
