/*
 * Shows the terms-of-use screen in one of two modes taken from the launching intent. In mode 0 the
 * user must open the privacy link before the agreement checkbox becomes clickable. Checking the
 * box stores the agreement and enables Next, which saves the terms version and then either lists
 * saved login IDs in a dialog or starts a new login. The login screen reports back through request
 * code 1: success finishes this screen, and anything else rebuilds the buttons for the mode it
 * returns. Mode 1 only shows the terms with an Up button, and the WebViewClient field uses the
 * shared errorShown flag to stop progress handling once an error is seen.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.globalidplatform.AuthRequestUtil;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.demo.DemoApplianceListActivity;
import jp.co.welrirel.hms.smartlink.dialogs.LoginIdListDialog;
import jp.co.welrirel.hms.smartlink.dialogs.MessageDialogFragment;

public class UserPolicyActivity extends BaseDialogActivity implements LoginIdListDialog.LoginIdListener {

	/**
	 * Action that createIntent stamps on the intent that opens this screen.
	 */
	public static final String POLICY_ACTION = AppModel.PACKAGE_NAME + ".POLICY";

	/**
	 * Key for the mode value; the login screen's result data is read with this key too.
	 */
	public static final String EXTRA_INITIAL = "initial";
	public static final String EXTRA_VERSON = "terms_version";
	
	LoginIdListDialog loginIdDialog;

	/**
	 * 0 sets up the agreement flow with Next and test buttons, 1 is view-only with Up navigation;
	 * setupButtons leaves the buttons untouched for any other value.
	 */
	private int initialMode = 0;

	private CheckBox privacyCheckBox = null;
	private Button nextButton = null;

	private String termsVersion = null;

	/**
	 * Once set by policyPageClient, later page starts and finishes skip progress handling;
	 * onCreate resets it for each new activity instance.
	 */
	private boolean errorShown = false;

	/**
	 * Controls whether the checkbox is clickable; it becomes true after the link is tapped, or at
	 * once in test mode when the mode is 0.
	 */
	private boolean privacyLinkOpened = false;
	
    private MessageDialogFragment deleteConfirmDialog;

    /**
     * Holds the long-pressed ID until the delete confirmation is answered.
     */
    private LoginIdListDialog.LoginIdItem selectedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Returns before the layout is set, so no view lookups run while redirecting.
		if (isRedirectingToSplash()) {
			return;
		}

		setContentView(R.layout.user_policy);

		Intent intent = getIntent();
		// A missing extra gives mode 0, the agreement flow.
		initialMode = intent.getIntExtra(EXTRA_INITIAL, 0);
		termsVersion = intent.getStringExtra(EXTRA_VERSON);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.drawer_menu_terms_of_use);
		}

		errorShown = false;

		setupButtons(initialMode);
	}

	/**
	 * Fills in and returns the same intent it is given; the version extra is added only when
	 * non-null, so the receiver then reads null.
	 */
	public static Intent createIntent(Intent intent, int initialMode, String termsVersion) {
		intent.setAction(POLICY_ACTION);
		intent.putExtra(EXTRA_INITIAL, initialMode);
		if (termsVersion!=null) {
			intent.putExtra(EXTRA_VERSON, termsVersion);
		}
		return intent;
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);

		// for Login Activity
		if (req==1) {
			// when succeeded
			if (res==RESULT_OK) {
				// Request code 1 matches the one used in startLogin.
				if (DebugLog.traceEnabled) {
					DebugLog.logDebug(getClass(), "login succeeded. This activity will finish");
				}
				finish();
			} else {
				// With no result data the mode falls back to 0, so a cancelled login shows the
				// agreement flow again.
				int backTo = 0;
				if (data!=null) {
					backTo = data.getIntExtra(EXTRA_INITIAL, 0);
				}
				 
				// Rebuilds the buttons and registers their listeners again for the returned mode.
				setupButtons(backTo);
				
			}
			
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
	    // Returns null so no dialog is built while the screen is redirecting.
	    if (isRedirectingToSplash()) {
            return null;
        }
	    return super.onCreateDialog(id, args);
	}

	private void setupButtons(int kindOfStart) {
		View privacyLink = findViewById(R.id.privacy_policy_link);
		privacyLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checkbox is assigned only in mode 0, so it may still be null here in mode 1.
				privacyLinkOpened = true;
				if (privacyCheckBox != null) {
					privacyCheckBox.setClickable(privacyLinkOpened);
				}
				Intent i;
				// The page opened depends on the build: global with test mode, global otherwise,
				// and a separate page for all other builds.
				if (AppUtils.isGlobalBuild()) {
					if (AppUtils.isTestMode()) {
						i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tw.appliance-vendor.example/aiot/members/terms/index.html"));
					} else {
						i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appliance-vendor-world.example/smartapp/air/support/terms/"));
					}
				} else {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appliance-vendor-jp.example/support/cloud/air/app_agreement.html"));
				}
				startActivity(i);
			}
		});
		nextButton = (Button) findViewById(R.id.btnNext);

		if (kindOfStart==0) {
			nextButton.setVisibility(View.VISIBLE);
			
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
			
			// Test mode skips the need to open the link before checking the box.
			if (AppUtils.isTestMode()) {
				privacyLinkOpened = true;
			}
			
			privacyCheckBox = (CheckBox) findViewById(R.id.chkPrivacyPolicy);
			privacyCheckBox.setClickable(privacyLinkOpened);
			// When this flag is off, Next is hidden and no button or checkbox listeners are set.
			if (isSmartLinkEnabled) {
				nextButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					    // An empty or missing version leaves the stored version unchanged.
					    if (!TextUtils.isEmpty(termsVersion)) {
					        PreferenceStore.setVermsVersion(getApplicationContext(), termsVersion);
					    }
						
						List<String> loginIdList = AppModel.getInstance().getLoginIdList();
						// An empty list or the warm model goes straight to a new login; otherwise
						// the user picks from the saved IDs.
						if (loginIdList.size() != 0 && !AppUtils.isWarmModel()) {
						    // open the login id select dialog.

						    if (getSupportFragmentManager().findFragmentByTag("LOGIN_ID_LIST")==null) {
						        // Built only when no dialog with this tag exists, so repeated taps
						        // do not stack dialogs.
						        loginIdDialog = LoginIdListDialog.newInstance((ArrayList<String>)loginIdList);
						        loginIdDialog.show(getSupportFragmentManager(), "LOGIN_ID_LIST");
						    }
						} else {
							startLogin(null);
						}
						
						
					}
				});

				privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						// The agreement is stored on every change, unchecked as well as checked.
						PreferenceStore.setAgreement(UserPolicyActivity.this, arg1);
						if (arg1) {
							nextButton.setBackgroundResource(R.drawable.btn_control_normal);
							nextButton.setClickable(true);
						} else {
							nextButton.setBackgroundResource(R.drawable.btn_control_cancel_normal);
							nextButton.setClickable(false);
						}
					}
				});
				
				// Setting the listener does not fire it, so Next is matched here to the box's
				// current state.
				if (privacyCheckBox.isChecked()) {
					nextButton.setBackgroundResource(R.drawable.btn_control_normal);
					nextButton.setClickable(true);
				} else {
					nextButton.setBackgroundResource(R.drawable.btn_control_cancel_normal);
					nextButton.setClickable(false);
				}
				
				// Opens the demo appliance list without any login.
				Button testButton = (Button) findViewById(R.id.btnTestUse);
				testButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(UserPolicyActivity.this, DemoApplianceListActivity.class);
						startActivity(i);
					}
				});
				
			} else {
				nextButton.setVisibility(View.GONE);
			}
		} else if (kindOfStart==1) {
			Button testButton = (Button) findViewById(R.id.btnTestUse);
			testButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

	}

	/**
	 * Opens the login screen. Without a login ID, the authorization URL and
	 * the nonce for a new login are passed to it.
	 * @param loginId the selected login ID, or null for a new login
	 */
	
	private void startLogin(String loginId) {

		Intent intent = new Intent(this, LoginAseanActivity.class);
		if (TextUtils.isEmpty(loginId)) {

			String state = AuthRequestUtil.generateRandomState();
			String url = null;

			String authorizeUrl = AppModel.getInstance().getAuthorizeUrl();
			String clientId = AppModel.getInstance().getClientId();

			// Each branch builds the URL differently: global or NA builds append an OpenID query
			// directly, test mode appends params after "&", and the warm model adds a signed-in
			// query after "?". If no branch matches, url stays null and is passed as null.
			if (AppUtils.isGlobalBuild() || AppUtils.isNaRegion()) {
				url = authorizeUrl + AuthRequestUtil.buildOpenIdQuery(getApplicationContext(), clientId, "spremote", state, true);
			} else if (AppUtils.isTestMode()) {
				url = authorizeUrl + "&" + AuthRequestUtil.buildAuthorizeParams(getApplicationContext(), clientId, "sharp-cocoroair-taiwan", state);
			} else if (AppUtils.isWarmModel()) {
                 url = authorizeUrl + "?"+AuthRequestUtil.buildSignedInQuery(getApplicationContext(), clientId, "sharp-cocoroair-egypt", "openid offline_access");
            }

			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "I'll start URL = "+url);
			}
			// An empty login_id together with a URL and nonce marks a new login; the random state
			// also serves as the nonce.
			intent.putExtra("login_id", "");
			intent.putExtra("extra_key_url", url);
			intent.putExtra("extra_key_nonce", state);

		} else {
			intent.putExtra("login_id", loginId);
		}
		// Request code 1 is the value onActivityResult checks.
		intent.putExtra("from_user_policy", true);
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up does the same as Back, then the default handling runs.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onCancelled() {
		dismissLoginIdDialog();
	}

	@Override
	public void onIdSelected(LoginIdListDialog.LoginIdItem item) {
		dismissLoginIdDialog();
		
		// Type 1 items start a new login; any other item logs in with its own id.
		if (item.type == 1) {
			startLogin(null);
		} else {
			startLogin(item.id);
		}
		
	}

	@Override
	public void onIdLongClicked(LoginIdListDialog.LoginIdItem item) {
		// Type 1 items are not offered for deletion.
		if (item.type == 1) return;
		selectedItem = item;
		// The tag check keeps a second confirmation from opening while one is showing.
		if (getSupportFragmentManager().findFragmentByTag("DELETE_CONFIRM")==null) {
		    MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
		    builder.setTitle(getString(R.string.login_delete_confirm_title));
		    builder.setMessage(getString(R.string.login_delete_confirm_message,""+item.id));
		    builder.setPositiveLabel(getString(R.string.ok));
		    builder.setNegativeLabel(getString(R.string.cancel));
		    deleteConfirmDialog = builder.create(null, 1);
		    deleteConfirmDialog.setListener(new DeleteConfirmListener());
		    deleteConfirmDialog.show(getSupportFragmentManager(), "DELETE_CONFIRM");
		}
	}

	/**
	 * Clearing the field lets a later Next tap build a fresh dialog.
	 */
	private void dismissLoginIdDialog() {
		if (loginIdDialog != null) {
			loginIdDialog.dismiss();
			loginIdDialog = null;
		}
	}

    private class DeleteConfirmListener implements MessageDialogFragment.Listener {

        @Override
        public void onDismissed(String tag) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(DeleteConfirmListener.class, ">> onDialogDismissed << : tag = " + tag);
            }
        }

        @Override
        public void onAttached(String tag) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(DeleteConfirmListener.class, ">> onDialogShown << : tag = " + tag);
            }
        }

        @Override
        public void onButtonClicked(int which, String tag) {
            // Any button other than positive, including negative, cancels the deletion.
            if (DialogInterface.BUTTON_POSITIVE != which) {
                // cancel deletion
                hideDeleteDialog();
            } else {
             // if OK
                AppModel.getInstance().deleteAccountByLoginId(selectedItem.id);
                // The stored login ID is cleared after the account is removed. The ID list dialog
                // is closed so the deleted entry is not shown; pressing Next again rebuilds the
                // list from AppModel.
                PreferenceStore.setLoginId(getApplicationContext(), "");
                hideDeleteDialog();
                dismissLoginIdDialog();
                selectedItem = null;
            }
        }

        @Override
        public void onCancelled(String tag) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(DeleteConfirmListener.class, ">> onDialogCanceled << : tag = " + tag);
            }
        }
        
        private void hideDeleteDialog() {
            if (deleteConfirmDialog != null) {
                deleteConfirmDialog.dismiss();
                deleteConfirmDialog = null;
            }
        }
    }
	
	/**
	 * Shows progress while a page loads, reports load errors, and sends every link to
	 * ActivityNavigator.
	 */
	private WebViewClient policyPageClient = new WebViewClient() {
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "onReceivedError");
			}
			dismissProgress();
			// The flag is set before the message, so the onPageFinished that follows returns
			// early.
			markErrorShown();
			showSimpleMessage(view.getContext().getString(R.string.error_timeout));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "onPageFinished");
			}
			if (errorShown) return;
			dismissProgress();
			// A page whose title is exactly "404 Not Found" counts as an error; the flag is set
			// and no message is shown.
			if (view.getTitle().compareTo("404 Not Found") == 0) {
				markErrorShown();
			} else {
				handleSuccess(view);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (DebugLog.traceEnabled) {
				DebugLog.logDebug(getClass(), "onPageStarted");
			}
			if (errorShown) return;
			showProgress(view.getContext().getString(R.string.progress_user_policy));
		}
		
		private void handleSuccess(WebView view) {
			switch (initialMode) {
			case 0:
				break;
			case 1:
				break;
			}
		}

		// Setting the flag makes onPageStarted and onPageFinished return early for the rest of
		// this instance.
		private void markErrorShown() {
			errorShown = true;
			switch(initialMode) {
			case 0:		
				break;
			case 1:
				break;
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ActivityNavigator navigator = ActivityNavigator.getInstance();
			BaseDialogActivity activity = UserPolicyActivity.this;
			activity.asBaseDialogActivity();
			navigator.toTargetUrl(activity, url);
			// Returning true keeps the WebView from loading the URL itself, so the navigator
			// handles every link.
			return true;
		};
	};

}
