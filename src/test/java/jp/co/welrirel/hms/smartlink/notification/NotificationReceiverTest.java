/*
 * Sends an FCM data message carrying one control button into FCM$MessagingService, takes the
 * notification it posts, and replays that button's intent through NotificationReceiver. The test
 * passes once the cloud holds an F3 status for BOX0002 and no notification is left showing.
 */
package jp.co.welrirel.hms.smartlink.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import jp.co.welrirel.hms.smartlink.FCM$MessagingService;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;

/** Push: pressing a notification's control button sends the control to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void controlButtonSendsTheControlToTheCloud() throws Exception {
        CloudSession.signIn();
        PreferenceStore.setAutoLogin(context, true);

        Bundle data = new Bundle();
        data.putString("title", "Humidity");
        data.putString("message", "The room is dry");
        data.putString("category", "4");
        data.putString("appliance_id", "7");
        data.putString("box_id", "BOX0002");
        // actions is a JSON string; its single button becomes shown.actions[0], carrying the ctrl
        // command and its mode parameter.
        data.putString("actions", "{\"buttons\":[{\"label\":\"Humidify\",\"cmd\":\"ctrl\",\"param\":{\"mode\":\"HUMID_ON\"}}]}");
        Robolectric.setupService(FCM$MessagingService.class).onMessageReceived(new RemoteMessage(data));
        // get(0) relies on the service having posted at least one notification; with none it
        // throws instead of asserting.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        // getSavedIntent unwraps the button's PendingIntent, so the receiver gets the same Intent
        // the system would deliver on a press.
        new NotificationReceiver().onReceive(context, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        CloudSession.await(() -> {
            try {
                // An F3 status appearing for BOX0002 is the sign that the control reached the
                // cloud.
                return CloudStandIn.getStatus("BOX0002", "F3") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Pressing the button also removes the notification it came from.
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
