/*
 * Signs a user in from a login-ID and password form, then routes them on. On create, the form is
 * pre-filled from the current account and three buttons are wired. Each button handler is guarded
 * by the busy flag. attemptLogin checks the input locally and passes an AccountInfo to a new
 * LoginController, with this activity as its callback. onSuccess and onFailure then decide the
 * next screen or message.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.LoginController;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.TextValidator;
import jp.co.welrirel.hms.smartlink.asean.R;

public class AccountActivity extends BaseDialogActivity implements LoginController.LoginCallback
{
	/**
	 * Intent action that identifies this screen; it is built on the application package name.
	 */
	public static final String ACCOUNT_ACTION = AppModel.PACKAGE_NAME + ".ACCOUNT";

	/**
	 * Mutates the caller's intent by setting ACCOUNT_ACTION on it, and returns that same intent
	 * object so calls can be chained.
	 */
	public static Intent toAccountIntent(Intent intent)
	{
		intent.setAction(ACCOUNT_ACTION);
		return intent;
	}

	private void openCreateAccount()
	{
		ActivityNavigator.getInstance().toIclubCreateAccount(this);
	}

	/**
	 * Validates the input and starts the login.
	 */
	private void attemptLogin()
	{
		AccountInfo account = new AccountInfo();

		EditText edtId = (EditText)findViewById(R.id.editLoginId);
		EditText edtPw = (EditText)findViewById(R.id.edtPwCheck);
		// The ID is trimmed and lowercased, so " User01 " becomes "user01". The password is taken
		// exactly as typed, with no trimming.
		String loginId = edtId.getText().toString().trim();
		loginId = loginId.toLowerCase();
		String password = edtPw.getText().toString();

		// empty check
		if (loginId.isEmpty()) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_not_input, getString(R.string.id)));
			if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.id)));
			return;
		}
		if (password.isEmpty()) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_not_input, getString(R.string.password)));
			if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.password)));
			return;
		}

		// check the format.
		if ( !((loginId.length() <= this.getResources().getInteger(R.integer.MAX_SHARPID)) && TextValidator.isPrintableAscii(loginId)) ) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_authentication));
			if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_authentication));
			return;
		}
		// The password length must fall within MIN_PASSWORD and MAX_PASSWORD inclusive, and every
		// character must be alphanumeric. Failing any of these gives the same authentication error
		// as the ID check.
		if ( !((password.length() >= this.getResources().getInteger(R.integer.MIN_PASSWORD)) &&
				(password.length() <= this.getResources().getInteger(R.integer.MAX_PASSWORD)) &&
				TextValidator.isAlphanumeric(password)) ) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_authentication));
			if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_authentication));
			return;
		}

		// login.
		account.setLoginId(loginId);
		// The password is stored in the account's box-ID field, which is the field onCreate reads
		// back to pre-fill the password box.
		account.setBoxId(password);
		// The auto-login checkbox state becomes the account's registered flag.
		account.setRegistered(((CheckBox) findViewById(R.id.chkAutoLogin)).isChecked());
		startLogin(account);
	}

	private void startLogin(AccountInfo accountInfo)
	{
		if ( DebugLog.traceEnabled ) DebugLog.logDebug(getClass(), ">> toLogin <<");
		// A fresh controller is made for each attempt. This activity is both the context and the
		// LoginCallback, so the result returns through onSuccess or onFailure.
		LoginController loginController = new LoginController();
		loginController.login(this, accountInfo, this); // login using the account ID.
	}

	@Override
	public void onSuccess()
	{
		// A null or empty nickname sends the user to nickname input; otherwise they go to the
		// default appliance list. Either way this screen finishes.
		String nick = AppModel.getInstance().getCurrentNickname();
		if( nick == null || nick.length() == 0 ) {
			ActivityNavigator.getInstance().toInputNickname(this, true);
		}else{
			ActivityNavigator.getInstance().toApplianceListDefault(this);
		}
		finish();

	}

	@Override
	public void onFailure(String message, String resultCode)
	{
		// Only the relogin and server-maintenance result codes send the user to the appliance list
		// mode, and only after the message is dismissed. A null or any other code just shows the
		// message and stays here.
		if( resultCode != null && (resultCode.equals(ResultCodes.ERROR_RELOGIN) || resultCode.equals(ResultCodes.CODE_SERVER_MAINTENANCE)) ) {
			showMessage(message, new MessageListener() {
				@Override
				public void onResult(int msgId)
				{
					ActivityNavigator navi =  ActivityNavigator.getInstance();
					AccountActivity.this.asBaseDialogActivity();
					navi.toApplianceListMode(AccountActivity.this);
				}
			});
		} else {
			showSimpleMessage(message);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Returns before the layout is set, so nothing below runs while the app is being sent to
		// the splash screen.
		if(isRedirectingToSplash())
			return;

		setContentView(R.layout.account_config);
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar1);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// find resources.
		EditText editLoginId = (EditText) findViewById(R.id.editLoginId);
		EditText edtPwCheck = (EditText) findViewById(R.id.edtPwCheck);
		CheckBox chkAutoLogin = (CheckBox) findViewById(R.id.chkAutoLogin);

		// load the account.
		AccountInfo account = AppModel.getInstance().getCurrentAccount();
		if (account != null) {
			editLoginId.setText(account.getLoginId());
			edtPwCheck.setText(account.getBoxId());
			chkAutoLogin.setChecked(account.isRegistered());
		}

		Button btnNext = (Button) findViewById(R.id.btnNext);
		Button btnPrev = (Button) findViewById(R.id.btnPrev);
		Button btnCreateAccount = (Button) findViewById(R.id.btnCreateAcount);

		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The busy check ignores repeated taps while an action is in progress. The flag is
				// set before the action starts.
				if (!isBusy()) {
					setBusy(true);
					attemptLogin();
				}
			}
		});

		btnPrev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!isBusy()) {
					setBusy(true);
					finish();
				}
			}
		});

		btnCreateAccount.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!isBusy()) {
					setBusy(true);
					openCreateAccount();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation opens the default appliance list rather than simply finishing this
			// screen.
			case android.R.id.home:
				ActivityNavigator navi =  ActivityNavigator.getInstance();
				navi.toApplianceListDefault(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
