/*
 * Drives a login made of several asynchronous API calls. Each response comes back to onSuccess or
 * onError, and onSuccess chooses the next step from the command string. In the code-based run, the
 * controller fetches a terminalAppId and keeps it in AppModel as the pending login id. It then
 * logs in with the authorization code and state and fetches user info. It matches that info
 * against a stored account, which may mean logging in again with that account's terminalAppId.
 * Finally it either registers the terminal or asks the appliance API for the terminalAppId. The
 * fields account and userInfo carry state between steps; finishLogin and notifyLoginFailed clear
 * them and post the outcome to the caller through the handler.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Build;
import android.os.Handler;

import java.util.Date;

import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginAseanActivity;
import jp.co.welrirel.hms.smartlink.api.ApiBase.ApiCallback;
import jp.co.welrirel.hms.smartlink.api.NameHolder;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi.UserInfo;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログインコントローラ.
 */
public class LoginController2 implements ApiCallback, ApplianceApi.ResponseCallback {

    /** ログインインタフェース */
    public interface LoginCallback {
        /**
         * ログイン完了通知.
         *
         */
        public void onLoginSucceeded();

        /**
         * ログイン失敗通知.
         *
         * @param message エラーメッセージ
         * @param code 結果コード
         */
        public void onLoginFailed(String message, String code);

    }

    /** ベースActivity */
    private BaseDialogActivity activity = null;

    /** ログイン処理完了通知インターフェース */
    private LoginCallback callback = null;

    /** uiハンドラ */
    protected Handler handler = null;

    /** アカウント情報 */
    protected AccountInfo account = null;

    /** ユーザ情報 */
    protected UserInfo userInfo = null;

    /** リクエストパラメータ（認可コード、state、terminalAppId） */
    private String code = null;
    /**
     * Sent with code to requestIdPlatformLogin; both stay null when the two-argument constructor
     * is used, so a code-based entry point would then send nulls.
     */
    private String state = null;
    /**
     * Set only by the five-argument constructor and read only by loginByCodeWithTerminalAppId; the
     * other paths take the id from account or from AppModel's pending login id.
     */
    private String terminalAppId = null;

    /**
     * terminalAppId でのログインを要求したかどうか
     */
    private boolean terminalAppIdLogin = false;

