/*
 * Shows the COCORO AIR on/off setting for one appliance, sets the explanation text and icon to fit
 * the device, and sends the chosen state back to it through the cloud API. onCreate reads the
 * appliance and mode, then calls requestNotifySetting. Its reply reaches onSuccess, which stores
 * the device's current state in switchOn and updates the switch. Pressing OK runs a confirm step,
 * then sendApplianceCommand and requestCommandDevice. The deviceControl reply gives a command id
 * that is polled through requestCommandResult until a final status, and the screen then goes back
 * with returnToCaller. mode, storeCode and cocoroAirAvailable are static, so every
 * instance of this activity shares them, and UI work from API callbacks is posted through the
 * handler created in onCreate.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.ModelCodeChecker;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.aircon.frame.AirconCommandBuilder;
import jp.co.welrirel.hms.smartlink.aircon.frame.DeviceStatusParser;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.api.FrameBuilder;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * COCORO AIR管理範囲の画面を制御するクラス
 *
 */
public class CocoroAirSettingActivity extends BaseDialogActivity implements ApiBase.ApiCallback {

    
    /** CocoroAir機能 */
    public static final String ACTION_COCOROAIR_SETTING = AppModel.PACKAGE_NAME + ".COCOROAIR_SETTING";

    /**
     * Fills the given intent with the action and the extras that onCreate reads back, so these key
     * names must match the getXxxExtra calls there. A mode of 1 selects settings-management
     * behaviour: back is blocked, there is no finish menu, and the confirm text compares the old
     * and new state. Any other mode selects initial setup. A storeCode of 1 selects the edion
     * explanation text.
     */
    public static Intent createSettingIntent(Intent intent, ApplianceInfo appliance, boolean isCocoroAirVisible, int mode, int storeCode){
        intent.setAction(ACTION_COCOROAIR_SETTING);
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("APPLIANCE", appliance);
        intent.putExtra("cocoroair_available", isCocoroAirVisible);
        intent.putExtra("cocoroair_setting_mode", mode);
        intent.putExtra("cocoroair_setting_storecode", storeCode);
        return intent;
    }
    
    ///<summary>
    /// ローカル制御フラグ
    ///</summary>
    private static boolean cocoroAirAvailable;

    ///<summary>
    /// 操作モード
    ///</summary>
    private static int mode;

    ///<summary>
    /// 変換後のStoreCode
    ///</summary>
    private static int storeCode;

    /** コンテキスト */
    private CocoroAirSettingActivity activityContext;

    /** CocoroAirのボタンのインスタンス */
    private SwitchCompat cocoroAirSwitch;

    /** Echonet制御 */
    protected DeviceApi echonetController;

    /** ハンドラ */
    private Handler handler = null;
    
    /** 選択された家電 */
    protected ApplianceInfo appliance = null;
    
    /** 家電コントロール */
    private DeviceController applianceControl;
    
    /**
     * Id of the accepted control command, taken from the deviceControl reply and sent to
     * fetchControlResult on every poll. It stays empty until a command has been accepted.
     */
    private String commandId = "";

    /**
     * Number of polls already made while the result is still wait or exec. It is reset to 0 when a
     * command is accepted and when a final success or error is reached, and it is capped at 20.
     */
    private int retryCount = 0;

    /** COCORO AIR スイッチ状態 */
    private boolean switchOn = false;

    /**
     * Puts the last state read from the device back into the switch. It runs after a status fetch
     * and after a failed command, so the switch then shows the device's state rather than the
     * user's tap.
     */
    private void refreshSwitch() {

        setSwitchChecked(switchOn);
    }

    /**
     * Builds the status array by device class: AIR_CON gets a frame-based property, and every
     * other class gets a selector command. The array goes to requestCommandDevice, and the
     * progress text follows the requested on or off state.
     */
    private void sendApplianceCommand(boolean switchOn){

        JSONArray deviceStatus = null;
        try {
            if (appliance.deviceClass.equals("AIR_CON")) {
                deviceStatus = buildAirConCommand(this.echonetController, switchOn);
            } else {
                deviceStatus = buildLegacyCommand(this.echonetController, switchOn);
            }
            // The send is asynchronous, and its reply arrives in onSuccess under the path
            // control/deviceControl.
            requestCommandDevice(deviceStatus);
        } catch (JSONException e) {
        }
        // This progress dialog is dismissed later by the error handling in
        // onCommandDeviceCompleted or by the final handling in onCommandResultCompleted.
        showProgress(getString(switchOn ?
                        R.string.progress_cocoroair_on : R.string.progress_cocoroair_off));
    }

    /**
     * Maps enable to the selector value "1" or "0" and passes it with echonetController to
     * CommandBuilder.buildSelectorCommand.
     */
    private JSONArray buildLegacyCommand(DeviceApi builder, boolean enable) throws JSONException {
        return CommandBuilder.buildSelectorCommand(this.echonetController, (enable ? "1" : "0"));
    }

