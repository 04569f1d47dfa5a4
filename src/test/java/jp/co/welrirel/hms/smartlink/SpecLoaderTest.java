/*
 * Downloads the spec version list and then one spec file from CloudStandIn through SpecLoader, as
 * the app start does. Each download runs asynchronously and reports through a callback into the
 * shared result field, which download polls while idling the main looper. The version list is
 * parsed into entries keyed by object code, and the named file's lines are parsed into entries
 * keyed by model.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.CloudStandIn;

/** The spec download as the start uses it: the version list from ServerConfig's spec URL, then each spec file it names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // AppModel is not in the build yet
public class SpecLoaderTest {
    /**
     * Written by the callbacks and read by download; reset before each request so an earlier
     * answer is not mistaken for the new one.
     */
    private String[] result;

    private String[] download(Runnable start) throws Exception {
        result = null;
        start.run();
        // At most 500 rounds of 10 ms, about 5 seconds, and each idle runs callbacks posted to the
        // main thread; if no answer comes the method returns null.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void specVersionsThenEachSpec() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        // Points SpecLoader at the server config's address before any request is made.
        SpecLoader.setAddress(new ApplianceFactory().createServerConfig());
        String[] versions = download(() -> SpecLoader.readSpecVersions((ok, body) -> result = new String[] {String.valueOf(ok), body}));
        assertEquals("true", versions[0]);
        Map<String, SpecLoader.SpecVersion> specs = SpecLoader.parseSpecs(versions[1]);
        // Object code 013001 maps to spec_0130.csv, the file requested next.
        assertEquals("spec_0130.csv", specs.get("013001").url);
        String[] spec = download(() -> SpecLoader.readSpec(specs.get("013001").url, (ok, body) -> result = new String[] {String.valueOf(ok), body}));
        Map<String, String> lines = SpecLoader.parseSpecLines(spec[1]);
        assertTrue(lines.get("AY-J22").startsWith("013001,2022,AY-J22"));
    }
}
