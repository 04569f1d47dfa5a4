/*
 * Checks that each region's sign-in redirect URI resolves, through the manifest, to
 * LoggingInActivity. The broadcast that activity sends reaches LoginResultReceiver, which calls
 * back with what the URI carried. Each callback appends a string to received, so the tests compare
 * the exact sequence of calls.
 */
package jp.co.welrirel.android.globalidplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browser's sign-in redirect reaches LoggingInActivity, whose broadcast LoginResultReceiver turns into a callback. */
@RunWith(RobolectricTestRunner.class)
public class LoginRedirectTest {
    private final List<String> received = new ArrayList<>();

    private void redirect(String uri) {
        Context ctx = RuntimeEnvironment.getApplication();
        LoginResultReceiver receiver = new LoginResultReceiver(new LoginResultReceiver.LoginCallback() {
            @Override public void onCodeReceived(String code) { received.add("code=" + code); }
            @Override public void onCodeAndStateReceived(String token, String state) { received.add(token + "/" + state); }
        });
        // The receiver is registered for the login action, not exported, before the activity runs
        // so it catches that activity's broadcast.
        ctx.registerReceiver(receiver, new IntentFilter("jp.co.welrirel.android.globalidplatform.ACTION_LOGIN"),
                Context.RECEIVER_NOT_EXPORTED);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        view.setPackage(ctx.getPackageName());
        // the manifest's filter is what lets the browser's redirect reach the activity
        assertEquals(LoggingInActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(LoggingInActivity.class, view).setup();
        // Idling delivers the broadcast to the receiver before it is unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps receivers from earlier calls from adding to received.
        ctx.unregisterReceiver(receiver);
    }

    @Test
    public void aseanRedirectDeliversTheCode() {
        // Only code is passed on; scope and session_id are dropped.
        redirect("spremote://authorize?code=abc123&scope=openid&session_id=s1");
        assertEquals(List.of("code=abc123"), received);
    }

    @Test
    public void naRedirectDeliversTokenAndState() {
        // refresh_token and access_token arrive as the two arguments of onCodeAndStateReceived, in
        // that order.
        redirect("sharp-air-na://signed-in?refresh_token=r1&access_token=a1");
        assertEquals(List.of("r1/a1"), received);
    }
}