    /**
     * Returns a one-element array holding a single property. Its value is a frame from
     * FrameBuilder with entry 0x11 set to "01" for on or "00" for off.
     */
    private JSONArray buildAirConCommand(DeviceApi builder, boolean enable) throws JSONException {

        FrameBuilder frameBuilder;
        int selectCode;

        JSONArray array = new JSONArray();

        // The third argument to the frame header is fixed at 0x80 in the global build.
        // Elsewhere it comes from selectFrameCode, using the model name parsed as an int. A
        // non-numeric name throws NumberFormatException, which is not the JSONException that
        // sendApplianceCommand catches.
        if (AppUtils.isGlobalBuild()) {
            frameBuilder = new FrameBuilder(FrameBuilder.bitMap, 0x11, 0x80);
        } else {
            int year = Integer.parseInt(appliance.getModelName());
            selectCode = AirconCommandBuilder.selectFrameCode(year);
            frameBuilder = new FrameBuilder(FrameBuilder.bitMap, 0x11, selectCode);
        }

        frameBuilder.addEntry(0x11, enable ? "01" : "00");
        // String.format("%2x", 0xfa) gives "fa". The width of 2 would add a leading space only for
        // values below 0x10. The 2 passed to createProperty is handed on unchanged.
        array.put(builder.createProperty(
                String.format("%2x", 0xfa), frameBuilder.build(), 2).toJson());
        return array;
    }

