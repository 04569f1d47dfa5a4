/*
 * Runs the sign-in flows against CloudStandIn: id and password on LoginActivity, and the ID
 * platform page in LoginAseanActivity completed by a redirect to LoggingInActivity. Both end in
 * the nickname step. Static helpers build the login screen with the privacy box ticked, fill and
 * submit the form, read a showing dialog's message and wait for the next started activity. setUp
 * starts and resets the cloud and puts the model in single mode before each test. The platform
 * test also restarts through SplashActivity to show the next launch signing in with the terminal
 * app id the cloud issued.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.co.welrirel.android.globalidplatform.LoggingInActivity;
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

/** Sign-in by id and password (LoginController) and through the ID platform's page (LoginController2), then the nickname; the next start signs in by the terminal app id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.reset();
        AppModel.getInstance().setSingleMode(); // as the splash leaves it
    }

    /**
     * Returns null when no dialog has been shown or the last one is dismissed, so a dismissed
     * message is never mistaken for a new one.
     */
    static String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Waits with peek, so the intent stays queued, then takes it. Taking removes it, so a later
     * call sees only later starts.
     */
    static Intent next(Activity a) throws Exception {
        CloudSession.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static LoginActivity loginScreen() {
        Intent intent = LoginActivity.buildIntent(new Intent(AppModel.getInstance(), LoginActivity.class), 1, "1.0");
        // The privacy policy box is ticked through a click, so the screen's click handling runs
        // before sign-in is attempted.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((CheckBox) a.findViewById(R.id.chkPrivacyPolicy)).performClick();
        return a;
    }

    static void signIn(LoginActivity a, String id, String password) {
        ((EditText) a.findViewById(R.id.login_user)).setText(id);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        // Submits whatever was typed; empty fields are allowed, so the validation messages can be
        // tested.
        a.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void idAndPasswordSignInAsksForTheNickname() throws Exception {
        LoginActivity a = loginScreen();
        signIn(a, "user@example.com", "password1");
        Intent next = next(a);
        // A first sign-in leads to the nickname screen rather than the appliance list.
        assertEquals(NicknameActivity.class.getName(), next.getComponent().getClassName());
        String userId = AppModel.getInstance().getCurrentAccount().getUserId();
        // Sign-in must have stored a non-zero terminal id for this user and kept the "1.0" given
        // to buildIntent as the verms version.
        assertNotEquals(0, PreferenceStore.getTerminalId(a, userId));
        assertEquals("1.0", PreferenceStore.getVermsVersion(a));
    }

    @Test
    public void emptyFieldsAndWrongPasswordGetTheCodesMessages() throws Exception {
        LoginActivity a = loginScreen();
        signIn(a, "", "password1");
        // An empty id is refused with the not-input message naming the id field. The dialog is
        // dismissed and the looper idled before the next attempt, so message() does not read it
        // again.
        assertEquals(a.getString(R.string.error_not_input, a.getString(R.string.id)), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn(a, "user@example.com", "");
        assertEquals(a.getString(R.string.error_not_input, a.getString(R.string.password)), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both fields are filled now, so the wrong password is refused with the authentication
        // message, which arrives asynchronously and is therefore awaited.
        signIn(a, "user@example.com", "wrongpass1");
        CloudSession.await(() -> a.getString(R.string.error_authentication).equals(message()));
    }

    @Test
    public void idPlatformRedirectSignsInAndAsksForTheNickname() throws Exception {
        // agree runs the policy screen to acceptance; the first intent it started for a result
        // carries the platform page's URL in extra_key_url.
        UserPolicyActivity policy = UserPolicyActivityTest.agree();
        Intent intent = shadowOf(policy).getNextStartedActivityForResult().intent;
        shadowOf(policy).clearNextStartedActivities(); // the terms' page and the sign-in, both started for results
        String url = intent.getStringExtra("extra_key_url");
        LoginAseanActivity a = Robolectric.buildActivity(LoginAseanActivity.class, intent).setup().get();
        // The screen's WebView must be asked to load exactly the URL from the intent.
        assertEquals(url, shadowOf((android.webkit.WebView) a.findViewById(R.id.idplatform_view)).getLastLoadedUrl());

        // the user signs in on the page; its link is the redirect the browser hands to LoggingInActivity
        String page;
        // The test fetches the page itself, since the shadowed WebView only records the URL it was
        // asked to load.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href on the page is taken as the redirect; the assertion fails if the page has
        // none.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // LoggingInActivity receives that redirect as an ACTION_VIEW intent, after which the login
        // screen's next activity is awaited.
        Robolectric.buildActivity(LoggingInActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1)))).setup();

        Intent next = next(a);
        assertEquals(NicknameActivity.class.getName(), next.getComponent().getClassName());
        // The login id comes from the platform sign-in, and auto-login must now be on.
        assertEquals("user@example.com", AppModel.getInstance().getCurrentAccount().getLoginId());
        assertTrue(PreferenceStore.isAutoLogin(a));

        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class, next).setup().get();
        ((EditText) nickname.findViewById(R.id.edtNickname)).setText("Kitchen phone");
        // After the nickname is saved, the cloud's terminal record and the model both hold it, and
        // the next screen is the appliance list.
        nickname.findViewById(R.id.btnNext).performClick();
        assertEquals(ApplianceListActivity.class.getName(), next(nickname).getComponent().getClassName());
        String terminalAppId = AppModel.getInstance().getCurrentAccount().getTerminalAppId();
        assertEquals("Kitchen phone", CloudStandIn.getTerminal(terminalAppId).getString("name"));
        assertEquals("Kitchen phone", AppModel.getInstance().getCurrentNickname());

        // the next start signs in by the terminal app id that the cloud issued, and ends on the list
        ShadowDialog.reset();
        // SplashActivityTest.run returns the intent the splash starts, which must be the platform
        // login screen.
        Intent signIn = SplashActivityTest.run(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(LoginAseanActivity.class.getName(), signIn.getComponent().getClassName());
        LoginAseanActivity again = Robolectric.buildActivity(LoginAseanActivity.class, signIn).setup().get();
        // This time there is no nickname step: the screen goes straight to the list, and the
        // terminal app id is unchanged.
        assertEquals(ApplianceListActivity.class.getName(), next(again).getComponent().getClassName());
        assertEquals(terminalAppId, AppModel.getInstance().getCurrentAccount().getTerminalAppId());
    }

    @Test
    public void emptyNicknameAndEmojiAreRefused() throws Exception {
        // A saved account comes before the nickname screen, which then opens with "phone" already
        // filled in.
        UserPolicyActivityTest.saveAccount("user@example.com");
        NicknameActivity a = Robolectric.buildActivity(NicknameActivity.class,
                NicknameActivity.createIntent(new Intent(AppModel.getInstance(), NicknameActivity.class), true)).setup().get();
        EditText nickname = a.findViewById(R.id.edtNickname);
        assertEquals("phone", nickname.getText().toString());
        nickname.setText("");
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(a.getString(R.string.error_not_input, a.getString(R.string.nickname)), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // U+2600 is refused with the input format message.
        nickname.setText("Sun \u2600");
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(a.getString(R.string.error_input_format), message());
        // Neither refusal starts another activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
