/*
 * Runs the multi-step login as a chain of asynchronous API calls; every reply comes back through
 * onSuccess or onError and is dispatched by command name. login stores the screen, callback and
 * account in fields, shows progress and calls requestLogin. From there the chain gets a terminal
 * app ID if none is known, logs in and fetches user info. It then either logs in again after
 * fixing a stored login ID, or registers the terminal. pendingInfo and pendingUser hold the
 * in-progress state. completeSuccess or completeWithError clears them, hides the progress display
 * and posts the final callback through handler.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Build;
import android.os.Handler;

import java.util.Date;

import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.NameHolder;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi.UserInfo;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン処理を行う。
 */
public class LoginController
    implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback {

    /** 画面表示用コンテキスト */
    private BaseDialogActivity loginView = null;

    /** Activity用コールバックインターフェース */
    private LoginCallback loginListener = null;

    /** handler */
    protected Handler handler = null;

    /** ログインアカウント情報 */
    protected AccountInfo pendingInfo = null;

    /** ログイン時ユーザ情報 */
    protected UserInfo pendingUser = null;

    /**
     * Both methods are called through handler, on the thread that called login, after the progress
     * display is dismissed.
     */
    public interface LoginCallback {
        void onSuccess();
        void onFailure(String message, String errorCode);
    };

    /**
     * TermID取得完了処理
     * @param response レスポンス
     */
    private void handleTermId(JSONObject response) {
        try {
            String termId = SmartLinkApi.parseTerminalAppId(response);
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), "[TermID] " + termId);
            }
            AppModel appModel = AppModel.getInstance();
            // Stored as the pending login ID, so that requestLogin, finding no terminal app ID on
            // the account, picks it up and sends the login request instead of fetching again.
            appModel.setPendingLoginId(termId);
            requestLogin();

        } catch (JSONException e) {
            e.printStackTrace();
            reportSystemError();
        }
    }

    /**
     * ユーザ情報取得完了処理
     * @param response レスポンス
     */
    private void handleUserInfo(JSONObject response) {
        AppModel appModel = AppModel.getInstance();

        // pendingUser is set only after parsing succeeds, since completeSuccess and terminal
        // registration read it later.
        UserInfo user = appModel.getSmartLinkApi().createUserInfo();
        try {
            user.parseUserInfo(response);

        } catch (JSONException e) {
            e.printStackTrace();
            reportSystemError();
            return;
        }
        pendingUser = user;

        // Example: if a stored account for this user has login ID A while pendingInfo has B, its
        // record is changed to B and login runs again. A matching ID or no stored account goes on
        // to terminal registration.
        AccountInfo info = appModel.getAccountByUserInfo(user);
        if (info != null) {
            // ユーザ情報に該当するアカウントがある場合
            String loginId = pendingInfo.getLoginId();
            if (!info.getLoginId().equals(loginId)) {
                // LoginIDが一致しない場合はレコード更新
                if (appModel.updateLoginId(info.getLoginId(), loginId)) {
                    requestLogin();
                } else {
                    reportSystemError();
                }
                return;
            }
        }
        registerTerminal();
    }

    /**
     * ログイン完了処理
     */
    private void handleLoginComplete() {
        AppModel appModel = AppModel.getInstance();
        String termId = appModel.getPendingLoginId();
        // The pending ID is cleared only when it matches the account's terminal app ID, that is,
        // after requestLogin copied it onto the account.
        if ((termId != null) &&
            (termId.length() != 0) &&
            (termId.equals(pendingInfo.getTerminalAppId()) == true)) {
            if (DebugLog.dumpEnabled) {
            
                DebugLog.logVerbose(LoginController.class, "completeLogin  TermID:" + termId);
            }

            appModel.setPendingLoginId(null);
        }
        // Next step of the chain; onSuccess routes a "setting/userInfo" reply to handleUserInfo.
        appModel.getSmartLinkApi().fetchUserInfo(
                pendingInfo.getTerminalAppId(), appModel.getAppSecret(), this);
    }

    /**
     * 端末登録完了処理
     */
    private void handleTerminalRegistered(JSONObject response) {
        try {
            // A response without terminal_id is only logged: login still succeeds, but no terminal
            // ID is stored.
            int terminalId = response.getInt("terminal_id");
            PreferenceStore.setTerminalId(loginView, pendingUser.getUserId(), terminalId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        completeSuccess();
    }

    /**
     * 変更端末情報更新完了処理
     */
    private void handleTerminalSetting() {
        // The flag is cleared before the record update, so it stays cleared even when that update
        // fails and login reports a system error.
        PreferenceStore.setChangeGcmId(loginView, false);
        if (!AppModel.getInstance().updateRegisterTermInfo(pendingInfo)) {
            reportSystemError();
            return;
        }
        completeSuccess();
    }

    /**
     * ユーザ一覧取得完了
     */
    private void handleUsers() {
        fetchUserList();
    }

    /**
     * ログイン要求を行う。
     */
    private void requestLogin() {
        AccountInfo info = pendingInfo;
        AppModel appModel = AppModel.getInstance();
        // Fills in the account details before the IDs below are read.
        appModel.loadAccountDetails(info);

        // Login IDを取得し、サーバー情報を取得
        String loginId = info.getLoginId();
        String boxId = info.getBoxId();
        String termId = info.getTerminalAppId();

        // Falls back to a terminal app ID fetched earlier in this chain. Example: a first login
        // with no ID fetches one and handleTermId stores it as pending; this second call then
        // copies it onto the account and sends the login request.
        if ((termId == null) || (termId.length() == 0)) {
            termId = AppModel.getInstance().getPendingLoginId();
            info.setTerminalAppId(termId);
        }

        NameHolder nameHolder = AppModel.getInstance().getAppSecret();

        if ((termId == null) ||
            (termId.length() == 0)) {
            appModel.getSmartLinkApi().fetchTerminalAppId(nameHolder, this);

        } else {
            appModel.getSmartLinkApi().requestLogin(nameHolder, loginId, boxId, termId, this);
        }
    }

    /**
     * ログイン完了処理
     */
    private void completeSuccess() {
        AppModel appModel = AppModel.getInstance();

        appModel.setCurrentAccount(pendingInfo);
        appModel.setUserInfo(pendingUser);
        // The user ID is written to the account AppModel now reports as current. That record is
        // then saved, and preferences are synced from it.
        appModel.getCurrentAccount().setUserId(pendingUser.getUserId());
        appModel.updateCurrentAccountRecord();
        appModel.syncPreferencesWithAccount(false);

        // Cleared before the callback is posted, so the controller holds no login state once the
        // result is delivered.
        pendingInfo = null;
        pendingUser = null;

        // UIスレッドを使って画面を閉じ、Activityにコールバック
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginView.dismissProgress();
                loginListener.onSuccess();
            }
        });
    }

    /**
     * ログイン失敗処理
     * @param message エラーメッセージ
     * @param errorCode エラーコード
     */
    private void completeWithError(String message, String errorCode) {
        pendingInfo = null;
        pendingUser = null;

        // Activityにコールバック
        final String msg = message;
        final String errCode = errorCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginView.dismissProgress();
                loginListener.onFailure(msg, errCode);
            }
        });
    }

    /**
     * （システム）エラー処理
     */
    private void reportSystemError() {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(LoginController.class, String.format("Fatal Error!!"));
        }
        String message = loginView.getString(R.string.error_system);
        if (DebugLog.warnEnabled) {
            DebugLog.logError(LoginController.class, loginView.getString(R.string.error_system));
        }

        // A system error reaches onFailure with a null error code.
        completeWithError(message, null);
    }

    /**
     * ユーザ一覧を取得する。
     */
    private void fetchUserList() {
        AppModel.getInstance().getApplianceApi().requestUserList(pendingInfo.getTerminalAppId(), this);
    }

    /**
     * 端末登録要求を行う。
     */
    private void registerTerminal() {
        AppModel appModel = AppModel.getInstance();

        // 端末ニックネームの設定
        String nickName = pendingInfo.getNickname();

        // 端末ニックネームがない場合は取得、ある場合は登録処理へ
        if (nickName == null ||
            nickName.length() <= 0) {
            // With no nickname, terminal info is requested instead of registering. With a
            // nickname, the terminal is registered as "Android" with the OS release and the stored
            // GCM ID.
            fetchTerminalInfo();

        } else {
            appModel.getSmartLinkApi().registerTerminal(
                appModel.getAppSecret(), nickName, "Android", Build.VERSION.RELEASE, PreferenceStore.getGcmId(loginView), null, null, this, false);
        }
    }

    /**
     * 端末情報取得を行う
     */
    private void fetchTerminalInfo() {
        AppModel.getInstance().getApplianceApi().requestTerminalInfo(pendingInfo.getTerminalAppId(), this);
    }

    @Override
    public void onError(String command, int errorNo, String errorCode) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(LoginController.class, "onError :" + command + ":" + errorNo + ":" + errorCode);
        }

        boolean is_server_maintenance = false;
        String message  = null;

        // errorCode must not be null in either branch. Timeouts and unrecognised codes set
        // is_server_maintenance, so that a stored maintenance period can replace the message
        // below.
        if (errorNo == -1) {
            //ここは標準HTTPエラー
            if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
                message = loginView.getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_cloud)); }
            }
            else if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                is_server_maintenance = true;
                message = loginView.getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_timeout)); }
            }
            else if (errorCode.equals(ResultCodes.ERROR_RELOGIN)) {
                message = loginView.getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_relogin)); }
            }
            else {
                is_server_maintenance = true;
                message = loginView.getString(R.string.error_system);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_system)); }
            }
        }
        else {
            //ここはAPI内エラーコードで定義されているエラー
            if (errorCode.equals(ResultCodes.ERROR_UNAUTHORIZED)) {
                message = loginView.getString(R.string.error_authentication);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_authentication) +  "  getErrorCode:" + errorCode); }
            }
            else if (errorCode.equals(ResultCodes.CODE_ACCOUNT_LOCKED)) {
                message = loginView.getString(R.string.error_account_lock);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_account_lock) +  "  getErrorCode:" + errorCode); }
            }
            else if (errorCode.equals(ResultCodes.CODE_UNAUTHORIZED)) {
                message = loginView.getString(R.string.error_authentication);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_authentication) +  "  getErrorCode:" + errorNo); }
            }
            else {
                is_server_maintenance = true;
                message = loginView.getString(R.string.error_system);
                if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, loginView.getString(R.string.error_system) +  "  getErrorCode:" + errorNo); }
            }
        }

        // Only the terminal app ID and login requests are checked against the stored maintenance
        // period. Example: if now falls inside that period, errorCode becomes
        // CODE_SERVER_MAINTENANCE and the message becomes the maintenance title.
        if (is_server_maintenance) {
            //サーバ障害チェック
            if (command.equals("setting/terminalAppId/")
             || command.equals("setting/login/")) {
                //取得要求中の場合はサーバーメンテナンスチェック
                InformationInfo maintenanceInfo = PreferenceStore.getMaintenanceInfo(loginView);

                if (maintenanceInfo.isInPeriodString(maintenanceInfo.formatDateTime(new Date()))) {
                    //保存されてるメンテナンス情報よりサーバー障害
                    errorCode = ResultCodes.CODE_SERVER_MAINTENANCE;
                    message = maintenanceInfo.getTitle();
                    if (DebugLog.debugEnabled) { DebugLog.logInfo(LoginController.class, "onError  In server maintenance."  + "  message:" + message + ", getErrorCode:" + errorNo); }
                }
            }
        }

        // Every error, at whatever step, ends the chain here with the pending state cleared.
        completeWithError(message, errorCode);
    }

    @Override
    public void onSuccess(String command, JSONObject data) {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(LoginController.class, "onComplete"); }

        // コマンドごとの処理に分岐
        if (command.compareTo("setting/terminalAppId/") == 0) {
            handleTermId(data);

        } else if (command.compareTo("setting/login/") == 0) {
            handleLoginComplete();

        } else if (command.compareTo("setting/userInfo") == 0) {
            handleUserInfo(data);

        } else if (command.compareTo("setting/terminal") == 0) {
            handleTerminalSetting();

        } else if (command.compareTo("users") == 0) {
            handleUsers();

        } else if (command.compareTo("terminals") == 0) {
            if (DebugLog.traceEnabled) {
                String str = String.valueOf(data);
                DebugLog.logError(LoginController.class, "端末登録完了 responce:" + str + "");
            }
            handleTerminalRegistered(data);

        } else {
            if (DebugLog.warnEnabled) { DebugLog.logError(LoginController.class, "Not support command:" + command); }
        }

        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(LoginController.class, "return onComplete:" + command);
        }
    }

    /**
     * アプリ画面に関する処理を行う。ログイン処理
     * @param view ログイン画面のコンテキスト
     * @param info ログインアカウント情報。nullの場合、現在アカウントとなる。
     * @param listener ログイン完了Activity用コールバックインターフェース
     * @return エラーコード 0:エラーなし
     */
    public int login(BaseDialogActivity view, AccountInfo info, LoginCallback listener) {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(LoginController.class, "login()"); }

        // 画面情報
        handler = new Handler();
        loginView = view;
        loginListener = listener;

        // ログイン情報
        pendingInfo = info;
        if (pendingInfo == null) {
            pendingInfo = AppModel.getInstance().getCurrentAccount();
        }

        //進捗表示
        loginView.showProgress(view.getString(R.string.progress_login));

        //ログイン要求
        requestLogin();

        // Always 0; success or failure arrives later through the LoginCallback.
        return 0;
    }
}
