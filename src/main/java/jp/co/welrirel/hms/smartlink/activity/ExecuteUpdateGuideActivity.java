/*
 * Guides a firmware update for one appliance. onCreate restores the appliance, firmware and mode
 * from the intent or saved state. Outside update mode it shows a remote guide page in a WebView,
 * and the page can call back into the app through the JsBridge exposed as "airMessage". When the
 * page calls firmUpdate, a FirmwareUpdater is built with this activity as its ProgressListener and
 * started through startFirmwareCheck, and its onProgress and onFinished callbacks reload the page
 * or return to the appliance list. navigationEnabled is shared by these paths and blocks back and
 * up navigation while an update runs.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceFactory;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.FirmwareUpdater;
import jp.co.welrirel.hms.smartlink.discovery.ProgressListener;

public class ExecuteUpdateGuideActivity extends BaseDialogActivity implements ProgressListener {

    /**
     * Page script calls these as airMessage.firmUpdate() and airMessage.openSupportPage(url).
     * JavascriptInterface methods run on a WebView thread rather than the UI thread, so action bar
     * changes go through runOnUiThread. The constructor's context is not kept.
     */
    private class JsBridge {
        public JsBridge(Context context) {
        }

        @JavascriptInterface
        public void firmUpdate() {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(ExecuteUpdateGuideActivity.class, "NEXT BUTTON");
            }


            startFirmwareUpdate();
            // Cleared right after the update starts, so onBackPressed ignores back until
            // onProgress or setControlsEnabled sets it again.
            navigationEnabled = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            });
        }

        @JavascriptInterface
        public void openSupportPage(String inquiry) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(ExecuteUpdateGuideActivity.class, inquiry);
            }

            // Only a web address from the page is handed to whichever app handles ACTION_VIEW
            // for it; a string of any other scheme is ignored.
            Uri uri = Uri.parse(inquiry);
            if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myIntent);
            }
        }

    }

    /**
     * 本 Activity のアクション文字列.
     */
    public static final String ACTION_EXECUTE_UPDATE_GUIDE = AppModel.PACKAGE_NAME + ".EXECUTE_UPDATE_GUIDE";
    /**
     * Read by onBackPressed; false while an update is running.
     */
    private boolean navigationEnabled = true;
    protected ApplianceInfo appliance = null;
    private FirmwareUpdater updater = null;
    private FirmwareInfo firmware;
    /**
     * Chooses the onCreate branch. True shows the bottom update button and local asset pages;
     * false shows the remote guide page. It also changes how onProgress and onFinished react.
     */
    private boolean updateMode = false;
    private Button updateButton;
    private View bottomButtonArea;

    private int expressMode = 0;

    private WebView helpWebView;

    /**
     * Activity を起動するための Intent を生成します.
     *
     * @param intent 生成するインテント
     * @return 生成したインテント
     */
    public static Intent createIntent(Intent intent, int expressMode, String applianceId, FirmwareInfo info, List<FirmwareUpdater.FirmwareParcel> infoList) {
        // The keys match what onCreate reads: "express", the appliance key under "appliance", the
        // firmware parcel, and the list under "firmwares". The cast needs infoList to be an
        // ArrayList, or it throws.
        intent.setAction(ACTION_EXECUTE_UPDATE_GUIDE);
        intent.putExtra("express", expressMode);
        intent.putExtra("appliance", applianceId);
        intent.putExtra("firmware", info);
        intent.putParcelableArrayListExtra("firmwares", (ArrayList) infoList);
        return intent;
    }

    /**
     * Builds the guide URL from the controller's base URL, a region folder and query parameters.
     * The first true region check wins, in the order global build, NA, test mode, warm model, and
     * otherwise "terms/air/" is used. For a global build this gives base +
     * "terms/air/asean/indexFirmUpdate.html?model=..&adp=..&eoj=..&la=..&sp=..". It needs
     * appliance.deviceLink, which onCreate sets before calling it.
     */
    private void loadIndexPage() {
        String strLang = getString(R.string.file_path_identifier);
        String adp = appliance.deviceLink.getAdapterType();
        // "0130" for AIR_CON and "0135" for every other class.
        String eoj = appliance.deviceClass.equals("AIR_CON") ? "0130" : "0135";
        String mdl = appliance.modelCode;
        String sp = appliance.getRawData();

        ApplianceFactory factory = new ApplianceFactory();
        String action = "terms/air/";
        if (AppUtils.isGlobalBuild()) {
            action = "terms/air/asean/";
        } else if (AppUtils.isNaRegion()) {
            action = "terms/air/na/";
        } else if (AppUtils.isTestMode()) {
            action = "terms/air/taiwan/";
        } else if (AppUtils.isWarmModel()) {
            action = "terms/air/egypt/";
        }

        String url = factory.createServerConfig().getBaseUrl() + action;

        String param = "?model="+mdl+"&adp="+adp+"&eoj="+eoj+"&la="+strLang+"&sp="+sp;

        loadPage(url + "indexFirmUpdate.html" + param);
    }

    /**
     * AIR_CON devices always pass false as the last flag. Other devices pass true unless the
     * status parsed from rawData has code "05".
     */
    private void startFirmwareCheck(ApplianceInfo info) {
        if (appliance.deviceClass.equals("AIR_CON")) {
            updater.doFirmwareUpdate(info, true, false);
        }
        else {
            boolean airConRunning = !"05".equals(
                    DeviceStatus.parse(appliance.getRawData()).getCode());
            updater.doFirmwareUpdate(info, true, airConRunning);
        }
    }

    /**
     * setBusy(true) comes first, and the file path and firmware info are set on the new updater
     * before startFirmwareCheck runs it. The save path is the files directory plus the firmware
     * file name, so "/data/x/files" and "fw.bin" give "/data/x/files/fw.bin".
     */
    private void startFirmwareUpdate() {
        setBusy(true);
        // This activity implements ProgressListener, so progress and completion come back to
        // onProgress and onFinished here.
        updater = new FirmwareUpdater(getActivity(), null, (ProgressListener) getActivity());

        String savePath = this.getFilesDir().getAbsolutePath() + "/" + firmware.getFileName();
        updater.setFirmwareFilePath(savePath);
        updater.setFirmwareInfo(firmware);

        startFirmwareCheck(appliance);

    }

    /**
     * Always returns to the appliance list. In update mode with a B01 adapter, the button and
     * navigation are re-enabled too.
     */
    @Override
    public void onFinished() {
        ActivityNavigator.getInstance().toApplianceListDefault(ExecuteUpdateGuideActivity.this);
        if(updateMode && FirmwareUpdater.isB01Model(appliance.deviceLink.getAdapterType())){
            setControlsEnabled(true);
        }
    }

    /**
     * In update mode, a progress value of 1 returns to the appliance list and busy is always
     * cleared. Otherwise the guide page is reloaded and navigation restored. navigationEnabled is
     * set to true before onBackPressed, which would otherwise ignore the call, so an air cleaner
     * whose status code is "05" leaves the screen.
     */
    @Override
    public void onProgress(int progress) {
        if(updateMode){
            if(progress == 1) {
                ActivityNavigator.getInstance().toApplianceListDefault(ExecuteUpdateGuideActivity.this);
            }
            setBusy(false);
            if(FirmwareUpdater.isB01Model(appliance.deviceLink.getAdapterType())) {
                setControlsEnabled(true);
            }
        }else{
            loadIndexPage();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            navigationEnabled =true;
            String statCode = DeviceStatus.parse(appliance.getRawData()).getCode();
            if ("AIR_CLEANER".equals(appliance.deviceClass)
                    && "05".equals(statCode) ) {
                this.onBackPressed();
            }
        }
    }
    /**
     * updateButton is assigned only in onCreate's update-mode branch, so this must run only after
     * that branch. It switches the button, the up arrow and back handling together.
     */
    private void setControlsEnabled(boolean flag){
        updateButton.setEnabled(flag);
        getSupportActionBar().setDisplayHomeAsUpEnabled(flag);

        navigationEnabled =flag;
    }
    /**
     * Must run before loadPage, which uses helpWebView. JavaScript is enabled for the bridge, and
     * LOAD_NO_CACHE fetches the page again on every load instead of using a cached copy. The plain
     * WebViewClient keeps link navigation inside this WebView.
     */
    public void setupWebView() {
        helpWebView = (WebView) findViewById(R.id.help_content_webview);
        helpWebView.setWebViewClient(new WebViewClient());
        JsBridge bridge = new JsBridge(getApplicationContext());
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.addJavascriptInterface(bridge, "airMessage");
        helpWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    }

    public void loadPage(String url) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), url);
        }
        helpWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // While navigationEnabled is false, back presses do nothing, including the home item that
        // routes here.
        if(navigationEnabled ){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRedirectingToSplash()) {
            return;
        }
        setContentView(R.layout.execute_update_guide);

        // A fresh start looks the appliance up in AppModel by key, while a recreated activity uses
        // the parcelled copy from saved state. Either way the appliance must be found, since the
        // lines below dereference it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            expressMode = intent.getIntExtra("express", 0);
            String applianceId = intent.getStringExtra("appliance");
            appliance = AppModel.getInstance().findApplianceById(applianceId);
            firmware = intent.getParcelableExtra("firmware");
            intent.getParcelableArrayListExtra("firmwares");

        } else {
            expressMode = savedInstanceState.getInt("express");
            appliance = savedInstanceState.getParcelable("appliance");
            firmware = savedInstanceState.getParcelable("firmware");
            savedInstanceState.getParcelableArrayList("firmwares");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            if ("AIR_CON".equals(appliance.deviceClass)) {
                getSupportActionBar().setTitle(R.string.firm_update_aircon);
            } else {
                getSupportActionBar().setTitle(R.string.firm_update_aircleaner);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Refreshes the adapter status from AppModel by key, so both start paths use the current
        // status; the B01 checks and loadIndexPage read it.
        appliance.deviceLink = AppModel.getInstance().findApplianceStatus(appliance.getKey());

        if(updateMode){
            bottomButtonArea = findViewById(R.id.bottom_button_area);
            bottomButtonArea.setVisibility(View.VISIBLE);
            updateButton = (Button)findViewById(R.id.btnNext_update);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isBusy stops a second tap from starting another updater while one is
                    // running. The steps below repeat those of startFirmwareUpdate.
                    if (!isBusy()) {
                        setBusy(true);
                        updater = new FirmwareUpdater(getActivity(), null, (ProgressListener) getActivity());

                        String savePath = getActivity().getFilesDir().getAbsolutePath() + "/" + firmware.getFileName();
                        updater.setFirmwareFilePath(savePath);
                        updater.setFirmwareInfo(firmware);

                        startFirmwareCheck(appliance);


                        if(FirmwareUpdater.isB01Model(appliance.deviceLink.getAdapterType())){
                            setControlsEnabled(false);
                        }
                    }
                }
            });

            if ("AIR_CON".equals(appliance.deviceClass)) {
                WebView wv_usage = (WebView) findViewById(R.id.help_content_webview);
                wv_usage.setVerticalScrollBarEnabled(true);
                wv_usage.setScrollbarFadingEnabled(false);

                String sharpHTMLFolder = getString(R.string.file_path_identifier);
                if (sharpHTMLFolder.length() > 0) {
                    sharpHTMLFolder += "/";
                }


                String url = null;
                // B01 のページだけ言語別フォルダを付ける
                if(FirmwareUpdater.isB01Model(appliance.deviceLink.getAdapterType())){
                    url = sharpHTMLFolder + "firmupdate_aircon_b01.html";
                }else{
                    url = "firmupdate_aircon_a01.html";
                }


                String anchor ="#"+appliance.deviceLink.getAdapterType();
                wv_usage.loadUrl("file:///android_asset/"+url+anchor);
            }


        }else{
            // setupWebView must run before loadIndexPage so that helpWebView exists.
            bottomButtonArea = findViewById(R.id.bottom_button_area);
            bottomButtonArea.setVisibility(View.GONE);
            setupWebView();
            loadIndexPage();
        }



    }

    @Override
    protected void onDestroy() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), ">> onDestroy <<");
        }
        super.onDestroy();
        // The field is set to null after destroy, so the WebView is torn down only once and not
        // touched later.
        if (helpWebView != null) {
            helpWebView.stopLoading();
            helpWebView.clearCache(false);
            helpWebView.destroyDrawingCache();
            helpWebView.setWebChromeClient(null);
            helpWebView.setWebViewClient(null);
            helpWebView.destroy();
            helpWebView = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if ( DebugLog.traceEnabled) {
            DebugLog.logDebug( this.getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(state);

        // Restores the same three values onCreate reads from saved state. The appliance here is
        // the parcelled copy, without the deviceLink refresh that onCreate does.
        expressMode = state.getInt("express");
        appliance = state.getParcelable("appliance");
        firmware = state.getParcelable("firmware");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if ( DebugLog.traceEnabled) {
            DebugLog.logDebug( this.getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate and onRestoreInstanceState.
        outState.putInt("express", expressMode);
        outState.putParcelable("appliance", appliance);
        outState.putParcelable("firmware", firmware);

    }
}
