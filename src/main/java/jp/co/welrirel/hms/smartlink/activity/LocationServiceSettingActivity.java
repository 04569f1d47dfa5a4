/*
 * Screen for switching location-based (geofence) notifications on or off for one appliance,
 * showing the home point's radius and the enter/leave timing, and editing that timing in a dialog.
 * onCreate resolves the appliance from saved state or from an intent id looked up in AppModel, and
 * adapts texts to its deviceClass. onResume refreshes the labels and the OK button from
 * GeofenceManager. The timing dialog passes the in/out flags to GeofenceManager at once, while the
 * on/off switch is stored only after the OK confirmation, which then closes the screen. onStart
 * starts the permission check, whose callbacks lead to the access dialog (request 2), the system
 * request (1) and the settings dialog (3).
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.GeofenceManager;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.dialog.ConfirmDialogFragment;
import jp.co.welrirel.hms.smartlink.permission.LocationPermissionHelper;

import org.json.JSONObject;

/**
 * ジオフェンスの設定画面
 */
public class LocationServiceSettingActivity extends BaseDialogActivity implements
		ApiBase.ApiCallback,
		LocationPermissionHelper.PermissionCallback,
		ConfirmDialogFragment.ConfirmDialogListener {
	/**
	 * Appliance being edited; set in onCreate and again in onRestoreInstanceState, and read for
	 * productCode and deviceClass by nearly every method here.
	 */
	protected ApplianceInfo appliance = null;
	private String applianceName = null;
	private GeofenceManager settingsManager = null;
	/**
	 * The switch's checked state is the on/off value stored on confirm; it is null until onCreate
	 * assigns it, which updateLocationViewsEnabled checks for.
	 */
	private SwitchCompat locationSwitch = null;
	/**
	 * Enabled only while isSettingValid holds; re-evaluated in onCreate, onResume and after the
	 * timing dialog's OK.
	 */
	private Button okButton = null;
	private static String roomInfoKey = AppModel.PACKAGE_NAME + ".ROOMINFO";
	/**
	 * Receives this activity and its callback in onStart before each checkPermissions call.
	 */
	final LocationPermissionHelper permissionHelper = new LocationPermissionHelper();
	/**
	 * Created at the end of onCreate; posting through it makes a dialog appear after the current
	 * callback has returned.
	 */
	private  Handler mainHandler;

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any dialogs shown through ConfirmDialogFragment when the screen leaves the
		// foreground.
		ConfirmDialogFragment.dismissAll(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onCreate returned before setting up views and the appliance on this path, so nothing
		// below may run.
		if (isRedirectingToSplash()) {
			return;
		}

		// Without a home location the point label keeps its layout text.
		if (settingsManager.hasHomeLocation()) {
			TextView locationPointText = findViewById(R.id.textLocationPoint);
			int radius = settingsManager.getRadius();
			String displayText = "";
			// Values under 1000 are shown in metres, others in whole kilometres by integer
			// division: 500 gives "500m", 1500 gives "1km", 2999 gives "2km".
			if (radius < 1000) {
				displayText = getString(R.string.location_settings_label,
						radius + "m");
			} else {
				displayText = getString(R.string.location_settings_label,
						(radius / 1000) + "km");
			}
			locationPointText.setText(displayText);
		}
		updateTimingText();

		// Re-checked on each resume so changes made while away, such as on the map screen opened
		// from the point row, are reflected.
		okButton.setEnabled(isSettingValid());
	}

	/**
	 * Builds the timing label from the stored flags: both set gives "<in>, <out><when>", only out
	 * gives "<out><when>", neither gives just "<when>".
	 */
	private void updateTimingText() {
		// 家の場所タイミング表示制御
		boolean in = settingsManager
				.isInNotifyDevice(appliance.productCode);
		boolean out = settingsManager
				.isOutNotifyDevice(appliance.productCode);
		String displayText = "";
		if (in) {
			displayText += getString(R.string.explanation_location_timing_in);
		}
		if (out) {
			displayText += ((in ? ", " : "") + getString(R.string.explanation_location_timing_out));
		}
		displayText += getString(R.string.explanation_location_timing_when);
		TextView timingText = findViewById(
				R.id.textTiming);
		timingText.setText(displayText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onCreate <<");
		}

		super.onCreate(savedInstanceState);
		settingsManager = GeofenceManager.getInstance(this);

		if (isRedirectingToSplash()) {
			return;
		}

		Intent intent = getIntent();
		// A saved state takes priority; only the intent path also marks the appliance as selected
		// in AppModel.
		if (savedInstanceState != null) {
			appliance = savedInstanceState.getParcelable("APPLIANCE");
			applianceName = savedInstanceState.getString("APPLIANCE_NAME");
		} else {
			String applianceId = intent.getStringExtra("appliance_id");
			appliance = AppModel.getInstance().findApplianceById(applianceId);
			AppModel.getInstance().setSelectedAppliance(appliance);
			applianceName = intent.getStringExtra("appliance_name");
		}
		setContentView(R.layout.location_service_setting);
		// Air conditioners keep the default title and explanation; every other class gets its own
		// title, explanation and label, and the unused explanation views are hidden.
		if (appliance.deviceClass.equals("AIR_CON")) {
			TextView explText = findViewById(
					R.id.explanationLocationService_aclr);
			explText.setVisibility(View.GONE);
			explText = findViewById(
					R.id.modeExplanationLocationService);
			explText.setVisibility(View.GONE);
			findViewById(R.id.modeExplanationLine).setVisibility(View.GONE);
		} else {
			Toolbar appBar = findViewById(R.id.app_bar);
			appBar.setTitle(
					getString(R.string.title_locationservice_setting_aclr));
			TextView explText = findViewById(
					R.id.explanationLocationService);
			explText.setVisibility(View.GONE);
			explText = findViewById(
					R.id.explanationLocationService_aclr);
			explText.setText(getString(R.string.explanation_locationservice_setting_aclr));
			TextView labelText = findViewById(R.id.textMyHomeStyle);
			labelText.setText(getString(R.string.label_locationservice_setting_aclr));
		}

		Toolbar appBar = findViewById(R.id.app_bar);
		setSupportActionBar(appBar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		locationSwitch = findViewById(R.id.btnLocationSetting);
		// Initial switch position comes from the stored notify setting for this product code.
		boolean isNotificationSetting = settingsManager.isNotifySettingOn(appliance.productCode);
		locationSwitch.setChecked(isNotificationSetting);

		// Syncs the rows with the initial switch state; the change listener is attached later, so
		// setChecked above does not trigger it.
		updateLocationViewsEnabled();

		LinearLayout locationView = findViewById(R.id.layoutLocationPoint);
		locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLocationPointSetting();
			}
		});

		LinearLayout timingView = findViewById(R.id.layoutLocationTiming);
		timingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog id 1 is built by onCreateDialog as a TimingDialog; its show listener
				// reloads the checkboxes each time it opens.
				showDialog(1);
			}
		});

		Button cancelButton = findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without storing the switch state; timing changes already confirmed in the
				// dialog were passed to the manager before this.
				finish();
			}
		});

		okButton = findViewById(R.id.btnOk);
		okButton.setEnabled(isSettingValid());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmAndSave();
			}
		});

		locationSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						updateLocationViewsEnabled();
					}
				});

		mainHandler = new Handler(getMainLooper());
	}

	/**
	 * True only with a home location and at least one of the in/out flags, e.g. home set, in off,
	 * out on gives true; no home location gives false regardless of flags.
	 */
	private boolean isSettingValid() {
		boolean result = settingsManager.hasHomeLocation()
				&& (settingsManager.isInNotifyDevice(appliance.productCode)
				|| settingsManager.isOutNotifyDevice(appliance.productCode));
		return result;
	}

	private void postBackgroundPermissionDialog(){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showBackgroundPermissionDialog();
			}
		});
	}
	/**
	 * 実行時パーミッションの確認
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (isRedirectingToSplash()) {
			return;
		}
		// Runtime permissions exist from API 23; the helper then calls back either
		// requestPermission or showRationale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Runtimeパーミッションの確認
			permissionHelper.setActivity(this);
			permissionHelper.setCallback(this);
			permissionHelper.checkPermissions();
		}

	}

	/**
	 * Greys out the point and timing texts while the switch is off; the rows stay clickable.
	 */
	private void updateLocationViewsEnabled() {
		if (locationSwitch != null) {
			boolean enabled = locationSwitch.isChecked();

			TextView locationPointText = findViewById(R.id.textLocationPoint);
			locationPointText.setEnabled(enabled);

			TextView locationPointTransitText = findViewById(R.id.textLocationPointTransit);
			locationPointTransitText.setEnabled(enabled);

			TextView timingText = findViewById(R.id.textTiming);
			timingText.setEnabled(enabled);

			TextView timingTransitText = findViewById(R.id.textTimingTransit);
			timingTransitText.setEnabled(enabled);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
		}

		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate and onRestoreInstanceState.
		outState.putParcelable("APPLIANCE", appliance);
		outState.putString("APPLIANCE_NAME", applianceName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
		}

		// 保存されたダイアログを復元させない
		savedInstanceState.remove("android:savedDialogs");

		super.onRestoreInstanceState(savedInstanceState);
		// Reads the same keys onCreate read from the saved state.
		appliance = savedInstanceState.getParcelable("APPLIANCE");
		applianceName = savedInstanceState.getString("APPLIANCE_NAME");
	}

	@Override
	public Dialog onCreateDialog(final int id, Bundle args) {
		if (isRedirectingToSplash()) {
			return null;
		}
		// Only id 1 is built here; any other id goes to the default handling.
		if (id == 1) {
			return new TimingDialog(LocationServiceSettingActivity.this);
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog whose two checkboxes mirror the stored in/out flags; its OK writes both flags back
	 * and refreshes the activity's timing text and OK button.
	 */
	private class TimingDialog extends AlertDialog {
		Context context;
		LinearLayout dialogView;

		public TimingDialog(Context context) {
			super(context);
			this.context = context;
			setCanceledOnTouchOutside(false);

			dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.location_timing_dialog, null);
			setView(dialogView);
			setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});

			// Buttons are added in the constructor, before the dialog is shown, so getButton in
			// updateOkButton finds the positive button once it is displayed.
			setupDialog(R.string.label_location_timing,
					R.string.explanation_location_timing, R.string.ok,
					R.string.cancel);

			CheckBox checkBoxTimingIn = dialogView.findViewById(
					R.id.checkLocationTimingIn);
			CheckBox checkBoxTimingOut = dialogView.findViewById(
					R.id.checkLocationTimingOut);

			checkBoxTimingIn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							CheckBox checkBoxTimingOut = dialogView
									.findViewById(R.id.checkLocationTimingOut);
							// Each listener passes its own new state plus the other box's state,
							// so the dialog's OK is disabled whenever both boxes are unchecked.
							updateOkButton(isChecked, checkBoxTimingOut.isChecked());
						}
					});

			checkBoxTimingOut
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							CheckBox checkBoxTimingIn = dialogView
									.findViewById(R.id.checkLocationTimingIn);
							updateOkButton(isChecked, checkBoxTimingIn.isChecked());
						}
					});

			setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					CheckBox timingCheckBoxIn = dialogView
							.findViewById(R.id.checkLocationTimingIn);
					CheckBox timingCheckBoxOut = dialogView
							.findViewById(R.id.checkLocationTimingOut);
					syncCheckBoxes(timingCheckBoxIn, timingCheckBoxOut);
				}
			});
		}

		/**
		 * Runs only when a box changes, including changes made by syncCheckBoxes on show.
		 */
		private void updateOkButton(boolean isInChecked, boolean isOutChecked) {
			Button okButton = getButton(DialogInterface.BUTTON_POSITIVE);
			if (!isInChecked && !isOutChecked) {
				okButton.setEnabled(false);
			} else {
				okButton.setEnabled(true);
			}
		}

		private void setupDialog(int titleResId, int messageResId,
								 int okMsgResId, int closeMsgResId) {
			String titleText = context.getString(titleResId);
			String messageText = context.getString(messageResId);
			setTitle(titleText);
			setMessage(messageText);
			setButton(DialogInterface.BUTTON_POSITIVE,
					context.getString(okMsgResId),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {

							// Searches the dialog's own window, where the inflated checkboxes
							// live.
							CheckBox checkBoxTimingIn = findViewById(R.id.checkLocationTimingIn);
							CheckBox checkBoxTimingOut = findViewById(R.id.checkLocationTimingOut);

							int productCode = appliance.productCode;
							String deviceClass = appliance.deviceClass;
							// Both flags are written on every confirm, so a box cleared here
							// clears the stored flag.
							if (checkBoxTimingIn.isChecked()) {
								settingsManager
										.setInNotifyDevice(
												true,
												productCode, deviceClass);
							} else {
								settingsManager
										.setInNotifyDevice(
												false,
												productCode, deviceClass);
							}
							if (checkBoxTimingOut.isChecked()) {
								settingsManager
										.setOutNotifyDevice(
												true,
												productCode, deviceClass);
							} else {
								settingsManager
										.setOutNotifyDevice(
												false,
												productCode, deviceClass);
							}
							updateTimingText();
							// This is the activity's OK button field, not the dialog's positive
							// button.
							okButton.setEnabled(isSettingValid());
							dialog.dismiss();
						}
					});
			setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(closeMsgResId),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
						}
					});
		}

		/**
		 * Runs on each show, so reopening after a cancel shows the stored flags rather than ticks
		 * left unsaved.
		 */
		private void syncCheckBoxes(CheckBox timingCheckBoxIn,
									CheckBox timingCheckBoxOut) {
			boolean inChecked = settingsManager
					.isInNotifyDevice(appliance.productCode);
			timingCheckBoxIn.setChecked(inChecked);

			boolean outChecked = settingsManager
					.isOutNotifyDevice(appliance.productCode);
			timingCheckBoxOut.setChecked(outChecked);

		}
	}

	private void confirmAndSave() {
		// Overwritten in both branches below; the message depends on device class and on whether
		// the switch is being turned on or off.
		int msgId = R.string.confirm_roominfo_on_aclr;

		if (appliance.deviceClass.equals("AIR_CON")) {
			msgId = locationSwitch.isChecked() ? R.string.confirm_roominfo_on
					: R.string.confirm_roominfo_off;
		} else {
			msgId = locationSwitch.isChecked() ? R.string.confirm_roominfo_on_aclr
					: R.string.confirm_roominfo_off_aclr;
		}
		showConfirmMessage(getString(msgId),
				getString(R.string.ok), getString(R.string.cancel), false,
				new ConfirmListener() {

					@Override
					public void onConfirm() {
						boolean checked = locationSwitch.isChecked();
						int productCode = appliance.productCode;

						// Updates an existing setting for the product code, or appends one when
						// none exists yet.
						if (settingsManager
								.hasNotifySetting(
										productCode)) {
							settingsManager
									.setNotifySetting(
											productCode,
											checked);
						} else {
							settingsManager
									.appendNotifSetting(
											productCode,
											checked);
						}
						// Closes the screen only after a confirmed save; cancelling the
						// confirmation leaves the screen open and nothing stored.
						finish();
					}

					@Override
					public void onCancel() {
					}
				});
	}

	private void openLocationPointSetting() {
		ActivityNavigator.getInstance().toLocationMap(this, appliance,
				applianceName);
	}

	@Override
	public void onSuccess(String commandId, JSONObject jobject) {
	}

	@Override
	public void onError(String commandId, int rcode, String message) {
	}

	/**
	 * Request id 3, handled in onResult; from API 30 the message includes the system's label for
	 * the background location option, so the text matches the settings screen.
	 */
	private void showBackgroundPermissionDialog() {
		int msgId = R.string.location_runtime_permission_permit_setting_msg;
		String msg = getString(msgId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			msgId = R.string.location_runtime_permission_permit_setting_msg_android11;
			PackageManager pm = getPackageManager();
			msg = getString(msgId, pm.getBackgroundPermissionOptionLabel());
		}
		ConfirmDialogFragment.showForResult(this, 3,
				getString(R.string.location_runtime_permission_permit_access_title),
				msg,
				getString(R.string.aplib_common_go_settings),
				getString(R.string.aplib_common_close));

	}

	/**
	 * Request id 2, handled in onResult; API 29 and API 30+ each get their own wording, older
	 * versions the default message.
	 */
	private void showAccessPermissionDialog() {
		int msgId = R.string.location_runtime_permission_permit_access_msg;
		String msg = getString(msgId);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			msgId = R.string.location_runtime_permission_permit_access_msg_android10;
			msg = getString(msgId);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			msgId = R.string.location_runtime_permission_permit_access_msg_android11;
			msg = getString(msgId);
		}
		ConfirmDialogFragment.showForResult(this, 2,
				getString(R.string.location_runtime_permission_permit_access_title),
				msg,
				getString(R.string.aplib_common_next),
				getString(R.string.aplib_common_close));
	}

	@Override
	public void requestPermission() {
		String[] permissions = permissionHelper.getRequiredPermissions();
		// Request code 1 is the one handled in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, permissions,
				1);
	}

	@Override
	public void showRationale() {
		// Posted so the dialog is shown on the main looper after the helper's check has returned.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showAccessPermissionDialog();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Clears pending confirm dialogs before possibly showing the settings dialog.
				ConfirmDialogFragment.dismissAll(this);
				for (int i = 0; i < grantResults.length; i++) {
					Log.d(getClass().getName(), "permission = " + permissions[i] + ", grants = " + grantResults[i]);
				}
				boolean allGranted = true;
				// An empty result array, as when the request is interrupted, leaves allGranted
				// true and shows no dialog.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}

				if (!allGranted) {
					// Any single denial leads to the dialog that sends the user to the app's
					// settings.
					postBackgroundPermissionDialog();
				}
				break;
		}
	}

	@Override
	public void onResult(int reqId, int result, Intent data) {
		switch (reqId) {
			case 2:
				// Next on the access dialog goes on to the system permission request; Close ends
				// the screen.
				if (result == RESULT_OK) {
					requestPermission();
				} else {
					finish();
				}
				break;

			case 3:
				// Go to settings on the background dialog opens the app's details page; Close ends
				// the screen.
				if (result == RESULT_OK) {
					openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				} else {
					finish();
				}
				break;
		}
	}

	public void openAppSettings(String mAction) {
		Intent intent = new Intent(mAction);
		try {
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The package URI makes the settings screen open on this app's own entry.
			intent.setData(Uri.parse("package:"
					+ this.getPackageName()));
			startActivityForResult(intent, 4);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
