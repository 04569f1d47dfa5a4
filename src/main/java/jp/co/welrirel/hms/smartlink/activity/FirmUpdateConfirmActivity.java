/*
 * Shows the firmware update confirmation screen for one appliance in two stages held in express:
 * at 0 the next button downloads the firmware, at 1 it opens the update execution guide. onCreate
 * loads appliance and firmware data from the launch intent or saved state, fills the procedure and
 * warning texts, and calls updateExplanation for the current stage. FirmwareDownloadTask reports
 * back to onDownloadResult; success sets express to 1 and shows a message whose onResult redraws
 * the texts, while failure deletes the file and shows an error. The busy flag set on each tap is
 * cleared by updateExplanation, onProgress or showDownloadError.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.FirmwareDownloadTask;
import jp.co.welrirel.hms.smartlink.api.FirmwareListener;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.FirmwareUpdater.FirmwareParcel;
import jp.co.welrirel.hms.smartlink.discovery.ProgressListener;

public class FirmUpdateConfirmActivity extends BaseDialogActivity implements FirmwareListener, ProgressListener, BaseDialogActivity.MessageListener {

    /**
     * Action set on intents built by createExecuteIntent.
     */
    public static final String ACTION_EXECUTE_UPDATE = AppModel.PACKAGE_NAME + ".EXECUTE_UPDATE";

    /**
     * extra intent 家電情報
     */
    protected ApplianceInfo appliance            = null;

    /**
     * extra intent 更新方式 （1：ダウンロード済みのファームで更新）
     */
    private int express = 0;

    private TextView explanationText;

    private TextView confirmText;

    private Button nextButton;

    private TextView procedureText;

    private TextView warningText;

    /**
     * extra intent ファームウェア情報
     */
    private FirmwareInfo firmware;

    /**
     * extra intent ファームウェア情報(エアコン用複数ファームバージョン)
     */
    private List<FirmwareParcel> firmwares;

    /**
     * Fills the given intent in place with the action and the extras that onCreate reads back
     * under the same keys, and returns it. The appliance travels as its id only, so onCreate
     * resolves it through AppModel; firmwares is cast to ArrayList, so it must be an ArrayList or
     * null.
     */
    public static Intent createExecuteIntent(Intent intent, int  express, String applianceId, FirmwareInfo firmware, List<FirmwareParcel> firmwares) {
        intent.setAction(ACTION_EXECUTE_UPDATE);

        intent.putExtra("express", express);
        intent.putExtra("appliance", applianceId);
        intent.putExtra("firmware", firmware);
        intent.putParcelableArrayListExtra("firmwares", (ArrayList<? extends Parcelable>) firmwares);

        return intent;
    }

    /**
     * Sums getUpdateMinute over every firmware parcel, giving the total update time in minutes
     * shown in the air conditioner warning; parcels of 5 and 10 minutes return 15, and an empty
     * list returns 0. The list must not be null.
     */
    private int totalFirmwareSize(List<FirmwareParcel> firmwares) {
        int updateTimeOnetime = 0;
        for (FirmwareParcel firmware : firmwares) {
            updateTimeOnetime += firmware.getUpdateMinute();
        }
        return updateTimeOnetime;
    }

    /**
     * Sets the explanation, confirmation and button texts for the current value of express; it
     * runs at startup and again from onResult after a successful download has set express to 1,
     * and its last step clears the busy flag so the buttons respond again.
     */
    private void updateExplanation() {
        String explanation = "";

        if (express == 1) {

            // At stage 1 only AIR_CON appliances get per-firmware text; any other class leaves the
            // explanation empty.
            if ("AIR_CON".equals(appliance.deviceClass)) {
                /**
                 * エアコンのファーム更新説明文言
                 */
                for (FirmwareParcel firmware : firmwares) {
                    // Each firmware adds a block preceded by a blank line, so two firmwares give
                    // two blocks, each filled with its version, EOJ and URI.
                    explanation += "\n\n"+getString(R.string.explanation_firmwares_update,
                            firmware.getVersion(),firmware.getEoj(),firmware.getUri());
                }
            }

            confirmText.setText(getString(R.string.explanation_firmwares_update_confirm));
            nextButton.setText(getString(R.string.update));
        } else {
            // Stage 0 names the appliance by its raw data and shows the single firmware's version.
            explanation = getString(R.string.explanation_firmware_download, appliance.rawData, firmware.getVersion());
            confirmText.setText(getString(R.string.explanation_firmwares_download_confirm));
        }

        explanationText.setText(explanation);

        setBusy(false);
    }

    /**
     * Shows a progress dialog, then starts the download of the single firmware with this activity
     * passed for both listener arguments; results come back through onDownloadResult and
     * onProgress.
     */
    private void startFirmwareDownload() {
        showProgress(getResources().getString(R.string.progress_download_firmware));
        FirmwareDownloadTask task = new FirmwareDownloadTask(firmware, this, this, 1);
        task.execute();
    }

    /**
     * Maps the result code to one error string, with network, timeout and download failure each
     * having their own text and any other code falling back to the system error, then logs and
     * shows it. The busy flag is cleared first so the screen responds once the message is gone.
     */
    private void showDownloadError(String resultCode) {

        setBusy(false);

        int resId;
        String message;

        if (resultCode.equals(ResultCodes.ERROR_NETWORK)) {
            // クラウドエラー
            resId = R.string.error_cloud;
            message = getString(resId);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(resId));

        } else if (resultCode.equals(ResultCodes.ERROR_TIMEOUT)) {
            // タイムアウトエラー
            resId = R.string.error_timeout;
            message = getString(resId);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(resId));

        } else if (resultCode.equals(ResultCodes.CODE_DOWNLOAD_ERROR)) {
            // ファームウェアダウンロードエラー
            resId = R.string.error_firmware_download;
            message = getString(resId);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(resId));

        } else {
            // システムエラー
            resId = R.string.error_system;
            message = getString(resId);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(resId));
        }

        showSimpleMessage(message);
    }

    /** 単一メッセージ表示ダイアログクローズ後の処理 **/
    @Override
    public void onFinished() {
        // Runs when the single-message dialog shown by showDownloadError closes, leaving this
        // screen for the appliance list.
        ActivityNavigator.getInstance().toApplianceListDefault(this);
    }

    @Override
    public void onResult(int result) {

        // Runs when the download-complete message closes; express is already 1 by then, so the
        // texts switch to the update stage.
        updateExplanation();
    }

    @Override
    public void onProgress(int pro) {

        // Every progress report sets the activity result to 1, and a value of 1 also jumps to the
        // appliance list.
        setResult(1);

        if (pro == 1) {
            ActivityNavigator.getInstance().toApplianceListDefault(this);
        }

        /** ビジーを解除 **/
        setBusy(false);
    }

    @Override
    public void onDownloadResult(String downloadResultCode) {

        dismissProgress();

        // Only "000" counts as success; express is set right after the message is shown, so it is
        // 1 before the user closes it and onResult redraws.
        if (downloadResultCode.equals("000")) {
            showMessage(getResources().getString(R.string.complete_download_firmware), this);
            express = 1;
        } else {
            // ダウンロード失敗時は，ダウンロードファイルを削除する
            deleteFile(firmware.getFileName());
            showDownloadError(downloadResultCode);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スプラッシュ画面へ transit 済みの場合は、即終了
        if (isRedirectingToSplash()) return;

        setContentView(R.layout.execute_update);
        // A fresh launch reads the intent and resolves the appliance id through AppModel; a
        // recreated activity takes the appliance object straight from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            this.express = intent.getIntExtra("express", 0);
            String applianceId = intent.getStringExtra("appliance");
            this.appliance = AppModel.getInstance().findApplianceById(applianceId);
            this.firmware  = intent.getParcelableExtra("firmware");
            this.firmwares = intent.getParcelableArrayListExtra("firmwares");
        } else {
            this.express = savedInstanceState.getInt("express");
            this.appliance = (ApplianceInfo) savedInstanceState.getParcelable("appliance");
            this.firmware = savedInstanceState.getParcelable("firmware");
            this.firmwares = savedInstanceState.getParcelableArrayList("firmwares");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
                // The title depends only on the device class: AIR_CON gets the air conditioner
                // title and every other class the air cleaner title.
                if ("AIR_CON".equals(appliance.deviceClass)) {
                    getSupportActionBar().setTitle(R.string.firm_update_aircon);
                } else {
                    getSupportActionBar().setTitle(R.string.firm_update_aircleaner);
                }
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Refreshes the appliance's link status from AppModel by its key, also after a restore
        // from the bundle.
        appliance.deviceLink = AppModel.getInstance().findApplianceStatus(appliance.getKey());
        explanationText = (TextView)findViewById(R.id.explanation_update);
        confirmText = (TextView)findViewById(R.id.btn_confirm);
        nextButton = (Button) findViewById(R.id.btnNext_update);

        procedureText = (TextView)findViewById(R.id.update_procedure_text);
        warningText = (TextView)findViewById(R.id.update_warning_text);

        // Air conditioners show the summed update minutes of all their firmwares in the warning;
        // other appliances pick the title by model code, where a code containing 100 or 101 gets
        // the 100 title and any other code the 75 title.
        if (appliance.deviceClass.equals("AIR_CON")) {
            int updateTimeOnetime;
            //各ファームの更新時間の合計
            updateTimeOnetime = totalFirmwareSize(firmwares);
            procedureText.setText(R.string.confirm_firmware_update_start_aircon_title2);
            warningText.setText(getString(R.string.confirm_firmware_update_start_aircon_message2, updateTimeOnetime));
        }
        else {
            if (appliance.modelCode.contains("100") || appliance.modelCode.contains("101")) {
                procedureText.setText(R.string.confirm_firmware_update_start_airclean_100_title);
            }
            else {
                procedureText.setText(R.string.confirm_firmware_update_start_airclean_75_title);
            }
            warningText.setText(R.string.confirm_firmware_update_start_airclean_message);
        }


        // Must run after the views are bound, since it writes into them.
        updateExplanation();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The busy flag blocks repeat taps until a callback or updateExplanation clears
                // it.
                if (isBusy()) return;

                setBusy(true);
                // At stage 1 the already downloaded firmware goes to the update guide; at stage 0
                // the download starts instead.
                if (express == 1) {
                    ActivityNavigator n = ActivityNavigator.getInstance();
                    n.toExecuteUpdateGuide(FirmUpdateConfirmActivity.this, express, appliance, firmware,firmwares);
                } else {
                    startFirmwareDownload();
                }
            }
        });

        Button prevBtn = (Button) findViewById(R.id.btnPrev_update);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) return;

                setBusy(true);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the home arrow included, acts as back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        super.onRestoreInstanceState(savedInstanceState);

        // Reloads express, appliance and firmware from the bundle after onCreate has already run.
        this.express = savedInstanceState.getInt("express");
        this.appliance = (ApplianceInfo)savedInstanceState.getParcelable("appliance");
        this.firmware = savedInstanceState.getParcelable("firmware");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate and onRestoreInstanceState; firmwares is cast to
        // ArrayList, so it must be one or null.
        outState.putInt("express", express);
        outState.putParcelable("appliance", appliance);
        outState.putParcelable("firmware", firmware);
        outState.putParcelableArrayList("firmwares", (ArrayList<? extends Parcelable>) firmwares);
    }
}
