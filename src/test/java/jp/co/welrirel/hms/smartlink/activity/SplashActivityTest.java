/*
 * Drives SplashActivity under Robolectric against CloudStandIn's cloud and checks where the start
 * routes. Each test starts the splash and hands it to `run`, which advances the main looper until
 * another screen is started or a dialog shows. The tests then inspect the returned Intent, the
 * stored preferences or the latest dialog. setUp starts and resets CloudStandIn before every test,
 * so a terms file or version changed by one test does not reach the next.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ManagedDialogShadow;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.CloudStandIn;

/** The start checks the terms version and the specs on the cloud stand-in and routes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
    }

    /** Runs the main looper (the 1 s splash, its animation, the downloads' results) until the splash leaves. */
    static Intent run(Activity a) throws Exception {
        // At most 200 rounds of 100 ms looper time, about 20 s of simulated time. The real 20 ms
        // sleep gives background downloads wall-clock time to finish and post their results.
        // Returns null if a dialog appears without a new screen, or if nothing happens in all 200
        // rounds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(a).getNextStartedActivity();
            // A dialog also ends the wait, because the error path shows a retry dialog instead of
            // starting a screen.
            if (next != null || ShadowDialog.getLatestDialog() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void firstStartDownloadsSpecsAndOpensTheTerms() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = run(splash);
        assertEquals(UserPolicyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.0", next.getStringExtra(UserPolicyActivity.EXTRA_VERSON));
        // The first start downloads the specs, so spec version 1 is stored for "013001".
        assertEquals(1, PreferenceStore.getSpecVersion(splash, "013001"));
    }

    @Test
    public void startAfterAgreedSignInEndsOnTheApplianceList() throws Exception {
        AppModel.getInstance().setSingleMode(); // as a first start's splash leaves it
        LoginActivity login = SignInTest.loginScreen(); // the terms agreed there
        login.findViewById(R.id.chkAutoLogin).performClick();
        SignInTest.signIn(login, "user@example.com", "password1");
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class, SignInTest.next(login)).setup().get();
        nickname.findViewById(R.id.btnNext).performClick();
        SignInTest.next(nickname);

        ShadowDialog.reset(); // the sign-in's dialogs went with its screens
        // Auto-login is checked and the account is saved, so the splash's next Intent carries the
        // saved login id. It is then built as LoginAseanActivity, whose next screen must be the
        // appliance list.
        Intent signIn = run(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals("user@example.com", signIn.getStringExtra("login_id"));
        Intent list = SignInTest.next(Robolectric.buildActivity(LoginAseanActivity.class, signIn).setup().get());
        assertEquals(ApplianceListActivity.class.getName(), list.getComponent().getClassName());
        ApplianceListActivity home = Robolectric.buildActivity(ApplianceListActivity.class, list).setup().get();
        // Passes only when the list's rows for both appliances, AY-J22 and KI-LS50, have appeared.
        CloudSession.await(() -> CloudSession.row(home, "AY-J22") != null && CloudSession.row(home, "KI-LS50") != null);
    }

    @Test
    public void termsOfANewerMajorVersionAreAskedAgain() throws Exception {
        // Agreed to version 0.9, while the cloud's default version is "1.0" (see the first test).
        // The major part rises from 0 to 1, so the splash clears the agreement and opens the terms
        // again.
        PreferenceStore.setAgreement(AppModel.getInstance(), true);
        PreferenceStore.setVermsVersion(AppModel.getInstance(), "0.9");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(UserPolicyActivity.class.getName(), run(splash).getComponent().getClassName());
        assertFalse(PreferenceStore.isAgreement(splash));
    }

    @Test
    public void unreadableTermsVersionShowsTheRetryDialog() throws Exception {
        // Replaces the version file with text that is not XML. No screen is started, `run` returns
        // null, the dialog shows error_timeout, and the agreement stays unset.
        CloudStandIn.putFile("terms/version_asean.xml", "not xml");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(null, run(splash));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.error_timeout), shadowOf(dialog).getMessage().toString());
        assertFalse(PreferenceStore.isAgreement(splash));
    }
}
