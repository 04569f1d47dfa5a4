/*
 * Runs TermsVersionChecker against CloudStandIn's terms files and checks the outcome its callback
 * reports. `check` creates a checker and calls fetchVersion with a null first argument. It then
 * alternates 10 ms real sleeps with main-looper idles until a callback sets `outcome`, for at most
 * 500 rounds, about 5 s. Ready is recorded as "ready" and an error as its message.
 */
package jp.co.welrirel.hms.smartlink.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import jp.co.welrirel.hms.smartlink.AppModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CloudStandIn;

/** The terms version check as SplashActivity starts it, on the cloud's terms file. */
@RunWith(RobolectricTestRunner.class)
public class TermsVersionCheckerTest {
    private String outcome;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        AppModel.getInstance(); // points ApiBase at ServerConfig's URLs
    }

    private TermsVersionChecker check() throws Exception {
        // Cleared so that a value left by an earlier check cannot pass for this one.
        outcome = null;
        TermsVersionChecker checker = new TermsVersionChecker();
        checker.fetchVersion(null, new TermsVersionChecker.TermsCallback() {
            @Override public void onTermsError(String msg) { outcome = msg; }
            @Override public void onTermsReady() { outcome = "ready"; }
        });
        for (int i = 0; i < 500 && outcome == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return checker;
    }

    @Test
    public void termsVersionFromTheCloud() throws Exception {
        CloudStandIn.setTermsVersion("2.3");
        TermsVersionChecker checker = check();
        assertEquals("ready", outcome);
        assertEquals("2.3", checker.getVersion().getVersionString());
    }

    @Test
    public void missingTermsFileIsADownloadError() throws Exception {
        // Both version_asean.xml and version.xml are removed. The check then reports "download
        // error" with the status 404 appended.
        CloudStandIn.putFile("terms/version_asean.xml", null);
        CloudStandIn.putFile("terms/version.xml", null);
        check();
        assertEquals("download error404", outcome);
    }
}
