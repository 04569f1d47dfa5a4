/*
 * Screen that lists appliances the account can still add and lets the user start pairing one. On
 * create or reload, the activity fetches the box list from the cloud. It replaces the AppModel
 * appliance list with it and keeps a snapshot in registeredList, then runs a local NodeSearcher
 * whose callbacks merge each discovered device and redraw the rows. A row's button picks one of
 * three flows by the appliance's state. State 2 updates the terminal and registers the appliance.
 * State 3 opens pairing input on a copy. State 6 refreshes the device link off the UI thread and
 * then opens pairing confirmation. Every view change is posted through the single Handler created
 * in onCreate, and a busy flag from the base class keeps a second action from starting while one
 * is running.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.cocoro.wlanap.appliance.ApplianceMainActivity;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.CocoroApplianceRegistrar;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DialogCallback;
import jp.co.welrirel.hms.smartlink.ModelCodeChecker;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.api.BoxInfo;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.api.TerminalRegistrar;
import jp.co.welrirel.hms.smartlink.aircon.frame.DeviceStatusParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.NodeSearcher;
import jp.co.welrirel.hms.smartlink.discovery.SearchCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplianceAddActivity extends BaseDialogActivity implements SearchCallback {
    /**
     * Key built from the app's package name with a ".LIST" suffix.
     */
    private static final String KEY_LIST = AppModel.PACKAGE_NAME + ".LIST";
    private final Map<String, ApplianceInfo> lastPairingInfo = new HashMap<>();
    private Handler handler = null;
    private NodeSearcher searchTask = null;
    protected DialogCallback dialogHelper = null;
    /**
     * List mode handed in by the caller. It defaults to 9 when the intent has no "modeList" extra
     * and is carried across recreation through the saved-state bundle.
     */
    public int modeList = 9;
    /**
     * Turned on the first time the user dismisses a message shown for a network error code; it is
     * never turned off here.
     */
    private boolean cloudErrorShown = false;
    /**
     * First non-zero error code NodeSearcher reported during the current search. Later errors
     * don't overwrite it, and runDeviceSearch resets it to 0 before each search.
     */
    private int firstErrorCode = 0;
    /**
     * True from the moment a search starts until checkPairingLimit runs at its end. While it is
     * set, runDeviceSearch won't start NodeSearcher again.
     */
    private boolean searching = false;
    /**
     * Monitor held while a fetched box list is turned into deviceList and the AppModel list, so
     * that two responses are never applied at once.
     */
    private final Object lock = new Object();
    /**
     * Appliances shown on screen: the server's list from the last fetch plus any new devices the
     * search found. Always copied before it is handed to a posted UI task.
     */
    List<ApplianceInfo> deviceList = new ArrayList<>();
    /**
     * Connected-appliance count taken from AppModel after each fetch. At 30 or more, rows that
     * could otherwise be paired are drawn disabled.
     */
    int deviceCount = 0;
    /**
     * Snapshot of the server's list from the last fetch. getApplianceState reports state 2 for an
     * appliance whose key appears here.
     */
    List<ApplianceInfo> registeredList = new ArrayList<>();

    /**
     * Receives the result of the terminal update that startPairing begins. On success it moves on
     * to registering the appliance, and on error it hands off to the error task.
     */
    private class PairingListener implements TerminalRegistrar.TerminalSetupCallback {
        final ApplianceInfo appliance;

        PairingListener(ApplianceInfo applianceInfo) {
            this.appliance = applianceInfo;
        }

        @Override
        public void onSetupComplete() {
            AppModel app = AppModel.getInstance();
            // Reads the stored terminal id for the current account before registration starts.
            // getCurrentAccount() must return an account here, or this line throws.
            PreferenceStore.getTerminalId(ApplianceAddActivity.this, app.getCurrentAccount().getAccountId());
            // Second step of pairing: the registrar reports back to a RegistrationListener for the
            // same appliance.
            new CocoroApplianceRegistrar(ApplianceAddActivity.this, this.appliance, new RegistrationListener(this.appliance)).registerAppliance();
        }

        @Override
        public void onSetupError(String api, int error, String code) {
            // Hides the pairing progress before the error is posted, so the spinner doesn't stay
            // up behind the error message.
            ApplianceAddActivity.this.dismissProgress();
            ApplianceAddActivity.this.postCommandError(api, error, code, this.appliance);
        }
    }

    /**
     * Receives the registration result. Success and failure both close the progress and post the
     * pairing-complete message, so the user reaches the setting flow either way.
     */
    private class RegistrationListener implements CocoroApplianceRegistrar.RegisterApplianceCallback {
        final ApplianceInfo appliance;

        RegistrationListener(ApplianceInfo applianceInfo) {
            this.appliance = applianceInfo;
        }

        @Override
        public void onRegistered() {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(RegistrationListener.class, "RegisterCocoroApplianceCompleteListener : onRegistrationSuccess");
            }
            ApplianceAddActivity.this.dismissProgress();
            ApplianceAddActivity.this.postPairingComplete(this.appliance);
        }

        @Override
        public void onRegisterFailed(String message, int httpStatusCode, String errorCode) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(RegistrationListener.class, "RegisterCocoroApplianceCompleteListener : onRegistrationError : " + message + ", state=" + httpStatusCode + ", code=");
            }
            ApplianceAddActivity.this.dismissProgress();
            ApplianceAddActivity.this.postPairingComplete(this.appliance);
        }
    }

    /**
     * Holds a user-facing message and a state code. buildCommandResult sets the state to 0 for a
     * relogin request and to 1 for every other case.
     */
    class Result {
        String message;
        int state;

        Result(String mes, int stat) {
            this.message = mes;
            this.state = stat;
        }
    }

    /**
     * Handles the response to the box-list request that loadDeviceList sends. It may be invoked
     * off the UI thread, so every view change goes through the handler.
     */
    private class DeviceListListener implements ApiBase.ApiCallback {
        private DeviceListListener() {
        }

        @Override
        public void onError(final String api, final int error, final String code) {
            if (DebugLog.warnEnabled) {
                DebugLog.logError(DeviceListListener.class, String.format("\u3010ERROR\u3011 %d:%s", error, code));
            }
            // Closes progress and shows the mapped message on the handler's thread. The message
            // chosen depends on the error and code, as handleCommandError decides.
            ApplianceAddActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.dismissProgress();
                    ApplianceAddActivity.this.handleCommandError(api, error, code);
                }
            });
        }

        @Override
        public void onSuccess(String api, JSONObject result) {
            // Progress is closed through the handler while the list work itself continues on the
            // calling thread under the lock.
            ApplianceAddActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.dismissProgress();
                }
            });
            synchronized (ApplianceAddActivity.this.lock) {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), ">>onComplete<<");
                }
                handleDeviceList(api, result);
            }
        }

        /**
         * Rebuilds both lists from the response. It then refreshes the rows and starts a local
         * search. A parse failure goes to postError(-1, 1), which shows the system error message
         * and leaves the activity open.
         */
        private void handleDeviceList(String api, JSONObject result) {
            try {
                ArrayList<BoxInfo> boxList = SmartLinkApi.parseBoxList(result);
                // The cast on the next line needs toApplianceList to return an ArrayList.
                // Otherwise it throws ClassCastException.
                ApplianceAddActivity.this.deviceList = ApplianceListActivity.toApplianceList(ApplianceAddActivity.this, boxList, null);
                AppModel.getInstance().replaceApplianceList((ArrayList<ApplianceInfo>) ApplianceAddActivity.this.deviceList);
                // The count is taken after the AppModel list has been replaced, so it reflects the
                // server's list just fetched.
                ApplianceAddActivity.this.deviceCount = AppModel.getInstance().countConnectedAppliances();
                // Separate copy so that devices the search adds to deviceList later are not
                // counted as already listed for this account.
                ApplianceAddActivity.this.registeredList = new ArrayList<>(ApplianceAddActivity.this.deviceList);
                // Snapshot handed to the posted redraw, so the UI thread never iterates a list
                // that a search callback may be adding to.
                final List<ApplianceInfo> data = new ArrayList<>(ApplianceAddActivity.this.deviceList);
                ApplianceAddActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplianceAddActivity.this.refreshApplianceList(data);
                    }
                });
                // Search starts only if the busy flag is clear; otherwise this fetch ends with the
                // server list alone.
                ApplianceAddActivity.this.startDeviceSearch();
            } catch (JSONException e) {
                e.printStackTrace();
                ApplianceAddActivity.this.postError(-1, 1);
            }
        }
    }

    /**
     * Does not call super. Instead it brings up ApplianceListActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, so an instance of it already in the task is reused and the
     * activities above it, this one included, are closed.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ApplianceListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onSearchEnded() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "-> onFinish()");
        }
        // Search callbacks may come off the UI thread, so the end-of-search work is posted, since
        // it touches views and toasts.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.checkPairingLimit();
            }
        });
    }

    @Override
    public void onSearchError(int errorCode) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), String.format("-> onError(%d)", errorCode));
        }
        // Only the first error of a search is kept. For example, the codes 3 and then 7 leave
        // firstErrorCode at 3 until runDeviceSearch clears it.
        if (this.firstErrorCode == 0) {
            this.firstErrorCode = errorCode;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "onConfigurationChanged  config:" + newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }
        super.onCreate(savedInstanceState);
        // When the base class is sending the user to the splash screen, the rest of setup is
        // skipped, including the first fetch.
        if (!isRedirectingToSplash()) {
            AppUtils.initialize();
            new ModelCodeChecker();
            // Created on the main thread in onCreate, so every Runnable posted through it later
            // runs on the main thread.
            this.handler = new Handler();
            // Restored state takes priority over the launching intent's extra. Neither source
            // present keeps the field default of 9.
            if (savedInstanceState != null) {
                this.modeList = savedInstanceState.getInt("modeList");
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    this.modeList = intent.getIntExtra("modeList", 9);
                }
            }
            setContentView(R.layout.activity_appliance_add);
            setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Consumes every touch, so while lock_view is visible the rows underneath can't be
            // tapped. checkAndStartPairingForRegisteredOtherId shows it during a link update.
            findViewById(R.id.lock_view).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            findViewById(R.id.pairing_guide_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 一覧に無い機器は無線LAN設定から
                    startActivity(new Intent(ApplianceAddActivity.this, ApplianceMainActivity.class));
                }
            });
            // Starts the chain: fetch box list, redraw, then local search.
            loadDeviceList();
        }
    }

    /**
     * Asks dialogHelper first when one is set. It falls back to the framework only if the helper
     * returns no dialog for this id.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        if (isRedirectingToSplash()) {
            return null;
        }
        Dialog dialog = null;
        if (this.dialogHelper != null) {
            dialog = this.dialogHelper.createDialog(id, bundle);
        }
        if (dialog == null) {
            return super.onCreateDialog(id, bundle);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_appliance_list, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onNewIntent <<");
        }
        super.onNewIntent(intent);
        // A reused instance registers itself with the navigator again, and modeList is re-read
        // from the new intent, defaulting to 9.
        ActivityNavigator.getInstance().setCurrentActivity(this);
        if (intent != null) {
            this.modeList = intent.getIntExtra("modeList", 9);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Reload runs the same fetch-then-search chain as onCreate. loadDeviceList ignores it
        // while progress is already showing.
        if (itemId == R.id.menu_reload_add_appliance) {
            loadDeviceList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onPause <<");
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Return value ignored; the call is made only for whatever effect the base-class check
        // has.
        isRedirectingToSplash();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Dialog preparation is skipped entirely, super included, while redirecting to the splash
        // screen.
        if (!isRedirectingToSplash()) {
            if (this.dialogHelper != null) {
                this.dialogHelper.onDialogAction(id, dialog, args);
            }
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        // Drops the framework's saved managed dialogs before super restores state, so old dialogs
        // are not rebuilt through onCreateDialog after recreation.
        savedInstanceState.remove("android:savedDialogs");
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 if the key is absent, unlike the intent path, which defaults to 9.
        this.modeList = savedInstanceState.getInt("modeList");
    }

    @Override
    protected void onResume() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onResume <<");
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        // Stored after super so restore and onCreate can read it back under "modeList".
        outState.putInt("modeList", this.modeList);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * End-of-search step, always run on the handler's thread. It closes progress, clears
     * searching, warns with a toast when no more can be added or nothing is pairable, then
     * redraws. At 30 or more connected, the full message wins even if pairable rows exist.
     */
    private void checkPairingLimit() {
        dismissProgress();
        this.searching = false;
        String toastMessage = null;
        if (AppModel.getInstance().countConnectedAppliances() >= 30) {
            // The full-list message is formatted with 31 as its argument.
            toastMessage = getString(R.string.error_pairing_full, 31);
        } else if (countPairableDevices() == 0) {
            toastMessage = getString(R.string.error_pairing_not_exist);
        }
        if (toastMessage != null) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        }
        refreshApplianceList(new ArrayList<>(this.deviceList));
    }

    /**
     * Maps an error code to a message, shows it, and finishes the activity when the dialog closes
     * only if moveType is 0. Both calls to postError in this class pass 1, so the activity stays
     * open. subCode is only logged.
     */
    private void handleError(int errorCode, int subCode, int moveType) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), "Fatal Error!!  errorCode:" + errorCode + ", subCode:" + subCode + ", moveType:" + moveType);
        }
        String errorMessage = getString(R.string.error_system);
        int i;
        // -2 means timeout. The three ResultCodes constants are parsed as integers each call, so
        // each must hold a numeric string or parseInt throws.
        if (errorCode == -2) {
            i = R.string.error_timeout;
            errorMessage = getString(R.string.error_timeout);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(i));
            }
        } else if (errorCode == Integer.parseInt(ResultCodes.CODE_DATA_EXIST_ID)) {
            i = R.string.error_succeed_data_exist_id;
            errorMessage = getString(R.string.error_succeed_data_exist_id);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(i));
            }
        } else if (errorCode == Integer.parseInt(ResultCodes.CODE_DATA_REQUEST_UPDATE)) {
            i = R.string.error_succeed_data_request_update;
            errorMessage = getString(R.string.error_succeed_data_request_update);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(i));
            }
        } else if (errorCode == Integer.parseInt(ResultCodes.CODE_DATA_NOT_EXIST)) {
            i = R.string.error_succeed_data_not_exist;
            errorMessage = getString(R.string.error_succeed_data_not_exist);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(i));
            }
        } else if (errorCode == -1) {
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_system));
            }
        } else if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
        }
        // Progress is closed before the message, so the dialog isn't shown over a spinner.
        dismissProgress();
        final int finalMoveType = moveType;
        showMessage(errorMessage, new MessageListener() {
            @Override
            public void onResult(int whichButton) {
                if (finalMoveType == 0) {
                    ApplianceAddActivity.this.finish();
                }
            }
        });
    }

    /**
     * Turns a failed API call into a message plus state. The API path picks the branch, then
     * errorCode and optionCode pick the message. optionCode must be non-null, since equals is
     * called on it before any other check. An API path that matches no branch gives an empty
     * message with state 1.
     */
    final Result buildCommandResult(String api, int errorCode, String optionCode) {
        int errorId;
        String errorMessage;
        // A relogin code wins over every API path. It returns state 0 and sets isInitialized, the
        // flag other handlers here read to send the user back to login.
        if (optionCode.equals(ResultCodes.ERROR_RELOGIN)) {
            this.isInitialized = true;
            errorId = R.string.error_relogin;
            errorMessage = getString(R.string.error_relogin);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(errorId));
            }
            return new Result(errorMessage, 0);
        }
        // Paths are matched exactly, so "setting/pairing" without the trailing slash would fall
        // through to the unsupported branch.
        if (api.compareTo("setting/deviceInfo") == 0) {
            if (errorCode == -1) {
                errorId = R.string.error_illegal_state_pairing;
                errorMessage = getString(R.string.error_illegal_state_pairing);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId));
                }
            } else if (errorCode == ResultCodes.HTTP_CONFLICT) {
                errorId = R.string.error_register_device_info;
                errorMessage = getString(R.string.error_register_device_info);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
                }
            } else {
                errorId = R.string.error_illegal_state_pairing;
                errorMessage = getString(R.string.error_illegal_state_pairing);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
                }
            }
            return new Result(errorMessage, 1);
        } else if (api.compareTo("setting/pairing/") == 0) {
            errorId = R.string.error_adapter_reset;
            if (errorCode == -1) {
                errorId = R.string.error_adapter_reset;
                errorMessage = getString(R.string.error_adapter_reset);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId));
                }
            } else if (errorCode == ResultCodes.HTTP_CONFLICT) {
                errorId = R.string.error_illegal_state_pairing;
                errorMessage = getString(R.string.error_illegal_state_pairing);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
                }
            } else {
                // Worked case: api "setting/pairing/", errorCode HTTP_BAD_REQUEST, optionCode
                // CODE_PAIRING_CONFLICT. Result: error_pairing_conflict with state 1. The same
                // status with any other optionCode gives error_conflict.
                Class<?> logClass;
                if (errorCode == ResultCodes.HTTP_BAD_REQUEST) {
                    if (optionCode.equals(ResultCodes.CODE_PAIRING_CONFLICT)) {
                        errorId = R.string.error_pairing_conflict;
                        errorMessage = getString(R.string.error_pairing_conflict);
                        if (DebugLog.warnEnabled) {
                            logClass = getClass();
                            StringBuilder stringBuilder = new StringBuilder();
                            DebugLog.logError(logClass, stringBuilder.append(getString(errorId)).append("  getErrorCode:").append(errorCode).toString());
                        }
                    } else {
                        errorId = R.string.error_conflict;
                        errorMessage = getString(R.string.error_conflict);
                        if (DebugLog.warnEnabled) {
                            logClass = getClass();
                            StringBuilder stringBuilder2 = new StringBuilder();
                            DebugLog.logError(logClass, stringBuilder2.append(getString(errorId)).append("  getErrorCode:").append(errorCode).toString());
                        }
                    }
                } else if (errorCode == ResultCodes.HTTP_REQUEST_TOO_LONG) {
                    if (optionCode.equals(ResultCodes.CODE_CANNOT_REGISTER_DEVICE)) {
                        errorId = R.string.error_cannot_register_device;
                        errorMessage = getString(R.string.error_cannot_register_device);
                        if (DebugLog.warnEnabled) {
                            logClass = getClass();
                            StringBuilder stringBuilder3 = new StringBuilder();
                            DebugLog.logError(logClass, stringBuilder3.append(getString(errorId)).append("  getErrorCode:").append(optionCode).toString());
                        }
                    } else if (optionCode.equals(ResultCodes.CODE_CANNOT_PAIRING)) {
                        errorId = R.string.error_cannot_pairing;
                        errorMessage = getString(R.string.error_cannot_pairing);
                        if (DebugLog.warnEnabled) {
                            logClass = getClass();
                            StringBuilder stringBuilder4 = new StringBuilder();
                            DebugLog.logError(logClass, stringBuilder4.append(getString(errorId)).append("  getErrorCode:").append(optionCode).toString());
                        }
                    } else if (optionCode.equals(ResultCodes.CODE_REGISTER_DEVICE_ERROR)) {
                        errorId = R.string.error_cannot_register_device_error;
                        errorMessage = getString(R.string.error_cannot_register_device_error);
                        if (DebugLog.warnEnabled) {
                            logClass = getClass();
                            StringBuilder stringBuilder5 = new StringBuilder();
                            DebugLog.logError(logClass, stringBuilder5.append(getString(errorId)).append("  getErrorCode:").append(errorCode).toString());
                        }
                    } else {
                        errorId = R.string.error_adapter_reset;
                        errorMessage = getString(R.string.error_adapter_reset);
                        if (DebugLog.warnEnabled) {
                            logClass = getClass();
                            StringBuilder stringBuilder6 = new StringBuilder();
                            DebugLog.logError(logClass, stringBuilder6.append(getString(errorId)).append("  getErrorCode:").append(errorCode).toString());
                        }
                    }
                } else {
                    errorId = R.string.error_adapter_reset;
                    errorMessage = getString(R.string.error_adapter_reset);
                    if (DebugLog.warnEnabled) {
                        logClass = getClass();
                        StringBuilder stringBuilder7 = new StringBuilder();
                        DebugLog.logError(logClass, stringBuilder7.append(getString(errorId)).append("  getErrorCode:").append(errorCode).toString());
                    }
                }
            }
            return new Result(errorMessage, 1);
        } else if (api.compareTo("setting/tempBoxInfo") == 0) {
            if (errorCode == -1) {
                if (optionCode.equals(ResultCodes.ERROR_NETWORK)) {
                    errorId = R.string.error_cloud;
                    errorMessage = getString(R.string.error_cloud);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                } else if (optionCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                    errorId = R.string.error_timeout;
                    errorMessage = getString(R.string.error_timeout);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                } else {
                    errorId = R.string.error_system;
                    errorMessage = getString(R.string.error_system);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                }
            } else {
                errorId = R.string.error_system;
                errorMessage = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
                }
            }
            return new Result(errorMessage, 1);
        } else if (api.compareTo("setting/billSetting") == 0) {
            // Every error code gives the same message here; -1 only changes what is logged.
            errorId = R.string.error_illegal_state_pairing;
            errorMessage = getString(R.string.error_illegal_state_pairing);
            if (errorCode == -1) {
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId));
                }
            } else if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
            }
            return new Result(errorMessage, 1);
        } else if (api.compareTo("setting/deviceInfo_GET") == 0 || api.compareTo("setting/terminal_GET") == 0 || api.compareTo("setting/terminal") == 0) {
            errorId = R.string.error_init_notification_setting;
            errorMessage = getString(R.string.error_init_notification_setting);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
            }
            return new Result(errorMessage, 1);
        } else if (api.compareTo("control/deviceStatus") == 0) {
            if (errorCode == -1) {
                if (optionCode.equals(ResultCodes.ERROR_NETWORK)) {
                    errorId = R.string.error_cloud;
                    errorMessage = getString(R.string.error_cloud);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                } else if (optionCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                    errorId = R.string.error_timeout;
                    errorMessage = getString(R.string.error_timeout);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                } else if (optionCode.equals(ResultCodes.ERROR_RELOGIN)) {
                    errorId = R.string.error_relogin;
                    errorMessage = getString(R.string.error_relogin);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                    // Like the relogin branch at the top, this sets isInitialized. That top branch
                    // returns first, though, so this line only runs if that earlier check let a
                    // relogin code through.
                    this.isInitialized = true;
                } else {
                    errorId = R.string.error_system;
                    errorMessage = getString(R.string.error_system);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(errorId));
                    }
                }
            } else {
                errorId = R.string.error_system;
                errorMessage = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(errorId) + "  getErrorCode:" + errorCode);
                }
            }
            return new Result(errorMessage, 1);
        } else {
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), "Not support command:" + api);
            }
            return new Result("", 1);
        }
    }

    /**
     * When isInitialized is set, the flag is cleared and the navigator switches to the
     * appliance-list mode. Otherwise a result of 1 opens the default list and closes this screen,
     * and any other result does nothing.
     */
    protected void onRegistrationResult(int result, ApplianceInfo info) {
        if (this.isInitialized) {
            this.isInitialized = false;
            ActivityNavigator navigator = ActivityNavigator.getInstance();
            asBaseDialogActivity();
            navigator.toApplianceListMode(this);
        } else if (result == 1) {
            ActivityNavigator.getInstance().toApplianceListDefault(null);
            finish();
        }
    }

    /**
     * Posts the message, so it can be called from any thread.
     */
    protected void showErrorMessage(final String errMsg) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.showSimpleMessage(errMsg);
            }
        });
    }

    /**
     * Shows a message for a failed cloud call. Only error -1 looks at the code (network, timeout,
     * relogin); any other error shows the system message. On dismiss, a relogin leads to
     * finishPairing, and everything else just hides the mask view. code must be non-null.
     */
    protected void handleCommandError(final String api, int error, final String code) {
        String message;
        int i = R.string.error_system;
        if (error == -1) {
            if (code.equals(ResultCodes.ERROR_NETWORK)) {
                i = R.string.error_cloud;
                message = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(i));
                }
            } else if (code.equals(ResultCodes.ERROR_TIMEOUT)) {
                i = R.string.error_timeout;
                message = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(i));
                }
            } else if (code.equals(ResultCodes.ERROR_RELOGIN)) {
                message = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_relogin));
                }
                // Read again in the dismiss listener below, which clears it and leaves for login.
                this.isInitialized = true;
            } else {
                message = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(i));
                }
            }
        } else {
            message = getString(R.string.error_system);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + error);
            }
        }
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(int which) {
                // Remembers that a network error was shown once. The flag isn't read anywhere in
                // this class.
                if (code.equals(ResultCodes.ERROR_NETWORK) && !ApplianceAddActivity.this.cloudErrorShown) {
                    ApplianceAddActivity.this.cloudErrorShown = true;
                }
                if (ApplianceAddActivity.this.isInitialized) {
                    ApplianceAddActivity.this.isInitialized = false;
                    ApplianceAddActivity.this.finishPairing();
                    return;
                }
                ApplianceAddActivity.this.hideMaskView();
            }
        });
    }

    protected void postCommandError(String api, int error, String code, ApplianceInfo appliance) {
        // Hands the failure to ApplianceAddTask on the handler's thread, together with the
        // appliance being paired.
        this.handler.post(new ApplianceAddTask(this, api, error, code, appliance));
    }

    /**
     * Shows the pairing-complete message. Once the user dismisses it, the follow-up setting screen
     * for this appliance opens.
     */
    protected void onPairingSuccess(final ApplianceInfo appliance) {
        showMessage(getString(R.string.complete_pairing), new MessageListener() {
            @Override
            public void onResult(int which) {
                ApplianceAddActivity.this.openRegistrationFlow(appliance);
            }
        });
        // Runs right after the message is requested, while it is still on screen.
        dismissProgress();
    }

    /**
     * Names a newly discovered appliance: a class label with the model code in parentheses for
     * AIR_CLEANER and AIR_CON, otherwise the next label claimed from AppModel. deviceClass must be
     * non-null, since a switch on a null String throws.
     */
    private void updateApplianceName(ApplianceInfo appliance) {
        String newName;
        String className = appliance.deviceClass;
        switch (className) {
            case "AIR_CLEANER":
                newName = getString(R.string.pairing_device_airclean) + "(" + appliance.modelCode + ")";
                break;
            case "AIR_CON":
                // For example, an AIR_CON with model code ABC becomes the air-conditioner label
                // followed by "(ABC)".
                newName = getString(R.string.pairing_device_aircon) + "(" + appliance.modelCode + ")";
                break;
            default:
                newName = AppModel.getInstance().claimSlotLabel();
                break;
        }
        appliance.applianceName = newName;
    }

    private void bindItemView(View view, ApplianceInfo appliance, String tag) {
        String applianceName = appliance.applianceName;
        ((TextView) view.findViewById(R.id.appliance_name)).setText(applianceName);
        // The row's tag carries its appliance so click handlers can recover it from the view.
        view.setTag(appliance);
    }

    /**
     * First step of pairing an appliance already on this account. Progress stays up until a
     * listener dismisses it.
     */
    private void startPairing(ApplianceInfo appliance) {
        showProgress(getString(R.string.progress_pairing));
        // hasExtraData() is passed as the flag that tells TerminalRegistrar how to update the
        // terminal.
        new TerminalRegistrar(this, appliance, appliance.hasExtraData(), new PairingListener(appliance)).updateTerminal();
    }

    /**
     * Click handler for a state-2 row. It returns true only when pairing was started, so the
     * caller can re-enable the button on false. A missing appliance clears the busy flag again.
     */
    private boolean checkAndStartPairingForRegistered(String key) {
        if (isBusy()) {
            return false;
        }
        setBusy(true);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "checkAndStartPairingForRegistered>>");
        }
        ApplianceInfo appliance = AppModel.getInstance().findApplianceById(key);
        if (appliance == null) {
            setBusy(false);
            return false;
        }
        String message;
        // Only an appliance that isn't active reaches startPairing. Incomplete ones and active
        // ones get an error message, and the remaining checks return false quietly.
        if (appliance.isSupportedAndComplete()) {
            return false;
        } else if (appliance.isIncomplete()) {
            message = getString(R.string.error_illegal_state_appliance);
            showErrorMessage(getString(R.string.error_illegal_state_appliance));
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), message);
            }
            return false;
        } else if (!appliance.hasExtraData()) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "onClickAppliance  It won't be called for unregistered appliance in this method.");
            }
            return false;
        } else if (!isResumed()) {
            return false;
        } else if (!appliance.isActive()) {
            startPairing(appliance);
            return true;
        } else {
            message = getString(R.string.error_cannot_pairing);
            showErrorMessage(getString(R.string.error_cannot_pairing));
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), message);
            }
            return false;
        }
    }

    /**
     * Used after a relogin request: opens login with mode 1 and closes this screen.
     */
    private void finishPairing() {
        ActivityNavigator.getInstance().toLogin(this, 1, null);
        finish();
    }

    /**
     * Chooses the setting screen shown after pairing. For AIR_CON the DeviceStatusParser result
     * picks the cocoro setting or the notification setting with values read from the raw data.
     * Other classes use the two StatusUtil checks. deviceClass must be non-null.
     */
    private void openRegistrationFlow(ApplianceInfo appliance) {
        if (appliance.deviceClass.equals("AIR_CON")) {
            boolean hasCoco = DeviceStatusParser.hasCocoroAir(appliance);
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "hasCocoroAir = " + hasCoco);
            }
            // The watch variant is passed to whichever of the two air-conditioner screens is
            // opened.
            int watchVariant = DeviceStatusParser.getWatchVariant(appliance);
            if (hasCoco) {
                ActivityNavigator.getInstance().toCocoroAirSetting(this, appliance, true, 1, watchVariant);
                return;
            } else {
                // Auto mode and the status value come from the appliance's raw frame and only feed
                // the notification setting.
                boolean autoMode = FeatureFrameParser.isAutoMode(appliance.getRawData());
                int statusValue = FeatureFrameParser.readStatusValue(appliance.getRawData());
                ActivityNavigator.getInstance().toNotificationSetting(this, appliance, watchVariant, autoMode, statusValue, true);
                return;
            }
        }
        // For non-air-conditioners, the isFilterWarning result picks the screen and the
        // isDeviceError result is passed through to it.
        boolean hasCoco = StatusUtil.isDeviceError(appliance);
        boolean hasCloud = StatusUtil.isFilterWarning(appliance);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "hasCocoroAir = " + hasCoco + ", hasCloudService = " + hasCloud);
        }
        if (hasCloud) {
            ActivityNavigator.getInstance().toCocoroAirSettingDefault(this, appliance, hasCoco, 1);
        } else {
            // The fixed 0, false and 0 stand in for the watch variant, auto mode and status value
            // that only air conditioners read.
            ActivityNavigator.getInstance().toNotificationSetting(this, appliance, 0, false, 0, true);
        }
    }

    /**
     * Rebuilds every row from the given list. Rows for states 2, 3 and 6 get an add button while
     * fewer than 30 appliances are connected; at 30 or more those rows are drawn disabled with the
     * full message. Case 5 draws a disabled row with the cannot-pair message, and any other state
     * adds no row.
     */
    private void refreshApplianceList(List<ApplianceInfo> list) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.appliance_list);
        layout.removeAllViews();
        ((LinearLayout) findViewById(R.id.pairing_guide_add)).setVisibility(View.VISIBLE);
        for (ApplianceInfo a : list) {
            int state = getApplianceState(a);
            View view;
            switch (state) {
                case 2:
                    if (this.deviceCount < 30) {
                        view = createAlreadyPairedView(layout, a);
                        break;
                    }
                    view = createDisabledItemView(layout, a, true);
                    break;
                case 3:
                    if (this.deviceCount < 30) {
                        view = createAddItemView(layout, a, state);
                        break;
                    }
                    view = createDisabledItemView(layout, a, true);
                    break;
                case 5:
                    view = createDisabledItemView(layout, a, false);
                    break;
                case 6:
                    if (this.deviceCount < 30) {
                        view = createRegisteredItemView(layout, a);
                        break;
                    }
                    view = createDisabledItemView(layout, a, true);
                    break;
                default:
                    // continue skips the addView below, since no view was made for this state.
                    continue;
            }
            layout.addView(view);
        }
    }

    /**
     * Row for state 6. The button stays disabled after a click until the list is redrawn, whatever
     * the outcome.
     */
    private View createRegisteredItemView(ViewGroup parent, ApplianceInfo appliance) {
        View view = getLayoutInflater().inflate(R.layout.room_list_item_not_paired, parent, false);
        final Button addButton = (Button) view.findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);
        addButton.setTag(appliance);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButton.setEnabled(false);
                // The key is read from the button's tag, not the captured parameter, so the row's
                // stored appliance decides which item is paired.
                checkAndStartPairingForRegisteredOtherId(((ApplianceInfo) v.getTag()).getKey());
            }
        });
        bindItemView(view, appliance, "REG6");
        return view;
    }

    /**
     * Row for state 3. Clicking opens pairing input for this appliance, and the button stays
     * disabled until the list is redrawn.
     */
    private View createAddItemView(ViewGroup parent, ApplianceInfo appliance, int state) {
        View view = getLayoutInflater().inflate(R.layout.room_list_item_not_paired, parent, false);
        final Button addButton = (Button) view.findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);
        addButton.setTag(appliance);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButton.setEnabled(false);
                startPairingForUnregistered(((ApplianceInfo) v.getTag()).getKey());
            }
        });
        bindItemView(view, appliance, "UNReg3");
        return view;
    }

    /**
     * Row for state 2. Unlike the other rows, the button comes back when
     * checkAndStartPairingForRegistered declines, and the subtitle marks it as already paired on
     * the same id.
     */
    private View createAlreadyPairedView(ViewGroup parent, ApplianceInfo appliance) {
        View view = getLayoutInflater().inflate(R.layout.room_list_item_not_paired, parent, false);
        final Button addButton = (Button) view.findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);
        addButton.setTag(appliance);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButton.setEnabled(false);
                if (!checkAndStartPairingForRegistered(((ApplianceInfo) v.getTag()).getKey())) {
                    addButton.setEnabled(true);
                }
            }
        });
        String applianceName = appliance.applianceName;
        ((TextView) view.findViewById(R.id.appliance_name)).setText(applianceName);
        ((TextView) view.findViewById(R.id.appliance_sub)).setText(getString(R.string.pairing_already_paired_on_same_id));
        view.setTag(appliance);
        return view;
    }

    /**
     * Opens pairing input on a copy of the model's appliance, so edits there don't touch the
     * shared AppModel entry. When busy, the click is ignored. A missing key clears the busy flag
     * again.
     */
    private void startPairingForUnregistered(String key) {
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "startPairingForUnResistered(" + key + ") called!!");
        }
        if (!isBusy()) {
            setBusy(true);
            ApplianceInfo appliance = AppModel.getInstance().findApplianceById(key);
            if (appliance == null) {
                setBusy(false);
                return;
            }
            ApplianceInfo newAppliance = new ApplianceInfo(appliance);
            ActivityNavigator navigator = ActivityNavigator.getInstance();
            asBaseDialogActivity();
            navigator.toPairingInput(this, newAppliance);
        }
    }

    /**
     * Hides mask_view only when it is currently visible (visibility 0 is VISIBLE).
     */
    private void hideMaskView() {
        View maskView = findViewById(R.id.mask_view);
        if (maskView != null && maskView.getVisibility() == 0) {
            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for a state-6 row. It refreshes the appliance's device link on a worker
     * thread, blocking touches with lock_view meanwhile, then opens pairing confirmation on
     * success or posts the error.
     */
    private void checkAndStartPairingForRegisteredOtherId(final String key) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "checkAndStartPairingForRegisteredOtherId>>");
        }
        if (!isBusy()) {
            setBusy(true);
            final ApplianceInfo appliance = AppModel.getInstance().findApplianceById(key);
            if (appliance == null) {
                setBusy(false);
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    // findViewById runs on the worker thread; only the visibility changes are
                    // posted to the UI thread.
                    final View lockView = ApplianceAddActivity.this.findViewById(R.id.lock_view);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lockView != null) {
                                lockView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Blocking call that holds up this worker thread only; 0 means success.
                    int result = appliance.deviceLink.update();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lockView != null) {
                                lockView.setVisibility(View.GONE);
                            }
                        }
                    });
                    if (result == 0) {
                        ActivityNavigator navigator = ActivityNavigator.getInstance();
                        ApplianceAddActivity.this.asBaseDialogActivity();
                        navigator.toPairingConfirm(ApplianceAddActivity.this, appliance, true, 0);
                        return;
                    }
                    // Non-negative results have the 0x10000 bit cleared before display. For
                    // example, 0x10005 (65541) becomes 5, while a negative result such as -2
                    // passes through unchanged and shows the timeout message.
                    int errorCode = result >= 0 ? result & ~0x10000 : result;
                    ApplianceAddActivity.this.postError(errorCode, 1);
                }
            }.start();
        }
    }

    /**
     * Runs before each search. It removes unregistered (state 3) entries from AppModel so the
     * search can add them fresh, and clears the device link on states 2 and 6 so only links found
     * again are kept.
     */
    private void pruneDeviceList() {
        Iterator<ApplianceInfo> iterator = AppModel.getInstance().getApplianceList().iterator();
        while (iterator.hasNext()) {
            ApplianceInfo a = iterator.next();
            int state = getApplianceState(a);
            if (state == 3) {
                iterator.remove();
            } else if (state == 2 || state == 6) {
                // With the link cleared, a state-6 entry that the search doesn't find again reads
                // as state 0 and is hidden. State 2 depends only on registeredList, so it
                // survives.
                a.deviceLink = null;
            }
        }
    }

    /**
     * Classifies an appliance for the list. 1 is supported and complete, and 4 is incomplete. 0
     * means hidden, either by a build or region filter or because it has extra data but no link. 2
     * means it has extra data and appears in registeredList, 6 means it has extra data and a link,
     * and 3 means no extra data. The order of checks matters: earlier states win.
     */
    private int getApplianceState(ApplianceInfo a) {
        if (a.isSupportedAndComplete()) {
            return 1;
        }
        if (a.isIncomplete()) {
            return 4;
        }
        if (a.isAirCleanerLegacy()) {
            return 0;
        }
        // Each build or region check hides appliances that don't match it. For example, when
        // AppUtils.isNaRegion() is true, an appliance whose isUsOrCanada() is false gets 0.
        if (AppUtils.isGlobalBuild() && !a.isNotJapan()) {
            return 0;
        }
        if (AppUtils.isNaRegion() && !a.isUsOrCanada()) {
            return 0;
        }
        if (AppUtils.isTestMode() && !a.isTaiwan()) {
            return 0;
        }
        if (AppUtils.isWarmModel() && !a.isEgypt()) {
            return 0;
        }
        if (a.hasExtraData()) {
            // Linear scan by key over the fetched snapshot. A match beats having a link, so a
            // listed appliance is state 2 even while it has a device link.
            boolean alreadyListed = false;
            Iterator<ApplianceInfo> it = this.registeredList.iterator();
            while (it.hasNext()) {
                if (it.next().getKey().equals(a.getKey())) {
                    alreadyListed = true;
                    break;
                }
            }
            if (alreadyListed) {
                return 2;
            }
            if (a.deviceLink == null) {
                return 0;
            }
            return 6;
        }
        return 3;
    }

    /**
     * Starts a search if the busy flag is clear. It sets the flag and posts the work, so the
     * search begins on the handler's thread even when called from a network callback.
     */
    private void startDeviceSearch() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "clickDetect() called!!");
        }
        if (!isBusy()) {
            setBusy(true);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplianceAddActivity.this.runDeviceSearch();
                }
            });
        }
    }

    /**
     * Resets the first error and slot labels, then starts NodeSearcher if Wi-Fi is connected and
     * no search is running. Without Wi-Fi it shows a message and no search starts, so
     * onSearchEnded never runs for this attempt.
     */
    private void runDeviceSearch() {
        this.firstErrorCode = 0;
        AppModel.getInstance().resetSlotLabels();
        if (AppUtils.isWifiConnected(this)) {
            boolean running = this.searching;
            if (!running) {
                pruneDeviceList();
                this.searching = true;
                showProgress(getString(R.string.progress_search_device));
                // One NodeSearcher is created lazily and reused for later searches.
                if (this.searchTask == null) {
                    this.searchTask = new NodeSearcher();
                }
                this.searchTask.start(this);
                return;
            }
            return;
        }
        String mes = getString(R.string.error_disconnect_wifi_on_recommend);
        showSimpleMessage(mes);
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), mes);
        }
    }

    /**
     * Counts rows the user could act on (states 2, 3 and 6). Zero after a search triggers the
     * no-device toast.
     */
    private int countPairableDevices() {
        int count = 0;
        for (ApplianceInfo a : this.deviceList) {
            int state = getApplianceState(a);
            if (state == 3 || state == 2 || state == 6) {
                count++;
            }
        }
        return count;
    }

    /**
     * Row without an add button. Tapping the row toasts the full message when isFull is true and
     * the cannot-pair message otherwise.
     */
    private View createDisabledItemView(ViewGroup parent, final ApplianceInfo appliance, final boolean isFull) {
        View view = getLayoutInflater().inflate(R.layout.room_list_item_not_paired, parent, false);
        ((Button) view.findViewById(R.id.add_button)).setVisibility(View.GONE);
        bindItemView(view, appliance, "Non-paired");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ApplianceAddActivity.this, isFull ? getString(R.string.error_pairing_full, 31) : getString(R.string.error_pairing_cannot_pair), Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Entry point for a fetch. It is skipped while progress is showing, which also blocks a reload
     * during a search. With no network it only posts a message. Otherwise it empties the on-screen
     * list, shows progress and requests the box list.
     */
    protected void loadDeviceList() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "==doGetBoxInfo==");
        }
        if (isProgressShowing()) {
            return;
        }
        if (AppUtils.isNetworkUnavailable(this)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String mes = ApplianceAddActivity.this.getString(R.string.error_disconnect_network);
                    ApplianceAddActivity.this.showSimpleMessage(mes);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), mes);
                    }
                }
            });
            return;
        }
        // Cleared before the request so a redraw during the fetch doesn't show stale rows mixed
        // with new ones.
        this.deviceList.clear();
        this.deviceCount = 0;
        showProgress(getString(R.string.progress_get_device_property));
        // The response arrives in DeviceListListener, which takes over the rest of the chain.
        AppModel.getInstance().getSmartLinkApi().fetchBoxList(AppModel.getInstance().getAppSecret(), "other", new DeviceListListener());
    }

    /**
     * Posts the completion message so listeners running on other threads can call it.
     */
    protected void postPairingComplete(final ApplianceInfo appliance) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.onPairingSuccess(appliance);
            }
        });
    }

    /**
     * Posts handleError with -1 as subCode, which is only logged.
     */
    protected void postError(final int errorCode, final int moveType) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.handleError(errorCode, -1, moveType);
            }
        });
    }

    /**
     * Called by NodeSearcher for each device it finds. An unknown key is named and added to both
     * AppModel and deviceList. A known key has its link, data and flags overwritten from the
     * discovered copy. The rows are redrawn either way.
     */
    @Override
    public void onDeviceReady(ApplianceInfo appliance) {
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "----- name before = " + appliance.applianceName);
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "----- echoNode = " + appliance.groupCode);
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "----- echoObject = " + appliance.objectCode);
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "----- boxId = " + appliance.serialNumber);
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "----- adaptor = " + appliance.deviceLink);
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(getClass(), "----- monitoringId = " + appliance.nodeId);
        }
        ApplianceInfo target = AppModel.getInstance().findApplianceById(appliance.getKey());
        if (target == null) {
            updateApplianceName(appliance);
            AppModel.getInstance().addAppliance(appliance);
            this.deviceList.add(appliance);
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), "----- name after = " + appliance.applianceName);
            }
        } else {
            // The existing AppModel object is updated in place rather than replaced, so deviceList
            // and registeredList entries that point to it see the new link and data.
            target.deviceLink = appliance.deviceLink;
            target.extraData = appliance.extraData;
            target.rawData = appliance.rawData;
            target.lastUpdate = appliance.lastUpdate;
            target.revision = appliance.revision;
            target.flags = appliance.flags;
            BoxId boxId = target.serialNumber;
            // If the stored entry had a non-empty box id but the discovered device has none, the
            // entry is marked unsupported and its serial number is cleared. It is then renamed as
            // if newly found.
            if (boxId != null && !TextUtils.isEmpty(boxId.getBoxId()) && appliance.serialNumber == null) {
                target.setSupported(false);
                target.serialNumber = null;
                updateApplianceName(target);
            }
            if (DebugLog.dumpEnabled) {
                DebugLog.logVerbose(getClass(), "----- name after2 = " + target.applianceName);
            }
        }
        // Snapshot taken on the callback's thread so the posted redraw doesn't see later additions
        // mid-iteration.
        final List<ApplianceInfo> applianceInfoList = new ArrayList<>(this.deviceList);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ApplianceAddActivity.this.refreshApplianceList(applianceInfoList);
            }
        });
    }
}
