/*
 * Reacts to the system locale-change broadcast by sending the appliance API's default request for
 * this terminal, but only when the network is available, a login id is stored, an account exists
 * and a terminal id has been assigned. goAsync keeps the broadcast alive until the response
 * callback finishes it. When offline, when no login id is stored, or when the request fails, it
 * sets the update-locale-failed preference instead; a missing account or terminal id is only
 * logged.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 言語設定変更検知Receiver
 */
public class LocaleChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // Matches the platform's ACTION_LOCALE_CHANGED string; other actions are ignored.
        if(intent.getAction().equals("android.intent.action.LOCALE_CHANGED")){
        	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "locale : ACTION_LOCALE_CHANGED is called");}
        	
        	// ネットワーク有効チェック
            if(!AppUtils.isNetworkUnavailable(context)){
                AppModel app = AppModel.getInstance();
                
                // 自動ログイン時
                if(!TextUtils.isEmpty(app.getLoginIdPref())){

                	// Language, country and script are only logged; the request carries just the
                	// app id and the terminal id.
                	Locale locale = Locale.getDefault();
                	String country = "";
                	String lang = "";
                	String script = "";

                	// 言語、国、スクリプトコード
                	lang = locale.getLanguage();
                	country = locale.getCountry();

                	// Android ver5以上の場合
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                		// Locale.getScript exists from API 21, so older devices log an empty
                		// script.
                		script = locale.getScript();
                	}
                	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "locale : lang=" + lang + ", country=" + country + ", script=" + script + ", default=" + locale);}

                	// アカウント取得
                	app.createDefaultAccountAsean();
                	// The default account is created first; if there is still no current account,
                	// the receiver stops without setting the flag.
                	AccountInfo currentAccount = app.getCurrentAccount();
                	if(currentAccount == null) {
                		if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "this app is not used yet. 1");}
                		return;
                	}
                	
                	// 端末ID取得
                	int terminalId = PreferenceStore.getTerminalId(context, currentAccount.getUserId());
                	// goAsync is called only on the send path, so every other path ends the
                	// broadcast when onReceive returns.
                	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "userId = " + currentAccount.getUserId() + ", terminalId = " + terminalId);}
                	
                	// 端末IDがすでに割り振られている場合のみ処理
                	if(terminalId != 0){
                		// default APIリクエスト
                		app.getApplianceApi().sendDefault(currentAccount.getTerminalAppId(), String.valueOf(terminalId), new TerminalUpdateCallback(context, goAsync()));
                	}
                	else{
                		if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "this app is not used yet. 2");}
                	}
                }
                else{
                	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "not auto login");}
                    // Same flag as the offline case, so both are recorded the same way.
                    PreferenceStore.setUpdateLocaleFailed(context, true);
                }
            } else {
            	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "locale changed but offline");}
                PreferenceStore.setUpdateLocaleFailed(context, true);
            }
        }
	}
	
	/**
	 * 端末更新API要求コールバック
	 */
	private class TerminalUpdateCallback implements ApplianceApi.ResponseCallback {
		Context context;	// 保存用コンテキスト
		/**
		 * Result from goAsync; each callback finishes it once, ending the broadcast, and the null
		 * check covers construction without one.
		 */
		PendingResult pendingResult;
		TerminalUpdateCallback(Context context, PendingResult pendingResult) {
			this.context = context;
			this.pendingResult = pendingResult;
		}
		
		@Override
		public void onError(String operationId, int errorCode, String message) {
        	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "locale changed but updateTerminal failed.");}
			
            // A failed request sets the same flag as the offline and no-login paths.
            PreferenceStore.setUpdateLocaleFailed(this.context, true);
            if (pendingResult != null) {
                pendingResult.finish();
            }
		}

		@Override
		public void onSuccess(String operationId, JSONObject result) {
        	if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "updateTerminal successed");}
			
			// 成功したら特に後処理は無し
            if (pendingResult != null) {
                pendingResult.finish();
            }
		}
	}
}