    /**
     * 通信コールバック
     */
    ApplianceApi.ResponseCallback loginListener = new ApplianceApi.ResponseCallback() {

        /**
         * エラー通知.
         *
         * @param command 失敗した命令
         * @param statusCode ステータスコード
         * @param resultCode 結果コード
         */
        @Override
        public void onError(final String command, int statusCode, String resultCode) {
            if (DebugLog.errorEnabled) {
                DebugLog.logError(LoginController2.this.getClass(), "onError :" + command + ":" + statusCode + ":" + resultCode);
            }
            // Errors never reach onLoginFailed here: this listener serves only the
            // terminal-setting fetch in handleTerminalSettingResponse, and a failure there still
            // completes the login as a success.
            finishLogin();
        }

        /**
         * 完了通知.
         *
         * @param command 完了した命令文字列
         * @param object 結果
         */
        @Override
        public void onSuccess(String command, JSONObject object) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(LoginController2.this.getClass(), "onComplete :" + command);
            }
            // The result object is not read; success and failure of the settings fetch end the
            // same way.
            finishLogin();
        }
    };


    /**
     * コンストラクタ.
     *
     * @param activity ベースActivity
     * @param callback 処理完了通知インターフェース
     */
    public LoginController2(BaseDialogActivity activity, LoginCallback callback) {
        // Leaves code, state and terminalAppId null, which fits loginOnlyTerminalAppId, since that
        // path sends null code and state anyway.
        initialize(activity, callback);
    }

    /**
     * コンストラクタ.
     *
     * @param activity ベースActivity
     * @param callback 処理完了通知インターフェース
     * @param code 認可コード
     * @param state state
     */
    public LoginController2(BaseDialogActivity activity, LoginCallback callback, String code, String state) {
        this.code = code;
        this.state = state;
        // Order does not matter here: initialize sets only account, handler, activity and
        // callback, not the request parameters.
        initialize(activity, callback);
    }

    /**
     * コンストラクタ.
     *
     * @param activity ベースActivity
     * @param callback 処理完了通知インターフェース
     * @param code 認可コード
     * @param state state
     * @param terminalAppId terminalAppId
     */
    public LoginController2(BaseDialogActivity activity, LoginCallback callback, String code, String state, String terminalAppId) {
        this.code = code;
        this.state = state;
        this.terminalAppId = terminalAppId;
        initialize(activity, callback);
    }

    /**
     * 取得したTermIDを保持しログインを行う.
     *
     * @param response レスポンス
     */
    private void handleTerminalAppIdResponse(JSONObject response) {
        // Moves on to the credential login only when the terminalAppId parses; a JSONException
        // reports a system error and ends the run.
        try {
            String termId = SmartLinkApi.parseTerminalAppId(response);
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(this.getClass(), "[TermID] " + termId);
            }
            // AppModelに保持しておく
            AppModel.getInstance().setPendingLoginId(termId);
            // loginWithUserCredentials reads the id back from AppModel instead of taking it as an
            // argument, so the store above must come first.
            loginWithUserCredentials();
        } catch (JSONException e) {
            e.printStackTrace();
            showSystemError();
        }
    }

    /**
     * ユーザ情報レスポンスを処理する.
     *
     * @param response JSON response
     */
    private void handleUserInfoResponse(JSONObject response) {
        AppModel model = AppModel.getInstance();
        // Parsed into a local object, which is assigned to the field only after parsing succeeds.
        UserInfo userInfo = model.getSmartLinkApi().createUserInfo();
        if (DebugLog.traceEnabled) {
            String jsonStr = response.toString();
            DebugLog.logDebug(LoginController2.class, "ユーザ情報Json = " + jsonStr);
        }
        try {
            userInfo.parseUserInfo(response);
        } catch (JSONException e) {
            e.printStackTrace();
            showSystemError();
            return;
        }
        this.userInfo = userInfo;
        // ユーザ情報を見て, アカウントが登録済みであるかを判定する.
        AccountInfo dbAccount = model.getAccountByUserInfo(userInfo);
        if (dbAccount == null) {
            // アカウントが登録されていないので, 新規アカウントとして扱う.
            if (AppUtils.isTestMode() || AppUtils.isWarmModel()) {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(LoginController2.class, "Unknown login id. Handle as new account. userId = " + userInfo.getUserId() + ", nickName = " + userInfo.getNickname());
                }
            } else if (DebugLog.traceEnabled) {
                DebugLog.logDebug(LoginController2.class, "Unknown login id. Handle as new account. userId = " + userInfo.getUserId() + ", mailAddr = " + userInfo.getMailAddr());
            }
        } else {
            // newId is the identity the server now reports: the nickname in test mode or for the
            // warm model, the mail address otherwise, the same choice finishLogin makes.
            String newId;
            // テストモードと warm のときは nickname をログイン ID として使う.
            if (AppUtils.isTestMode() || AppUtils.isWarmModel()) {
                newId = userInfo.getNickname();
            } else {
                newId = userInfo.getMailAddr();
            }
            // Both account and the stored terminalAppId must be non-null here; account comes from
            // AppModel's current account in initialize.
            if (!dbAccount.getTerminalAppId().equals(account.getTerminalAppId())) {
                // DB のアカウントと terminalAppId が異なる場合は,
                // DB のアカウントの terminalAppId でログインし直す.
                if (DebugLog.traceEnabled) {
                    String dbId = dbAccount.getTerminalAppId();
                    String currentId = account.getTerminalAppId();
                    DebugLog.logDebug(LoginController2.class, "terminalAppId is different.\nDB = \n    " + dbId + "\ncurrent = \n    " + currentId);
                }
                // Switching account first makes the relogin use the stored account's id; returning
                // skips requestUserInfo and leaves the rest of the run to the response of that new
                // login request.
                account = dbAccount;
                loginWithTerminalAppId();
                return;
            } else {
                // 既存のアカウントが見つかった.
                account = dbAccount;
                if (!dbAccount.getLoginId().equals(newId)) {
                    if (DebugLog.traceEnabled) {
                        String oldId = dbAccount.getLoginId();
                        DebugLog.logDebug(LoginController2.class, "loginId is different.\nDB = \n    " + oldId + "\ncurrent = \n    " + newId);
                    }
                    // account and dbAccount are the same object here, so updateLoginId must
                    // receive the old id before setLoginId overwrites it.
                    model.updateLoginId(dbAccount.getLoginId(), newId);
                    account.setLoginId(newId);
                }
            }
        }
        // Reached both for an unregistered account and for a stored account whose terminalAppId
        // matches.
        requestUserInfo();
    }

    /**
     * ログイン完了.
     *
     */
    private void handleLoginResponse() {
        AppModel model = AppModel.getInstance();
        // Example: loginWithUserCredentials already set the account's terminalAppId to this same
        // pending id, so the check passes and the pending id is cleared; a login started by
        // loginByCodeWithTerminalAppId clears it only if the ids happen to match.
        String loginTAppId = model.getPendingLoginId();
        if (loginTAppId != null && loginTAppId.length() != 0 && loginTAppId.equals(account.getTerminalAppId())) {
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(LoginController2.class, "completeLogin  TermID:" + loginTAppId);
            }
            // 処理が完了したので、保持している TermID をクリアしておく
            model.setPendingLoginId(null);
        }
        // ユーザ情報を取得する.
        model.getSmartLinkApi().fetchUserInfo(account.getTerminalAppId(), model.getAppSecret(), this);
    }

    /**
     * 端末の登録完了処理.
     *
     * @param response JSON response
     */
    private void handleTerminalRegistered(JSONObject response) {
        try {
            // A missing or non-integer terminal_id is only printed; the login still finishes, just
            // without a stored terminal id for this user.
            int terminalId = response.getInt("terminal_id");
            // Stored per user id; handleTerminalSettingResponse reads it back with
            // account.getUserId().
            PreferenceStore.setTerminalId(activity, userInfo.getUserId(), terminalId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishLogin();
    }

    /**
     * 端末設定レスポンス処理.
     *
     */
    private void handleTerminalSettingResponse() {
        // The GCM-change flag is cleared before the registration update, so it stays cleared even
        // when that update fails.
        PreferenceStore.setChangeGcmId(activity, false);
        // 端末情報へ登録変更をする
        if (!AppModel.getInstance().updateRegisterTermInfo(account)) {
            showSystemError();
            return;
        }
        // ASEAN遷移先のUIからの処理かどうか判定
        if (isAseanReloginReady()) {
            String terminalAppId = account.getTerminalAppId();
            // The stored terminal id is read as an int and sent as a string.
            int terminalId = PreferenceStore.getTerminalId(AppModel.getInstance(), account.getUserId());
            AppModel.getInstance().getApplianceApi().fetchTerminalSetting(terminalAppId, String.valueOf(terminalId), loginListener);
        } else {
            finishLogin();
        }
    }

    /**
     * ユーザ API レスポンス処理.
     *
     */
    private void handleUsersResponse() {
        // The users response body is ignored; it only triggers the next appliance request.
        requestUserList();
    }

    /**
     * ログインIDとパスワードでログイン処理を行う.
     */
    private void loginWithUserCredentials() {
        // 保持している TermID を取得する
        String loginTAppId = AppModel.getInstance().getPendingLoginId();
        // アカウント情報を修正
        account.setTerminalAppId(loginTAppId);
        // account's terminalAppId is overwritten with the pending id first, so that
        // handleLoginResponse recognises it and clears the pending value.
        NameHolder nh = AppModel.getInstance().getAppSecret();
        // Sends the code and state given to the constructor together with the pending id.
        AppModel.getInstance().getSmartLinkApi().requestIdPlatformLogin(nh, code, state, loginTAppId, this);
    }

    /**
     * terminalAppIdでログイン処理を行う.
     */
    private void loginWithTerminalAppId() {
        // 参照するアカウントから terminalAppId を取得する
        String loginTAppId = account.getTerminalAppId();
        NameHolder nh = AppModel.getInstance().getAppSecret();
        // Code and state are null here, so the account's terminalAppId alone identifies the login.
        AppModel.getInstance().getSmartLinkApi().requestIdPlatformLogin(nh, null, null, loginTAppId, this);
        // Never reset anywhere in this class, so once set it stays true for the controller's
        // lifetime; isAseanReloginReady depends on it.
        terminalAppIdLogin = true;
    }

    /**
     * 認可コードに紐づいた TID 取得 API をコールする（認可コードログイン専用）
     */
    private void loginByCodeRequest() {

        NameHolder nh = AppModel.getInstance().getAppSecret();
        // Passes this controller as callback, so the result comes back through onSuccess or
        // onError.
        AppModel.getInstance().getSmartLinkApi().fetchTerminalAppId(nh, this);
    }

    /**
     * 共通初期化.
     *
     * @param activity ベース Activity
     * @param callback 処理完了通知インターフェース
     */
    private void initialize (BaseDialogActivity activity, LoginCallback callback) {
        // account starts as AppModel's current account at construction time; later steps read it
        // and may replace it.
        account = AppModel.getInstance().getCurrentAccount();
        // Handler() binds to the looper of the thread that builds the controller, so the runnables
        // posted by finishLogin and notifyLoginFailed run on that thread.
        handler = new Handler();
        this.activity = activity;
        this.callback = callback;

    }

    /**
     * ASEAN のログイン画面から terminalAppId でログインし, 端末設定の取得が必要かどうか
     *
     * @return true：端末設定の取得が必要
     */
    private boolean isAseanReloginReady() {
        // Example: a global build, after loginWithTerminalAppId, with a LoginAseanActivity whose
        // isFromUserPolicy is true, returns true; any other activity type returns false before the
        // cast is reached.
        if ((AppUtils.isGlobalBuild() || AppUtils.isTestMode() || AppUtils.isWarmModel())
                && terminalAppIdLogin && (activity instanceof LoginAseanActivity)) {
            return ((LoginAseanActivity) activity).isFromUserPolicy();
        }
        return false;
    }

    /**
     * ログイン処理完了.
     */
    private void finishLogin() {
        // Both account and userInfo must be non-null on entry; both are read here before being
        // cleared.
        AppModel model = AppModel.getInstance();
        // 認証成功を表す
        account.setRegistered(true);
        // アカウントの変更
        model.setCurrentAccount(account);
        // 取得したユーザ情報を保存する.
        model.setUserInfo(userInfo);
        // アカウントのログイン ID を変更する.
        // テストモードと warm ではニックネーム、通常は mail とする
        if (AppUtils.isTestMode() || AppUtils.isWarmModel()) {
            account.setLoginId(userInfo.getNickname());
        } else {
            account.setLoginId(userInfo.getMailAddr());
        }
        // アカウントのユーザ ID を変更する.
        model.getCurrentAccount().setUserId(userInfo.getUserId());
        // The record is saved only after the login id and user id have been set, and preferences
        // are synced from it afterwards.
        model.updateCurrentAccountRecord();
        model.syncPreferencesWithAccount(true);
        // State is cleared before posting; the runnable captures only activity and callback.
        account = null;
        userInfo = null;
        // Dismissing progress and notifying the caller happen on the handler's thread, whatever
        // thread reached this method.
        handler.post(new Runnable() {

            @Override
            public void run() {
                activity.dismissProgress();
                callback.onLoginSucceeded();
            }
        });
    }

    /**
     * ログイン処理失敗.
     *
     * @param message メッセージ
     * @param result 結果コード
     */
    private void notifyLoginFailed(final String message, final String result) {
        // Same teardown as finishLogin, but nothing is persisted; message and result are final so
        // the runnable can capture them.
        account = null;
        userInfo = null;
        handler.post(new Runnable() {

            @Override
            public void run() {
                activity.dismissProgress();
                callback.onLoginFailed(message,result);
            }
        });
    }
    /**
     * システムエラーを表示.
     */
    private void showSystemError() {
        if(DebugLog.errorEnabled) {
            DebugLog.logError(LoginController2.class, String.format("Fatal Error!!"));
        }
        String message = activity.getString(R.string.error_system);
        if(DebugLog.errorEnabled) {
            DebugLog.logError(LoginController2.class, activity.getString(R.string.error_system));
        }
        // System errors pass a null result code to onLoginFailed.
        notifyLoginFailed(message, null);
    }

    /**
     * users API をコールする.
     *
     */
    private void requestUserList() {
        AppModel.getInstance().getApplianceApi().fetchUserList(account.getTerminalAppId(), this);
    }

    /**
     * ユーザ情報をサーバへリクエストする.
     *
     */
    private void requestUserInfo() {
        String nickname = account.getNickname();
        // A null or empty nickname skips terminal registration and goes straight to the appliance
        // terminalAppId request.
        if (nickname != null && nickname.length() > 0) {
            // ニックネームがあるアカウントの場合は端末登録を行う.
            AppModel model = AppModel.getInstance();
            model.getSmartLinkApi().registerTerminal(model.getAppSecret(), nickname, "Android", Build.VERSION.RELEASE, PreferenceStore.getGcmId(activity), null, null, this, false);
        } else {
            // ニックネームがない場合は端末登録を行わない.
            requestTerminalAppId();
        }
    }

    /**
     * terminalAppId を要求する.
     *
     */
    private void requestTerminalAppId() {
        // Uses the account's current terminalAppId, which earlier steps may have replaced.
        AppModel.getInstance().getApplianceApi().fetchTerminalAppId(account.getTerminalAppId(), this);
    }

    /**
     * エラー通知.
     *
     * @param command 失敗した命令
     * @param statusCode ステータスコード
     * @param result 結果コード
     */
    @Override
    public void onError(final String command, int statusCode, String result) {
        if(DebugLog.errorEnabled) {
            DebugLog.logError(LoginController2.class, "onError :" + command + ":" + statusCode + ":" + result);
        }
        // ERROR_NETWORK, ERROR_TIMEOUT and ERROR_RELOGIN are checked only for statusCode -1, and
        // ERROR_UNAUTHORIZED, CODE_ACCOUNT_LOCKED and CODE_UNAUTHORIZED only for other statuses.
        // result must be non-null, since each branch calls result.equals, and checkMaintenance is
        // set only for a timeout or an unmatched code.
        boolean checkMaintenance = false;
        String message = null;

        // ステータスコード「-1」の場合
        if(statusCode == -1) {
            // リザルトコード ERROR_NETWORK の場合
            if(result.equals(ResultCodes.ERROR_NETWORK)) {
                // エラーメッセージ：クラウドエラー
                message = activity.getString(R.string.error_cloud);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class, activity.getString(R.string.error_cloud));
                }
            }
            // リザルトコード ERROR_TIMEOUT の場合
            else if (result.equals(ResultCodes.ERROR_TIMEOUT)) {
                // エラーメッセージ：タイムアウト
                message = activity.getString(R.string.error_timeout);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class, activity.getString(R.string.error_timeout));
                }
                // メンテナンス中かをチェックする
                checkMaintenance = true;
            } else if (result.equals(ResultCodes.ERROR_RELOGIN)) {
                // エラーメッセージ：再ログイン
                message = activity.getString(R.string.error_relogin);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class, activity.getString(R.string.error_relogin));
                }
            }
            // それ以外の場合
            else {
                // エラーメッセージ：システムエラー
                message = activity.getString(R.string.error_system);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class, activity.getString(R.string.error_system));
                }
                // メンテナンス中かをチェックする
                checkMaintenance = true;
            }
        }
        // それ以外の場合
        else {
            // リザルトコード ERROR_UNAUTHORIZED の場合
            if(result.equals(ResultCodes.ERROR_UNAUTHORIZED)) {
                // エラーメッセージ：認証エラー
                message = activity.getString(R.string.error_authentication);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class, activity.getString(R.string.error_authentication) + ("  getErrorCode:"+result));
                }
            }
            // リザルトコード CODE_ACCOUNT_LOCKED の場合
            else if(result.equals(ResultCodes.CODE_ACCOUNT_LOCKED)) {
                // エラーメッセージ：ロックアウト
                message = activity.getString(R.string.error_account_lock);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class,   activity.getString(R.string.error_account_lock) + ("  getErrorCode:"+result));
                }
            }
            // リザルトコード CODE_UNAUTHORIZED の場合
            else if(result.equals(ResultCodes.CODE_UNAUTHORIZED)) {
                // エラーメッセージ：認証エラー
                message = activity.getString(R.string.error_authentication);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class,   activity.getString(R.string.error_authentication) + ("  getErrorCode:"+statusCode));
                }
            }
            // それ以外の場合
            else {
                // エラーメッセージ：システムエラー
                message = activity.getString(R.string.error_system);
                if(DebugLog.errorEnabled) {
                    DebugLog.logError(LoginController2.class,   activity.getString(R.string.error_system) + ("  getErrorCode:"+statusCode));
                }
                // メンテナンス中かをチェックする
                checkMaintenance = true;
            }
        }

        // メンテナンス中かをチェックする
        if (checkMaintenance && (command.equals("setting/terminalAppId/") || command.equals("setting/login/"))) {
            // Maintenance is checked only after failures of these two commands. Example: a timeout
            // on setting/login/ while the current time lies inside the stored maintenance period
            // replaces the result with CODE_SERVER_MAINTENANCE and the message with the
            // maintenance title.
            InformationInfo informationInfo = PreferenceStore.getMaintenanceInfo(activity);
            // The maintenance info formats the current time itself, so isInPeriodString compares
            // strings in a single format.
            final String currentTime = informationInfo.formatDateTime(new Date());
            if (informationInfo.isInPeriodString(currentTime)) {
                result = ResultCodes.CODE_SERVER_MAINTENANCE;
                message = informationInfo.getTitle();
                if(DebugLog.debugEnabled) {
                    DebugLog.logInfo(LoginController2.class,   "onError  In server maintenance."  + ("  message:"+message + ", getErrorCode:"+statusCode));
                }
            }
        }

        // Every error ends the run here; nothing is retried.
        notifyLoginFailed(message, result);
    }

    /**
     * 完了通知.
     *
     * @param command 完了した命令文字列
     * @param response 結果
     */
    @Override
    public void onSuccess(String command, JSONObject response) {
        if(DebugLog.traceEnabled) {
            DebugLog.logDebug(LoginController2.class, "onComplete");
        }
        // compareTo(...) == 0 is plain string equality. An unrecognised command is only logged, so
        // no callback reaches the caller for it.
        if (command.compareTo("setting/terminalAppId/") == 0) {
            handleTerminalAppIdResponse(response);
        } else if (command.compareTo("setting/login/") == 0) {
            // The login response body is not read; the next step uses only account and AppModel.
            handleLoginResponse();
        } else if(command.compareTo("setting/userInfo") == 0) {
            handleUserInfoResponse(response);
        } else if(command.compareTo("setting/terminal") == 0) {
            handleTerminalSettingResponse();
        } else if(command.compareTo("users") == 0) {
            handleUsersResponse();
         } else if (command.compareTo("terminals") == 0) {
            if (DebugLog.traceEnabled) {
                String str = String.valueOf(response);
                DebugLog.logDebug(LoginController2.class, "端末登録完了 responce:" + str);
            }
            handleTerminalRegistered(response);
        } else {
            if (DebugLog.errorEnabled) {
                DebugLog.logError(LoginController2.class, "Not support command:" + command);
            }
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(LoginController2.class, "return onComplete:" + command);
        }
    }

    /**
     * 認可コード取得からの TID 取得処理と自動ログイン処理を行う.
     */
    public void loginByCode() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(LoginController2.class, "loginByCode()");
        }
        // Progress is shown before the first request; finishLogin and notifyLoginFailed dismiss
        // it.
        activity.showProgress(activity.getString(R.string.progress_login));

        // 認可コードログイン
        loginByCodeRequest();
    }

    /**
     * 認可コードでログイン処理を行う.
     */
    public void loginByCodeWithTerminalAppId() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(LoginController2.class, "loginByCodeWithTerminalAppId()");
        }
        activity.showProgress(activity.getString(R.string.progress_login));

        // 認可コードログイン
        NameHolder nh = AppModel.getInstance().getAppSecret();
        // Unlike loginWithUserCredentials, this neither reads nor stores the pending id and leaves
        // account's terminalAppId unchanged; it uses the values given to the five-argument
        // constructor.
        AppModel.getInstance().getSmartLinkApi().requestIdPlatformLogin(nh, code, state, terminalAppId, this);
    }

    /**
     * TID でログインする.
     */
    public void loginOnlyTerminalAppId() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(LoginController2.class, "loginOnlyTerminalAppId()");
        }
        activity.showProgress(activity.getString(R.string.progress_login));
        // Goes through loginWithTerminalAppId so that terminalAppIdLogin is set, letting this path
        // fetch terminal settings at the end for the ASEAN screen.
        loginWithTerminalAppId();
    }

}
