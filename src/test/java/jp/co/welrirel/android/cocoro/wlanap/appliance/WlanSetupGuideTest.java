/*
 * Drives ApplianceMainActivity's guide through its cards for the no-WPS and WPS router paths. It
 * checks which fragment each click shows, which manual page the WebView loads and where the next
 * button leads. The WPS test also calls the page's JavaScript bridge by reflection, to check model
 * selection and which support links get opened.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import java.time.Duration;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide screens of ApplianceMainActivity and where their buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class WlanSetupGuideTest {
    private ApplianceMainActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are set before the activity is built, so
        // it starts with both already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(ApplianceMainActivity.class).setup().get();
    }

    /**
     * Clicks, drains the main looper so fragment transactions commit, then returns whatever now
     * fills fragment_container.
     */
    private Fragment click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String manualUrl(String path) {
        // Uses the same property as ServerConfig.getBaseUrl, but without its default, so the
        // expected URLs match only when the test run sets smartlink.cloud.url.
        return System.getProperty("smartlink.cloud.url") + "terms/apmode/en/" + path;
    }

    @Test
    public void routerWithoutWpsLeadsThroughTheManualToTheAccessPointList() {
        assertTrue(click(R.id.new_connection_card) instanceof ApplianceRouterKindFragment);
        assertTrue(click(R.id.no_wps_card) instanceof WifiConnectFragment);
        // On the no-WPS path the check-support button is visible. The WPS test expects it gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_support_button).getVisibility());
        assertTrue(click(R.id.air_conditioner_card) instanceof ApplianceWebFragment);
        WebView web = activity.findViewById(R.id.web_view);
        String url = manualUrl("noWPS/air_asean/AirConditionerProcedure.html");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a page that needs no scrolling enables the next button
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Advancing the looper clock by 100 ms lets any delayed work posted from onPageFinished
        // run before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.findViewById(R.id.next_button).isEnabled());
        click(R.id.next_button);
        assertEquals(WlanAPListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wpsRouterShowsTheChosenModelsPageAndEndsTheSetup() throws Exception {
        click(R.id.new_connection_card);
        click(R.id.wps_card);
        assertEquals(View.GONE, activity.findViewById(R.id.check_support_button).getVisibility());
        click(R.id.air_cleaner_card);
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(manualUrl("withWPS/air_asean/AirCleanButtonSelect.html"), shadowOf(web).getLastLoadedUrl());
        // the page's script names the model; its trailing "B" is no part of the page name
        Object bridge = shadowOf(web).getJavascriptInterface("apmode");
        // The bridge's class need not be public, so each method is made accessible before it is
        // invoked.
        java.lang.reflect.Method select = bridge.getClass().getMethod("selectAirCleanId", String.class);
        select.setAccessible(true);
        // "KC30B" selects the KC30 page: the last assertion expects KC30.html to be loaded.
        select.invoke(bridge, "KC30B");
        // its support link is opened only when it is a web address
        java.lang.reflect.Method support = bridge.getClass().getMethod("openSupportPage", String.class);
        support.setAccessible(true);
        support.invoke(bridge, "file:///android_asset/index.html");
        // A file URL starts no activity, while the https link starts one whose data is that exact
        // URL.
        assertNull(shadowOf(activity).getNextStartedActivity());
        support.invoke(bridge, "https://example.com/support");
        assertEquals("https://example.com/support", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(manualUrl("withWPS/air_asean/KC30.html"), shadowOf(web).getLastLoadedUrl());
        click(R.id.next_button);
        // On the WPS path, next ends the setup by finishing the activity instead of opening the
        // access-point list.
        assertTrue(activity.isFinishing());
    }
}
