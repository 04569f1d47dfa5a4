/*
 * Runs the login screen, which shows an identity platform page in a WebView and turns the result
 * into an app session through LoginController2. Outside the NA region, the landing URL and nonce
 * come from the launching intent and the page loads at once. In the NA region, GeneratedIdTask
 * first fetches the URL. A LoginResultReceiver delivers the code and state. In the NA flow the
 * state is then passed to EmailFetchTask before login continues. The loginReceiver field is shared
 * by every path: it is registered before a page load and unregistered on success, failure,
 * back-out or destroy. Successful logins lead to nickname input or the appliance list.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.android.globalidplatform.AuthRequestUtil;
import jp.co.welrirel.android.globalidplatform.LoginResultReceiver;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.EmailFetchTask;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.GeneratedIdTask;
import jp.co.welrirel.hms.smartlink.LoginController2;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;

import org.json.JSONObject;

public class LoginAseanActivity extends BaseDialogActivity implements LoginController2.LoginCallback {

	/**
	 * Action set by createLoginIntent. It is built from the package name, so each build gets its
	 * own action string.
	 */
	public static final String loginAction = AppModel.PACKAGE_NAME + ".LOGIN";

	/**
	 * Assigned in onCreate, so loadLandingPage and onBackPressed rely on onCreate having passed
	 * the splash check.
	 */
	WebView webView;
	/**
	 * At most one receiver is registered at a time. Every path unregisters it and sets it to null
	 * before ending, so onDestroy does not unregister it a second time.
	 */
	BroadcastReceiver loginReceiver;

	protected NotificationButton.NotificationParams notificationParams;

	private GeneratedIdTask landingPageTask;
	private EmailFetchTask emailTask;
	private boolean launchFromNotif = false;
	/**
	 * These notification values, together with notificationParams, are passed on unchanged to the
	 * appliance list after a successful login.
	 */
	private int applianceIdFromNotif = 0;
	private String toActivityFromNotif = "";
	private  int notificationLog = 0;
	private String notificationType = "";
	private String notificationSelectedArea = "";

	/**
	 * These defaults are replaced by the intent extras in onCreate, which yield null when an extra
	 * is absent.
	 */
	String landingUrl ="";
	String loginId="";
	String nonce="";
	/**
	 * In the NA flow, holds the authorization code received with the state until the email lookup
	 * completes.
	 */
	String userInfo="";
	boolean fromUserPolicy = false;

	/**
	 * Only logs. The outcome of sendDefault does not change the login path.
	 */
	ApplianceApi.ResponseCallback sessionCallback = new ApplianceApi.ResponseCallback() {

		@Override
		public void onError(final String apiName, final int resultCode, final String msg) {
			if (DebugLog.warnEnabled) {
				DebugLog.logError(LoginAseanActivity.this.getClass(), "onError :"+apiName + ":" + resultCode + ":" + msg);
			}

		}

		@Override
		public void onSuccess(final String apiName, final JSONObject res) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(LoginAseanActivity.this.getClass(), "onComplete :"+apiName);
			}

		}

	};

	/**
	 * The result of this terminal-app-id login arrives at onLoginSucceeded or onLoginFailed,
	 * because this activity is passed as the callback.
	 */
	private void startLoginTask(final String terminalAppId) {
		LoginController2 controller = new LoginController2(this, this);
		controller.loginOnlyTerminalAppId();
	}

	/**
	 * Modifies the given intent in place and returns that same object.
	 */
	public static Intent createLoginIntent(final Intent intent,
			final int executeMode,final String login_id) {
		intent.setAction(loginAction);
		intent.putExtra("execute_mode", executeMode);
		return intent;
	}
	
	/**
	 * マスク非表示
	 */
	private void hideMaskView() {
		final View v = findViewById(R.id.mask_view);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}
	/**
	 * Resets the current AppModel account. A null or empty id gives an empty account; otherwise
	 * the account is built from the id. Callers then read getCurrentAccount.
	 */
	private void startLoginView(final String loginId) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), "startLoginView is called. loginIdFromUI = "+loginId);
		}


		AppModel model = AppModel.getInstance();
		if (TextUtils.isEmpty(loginId)) {
			model.createEmptyAccount();
		}
		else {
			model.createAccountFromLoginId(loginId);
		}
	}


	/**
	 * Both helpers hand the code and the state (the nonce) to a new controller, which reports back
	 * through LoginCallback.
	 */
	private void loginWithCode(final String code, final String state) {
		LoginController2 controller = new LoginController2(this, this, code, state);
		controller.loginByCode();
	}

	private void loginWithTerminalId(final String code, final String state, final String terminalAppId) {
		LoginController2 controller = new LoginController2(this, this, code, state, terminalAppId);
		controller.loginByCodeWithTerminalAppId();
	}


	/**
	 * Unregistering first keeps repeated calls, from onNewIntent or the landing URL result, from
	 * leaving two receivers registered.
	 */
	private void loadLandingPage(){
		// This sets the account object so we could get terminal app id.
		startLoginView(loginId);
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}

		final AccountInfo account = AppModel.getInstance().getCurrentAccount();
		// With no stored login id, the web page is always shown. The NA URL gets "&new_session=1"
		// appended, which assumes landingUrl already has a query string: "...?a=1" becomes
		// "...?a=1&new_session=1".
		if (TextUtils.isEmpty(account.getLoginId())) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("jp.co.welrirel.android.globalidplatform.ACTION_LOGIN");
			loginReceiver = new LoginResultReceiver(new IdPlatformCallback(this, nonce));
			registerReceiver(loginReceiver, filter);
			if(AppUtils.isNaRegion()) {
				webView.loadUrl(landingUrl + "&new_session=1");
			}else {
				webView.loadUrl(landingUrl);
			}
		}
		else {
			// With a known login id, non-NA builds skip the page and log in straight away, while
			// NA still shows the page and waits for the broadcast.
			if(!AppUtils.isNaRegion()) {
				startLoginTask(account.getTerminalAppId());
			} else {
				final IntentFilter filter = new IntentFilter();
				filter.addAction("jp.co.welrirel.android.globalidplatform.ACTION_LOGIN");
				loginReceiver = new LoginResultReceiver(new IdPlatformCallback(this, nonce));
				registerReceiver(loginReceiver, filter);

				webView.loadUrl(landingUrl);
			}

		}
	}


	/**
	 * Copies the nonce when constructed, so later changes to the activity's nonce field do not
	 * reach a receiver that is already registered.
	 */
	public class IdPlatformCallback implements LoginResultReceiver.LoginCallback {

		String nonce;

		public IdPlatformCallback(final LoginAseanActivity activity, final String nonce) {
			this.nonce = nonce;
		}

		@Override
		public void onCodeReceived(final String code) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(LoginAseanActivity.this.getClass(), "onLogin is called! code = "+code + ", nonce = " + nonce);
			}
			// The stored nonce is sent as the state, because this callback receives no state of
			// its own.
			loginWithCode(code, nonce);
		}


		@Override
		public void onCodeAndStateReceived(final String code, final String state) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(LoginAseanActivity.this.getClass(), "onLogin is called! code = "+ code + ", state = " + state);
			}
			if (AppUtils.isTestMode()) {
				// In test mode, login continues only if the returned state equals the nonce sent
				// out and a code is present. Any other case cancels.
				if (nonce.equals(state) && !TextUtils.isEmpty(code)) {
					loginWithCode(code,nonce);
					return;
				} else {
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(LoginAseanActivity.this.getClass(), "STATE STRING MISMATCH or CODE IS NULL. Login aborted");
					}
					if (loginReceiver != null) {
						unregisterReceiver(loginReceiver);
						loginReceiver = null;
					}
					final Intent returnIntent = new Intent();
					returnIntent.putExtra("initial", 0);
					setResult(RESULT_CANCELED, returnIntent);

				}
			} else {
				if (AppUtils.isNaRegion() && !TextUtils.isEmpty(state)) {
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(IdPlatformCallback.class, "Requesting User Information");
					}
					emailTask = new EmailFetchTask();
					emailTask.setListener(createUserInfoListener());
					// Passes the state to the email lookup, stores the code in userInfo for the
					// listener, and returns without finishing, so the activity stays open for the
					// result.
					emailTask.execute(state);
					userInfo = code;
					return;

				} else{
					// Reached outside test mode when the region is not NA, or when the state is
					// empty.
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(LoginAseanActivity.this.getClass(), "ACCESS TOKEN IS NULL. Login aborted");
					}
					if(loginReceiver != null) {
						unregisterReceiver(loginReceiver);
						loginReceiver = null;
					}
					final Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);


					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(IdPlatformCallback.class, "ID platform error. Auto login turned off");
					}
					// Clearing the stored login id and turning off auto-login keeps the next
					// launch from retrying this login by itself.
					PreferenceStore.setLoginId(getApplicationContext(), "");
					PreferenceStore.setAutoLogin(getApplicationContext(), false);

				}

			}
			// Reached by the test-mode mismatch and the cancel branch. In both, RESULT_CANCELED
			// has already been set.
			finish();
		}
	}

	/**
	 * A non-null email becomes loginId and the account is rebuilt from it. If that account still
	 * has an empty login id, nothing more happens. A null email with a code stored still goes on
	 * to code login.
	 */
	public EmailFetchTask.EmailCallback createUserInfoListener() {
		return new EmailFetchTask.EmailCallback() {


			@Override
			public void onEmailFetched(String email) {

				if (email != null) {
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(LoginAseanActivity.this.getClass(), "User Email Address: "+email);
					}
					loginId = email;
					startLoginView(loginId);

					final AccountInfo account = AppModel.getInstance().getCurrentAccount();
					if(!TextUtils.isEmpty(account.getLoginId())) {

						if (DebugLog.traceEnabled) {
							DebugLog.logDebug(LoginAseanActivity.this.getClass(), "LoginId found");
						}

						String terminalAppId = account.getTerminalAppId();
						if(!TextUtils.isEmpty(terminalAppId)) {
							if (DebugLog.traceEnabled) {
								DebugLog.logDebug(LoginAseanActivity.this.getClass(), "Use stored TerminalAppId: " + terminalAppId);
							}
							// The terminal id is stored per user id and sent as a string alongside
							// the terminal app id before the terminal-id login.
							int terminalId = PreferenceStore.getTerminalId(getApplicationContext(), account.getUserId());
							AppModel.getInstance().getApplianceApi().sendDefault(terminalAppId, String.valueOf(terminalId), sessionCallback);
							loginWithTerminalId(userInfo, nonce, account.getTerminalAppId());

						} else {
							if (DebugLog.traceEnabled) {
								DebugLog.logDebug(LoginAseanActivity.this.getClass(), "TerminalAppId is empty. newLogin");

							}
							loginWithCode(userInfo, nonce);
						}


					}
				}
				else {
					// userInfo is null only when the broadcast delivered a null code. The user
					// then sees the timeout message and the activity stays open.
					if(userInfo == null) {

						if (DebugLog.traceEnabled) {
							DebugLog.logDebug(LoginAseanActivity.this.getClass(), "User Info is NULL");

						}

						asBaseDialogActivity();
						showSimpleMessage(getString(R.string.error_timeout));

					} else{

						if (DebugLog.traceEnabled) {
							DebugLog.logDebug(LoginAseanActivity.this.getClass(), "No LoginId found. newLogin");

						}
						loginWithCode(userInfo, nonce);
					}
				}

			}
		};
	}

	/**
	 * ログイン後、ニックネーム入力またはアプライアンス一覧画面への遷移
	 */
	@Override
	public void onLoginSucceeded() {

		// Stops listening for further broadcasts once the session exists.
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}

		// ニックネームを参照
		final String nickName = AppModel.getInstance().getCurrentNickname();
		// A null or empty nickname sends the user to nickname input. Otherwise the user goes to
		// the appliance list with any notification target.
		if ((nickName == null) || (nickName.length() == 0)) {
			ActivityNavigator.getInstance().toInputNickname(this, true);
		} else {
			ActivityNavigator.getInstance().
				toApplianceListWithParams(
						this,
						launchFromNotif,
						applianceIdFromNotif,
						toActivityFromNotif,
						notificationParams,
						notificationLog,
						notificationType,
						notificationSelectedArea);
			launchFromNotif = false;
		}
		// The caller, if any, receives RESULT_OK before the activity closes.
		setResult(RESULT_OK, new Intent());
		finish();
	}



	/**
	 * ログインエラーリスナ
	 */
	@Override
	public void onLoginFailed(final String msg, final String type) {
		// Unregisters before showing the message, so no later broadcast can start a second login
		// during the dialog.
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}


		showMessage(msg, new MessageListener() {
			@Override
			public void onResult(final int clicked) {
				// Runs for any button press and clears the stored login id.
				PreferenceStore.setLoginId(getApplicationContext(), "");
				// An activity started for result hands control back with RESULT_CANCELED and
				// "initial" set to 0. Otherwise this screen opens the region's entry screen
				// itself: the user policy screen, or the NA front page.
				if (getCallingActivity() != null) {
					final Intent returnIntent = new Intent();
					returnIntent.putExtra("initial", 0);
					setResult(RESULT_CANCELED, returnIntent);
				}
				else {
					Intent intent;
					if (!AppUtils.isNaRegion()) {
						intent = new Intent(getApplicationContext(), UserPolicyActivity.class);
					} else {
						intent = new Intent(getApplicationContext(), FrontPageNaActivity.class);
					}
					intent.putExtra("initial", 0);
					startActivity(intent);
				}
				finish();

			}
		});
	}
	public GeneratedIdTask.ResultListener createLandingPageListener() {
		return new GeneratedIdTask.ResultListener() {

			@Override
			public void onResult(final String url) {
				// A non-null URL replaces landingUrl and starts the page load. A null URL shows
				// the timeout message and leaves the activity open.
				if (url != null) {
					landingUrl = url;
					AuthRequestUtil.generateRandomState();
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(LoginAseanActivity.this.getClass(), "landingPage URL: "+landingUrl);
					}
					loadLandingPage();
				}
				else {
					if (DebugLog.traceEnabled) {
						DebugLog.logDebug(LoginAseanActivity.this.getClass(), "landingPage url is NULL");

					}

					asBaseDialogActivity();
					showSimpleMessage(getString(R.string.error_timeout));
				}


			}
		};
	}


	public boolean isFromUserPolicy() {
		return fromUserPolicy;
	}

	/**
	 * Web history is consumed first. Only when the WebView cannot go back does the activity
	 * cancel, unregister and close.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else
		{
			final Intent returnIntent = new Intent();
			returnIntent.putExtra("initial", 0);
			setResult(RESULT_CANCELED, returnIntent);
			if (loginReceiver != null) {
				unregisterReceiver(loginReceiver);

				loginReceiver = null;
			}
			super.onBackPressed();
		}
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(DebugLog.traceEnabled)DebugLog.logDebug(getClass(), ">> onCreate <<");
		// Returns before any layout or intent field is set, so webView stays null for the rest of
		// this instance.
		if (isRedirectingToSplash()) return;
		if(!AppUtils.isNaRegion()) {
			// The layout depends on the region, but both layouts must contain the views looked up
			// below.
			setContentView(R.layout.login_asean);
		} else {
			setContentView(R.layout.login_na);
		}
		final Handler handler = new Handler();

		final Intent intent = getIntent();
		if (intent != null) {
			getIntent().getIntExtra("execute_mode", 0);
			launchFromNotif = intent.getBooleanExtra("extra_launch_from_notif",false);
			applianceIdFromNotif = intent.
					getIntExtra("extra_applianceid_from_notif", 0);
			nonce = intent.getStringExtra("extra_key_nonce");
			landingUrl = intent.getStringExtra("extra_key_url");
			loginId = intent.getStringExtra("login_id");
			fromUserPolicy = intent.getBooleanExtra("from_user_policy", false);

			// Get Information from Notification
			final String to_activity = intent.getStringExtra("extra_to_activity_from_notif");
			// Keeps the "" default when the extra is absent, so toActivityFromNotif is never null.
			if (to_activity != null) {
				toActivityFromNotif = to_activity;
			}
			notificationParams = intent.getParcelableExtra("extra_notification_params");
			notificationLog = intent.getIntExtra("extra_notification_log", 0);
			notificationType = intent.getStringExtra("extra_notification_type");
			notificationSelectedArea = intent.getStringExtra("extra_notification_selected_area");

		}
		final Button btnLogin = (Button)findViewById(R.id.btnLogin);

		// Hides one of the two stacked views and uses the identity platform view as the WebView.
		findViewById(R.id.cocoroid_view).setVisibility(View.GONE);
		findViewById(R.id.idplatform_view).setVisibility(View.VISIBLE);
		webView = (WebView)findViewById(R.id.idplatform_view);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Each finished page sets the toolbar title to the page title and removes the
				// loading mask.
				final Toolbar toolbar = findViewById(R.id.app_bar);
				setSupportActionBar(toolbar);
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(view.getTitle());
				}
				hideMaskView();
			}
			@Override

			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				final Uri uri = Uri.parse(url);
				// && binds tighter than ||, so each scheme check applies only when its flag is
				// true. contains also matches a scheme that merely includes the text.
				if (AppUtils.isGlobalBuild() && uri.getScheme().contains("spremote")
					|| AppUtils.isTestMode() && uri.getScheme().contains("sharp-cocoroair-taiwan")
					|| AppUtils.isWarmModel() && uri.getScheme().contains("sharp-cocoroair-egypt")
					|| AppUtils.isNaRegion() && uri.getScheme().contains("sharp-air-na")) {

					if(AppUtils.isNaRegion()) {
						// In the NA region the page is blanked first, so the redirect page is not
						// left on screen.
						webView.loadUrl("about:blank");
					}

					// Matching URLs go to whatever app handles the scheme. Returning true stops
					// the WebView from loading them itself.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		if (AppUtils.isTestMode()) {
			// In test mode, JavaScript alert, confirm and prompt are shown as native dialogs. Each
			// returns true and later settles the JsResult through a button.
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
					asBaseDialogActivity();
					// The alert cannot be cancelled, so its result is always confirmed by the OK
					// button.
					new AlertDialog.Builder(LoginAseanActivity.this).setMessage(message).
						setPositiveButton(android.R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									result.confirm();
								}

							}).setCancelable(false).create().show();
					return true;
				}
				@Override
				public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
					asBaseDialogActivity();
					new AlertDialog.Builder(LoginAseanActivity.this).setMessage(message).
						setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									result.confirm();
								}}).setNegativeButton(android.R.string.cancel,
										new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											result.cancel();
										}
									}).create().show();
					return true;
				}
				@Override
				public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
					asBaseDialogActivity();
					final EditText input = new EditText(LoginAseanActivity.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					input.setText(defaultValue);
					asBaseDialogActivity();
					new AlertDialog.Builder(LoginAseanActivity.this).setView(input).setMessage(message).
						setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									result.confirm(input.getText().toString());
								}}).setNegativeButton(android.R.string.cancel,
										new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											result.cancel();
										}
									}).create().show();
					return true;
				}
			});
		}
		// Outside NA, the cache is cleared and disabled, so every login page load comes from the
		// network.
		if(!AppUtils.isNaRegion()) {
			webView.clearCache(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		}

		if (AppUtils.isWarmModel()) {
			final CookieManager cookieManager = CookieManager.getInstance();
			// Deletes all WebView cookies without waiting for completion, since no callback is
			// given.
			cookieManager.removeAllCookies(null);

		}
		webView.getSettings().setJavaScriptEnabled(true);


		if (AppUtils.isTestMode()) {
			webView.getSettings().setSupportMultipleWindows(true);
		}

		// The NA page is given DOM storage and wide-viewport layout; other regions keep the
		// defaults.
		if (AppUtils.isNaRegion()) {
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);

		}

		// Non-NA builds load at once with the intent's URL and nonce. NA builds wait for
		// GeneratedIdTask, whose listener calls loadLandingPage.
		if (!AppUtils.isNaRegion()) {
			loadLandingPage();
		}
		else {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "Requesting landing page URL");
			}

			landingPageTask = new GeneratedIdTask();
			landingPageTask.setListener(createLandingPageListener());
			landingPageTask.execute();

		}


	}
	@Override
	protected void onNewIntent(final Intent intent) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onNewIntent <<");
		}
		super.onNewIntent(intent);

		// Only login_id is taken from the new intent. The nonce, landing URL and notification
		// values keep their values from onCreate.
		if (intent != null) {
			getIntent().getIntExtra("execute_mode", 0);
			loginId = intent.getStringExtra("login_id");
		}
		loadLandingPage();
	}

	@Override
	protected void onDestroy() {
		// Releases a receiver still registered if the activity is destroyed before a login result
		// arrives.
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}
		super.onDestroy();
	}

}
