/*
 * Shows the details of one registered appliance (product name, model code, address, support ID and
 * app version) and, for anything other than an air cleaner, searches the network for the device's
 * current wireless-module data. onCreate resolves the appliance from the key in the starting
 * intent, fills the fixed fields and calls startDetection, which starts a NodeSearcher with this
 * activity as its SearchCallback. The searcher reports back through onDeviceReady, onSearchError and
 * onSearchEnded. All three end in updateVersionText, which posts to the handler so the text view
 * is only changed on the thread that ran onCreate. detecting and versionLoaded are shared between
 * the start and these callbacks.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.NodeSearcher;
import jp.co.welrirel.hms.smartlink.discovery.SearchCallback;

public class ApplianceInfoActivity extends BaseDialogActivity implements SearchCallback {
    /**
     * 本 Activity のアクション文字列.
     */
    public static final String ACTION_APPLIANCE_INFO = AppModel.PACKAGE_NAME + ".applianceInfo";

    /**
     * Resolved in onCreate from the "appliance_id" extra. It stays null when no listed appliance
     * has that key, and then no field is filled and no search starts.
     */
    private ApplianceInfo appliance;

    /**
     * 製品名
     */
    private TextView productNameView;

    /**
     * 品番
     */
    private TextView productCodeView;

    /**
     * MACアドレス
     */
    private TextView macAddressView;

    /**
     * サポートID
     */
    private TextView supportIdView;

    /**
     * 無線モジュール欄
     */
    private TextView wirelessModuleView;

    /**
     * アプリバージョン
     */
    private TextView appVersionView;

    /**
     * 実行中の Handler.
     */
    private Handler handler;

    /**
     * デバイスの検索実行クラス.
     */
    private NodeSearcher detector;

    /**
     * 検索処理実行時に true
     */
    private boolean detecting = false;

    /**
     * Set only by the posted runnable in updateVersionText once real data is shown. startDetection
     * clears it for each new search, and onSearchEnded reads it to decide whether to show the
     * error text.
     */
    private boolean versionLoaded = false;

    /**
     * Activity を起動するための Intent を生成します.
     * @param intent 生成するインテント
     * @param appliance 表示する機器
     * @return 生成したインテント
     */
    public static Intent createIntent(Intent intent, ApplianceInfo appliance) {
        // The key stored under "appliance_id" is the one onCreate compares against each listed
        // appliance's key.
        intent.setAction(ACTION_APPLIANCE_INFO);
        intent.putExtra("appliance_id", appliance.getKey());
        return intent;
    }

    /**
     * Runs at most one search at a time: a call while detecting is true does nothing. Without
     * Wi-Fi no search is made and the error text is shown at once. The searcher is created on
     * first use and reused by later calls.
     */
    private void startDetection() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), "doDetect() called!!");
        }
        // Clears the model's slot labels before every attempt, including the no-Wi-Fi case.
        AppModel.getInstance().resetSlotLabels();
        if (!AppUtils.isWifiConnected(this)) {
            this.updateVersionText(null);
        }
        else if (!this.detecting) {
            // Set before start, so a second call made while the search runs is ignored;
            // onSearchEnded clears it again.
            this.detecting = true;
            this.versionLoaded = false;
            if (this.detector == null) {
                this.detector = new NodeSearcher();
            }
            this.detector.start(this);
        }
    }

    /**
     * Both outcomes go through handler.post, so callers on any thread can use it, but handler must
     * already exist; onCreate creates it before startDetection. A non-null info shows its rawData
     * and marks the version as loaded, while null shows the error string resource.
     */
    private void updateVersionText(final ApplianceInfo info) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    versionLoaded = true;
                    wirelessModuleView.setText(info.rawData);
                }
                else {
                    wirelessModuleView.setText(R.string.appliance_control_adaptor_version_error);
                    if (DebugLog.infoEnabled) {
                        DebugLog.logDebug(getClass(), getString(R.string.appliance_control_adaptor_version_error));
                    }
                }
            }
        });
    }

    /**
     * If no matching device was reported during the search, this shows the error text, so a search
     * that finds nothing still ends with a visible message.
     */
    @Override
    public void onSearchEnded() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), "-> onFinish()");
        }
        this.detecting = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!versionLoaded) {
                    updateVersionText(null);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaves through the back path first, then lets the superclass handle up navigation.
        this.onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Results for other appliances are ignored by key. For the matching one, the stored AppModel
     * entry rather than the detected object gets the five fields from the search and is then
     * displayed, so other readers of AppModel see the fresh data. If AppModel has no entry for the
     * key, the error text is shown instead.
     */
    @Override
    public void onDeviceReady(ApplianceInfo detected) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), "onDetect() called!!");
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(this.getClass(), "name = " + detected.applianceName);
        }
        if (DebugLog.dumpEnabled) {
            DebugLog.logVerbose(this.getClass(), "echoNode = " + detected.groupCode);
        }
        if (!this.appliance.getKey().equals(detected.getKey())) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(this.getClass(), "ignore : node = " + detected.groupCode);
            }
            return;
        }
        ApplianceInfo info = AppModel.getInstance().findApplianceById(detected.getKey());
        if (info == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logDebug(this.getClass(), "unknown appliance" + detected.applianceName);
            }
            updateVersionText(null);
            return;
        }
        info.deviceLink = detected.deviceLink;
        info.extraData = detected.extraData;
        info.rawData = detected.rawData;
        info.lastUpdate = detected.lastUpdate;
        info.countryCode = detected.countryCode;
        updateVersionText(info);
    }

    /**
     * Every error status from the searcher shows the error text; the status value itself is not
     * inspected.
     */
    @Override
    public void onSearchError(int status) {
        updateVersionText(null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_info);

        // Created on the thread running onCreate, so posted updates run there; it has to be
        // created before startDetection below.
        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.airclean_menu_info);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        // Linear scan of the model's list; if several entries share the key, the last one wins.
        List<ApplianceInfo> list = AppModel.getInstance().getApplianceList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equals(intent.getStringExtra("appliance_id"))) {
                appliance = list.get(i);
            }
        }

        productNameView = (TextView) findViewById(R.id.productName);
        productCodeView = (TextView) findViewById(R.id.productCode);
        wirelessModuleView = (TextView) findViewById(R.id.wirelessModule);
        macAddressView = (TextView) findViewById(R.id.macAddress);
        supportIdView = (TextView) findViewById(R.id.supportId);
        appVersionView = (TextView) findViewById(R.id.appVersion);

        if (appliance != null) {
            // INVISIBLE hides the wireless row but keeps its space in the layout; no search is
            // made for air cleaners.
            if (appliance.deviceClass.equals("AIR_CLEANER")) {
                // 空気清浄機
                findViewById(R.id.wirelessModuleLayout).setVisibility(View.INVISIBLE);
                productNameView.setText(getText(R.string.pairing_device_airclean));
            }
            else {
                // エアコン
                findViewById(R.id.wirelessModuleLayout).setVisibility(View.VISIBLE);
                productNameView.setText(getText(R.string.pairing_device_aircon));
                this.startDetection();
            }
            productCodeView.setText(appliance.modelCode);
            macAddressView.setText(appliance.groupCode);

            // GONE removes both the support ID label and its value from the layout in the global build,
            // so the rows below move up.
            if (AppUtils.isGlobalBuild()) {
                ((TextView)findViewById(R.id.supportIdTitle)).setVisibility(View.GONE); // サポートID/Support ID
                supportIdView.setVisibility(View.GONE); // サポートID
            }
            else {
                supportIdView.setText(appliance.serialText); // サポートID/Support ID
            }

            // If the package lookup fails, only the stack trace is printed and the version field
            // stays empty.
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                appVersionView.setText(version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

}