    @Override
    public void onBackPressed() {
        // In mode 1, pressing back does not leave the screen and only shows a long toast centred
        // on the screen, so the user has to finish through the OK flow.
        if (mode == 1) {
            Toast toast = Toast.makeText(this, getText(R.string.explanation_cocoro_back_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Order matters here: the splash check, then the layout, the handler and the controller, then
     * the saved values, then the texts, the switch and the OK button. The status request comes
     * last, and outside the global build the DeviceController is created after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }
        // If the base class is redirecting to the splash screen, stop before touching the layout
        // or any fields.
        if (isRedirectingToSplash()) {
            return;
        }
        this.activityContext = this;

        // 画面生成
        setContentView(R.layout.cocoroair_setting);

        if (!AppUtils.isGlobalBuild()) {
            ModelCodeChecker checker = new ModelCodeChecker();
        }
        
        // ハンドラ生成
        this.handler = new Handler();

        // ECHONETコントローラを取得
        this.echonetController = AppModel.getInstance().getDeviceApi();
        
        // Saved state takes priority over the intent, so a recreated activity keeps the values it
        // had instead of the ones it was launched with.
        Intent intent = getIntent();

        // 保持値の復元
        if (savedInstanceState != null) {
            // 保存状態からの読込
            this.appliance = (ApplianceInfo)savedInstanceState.getParcelable("APPLIANCE");
            // ローカル制御フラグ
            cocoroAirAvailable = savedInstanceState.getBoolean("COCOROAIR_AREA");
            // 操作モード
            mode = savedInstanceState.getInt("COCOROAIR_MODE");
            // 処理用変換後のStoreCode
            storeCode = savedInstanceState.getInt("COCOROAIR_STORECODE");
        } else {
            // Intentからの読込
            String itemId = intent.getStringExtra("appliance_id");
            // 選択されている家電
            this.appliance = intent.getParcelableExtra("APPLIANCE");
            // The selected appliance is recorded in AppModel only on a fresh launch, not on
            // recreation.
            AppModel.getInstance().setSelectedAppliance(this.appliance);
            // ローカル制御フラグ
            cocoroAirAvailable = intent.getBooleanExtra("cocoroair_available", true);
            // 操作モード
            mode = intent.getIntExtra("cocoroair_setting_mode", 0);
            // 処理用変換後のStoreCode
            storeCode = intent.getIntExtra("cocoroair_setting_storecode", 0);
        

        }
        // セットアップツールバー
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        LinearLayout cocoroAirLayout = (LinearLayout)findViewById(R.id.cocoroAirAreaFromManage);
        // The management area and the button area further down are made visible explicitly, so the
        // layout's own visibility is overridden for this screen.
        cocoroAirLayout.setVisibility(View.VISIBLE);

        final ImageView cocoroAirIcon = (ImageView) findViewById(R.id.cocoroair_icon);

        final TextView cocoroAirTitle = (TextView) findViewById(R.id.textCocoroAir);
        final TextView explanationTitle = (TextView) findViewById(R.id.explanationCocoroAir);

        // The global build picks its text and icon inline. Other builds delegate to
        // getExplanationText, which also sets the icon and the notice area itself.
        if (AppUtils.isGlobalBuild()) {
            // Without local control, the cloud-service icon, title and text are shown and the
            // notice area is hidden.
            if (!cocoroAirAvailable){
                LinearLayout noticeAreaLayout = (LinearLayout)findViewById(R.id.title_home_fit);
                explanationTitle.setText(getString(R.string.explanation_cocoroair_setting_manage_airclean_low));
                if (AppUtils.isGlobalBuild()) {
                    cocoroAirIcon.setImageResource(R.drawable.img_cloud_cloudservice);
                    noticeAreaLayout.setVisibility(View.INVISIBLE);
                    explanationTitle.setText(getString(R.string.explanation_cocoroair_setting_manage_airclean_asean));
                    cocoroAirTitle.setText(getString(R.string.title_cloud_service));
                } else {
                    noticeAreaLayout.setVisibility(View.VISIBLE);
                }
            } else {
                int year;
                String explanationTitleString;
                // storeCode 1 shows the IoT icon with the edion text, whatever the device class.
                if (storeCode == 1) {
                    // edion
                    cocoroAirIcon.setImageResource(R.drawable.img_cloud_iot);
                    explanationTitleString = getString(R.string.explanation_cocoroair_setting_manage_aircon_edion);
                    explanationTitle.setText(explanationTitleString);
                } else {
                    if (appliance.deviceClass.equals("AIR_CON")) {
                        // 年式に応じて文言を変える
                        cocoroAirIcon.setImageResource(R.drawable.img_cloud_cocoro);
                        // The model name is treated as a number: for example "17" gives the _17
                        // text, while "18" or "20" give the _18 text. A non-numeric name throws
                        // NumberFormatException out of onCreate.
                        year = Integer.parseInt(appliance.getModelName());
                        if (year < 18) {
                            explanationTitleString = getString(R.string.explanation_cocoroair_setting_manage_aircon_17);
                        } else {
                            explanationTitleString = getString(R.string.explanation_cocoroair_setting_manage_aircon_18);
                        }
                        explanationTitle.setText(explanationTitleString);
                    } else {
                        if (AppUtils.isGlobalBuild()) {
                            String explanation;
                            // In test mode or a global build, the text comes from the status
                            // parsed from the raw data. AI-EX support puts the AI-EX mode name
                            // into the "next" text, a level of 0x05 or higher puts the COCORO AIR
                            // drive mode name into it, and anything else gives the plain asean
                            // text. Other builds get the asean text and the cloud-service title.
                            if (AppUtils.isTestMode() || AppUtils.isGlobalBuild()) {
                                DeviceStatus device = DeviceStatus.parse(appliance.getRawData());
                                if (device.isFlagG()) {
                                    // This local String named mode hides the static mode field
                                    // only inside this block. The field itself is not changed.
                                    String mode = getString( R.string.airclean_mode_ai_ex );
                                    explanation = getString(R.string.explanation_cocoroair_setting_manage_airclean_asean_next, mode);
                                } else if (device.getLevel()>=0x05) {
                                    String mode = getString( R.string.drive_mode_sharp_cocoro_air );
                                    explanation = getString(R.string.explanation_cocoroair_setting_manage_airclean_asean_next, mode);
                                } else {
                                    explanation = getString(R.string.explanation_cocoroair_setting_manage_airclean_asean);
                                }
                            } else {
                                explanation = getString(R.string.explanation_cocoroair_setting_manage_airclean_asean);
                                cocoroAirTitle.setText(getString(R.string.title_cloud_service));
                            }
                            explanationTitle.setText(explanation);
                            cocoroAirIcon.setImageResource(R.drawable.img_cloud_cloudservice);
                        } else {
                            // エアクリ
                            LinearLayout noticeAreaLayout = (LinearLayout)findViewById(R.id.title_home_fit);
                            noticeAreaLayout.setVisibility(View.VISIBLE);

                            cocoroAirIcon.setImageResource(R.drawable.img_cloud_cocoro);
                            explanationTitleString = getString(R.string.explanation_cocoroair_setting_manage_airclean_high);
                            explanationTitle.setText(explanationTitleString);
                        }
                    }
                }
            }
        } else {
            String explanationTitleString = getExplanationText();
            explanationTitle.setText(explanationTitleString);
        }

        // スイッチの設定
        cocoroAirSwitch = (SwitchCompat)findViewById(R.id.btnCocoroAir);
        // 初期値設定はリクエストして得られた値で上書き
        cocoroAirSwitch.setChecked(true);
        // The switch starts checked, as set just above, and is overwritten once the status reply
        // arrives through refreshSwitch.
        LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.cocoroAirBtnAreaFromManage);
        buttonLayout.setVisibility(View.VISIBLE);

        // 確定ボタンの設定
        Button btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(View v) {
                // Settings-management mode asks for confirmation with text comparing the old and
                // new state, while initial setup confirms only for air conditioners.
                if (mode == 1) {
                    // 設定管理モードの場合                
                    confirmStateChange();
                } else {
                    // 初期設定モードの場合
                    confirmAndSend();
                }
            }
        });

