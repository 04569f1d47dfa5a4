/*
 * Deletes one appliance. First the user confirms in a dialog. When isSmartLinkEnabled is false,
 * the dialog asks for the current login ID and password. When it is true, it asks for an agree
 * checkbox instead. Confirming starts a chain of API calls whose replies all arrive in onSuccess
 * or onError and are posted to a handler. The chain fetches the cooperations, deletes the
 * cooperation holding this appliance if there is one, then deletes the adapter by serial number.
 * Finally it removes the geofence notification setting and shows completion. The appliance comes
 * from the intent or from saved state, and cooperationsJson carries the fetched cooperations
 * between steps.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.GeofenceManager;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for delete a appliance from smartLink.
 *
 */
public class ApplianceDeleteActivity extends BaseDialogActivity
	implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback
{
	/**
	 * Intent action marking a delete request; toDeleteIntent pairs it with the appliance extra.
	 */
	public static final String ACTION_DELETE = AppModel.PACKAGE_NAME + ".APL_DELETE";

	/**
	 * Stores the appliance under the "appliance" key, the same key onCreate and the saved-state
	 * methods read.
	 */
	public static Intent toDeleteIntent(Intent intent, ApplianceInfo applianceInfo)
	{
		intent.setAction(ACTION_DELETE);
		intent.putExtra("appliance", applianceInfo);
		return intent;
	}

	/**
	 * The appliance being deleted. It is set in onCreate and onRestoreInstanceState, and its name
	 * and productCode feed the dialog and API steps.
	 */
	protected ApplianceInfo appliance = null;
	/**
	 * Created in onCreate on the thread that runs the activity. Each API callback posts its UI
	 * work here.
	 */
	private Handler handler = null;
	private Dialog confirmDialog;

