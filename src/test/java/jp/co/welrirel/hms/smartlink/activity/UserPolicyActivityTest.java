/*
 * Drives UserPolicyActivity under Robolectric and checks which sign-in Intent follows agreement.
 * `agree` opens the screen in mode 0 with version "2.1" and opens the privacy policy link before
 * ticking the checkbox. It then presses next and asserts that the agreement and the version were
 * stored. `saveAccount` seeds AppModel with a saved account, so agreeing then shows a login-id
 * list instead of going straight to the sign-in page. The last test opens the screen through
 * ActivityNavigator in mode 1, where the next button is hidden.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.dialogs.LoginIdListDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Agreeing to the terms opens the sign-in page, or signs in with a saved login id picked from the list. */
@RunWith(RobolectricTestRunner.class)
public class UserPolicyActivityTest {

    /** A complete account (nickname and terminal app id) as a finished sign-in leaves it. */
    public static void saveAccount(String loginId) {
        // The account becomes current first, then its record is written and preferences are
        // synced, so later screens find its login id. Public so other test classes can seed an
        // account the same way.
        AppModel app = AppModel.getInstance();
        AccountInfo account = new AccountInfo();
        account.setLoginId(loginId);
        account.setUserId("U1");
        account.setTerminalAppId("TA1");
        account.setNickname("phone");
        account.setRegistered(true);
        app.setCurrentAccount(account);
        app.updateCurrentAccountRecord();
        app.syncPreferencesWithAccount(false);
    }

    static UserPolicyActivity agree() {
        AppModel.getInstance().setSingleMode(); // as the splash leaves it
        Intent intent = new Intent(AppModel.getInstance(), UserPolicyActivity.class);
        // Mode 0 is the case that shows the next button; termsFromTheMenuOpenThePrivacyPolicy
        // passes 1 and finds it GONE.
        UserPolicyActivity.createIntent(intent, 0, "2.1");
        UserPolicyActivity a = Robolectric.buildActivity(UserPolicyActivity.class, intent).setup().get();
        CheckBox agreement = a.findViewById(R.id.chkPrivacyPolicy);
        // The checkbox starts unclickable. The link, which starts an ACTION_VIEW, is opened before
        // the checkbox is ticked.
        assertFalse(agreement.isClickable());
        a.findViewById(R.id.privacy_policy_link).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        agreement.performClick();
        a.findViewById(R.id.btnNext).performClick();
        // Runs work that the next button posted, so the stored agreement and version can be read
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceStore.isAgreement(a));
        assertEquals("2.1", PreferenceStore.getVermsVersion(a));
        return a;
    }

    @Test
    public void agreeingOpensTheSignInPage() {
        UserPolicyActivity a = agree();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginAseanActivity.class.getName(), login.getComponent().getClassName());
        // The sign-in URL is built on the cloud URL from the smartlink.cloud.url system property.
        // With no saved account, login_id is the empty string.
        assertTrue(login.getStringExtra("extra_key_url").startsWith(System.getProperty("smartlink.cloud.url") + "oauth2/authorize?"));
        assertEquals("", login.getStringExtra("login_id"));
    }

    @Test
    public void savedLoginIdIsPickedFromTheList() {
        saveAccount("user@example.com");
        UserPolicyActivity a = agree();
        // The login-id list is shown as a dialog fragment under the tag LOGIN_ID_LIST only because
        // saveAccount stored an id.
        LoginIdListDialog list = (LoginIdListDialog) a.getSupportFragmentManager().findFragmentByTag("LOGIN_ID_LIST");
        AlertDialog dialog = (AlertDialog) list.getDialog();
        RecyclerView ids = dialog.findViewById(R.id.list);
        // Robolectric does not lay out the dialog's RecyclerView by itself. Without this measure
        // and layout, findViewHolderForAdapterPosition(0) finds no holder.
        ids.measure(0, 0);
        ids.layout(0, 0, 600, 600);
        ids.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginAseanActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("user@example.com", login.getStringExtra("login_id"));
    }

    @Test
    public void termsFromTheMenuOpenThePrivacyPolicy() {
        AppModel.getInstance().setSingleMode(); // as the splash leaves it
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toUserPolicy(from, 1, null); // the menu's terms button
        UserPolicyActivity a = Robolectric.buildActivity(UserPolicyActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Opened from the menu, the screen only shows the terms: there is no next button, and the
        // link starts ACTION_VIEW with startActivity, not startActivityForResult.
        assertEquals(View.GONE, a.findViewById(R.id.btnNext).getVisibility());
        a.findViewById(R.id.privacy_policy_link).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }
}
