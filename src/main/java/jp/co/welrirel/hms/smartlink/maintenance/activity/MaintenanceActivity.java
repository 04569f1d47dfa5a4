/*
 * Shows how much life is left on an appliance's maintenance items and lets the user reset the
 * selected one. onCreate asks for the appliance's attachments, and onSuccess routes each reply by
 * its command string. Attachments become the items list, and an empty control command is then
 * sent. The accepted command id is polled through control results until it settles. Only then is
 * the device property read, its F9 frame turned into filter usage, and the view redrawn. A reset
 * takes the same command, poll and property path, and any failure ends in a dialog that leaves for
 * appliance control or login.
 */
package jp.co.welrirel.hms.smartlink.maintenance.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.aircon.frame.AirconCommandBuilder;
import jp.co.welrirel.hms.smartlink.aircon.frame.OperationModeParser;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.maintenance.MaintenanceItem;
import jp.co.welrirel.hms.smartlink.maintenance.view.MaintenancePieChart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for both API clients it calls: every reply arrives in onSuccess or onError
 * with the command string that started it.
 */
public class MaintenanceActivity extends BaseDialogActivity implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback {

    /**
     * Set on the intent by prepareIntent; it must match the action this screen is launched with.
     */
    public static final String ACTION_MAINTENANCE = AppModel.PACKAGE_NAME + ".Maintenance";
    /**
     * Refers to this instance so anonymous listeners and runnables can pass the activity itself
     * rather than their own inner object.
     */
    private MaintenanceActivity activity;
    /**
     * Index into items of the entry drawn in the top panel; it is reset to 0 whenever the list
     * adapter is rebuilt.
     */
    private int selectedIndex = 0;
    /**
     * Created on the first attachments reply and cleared on each later one, so the adapter built
     * from it sees the same list object.
     */
    private ArrayList<MaintenanceItem> items = null;
    /**
     * Only assigned in showItems when there are two or more items; every use is guarded by
     * items.size() > 1.
     */
    private ArrayAdapter<MaintenanceItem> adapter = null;
    /**
     * Created in onCreate on the thread running onCreate, so the work posted here from API
     * callbacks runs on that thread's looper.
     */
    private Handler handler = null;

    protected ApplianceInfo appliance = null;
    protected DeviceApi deviceControl;
    /**
     * Only deviceId is filled in, from the appliance product code in onCreate; sendDeviceCommand
     * reads it back.
     */
    protected DeviceApi.DeviceInfo deviceProperty = new DeviceApi.DeviceInfo();

    /**
     * Row adapter for the item switch list; it keeps its own reference to the list it was given
     * instead of relying on the base class copy.
     */
    protected class ItemAdapter extends ArrayAdapter<MaintenanceItem>{

        ArrayList<MaintenanceItem> items = null;

        Context context = null;