    /**
     * The last "cooperations_get" reply. It is read only by findCooperationId.
     */
    private JSONObject cooperationsJson;
    /**
     * Self reference, passed as the API callback from inside anonymous listeners, where "this"
     * would be the listener.
     */
    private ApplianceDeleteActivity activity;
	/**
	 * Creates the listener for the OK button of the confirm dialog.
	 * @param dialog
	 * @return
	 */
	private View.OnClickListener createConfirmListener(Dialog dialog) {
        // Returns one of two OK handlers. In the credential variant, the entered ID is trimmed and
        // lowercased, then checked against the current account in a fixed order: empty ID, empty
        // password, ID mismatch, password mismatch. The first failure shows its message and stops.
        // The agreement variant skips all checks. Both start the chain by requesting the
        // cooperations.
        View.OnClickListener listener = null;

        if (!isSmartLinkEnabled) {
            final EditText edtLoginId = (EditText) dialog.findViewById(R.id.edtSharpIdCheck);
            final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPwCheck);

            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    AccountInfo currentAccount = AppModel.getInstance().getCurrentAccount();
                    String delLoginId = edtLoginId.getText().toString().trim();
                    delLoginId = delLoginId.toLowerCase();
                    String delPassword = edtPassword.getText().toString();

                    //check the texts.
                    String checkText = null;
                    if (delLoginId.isEmpty()) {
                        checkText = getString(R.string.error_not_input, getString(R.string.id));
                        if (DebugLog.warnEnabled)
                            DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.id)));
                    } else if (delPassword.isEmpty()) {
                        checkText = getString(R.string.error_not_input, getString(R.string.password));
                        if (DebugLog.warnEnabled)
                            DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.password)));
                    } else if (delLoginId.compareTo(currentAccount.getLoginId()) != 0) {
                        checkText = getString(R.string.error_authentication);
                        if (DebugLog.warnEnabled)
                            DebugLog.logError(getClass(), getString(R.string.error_authentication));
                    } else if (delPassword.compareTo(currentAccount.getBoxId()) != 0) {
                        checkText = getString(R.string.error_authentication);
                        if (DebugLog.warnEnabled)
                            DebugLog.logError(getClass(), getString(R.string.error_authentication));
                    }

                    if (checkText != null) {
                        showSimpleMessage(checkText);
                        return;
                    }

                    showProgress(activity.getString(R.string.progress_delete_devinfo));
                    final AppModel model = AppModel.getInstance();
                    // The reply comes back to onSuccess as "cooperations_get", or to onError.
                    model.getApplianceApi().requestCooperations(model.getCurrentAccount().getTerminalAppId(), activity);
                }
            };
        } else {
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    showProgress(activity.getString(R.string.progress_delete_devinfo));
                    final AppModel model = AppModel.getInstance();
                    model.getApplianceApi().requestCooperations(model.getCurrentAccount().getTerminalAppId(), activity);
                }
            };
        }
        return listener;
    }

	/**
	 * Sends the adapter deletion to the SmartLink API, using the appliance serial number and the
	 * app secret. Success arrives in the final else branch of onSuccess.
	 */
	private void requestCooperations()
	{
		AppModel model = AppModel.getInstance();
		model.getSmartLinkApi().deleteAdapter(appliance.serialNumber, model.getAppSecret(), this);
	}

	/**
	 * Scans the cooperations in order and returns the "cooperation_id" of the first one whose
	 * "appliances" array has at least two entries, one of them equal to appliId. It returns 0 when
	 * nothing matches, when the array is empty, or on any JSONException. For example, with appliId
	 * 3 and cooperations [{id 5, appliances [3]}, {id 7, appliances [3, 9]}], the first is skipped
	 * for having only one entry, so the result is 7.
	 */
	private int findCooperationId(int appliId) {
		int result = 0;

		try {
			JSONArray cooperations = (JSONArray) cooperationsJson.get("cooperations");
			if( cooperations.length() == 0 )
				return result;

			for (int i=0; i < cooperations.length(); i++) {
				JSONObject cooperation = (JSONObject) cooperations.get(i);
				JSONArray appliances = (JSONArray) cooperation.get("appliances");

				if (appliances.length() >= 2) {
					for (int j=0; j < appliances.length(); j++) {
						int id = ((Integer) appliances.get(j)).intValue();
						if (id == appliId) {
							return cooperation.getInt("cooperation_id");
						}
					}
				}
			}
		} catch (JSONException e) {
			// nop.
		}

		return result;
	}

    /**
     * Once the user dismisses the completion message, leaves through exitAfterDelete.
     */
    private void showDeleteComplete() {
        showMessage(getString(R.string.complete_delete_device), new MessageListener() {
            @Override
            public void onResult(int msgId) {
                exitAfterDelete();
            }
        });
    }

    /**
     * Refreshes the name field and the explanation text after the device label has supplied a new
     * name.
     */
    private void showApplianceName() {
        EditText edit = (EditText) findViewById(R.id.edtDeviceName);
        edit.setText(appliance.applianceName);
        TextView message = (TextView) findViewById(R.id.explanation);
        message.setText(getString(
                R.string.explanation_delete_aplinfo, appliance.applianceName));
    }

    /**
     * Hands the failure to the handler, so the progress indicator is dismissed and the error is
     * shown on the handler's thread.
     */
    @Override
	public void onError(final String target, final int statusCode, final String resultCode)
	{
		if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s", statusCode, resultCode));
		final String operation = target;
		final int errorCode = statusCode;
		final String errorMessage = resultCode;
		
		handler.post(new Runnable() {
			public void run() {
				dismissProgress();
				showError(operation, errorCode, errorMessage);
			}
		});
	}

	@Override
	public void onSuccess(String operation, JSONObject results)
	{
	    // The device label comes from the first "echonetData" entry, and its name replaces the
	    // appliance name. Any parse failure removes the appliance from the model and reports a
	    // general error with code -1; for this operation, showError then finishes the screen.
	    if( operation.compareTo("setting/deviceInfo_GET") == 0 ) {
	    	SmartLinkApi.DeviceLabel deviceLabel = AppModel.getInstance().getSmartLinkApi().createLabelInfo();
			try {
				JSONObject deviceInfo = results;
				if (deviceInfo == null) {
					throw new JSONException("deviceInfo");
				}
				JSONArray echonetData = deviceInfo.getJSONArray("echonetData");
				if (echonetData == null) {
					throw new JSONException("echonetData");
				}
				deviceLabel.parseDeviceLabel(echonetData.getJSONObject(0));
				appliance.applianceName = deviceLabel.labelInfo.getName();

				handler.post(new Runnable() {
					public void run() {
						showApplianceName();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				AppModel.getInstance().removeApplianceById(appliance.getKey());

				handler.post(new Runnable() {
					public void run() {
						showError("setting/deviceInfo_GET", -1, ResultCodes.ERROR_GENERAL);
					}
				});
			}
		} else if (operation.compareTo("cooperations_get") == 0) {
			cooperationsJson = results;
			handler.post(new Runnable() {
				public void run() {
					int productId = PreferenceStore.getApplianceId(activity, appliance.productCode);
					int coopId = findCooperationId(productId);
					if (coopId != 0) {
						AppModel model = AppModel.getInstance();
						model.getApplianceApi().deleteCooperation(model.getCurrentAccount().getTerminalAppId(), String.valueOf(coopId), activity);
					} else {
						requestCooperations();
					}
				}
			});
		} else if (operation.compareTo("cooperations_delete") == 0) {
			if ( DebugLog.traceEnabled ) DebugLog.logDebug(getClass(), "家電連携削除結果");
			handler.post(new Runnable() {
				public void run() {
					requestCooperations();
				}
			});
		} else {
			// ジオフェンス通知設定の削除
			GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
			geofenceManager.removeNotifSetting(appliance.productCode);

			handler.post(new Runnable() {
				public void run() {
					dismissProgress();
					showDeleteComplete();
				}
			});
		}
	}

	/**
	 * Goes to the default appliance list and finishes, so back navigation does not return to this
	 * screen.
	 */
	protected void exitAfterDelete() {
		ActivityNavigator navi =  ActivityNavigator.getInstance();
		asBaseDialogActivity();
		navi.toApplianceListDefault(this);
        finish();
    }

	/**
	 * Set by a not-found error and cleared the first time that error's message is dismissed.
	 */
	private boolean returnToListOnError = false;
	/**
	 * An errorCode of -1 means the result code is checked for network, timeout, relogin or other
	 * failures. Any other code is a server reply, where only CODE_E, meaning not found, is singled
	 * out. Relogin sets isInitialized, and not-found sets returnToListOnError, so the dismiss
	 * handler knows where to go.
	 */
	protected void showError(final String operation, final int errorCode, String errorMessage)
	{
		String message = null;
		if (errorCode == -1) {
			if (errorMessage.equals(ResultCodes.ERROR_NETWORK)) {
				message = getString(R.string.error_cloud);
				if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_cloud));
			}
			else if (errorMessage.equals(ResultCodes.ERROR_TIMEOUT)) {
				message = getString(R.string.error_timeout);
				if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_timeout));
			}
			else if (errorMessage.equals(ResultCodes.ERROR_RELOGIN)) {
				message = getString(R.string.error_relogin);
				if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_relogin));
				isInitialized = true;
			}
			else {
				message = getString(R.string.error_system);
				if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_system));
			}
		}
		else {
			if (errorMessage.equals(ResultCodes.CODE_E)) {
				message = getString(R.string.error_not_found);
				if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_not_found) + "  getErrorCode:" + errorCode);
				returnToListOnError = true;
			}
			else {
				message = getString(R.string.error_system);
				if ( DebugLog.warnEnabled ) DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
			}
		}
		showMessage(message, new MessageListener() {
			@Override
			public void onResult(int button) {
				// Decision order on dismiss: relogin goes to the appliance list mode. Otherwise a
				// failed device-info fetch finishes the screen, a not-found error exits to the
				// list, and anything else leaves the user here to retry.
				if (isInitialized) {
					isInitialized = false;
					ActivityNavigator navi =  ActivityNavigator.getInstance();
					ApplianceDeleteActivity.this.asBaseDialogActivity();
					navi.toApplianceListMode((BaseDialogActivity) ApplianceDeleteActivity.this);
				} else {
					if( operation.compareTo("setting/deviceInfo_GET") == 0 ) {
						finish();
					} else {
						if( returnToListOnError ) {
							returnToListOnError = false;
							exitAfterDelete();
						}
					}
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isRedirectingToSplash())
			return;
		
		// The handler must exist before any API call can return, since every callback posts to it.
		handler = new Handler();
		activity = this;
		setContentView(R.layout.delete_apl);
		
		// A first launch reads the intent extra; a recreated activity reads the saved state. With
		// no appliance in either, the screen finishes at once.
		if (savedInstanceState == null) {
			appliance = getIntent().getParcelableExtra("appliance");
		}
		else {
			appliance = (ApplianceInfo) savedInstanceState.getParcelable("appliance");
		}
		if (appliance == null) {
			finish();
			return;
		}
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar1);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final EditText edtName = (EditText)findViewById(R.id.edtDeviceName);
		edtName.setText(appliance.applianceName);
		// The name field is display only. Its text is still copied back into the appliance when
		// Next is pressed.
		edtName.setFocusable(false);
		TextView message = (TextView) findViewById(R.id.explanation);
		message.setText(getString(
				R.string.explanation_delete_aplinfo, appliance.applianceName));

		Button btnNext = (Button) findViewById(R.id.btnNext);

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isBusy()) {
					setBusy(true);
					EditText edtInfo = (EditText)findViewById(R.id.edtDeviceName);
					final String deviceName = edtInfo.getText().toString();
					appliance.applianceName = deviceName;
					// Dialog id 0 is built by onCreateDialog the first time and refreshed by
					// onPrepareDialog on every show.
					showDialog(0);
				}
			}
		});
	}

	/**
	 * Creates the delete confirmation dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) 
	{
		if (isRedirectingToSplash())
			return null;
		
		if(id != 0) return super.onCreateDialog(id, bundle);
		
		confirmDialog = new Dialog(this, R.style.AppBaseTheme);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout and field visibility both depend on isSmartLinkEnabled, which also picks the
        // OK handler.
        confirmDialog.setContentView(isSmartLinkEnabled ? R.layout.account_confirm_delete : R.layout.account_confirm);
        confirmDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		confirmDialog.setCanceledOnTouchOutside(false);
		// Dismissing the dialog by any route clears the busy flag that Next set, so Next works
		// again.
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface arg0) {
				ApplianceDeleteActivity.this.asBaseDialogActivity();
				ApplianceDeleteActivity.this.setBusy(false);
			}});

		LinearLayout header = (LinearLayout) confirmDialog.findViewById(R.id.user_delete_header);
        // setElevation exists only from API 21, so older devices keep a flat header.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            header.setElevation(8f);
        }
		Button btnClose = (Button) confirmDialog.findViewById(R.id.btnPrev);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});

		TextView tv = (TextView) confirmDialog.findViewById(R.id.dialog_title);
		tv.setText(getText(R.string.title_account_confirm_delete_device));

		tv = (TextView) confirmDialog.findViewById(R.id.windowTitle);
		tv.setText(R.string.title_account_confirm_delete_device);

        TextView edtLoginIdLabel = (TextView)confirmDialog.findViewById(R.id.labelSharpId);

		final EditText edtLoginId = (EditText)confirmDialog.findViewById(R.id.edtSharpIdCheck);

		TextView edtPwLabel = (TextView)confirmDialog.findViewById(R.id.labelPassword);
		final EditText edtPassword = (EditText)confirmDialog.findViewById(R.id.edtPwCheck);

		final Button btnOK = (Button) confirmDialog.findViewById(R.id.btnOK);

		// In agreement mode the credential fields are hidden and OK starts unchecked. The checkbox
		// listener switches OK's enabled state, background and clickability together.
		if (isSmartLinkEnabled) {
			edtLoginIdLabel.setVisibility(View.GONE);
			edtLoginId.setVisibility(View.GONE);

			edtPwLabel.setVisibility(View.GONE);
			edtPassword.setVisibility(View.GONE);

			final CheckBox check_delete_agree = (CheckBox) confirmDialog.findViewById(R.id.check_delete_agree);
			check_delete_agree.setChecked(false);
			btnOK.setBackgroundResource(R.drawable.btn_control_cancel_normal); // set button disabled..

			check_delete_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					confirmDialog.findViewById(R.id.btnOK).setEnabled(isChecked);
					if(isChecked) {
						btnOK.setBackgroundResource(R.drawable.btn_control_normal); // set button enabled..
						btnOK.setClickable(true);
					} else {
						btnOK.setBackgroundResource(R.drawable.btn_control_cancel_normal); // set button disabled..
						btnOK.setClickable(false);
					}
				}
			});
		}

		btnOK.setOnClickListener(createConfirmListener(confirmDialog));
		// setOnClickListener makes a view clickable, so clickability is reset afterwards. In
		// agreement mode OK stays unclickable until the checkbox is ticked.
		btnOK.setClickable(!isSmartLinkEnabled);

		Button btnCancel = (Button) confirmDialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});

		return confirmDialog;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	/**
	 * Runs before each showing of dialog 0. It refreshes the message with the current appliance
	 * name and clears the credential fields so earlier entries do not carry over.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{
		if (isRedirectingToSplash())
			return;
		
		if(id != 0) {super.onPrepareDialog(id, dialog, args);return;}
		
		final TextView message = (TextView) dialog.findViewById(R.id.explanation);
		message.setText(isSmartLinkEnabled ? getString(R.string.confirm_delete_appliance_global_id, appliance.applianceName) : getString(R.string.confirm_delete_appliance, appliance.applianceName));

        final EditText edtLoginId = (EditText)dialog.findViewById(R.id.edtSharpIdCheck);
        final EditText edtPassword = (EditText)dialog.findViewById(R.id.edtPwCheck);

        edtLoginId.setText("");
        edtPassword.setText("");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if ( DebugLog.traceEnabled ) DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the appliance saved by onSaveInstanceState under the same "appliance" key.
		appliance = (ApplianceInfo) savedInstanceState.getParcelable("appliance");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		if ( DebugLog.traceEnabled ) DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
		super.onSaveInstanceState(outState);
		outState.putParcelable("appliance", appliance);
	}
}
