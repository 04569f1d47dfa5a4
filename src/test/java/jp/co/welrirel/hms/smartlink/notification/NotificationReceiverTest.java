package jp.co.welrirel.hms.smartlink.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import java.util.function.BooleanSupplier;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.FCM$MessagingService;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;

/** Issue 12, push: pressing a notification's control button sends the control to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void controlButtonSendsTheControlToTheCloud() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        AppModel model = AppModel.getInstance();
        model.setSingleMode();
        AccountInfo account = new AccountInfo();
        account.setUserId("U1");
        model.setCurrentAccount(account);
        final boolean[] signedIn = {false};
        model.getPreferenceStore().requestLogin(model.getServerConfig(), "user@example.com", "password1", "TA1",
                new ApiBase.ApiCallback() {
                    @Override public void onSuccess(String command, JSONObject data) { signedIn[0] = true; }
                    @Override public void onError3(String command, int status, String code) { }
                });
        waitFor(() -> signedIn[0]);
        PreferenceStore.setAutoLogin(context, true);

        Bundle data = new Bundle();
        data.putString("title", "Humidity");
        data.putString("message", "The room is dry");
        data.putString("category", "4");
        data.putString("appliance_id", "7");
        data.putString("box_id", "BOX0002");
        data.putString("actions", "{\"buttons\":[{\"label\":\"Humidify\",\"cmd\":\"ctrl\",\"param\":{\"mode\":\"HUMID_ON\"}}]}");
        Robolectric.setupService(FCM$MessagingService.class).onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        new NotificationReceiver().onReceive(context, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        waitFor(() -> {
            try {
                return CloudStandIn.getStatus("BOX0002", "F3") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