        /**
         * The row layout passed to super is the same one getView inflates, and the list is the
         * activity's shared items list.
         */
        public ItemAdapter( ArrayList<MaintenanceItem> items, Context context) {
            super(context, R.layout.maintenance_list_item, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public MaintenanceItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Builds one row from the item at position: icon, kind name, optional type name and a
         * progress bar coloured by remaining percent.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            DebugLog.logDebug(ItemAdapter.class,"getView:"+position);
            LayoutInflater inflater = LayoutInflater.from(context);
            // A recycled row view is reused as is; every child below is set again, so no stale
            // values from an earlier position remain.
            if(v == null){
                v = inflater.inflate(R.layout.maintenance_list_item, parent, false);
            }
            ImageView iconImg = (ImageView)v.findViewById(R.id.maintenance_item_icon);
            TextView typeName = (TextView) v.findViewById(R.id.maintenance_item_type_name);
            int kindName = items.get(position).getKindNameResId();
            int icon = items.get(position).getIconResId();
            int progress = items.get(position).getRemainPercent();

            // Global builds hide the type name, while other builds show it with the item's type
            // text.
            if (AppUtils.isGlobalBuild()) {
                // 種別情報を表示しない
                typeName.setVisibility(View.GONE);
            } else {
                // 種別情報を表示
                typeName.setVisibility(View.VISIBLE);
                // 種別
                typeName.setText(items.get(position).getTypeName());
            }

            TextView kindTx = (TextView)v.findViewById(R.id.maintenance_item_kind);
            kindTx.setText(kindName);
            iconImg.setImageResource(icon);

            ProgressBar bar = (ProgressBar)v.findViewById(R.id.maintenance_item_progress);
            // The maximum is fixed at 100, so getRemainPercent is drawn directly as a percentage.
            bar.setMax(100);
            bar.setProgress(progress);
            int color = getLevelColor(progress);
            // SRC_IN tints only the drawn pixels of the progress drawable with the level colour.
            bar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if(position!=selectedIndex){
                v.findViewById(R.id.maintenance_item_selected).setVisibility(View.VISIBLE);
            }
            else{
                v.findViewById(R.id.maintenance_item_selected).setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * Maps a remaining percent to a colour resource: above 50 is blue, 11 to 50 is warning,
         * and 10 or below is error. For example, 51 gives blue, 50 gives warning, 10 gives error
         * and 0 gives error.
         */
        private int getLevelColor(int level){
            int color = R.color.color_common_blue;
            if(level>50){
                color = R.color.color_common_blue;
            }
            else if (10<level && level<=50) {
                color = R.color.color_common_warning;
            }
            else {
                color = R.color.color_common_error;
            }
            return ContextCompat.getColor(context, color);
        }
    }

    // 画面部品
    private TextView kindName;                  //フィルタ種別
    private ImageView kindIcon;                //フィルタアイコン
    private TextView remainPercent;                //残工数テキスト
    private TextView remainText;                //「残り」テキスト
    private TextView percentText;               //%テキスト
    private TextView comment;                   //フィルタ寿命警告
    private MaintenancePieChart progressChart;  //円グラフ
    private ListView listView;                  //フィルタ種別切替リスト
    private LinearLayout listOverLayout;        //フィルタ種別切替リスト枠

    /**
     * Status map from the last device property reply, keyed by property code; applyDeviceProperty
     * reads the "F9" entry.
     */
    public HashMap<String, DeviceApi.EchonetProperty> propertyMap;

    /**
     * Id of the control command currently being polled, taken from a successful deviceControl
     * reply.
     */
    private String commandId = "";

    /**
     * Counts the control result polls that returned wait or exec; handleCommandResult stops
     * polling once it reaches 20.
     */
    private int retryCount = 0;

    /**
     * Fallback target for the search button; initSupportUrl replaces it only for the listed
     * country codes.
     */
    private String supportUrl = "http://support.example/smartapp/air/support/";

    /**
     * Builds the launch intent; onCreate reads the "appliance_id" extra back when there is no
     * saved state.
     */
    public static Intent prepareIntent(Intent intent, ApplianceInfo appliance) {
        intent.setAction(ACTION_MAINTENANCE);
        intent.putExtra("appliance_id", appliance.getKey());
        return intent;
    }

    /**
     * Prepares the list area from the parsed items and throws when none are usable; the throw
     * reaches the catch in onSuccess, which shows an error dialog.
     */
    private void showItems(ArrayList<MaintenanceItem> elements) throws Exception{

        if(DebugLog.traceEnabled)DebugLog.logDebug(getClass(), "メンテナンス表示対応データの確認");
        if(elements.isEmpty()){
            throw new Exception("メンテナンス機能に対応しているデータが存在しません。");
        }

        // With one item there is nothing to switch between, so the divider and list frame are
        // hidden and no adapter is created.
        if(elements.size()==1){//entity1件の場合

            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.cut_line).setVisibility(View.GONE);
                    listOverLayout.setVisibility(View.GONE);
                }
            });

        }else{//entity複数件の場合
            // The sort runs in place on the list passed in, which is the items field, before the
            // adapter is built from that field.
            Collections.sort(elements, new MaintenanceItem.MaintenanceComparator());
            listView.setClickable(true);

            // A tap makes that row the selected item and redraws the top panel; updateView then
            // refreshes the list rows too.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if(DebugLog.traceEnabled){
                        int id2 = v.getId();
                        DebugLog.logDebug(getClass(), "onItemClick:" + id2);
                    }
                    selectedIndex = position;
                    updateView();
                }

            });
            // View changes are posted to the handler because this method runs inside an API
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.cut_line).setVisibility(View.VISIBLE);
                    listOverLayout.setVisibility(View.VISIBLE);
                    adapter = new ItemAdapter(items, activity);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Selection returns to the first item in sorted order each time the list is
                    // rebuilt.
                    selectedIndex = 0;
                    listView.setSelection(selectedIndex);
                }
            });
        }
    }

    /**
     * The remaining-percent texts are enabled or disabled together; updateView disables them when
     * the percent is 0.
     */
    private void setButtonsEnabled(boolean b) {
        remainText.setEnabled(b);
        remainPercent.setEnabled(b);
        percentText.setEnabled(b);
    }

    /**
     *　画面描画
     */
    public void updateView() {
        if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "画面の描画");

        // Reads items at selectedIndex, so items must be non-empty and the index in range before
        // this is called.
        MaintenanceItem element = items.get(selectedIndex);

        // 種別アイコン
        kindIcon.setImageResource( element.getIconResId() );
        // 種別
        kindName.setText(element.getKindNameResId());
        // 残寿命警告文
        comment.setText(element.getComment());
        // 残工数
        int percent = element.getRemainPercent();

        // The number is shown without a symbol; the percent sign is a separate text view.
        remainPercent.setText(String.valueOf(percent));
        // 残工数さがある場合のみ、ボタンを有効にする
        setButtonsEnabled(percent != 0);
        //ドーナツグラフ
        progressChart.setDispPercent(percent);
        progressChart.invalidate();
        // The adapter exists only when there are several items, so this size check matches the one
        // in showItems.
        if(items.size()>1){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Failure callback from either API; work is posted to the handler so the progress dialog and
     * error dialog are handled on the handler's thread.
     */
    @Override
    public void onError(final String command, final int errorCode, final String code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showError(command, errorCode, code);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onCreate <<");

        // When the base class is redirecting to the splash screen, nothing below runs, including
        // the first request.
        if (isRedirectingToSplash()) return;

        activity = this;

        setContentView(R.layout.activity_maintenance);
        progressChart = (MaintenancePieChart) findViewById(R.id.maintenance_progress_chart);
        deviceControl = AppModel.getInstance().getDeviceApi();
        handler = new Handler();

        Intent intent = getIntent();
        // After recreation the appliance comes from the "APPLIANCE" entry written in
        // onSaveInstanceState; otherwise it is looked up by the intent id and also stored as the
        // model's selected appliance.
        if (savedInstanceState != null) {
           appliance = savedInstanceState.getParcelable("APPLIANCE");

        } else {
            String appId = intent.getStringExtra("appliance_id");
            appliance = AppModel.getInstance().findApplianceById(appId);
            AppModel.getInstance().setSelectedAppliance(appliance);
        }

        // Later code reads appliance fields without a null check, so the lookup above has to find
        // the appliance.
        deviceProperty.deviceId = appliance.productCode;

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        kindName = (TextView) findViewById(R.id.maintenance_kind_name);
        kindIcon = (ImageView) findViewById(R.id.maintenance_kind_icon);
        remainPercent = (TextView) findViewById(R.id.maintenance_remain_percent);
        remainText = (TextView) findViewById(R.id.maintenance_remain_text);
        percentText = (TextView) findViewById(R.id.maintenance_percent_text);
        comment = (TextView) findViewById(R.id.maintenance_comment);
        listView = (ListView) findViewById(R.id.maintenance_list_item);
        listOverLayout = (LinearLayout) findViewById(R.id.maintenance_list_item_over);

        // Runs after appliance is set because it switches on appliance.countryCode.
        initSupportUrl();

        //Searchボタン押下処理
        LinearLayout search =(LinearLayout) findViewById(R.id.icon_search);
        // Opens the support page with an external view intent in a new task.
        search.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "Searchボタン押下");
                Uri uri = Uri.parse(supportUrl);
                if(uri != null){
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });

        //Resetボタン押下処理
        LinearLayout resetButton = findViewById(R.id.icon_reset);
        // Reset asks for confirmation first; only OK sends a command, and Cancel just closes the
        // dialog.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logDebug(getClass(), "reset onClick:");
                  //リセット確認ダイアログ
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The dialog cannot be dismissed by back or by tapping outside, so the user
                    // must pick OK or Cancel.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.confirm_dialog_reset_consume_title))
                            .setMessage(getString(R.string.ls_aircon_maintenance_reset_confirm))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //消耗部品リセット処理

                                    int maintenanceType = items.get(selectedIndex).getResetCode();
                                    // The reset code comes from the item selected when OK is
                                    // pressed; requestReset acts only on code 45.
                                    requestReset(maintenanceType);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
        });
        // Starts the chain: attachments, then a control command, result polling, the property
        // fetch and finally updateView.
        requestMaintenanceInfo();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen in the same way as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Restores the same "APPLIANCE" entry that onCreate already reads from the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        super.onRestoreInstanceState(savedInstanceState);
        appliance = (ApplianceInfo) savedInstanceState.getParcelable("APPLIANCE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);
        outState.putParcelable("APPLIANCE", appliance);
    }

    /**
     * Fetches the device property for the appliance; the reply comes back as
     * "control/deviceProperty", which hides the progress dialog and redraws.
     */
    public void requestNotifySetting(){
        if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "機器状態取得実行");

        showProgress(getString(R.string.progress_get_notify_setting));
         //データ要求コマンドを送る
        deviceControl.fetchDeviceProperty(appliance.serialNumber,
                AppModel.getInstance().getAppSecret(),
                appliance.groupCode,
                appliance.objectCode,
                true,
                this);
    }

    /**
     * コールバック担当するメソッド
     * @param command
     * @param json
     */
    @Override
    public void onSuccess(String command, JSONObject json) {
        // All reply kinds share one try block, so a parse error or a thrown no-data exception in
        // any branch ends in the catch and shows a general error.
        try {

            if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onComplete <<");

            // Attachments reply: rebuilds items from scratch, so running it twice does not add
            // duplicate entries.
            if(command.compareTo("attachments") == 0) { //メンテナンス情報取得
                // フィルタ種別を取得する
                if (items == null) {
                    items = new ArrayList<MaintenanceItem>();
                }
                items.clear();
                MaintenanceItem item = null;
                JSONArray attachmentList = json.getJSONArray("attachments");
                // A malformed entry is logged and skipped without dropping the others, and
                // parseAttachment returns null for kinds it does not handle, so those are skipped
                // too.
                for (int i = 0; i < attachmentList.length(); i++) {
                    try {
                        JSONObject obj = attachmentList.getJSONObject(i);
                        // フィルタ情報のパーサ
                        item = parseAttachment(obj);
                        if (item != null) {
                            items.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // メンテナンスメニューを表示
                showItems(items);
                //センサー値を取得
                sendDeviceCommand(new JSONArray());
            }else if(command.compareTo("control/deviceProperty") == 0){//センサー値取得

                // Property reply, the last step of both the initial load and a reset: progress is
                // hidden first, then usage is applied, then the view is redrawn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });

                // The reply's "deviceProperty" object is parsed into a fresh info object, and its
                // status map becomes propertyMap.
                DeviceApi.DeviceInfo info = deviceControl.createDeviceInfo();
                info.readJson(json.getJSONObject("deviceProperty"));

                // applyDeviceProperty may remove items, so it has to finish before updateView
                // reads items at selectedIndex.
                propertyMap = info.statuses;
                //センサー値処理(フィルター寿命)
                applyDeviceProperty(propertyMap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //メンテンナンスメニュー表示
                        updateView();
                    }
                });
            }else if (command.compareTo("control/deviceControl") == 0) {

                // Reply to the control command, which holds the command id to poll or an error
                // code.
                handleCommandDeviceControl(json);
            } else if (command.compareTo("control/controlResult") == 0) {

                // Reply to a result poll, which decides whether to poll again, fetch properties or
                // show an error.
                handleCommandResult(json);
            }else{
                if(DebugLog.warnEnabled) DebugLog.logError(getClass(), "Not support command:"+command);
            }

        } catch (Exception e) {
            // Every failure is reported as errorCode -1 with ERROR_GENERAL; showError picks the
            // message from that code and then leaves the screen.
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(command, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }

    /**
     * フィルタ残寿命算出
     * @param propertyMap
     */
    private void applyDeviceProperty(HashMap<String , DeviceApi.EchonetProperty> propertyMap) throws Exception{
        if(DebugLog.traceEnabled)DebugLog.logDebug(getClass(), "コマンド情報読み取り");

        // Both stay 0 when the "F9" property is absent, and that removes every filter item below.
        int filterLifeHour = 0;
        int totalOperationHour = 0;

        //マップからEchonetフレームを抜き出す
        DeviceApi.EchonetProperty filterCleanProp = propertyMap.get("F9");
        if (filterCleanProp != null) {

            String frameString = filterCleanProp.getCodeOrThrow();
            // The fields at positions 43 and 45 of the frame text are parsed as hexadecimal, so a
            // field "64" gives 100 and "0A" gives 10; non-hex text throws NumberFormatException.
            filterLifeHour = Integer.parseInt( OperationModeParser.readFieldAt(frameString, 43), 16);
            totalOperationHour = Integer.parseInt( OperationModeParser.readFieldAt(frameString, 45), 16);

            String msg = "フィルター寿命:"+filterLifeHour +" 累積使用時間:" + totalOperationHour;
            if(DebugLog.traceEnabled)DebugLog.logDebug(getClass(), msg);
        }

        // Walks by index so it can delete while it iterates; after a removal, i-- makes the next
        // pass look at the element that moved into this slot.
        for(int i = 0; i < items.size(); i++) {
            MaintenanceItem element = items.get(i);
            MaintenanceItem.MaintenanceType type = element.getType();
            switch(type){
                case FILTER:
                    // A filter life of 0 removes the filter item, so it does not appear in the
                    // menu; otherwise the item gets the hour values.
                    if (filterLifeHour == 0) {//センサー値取得に失敗した場合

                        //メンテナンス選択メニューとしてフィルターの項目表示されないように処理
                        items.remove(element);
                        i--;
                    } else {
                        element.setFilterUsage(filterLifeHour, totalOperationHour );
                    }
                    break;
                default:
                    break;
            }
        }
        // If removals leave no items, this throws; onSuccess catches it before updateView is
        // posted.
        if(items.size() <= 0){
            throw new Exception("メンテナンス機能に対応しているデータが存在しません。");
        }
    }

    /**
     * Handles the immediate reply to a control command: success starts result polling, and an
     * error shows a message that returns to appliance control.
     */
    private void handleCommandDeviceControl(final JSONObject json) throws JSONException {
        if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> commandCompleted <<");

                    // Only the first control item is read, matching the single control object
                    // sendDeviceCommand sends.
                    DeviceApi.ControlListResponse res = deviceControl.createControlListResponse();
                    DeviceApi.ControlListResponse.ControlItem resItem =
                            res.parseItems(json).get(0);

                    // An error code equal to the text "null" counts as accepted. The id is stored,
                    // the retry count is cleared, and the first poll is delayed 2000 ms.
                    if (resItem.errorCode.compareTo("null") == 0) {
                        commandId = resItem.id;
                        retryCount = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkCommandResult();
                            }
                        }, 2000);


                    } else {
                        final String text;
                        // The device timeout code gets the timeout message, and every other code
                        // gets the disconnected message.
                        if (resItem.errorCode.compareTo(ResultCodes.CODE_DEVICE_TIMEOUT) == 0) {
                            int messageCode = R.string.error_timeout;
                            text = getString(R.string.error_timeout);
                            if (DebugLog.warnEnabled)
                                DebugLog.logError(getClass(), getString(messageCode) + "  getErrorCode:" + resItem.errorCode);
                        } else {
                            int messageCode = R.string.error_disconnect_device;
                            text = getString(R.string.error_disconnect_device);
                            if (DebugLog.warnEnabled)
                                DebugLog.logError(getClass(), getString(messageCode) + "  getErrorCode:" + resItem.errorCode);
                        }
                        // Either way the progress dialog closes, and dismissing the message goes
                        // back to appliance control and finishes this screen.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                showMessage(text,
                                        new MessageListener() {
                                            @Override
                                            public void onResult(int resultCode) {
                                                returnToAppliance();
                                            }

                                        });
                            }
                        });
                    }
    }


    /**
     * Sends one control object for this appliance with controlParams as its status. An empty array
     * is sent after loading attachments, and requestFilterReset sends a built command.
     */
    protected void sendDeviceCommand(JSONArray controlParams){
        try {
            JSONArray controls = new JSONArray();

            JSONObject controlObj = new JSONObject();
            controlObj.put("deviceId", deviceProperty.deviceId);
            controlObj.put("echonetNode", appliance.groupCode);
            controlObj.put("echonetObject", appliance.objectCode);
            controlObj.put("status", controlParams);
            controls.put(controlObj);

            // The reply arrives in onSuccess as "control/deviceControl".
            deviceControl.controlDevice(appliance.serialNumber, AppModel.getInstance().getAppSecret(), AppModel.getInstance().getCurrentAccount().getAccountId(), controls, this);
        } catch (JSONException e) {
            // A JSON build failure is only logged, so no request is sent and no callback follows.
            e.printStackTrace();
            String text = AppModel.getInstance().getString(R.string.error_system);
            if(DebugLog.warnEnabled) DebugLog.logError(getClass(), text);
        }
    }

    /**
     * Starts a reset for the given code; progress stays visible until the command chain ends in
     * the property reply or an error.
     */
    private void requestReset(int maintenanceType) {

        if (DebugLog.traceEnabled)DebugLog.logDebug(getClass(), "requestReset: start");
        // Refuses to start while a progress dialog is showing, which keeps a second command from
        // overlapping a running one.
        if (isProgressShowing()) return ;
        dismissProgress();
        showProgress(getString(R.string.progress_command_device));

        // Only code 45, the filter reset, sends a command.
        switch (maintenanceType) {
            case 45: // フィルターリセット
                if (DebugLog.traceEnabled)DebugLog.logDebug(getClass(), "requestFilterReset: start");
                requestFilterReset();
                if (DebugLog.traceEnabled)DebugLog.logDebug(getClass(), "requestFilterReset: end");
            break;
        }
    }
    /**
     * Picks the support page by appliance country code; any code not listed keeps the initial
     * value of supportUrl.
     */
    public void initSupportUrl() {
        switch (appliance.countryCode) {
            case "ID" -> supportUrl = "https://id.support.example/ind/contactus";
            case "MY" -> supportUrl = "https://my.support.example/contact_us";
            case "PH" -> supportUrl = "https://ph.support.example/customer-service/contact-us/";
            case "TH" -> supportUrl = "https://th.support.example/contact_us";
            case "VN" -> supportUrl = "https://vn.support.example/vn/index.php/lien-he";
            case "BD" -> supportUrl = "https://bd.support.example/after-sales-support";
            default -> {
                // デフォルト値のまま
            }
        }
    }

    /**
     * Turns an error into a message dialog. An errorCode of -1 is mapped by code to a network,
     * timeout, re-login or system message, and any other errorCode gives the system message.
     */
    protected void showError(final String command, final int errorCode, final String code) {

        final String text;
        if (errorCode == -1) {
            if (code.equals(ResultCodes.ERROR_NETWORK)) {
                int messageCode = R.string.error_cloud;
                text = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(messageCode));
            } else if (code.equals(ResultCodes.ERROR_TIMEOUT)) {
                int messageCode = R.string.error_timeout;
                text = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(messageCode));
            } else if (code.equals(ResultCodes.ERROR_RELOGIN)) {
                text = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_relogin));
                // Sets the inherited flag that the dismiss handler below checks to send the user
                // to login instead of appliance control.
                isInitialized = true;
            } else {
                text = getString(R.string.error_system);
                if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_system));
            }
        } else {
            text = getString(R.string.error_system);
            if (DebugLog.warnEnabled) DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
        }

        showMessage(text, new MessageListener() {
            @Override
            public void onResult(int resultCode) {
                boolean isExit = false;
                boolean isFinish = true;
                // The flag is cleared before navigating so it does not carry into a later error.
                if (isInitialized) {
                    isInitialized = false;
                    ActivityNavigator.getInstance().toLoginFromNotification(getActivity(), false, 0, null, null, null, 0, null, null, null);
                } else {
                    // Every command except "control/deviceStatus" opens appliance control before
                    // finishing; both cases finish this screen.
                    if (command.compareTo("control/deviceStatus") != 0) {
                        ActivityNavigator.getInstance().toApplianceControl(activity, appliance, isExit, isFinish, false,null, null);
                    }
                    finish();
                }
            }
        });
    }
    /**
     * 結果判定の問い合わせ
     */
    private void checkCommandResult() {
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> checkCommandResultReq <<");

        // The result request takes an array of ids; only the current commandId is sent.
        String[] ids = new String[1];
        ids[0] = commandId;

        deviceControl.fetchControlResult(appliance.serialNumber, AppModel.getInstance().getAppSecret(), ids, this);
    }

    /**
     * 結果判定の返答
     * @param json
     */
    private void handleCommandResult(final JSONObject json) throws JSONException {
        // Decides the next step from the first entry of resultList. success and unmatch fetch
        // properties. wait and exec poll again each second up to 20 times. error, or a wait that
        // outlasts those polls, shows a message.
        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> commandResultCompleted <<");

                    final boolean retry;
                    final boolean success;
                    final String errorCode;

                    DeviceApi.ControlResult resInfo = deviceControl.createControlResult();
                    resInfo.readJson(json.getJSONArray("resultList").getJSONObject(0));

                    if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), resInfo.getStatus());
                    // unmatch is handled the same as success: polling stops and the property fetch
                    // that redraws the view is started.
                    if (resInfo.getStatus().compareTo("success") == 0 ||
                            resInfo.getStatus().compareTo("unmatch") == 0) {
                        retry = false;
                        success = true;
                        errorCode = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestNotifySetting();
                            }
                        });
                        retryCount = 0;
                    } else if (resInfo.getStatus().compareTo("wait") == 0 ||
                            resInfo.getStatus().compareTo("exec") == 0) {
                        // Counting from the first poll at 2000 ms, 20 more polls follow 1000 ms
                        // apart. When the 21st reply still says wait or exec, retryCount is 20,
                        // and polling stops with the reply's error code.
                        if (retryCount < 20) {
                            retry = true;
                            success = false;
                            errorCode = null;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkCommandResult();
                                }
                            }, 1000);
                            retryCount++;

                        } else {
                            retry = false;
                            success = false;
                            errorCode = resInfo.getErrorCode();
                            retryCount = 0;
                        }
                    } else if (resInfo.getStatus().compareTo("error") == 0) {
                        retry = false;
                        success = false;
                        errorCode = resInfo.getErrorCode();
                        retryCount = 0;
                    } else {
                        // Any other status marks retry, but no poll is scheduled, so nothing else
                        // happens for that reply.
                        retry = true;
                        success = false;
                        errorCode = null;
                    }


                    // success and retry already posted their follow-up above, so only the failure
                    // branch acts here.
                    if (success) {

                    } else if (retry) {

                    } else {
                        // The message is chosen from the result error code: the wait code, the
                        // timeout code, or any other code including null for the system message.
                        final String text;
                        if (errorCode != null && errorCode.compareTo(ResultCodes.CODE_RESULT_WAIT) == 0) {
                            int messageCode = R.string.error_wait;
                            text = getString(R.string.error_wait);
                            if (DebugLog.warnEnabled)
                                DebugLog.logError(getClass(), getString(messageCode) + "  getErrorCode:" + errorCode);
                        } else if (errorCode != null && errorCode.compareTo(ResultCodes.CODE_RESULT_TIMEOUT) == 0) {
                            int messageCode = R.string.error_timeout;
                            text = getString(R.string.error_timeout);
                            if (DebugLog.warnEnabled)
                                DebugLog.logError(getClass(), getString(messageCode) + "  getErrorCode:" + errorCode);
                        } else {
                            int messageCode = R.string.error_system;
                            text = getString(R.string.error_system);
                            if (DebugLog.warnEnabled)
                                DebugLog.logError(getClass(), getString(messageCode) + "  getErrorCode:" + errorCode);
                        }

                        // The view is redrawn from the current items before the message, and
                        // dismissing it returns to appliance control.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                updateView();
                                showMessage(text, new MessageListener() {

                                            @Override
                                            public void onResult(int resultCode) {
                                                returnToAppliance();
                                            }

                                        }
                                );
                            }
                        });
                    }

    }
    /**
     * Opens appliance control for the same appliance with the finish flag set, then closes this
     * screen.
     */
    private void returnToAppliance() {
        boolean isExit = false;
        boolean isFinish = true;
        ActivityNavigator.getInstance().toApplianceControl(activity, appliance, isExit, isFinish, false,null, null);
        finish();
    }

    /**
     * Shows progress and requests this appliance's attachments; the reply arrives in onSuccess as
     * "attachments".
     */
    public void requestMaintenanceInfo() {

        if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "メンテナンス情報取得");

        showProgress(getString(R.string.progress_get_notify_setting));;
        AppModel model = AppModel.getInstance();

        // The id sent is the one stored in preferences under the appliance product code, turned
        // into text with String.valueOf.
        String applianceId = String.valueOf(PreferenceStore.getApplianceId(this, appliance.productCode));
        model.getApplianceApi().fetchAttachments(model.getCurrentAccount().getAccountId(), applianceId, this);
    }

    /**
     * Builds an item from one attachment with its "name", "life_coefficient" and "type" keys. A
     * missing key or any type other than "cleaning" returns null, and the caller then skips it.
     */
    public MaintenanceItem parseAttachment(JSONObject element) {

        MaintenanceItem infoEntity = null;
        try {
            // フィルターNo
            String no = element.getString("name");
            // フィルタ係数
            double coefficient = element.getDouble("life_coefficient");
            // フィルタ種別
            String type = element.getString("type");
            // Only "cleaning" is handled, and it becomes a FILTER item, with the coefficient
            // narrowed from double to float.
            switch (type) {
                case "cleaning":
                    // フィルタ種別
                    infoEntity = new MaintenanceItem(MaintenanceItem.MaintenanceType.FILTER, no, (float) coefficient);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoEntity;
    }
    //フィルターリセット
    public void requestFilterReset() {
        // The appliance model name must be decimal digits, because it is passed to the builder as
        // an int.
        int applianceModelCode = Integer.parseInt(appliance.getModelName());
        try {
            // The command array from the builder is sent as the status of a control command, which
            // then follows the same poll and property path as the initial load.
            JSONArray controlParams = AirconCommandBuilder.buildEmptyCommand(deviceControl, applianceModelCode);
            sendDeviceCommand(controlParams);
        } catch (JSONException e) {
            e.printStackTrace();
            if(DebugLog.warnEnabled) DebugLog.logError(getClass(), AppModel.getInstance().getString(R.string.error_system));
        }
    }

}
