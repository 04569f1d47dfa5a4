/*
 * Gives activities a shared way to show a spinner (dialog id 101), a one-button message (102) and
 * a two-button confirm (103) through the managed-dialog API, and holds back dialogs, activity
 * starts and finish while the activity is not resumed. The show methods put the text under
 * "MESSAGE" in a Bundle and call showDialog. onCreateDialog builds each dialog the first time, and
 * onPrepareDialog only refreshes the message when a cached dialog is reused. Requests made while
 * paused are kept in fields and replayed in onResume: first a message or confirm, then the queued
 * intent, then the finish. A busy flag is cleared on resume and whenever any of the three dialogs
 * is dismissed.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;

public class BaseDialogActivity extends AppCompatActivity {

	protected boolean isSmartLinkEnabled;
	/**
	 * Set by onCreateDialog for id 101 and cleared by dismissProgress, so isProgressShowing turns
	 * false once the spinner is removed.
	 */
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * Only the message path sets this to true; any button of dialog 102 or 103 sets it back to
	 * false.
	 */
	private boolean mIsAlertShow = false;
	protected boolean isInitialized = false;

	/**
	 * Set at the end of onDestroy; after that the show methods do nothing and dismissProgress
	 * skips removeDialog.
	 */
	private boolean mIsDestroy = false;

	/**
	 * removeDialog drops the cached 101 dialog, so the next showProgress builds a new one through
	 * onCreateDialog.
	 */
	public void dismissProgress() {
		if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> dismissProgress  mIsDestroy:"+mIsDestroy);
		if(!mIsDestroy){
			removeDialog(101);
		}
        mProgressDialog = null;
		setBusy(false);
	}

	public boolean isBusy() {
		return mIsBusy;
	}

	private boolean mIsBusy = false;
	public void setBusy(boolean busy) {
		mIsBusy = busy;
	}

	protected boolean isActivityActive() {
		return mIsResumed;
	}

	protected boolean isAlertShowing() {
		return mIsAlertShow;
	}

	public boolean isProgressShowing() {
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			return true;
		}
		return false;
	}

	public void setAlertShowing(boolean isAlertShow) {
		mIsAlertShow = isAlertShow;
	}

	protected BaseDialogActivity asBaseDialogActivity(){
		return this;
	}

	protected BaseDialogActivity getActivity() {
		return this;
	}

	protected void hideKeyboard(View view) {
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected boolean isRedirectingToSplash() {
		return mIsRedirectToSplash;
	}

	/**
	 * Returns the same flag as isRedirectingToSplash.
	 */
	protected boolean needsRestart() {
		return mIsRedirectToSplash;
	}

	/**
	 * Only the pending text is cleared, but onResume needs it to be non-null to replay either a
	 * message or a confirm, so both are dropped.
	 */
	protected void clearLoginState() {
		mPendingMessage = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "[[onCreate]]");
		super.onCreate(savedInstanceState);
		isSmartLinkEnabled = AppUtils.isGlobalBuild();
		// SplashActivity returns here, so its flags are not reset and it is never redirected.
		if(this instanceof SplashActivity) return;

		//フラグなどをリセットする
		setBusy(false);
		mIsRedirectToSplash = false;

		// mIsResumed is still false at this point, so the overridden startActivity only queues the
		// intent, and finish sees that intent and queues itself; onResume then launches
		// SplashActivity and finishes this activity.
		if(AppModel.getInstance().isNormalMode()){
			if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "[[LMK??]]");
			//LMKで再起動。スプラッシュ画面まで戻す。
			mIsRedirectToSplash = true;
			Intent i = new Intent(this, SplashActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

	}

	@Override
	protected void onResume() {
		if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> Base onResume <<");
        super.onResume();
		// The flag is set before anything is replayed, so this activity counts as active when it
		// registers with ActivityNavigator.
		mIsResumed = true;
		setBusy(false);
        ActivityNavigator.getInstance().setCurrentActivity(this);
		// A queued message wins over a queued confirm, and at most one dialog is replayed per
		// resume.
		if(mHasPendingMessage && mPendingMessage != null){
			mHasPendingMessage = false;
			Bundle args = new Bundle();
			args.putString("MESSAGE", mPendingMessage);
			showDialog(102, args);
			mIsAlertShow = true;
			mPendingMessage = null;
		} else if(hasPendingConfirm && mPendingMessage != null){
			hasPendingConfirm = false;
			Bundle args = new Bundle();
			args.putString("MESSAGE", mPendingMessage);
			if(mPendingPosiText != null) args.putString("POSITIVE", mPendingPosiText);
			if(mPendingNegText != null) args.putString("NEGATIVE", mPendingNegText);
			args.putBoolean("CANCELABLE", mPendingCancelable);
			// Removing 103 first makes onCreateDialog rebuild it with the queued button texts and
			// cancelable flag, because onPrepareDialog only updates the message.
			removeDialog(103);
			showDialog(103, args);
			mPendingMessage = null;
		}

		// The super versions are called so the replay is not queued again; the start runs before
		// the finish, so the new activity is launched before this one closes.
		if(mPendingIntent != null){
			super.startActivity(mPendingIntent);
			mPendingIntent = null;
		}

		if(mHasPendingFinish){
			mHasPendingFinish = false;
			super.finish();
		}
    }
	private boolean mIsRedirectToSplash = false;

    private MessageListener mMessageCallback = null;
    private ConfirmListener mConfirmCallback = null;

	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	// Called on each showDialog for a dialog that is already cached; the button labels and
    	// listeners stay as they were when the dialog was built.
    	switch (id) {
			case 102:
			case 103:
				String message = args.getString("MESSAGE");
				((AlertDialog)dialog).setMessage(message);
				break;
			case 101:
				String messageLoading = args.getString("MESSAGE");
				((ProgressDialog)dialog).setMessage(messageLoading);
				break;
    		default:
    			super.onPrepareDialog(id, dialog,args);
		}
	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int dialogId, final Bundle args) {
    	// ICE_CREAM_SANDWICH is API 14; from that level on, the builders get the light holo theme.
    	int sdkVersion = Build.VERSION.SDK_INT;
    	// Each showDialog call in this class passes a Bundle, so args is read without a null
    	// check.
    	final String message = args.getString("MESSAGE");
		switch (dialogId) {
			case 101:
				if(sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					mProgressDialog =new ProgressDialog(this);
				}
				mProgressDialog.setMessage(message);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						setBusy(false);
					}
				});
				return mProgressDialog;
			case 102:
				AlertDialog.Builder builder = null;
				if(sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					builder = new AlertDialog.Builder(this);
				}
				builder.setMessage(message);
				builder.setPositiveButton(getString(R.string.ok) , new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dialog 102 cannot be cancelled, so OK is the only way to close it; the
						// callback then gets 0.
						dialog.cancel();
						mIsAlertShow = false;
						if(mMessageCallback != null){
							mMessageCallback.onResult(0);
						}
					}
				});
				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						setBusy(false);
					}
				});
				return mAlertDialog;
			case 103:
				AlertDialog.Builder builderConfirm = null;
				if(sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					builderConfirm = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					builderConfirm = new AlertDialog.Builder(this);
				}
				builderConfirm.setMessage(message);

				//POSITIVE
				String posiText = args.getString("POSITIVE");
				// A missing "POSITIVE" key falls back to the ok string resource, and "NEGATIVE"
				// falls back to cancel.
				if(posiText == null) posiText =getString(R.string.ok);
				builderConfirm.setPositiveButton(posiText, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						mIsAlertShow = false;
						if(mConfirmCallback != null){
							mConfirmCallback.onConfirm();
						}
					}
				});

				//NEGATIVE
				String negText = args.getString("NEGATIVE");
				if(negText == null) negText =getString(R.string.cancel);
				builderConfirm.setNegativeButton(negText, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						mIsAlertShow = false;
						if(mConfirmCallback != null){
							mConfirmCallback.onCancel();
						}
					}
				});

				mAlertDialog = builderConfirm.create();
				// Without the key the confirm can be cancelled. No cancel listener is set, so
				// closing it with back calls neither onConfirm nor onCancel.
				mAlertDialog.setCancelable(args.getBoolean("CANCELABLE", true));
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						setBusy(false);
					}
				});
				return mAlertDialog;
			default:
				break;
		}

		return super.onCreateDialog(dialogId, args);
	}

	/**
	 * Unlike the message paths, this neither checks mIsResumed nor queues anything.
	 */
	public void showProgress(String message) {
		if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> showProgress  mIsDestroy:"+mIsDestroy);
		if(!mIsDestroy){
			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			showDialog(101, args);
		}
	}

	public void showMessage(String message, MessageListener  messageCallback) {
		if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> showMessage  mIsDestroy:"+mIsDestroy);
		BaseDialogActivity current = ActivityNavigator.getInstance().getCurrentActivity();
		// Acts only when this is the activity registered with ActivityNavigator and it is not
		// destroyed; in any other case the message and its callback are dropped.
		if(!mIsDestroy && current.equals(this)){
			// The callback is stored before the resume check so that a message replayed later
			// still reaches it.
			mMessageCallback = messageCallback;
			if(mIsResumed){
				Bundle args = new Bundle();
				args.putString("MESSAGE", message);
				showDialog(102, args);
				mIsAlertShow = true;
			} else {
				// Only the latest message is kept; an earlier one queued while paused is
				// overwritten.
				mHasPendingMessage = true;
				mPendingMessage = message;
			}
		}
	}

	public void showConfirmMessage(String message, String posiText, String negText, boolean cancelable, ConfirmListener confirmCallback) {
		if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> showConfirmMessage  mIsDestroy:"+mIsDestroy);
		BaseDialogActivity current = ActivityNavigator.getInstance().getCurrentActivity();
		if(!mIsDestroy && current.equals(this)){
			mConfirmCallback = confirmCallback;
			if(mIsResumed){
				Bundle args = new Bundle();
				args.putString("MESSAGE", message);
				if(posiText != null) args.putString("POSITIVE", posiText);
				if(negText != null) args.putString("NEGATIVE", negText);
				args.putBoolean("CANCELABLE", cancelable);
				// Rebuilds 103 each time so the new labels and cancelable flag take effect.
				removeDialog(103);
				showDialog(103, args);
			} else {
				// The confirm shares mPendingMessage with the message path, so queuing one
				// overwrites the other's text.
				hasPendingConfirm = true;
				mPendingMessage = message;
				mPendingPosiText = posiText;
				mPendingNegText = negText;
				mPendingCancelable = cancelable;
			}
		}
	}

	/**
	 * False from onPause until the next onResume; it decides whether dialogs and starts run at
	 * once or are queued.
	 */
	private boolean mIsResumed = false; //onPause(after onResume)-> external app -> resume
	private boolean mHasPendingMessage = false;
	protected boolean hasPendingConfirm = false;
	private String mPendingMessage = null;
	private String mPendingPosiText = null;
	private String mPendingNegText = null;
	private boolean mPendingCancelable = true;
	private boolean mHasPendingFinish = false;
	private Intent mPendingIntent = null;
    @Override
	protected void onPause() {
    	if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> Base onPause <<");
		super.onPause();
		mIsResumed = false;
	}
	@Override
	protected void onDestroy() {
    	if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> Base onDestroy <<");
		super.onDestroy();
		// Runs before mIsDestroy is set, so removeDialog(101) still runs during destruction.
		dismissProgress();
		mIsDestroy = true;
	}

	@Override
	public void startActivity(Intent intent) {
		// Only one intent is kept, so a second start while paused replaces the first.
		if(mIsResumed){
			super.startActivity(intent);
		} else {
			//必ずresume直後に行うこと
			mPendingIntent = intent;
			if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "startActivity for background");
		}
	}

	@Override
	public void finish() {
		// Finish is held back only when an intent is waiting, so the queued start runs first; with
		// no intent waiting it finishes at once, even when paused.
		if(!mIsResumed && mPendingIntent != null){
			mHasPendingFinish = true;
			if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "finish for background");
		} else {
			super.finish();
		}
	}

	/**
	 * A null callback means the OK button only closes the dialog.
	 */
	public void showSimpleMessage(String message) {
		showMessage(message, null);
	}


	public interface MessageListener{
		/**
		 * The OK button of the message dialog always passes 0.
		 */
		void onResult(int which);
	}

	public interface ConfirmListener{
		void onConfirm();
		void onCancel();
	}

}
