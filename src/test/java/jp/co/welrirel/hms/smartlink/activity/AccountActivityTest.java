/*
 * Drives the account screen against CloudStandIn, with a saved first account and a second user
 * added in setUp. open reaches the screen through ActivityNavigator, as the app does. One test
 * enters the second user's login and password and expects a switch to that account and its
 * nickname. The other clears the stay-signed-in box, submits a password and expects the stored
 * sign-in to be cleared. ManagedDialogShadow lets the screen's managed dialogs show in these
 * tests.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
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
import standin.CloudStandIn;

/** The account screen shows the signed-in account and switches to another one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AccountActivityTest {

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        // reset returns CloudStandIn to its seed data, so users added by earlier tests do not
        // remain.
        CloudStandIn.reset();
        CloudStandIn.addUser("second@example.com", "password2", "Jiro");
        AppModel.getInstance().setSingleMode(); // as the splash leaves it
        // Saves the first account as the current one, and the screen fills its login id into the
        // field checked below.
        UserPolicyActivityTest.saveAccount("user@example.com");
    }

    /**
     * Starts from a plain activity, so the intent used is the one the navigator builds, then
     * creates the screen from it.
     */
    private static AccountActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toAccountConfig(from);
        return Robolectric.buildActivity(AccountActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsTheAccountAndSwitchesToAnother() throws Exception {
        AccountActivity a = open();
        EditText id = a.findViewById(R.id.editLoginId);
        assertEquals("user@example.com", id.getText().toString());

        id.setText("second@example.com");
        ((EditText) a.findViewById(R.id.edtPwCheck)).setText("password2");
        a.findViewById(R.id.btnNext).performClick();
        // Takes the intent the screen started after the button press.
        Intent next = SignInTest.next(a);
        assertEquals(NicknameActivity.class.getName(), next.getComponent().getClassName());
        // Both the current account and the user info now belong to the second user.
        assertEquals("second@example.com", AppModel.getInstance().getCurrentAccount().getLoginId());
        assertEquals("Jiro", AppModel.getInstance().getUserInfo().getNickname());
    }

    /** The screen's sign-out: "stay signed in" cleared, then signed in for this session only; the stored sign-in is gone. */
    @Test
    public void signingOutClearsTheStoredSignIn() throws Exception {
        AccountActivity a = open();
        CheckBox staySignedIn = a.findViewById(R.id.chkAutoLogin);
        assertTrue(staySignedIn.isChecked());
        // The box starts checked for the saved account, and this click clears it.
        staySignedIn.performClick();
        ((EditText) a.findViewById(R.id.edtPwCheck)).setText("password1");
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(ApplianceListActivity.class.getName(), SignInTest.next(a).getComponent().getClassName());
        assertFalse(PreferenceStore.isAutoLogin(a));
        // An empty stored login id means no sign-in is kept for the next start.
        assertEquals("", AppModel.getInstance().getLoginIdPref());
    }
}
