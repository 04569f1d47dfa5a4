/*
 * Shows the sign-in screen, checks the typed ID and password locally, and passes valid credentials
 * to LoginController, which reports back through onSuccess or onFailure. onCreate reads the launch
 * extras (execute mode, terms version, notification details), wires the buttons and then calls
 * updateView. updateView fills the fields from the current or stored account, then either hides
 * the mask or signs in automatically. onNewIntent re-reads only the execute mode and runs
 * updateView again. On success the user goes to nickname entry or to the appliance list with the
 * saved notification details; on failure an error is shown and the mask is hidden once it is
 * dismissed.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.demo.DemoApplianceListActivity;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.LoginController;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.TextValidator;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;

public class LoginActivity extends BaseDialogActivity implements LoginController.LoginCallback {
	/**
	 * Action set by buildIntent.
	 */
	public static final String	LOGIN_ACTION			= AppModel.PACKAGE_NAME + ".LOGIN";

	/**
	 * Read from the "execute_mode" extra, default 0; in updateView, values 1 and 2 prefill the ID
	 * and suppress automatic sign-in.
	 */
	private int					executeMode				= 0;
	/**
	 * This and the notification fields below are copied from the launch extras in onCreate and
	 * forwarded unchanged to the appliance list on success.
	 */
	private boolean				launchFromNotif			= false;
	private int					applianceIdFromNotif	= 0;
	private String				activityFromNotif		= "";
	protected NotificationButton.NotificationParams notificationParams;
	private int 				notificationLog			= 0;
	private String 				notificationType		= "";
	private String 				selectedArea			= "";

	/**
	 * Fills the caller's intent in place and returns that same object; the terms version extra is
	 * added only when non-null, and onCreate turns a missing one into "".
	 */
	public static Intent buildIntent(Intent intent, int executeMode,
			String terms_version) {
		intent.setAction(LOGIN_ACTION);
		intent.putExtra("execute_mode", executeMode);
		if (terms_version != null) {
			intent.putExtra("terms_version", terms_version);
		}
		return intent;
	}

	/**
	 * The mask view may be absent from the layout, hence the null check.
	 */
	private void hideMask() {
		View vv = findViewById(R.id.mask_view);
		if (vv != null) {
			vv.setVisibility(View.GONE);
		}
	}

	private Button loginButton;
	private String termsVersion;

	/**
	 * Checks run in order and the first failure shows a message and returns before any login call;
	 * empty fields name the missing field, while length and format problems all show the same
	 * generic authentication error.
	 */
	private void attemptLogin() {
		EditText editTextId = (EditText) findViewById(R.id.login_user);
		EditText editTextPass = (EditText) findViewById(R.id.password);
		CheckBox autoSignInCheckBox = (CheckBox) findViewById(R.id.chkAutoLogin);

		// The ID is trimmed and lowercased before checking, so " User " becomes "user"; the
		// password is kept exactly as typed.
		String loginId = editTextId.getText().toString().trim().toLowerCase();
		String password = editTextPass.getText().toString();
		if (loginId.isEmpty()) {
			asBaseDialogActivity();
			showSimpleMessage(this.getString(R.string.error_not_input,
					this.getString(R.string.id)));
			if (DebugLog.warnEnabled) {
				DebugLog.logError(this.getClass(), this.getString(
						R.string.error_not_input, this.getString(R.string.id)));
			}
			return;
		}
		if (password.isEmpty()) {
			asBaseDialogActivity();
			showSimpleMessage(this.getString(R.string.error_not_input,
					this.getString(R.string.password)));
			if (DebugLog.warnEnabled) {
				DebugLog
						.logError(this.getClass(), this.getString(
								R.string.error_not_input,
								this.getString(R.string.password)));
			}
			return;
		}
		// LoginId Format
		if (loginId.length() > getResources().getInteger(R.integer.MAX_SHARPID)
				|| !TextValidator.isPrintableAscii(loginId)) {
			asBaseDialogActivity();
			showSimpleMessage(this.getString(R.string.error_authentication));
            if (DebugLog.warnEnabled) {
                DebugLog.logError(this.getClass(), this.getString(R.string.error_authentication));
            }
            return;
		}
		// Password Length
		if (password.length() < getResources().getInteger(R.integer.MIN_PASSWORD)
				|| password.length() > getResources().getInteger(R.integer.MAX_PASSWORD)) {
			asBaseDialogActivity();
			showSimpleMessage(this.getString(R.string.error_authentication));
			if (DebugLog.warnEnabled) {
				DebugLog.logError(this.getClass(), this.getString(R.string.error_authentication));
			}
			return;
		}

		// Password Format
		if (!TextValidator.isAlphanumeric(password)) {
			asBaseDialogActivity();
			showSimpleMessage(this.getString(R.string.error_authentication));
			if (DebugLog.warnEnabled) {
				DebugLog.logError(this.getClass(), this.getString(R.string.error_authentication));
			}
			return;
		}

		// The password is stored through setBoxId, and the auto-login checkbox state becomes the
		// account's registered flag.
		AccountInfo account = new AccountInfo();
		account.setLoginId(loginId);
		account.setBoxId(password);
		account.setRegistered(autoSignInCheckBox.isChecked());
		loginWith(account);
	}

	private void openNewAccount() {
		ActivityNavigator.getInstance().toIclubCreateAccount(this);
	}

	/**
	 * Takes the current account or loads the stored one. The ID field is prefilled only in modes 1
	 * and 2 with a non-empty stored login ID; the password is always cleared.
	 */
	private void updateView() {
		// セッション初期化
		AccountInfo account = AppModel.getInstance().getCurrentAccount();
		if (account == null) {
			AppModel.getInstance().loadCurrentAccount();
			account = AppModel.getInstance().getCurrentAccount();
		} else {
			AppModel.getInstance().setCurrentAccount(account);
		}

		// Loginフィールド初期化
		TextView loginId = (TextView) findViewById(R.id.login_user);
		TextView password = (TextView) findViewById(R.id.password);
		if (executeMode == 2
				|| executeMode == 1) {
			if (account != null && !TextUtils.isEmpty(account.getLoginId())) {
				loginId.setText(account.getLoginId());
			} else {
				loginId.setText("");
			}
		} else {
			loginId.setText("");
		}
		password.setText("");
		
		CheckBox autoSignInCheckBox = (CheckBox) findViewById(R.id.chkAutoLogin);
		// Unchecked when there is no account.
		autoSignInCheckBox.setChecked(account != null && account.isAutoLogin());
		
		// The login button is usable only while the privacy policy box is ticked; the initial
		// state comes from the checkbox, and the listener keeps the button in step and saves each
		// change through PreferenceStore.
		CheckBox chkBoxAgreement = (CheckBox) findViewById(R.id.chkPrivacyPolicy);
		boolean agreed = chkBoxAgreement.isChecked();
		loginButton.setBackgroundResource(agreed ? R.drawable.btn_control_normal : R.drawable.btn_control_cancel_normal);
		loginButton.setClickable(agreed);
		chkBoxAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceStore.setAgreement(LoginActivity.this, isChecked);
				if (isChecked) {
					loginButton.setBackgroundResource(R.drawable.btn_control_normal);
					loginButton.setClickable(true);
				} else {
					loginButton.setBackgroundResource(R.drawable.btn_control_cancel_normal);
					loginButton.setClickable(false);
				}
			}
		});
		// Log in automatically only when auto-login is enabled and the mode allows it
		if (executeMode == 1
				|| executeMode == 2
				|| account == null
				|| !account.isAutoLogin()) {
			hideMask();
		} else {
			// The mask stays up during automatic sign-in; if it fails, onFailure hides it after
			// the message is dismissed.
			loginWith(account);
		}

	}

	private void loginWith(AccountInfo account) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(this.getClass(), ">> toLogin <<");
		}
		// This activity is both the context and the callback, so the result arrives through
		// onSuccess or onFailure.
		new LoginController().login(this, account, this);
	}

	@Override
	public void onSuccess() {
		 // The terms version is saved only after a successful login and only when the launch
		 // intent carried a non-empty one.
		 if (!TextUtils.isEmpty(termsVersion)) {
             PreferenceStore.setVermsVersion(this, termsVersion);
         }

		String nickName = AppModel.getInstance().getCurrentNickname();
		// A null or empty nickname sends the user to nickname entry first; otherwise the appliance
		// list receives the notification details.
		if (nickName == null || nickName.length() == 0) {
			ActivityNavigator.getInstance().toInputNickname(this, true);
		} else {
			ActivityNavigator.getInstance().toApplianceListWithParams(this, launchFromNotif,
					applianceIdFromNotif, activityFromNotif,
					notificationParams,
					notificationLog,
					notificationType,
					selectedArea);
			// Cleared so the notification launch flag is forwarded only once.
			launchFromNotif = false;
		}

		// Finishing removes the sign-in screen from the back stack.
		this.finish();
	}

	@Override
	public void onFailure(String errorType, String errorDetail) {
		// Hiding the mask is deferred until the message dialog reports a result.
		MessageListener ml = new MessageListener() {
			@Override
			public void onResult(int resultCode) {
				hideMask();
			}
		};
		showMessage(errorType, ml);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(this.getClass(), ">> onCreate <<");
		}
		// When the base class is redirecting to the splash screen, no layout or listeners are set
		// up.
		if (isRedirectingToSplash()) {
			return;
		}
		setContentView(R.layout.login);

		termsVersion = getIntent().getStringExtra("terms_version");
        if (termsVersion == null) {
            termsVersion = "";
        }

		new Handler();
		Intent intent = getIntent();
		if (intent != null) {
			executeMode = getIntent().getIntExtra("execute_mode", 0);
			launchFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
			applianceIdFromNotif = intent.getIntExtra("extra_applianceid_from_notif", 0);
			String str = intent.getStringExtra("extra_to_activity_from_notif");
			if (str != null) {
				activityFromNotif = str;
			}
			notificationParams = intent.getParcelableExtra("extra_notification_params");
			notificationLog = intent.getIntExtra("extra_notification_log", 0);
			// These two become null when the extras are missing, replacing the "" defaults.
			notificationType = intent.getStringExtra("extra_notification_type");
			selectedArea = intent.getStringExtra("extra_notification_selected_area");
		}
		Button newAccount = (Button) findViewById(R.id.btnNewAccount);
		newAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The busy flag ignores repeated taps while a navigation or login is under way.
				if (!isBusy()) {
					setBusy(true);
					openNewAccount();
				}
			}
		});
		loginButton = (Button) findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DebugLog.traceEnabled) {
					DebugLog.logDebug(this.getClass(), ">> onClick <<");
				}
				if (!isBusy()) {
					setBusy(true);
					attemptLogin();
				}
			}
		});
		Button btnTestUse = (Button) findViewById(R.id.btnTestUse);
		btnTestUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The demo list opens without signing in and without the busy guard.
				Intent intent = new Intent(LoginActivity.this, DemoApplianceListActivity.class);
				startActivity(intent);
			}
		});

		TextView textPolicyLink = (TextView) findViewById(R.id.privacy_policy_link);
		textPolicyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/support/cloud/air/app_agreement.html"));
				startActivity(intent);
			}
		});
		// Called last because it uses loginButton, which is assigned above.
		updateView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(this.getClass(), ">> onNewIntent <<");
		}
		super.onNewIntent(intent);
		if (intent != null) {
			// Only the execute mode is refreshed; the notification fields keep the values from
			// onCreate.
			executeMode = intent.getIntExtra("execute_mode", 0);
		}
		updateView();
	}
}