        // スイッチの状態を取得
        requestNotifySetting();

        // Outside Japan a DeviceController is loaded with the appliance. In mode 1, returnToCaller
        // and showErrorDialog read its variant, extended status and device code, so those paths
        // depend on this object. Its listener only logs, and onCommandError forwards to
        // onRequestError.
        if (!AppUtils.isGlobalBuild()) {
            // ローカル制御オブジェクト生成
            DeviceController.DeviceListener listener = new DeviceController.DeviceListener() {

                @Override
                public void onCommandError(int err, String message) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), ">> ApplianceControlListener notifyError <<");
                    }
                    onRequestError(err, message);
                }

                @Override
                public void onRequestError(int err, String message) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), ">> ApplianceControlListener onError <<");
                    }
                }

                @Override
                public void onAirConWarning() {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), ">> ApplianceControlListener showErrorInfoDialog <<");
                    }
                }

                @Override
                public void onPropertyUpdated(boolean cocoroAirAvailable) {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), ">> ApplianceControlListener onComplete <<");
                    }
                }
            };
            // The false flag is passed unchanged, and requestUpdate(true) starts the controller's
            // own refresh of the appliance.
            applianceControl = new DeviceController(listener, false);
            applianceControl.setDeviceSettings(this.appliance);
            applianceControl.requestUpdate(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The redirect check runs again after creation, and its result is not used here.
        isRedirectingToSplash();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The finish menu is offered only outside mode 1. Together with the blocked back press,
        // this keeps mode 1 users on the screen until a command has finished.
        if(mode != 1 ){
            // オプションメニューを追加
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_common_only_finish, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // オプションメニューの終了を押下した時
        if (item.getItemId() == R.id.menu_finish) {
            //ダイアログを閉じる
            finish();
            // Returning true marks the finish item as handled, so other items go to the base
            // class.
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        // Restores the same four values that onCreate reads from saved state. The keys must match
        // the ones written in onSaveInstanceState.
        super.onRestoreInstanceState(savedInstanceState);
        
        // 家電情報の保持
        this.appliance = (ApplianceInfo)savedInstanceState.getParcelable("APPLIANCE");
        // ローカル制御フラグ
        cocoroAirAvailable = savedInstanceState.getBoolean("COCOROAIR_AREA");
        // 操作モード
        mode = savedInstanceState.getInt("COCOROAIR_MODE");
        // 処理用変換後のStoreCode
        storeCode = savedInstanceState.getInt("COCOROAIR_STORECODE");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        // Saves the appliance and the three static values under the keys that onCreate and
        // onRestoreInstanceState read back.
        super.onSaveInstanceState(outState);
        
        // 選択された家電に関する情報を保持
        outState.putParcelable("APPLIANCE", this.appliance);
        // ローカル制御フラグ
        outState.putBoolean("COCOROAIR_AREA", cocoroAirAvailable);
        // 操作モード
        outState.putInt("COCOROAIR_MODE", mode);
        // 変換後のストアコード
        outState.putInt("COCOROAIR_STORECODE", storeCode);
    }

    /**
     * Asks for the outcome of the command stored in commandId. The reply comes back to onSuccess
     * under the path control/controlResult.
     */
    private void requestCommandResult() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> checkCommandResultReq <<");
        }

        // The API takes an array of command ids, and here it always holds exactly one.
        String[] target = {commandId};

        echonetController.fetchControlResult(appliance.serialNumber, AppModel.getInstance().getAppSecret(), target, this);
    }

    /**
     * Reads only the first control item. An errorCode equal to the literal string "null" means the
     * command was accepted: its id is stored, the retry count is reset, and the first poll runs
     * 2000 ms later. A timeout code gives the timeout message, and any other code gives the
     * disconnect message; both go back to the caller once the dialog is closed.
     */
    private void onCommandDeviceCompleted(JSONObject content) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> commandCompleted <<");
        }
        DeviceApi.ControlListResponse response = echonetController.createControlListResponse();
        DeviceApi.ControlListResponse.ControlItem deviceControlDto = response.parseItems(content).get(0);

        // The comparison is with the four-character string "null", not with a Java null reference.
        if (deviceControlDto.errorCode.compareTo("null") == 0) {
            this.commandId = deviceControlDto.id;
            this.retryCount = 0;
            handler.postDelayed(new Runnable() {
                public void run() {
                    requestCommandResult();
                }
            }, 2000);

        } else {
            int resourceId;
            final String errorMessage;
            if (deviceControlDto.errorCode.compareTo(ResultCodes.CODE_DEVICE_TIMEOUT) == 0) {
                resourceId = R.string.error_timeout;
                errorMessage = this.getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(resourceId) + "  getErrorCode:" + deviceControlDto.errorCode);
                }
            } else {
                resourceId = R.string.error_disconnect_device;
                errorMessage = this.getString(R.string.error_disconnect_device);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(resourceId) + "  getErrorCode:" + deviceControlDto.errorCode);
                }
            }
            // The dialog and the dismiss run on the handler's thread, because this method runs
            // inside the API callback.
            handler.post(new Runnable() {
                public void run() {
                    dismissProgress();
                    showMessage(errorMessage, new MessageListener() {
                        @Override
                        public void onResult(int id) {
                            returnToCaller();
                        }
                    });
                }
            });
        }
    }

    /**
     * Decides by status: success or unmatch means complete; wait or exec means poll again after
     * 1000 ms while retryCount is below 20; error means failure. Any other status sets nothing and
     * schedules nothing. Example: the first poll is 2 s after the command is accepted, and 20 more
     * follow 1 s apart. If the 21st poll is still wait, retryCount is 20 and the command is
     * treated as failed.
     */
    private void onCommandResultCompleted(JSONObject content) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> commandResultCompleted <<");
        }
        DeviceApi.ControlResult result = echonetController.createControlResult();
        JSONArray resultArray = content.getJSONArray("resultList");
        // Only the first entry of resultList is read.
        result.readJson(resultArray.getJSONObject(0));

        boolean isError = false;
        String errorCode = null;

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), result.getStatus());
        }

        if (result.getStatus().compareTo("success") == 0
                || result.getStatus().compareTo("unmatch") == 0) {
            this.retryCount = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showCompleteNotify();
                }
            });
        } else if (result.getStatus().compareTo("wait") == 0
                || result.getStatus().compareTo("exec") == 0) {

            // retryCount is raised after the poll is scheduled, so the counts 0 to 19 each
            // schedule one more poll.
            if (this.retryCount < 20) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestCommandResult();
                    }
                }, 1000);
                this.retryCount++;
            } else {
                // エラー、もしくは一定回数リトライ実行済み→エラー扱い
                isError = true;
                errorCode = result.getErrorCode();
                this.retryCount = 0;
            }
        } else if (result.getStatus().compareTo("error") == 0) {
            // エラー、もしくは一定回数リトライ実行済み→エラー扱い
            isError = true;
            errorCode = result.getErrorCode();
            this.retryCount = 0;
        }

        if (isError) {
            int resourceId;
            final String errorMessage;
            // The error code picks the message: the wait code gives the wait text, the timeout
            // code gives the timeout text, and anything else, including null, gives the system
            // error text.
            if (errorCode != null && errorCode.compareTo(ResultCodes.CODE_RESULT_WAIT) == 0) {
                resourceId = R.string.error_wait;
                errorMessage = this.getString(R.string.error_wait);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(resourceId) + "  getErrorCode:" + errorCode);
                }
            } else if (errorCode != null && errorCode.compareTo(ResultCodes.CODE_RESULT_TIMEOUT) == 0) {
                resourceId = R.string.error_timeout;
                errorMessage = this.getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(resourceId) + "  getErrorCode:" + errorCode);
                }
            } else {
                resourceId = R.string.error_system;
                errorMessage = this.getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(resourceId) + "  getErrorCode:" + errorCode);
                }
            }
            handler.post(new Runnable() {
                public void run() {
                    dismissProgress();
                    // The switch is reset to the device's last known state before the error dialog
                    // appears, and closing the dialog goes back to the caller.
                    refreshSwitch();
                    showMessage(errorMessage, new MessageListener() {
                        @Override
                        public void onResult(int id) {
                            returnToCaller();
                        }
                    });
                }
            });
        }
    }

    /**
     * 機器ステータスから文言取得
     * @return 機器ステータスに応じた文言
     */
    private String getExplanationText(){

       // Besides returning the text, this sets the icon and the notice area visibility, so it must
       // run after setContentView. Available with storeCode 1 gives the edion text; available with
       // AIR_CON picks by model year; other available devices pick by cluster level; unavailable
       // devices show the notice and pick by level.
       String text;
        int year;

        ImageView cocoroAirIcon = (ImageView) findViewById(R.id.cocoroair_icon);

        if (cocoroAirAvailable) {
            // ローカル制御可能
            if (storeCode == 1) {
                // edion
                if (Integer.parseInt(appliance.getModelName()) < 19) {
                    // For edion, the IoT icon replaces the layout's icon only below year 19: "18"
                    // switches it, while "19" leaves it as it is.
                    cocoroAirIcon.setImageResource(R.drawable.img_cloud_iot);
                }
                text = getString(R.string.explanation_cocoroair_setting_manage_aircon_edion);
            } else {
                if (appliance.deviceClass.equals("AIR_CON")) {
                    // 年式に応じて文言を変える
                    cocoroAirIcon.setImageResource(R.drawable.img_cloud_cocoro);
                    // The same year rule applies as in onCreate: below 18 gives the _17 text, and
                    // 18 or above gives the _18 text.
                    year = Integer.parseInt(appliance.getModelName());
                    if (year < 18) {
                        text = getString(R.string.explanation_cocoroair_setting_manage_aircon_17);
                    } else {
                        text = getString(R.string.explanation_cocoroair_setting_manage_aircon_18);
                    }
                } else {
                    LinearLayout noticeAreaLayout = (LinearLayout)findViewById(R.id.title_home_fit);
                    noticeAreaLayout.setVisibility(View.VISIBLE);

                    cocoroAirIcon.setImageResource(R.drawable.img_cloud_cocoro);

                    DeviceStatus deviceStatus = DeviceStatus.parse(this.appliance.getRawData());
                    int clusterLevel = deviceStatus.getLevel();
                    // Only cluster level 3 with AI-EX support picks a model-specific text: kijp100
                    // for a high-end model, otherwise kijx75. Every other case gets the high text.
                    if (clusterLevel == 3) {
                        if (deviceStatus.isFlagG()) {
                            if (deviceStatus.isHighEndModel()) {
                                text = getString(R.string.explanation_cocoroair_setting_manage_airclean_kijp100);
                            } else {
                                text = getString(R.string.explanation_cocoroair_setting_manage_airclean_kijx75);
                            }
                        } else {
                            text = getString(R.string.explanation_cocoroair_setting_manage_airclean_high);
                        }
                    } else {
                        text = getString(R.string.explanation_cocoroair_setting_manage_airclean_high);
                    }
                }
            }
        } else {
            LinearLayout noticeAreaLayout = (LinearLayout)findViewById(R.id.title_home_fit);
            noticeAreaLayout.setVisibility(View.VISIBLE);

            // ローカル制御が利用できない場合は機器ステータスから判定する
            DeviceStatus deviceStatus = DeviceStatus.parse(this.appliance.getRawData());
            int clusterLevel = deviceStatus.getLevel();
            // Without local control, level 3 without AI-EX gives the kijs70/js50 text, and every
            // other case gives the low text.
            if (clusterLevel == 3) {
                if (deviceStatus.isFlagG()) {
                    text = getString(R.string.explanation_cocoroair_setting_manage_airclean_low);
                } else {
                    text = getString(R.string.explanation_cocoroair_setting_manage_airclean_kijs70_js50);
                }
            } else {
                text = getString(R.string.explanation_cocoroair_setting_manage_airclean_low);
            }
        }
        return text;
    }

    /**
     * 機器ステータスの取得要求
     */
    private void requestNotifySetting(){
        // Shows progress and requests the device status for this appliance. The reply comes to
        // onSuccess under control/deviceStatus, which dismisses the progress and sets switchOn,
        // and failures come to onError.
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass()," 機器ステータス情報を取得要求実行");
        }
        showProgress(getString(R.string.progress_get_notify_setting));
        echonetController.fetchDeviceStatus(
                this.appliance.serialNumber, AppModel.getInstance().getAppSecret(),
                this.appliance.groupCode, this.appliance.objectCode, this);
    }
    
    /**
     * 呼び出し元の画面へ遷移して終了する
     */
    private void returnToCaller() {
        // The destination depends on locale and mode: mode 1 goes to notification settings and any
        // other mode goes to appliance control. The global build passes fixed 0, false, 0 to
        // the notification screen, and other builds pass values read from applianceControl.
        if (AppUtils.isGlobalBuild()) {
            if (mode == 1) {
                // 設定管理モードの場合
                ActivityNavigator.getInstance().toNotificationSetting(
                        activityContext, this.appliance, 0, false, 0, true);
            } else {
                // 初期設定モードの場合
                ActivityNavigator.getInstance().toApplianceControl(
                        this, this.appliance, false, false, false, null, null);
            }
        } else {
            if (mode == 1) {
                // 設定管理モードの場合

                DeviceController controller = this.applianceControl;

                // applianceControl is created in onCreate only outside the global build, which is
                // the branch this code runs in.
                int variant = controller.getVariant();

                boolean isExtended = controller.isExtendedStatus();

                int deviceCode = controller.getDeviceCode();

                boolean isAirCon = this.appliance.deviceClass.equals("AIR_CON");

                ActivityNavigator.getInstance().toNotificationSetting(activityContext, this.appliance, variant, isExtended, deviceCode, true);
            } else {
                // 初期設定モードの場合
                ActivityNavigator.getInstance().toApplianceControl(activityContext,
                        this.appliance, false, false, false, null, null);

            }
        }
        // The screen finishes after starting the next one, so it is not left on the back stack.
        finish();
    }

    /**
     * 機器操作コマンドの送信要求
     * @param status 送信するステータス
     */
    private void requestCommandDevice(JSONArray status) {
        // Wraps the device id, ECHONET node, ECHONET object and status into one object inside an
        // array. It then sends that with the server config and the current account's token, and
        // the reply comes to onSuccess under control/deviceControl. A JSONException while building
        // the parameters shows the system error, and closing it goes back to the caller.
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> requestCommandDevice <<");
        }
        try {
            JSONObject jParams = new JSONObject();
            jParams.put("deviceId", appliance.productCode);
            jParams.put("echonetNode", appliance.groupCode);
            jParams.put("echonetObject", appliance.objectCode);
            jParams.put("status", status);
            JSONArray jParamsArray = new JSONArray();
            jParamsArray.put(jParams);
            echonetController.controlDevice(appliance.serialNumber, AppModel.getInstance().getAppSecret(),
                    AppModel.getInstance().getCurrentAccount().getToken(), jParamsArray, this);
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
            showMessage(getString(R.string.error_system), new MessageListener() {
                @Override
                public void onResult(int id) {
                    returnToCaller();
                }
            });
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_system));
            }
        }
    }

    private void setSwitchChecked(boolean isChecked) {
        // The switch is set only in onCreate, so it is checked for null first.
        if (cocoroAirSwitch != null) {
            cocoroAirSwitch.setChecked(isChecked);
        }
    }
    
    /**
     * スイッチ変更完了時に呼び出す
     */
    private void showCompleteNotify(){
        // Closing the completion message goes back to the caller, which is the only way a
        // successful change leaves this screen.
        showMessage(getString(R.string.complete_notify_setting), new MessageListener() {
            @Override
            public void onResult(int id) {
                returnToCaller();
            }
        });
    }
    
    /**
     * 確定ボタン押下時の確認ダイアログ表示
     */
    private void confirmAndSend(){
        // Air conditioners get a confirm dialog with on or off text, and other classes send at
        // once. The switch is read again inside onConfirm, so its state when the user confirms is
        // what gets sent.
        if (cocoroAirSwitch == null) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "CocoroAir ToggleBtn is null.");
            }
            return;
        }

        if (appliance.deviceClass.equals("AIR_CON")) {
            String confirm;
            if (cocoroAirSwitch.isChecked()){
                // ON時
                confirm = getString( R.string.confirm_cocoroair_on );
            }else{
                // OFF時
                confirm = getString( R.string.confirm_cocoroair_off );
            }
            showConfirmMessage(confirm, getString(R.string.ok), getString(R.string.cancel), false, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    boolean enabled = cocoroAirSwitch.isChecked();
                    sendApplianceCommand(enabled);
                }

                @Override
                public void onCancel() {
                    // Do nothing
                }
            });
        } else {
            sendApplianceCommand(cocoroAirSwitch.isChecked());
        }

    }
    
    /**
     * スイッチ状態と指定値と比較して変更時、変更なし時の処理
     */
    private void confirmStateChange() {
        // Picks one of four texts from the device state (switchOn) and the switch position. For
        // example, a device that is on with the switch turned off gives on_to_off. An unchanged
        // state such as on_to_on is still sent once confirmed.
        String confirm;
        if (cocoroAirSwitch.isChecked()){
            // ONにタップ時
            if(switchOn){
                confirm = getString( R.string.confirm_cocoroair_on_to_on );
            }else{
                confirm = getString( R.string.confirm_cocoroair_off_to_on );
            }
        }else{
            // OFFにタップ時
            if(switchOn){
                confirm = getString( R.string.confirm_cocoroair_on_to_off );
            }else{
            
                confirm = getString( R.string.confirm_cocoroair_off_to_off );
            }
        }

        if (confirm == null) {
            return;
        }
        showConfirmMessage(confirm, getString(R.string.ok), getString(R.string.cancel), false, new ConfirmListener() {
            @Override
            public void onConfirm() {
                boolean enabled = cocoroAirSwitch.isChecked();
                sendApplianceCommand(enabled);
            }

            @Override
            public void onCancel() {
                // Do nothing
            }
        });
    }


    @Override
    public void onError(final String path, int errCode, final String errMessage) {
        // The dismiss and the error dialog are posted so that they run on the handler's thread
        // whatever thread delivered the callback.
        handler.post(new Runnable() {
                public void run() {
                    dismissProgress();
                    showErrorDialog(path, errCode, errMessage);
                }
            });
    }

    @Override
    public void onSuccess(String path, JSONObject content) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onComplete <<");
        }
        try {
            // A status reply dismisses the progress and sets switchOn. For AIR_CON only the value
            // "01" counts as on and any other value as off, while other classes use StatusUtil.
            // The switch is then refreshed, replacing its initial checked state.
            if (path.compareTo("control/deviceStatus") == 0) {
                handler.post(new Runnable() {
                    public void run() {
                        dismissProgress();
                    }
                });

                if (appliance.deviceClass.equals("AIR_CON")) {

                    boolean enabled = "01".equals(DeviceStatusParser.parseSettingsFromJson(content).getCode());
                    switchOn = enabled;

                } else {

                    switchOn = StatusUtil.isPoweredOnFromJson(content);
                }

                // switchOn is written in this callback and read inside the posted runnable, so the
                // refresh shows the value just parsed.
                handler.post(new Runnable() {
                    public void run() {
                        refreshSwitch();
                    }
                });


            } else if (path.compareTo("control/deviceControl") == 0) {
                // A deviceControl reply either starts polling or shows the command error.
                onCommandDeviceCompleted(content);
            } else if (path.compareTo("control/controlResult") == 0) {
                // A controlResult reply finishes, retries or fails the command.
                onCommandResultCompleted(content);
            } else {
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), "Not support command:" + path);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure reaches showErrorDialog through its -1 branch carrying the parse
            // error code.
            handler.post(new Runnable() {
                public void run() {
                    showErrorDialog(path, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        } catch (DeviceStatusParser.StatusException e) {
            // A StatusException is printed and handled like a parse failure: the progress has
            // already been posted for dismissal, and the parse error dialog is shown.
            e.printStackTrace();
            handler.post(new Runnable() {
                public void run() {
                    showErrorDialog(path, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }



    /**
     * エラーダイアログ表示
     * 再取得(再接続)処理を行うか否かは、渡されたオブジェクトで判定する
     * @param path APIリクエストのパス
     * @param errCode エラーコード
     * @param errMessage エラーメッセージ
     */
    protected void showErrorDialog(final String path, int errCode, final String errMessage) {
        // errCode -1 means errMessage carries a ResultCodes code: cloud, timeout or relogin each
        // get their own text, and anything else gets the system text. Any other errCode gets the
        // system text with the code logged. Relogin sets isInitialized, so closing the dialog
        // clears the flag and goes to the appliance list.
        String msg;
        int code;

        if (errCode == -1) {
            if (errMessage.equals(ResultCodes.ERROR_NETWORK)) {
                code = R.string.error_cloud;
                msg = getString(code);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(code));
                }
            } else if (errMessage.equals(ResultCodes.ERROR_TIMEOUT)) {
                code = R.string.error_timeout;
                msg  = getString(code);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(code));
                }
            } else if (errMessage.equals(ResultCodes.ERROR_RELOGIN)) {
                code = R.string.error_relogin;
                msg = getString(code);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_relogin));
                }
                this.isInitialized = true;
            } else {
                code = R.string.error_system;
                msg = getString(code);

                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_system));
                }
            }
        } else {
            code = R.string.error_system;
            msg = getString(code);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:"+errCode);
            }
        }

        showMessage(msg, new MessageListener() {
            @Override
            public void onResult(int id) {
                if (CocoroAirSettingActivity.this.isInitialized){
                    CocoroAirSettingActivity.this.isInitialized = false;
                    ActivityNavigator nextActivity = ActivityNavigator.getInstance();
                    CocoroAirSettingActivity.this.asBaseDialogActivity();
                    nextActivity.toApplianceListMode(CocoroAirSettingActivity.this);
                } else {
                    // Only status and control failures navigate away and finish this screen. A
                    // controlResult failure just closes the dialog and stays here. Navigation
                    // follows the same locale and mode rules as returnToCaller, except that
                    // the global build's mode 1 goes to the default appliance list.
                    if (path.equals("control/deviceStatus") || path.equals("control/deviceControl")) {
                        if (AppUtils.isGlobalBuild()) {
                            if(mode==1){
                                ActivityNavigator.getInstance().toApplianceListDefault(activityContext);
                            } else {
                                ActivityNavigator.getInstance().toApplianceControl(
                                        activityContext, appliance, false, false, false,null,null);
                            }
                        } else {
                            if(mode==1){
                                DeviceController controller = applianceControl;

                                // applianceControl exists only outside the global build, which is
                                // the branch this code runs in.
                                int variant = controller.getVariant();

                                boolean isExtended = controller.isExtendedStatus();

                                int deviceCode = controller.getDeviceCode();

                                boolean isAirCon = appliance.deviceClass.equals("AIR_CON");

                                ActivityNavigator.getInstance().toNotificationSetting(activityContext, appliance, variant, isExtended, deviceCode, true);
                            } else {
                                ActivityNavigator.getInstance().toApplianceControl(
                                        activityContext, appliance, false, false, false,null,null);
                            }
                        }
                        finish();
                    }
                }
            }
        });
    }
}
