/*
 * Lists the appliances found on the local network so the user can pick one and start a firmware
 * update. After creation, startFirmwareCheck downloads the server's firmware list, and
 * onApplianceListReceived stores it and starts a search. Each device the search reports through
 * onDeviceReady is merged into AppModel and into detectedAppliances, and the list view is redrawn.
 * A tap runs selectAppliance, then loadFirmwareInfo, then checkFirmwareVersions, which either
 * opens the update confirmation screen or shows an "already latest" message. Callbacks post their
 * UI work through handler, and the busy flag and detecting flag keep a search or a selection from
 * starting twice.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DeviceListInfo;
import jp.co.welrirel.hms.smartlink.DialogCallback;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.InformationLoader;
import jp.co.welrirel.hms.smartlink.ModelCodeChecker;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.TimerSchedule;
import jp.co.welrirel.hms.smartlink.api.ApplianceListListener;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.FirmwareUpdater;
import jp.co.welrirel.hms.smartlink.discovery.NodeSearcher;
import jp.co.welrirel.hms.smartlink.discovery.SearchCallback;

/**
 * Acts as the listener for three sources: the device search (SearchCallback), the firmware list
 * download (ApplianceListListener) and the service information loader
 * (InformationLoader.Callback).
 */
public class ApplianceFirmupdateListActivity extends BaseDialogActivity implements SearchCallback, ApplianceListListener,
        InformationLoader.Callback {
    /**
     * Created in onCreate on the UI thread. Callbacks post Runnables to it so that view changes
     * run on that thread.
     */
    private Handler handler = null;
    /**
     * Created on the first search in runDetection and reused by later searches.
     */
    private NodeSearcher detector = null;
    /**
     * When non-null, it is asked first in onCreateDialog, and it handles every dialog id other
     * than 202 and 203 in onPrepareDialog.
     */
    protected DialogCallback dialogFactory = null;
    /**
     * Read by applyMoveType: 0 finishes the activity, 3 goes to login, and any other value (1 by
     * default, 2 right after a restore) leaves the screen open.
     */
    protected int moveType = 1;
    /**
     * Holds the first error code that onSearchError reports during the current search.
     * runDetection resets it to 0.
     */
    private int detectError = 0;
    /**
     * True while a NodeSearcher run is in progress. runDetection sets it and onDetectError clears
     * it, so a second search cannot start while one is running.
     */
    private boolean detecting = false;
    private static final String DEVICE_TYPE_AIR_CONDITIONER = "AIR_CON";
    private static final String DEVICE_TYPE_AIR_CLEANER = "AIR_CLEANER";

    /**
     * Set only once a network-error dialog has been dismissed, and never cleared in this class.
     */
    private boolean cloudErrorOccurred = false;
    /**
     * Replaced on every startFirmwareCheck. isFirmwareMismatched also uses it to read the version
     * of a cached firmware file, so it must exist before an appliance is tapped.
     */
    private FirmwareUpdater firmwareChecker = null;
    /**
     * Stays null until a download succeeds. While it is null, both lookups at the bottom of the
     * class return null.
     */
    private ArrayList<FirmwareInfo> serverFirmwareList = null;
    /**
     * When non-null, onPrepareDialog copies its model code and serial text into dialog 203.
     */
    private ApplianceInfo selectedAppliance = null;
    /**
     * Holds the adaptor firmware entry chosen by the last loadFirmwareInfo call, or null if none
     * matched. checkFirmwareVersions and the confirmation screen read it.
     */
    private FirmwareInfo firmwareInfo;

    private static final String deviceKey = AppModel.PACKAGE_NAME + ".LIST";

    private Map<String, Integer> mSlotNoMap = new HashMap<>();
    /**
     * Holds one label for each body firmware slot 0 to 3 of an air conditioner.
     * checkFirmwareVersions indexes it by slot number, so an air conditioner's revision must not
     * exceed 4. The array is static, and onCreate overwrites these defaults with localized strings
     * for every instance.
     */
    private static final String[] categoryLabels = {
            "室内機ファームウェア",
            "室内機データロム",
            "室外機ファームウェア",
            "室外機データロム"
    };
    /**
     * Holds the appliances reported during the current search, in arrival order. runDetection
     * clears it, and redraws always work from a copy of it.
     */
    List<ApplianceInfo> detectedAppliances = new ArrayList<>();

    /**
     * Collects every firmware part that is older than the server's version into a list of parcels.
     * The adaptor is compared with firmwareInfo, which loadFirmwareInfo has already checked is
     * non-null. For B01 adaptors, the body slots are compared with the DeviceListInfo entry found
     * by the appliance's model code. If the list ends up empty, a message is shown; otherwise the
     * confirmation screen is opened.
     */
    private void checkFirmwareVersions(ApplianceInfo appliance) {
        boolean hasUpdatableFirmware = false;
        List<FirmwareUpdater.FirmwareParcel> updateList = new ArrayList<>();
        String adaptorModel = appliance.deviceLink.getModel();
        // rawData is the adaptor's installed version. Each parcel is built from model, display
        // name, part kind, current version, target version and update time, and the adaptor part
        // always uses a time of 5.
        if(AppUtils.isOlderVersion(appliance.rawData, firmwareInfo.getVersion())) {
            FirmwareUpdater.FirmwareParcel parcel = new FirmwareUpdater.FirmwareParcel(
                    adaptorModel,
                    getString(R.string.adaptor_firmware_name),
                    "adaptor",
                    appliance.rawData,
                    firmwareInfo.getVersion(),
                    5);
            updateList.add(parcel);
            hasUpdatableFirmware = true;
        }

        FirmwareInfo applianceFw = findFirmwareByModel(appliance.modelCode);
        if (applianceFw != null) {
            // For B01 adaptors, the entry found by model code is cast to DeviceListInfo. Its
            // names, levels and flags are parallel arrays indexed by slot, and names and flags are
            // passed in the same positions as the adaptor's target and current versions.
            if (FirmwareUpdater.isB01Model(adaptorModel)) {
                DeviceListInfo d = (DeviceListInfo) applianceFw;
                String[] names = d.getNames();
                int[] levels = d.getLevels();
                int revision = appliance.revision;
                String[] flags = appliance.flags;
                // For air conditioners, each slot gets its label from categoryLabels, and a level
                // of 0 means a default time of 5. For example, levels {0, 12} give times 5 and 12.
                if (appliance.deviceClass.equals(DEVICE_TYPE_AIR_CONDITIONER)) {
                    if (flags != null) {
                        for (int i = 0; i < revision; i++) {
                            if (names[i] != null && !names[i].isEmpty() &&
                                    !AppUtils.isEmpty(flags[i]) && AppUtils.isOlderVersion(flags[i], names[i])) {
                                int updateTime = (levels[i] == 0) ? 5 : levels[i];
                                FirmwareUpdater.FirmwareParcel parcel = new FirmwareUpdater.FirmwareParcel(
                                        adaptorModel, categoryLabels[i],
                                        "body",
                                        flags[i], names[i], updateTime);
                                updateList.add(parcel);
                                hasUpdatableFirmware = true;
                            }
                        }
                    }
                } else {
                    // For other device classes, the slot index itself is the label ("0", "1", and
                    // so on), and the update time is fixed at 10. Here the null check on flags
                    // sits inside the condition, not around the loop.
                    for (int i = 0; i < revision; i++) {
                        if (names[i] != null && !names[i].isEmpty() && flags != null &&
                                !AppUtils.isEmpty(flags[i]) && AppUtils.isOlderVersion(flags[i], names[i])) {
                            FirmwareUpdater.FirmwareParcel parcel = new FirmwareUpdater.FirmwareParcel(
                                    adaptorModel, String.valueOf(i),
                                    "body",
                                    flags[i], names[i], 10);
                            updateList.add(parcel);
                            hasUpdatableFirmware = true;
                        }
                    }
                }
            }
        }

        // Air conditioner messages include the adaptor's current version (rawData). The air
        // cleaner message takes no arguments.
        if (!hasUpdatableFirmware) {
            String explanation = appliance.deviceClass.equals(DEVICE_TYPE_AIR_CONDITIONER)
                    ? getString(R.string.explanation_latest_firmware_version, appliance.rawData)
                    : getString(R.string.explanation_latest_firmware_version_airclean);
            showError(explanation);
        } else {
            openFirmwareUpdate(appliance, updateList, adaptorModel);
        }
    }

    /**
     * Ignores taps while busy, so a double tap cannot start two firmware checks.
     */
    private void selectAppliance(String key) {
        if (!isBusy()) {
            setBusy(true);
            handleApplianceClick(key);
        }
    }

    private void exitToHome() {
        // Passes mode 1 to the login screen and finishes this activity, so it is no longer in the
        // back stack.
        ActivityNavigator.getInstance().toLogin(this, 1, null);
        finish();
    }

    /**
     * isCached is true when isFirmwareMismatched returns false, meaning no current firmware file
     * is cached or the adaptor model is null. Mode 0 is passed only for such non-B01 adaptors. A
     * current cached file, or any B01 adaptor, gets mode 1. Calling isFirmwareMismatched also
     * deletes a stale cache file.
     */
    private void openFirmwareUpdate(ApplianceInfo appliance,
                                    List<FirmwareUpdater.FirmwareParcel> updateList,
                                    String adaptorModel) {
        boolean isCached = !isFirmwareMismatched(appliance);
        if (isCached && !FirmwareUpdater.isB01Model(adaptorModel)) {
            ActivityNavigator.getInstance().toFirmUpdateConfirm(
                    this,
                    0,
                    appliance,
                    firmwareInfo,
                    updateList
            );
        } else {
            ActivityNavigator.getInstance().toFirmUpdateConfirm(
                    this,
                    1,
                    appliance,
                    firmwareInfo,
                    updateList
            );
        }
    }

    /**
     * This activity is passed as the listener, so the downloaded list arrives in
     * onApplianceListReceived, which then starts the device search. The reload menu item calls
     * this too, and each call replaces firmwareChecker.
     */
    public void startFirmwareCheck() {
        firmwareChecker = new FirmwareUpdater(this, this, null);
        firmwareChecker.downloadSettingFile();
    }

    /**
     * Sets the title and up arrow only when an action bar already exists, which onCreate sets up
     * just before calling this.
     */
    private void setupToolbar() {
        String title = getString(R.string.drawer_menu_update);
        if (getSupportActionBar() != null) {
            Toolbar toolbar = findViewById(R.id.app_bar);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Called from onPostCreate and onNewIntent. Values other than 0 and 3 do nothing, so the
     * screen stays open and goes on to load.
     */
    protected void applyMoveType() {
        switch(moveType) {
            case 0:
                finish();
                break;
            case 3:
                exitToHome();
                break;
            default:
        }
    }

    /**
     * Rebuilds the whole list on each call: it clears every row, sorts, and adds one row per
     * appliance whose display mode is not 0. It touches views, so callers reach it through
     * handler.
     */
    private void refreshApplianceList(final List<ApplianceInfo> list) {
        List<ApplianceInfo> sortedList = sortAppliances(list);
        LinearLayout listView = findViewById(R.id.appliance_list);
        listView.removeAllViews();
        for (ApplianceInfo appliance : sortedList) {
            int mode = getDisplayMode(appliance);
            if (mode != 0) {
                View itemView = createApplianceItemView(listView, appliance, mode);
                listView.addView(itemView);
            }
        }
    }

    private void hideMaskView() {
        View maskView = findViewById(R.id.mask_view);
        // Only hides the mask if it is currently visible. A missing or already hidden mask is left
        // alone.
        if(maskView != null && maskView.getVisibility() == View.VISIBLE) {
            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on AppModel's shared list before each search. Mode 3 entries are dropped, and mode 2
     * entries keep their record but lose deviceLink, so getDisplayMode hides them until the search
     * reports them again. The iterator is used so that entries can be removed while looping.
     */
    private void removeUnavailableAppliances() {
        Iterator<ApplianceInfo> it = AppModel.getInstance().getApplianceList().iterator();
        while (it.hasNext()) {
            ApplianceInfo a = it.next();
            int mode = getDisplayMode(a);
            if (mode == 3) {
                it.remove();
            } else if (mode == 2) {
                a.deviceLink = null;
            }
        }
    }

    /**
     * Returns true only when the server has an entry for the adaptor model and the cached file at
     * filesDir/fileName reports a version that is not older than the server's. For example, cached
     * 1.2 against server 1.2 gives true. A cached 1.1, or no readable version (null), deletes the
     * file and gives false. Requires deviceLink and firmwareChecker to be non-null.
     */
    private boolean isFirmwareMismatched(ApplianceInfo appliance) {
        String adaptorModel = appliance.deviceLink.getModel();
        if (adaptorModel == null) {
            return false;
        }
        if (serverFirmwareList != null) {
            FirmwareInfo firmwareInfo = findFirmwareByModel(adaptorModel);
            if (firmwareInfo != null) {
                String fwFileName = firmwareInfo.getFileName();
                String cacheFilePath = getFilesDir().getAbsolutePath() + "/" + fwFileName;
                firmwareChecker.setFirmwareFilePath(cacheFilePath);
                String fwVersion = firmwareChecker.getUpdateFirmwareVersion();
                if (fwVersion != null &&
                        !AppUtils.isOlderVersion(fwVersion, firmwareInfo.getVersion())) {
                    return true;
                } else {
                    deleteFile(fwFileName);
                }
            }
        }
        return false;
    }

    /**
     * Inflates one row, showing the air conditioner icon for AIR_CON, the other icon for any other
     * class, and no icon for a null class. The appliance is stored as the row's tag, which each
     * listener reads back at click time.
     */
    private View createApplianceItemView(ViewGroup parent, ApplianceInfo appliance, int mode) {
        if(DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "mode = " + mode);
        LayoutInflater inflater = getLayoutInflater();
        View itemView = inflater.inflate(R.layout.appliance_registed_list_item, parent, false);
        ImageView deviceImage = itemView.findViewById(R.id.appliance_registed_image);
        if (appliance.deviceClass != null) {
            deviceImage.setVisibility(View.VISIBLE);
            deviceImage.setImageResource(appliance.deviceClass.equals(DEVICE_TYPE_AIR_CONDITIONER) ? R.drawable.ic_ac_select : R.drawable.ic_air_select);
        } else {
            deviceImage.setVisibility(View.GONE);
        }
        TextView deviceName = itemView.findViewById(R.id.appliance_name);
        deviceName.setText(appliance.applianceName);
        itemView.setTag(appliance);
        // All three listener branches call selectAppliance with the tagged appliance's key, so a
        // tap behaves the same in every mode.
        itemView.setOnClickListener((mode == 3) ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplianceInfo appliance = (ApplianceInfo) v.getTag();
                selectAppliance(appliance.getKey());
            }
        } : ((mode == 2 || mode == 4) ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplianceInfo appliance = (ApplianceInfo) v.getTag();
                selectAppliance(appliance.getKey());
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplianceInfo appliance = (ApplianceInfo)v.getTag();
                selectAppliance(appliance.getKey());
            }
        }));
        return itemView;
    }

    /**
     * Sets busy and posts the search, so it runs after the current callback returns. onDetectError
     * clears busy when the search ends.
     */
    private void startDetection() {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "doDetect() called!!");
        if (!isBusy()) {
            setBusy(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runDetection();
                }
            });
        }
    }

    /**
     * Clears the previous results, the list view, the stored error code and AppModel's slot
     * labels, so names given by claimSlotLabel start again for this search. Without Wi-Fi it only
     * shows a message and does not search.
     */
    private void runDetection() {
        detectedAppliances.clear();
        LinearLayout layout = findViewById(R.id.appliance_list);
        layout.removeAllViews();
        detectError = 0;
        AppModel.getInstance().resetSlotLabels();
        if (!AppUtils.isWifiConnected(this)) {
            showSimpleMessage(getString(R.string.error_disconnect_wifi));
            if (DebugLog.warnEnabled)
                DebugLog.logError(getClass(), getString(R.string.error_disconnect_wifi));
        } else {
            if (!detecting) {
                removeUnavailableAppliances();
                detecting = true;
                showProgress(getString(R.string.progress_search_device));
                if (detector == null)
                    detector = new NodeSearcher();
                detector.start(this);
            }
        }
    }

    /**
     * Checks run in order, so a complete appliance is group 1 even if other tests would also
     * match. sortAppliances uses these group numbers.
     */
    private int getApplianceSortGroup(ApplianceInfo appliance) {
        if (appliance.isSupportedAndComplete()) {
            return 1;
        } else if (appliance.isIncomplete()) {
            return 4;
        } else if (appliance.hasExtraData()) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Returns the display mode of the item; 0 means the item is not shown.
     */
    private int getDisplayMode(ApplianceInfo appliance) {
        // Display modes: 0 means hidden, 1 means supported and complete, 2 means it has extra
        // data, and 3 covers everything else. Each build or region flag hides appliances from
        // other regions. For example, in a global build, an incomplete appliance whose
        // isNotJapan() is false gets 0. Complete appliances get 1 before any region check is made.
        if (appliance.deviceLink == null) {
            return 0;
        } else if (appliance.isSupportedAndComplete()) {
            return 1;
        } else if (appliance.isAirCleanerLegacy()) {
            return 0;
        } else if (AppUtils.isGlobalBuild() && !appliance.isNotJapan()) {
            return 0;
        } else if (AppUtils.isNaRegion() && !appliance.isUsOrCanada()) {
            return 0;
        } else if (AppUtils.isTestMode() && !appliance.isTaiwan()) {
            return 0;
        } else if (AppUtils.isWarmModel() && !appliance.isEgypt()) {
            return 0;
        } else if (appliance.deviceLink == null) {
            return 0;
        } else if (appliance.hasExtraData()) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Builds the lookup key from the adaptor model, the first four characters of objectCode
     * followed by "JP", and lastUpdate. For example, "ABCD12" becomes "ABCDJP", so objectCode must
     * be at least four characters long. If no entry matches, it shows a system error and clears
     * busy.
     */
    private void loadFirmwareInfo(ApplianceInfo appliance) {
        String model = appliance.deviceLink.getModel();
        String eoj = appliance.objectCode;
        eoj = eoj.substring(0, 4) + "JP";
        String year = appliance.lastUpdate;
        FirmwareInfo fwInfo = findFirmwareInfo(model, eoj, year);
        firmwareInfo = fwInfo;
        if (fwInfo == null) {
            showError(getString(R.string.error_system));
            setBusy(false);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), "getFirmwareVersion  "
                    + "Target model was not found in FirmwareInfoList.  model:" + model);
        } else {
            checkFirmwareVersions(appliance);
        }
    }

    /**
     * The key is the one stored on the tapped row. An appliance missing from AppModel ends the
     * flow here.
     */
    private void handleApplianceClick(String key) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "onClickAppliance>>");
        ApplianceInfo appliance = AppModel.getInstance().findApplianceById(key);
        if (appliance == null) {
            return;
        }
        loadFirmwareInfo(appliance);
    }

    /**
     * Runs at the end of every search through onSearchEnded, whether or not an error occurred. It
     * clears progress, detecting and busy, then redraws from a copy of the results.
     */
    private void onDetectError() {
        if (DebugLog.warnEnabled) DebugLog.logError(getClass(), "Error!! mAdaptorDetectError" + detectError);
        dismissProgress();
        detecting = false;
        setBusy(false);
        refreshApplianceList(new ArrayList<>(detectedAppliances));
    }

    /**
     * Splits the list by sort group and joins the parts in the order 4, 2, 3, 1, keeping the
     * original order inside each group. For example, [A(1), B(4), C(2)] becomes [B, C, A].
     */
    private List<ApplianceInfo> sortAppliances(List<ApplianceInfo> originList) {
        List<ApplianceInfo> registeredAppliances = new ArrayList<>();
        List<ApplianceInfo> unknownAppliances = new ArrayList<>();
        List<ApplianceInfo> unregisteredAppliances = new ArrayList<>();
        List<ApplianceInfo> undetectedAppliances = new ArrayList<>();

        int size = originList.size();
        for (int i = 0; i < size; i++) {
            ApplianceInfo appliance = originList.get(i);
            int group = getApplianceSortGroup(appliance);
            switch (group) {
                case 1:
                    registeredAppliances.add(appliance);
                    break;
                case 2:
                    unknownAppliances.add(appliance);
                    break;
                case 3:
                    unregisteredAppliances.add(appliance);
                    break;
                case 4:
                    undetectedAppliances.add(appliance);
                    break;
                default:
                    break;
            }
        }

        List<ApplianceInfo> list = new ArrayList<>();
        list.addAll(undetectedAppliances);
        list.addAll(unknownAppliances);
        list.addAll(unregisteredAppliances);
        list.addAll(registeredAppliances);
        return list;
    }

    /**
     * Air conditioners and air cleaners are named by type plus "(modelCode)". Any other class
     * takes the next label from AppModel. Switching on a String needs deviceClass to be non-null.
     */
    private void updateApplianceName(ApplianceInfo appliance) {
        String name;
        switch (appliance.deviceClass) {
            case DEVICE_TYPE_AIR_CONDITIONER:
                name = getString(R.string.pairing_device_aircon) + "("+ appliance.modelCode +")";
                break;
            case DEVICE_TYPE_AIR_CLEANER:
                name = getString(R.string.pairing_device_airclean) + "("+ appliance.modelCode +")";
                break;
            default:
                name = AppModel.getInstance().claimSlotLabel();
                break;
        }
        appliance.applianceName = name;
    }

    @Override
    public void onSearchEnded() {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "-> onFinish()");
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDetectError();
            }
        });
    }

    /**
     * Posts the message, so it can be called from callbacks that may run off the UI thread.
     */
    protected void showError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showSimpleMessage(message);
            }
        });
    }

    /**
     * An httpCode of -1 means errorCode is a local result code. A relogin error sets isInitialized
     * so that dismissing the dialog goes to login. A 409 counts as a conflict only for the
     * "cooperations" API. For "cooperations_get" and "terminal_update", the error is logged but no
     * dialog is shown.
     */
    protected void handleServerError(String apiName, int httpCode, final String errorCode) {
        String msg;
        if (httpCode == -1) {
            if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
                msg = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_cloud));
            } else if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                msg = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_timeout));
            } else if (errorCode.equals(ResultCodes.ERROR_RELOGIN)) {
                msg = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_relogin));
                isInitialized = true;
            } else {
                msg = getString(R.string.error_system);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_system));
            }
        } else if (httpCode == ResultCodes.HTTP_CONFLICT && apiName.compareTo("cooperations") == 0) {
            msg = getString(R.string.error_cooporating_other_device);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_cooporating_other_device));
        } else {
            msg = getString(R.string.error_system);
            if (DebugLog.warnEnabled)
                DebugLog.logError(getClass(),
                        getString(R.string.error_system)+"  getErrorCode:" + httpCode);
        }
        if (apiName.equals("cooperations_get") ||
                apiName.equals("terminal_update")) {
            return;
        }
        showMessage(msg, new MessageListener() {
            @Override
            public void onResult(int result) {
                // When the dialog is dismissed, it goes to login if a relogin error was seen;
                // otherwise it just removes the mask.
                if(errorCode.equals(ResultCodes.ERROR_NETWORK) && !cloudErrorOccurred) {
                    cloudErrorOccurred = true;
                }
                if(isInitialized) {
                    isInitialized = false;
                    exitToHome();
                } else {
                    hideMaskView();
                }
            }
        });
    }

    @Override
    public void onApplianceListReceived(ArrayList<FirmwareInfo> response, final String errorCode) {
        if ( (errorCode.equals("000") || errorCode.equals(String.valueOf(ResultCodes.HTTP_NOT_FOUND)) ) && response != null ) {
            serverFirmwareList = response;
            dismissProgress();
            startDetection();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    handleServerError("setting/firmwareUpdate/", -1, errorCode);
                }
            });
        }
    }

    @Override
    public void onError(String message) {
        dismissProgress();
        if (message != null) {
            showError(message);
        }
    }

    @Override
    public void onSuccess(final TimerSchedule timerSchedule){
        dismissProgress();

        Date currentTime = new Date();
        final String currentTimeYmd = timerSchedule.formatYmd(currentTime);
        String dateStr = timerSchedule.formatDate(currentTime);
        if(dateStr == null){
            if(DebugLog.warnEnabled) DebugLog.logError(getClass(), "isShowServiceInformation  "
                    + "currentDate is Unexpected format error.");
            return;
        } else {
            currentTime = timerSchedule.parseDate(dateStr);
        }

        if(isShowServiceInformation(timerSchedule, currentTime)){
            if(timerSchedule.getMinutes() == InformationLoader.maxVersion){
                showConfirmMessage(timerSchedule.getMessage(), null, getString(R.string.is_check), false, new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        asBaseDialogActivity();
                        PreferenceStore.setReadInformationDate(ApplianceFirmupdateListActivity.this, currentTimeYmd);
                    }

                    @Override
                    public void onCancel() {
                        asBaseDialogActivity();
                        PreferenceStore.setCheckedInformation(ApplianceFirmupdateListActivity.this, true);
                        asBaseDialogActivity();
                        PreferenceStore.setReadInformationDate(ApplianceFirmupdateListActivity.this, currentTimeYmd);
                    }
                });
            } else {
                showMessage(timerSchedule.getMessage(), new MessageListener() {

                    @Override
                    public void onResult(int result) {
                        asBaseDialogActivity();
                        PreferenceStore.setReadInformationDate(ApplianceFirmupdateListActivity.this, currentTimeYmd);
                    }
                });
            }
        }
    }

    /**
     * Returns false for null inputs, once the user has opted out, when today's date was already
     * recorded, or when the current time is outside the schedule's period. Otherwise it returns
     * true.
     */
    private boolean isShowServiceInformation(TimerSchedule timerSchedule, Date currentTime) {

        if((timerSchedule == null) || (currentTime == null)){
            return false;
        }

        String currentTimeYmd = timerSchedule.formatYmd(currentTime);

        String readInformationDate = PreferenceStore.getReadInformationDate(this);
        Date beforeTime = null;
        if(readInformationDate != null && readInformationDate.length()>0){
            beforeTime = timerSchedule.parseYmd(readInformationDate);
        }

        boolean isCheckedInfromation = PreferenceStore.isCheckedInformation(this);
        if(isCheckedInfromation){
            if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "isShowServiceInformation  isCheckedInfromation is true.");
            return false;
        }

        // Both sides are parsed from day strings, so the comparison ignores the time of day.
        if((beforeTime != null) && (beforeTime.compareTo(timerSchedule.parseYmd(currentTimeYmd))==0)){
            if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "isShowServiceInformation  Today already show serviceInformation.");
            return false;
        }

        boolean isInPeriod = timerSchedule.isInPeriod(currentTime);
        if(isInPeriod == false){
            if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "isShowServiceInformation  Outside the specified period to show serviceInformation.");
            return false;
        }

        return true;
    }

    @Override
    public void onDeviceReady(ApplianceInfo appliance) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "onDetect() called!!");
        if (DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "----- name before = " + appliance.applianceName);
        if (DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "----- echoNode = " + appliance.groupCode);
        if (DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "----- echoObject = " + appliance.objectCode);
        if (DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "----- boxId = " + appliance.serialNumber);
        if (DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "----- adaptor = " + appliance.deviceLink);
        if (DebugLog.dumpEnabled) DebugLog.logVerbose(getClass(), "----- monitoringId = " + appliance.nodeId);
        ApplianceInfo registeredAppliance = AppModel.getInstance().findApplianceById(appliance.getKey());
        if (registeredAppliance == null) {
            updateApplianceName(appliance);
            AppModel.getInstance().addAppliance(appliance);
            detectedAppliances.add(appliance);
            if (DebugLog.dumpEnabled)
                DebugLog.logVerbose(getClass(), "----- name after = " + appliance.applianceName);

        } else {
            registeredAppliance.deviceLink = appliance.deviceLink;
            registeredAppliance.extraData = appliance.extraData;
            registeredAppliance.rawData = appliance.rawData;
            registeredAppliance.lastUpdate = appliance.lastUpdate;
            registeredAppliance.revision = appliance.revision;
            registeredAppliance.flags = appliance.flags;
            if (registeredAppliance.serialNumber != null &&
                    !TextUtils.isEmpty(registeredAppliance.serialNumber.getBoxId()) &&
                    appliance.serialNumber == null) {
                updateApplianceName(registeredAppliance);
            }
            detectedAppliances.add(registeredAppliance);
            if (DebugLog.dumpEnabled)
                DebugLog.logVerbose(getClass(), "----- name after2= " + registeredAppliance.applianceName);
        }
        final List<ApplianceInfo> snapshot = new ArrayList<>(detectedAppliances);
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshApplianceList(snapshot);
            }
        });
    }

    @Override
    public void onSearchError(int errorCode) {
        if (DebugLog.warnEnabled)
            DebugLog.logError(getClass(), String.format("-> onError(%d)", errorCode));
        if (detectError == 0) {
            detectError = errorCode;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onCreate <<");
        super.onCreate(savedInstanceState);
        if (isRedirectingToSplash()) return;
        // Fills the shared static label array with localized strings before any firmware check can
        // read it.
        categoryLabels[0] = getString(R.string.label_indoor_unit_firmware);
        categoryLabels[1] = getString(R.string.label_indoor_unit_data_rom);
        categoryLabels[2] = getString(R.string.label_outdoor_unit_firmware);
        categoryLabels[3] = getString(R.string.label_outdoor_unit_data_rom);
        final ModelCodeChecker modelCodeChecker = new ModelCodeChecker();
        handler = new Handler();
        if (savedInstanceState != null) {
            moveType = 2;
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                moveType = intent.getIntExtra("moveType", 1);
            }
        }

        ActivityNavigator.getInstance();

        setContentView(R.layout.activity_appliance_firmupdate_list);


        final Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Consumes every touch on the lock view, so views underneath get no input while it is
        // shown.
        View mask = findViewById(R.id.lock_view);
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setupToolbar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isRedirectingToSplash()) return;
        applyMoveType();
        startFirmwareCheck();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onNewIntent <<");
        super.onNewIntent(intent);
        ActivityNavigator.getInstance().setCurrentActivity(this);

        if (intent != null) {
            moveType = intent.getIntExtra("moveType", 1);
        }

        applyMoveType();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);
        // Saved so that onRestoreInstanceState can bring back the exact moveType.
        outState.putInt("moveType", moveType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        // Removes the framework's saved managed dialogs before super restores the state, so
        // dialogs shown earlier are not recreated.
        savedInstanceState.remove("android:savedDialogs");
        super.onRestoreInstanceState(savedInstanceState);
        moveType = savedInstanceState.getInt("moveType");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        if (DebugLog.traceEnabled)
            DebugLog.logDebug(getClass(), "onConfigurationChanged  config:" + config);
        super.onConfigurationChanged(config);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<ApplianceInfo> originList = new ArrayList<>(detectedAppliances);
                refreshApplianceList(originList);
            }
        }, 500);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (isRedirectingToSplash())
            return null;
        Dialog dialog = null;
        if (dialogFactory != null) {
            dialog = dialogFactory.createDialog(id, args);
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_appliance_firmupdate_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Reload downloads the firmware list again, which then starts a new search.
            case R.id.menu_reload_appliance:
                startFirmwareCheck();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (isRedirectingToSplash()) return;
        switch (id) {
            case 202:
                EditText passwordEdit = dialog.findViewById(R.id.editPassword);
                passwordEdit.setText("");
                break;
            case 203:
                TextView editBox1 = dialog.findViewById(R.id.txtDeviceModelName);
                TextView editBox2 = dialog.findViewById(R.id.txtUniqueNo);
                if (selectedAppliance != null) {
                    editBox1.setText(selectedAppliance.modelCode);
                    editBox2.setText(selectedAppliance.serialText);
                }
                break;
                default:
                if (dialogFactory != null) {
                    dialogFactory.onDialogAction(id, dialog, args);
                }
                super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    public void onBackPressed() {
            ActivityNavigator.getInstance().toApplianceListDefault(this);
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Returns the first server entry with the same model, or null when there is no model, no list
     * or no match.
     */
    public FirmwareInfo findFirmwareByModel(String model) {
        if (model != null && serverFirmwareList != null) {
            for (FirmwareInfo fwInfo : serverFirmwareList) {
                if (model.equals(fwInfo.getModel())) {
                    return fwInfo;
                }
            }
        }
        return null;
    }

    /**
     * Scores entries that match the model: 1 for no EOJ and no year, 2 for a matching EOJ and no
     * year, and 3 (returned at once) for a matching EOJ and year. For example, entries E1(no EOJ,
     * no year), E2("ABCDJP", no year) and E3("ABCDJP", "Y1") with eoj "ABCDJP" and year "Y1" pick
     * E1, then E2, then return E3. An entry whose EOJ matches but whose year differs scores 0 and
     * is never chosen.
     */
    public FirmwareInfo findFirmwareInfo(String model, String eoj, String year) {
        FirmwareInfo result = null;
        int matchLv = 0;
        if (model != null && serverFirmwareList != null) {
            for (FirmwareInfo fwInfo : serverFirmwareList) {
                if(fwInfo instanceof DeviceListInfo) continue; //DeviceListInfo は対象外
                if(!TextUtils.isEmpty(fwInfo.getEoj()) ||
                        TextUtils.isEmpty(fwInfo.getYear())) { //EOJ なしで年式のみ持つものは除外
                    if (model.equals(fwInfo.getModel())) {
                        int l = 0; //一致レベル
                        if(TextUtils.isEmpty(fwInfo.getEoj()) && TextUtils.isEmpty(fwInfo.getYear())) {
                            l = 1; //型番のみ
                        }
                        if(fwInfo.getEoj().equals(eoj)) {
                            if(fwInfo.getYear().equals(year)) { // 3 つのキーに一致
                                if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "matchLv=3"
                                        + ", eoj=" + fwInfo.getEoj()
                                        + ", year=" + fwInfo.getYear()
                                        + ", model=" + fwInfo.getModel()
                                        + ", version=" + fwInfo.getVersion()
                                );
                                return fwInfo; //ベストマッチなのでここで即返す
                            }
                            if(TextUtils.isEmpty(fwInfo.getYear())) { //型番＋EOJ
                                l = 2;
                            }
                        }
                        if(l > matchLv) { //各一致レベルでの最初にヒットしたアイテムのみ残す
                            if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "matchLv="+l
                                    + ", eoj=" + fwInfo.getEoj()
                                    + ", year=" + fwInfo.getYear()
                                    + ", model=" + fwInfo.getModel()
                                    + ", version=" + fwInfo.getVersion()
                            );
                            result = fwInfo;
                            matchLv = l;
                        }
                    }
                }
            }
        }
        return result;
    }
}
