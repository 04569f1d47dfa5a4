package jp.co.welrirel.android.cocoro.wlanap.appliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import app.ViewIds;
import java.time.Duration;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the guide screens of ApplianceMainActivity and where their buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class WlanSetupGuideTest {
    private ApplianceMainActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(ApplianceMainActivity.class).setup().get();
    }

    private Fragment click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    private String manualUrl(String path) {
        return System.getProperty("smartlink.cloud.url") + "terms/apmode/en/" + path;
    }

    @Test
    public void routerWithoutWpsLeadsThroughTheManualToTheAccessPointList() {
        assertTrue(click(ViewIds.newConnectionCard) instanceof ApplianceRouterKindFragment);
        assertTrue(click(ViewIds.noWpsCard) instanceof WifiConnectFragment);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.checkSupportButton).getVisibility());
        assertTrue(click(ViewIds.airConditionerCard) instanceof ApplianceWebFragment);
        WebView web = activity.findViewById(ViewIds.webView);
        String url = manualUrl("noWPS/air_asean/AirConditionerProcedure.html");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a page that needs no scrolling enables the next button
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.findViewById(ViewIds.nextButton).isEnabled());
        click(ViewIds.nextButton);
        assertEquals(WlanAPListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wpsRouterShowsTheChosenModelsPageAndEndsTheSetup() throws Exception {
        click(ViewIds.newConnectionCard);
        click(ViewIds.wpsCard);
        assertEquals(View.GONE, activity.findViewById(ViewIds.checkSupportButton).getVisibility());
        click(ViewIds.airCleanerCard);
        WebView web = activity.findViewById(ViewIds.webView);
        assertEquals(manualUrl("withWPS/air_asean/AirCleanButtonSelect.html"), shadowOf(web).getLastLoadedUrl());
        // the page's script names the model; its trailing "B" is no part of the page name
        Object bridge = shadowOf(web).getJavascriptInterface("apmode");
        java.lang.reflect.Method select = bridge.getClass().getMethod("selectAirCleanId", String.class);
        select.setAccessible(true);
        select.invoke(bridge, "KC30B");
        assertEquals(manualUrl("withWPS/air_asean/KC30.html"), shadowOf(web).getLastLoadedUrl());
        click(ViewIds.nextButton);
        assertTrue(activity.isFinishing());
    }
}
