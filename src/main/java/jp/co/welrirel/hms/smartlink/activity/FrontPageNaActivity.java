/*
 * Front page that starts login: the next button either opens the login screen directly or first
 * offers a dialog of saved login ids. Picking an id, or the list's type 1 entry, launches
 * LoginAseanActivity for a result; a long press on another id asks to delete that account through
 * DeleteDialogListener. A successful login finishes this activity, and any other result rebinds
 * the next button. The two dialog fields and selectedLogin are shared between the activity and the
 * inner listener and are reset to null once their dialog closes.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.globalidplatform.AuthRequestUtil;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.dialogs.LoginIdListDialog;
import jp.co.welrirel.hms.smartlink.dialogs.MessageDialogFragment;

public class FrontPageNaActivity extends BaseDialogActivity implements LoginIdListDialog.LoginIdListener {

    /**
     * Tags let the fragment manager tell whether a dialog is already showing, so a second one is
     * not stacked.
     */
    private static final String TAG_LOGIN_ID_LIST_DIALOG     = "LOGIN_ID_LIST";
    private static final String TAG_CONFIRM_DELETE_DIALOG    = "DELETE_CONFIRM";

    private static final int MESSAGE_DELETE_CONFIRM          = 1;

    /**
     * Matched in onActivityResult to recognise the return from the login screen.
     */
    private static final int REQUEST_CODE_SMARTONPA_LOGIN    = 1;

    /**
     * Inner class so it can read selectedLogin and close both dialogs of the enclosing activity.
     */
    private class DeleteDialogListener implements MessageDialogFragment.Listener {

        /**
         * The field is nulled after dismissing, so a second call does nothing.
         */
        private void dismissDeleteDialog() {
            if (deleteConfirmDialog != null) {
                deleteConfirmDialog.dismiss();
                deleteConfirmDialog = null;
            }
        }

        @Override
        public void onAttached(String tag) {
            if (DebugLog.traceEnabled) DebugLog.logDebug(DeleteDialogListener.class, ">> onDialogShown << : tag = " + tag);
        }

        @Override
        public void onButtonClicked(int which, String tag) {
            switch (which) {
            // OK deletes the account of the long-pressed id, clears the stored login id to an
            // empty string, closes both dialogs and forgets the selection; any other button closes
            // only the confirmation and leaves the list open.
            case DialogInterface.BUTTON_POSITIVE:
                AppModel.getInstance().deleteAccountByLoginId(selectedLogin.id);
                PreferenceStore.setLoginId(FrontPageNaActivity.this.getApplicationContext(), "");
                dismissDeleteDialog();
                dismissLoginListDialog();
                selectedLogin = null;
                break;
            default:
                dismissDeleteDialog();
                break;
            }
        }

        @Override
        public void onCancelled(String tag) {
            if (DebugLog.traceEnabled) DebugLog.logDebug(DeleteDialogListener.class, ">> onDialogCanceled << : tag = " + tag);
        }

        @Override
        public void onDismissed(String tag) {
            if (DebugLog.traceEnabled) DebugLog.logDebug(DeleteDialogListener.class, ">> onDialogDismissed << : tag = " + tag);
        }
    }

    private Button nextButton;

    LoginIdListDialog loginIdListDialog;

    private MessageDialogFragment deleteConfirmDialog;

    /**
     * 長押しで選択されたログインID項目
     */
    private LoginIdListDialog.LoginIdItem selectedLogin;

    private void dismissLoginListDialog() {
        if (this.loginIdListDialog != null) {
            this.loginIdListDialog.dismiss();
            this.loginIdListDialog = null;
        }
    }

    private void bindNextButton() {

        // NEXT ボタン
        nextButton = (Button)findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onNextClicked();
            }
        });
    }

    /**
     * In the NA region or with no saved ids, login starts at once with no id; otherwise the id
     * list is shown unless a dialog with its tag already exists, so repeated taps do not stack
     * dialogs.
     */
    private void onNextClicked() {
        List<String> ids = AppModel.getInstance().getLoginIdList();

        if (AppUtils.isNaRegion() || ids.size() == 0) {
            startLogin(null);
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_LOGIN_ID_LIST_DIALOG) == null) {
            // The cast requires getLoginIdList to return an ArrayList.
            loginIdListDialog = LoginIdListDialog.newInstance((ArrayList<String>) ids);
            loginIdListDialog.show(getSupportFragmentManager(), TAG_LOGIN_ID_LIST_DIALOG);
        }
    }

    /**
     * An empty or null id means a new login: a random state value is generated and sent under
     * extra_key_nonce, with login_id and extra_key_url set empty. A non-empty id such as "user1"
     * is sent under login_id instead.
     */
    private void startLogin(String loginId) {
        String idName = "login_id";
        Intent intent = new Intent(FrontPageNaActivity.this,LoginAseanActivity.class);
        if (TextUtils.isEmpty(loginId)) {
            loginId = AuthRequestUtil.generateRandomState();
            intent.putExtra("login_id", "");
            intent.putExtra("extra_key_url", "");
            idName = "extra_key_nonce";
        }
        intent.putExtra(idName, loginId);
        startActivityForResult(intent, REQUEST_CODE_SMARTONPA_LOGIN);
    }

    @Override
    public void onIdLongClicked(LoginIdListDialog.LoginIdItem item) {
        // Type 1 items cannot be deleted, so their long press is ignored.
        if (item.type == 1) {
            return;
        }
        this.selectedLogin = item;
        // Only one confirmation is shown at a time; its positive button reads the selectedLogin
        // stored just above.
        if (getSupportFragmentManager().findFragmentByTag(TAG_CONFIRM_DELETE_DIALOG) == null) {
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setTitle(getString(R.string.login_delete_confirm_title));
            builder.setMessage(getString(R.string.login_delete_confirm_message, "" + item.id));
            builder.setPositiveLabel(getString(R.string.ok));
            builder.setNegativeLabel(getString(R.string.cancel));
            this.deleteConfirmDialog = builder.create(null, MESSAGE_DELETE_CONFIRM);
            this.deleteConfirmDialog.setListener(new DeleteDialogListener());
            this.deleteConfirmDialog.show(getSupportFragmentManager(), TAG_CONFIRM_DELETE_DIALOG);
        }
    }

    @Override
    public void onCancelled() {
        dismissLoginListDialog();
    }

    @Override
    public void onIdSelected(LoginIdListDialog.LoginIdItem item) {
        dismissLoginListDialog();
        // Type 1 maps to a null id, which startLogin treats as a new login.
        startLogin(item.type == 1 ? null : item.id);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_SMARTONPA_LOGIN: // ログイン画面から戻ってきた
            // RESULT_OK finishes this screen; a cancel or failure rebinds the next button so the
            // user can try again.
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (DebugLog.traceEnabled) DebugLog.logDebug(this.getClass(), "login succeeded. This activity will finish");
                finish();
                break;
            default:
                bindNextButton();
                break;
            }
            break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スプラッシュ画面へ transit 済みの場合は、即終了
        if (isRedirectingToSplash()) return;

        setContentView(R.layout.front_page);

        bindNextButton();
    }

    /**
     * Returns no dialog once the activity is redirecting to the splash screen.
     */
    @Override
    public Dialog onCreateDialog(final int id, final Bundle args) {
        // スプラッシュ画面へ transit 済みの場合は、即終了
        if (isRedirectingToSplash()) return null;

        return super.onCreateDialog(id, args);
    }
}
