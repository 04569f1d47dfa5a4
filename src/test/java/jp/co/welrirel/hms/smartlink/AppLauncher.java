package jp.co.welrirel.hms.smartlink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a unit test (its name matches none of surefire's default includes): a way to "start the app"
 * under Robolectric from the command line, with the stand-ins started, and print what is on screen, then each screen
 * the app goes on to by itself (the splash routes after its animation and the cloud's answers):
 *   mvn -q test -Dtest=AppLauncher                      (the manifest's LAUNCHER activity, SplashActivity)
 *   mvn -q test -Dtest=AppLauncher -Dactivity=jp.co.welrirel.android.globalidplatform.LoggingInActivity -Ddata=spremote://authorize?code=1
 *   mvn -q test -Dtest=AppLauncher -Dactivity=... -Dextras=key1=value1,key2=value2   (string extras)
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(
        shadows = ManagedDialogShadow.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // The servers start before any activity, so the app's network calls are answered from its
        // first screen on.
        standin.CloudStandIn.start();
        standin.AdapterStandIn.start();
        standin.AccessPointStandIn.start();
        Context ctx = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        Intent intent;
        // With no activity property, the manifest's launch intent is used and its class name
        // becomes the one to load.
        if (name == null || name.isEmpty()) {
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (intent == null) throw new AssertionError("no LAUNCHER activity in the manifest");
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setComponent(new ComponentName(ctx, name));
        }
        String data = System.getProperty("data");
        // A data URI also sets ACTION_VIEW, the form a browser redirect arrives in.
        if (data != null && !data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(data));
        String extras = System.getProperty("extras");
        if (extras != null && !extras.isEmpty()) {
            // Pairs are split on commas, then each pair on its first '='. A value can therefore
            // contain '=' but not ','. A pair with no '=' makes substring throw.
            for (String kv : extras.split(",")) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        Class<? extends Activity> cls;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(name);
            cls = c;
        } catch (ClassNotFoundException e) {
            // A class missing from the build prints a note and returns, so the run passes instead
            // of failing.
            System.out.println("== " + name + " is not in the build yet: README lists the files the pom still leaves out");
            return;
        }
        Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        for (int screens = 0; a != null && screens < 5; screens++) {
            System.out.println("== " + a.getClass().getName() + " (title: " + a.getTitle() + ")");
            dump(a.getWindow().getDecorView(), 0);
            Intent next = null;
            // Each of up to 100 rounds advances the looper by 100 ms and sleeps 20 ms. That covers
            // about 10 s of app time for timed work such as the splash animation.
            for (int i = 0; i < 100 && next == null; i++) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
                next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
            }
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Only a dialog still showing is printed, so one dismissed earlier is not reported
            // again.
            if (d instanceof android.app.AlertDialog && d.isShowing()) {
                System.out.println("  dialog: " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage());
            }
            // The walk stops when nothing was started or the started intent names no component.
            a = next == null || next.getComponent() == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().visible().get();
        }
    }

    static void dump(View v, int depth) {
        // A hidden view ends the walk for its whole subtree. Text views with empty text print
        // nothing. Indentation is two spaces per level of depth.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + ": " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
