/*
 * Opens the help and application information screens and checks the asset page each WebView loads.
 * It then checks that a locale change makes the app send the terminal's settings to the cloud.
 * Screens are reached as the app reaches them: a plain activity asks ActivityNavigator to start
 * one, and the started intent builds it. The locale test needs a stored account, a terminal app id
 * fetched from CloudStandIn and a terminal id in place before the broadcast arrives.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import jp.co.welrirel.hms.smartlink.activity.ApplicationInformationActivity;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import jp.co.welrirel.hms.smartlink.activity.HelpActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.CloudStandIn;

/** Help and application information open with their content; a locale change re-sends the terminal's defaults. */
@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

    @Test
    public void helpAndApplicationInformationShowTheirPages() {
        AppModel.getInstance().setSingleMode(); // as the splash leaves it
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // With argument 1 the help screen loads the air purifier help page checked below.
        ActivityNavigator.getInstance().toHelp(from, 1);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/help_airclean.html",
                shadowOf((WebView) help.findViewById(R.id.help_webView)).getLastLoadedUrl());

        ApplicationInformationActivity info = Robolectric.buildActivity(ApplicationInformationActivity.class).setup().get();
        assertEquals("file:///android_asset/licenses.html",
                shadowOf((WebView) info.findViewById(R.id.oss_webView)).getLastLoadedUrl());
        assertEquals(info.getString(R.string.drawer_menu_about_app), info.getSupportActionBar().getTitle());
    }

    @Test
    public void localeChangeResendsTheTerminalDefaults() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        AppModel app = AppModel.getInstance();
        jp.co.welrirel.hms.smartlink.activity.UserPolicyActivityTest.saveAccount("user@example.com");
        // a terminal app id the cloud gave out at an earlier sign-in, and the terminal id it registered
        String tid;
        // Asks the running CloudStandIn over HTTP for a terminal app id, at the address given in
        // the smartlink.cloud.url system property.
        try (InputStream in = new URL(System.getProperty("smartlink.cloud.url") + "hems/pfApi/ta/setting/terminalAppId/").openStream()) {
            tid = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("terminalAppId");
        }
        app.getCurrentAccount().setTerminalAppId(tid);
        // Saves the changed account, so code that reads the stored record sees the terminal app
        // id.
        app.updateCurrentAccountRecord();
        PreferenceStore.setTerminalId(app, "U1", 321);

        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        // the system hands the broadcast to the receiver the manifest names for it
        Intent changed = new Intent(Intent.ACTION_LOCALE_CHANGED);
        // The receiver is looked up from the manifest, created by reflection and given onReceive
        // directly, so the test fails if no receiver is declared for the action.
        String receiver = app.getPackageManager().queryBroadcastReceivers(changed, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, changed);
        try {
            // The settings are sent asynchronously, so await polls CloudStandIn until they arrive;
            // the finally restores the default locale even if waiting fails, keeping later tests
            // in the usual locale.
            CloudSession.await(() -> CloudStandIn.getTerminal(tid).has("settings"));
        } finally {
            Locale.setDefault(before);
        }
        // Locale.FRANCE's language code is fr, so this shows the settings followed the new default
        // locale.
        assertEquals("fr", CloudStandIn.getTerminal(tid).getJSONObject("settings").getString("language"));
    }
}
