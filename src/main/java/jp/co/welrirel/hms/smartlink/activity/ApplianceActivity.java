/*
 * Base screen for one appliance that keeps its displayed state current and reports failures. It
 * owns a DeviceController, and the controller's listener callbacks (property updates, command
 * errors, request errors) come back here and are posted to mainHandler, so progress dialogs,
 * toasts and error dialogs are handled on the main thread. A RefreshChecker ticks every two
 * minutes while the activity is resumed. When more time than that has passed since lastUpdateTime,
 * the screen is marked stale and device status is requested again, and an error from that
 * automatic refresh is dropped without a dialog. Any other error picks a message and a
 * ResultHandler mode that decides what happens once the user closes the dialog. onCreate must run
 * first, because it creates deviceManager, mainHandler, resultHandler and refreshChecker, which
 * most methods use without null checks.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.DialogCallback;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onUpdateSucceeded and onUpdateFailed; the rest of the lifecycle, refresh and
 * error flow is handled here.
 */
public abstract class ApplianceActivity extends BaseDialogActivity 
implements DeviceController.DeviceListener, BaseModalFragment.NavigationHost, BaseModalFragment.BackListener {

	/**
	 * Created in onCreate and returned by getMenu; its listener calls land in the callback methods
	 * below.
	 */
	public DeviceController deviceManager = null;
	protected Handler mainHandler = null;
	/**
	 * Optional hook; when set, onPrepareDialog passes it every dialog id except 203.
	 */
	protected DialogCallback dialogPreparer = null;
	/**
	 * Saved and restored under "APPLIANCE"; getZipCode returns null and isRegionSupported returns
	 * false while it is null.
	 */
	protected ApplianceInfo appliance = null;
	protected boolean fromList = false;
	/**
	 * Cleared by both error callbacks and by onPropertyUpdated; only while it is true does a
	 * property update count as a finished command, showing the completion toast.
	 */
	protected boolean commandPending = false;
	/**
	 * OR-ed with the base class state in isBusy.
	 */
	protected boolean busy = false;
	
	// notifications
	protected boolean launchFromNotif = false;
	/**
	 * These two fields and launchFromNotif are read from the launch intent only when there is no
	 * saved state, so after recreation they keep their defaults.
	 */
	protected String notifTargetActivity;
	protected NotificationButton.NotificationParams notifParams;

	/** 室名 : リソースID */
	public HashMap<String, Integer> roomImageOnIds = new HashMap<String, Integer>();
	/** 室名 : リソースID */
	public HashMap<String, Integer> roomImageOffIds = new HashMap<String, Integer>();

	/**
	 * True while a refresh was started by the timer. It selects progress mode 2 and makes
	 * showCommandError drop the next error silently.
	 */
	protected boolean stale = false;
	/**
	 * Baseline for staleness; in this code it is set only at construction and in onBack.
	 */
	protected long lastUpdateTime = Calendar.getInstance().getTimeInMillis();
	protected RefreshChecker refreshChecker = null;
	/**
	 * 2 * 60 * 1000 = 120000 ms, used both as the timer period and as the staleness threshold.
	 */
	private static final long REFRESH_CHECK_INTERVAL_MS = 2 * 60 * 1000;
	protected ResultHandler resultHandler;
	/**
	 * In this class it is only dismissed and cleared in onDestroy.
	 */
	protected AlertDialog alertDialog2;

	private void showCompleteToast() {
		// Built inside a post so callers on any thread can use it.
		mainHandler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(ApplianceActivity.this.asBaseDialogActivity(),
						getText(R.string.complete_command_device), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
		});
	}

	@Override
	public DeviceController getMenu() {
		return deviceManager;
	}

	@Override
	public boolean isBusy() {
		return super.isBusy() || busy;
	}
	
	@Override
	public void onCommandError(final int errorCode, final String errorText) {
		// Listener callbacks may come from another thread, so flags and dialogs change only inside
		// the post. Passing false means logout happens only if the error text is the relogin code.
		mainHandler.post(new Runnable() {
			public void run() {
				commandPending = false;
				dismissProgress();
				showCommandError(errorCode, errorText, false);
			}
		});
	}

	/**
	 * Returns whether the appliance's region is supported
	 * (not NA region or test mode, and not IN, BD or EG).
	 */
	public boolean isRegionSupported() {
		// The NA region and test mode are rejected before the appliance is looked at.
		if (AppUtils.isNaRegion() || AppUtils.isTestMode()) {
			return false;
		}

		if (appliance != null) {
			// countryCode must not be null here, because equals is called on it.
			return (!appliance.countryCode.equals("IN") && !appliance.countryCode.equals("BD") && !appliance.countryCode
					.equals("EG"));
		}
		return false;
	}

	@Override
	public void onBack() {
		// Returning from a modal fragment counts as a fresh update, which delays the next stale
		// refresh by a full interval.
		lastUpdateTime = Calendar.getInstance().getTimeInMillis();
	}

	protected void refreshIfStale() {
		long now = Calendar.getInstance().getTimeInMillis();
		// Example: lastUpdateTime 10:00:00.000 and now 10:02:01.000 give 121000 > 120000, so a
		// refresh runs; exactly 120000 does not.
		long duration = now - lastUpdateTime;
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), "refreshView : now=" + now + ", last=" + lastUpdateTime + ", sec=" + duration);
		if (duration > REFRESH_CHECK_INTERVAL_MS) {
			stale = true;

			// run on main thread
			mainHandler.post(new Runnable() {
				public void run() {
					if (isProgressShowing())
						return;
					showProgress(stale ? 2 : 0);
					deviceManager.requestDeviceStatus();
				}
			});
		}
	}
	
	@Override
	public ApplianceInfo getNavigator(){
		return appliance;
	}
	
	public void resetRefreshCheck() {
		// reset restarts the schedule only if one was created before.
		refreshChecker.reset();
	}

	/** 機器エラーを表示する。 */
	protected void showCommandError(int errorCode, String errorText, boolean logout) {
		String message;

		// 自動更新中のエラーは表示しない
		if (stale) {
			// Clearing stale and resetting the timer means a failed automatic refresh shows
			// nothing, and the next check comes one interval later.
			stale = false;
			refreshChecker.reset();
			return;
		}

		// The timer stays stopped while the dialog is up. REFRESH and GO_TO_HOME restart it when
		// the dialog closes; DISMISS leaves for the list without restarting it.
		refreshChecker.stop();

		// Only code -1 carries an error text to decode, and that text must not be null. Any other
		// code becomes a system error with MODE_DISMISS.
		if (errorCode == -1) {
			if (errorText.equals(ResultCodes.ERROR_NETWORK)) {
				message = getString(R.string.error_cloud);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_cloud));
				resultHandler.setMode(ResultHandler.MODE_REFRESH);
			} else if (errorText.equals(ResultCodes.ERROR_TIMEOUT)) {
				message = getString(R.string.error_timeout);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_timeout));
				resultHandler.setMode(ResultHandler.MODE_REFRESH);
			} else if (errorText.equals(ResultCodes.ERROR_RELOGIN)) {
				// 認証エラー　再ログインへ飛ばす
				message = getString(R.string.error_relogin);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_relogin));
				// isInitialized is set here so that closing the dialog sends the user to login
				// instead of finishing.
				isInitialized = true;
				logout = true;

			} else if (errorText.equals(ResultCodes.CODE_RESULT_WAIT)) {
				message = getString(R.string.error_wait);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_wait));
				resultHandler.setMode(ResultHandler.MODE_GO_TO_HOME);
			} else if (errorText.equals(ResultCodes.CODE_RESULT_TIMEOUT)) {
				// 応答遅延
				message = getString(R.string.error_timeout);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_timeout));
				resultHandler.setMode(ResultHandler.MODE_REFRESH);
			} else if (errorText.equals(ResultCodes.CODE_A)) {

				message = getString(R.string.error_system);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_system));
				resultHandler.setMode(ResultHandler.MODE_DISMISS);
			} else if(errorText.equals(ResultCodes.CODE_LAN_NOT_CONNECTED)) {
				// LAN Not Connect
				message = getString(R.string.error_disconnect_device);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_disconnect_device));
				resultHandler.setMode(ResultHandler.MODE_REFRESH);
			} else if(errorText.equals(ResultCodes.CODE_DEVICE_TIMEOUT)) {
				// 応答遅延
				message = getString(R.string.error_timeout);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_timeout));
				resultHandler.setMode(ResultHandler.MODE_REFRESH);
			} else {
				// その他、システムエラー
				message = getString(R.string.error_system);
				if (DebugLog.errorEnabled)
					DebugLog.logError(getClass(), getString(R.string.error_system));
				resultHandler.setMode(ResultHandler.MODE_REFRESH);
			}
		} else {
			message = getString(R.string.error_system);
			if (DebugLog.errorEnabled)
				DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
			resultHandler.setMode(ResultHandler.MODE_DISMISS);
		}

		// In logout mode, closing the dialog goes to login when isInitialized is set and finishes
		// otherwise; without logout, resultHandler acts on the mode chosen above. onRequestError
		// always passes true here.
		showMessage(message, (logout) ? new MessageListener() {
			@Override
			public void onResult(int result) {
				if (isInitialized) {
					isInitialized = false;
					ActivityNavigator navigator = ActivityNavigator.getInstance();
					navigator.toLogin(asBaseDialogActivity(), 1, null);
				} else {
					finish();
				}
			}
		} : resultHandler);
	}

	/**
	 * Mode 0 shows the property text and mode 2 the auto-update text; any other value, for example
	 * 1, shows the command text.
	 */
	protected void showProgress(int mode) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), "showProgress mode=" + mode);
		}
		if (DebugLog.traceEnabled) {
			// Trace mode only: prints the caller's stack so the code that opened the progress
			// dialog can be found.
			Exception e = new Exception();
			e.printStackTrace();
		}
		String message = getString((mode == 0) ? R.string.progress_get_device_property
				: ((mode == 2) ? R.string.progress_auto_update : R.string.progress_command_device));
		showProgress(message);
	}

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onCreate <<");
		}
		super.onCreate(savedInstanceState);

		// Order matters: the RefreshChecker constructor posts to mainHandler, so mainHandler must
		// exist first; showCommandError needs both resultHandler and refreshChecker.
		deviceManager = new DeviceController(this, false);
		mainHandler = new Handler();
		resultHandler = new ResultHandler(this);
		refreshChecker = new RefreshChecker();

		Intent i = getIntent();

		// read notification intent
		if(savedInstanceState == null) {
			launchFromNotif = i.getBooleanExtra("extra_launch_from_notif", false);
			notifTargetActivity = i.getStringExtra("extra_to_activity_from_notif");
			notifParams = i.getParcelableExtra("extra_notification_params");
		}

        // Room name to background image tables for the region
        String[] roomNameTable;
        TypedArray roomResOn;
        TypedArray roomResOff;
        // The build type and region choose one of three matching sets of room names and on/off
        // images.
        if(AppUtils.isGlobalBuild()) {
            if(AppUtils.isNaRegion()) {
                roomNameTable = getResources().getStringArray(R.array.list_room_name_na);
                roomResOn = getResources().obtainTypedArray(R.array.list_room_image_on_na);
                roomResOff = getResources().obtainTypedArray(R.array.list_room_image_off_na);
            } else {
                roomNameTable = getResources().getStringArray(R.array.list_room_name_global);
                roomResOn = getResources().obtainTypedArray(R.array.list_room_image_on_global);
                roomResOff = getResources().obtainTypedArray(R.array.list_room_image_off_global);
            }
        }else{
            roomNameTable = getResources().getStringArray(R.array.list_room_name_jp);
            roomResOn = getResources().obtainTypedArray(R.array.list_room_image_on_jp);
            roomResOff = getResources().obtainTypedArray(R.array.list_room_image_off_jp);
        }
        // Names and images are paired by index. Example: names [A, B] with a one-entry on-array
        // give B the default bg_living_air, because getResourceId returns the fallback when an
        // index has no resource.
        int i1 = 0;
        for(String name : roomNameTable) {
            roomImageOnIds.put(name, roomResOn.getResourceId(i1, R.drawable.bg_living_air));
            roomImageOffIds.put(name, roomResOff.getResourceId(i1, R.drawable.bg_living_off_air));
            i1++;
        }
        // TypedArrays from obtainTypedArray must be recycled once read.
        roomResOn.recycle();
        roomResOff.recycle();
	}

	@Override
	protected void onDestroy() {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), ">> onDestroy <<");
		super.onDestroy();
		// shutdownNow ends the executor thread for good, which fits only here, at the end of the
		// activity.
		if (refreshChecker != null) {
			refreshChecker.refreshExecutor.shutdownNow();
		}
		if( alertDialog2 != null ) {
			alertDialog2.dismiss();
			alertDialog2 = null;
		}
	}

	@Override
	protected void onPause() {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), ">> onPause <<");
		super.onPause();
		// Cancels the schedule so no checks run while paused; onResume starts it again.
		if (refreshChecker != null) {
			refreshChecker.stop();
		}
	}

	// Called when the activity is restored
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
		// saved dialogs are not restored
		savedInstanceState.remove("android:savedDialogs");
		// Removing the saved dialogs before super stops the platform from recreating managed
		// dialogs on restore.
		super.onRestoreInstanceState(savedInstanceState);
		appliance = savedInstanceState.getParcelable("APPLIANCE");
		fromList = savedInstanceState.getBoolean("FROM_LIST");
	}

	@Override
	protected void onResume() {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), ">> onResume <<");

		super.onResume();
		// Not started while an alert is up; closing an error dialog through ResultHandler starts
		// it instead.
		if(!isAlertShowing()) {
			if (refreshChecker != null) {
				refreshChecker.start();
			}
		}
	}

	// Called to save current instance state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");

		super.onSaveInstanceState(outState);
		outState.putParcelable("APPLIANCE", appliance);
		outState.putBoolean("FROM_LIST", fromList);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes to the appliance list, never to the previous screen on the stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 家電リストにもどる
			ActivityNavigator.getInstance().toApplianceListDefault(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		if (DebugLog.infoEnabled)
			DebugLog.logInfo(getClass(), "onPanelClosed  featureId:" + featureId + ", menu:" + menu);
		// Feature id 0 is the options panel; the timer resumes once it closes.
		if (featureId == 0 && menu == null) {
			refreshChecker.start();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (DebugLog.traceEnabled)
			DebugLog.logDebug(getClass(), ">> onPostCreate <<");

		super.onPostCreate(savedInstanceState);

		// Each creation starts with a property fetch, unless it is redirecting to splash or a
		// progress dialog is already up.
		if (isRedirectingToSplash()) {
			return;
		}
		if( isProgressShowing() ) {
			return;
		}
		showProgress(stale ? 2 : 0);
		deviceManager.requestPropertyUpdate();
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		if( DebugLog.traceEnabled )DebugLog.logDebug(getClass(), ">> onNewIntent <<");
		super.onNewIntent(intent);

		// A true "no_update" extra brings the screen forward without fetching properties.
		if(!intent.getBooleanExtra("no_update", false)) {
			if( isProgressShowing() ) {
				return;
			}
			showProgress(stale ? 2 : 0);
			deviceManager.requestPropertyUpdate();
		}
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle dialogSetupParameters) {
		// Each dialog preparation stops the timer, whichever id it has.
		refreshChecker.stop();

		if( dialogId == 203 ) {
			TextView txtSupportInfo = (TextView) (dialog.findViewById(R.id.txtSupportInfo));
			TextView txtDeviceModelName = (TextView) (dialog.findViewById(R.id.txtDeviceModelName));
			TextView txtUniqueNo = (TextView) (dialog.findViewById(R.id.txtUniqueNo));
			TextView txtErrorNoLabel = (TextView) (dialog.findViewById(R.id.txtErrorNoLabel));
			TextView txtErrorNo = (TextView) (dialog.findViewById(R.id.txtErrorNo));

			// Dialog 203 is filled from property "86" of the last received property map; nothing
			// is filled when that map is null.
			HashMap<String, DeviceApi.EchonetProperty> prev = deviceManager.propertyMap;
			if(prev != null) {

				try{
					DeviceApi.EchonetProperty prevprop86 = prev.get("86");

					// エラーコード判定
					String value86 = prevprop86.getCodeOrThrow();
					// Characters 8 and 9 of the code form a two-character hex field. A shorter
					// code throws here, and the catch below leaves the views unfilled.
					String err86 = value86.substring(8, 10);
					if( DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "value86:" + err86);

					if( err86.compareTo("1C") == 0 ) {
						// N-0 => 28-0
						txtSupportInfo.setText(R.string.error_info_28_N_filter_dustbox_error);
						txtErrorNo.setText("28-0");
					} else if( err86.compareTo("3C") == 0 ) {
						// N-0 => 28-1
						txtSupportInfo.setText(R.string.error_info_28_N_filter_dustbox_error);
						txtErrorNo.setText("28-1");
					} else if( err86.compareTo("15") == 0 ) {
						// => 21-0
						txtSupportInfo.setText(R.string.error_info_21_0_smooth_guide_error);
						txtErrorNo.setText("21-0");
					} else {
						// 「N-N」形式にする
						String details = "";
						try{
							// Example: "2A" is 42 = 0b00101010; the low five bits give 10, bits 5
							// to 7 give 1, so "10-1" is shown. Text that is not hex, such as "ZZ",
							// is shown as it is.
							int errorCode = Integer.parseInt( err86, 16 );
							int deviceNum = errorCode & 0x1F;
							int errorNum = ( errorCode & 0xE0 ) >> 5;
							details =  String.format( Locale.getDefault(), "%d-%d", deviceNum, errorNum );
						} catch(NumberFormatException ne) {
							// 変換できない場合そのまま表示.
							details = err86;
						}
						txtSupportInfo.setText(R.string.error_info_N_N_general_error);
						txtErrorNo.setText(details);
					}
					txtSupportInfo.setVisibility(View.VISIBLE);
					// 機器情報がnullでない場合、機種とUniqueNoを表示する
					if (appliance != null) {
						txtDeviceModelName.setText(appliance.modelCode);
						txtUniqueNo.setText(appliance.serialText);
					}
					txtErrorNoLabel.setVisibility(View.VISIBLE);
					txtErrorNo.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {

			// The hook prepares the dialog before the base class does.
			if (dialogPreparer != null) {
				dialogPreparer.onDialogAction(dialogId, dialog, dialogSetupParameters);
			}
			super.onPrepareDialog(dialogId, dialog, dialogSetupParameters);
		}
	}

	public String getZipCode() {
		ApplianceInfo info = appliance;
		if (info == null) {
			return null;
		}
		return info.zipCode;
	}

	/**
	 * Sets up the pinpoint weather panel. In the global build the panel opens an external weather page
	 * when the region is supported, and is hidden otherwise. In other builds it opens
	 * PinpointWeatherInformationActivity with the texts currently in the panel, and a weather
	 * request for getZipCode() starts right away.
	 */
	protected void setupPinpointWeather() {
		if (AppUtils.isGlobalBuild()) {
			if (isRegionSupported()) {
				findViewById(R.id.pinpoint_weather_information).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						ApplianceInfo n = appliance;
						// The click handler reads appliance directly, so it must be set by click
						// time; the URL is built from its zip and country codes.
						String urlCode = AppUtils.buildAccuWeatherUrl(n.zipCode, n.countryCode);
						if (DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), "weather url : " + urlCode); }
						Uri accuWeather = Uri.parse(urlCode);
						if (accuWeather != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, accuWeather);
							// A new-task flag is added before the view intent is started.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				});
			} else {
				// INVISIBLE keeps the panel's layout space; GONE would collapse it.
				findViewById(R.id.pinpoint_weather_information).setVisibility(View.INVISIBLE);
			}
		} else {
			findViewById(R.id.pinpoint_weather_information).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ApplianceActivity.this, PinpointWeatherInformationActivity.class);
					intent.putExtra("zip_code", getZipCode());
					// The panel's current texts are passed on so the next screen opens with the
					// same values.
					intent.putExtra("observatory_area",
							((TextView) findViewById(R.id.pwi_observatory_area)).getText().toString());
					intent.putExtra("point_temperature",
							((TextView) findViewById(R.id.pwi_point_temperature)).getText().toString());
					intent.putExtra("point_humidity",
							((TextView) findViewById(R.id.pwi_point_humidity)).getText().toString());
					startActivity(intent);
				}
			});

			// The weather fetch starts at setup time, not on click.
			PinpointWeatherInformationActivity.requestPinpointWeather(this, getZipCode());
		}
	}

	/**
	 * Shows the status's update time as "HH:mm", or "--:--" for a null time; in the NA region the
	 * "HH:mm" result is reformatted by AppUtils.formatTimeString.
	 */
	protected void showUpdatedTime(TextView updatedTimeText, Calendar updatedAt) {
		String time = "--:--";
		if (updatedAt != null) {
			// Uses the default locale with a 24-hour pattern. Example: 19:05 gives "19:05", which
			// NA then reformats.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			time = sdf.format(updatedAt.getTime());
			if (AppUtils.isNaRegion()) {
				time = AppUtils.formatTimeString(this, time);
			}
		}
		updatedTimeText.setText(getString(R.string.home_update_time, time));
	}

	/**
	 * Asks the sync manager for this appliance's timer list and shows its next timer in timerIcon
	 * and timerText. Every view change in both callbacks is posted to mainHandler so it runs on the
	 * main thread.
	 */
	protected void requestNextTimer(final ImageView timerIcon, final TextView timerText) {
		// appliance must be set; its stored numeric id is looked up by productCode and sent as a
		// string.
		int applianceId = PreferenceStore.getApplianceId(this, appliance.productCode);
		AppModel model = AppModel.getInstance();
		model.getApplianceApi().requestTimers(model.getCurrentAccount().getAccountId(), String.valueOf(applianceId),
				new ApplianceApi.ResponseCallback() {
			// A failed request hides the timer slot and clears its text, so no stale time stays on
			// screen.
			@Override public void onError(String requestName, int status, String mes) {
				mainHandler.post(new Runnable() {
					@Override public void run() {
						timerIcon.setVisibility(View.GONE);
						timerText.setVisibility(View.GONE);
						timerText.setText("");
					}
				});
			}

			// Finds the timer whose timer_id equals next_timer_id and shows its time. Example:
			// next_timer_id 3 with timers [{timer_id 1}, {timer_id 3, time "07:30", control.type
			// 0x30}] shows "07:30" with the on-timer icon; any other type gets the off-timer icon. A
			// next_timer_id of 0, or no matching id, leaves the time empty and hides the slot.
			@Override public void onSuccess(String requestName, JSONObject response) {
				// Stays 0 when no timer matches; it is only read when a time was found.
				int type = 0;
				// The JSON is only turned into a string when trace logging is on.
				if (DebugLog.traceEnabled) {
					String json = response.toString();
					DebugLog.logDebug(getClass(), String.format("completeGetTimer json:" + json));
				}
				try {
					// getInt throws when next_timer_id is missing, which ends in the catch below with
					// the slot unchanged.
					int nextId = response.getInt("next_timer_id");
					String time = "";
					if (nextId != 0) {
						JSONArray timers = response.getJSONArray("timers");
						for (int i = 0; i < timers.length(); i++) {
							JSONObject timer = timers.getJSONObject(i);
							if (timer.getInt("timer_id") == nextId) {
								time = timer.getString("time");
								type = timer.getJSONObject("control").getInt("type");
								break;
							}
						}
					}
					// Copied into final locals so the posted Runnable can capture them.
					final String timeText = time;
					final int timerType = type;
					mainHandler.post(new Runnable() {
						@Override public void run() {
							if (timeText.isEmpty()) {
								timerIcon.setVisibility(View.GONE);
								timerText.setVisibility(View.GONE);
								timerText.setText("");
							} else {
								timerIcon.setVisibility(View.VISIBLE);
								timerText.setVisibility(View.VISIBLE);
								String timeStr = timeText;
								// In the NA region the time string is reformatted by
								// AppUtils.formatTimeString; elsewhere it is shown as received.
								String shownTime = AppUtils.isNaRegion()
										? AppUtils.formatTimeString(getApplicationContext(), timeStr) : timeStr;
								timerText.setText(shownTime);
								Drawable img;
								if (timerType == 0x30) {
									img = getResources().getDrawable(R.drawable.ic_pict_ontimer_on);
								} else {
									img = getResources().getDrawable(R.drawable.ic_pict_offtimer_on);
								}
								timerIcon.setImageDrawable(img);
							}
						}
					});
				} catch (JSONException e) {
					// A malformed reply is only printed; the slot keeps whatever it showed before.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Called on the thread that delivered onPropertyUpdated, not inside the post, so it may run
	 * before the progress dialog is dismissed.
	 */
	protected abstract void onUpdateSucceeded();

	protected abstract void onUpdateFailed();

	/**
	 * Hook for subclasses. It runs after only the first property update of a notification launch,
	 * because launchFromNotif is cleared right after.
	 */
	protected void onNotifLaunch() {}

	@Override
	public void onRequestError(final int errorCode, final String errorText) {
		// Unlike onCommandError, a request error always takes the logout path when its dialog
		// closes.
		mainHandler.post(new Runnable() {
			public void run() {
				commandPending = false;
				dismissProgress();
				showCommandError(errorCode, errorText, true);
			}
		});
	}

	@Override
	public void onPropertyUpdated(final boolean success) {
		mainHandler.post(new Runnable() {
			public void run() {
				dismissProgress();
				// A property update that follows a command shows the toast and closes the current
				// dialog; a plain refresh only dismisses progress.
				if (commandPending) {
					commandPending = false;
					showCompleteToast();
					dismiss();
				}
				
				if(launchFromNotif) {
					onNotifLaunch();
				}
				
				launchFromNotif = false;
				fromList = false;

				// After every update the controller leaves command mode and fromList is cleared.
				deviceManager.setCommandMode(false);
			}
		});

		// Runs at once on the calling thread, in parallel with the posted UI work.
		if (success) {
			onUpdateSucceeded();
		} else {
			onUpdateFailed();
		}
	}

	/**
	 * A one-thread scheduled executor whose ticks post back to the main thread. The same executor
	 * is reused after stop, and onDestroy shuts it down.
	 */
	protected class RefreshChecker {
		private ScheduledFuture<?> refreshFuture = null;
		private ScheduledThreadPoolExecutor refreshExecutor = null;

		public RefreshChecker() {
			refreshExecutor = new ScheduledThreadPoolExecutor(1);
			// An immediate check is queued at construction; lastUpdateTime was just set, so it
			// normally finds nothing stale.
			mainHandler.post(new Runnable() {
				public void run() {
					refreshIfStale();
				}
			});
		}

		public void stop() {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RefreshChecker.class, "-- stop reflesh check --");

			if (refreshFuture != null) {
				// cancel(true) may interrupt a running tick. The future stays non-null but
				// cancelled, so start can schedule again.
				refreshFuture.cancel(true);
				if (DebugLog.traceEnabled)
					DebugLog.logDebug(RefreshChecker.class, "-- stop reflesh check  mFuture.cancel --");
			}
		}

		public void reset() {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RefreshChecker.class, "-- reset reflesh check --");
			// Does nothing if start never scheduled a future.
			if (refreshFuture != null) {
				refreshFuture.cancel(true);
				if (DebugLog.traceEnabled)
					DebugLog.logDebug(RefreshChecker.class, "-- reset reflesh check  mFuture.cancel --");
				start();
			}
		}

		public void start() {
			if (DebugLog.traceEnabled)
				DebugLog.logDebug(RefreshChecker.class, "-- start reflesh check --");
			// A scheduled, uncancelled future means a timer is already running, so no second one
			// is added.
			if (refreshFuture != null && refreshFuture.isCancelled() == false) {
				if (DebugLog.traceEnabled)
					DebugLog.logDebug(RefreshChecker.class, "-- start reflesh check  Don't start! already started. --");
				return;
			}
			// Not resumed: nothing is scheduled, and onResume or a closed dialog starts it later.
			if( isResumed() ) {
				if (DebugLog.traceEnabled) {
					DebugLog.logDebug(RefreshChecker.class, "-- start reflesh check  Run New schedule. --");
				}
				// The first tick comes one interval after start and then one every interval. Each
				// tick only posts, so refreshIfStale runs on the main thread.
				refreshFuture = refreshExecutor.scheduleAtFixedRate(new Runnable() {
					public void run() {
						mainHandler.post(new Runnable() {
							public void run() {
								// Checked again because the activity may pause between the tick
								// and the posted run.
								if( isResumed() ) {
									refreshIfStale();
								}
							}
						});
					}
				}, REFRESH_CHECK_INTERVAL_MS, REFRESH_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
			} else {
				if (DebugLog.traceEnabled)
					DebugLog.logDebug(RefreshChecker.class, "-- start reflesh check  Don't start! background. --");
				return;
			}
		}
	}

	/**
	 * エラー発生時に処理モードに従い次の動作を行う。
	 */
	protected class ResultHandler implements MessageListener {
		/** ダイアログを閉じた後に家電リストに戻る */
		public static final int MODE_DISMISS = 0;
		/** ダイアログを閉じた後に更新をかける */
		public static final int MODE_REFRESH = 1;
		/** ダイアログを閉じた後に状態を再要求する */
		public static final int MODE_GO_TO_HOME = 2;

		/**
		 * Starts as DISMISS; showCommandError sets the mode before each non-logout dialog it
		 * shows.
		 */
		protected int mode = MODE_DISMISS;
		protected Activity activity = null;

		public ResultHandler(Activity act) {
			mode = MODE_DISMISS;
			activity = act;
		}

		@Override
		public void onResult(int result) {
			// DISMISS leaves for the appliance list without restarting the timer.
			if (mode == MODE_DISMISS) {
				ActivityNavigator.getInstance().toApplianceListDefault(activity);
			} else if (mode == MODE_REFRESH) {
				// REFRESH restarts the timer, shows the property progress text and asks the
				// controller to refresh its state.
				refreshChecker.start();
				showProgress(0);
				deviceManager.refreshState();
			} else if(mode == MODE_GO_TO_HOME){
				// In this code GO_TO_HOME does not navigate. It closes the current dialog and then
				// requests device status with progress mode 0.
				refreshChecker.start();
				dismiss();
				showProgress(0);
				deviceManager.sendStatusRequest();
			}
		}

		/**
		 * 処理モードを設定する。
		 * @param mode 処理モード
		 * @see #MODE_DISMISS ダイアログを閉じると家電リストに戻る
		 * @see #MODE_REFRESH ダイアログを閉じて再度状態取得
		 */
		public void setMode(int mode) {
			// Not validated: a value other than the three modes makes onResult do nothing.
			this.mode = mode;
		}

	}

}
