/*
 * Shows a screen for entering the device nickname, using the registration layout or the change
 * layout depending on the "initial" extra. onCreate fills the field with the stored nickname, or
 * with the device model, and wires the next button. That button validates the text and then calls
 * registerNickname, which starts the registerTerminal request with this activity as the callback.
 * onSuccess saves the nickname, goes to the appliance list and finishes; onError shows an error
 * dialog. Both callbacks post their UI work through the shared handler, so it must exist before a
 * response arrives.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.TextValidator;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONObject;

public class NicknameActivity extends BaseDialogActivity implements ApiBase.ApiCallback {

    /**
     * Action set by createIntent, so any intent built through it carries this value.
     */
    public static final String ACTION_NICKNAME = AppModel.PACKAGE_NAME + ".NICKNAME";

    /**
     * Stays null until onCreate or onRestoreInstanceState assigns it; onError and onSuccess
     * dereference it.
     */
    private Handler handler = null;

    /**
     * インテントの生成
     *
     * @param intent     設定対象のインテント
     * @param initialize 初回遷移の場合はtrue
     * @return 設定済みのインテント
     */
    public static Intent createIntent(Intent intent, boolean initialize) {
        // Changes the caller's intent in place and returns that same object; onCreate treats a
        // missing "initial" extra as true.
        intent.setAction(ACTION_NICKNAME);
        intent.putExtra("initial", initialize);
        return intent;
    }

    @Override
    public void onError(final String api, final int code, final String message) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s", code, message));
        }

        // Posting runs dismissProgress and showError on the thread that created the handler, which
        // is the thread onCreate runs on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                /** 進捗ダイアログ(クラウド通信中)を終了 */
                dismissProgress();
                /** エラーダイアログ表示 */
                showError(api, code, message);
            }
        });
    }

    /**
     * 機器のニックネーム登録を行う。
     *
     * @param nickname 登録するニックネーム
     */
    public void registerNickname(final String nickname) {

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "doRegist()");
        }

        // This progress dialog is closed only by the runnables posted from onSuccess or onError.
        showProgress(getString(R.string.progress_nickname));

        // Passes this as the callback, so the result arrives in onSuccess or onError. onSuccess
        // reads the text field again rather than using the nickname argument.
        final AppModel model = AppModel.getInstance();

        /** ニックネーム登録 */
        model.getSmartLinkApi().registerTerminal(model.getAppSecret(), nickname, "Android",
                Build.VERSION.RELEASE, PreferenceStore.getGcmId(this), null,
                null, this, true);
    }

    /**
     * エラーダイアログを表示する。再ログインが必要な場合はOKボタンのタップで自画面をfinishする。
     */
    protected void showError(String api, int code, String message) {
        String errString = getString(R.string.error_system);
        // Only code -1 picks a specific message from the message string. For example, code -1 with
        // ERROR_TIMEOUT gives error_timeout, while any other code keeps error_system.
        if (code == -1) {
            if (message.equals(ResultCodes.ERROR_NETWORK)) {
                /** クラウドからのエラーレスポンス（タイムアウト無し）の場合 */
                errString = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_cloud));
                }
            } else if (message.equals(ResultCodes.ERROR_TIMEOUT)) {
                /** クラウドからのエラーレスポンス（タイムアウト有り）の場合 */
                errString = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_timeout));
                }
            } else if (message.equals(ResultCodes.ERROR_RELOGIN)) {
                /** 再ログインが必要な場合 */
                errString = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_relogin));
                }
                // Sets the inherited flag that the dialog listener below checks to decide whether
                // to leave this screen.
                isInitialized = true;
            } else {
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_system));
                }
            }
        } else {
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + code);
            }
        }
        // When the dialog closes, the screen switches to appliance-list mode and finishes only if
        // the relogin branch set the flag, which is cleared first; for every other error the
        // dialog simply closes and the screen stays open.
        showMessage(errString, new BaseDialogActivity.MessageListener() {
            @Override
            public void onResult(int code) {
                // 再ログインが必要な場合は画面遷移して自画面を終了
                if (isInitialized) {
                    isInitialized = false;
                    ActivityNavigator.getInstance().toApplianceListMode(asBaseDialogActivity());
                    finish();
                }
            }
        });
    }

    @Override
    public void onSuccess(String api, JSONObject response) {

        // Takes the nickname from the field as it is now, not from the value sent with the
        // request.
        final TextView txt = (TextView) findViewById(R.id.edtNickname);
        final String value = txt.getText().toString();

        // If saving fails, only a message is posted; the navigation below still happens.
        if (!AppModel.getInstance().updateNicknameAndSave(value)) {
            handler.post(new Runnable() {
                public void run() {
                    showSimpleMessage(getString(R.string.error_system));
                }
            });
        }

        /** 機器一覧画面へ遷移する */
        ActivityNavigator.getInstance().toApplianceListDefault(this);

        // Posted after navigation has already started, so the progress dialog is closed and the
        // screen finished on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                /** 進捗ダイアログ(クラウド通信中)を終了 */
                dismissProgress();
                // 自画面をクローズ
                finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returning here skips setContentView and the handler setup, so no views or click handling
        // exist in this case.
        if (isRedirectingToSplash()) {
            // 再生成要求が発生した場合は何もしない。
            return;
        }

        // インテントを取得
        final boolean isInitialMode = getIntent().getBooleanExtra("initial", true);

        // 初回登録かニックネーム変更かでレイアウトを切り替える。
        int layoutId = isInitialMode ? R.layout.nickname_register : R.layout.nickname_change;
        setContentView(layoutId);

        // getSupportActionBar is usable only after this call installs the toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

        // タイトルを設定
        String title = isInitialMode ? getString(R.string.title_register_nickname)
                : getString(R.string.drawer_menu_change_device_name);
        // ニックネーム変更時にはActionBarの戻るボタンを表示する。
        if (!isInitialMode && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(title);

        //Handlerの生成(MainLooper)
        handler = new Handler();

        // 次へボタンの処理
        final Button bntNext = (Button) findViewById(R.id.btnNext);
        bntNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the screen isn't resumed or a previous tap has marked it
                // busy, so a quick double tap can't start two requests.
                if (!isResumed() || isBusy()) {
                    // すでにクリック処理されている場合はスキップ
                    return;
                }
                setBusy(true);
                final TextView txt = (TextView) findViewById(R.id.edtNickname);
                final String value = txt.getText().toString();
                // Checks run in order: an empty value fails first, and the forbidden-character
                // check applies only to non-empty text.
                if (value.isEmpty()) {
                    //ニックネームが未入力場合はエラーダイアログを表示する
                    asBaseDialogActivity().showSimpleMessage(
                            getString(R.string.error_not_input, getString(R.string.nickname)));
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.nickname)));
                    }
                } else if(TextValidator.containsForbiddenChar(value)) {
                    //禁則文字が含まれる場合はエラーダイアログを表示
                    asBaseDialogActivity().showSimpleMessage(
                            getString(R.string.error_input_format));
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_input_format));
                    }
                } else {
                    // Only input that passes both checks reaches the cloud request.
                    registerNickname(value);
                }
            }
        });

        // 現在のニックネームを表示
        String nickname = AppModel.getInstance().getCurrentNickname();
        // If no nickname is stored, the device model is used, cut to the MAX_NICKNAME resource.
        // For example, with a limit of 10 a 14-character model keeps its first 10 characters.
        if (nickname.isEmpty()) {
            nickname = Build.MODEL;
            int maxLength = getResources().getInteger(R.integer.MAX_NICKNAME);
            if (nickname.length() > maxLength) {
                nickname = nickname.substring(0, maxLength);
            }
        }

        final TextView txt = (TextView) findViewById(R.id.edtNickname);
        // Fills the same field that the click handler and onSuccess read.
        txt.setText(nickname);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // 戻るボタン
        case android.R.id.home:
            // The up button goes to the default appliance list and does not call finish here.
            ActivityNavigator.getInstance().toApplianceListDefault(this);
            return true;
        default:
            // Any other item is handled by the base class.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Creates a handler only when none exists, so one already made in onCreate is kept.
        if (handler == null) {
            handler = new Handler();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }

        // No extra state is saved; the nickname text depends on the base class's default saving.
        super.onSaveInstanceState(outState);
    }

}
