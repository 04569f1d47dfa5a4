/*
 * Shows the remaining life of an air cleaner's consumable parts as a list, a donut chart and a
 * usage comment, with buttons that open buy and exchange pages. onCreate resolves the appliance,
 * and loadNotifySetting then fetches the attachment list. onSuccess turns that list into sorted
 * items and sends an empty device-status control. The control response gives a command id, which
 * checkCommandResult polls until the device answers, and then requestDeviceStatus fetches
 * properties. Those properties yield base and used values, per-item percents and the comment.
 * Network callbacks share items, selectedIndex, airCleaner, checkCommandId and pollCount, and they
 * push all view work through the main-thread handler.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.devicestatus.AirStatusReport;
import jp.co.welrirel.hms.smartlink.devicestatus.BoxStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every API reply, whatever the request, arrives in onSuccess or onError. The command string
 * passed to them picks the branch that handles it, so one activity instance drives the whole
 * request chain.
 */
public class ConsumeActivity extends BaseDialogActivity implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback {

    /**
     * Set as the intent action by putApplianceExtras.
     */
    public static final String CONSUME_ACTION = AppModel.PACKAGE_NAME + ".CONSUME";

    /**
     * コマンド送信用
     */
    protected DeviceApi commandManager;
    /**
     * Resolved in onCreate from the intent's appliance id or from saved state. It must be non-null
     * after that, because onCreate reads productCode at once and every request later reads its
     * serialNumber, groupCode or objectCode.
     */
    protected ApplianceInfo appliance = null;
    /**
     * Only deviceId is used here. onCreate copies it from the appliance's productCode, and
     * sendDeviceStatus sends it as the request's deviceId.
     */
    protected DeviceApi.DeviceInfo propertyResponse = new DeviceApi.DeviceInfo();


    /**
     * device property response:ステータス詳細マップ
     */
    public HashMap<String, DeviceApi.EchonetProperty> propertyMap;

    /**
     * ハンドラ
     */
    private Handler handler = null;

    /**
     * 消耗品アイテムリスト
     */
    private ArrayList<ConsumeItem> items;
    /**
     * 消耗品アイテムアダプタ
     */
    private ArrayAdapter<ConsumeItem> adapter;

    /**
     * 消費アクティビティ
     */
    private ConsumeActivity consumeActivity;

    /**
     * 消耗品リストビュー
     */
    private ListView itemList;
    /**
     * 消耗品表示エリア
     */
    private RelativeLayout consumeStatusLayout;
    /**
     * 消耗品タイプ表示
     */
    private TextView typeNameView;
    /**
     * 消耗品グラフ
     */
    private PieChart consumeChart;
    /**
     * 消耗品グラフイメージ
     */
    private ImageView chartIconView;
    /**
     * 消耗品種類
     */
    private TextView kindNameView;
    /**
     * 消耗品値
     */
    private TextView chartValueView;
    /**
     * 空欄
     */
    private TextView spaceView;
    /**
     * コメント
     */
    private TextView commentView;

    /**
     * 購入ボタン
     */
    private LinearLayout buyLayout;
    /**
     * 交換ボタン
     */
    private LinearLayout exchangeLayout;
    /**
     * 消耗品の各ベース気化量・銀イオン放出量
     */

    private int dustBase;
    /**
     * Filled from airCleaner in the deviceProperty branch of onSuccess. A base of zero makes the
     * percent loop skip that item, so the item keeps its earlier percent (100 for a new item).
     */
    private int smellBase;
    private int humidBase;
    private int ionBase;
    private int pciBase;

    /**
     * 消耗品の各使用量
     */

    private int dustUsed;
    /**
     * Filled from the AirStatusReport of property F1. Each one is subtracted from the base of the
     * same name in the percent loop.
     */
    private int smellUsed;
    private int humidUsed;
    private int ionUsed;
    private int pciUsed;
    /**
     * Parsed from the appliance's raw data when attachments arrive. refreshConsumeView, the
     * adapter rows and the property branch all read its flags and values, so they depend on the
     * attachments reply having been handled first.
     */
    DeviceStatus airCleaner;

    /**
     * 稼働カウント
     */

    private int lifeCount;

    /**
     * フィルタ状態
     */
    private boolean isFilterLocked;
    /**
     * Together with isFilterLocked, taken from flags B and C of property 86. Either one being true
     * forces the PCI item to 0% whatever its base and used values are.
     */
    private boolean isFilterStopped;


    /**
     * Id returned by the control request. checkCommandResult sends it back on every poll, and
     * onDeviceControlResponse overwrites it for each new command.
     */
    private String checkCommandId = "";
    /**
     * コントロールリザルトのポーリング回数
     */
    private int pollCount = 0;

    /**
     * デフォルトアイテムリスト
     */
    private final ArrayList<ConsumeItem> defaultItems = new ArrayList<ConsumeItem>() {
        {
            // The double-brace initializer runs while the activity is constructed and builds an
            // anonymous ArrayList. The FAQ URL is looked up once and shared by all five
            // placeholders.
            String faqUrl = getDefaultFaqUrl();
            // Each placeholder gets coefficient 1.0 and the default percent of 100. These items
            // are used only when the attachments array can't be read.
            add(new ConsumeItem(ItemType.DUST, "不明", 1.0f, faqUrl));
            add(new ConsumeItem(ItemType.SMELL, "不明", 1.0f, faqUrl));
            add(new ConsumeItem(ItemType.HUMID, "不明", 1.0f, faqUrl));
            add(new ConsumeItem(ItemType.ION, "不明", 1.0f, faqUrl));
            add(new ConsumeItem(ItemType.PCI, "不明", 1.0f, faqUrl));
        }
    };

    /**
     * 取得したアイテムリスト
     */
    private ArrayList<ConsumeItem> attachmentItems = null;
    /**
     * 選択したインデックス
     */
    private int selectedIndex = 0;

    /**
     * Read from the "tab" extra only on a fresh start, so after a restore it stays 0. It becomes
     * selectedIndex once the list adapter is installed.
     */
    private int initialTab = 0;

    /**
     * sortOrder fixes the list order DUST, SMELL, HUMID, ION, PCI through ConsumeItemComparator.
     * The name and icon resources feed both the list rows and the detail area.
     */
    enum ItemType {
        DUST(0, R.string.airclean_expendables_dust,
                R.drawable.icon_expendables_filter, "08"),
        SMELL(1, R.string.airclean_expendables_smell,
                R.drawable.icon_expendables_filter, "04"),
        HUMID(2, R.string.airclean_expendables_humid,
                R.drawable.icon_expendables_humid, "02"),
        ION(3, R.string.airclean_expendables_ion,
                R.drawable.icon_expendables_ag, "01"),
        PCI(4, R.string.airclean_expendables_pci,
                R.drawable.icon_expendables_pci, "00");

        private final int nameResId;
        private final int iconResId;
        final String code;
        private final int sortOrder;

        ItemType(int sortOrder, int nameResId, int iconResId, String code) {
            this.nameResId = nameResId;
            this.sortOrder = sortOrder;
            this.iconResId = iconResId;
            this.code = code;
        }
    }

    /**
     * One consumable part: its type, the server's display name, a life coefficient, a remaining
     * percent and a FAQ URL. The percent starts at 100 and changes only through setPercent in the
     * property branch.
     */
    static class ConsumeItem {
        long id;
        private int nameResId;
        private String typeName;
        private ItemType type;
        /**
         * Multiplies the base inside the divisor of the percent formula. With base 1000, used 400
         * and coefficient 0.5, the result is 100*600/500 = 120, so a coefficient below 1 can give
         * more than 100%.
         */
        private float lifeCoefficient = 1.0f;
        private int percent = 100;
        private String faqUrl;

        private ConsumeItem(ItemType type, String typeName, float lifeCoefficient, String faqUrl) {
            this.nameResId = type.nameResId;
            this.typeName = typeName;
            this.type = type;
            this.lifeCoefficient = lifeCoefficient;
            this.faqUrl = faqUrl;
        }

        /**
         * Maps the JSON "type" string to an ItemType and keeps "name" as the display name. An
         * unknown type, or a missing or malformed field, leaves the result null after printing the
         * stack trace, and onSuccess drops null items.
         */
        private static ConsumeItem fromJson(JSONObject json) {
            ConsumeItem item = null;
            String faqUrl = ConsumeActivity.getDefaultFaqUrl();
            try {
                final String type = json.getString("name");
                double lifeCoefficient = json.getDouble("life_coefficient");

                switch (json.getString("type")) {
                    case "dustfilter": {
                        item = new ConsumeItem(ItemType.DUST, type, (float)lifeCoefficient, faqUrl);
                        break;
                    }
                    case "smellfilter": {
                        item = new ConsumeItem(ItemType.SMELL, type, (float)lifeCoefficient, faqUrl);
                        break;
                    }
                    case "humiditfilter": {
                        item = new ConsumeItem(ItemType.HUMID, type, (float)lifeCoefficient, faqUrl);
                        break;
                    }
                    case "ionunit": {

                        // Outside test mode the ion unit gets an empty FAQ URL, which hides its
                        // exchange button in refreshConsumeView.
                        if (AppUtils.isTestMode()){
                            item = new ConsumeItem(ItemType.ION, type, (float)lifeCoefficient, faqUrl);
                        }
                        else {
                            item = new ConsumeItem(ItemType.ION, type, (float)lifeCoefficient, "");
                        }

                        break;
                    }
                    case "pciunit": {
                        item = new ConsumeItem(ItemType.PCI, type, (float)lifeCoefficient, faqUrl);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

        public String getFaqUrl() { return faqUrl; }

        public long getId() { return id; }

        public int getNameResId() {
            return nameResId;
        }

        public int getPercent() {
            return percent;
        }

        public String getTypeName() {
            return typeName;
        }

        public ItemType getConsumeType() {
            return type;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        /**
         * Compares only by sortOrder. Collections.sort is stable, so two items of the same type
         * keep the order the server sent them in.
         */
        public static class ConsumeItemComparator implements Comparator<ConsumeItem> {

            @Override
            public int compare(ConsumeItem i1, ConsumeItem i2) {
                return Integer.compare(i1.type.sortOrder, i2.type.sortOrder);
            }
        }
    }

    /**
     * refreshConsumeView turns these labels off when the percent is 0.
     */
    private void setConsumeViewsEnabled(boolean enabled) {
        findViewById(R.id.text_remain).setEnabled(enabled);
        findViewById(R.id.chart_val).setEnabled(enabled);
        findViewById(R.id.text_percentage).setEnabled(enabled);
    }

    /**
     * Draws the item at selectedIndex into the detail area. items must already be set by the
     * attachments reply and selectedIndex must be a valid position; an empty list leaves the
     * detail area as it was.
     */
    private void refreshConsumeView() {
        if (items.isEmpty()) {
            return;
        }

        ConsumeItem item = items.get(selectedIndex);
        typeNameView.setText(item.getTypeName());
        chartIconView.setImageResource(item.getConsumeType().iconResId);
        kindNameView.setText(item.getNameResId());

        // space:コンポーネント間の隙間用。種類名が2行以上なら非表示
        if (kindNameView.getLineCount() > 1) {
            spaceView.setVisibility(View.GONE);
        } else {
            spaceView.setVisibility(View.VISIBLE);
        }

        boolean isDustSmell = false;
        if (airCleaner.isFlagT() && (item.getNameResId() == ItemType.DUST.nameResId)) {
            isDustSmell = true;
        }

        // The same percent drives the label, the enabled state of the labels and both chart slices
        // below.
        int percent = item.getPercent();
        chartValueView.setText(String.valueOf(percent));
        setConsumeViewsEnabled(percent != 0);

        // The exchange button is hidden only when the item has no FAQ URL, which happens for the
        // ion unit outside test mode.
        if (TextUtils.isEmpty(item.getFaqUrl())) {
            exchangeLayout.setVisibility(View.INVISIBLE);
        } else {
            exchangeLayout.setVisibility(View.VISIBLE);
        }

        // The buy button's visibility is changed only in test mode. There it is shown only when
        // the normalized name is non-empty, the same check the buy click makes before building its
        // URL.
        if (AppUtils.isTestMode()){

            String u = normalizeModelName(items.get(selectedIndex).getTypeName());
            if (TextUtils.isEmpty(u)) {
                buyLayout.setVisibility(View.INVISIBLE);
            } else {
                buyLayout.setVisibility(View.VISIBLE);
            }
        }

        // chart
        consumeChart.setUsePercentValues(false);
        // The hole radius of 87.5 leaves a thin ring. A rotation of 270 starts the first slice at
        // the top, and turning off touch and rotation makes the chart display-only.
        consumeChart.setDrawHoleEnabled(true);
        consumeChart.getDescription().setText("");
        consumeChart.setHoleRadius(87.5f);
        consumeChart.setHoleColor(Color.TRANSPARENT);
        consumeChart.setRotationAngle(270);
        consumeChart.setRotationEnabled(false);
        consumeChart.getLegend().setEnabled(false);
        consumeChart.setTransparentCircleRadius(0f);
        consumeChart.setSelected(false);
        consumeChart.setTouchEnabled(false);
        consumeChart.setPadding(0, 0, 0, 0);
        // Two slices split the ring. For 35%, the slices are 35 and 65: the first gets the warning
        // color, because 10 < 35 <= 50, and the second is gray.
        List<PieEntry> consumeValues = Arrays.asList(
                new PieEntry(percent, 0),
                new PieEntry(100 - percent, 1));

        PieDataSet dataSet = new PieDataSet(consumeValues, "");
        List<Integer> colors = Arrays.asList(
                getPercentColor(percent),
                ContextCompat.getColor(ConsumeActivity.this, R.color.color_common_gray));
        dataSet.setColors(colors);
        dataSet.setDrawValues(true);

        PieData data = new PieData(dataSet);
        // Setting this on the PieData turns value labels off for every data set it holds, which
        // overrides the data set's own true setting above.
        data.setDrawValues(false);
        consumeChart.setData(data);

        // アニメーション表示
        consumeChart.animateY(500, Easing.EasingOption.EaseOutCirc);
        // The animation is started before the chart is made visible and redrawn, so each selection
        // replays the sweep.
        consumeChart.setVisibility(View.VISIBLE);
        consumeChart.notifyDataSetChanged();
        consumeChart.invalidate();

        consumeStatusLayout.setVisibility(View.VISIBLE);

        // Redraws the list rows so the selected-row overlay and the reset button follow the new
        // selectedIndex.
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the appliance key and tab index travel in the intent. onCreate looks the appliance up
     * again through findApplianceById with that key.
     */
    public static Intent putApplianceExtras(Intent intent, ApplianceInfo appliance, int tab) {
        intent.setAction(CONSUME_ACTION);
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("tab", tab);
        return intent;
    }


    /**
     * コントロールリザルト取得APIコール
     * <p>
     * このメソッドは指定されたコマンドのコントロールリザルトを取得します
     * </p>
     */
    private void checkCommandResult() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> checkCommandResultReq <<");
        }
        // The poll always asks about exactly one command, the one saved in checkCommandId.
        String commandIdList[] = {checkCommandId};
        commandManager.fetchControlResult(appliance.serialNumber, AppModel.getInstance().getAppSecret(), commandIdList, this);
    }

    /**
     * デバイスコントロールAPIコールバック
     * <p>
     * デバイスコントロールの応答を解析する
     * </p>
     */
    private void onDeviceControlResponse(JSONObject jsonResponse) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> commandCompleted <<");
        }
        // Only the first parsed control item is examined.
        DeviceApi.ControlListResponse response = commandManager.createControlListResponse();

        final DeviceApi.ControlListResponse.ControlItem item =
                response.parseItems(jsonResponse).get(0);

        String message;
        // An error code equal to the text "null" means the command was accepted. The poll counter
        // is reset and the first result check runs 2 seconds later.
        if (item.errorCode.compareTo("null") == 0) {
            checkCommandId = item.id;

            pollCount = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkCommandResult();
                }
            }, 2000);
        } else {
            // A device timeout code gets the timeout message, and any other code is reported as a
            // disconnected device.
            if (item.errorCode.compareTo(ResultCodes.CODE_DEVICE_TIMEOUT) == 0) {
                message = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_timeout) + "  getErrorCode:" + item.errorCode);
                }
            } else {
                message = getString(R.string.error_disconnect_device);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_disconnect_device) + "  getErrorCode:" + item.errorCode);
                }
            }

            final String messageToDisplay = message;

            // Posted to the handler created in onCreate, so dismissing the progress dialog and
            // showing the message happen on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showMessage(messageToDisplay, new MessageListener() {
                        @Override
                        public void onResult(int button) {
                            onErrorDismissed();
                        }
                    });
                }
            });
        }
    }

    /**
     * コントロールリザルトAPIコールバック
     * <p>
     * このメソッドはGetコントロールリザルトで取得したレスポンスの中身の判定を行う
     * </p>
     */
    private void onControlResultResponse(JSONObject jsonResponse) throws JSONException {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> commandResultCompleted <<");
        }
        DeviceApi.ControlResult result = commandManager.createControlResult();

        // 先頭の結果のみ判定する
        JSONArray resultList = jsonResponse.getJSONArray("resultList");
        // Only the first entry of resultList decides the outcome.
        result.readJson(resultList.getJSONObject(0));

        // 取得した情報を元に画面表示を行う
        String errorCodeToDisplay = null;

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), result.getStatus());
        }

        boolean showError = false;
        // success or unmatch leads to fetching properties. wait or exec repolls every second. Once
        // pollCount reaches 20, meaning 20 repolls after the first check, the next wait or exec
        // reply is shown as an error, just as error is. Each outcome resets the counter.
        if ((result.getStatus().compareTo("success") == 0)
                || (result.getStatus().compareTo("unmatch") == 0)) {
            // デバイスプロパティを取得
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // requestDeviceStatus shows its own progress dialog and sends the property
                    // request whose reply fills the percents.
                    requestDeviceStatus();
                }
            });

            pollCount = 0;
        } else if (result.getStatus().compareTo("wait") == 0
                || result.getStatus().compareTo("exec") == 0) {
            // repeat check
            if (pollCount < 20) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkCommandResult();
                    }
                }, 1000);
                pollCount++;
            } else {
                errorCodeToDisplay = result.getErrorCode();
                showError = true;
                pollCount = 0;
            }
        } else if (result.getStatus().compareTo("error") == 0) {
            errorCodeToDisplay = result.getErrorCode();
            showError = true;
            pollCount = 0;
        }

        if (showError) {
            String message;
            // The wait and timeout result codes get their own messages. Any other code, including
            // a null one, gets the system error message.
            if (errorCodeToDisplay != null && errorCodeToDisplay.compareTo(ResultCodes.CODE_RESULT_WAIT) == 0) {
                message = getString(R.string.error_wait);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_wait) + "  getErrorCode:" + errorCodeToDisplay);
                }
            } else if (errorCodeToDisplay != null && errorCodeToDisplay.compareTo(ResultCodes.CODE_RESULT_TIMEOUT) == 0) {
                message = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_timeout) + "  getErrorCode:" + errorCodeToDisplay);
                }
            } else {
                message = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCodeToDisplay);
                }
            }

            final String messageToDisplay = message;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // The detail area is redrawn with the current percents before the error dialog
                    // opens.
                    refreshConsumeView();
                    showMessage(messageToDisplay, new MessageListener() {
                        @Override
                        public void onResult(int button) {
                            onErrorDismissed();
                        }
                    });
                }
            });
        }
    }

    /**
     * Above 50 is blue, 11 to 50 is the warning color, and 10 or less, including 0 and negative
     * values, is the error color. For example, 51 gives blue, 50 gives warning and 10 gives error.
     */
    private int getPercentColor(int percent) {
        int statusColor;
        if (percent > 50) {
            statusColor = R.color.color_common_blue;
        } else if (10 < percent && percent <= 50) {
            statusColor = R.color.color_common_warning;
        } else {
            statusColor = R.color.color_common_error;
        }
        return ContextCompat.getColor(ConsumeActivity.this, statusColor);
    }

    /**
     * Checks the build flags in this order: test mode, then the NA region, then a global build,
     * then the default. The exchange click adds model-specific parts to the result: it fills the
     * NA URL's %s and appends a query in the default case.
     */
    private static String getDefaultFaqUrl() {
        if (AppUtils.isTestMode()) {
            return "https://tw.vendor.example/faq/filter-exchange/";
        } else if (AppUtils.isNaRegion()) {
            return "https://us.vendor.example/Support/ProductDetail.aspx?model=%sW";
        } else if (AppUtils.isGlobalBuild()) {
            return "http://global.vendor.example/smartapp/air/support/airpurifiersupply";
        } else {
            return "https://jp.vendor.example/support/sp/air_purifier/mt_doc/index.html";
        }
    }

    /**
     * Lower-cases the name and removes full-width and ASCII spaces. It then cuts at the first "&"
     * unless that "&" is the first character, so "Filter X&Y" becomes "filterx". A null or empty
     * name gives "".
     */
    private String normalizeModelName(String modelName) {
        if (TextUtils.isEmpty(modelName)) {
            return "";
        }

        String u = modelName.toLowerCase();

        u = u.replaceAll("　", "");
        u = u.replaceAll(" ", "");
        int i = u.indexOf("&");
        if (i > 0) {
            u  = u.substring(0, i);
        }
        return u;
    }

    /**
     * Shared hook that every control-related error dialog calls when it closes.
     */
    private void onErrorDismissed() {
    }

    /**
     * 機器ステータス送信
     *
     * @param echonetProperties ステータス情報
     */
    protected void sendDeviceStatus(JSONArray echonetProperties) {
        try {
            // Wraps the given properties in a one-element request list with the device id and
            // ECHONET node and object codes. The attachments branch sends an empty array here to
            // start the control, poll and property chain. A JSONException is only logged.
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("deviceId", propertyResponse.deviceId);
            jsonRequest.put("echonetNode", appliance.groupCode);
            jsonRequest.put("echonetObject", appliance.objectCode);
            jsonRequest.put("status", echonetProperties);

            JSONArray jsonRequestList = new JSONArray();
            jsonRequestList.put(jsonRequest);
            commandManager.controlDevice(appliance.serialNumber, AppModel.getInstance().getAppSecret(), AppModel.getInstance().getCurrentAccount().getAccessToken(), jsonRequestList, this);

        } catch (JSONException e) {
            e.printStackTrace();
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), AppModel.getInstance().getString(R.string.error_system));
            }
        }
    }


    /**
     * A statusCode of -1 marks a client-side failure, and its errorCode picks the message. Any
     * other status shows the system error together with the status code. The relogin case sets
     * isInitialized, so closing the dialog clears the flag and goes to the appliance list.
     */
    protected void handleCommandError(final String command, int statusCode, String errorCode) {
        String message = "";
        if (statusCode == -1) {
            if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
                message = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_cloud));
                }
            } else if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                message = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_timeout));
                }
            } else if (errorCode.equals(ResultCodes.ERROR_RELOGIN)) {
                message = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_relogin));
                }
                isInitialized = true;
            } else {
                message = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_system));
                }
            }
        } else {
            message = getString(R.string.error_system);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + statusCode);
            }
        }
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(int button) {
                if (isInitialized) {
                    isInitialized = false;
                    ActivityNavigator navigator = ActivityNavigator.getInstance();
                    asBaseDialogActivity();
                    navigator.toApplianceListMode(ConsumeActivity.this);
                } else {
                    // Besides the relogin route, closing the dialog finishes the activity only
                    // when the failed command is "control/deviceStatus".
                    if (command.compareTo("control/deviceStatus") != 0) {
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Error callbacks are posted to the main-thread handler so that progress and dialogs are
     * touched only on the UI thread.
     */
    @Override
    public void onError(final String command, final int statusCode, final String errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                handleCommandError(command, statusCode, errorCode);
            }
        });
    }

    /**
     * Picks a branch from the command string. A JSONException in any branch ends in
     * handleCommandError with status -1 and ERROR_GENERAL, after the progress dialog is dismissed.
     */
    @Override
    public void onSuccess(final String command, JSONObject jsonResponse) {
        try {

            // attachments:attachments
            if (command.compareTo("attachments") == 0) {
                // The list is reused and cleared, so a reload does not add duplicates to the
                // previous result.
                if (attachmentItems == null) {
                    attachmentItems = new ArrayList<ConsumeItem>();
                }
                attachmentItems.clear();

                try {
                    JSONArray jsonList = jsonResponse.getJSONArray("attachments");


                    // The device status is parsed from the appliance's raw data before the loop,
                    // so the flag checks below and later screens see the current flags.
                    airCleaner = DeviceStatus.parse(appliance.getRawData());
                    for (int i = 0; i < jsonList.length(); i++) {
                        ConsumeItem item = null;
                            try {
                                item = ConsumeItem.fromJson(jsonList.getJSONObject(i));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        airCleaner = DeviceStatus.parse(appliance.getRawData());

                        // Humid filters and ion units are kept only when isFlagN is true. Every
                        // other parsed type is always kept. For example, an "ionunit" entry with
                        // isFlagN false is dropped, while a "dustfilter" entry stays.
                        if (jsonList.getJSONObject(i).getString("type") != null) {
                            boolean humidItFilter = jsonList.getJSONObject(i).getString("type").equals("humiditfilter");
                            boolean smellFilter = jsonList.getJSONObject(i).getString("type").equals("smellfilter");
                            boolean ionUnit = jsonList.getJSONObject(i).getString("type").equals("ionunit");

                            if (((airCleaner.isFlagN() || (!humidItFilter && !ionUnit)) && item != null)) {
                                attachmentItems.add(item);
                            }
                        }
                        else {
                            if (item != null) {
                                attachmentItems.add(item);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    attachmentItems = defaultItems;
                }
                // Sorting by type order and then copying gives items its own list, separate from
                // attachmentItems.
                Collections.sort(attachmentItems, new ConsumeItem.ConsumeItemComparator());
                items = new ArrayList<ConsumeItem>(attachmentItems);

                // リストビュークリックリスナー登録
                itemList.setClickable(true);
                // A tap stores the row position as selectedIndex and redraws the detail area.
                // Positions line up with items because the adapter wraps that same list.
                itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        if (DebugLog.traceEnabled) {
                            int viewId = view.getId();
                            DebugLog.logDebug(getClass(), String.format("onItemClick:" + viewId));
                        }

                        selectedIndex = position;
                        refreshConsumeView();
                    }
                });

                // リストビュー表示
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The adapter is built from items, selection starts at initialTab, and the
                        // empty status request starts the control chain. The loading dialog opened
                        // by loadNotifySetting stays open until the property reply or an error
                        // closes it.
                        adapter = new ConsumeItemAdapter(items, consumeActivity);
                        itemList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // 画面表示
                        selectedIndex = initialTab;
                        // This only scrolls the list. The detail area is first drawn after the
                        // property reply.
                        itemList.setSelection(selectedIndex);
                        JSONArray echonetProperties = new JSONArray();
                        sendDeviceStatus(echonetProperties);
                    }
                });
            }

            // control/deviceProperty:デバイスプロパティ
            else if (command.compareTo("control/deviceProperty") == 0) {
                // The progress dialog is dismissed before parsing, so the early returns below
                // still leave the screen usable, with the old percents.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });

                DeviceApi.DeviceInfo response = commandManager.createDeviceInfo();
                response.readJson(jsonResponse.getJSONObject("deviceProperty"));
                propertyMap = response.statuses;
                // Property 86 holds the box flags and F1 holds the status report. If either one is
                // missing, the branch stops without recomputing anything.
                DeviceApi.EchonetProperty echonetProperty = propertyMap.get("86");
                if (echonetProperty == null) {
                    return;
                }
                BoxStatus boxStatus = BoxStatus.fromResponse(echonetProperty);
                boxStatus.isFlagA();
                isFilterLocked = boxStatus.isFlagB();
                isFilterStopped = boxStatus.isFlagC();


                // 各消耗品のベース値を取得
                dustBase = airCleaner.getValueI();

                // When isFlagT is true, the smell item uses the same base value as dust, and its
                // used value below also matches dust, so the two items show the same percent when
                // their coefficients match.
                smellBase =(airCleaner.isFlagT()) ? airCleaner.getValueI() : airCleaner.getValueJ();

                humidBase = airCleaner.getValueK();
                ionBase =  airCleaner.getValueL();
                pciBase = airCleaner.getValueM();





                echonetProperty = propertyMap.get("F1");
                if (echonetProperty == null) {
                    return;
                }
                AirStatusReport airStatusReport = AirStatusReport.fromResponse(echonetProperty);

                // 各消耗品の使用量を取得
                dustUsed = airStatusReport.getPm25Value();

                smellUsed = (airCleaner.isFlagT()) ? airStatusReport.getPm25Value() : airStatusReport.getPm10Value();

                humidUsed = airStatusReport.getCo2Value();
                ionUsed = airStatusReport.getHumidityValue();

                // The running count is used only by the comment that is built after the percent
                // loop.
                lifeCount = airStatusReport.getRunningHours();

                int formaldehydeUsed = airStatusReport.getFormaldehydeValue();
                int odorUsed = airStatusReport.getOdorValue();

                // With isFlagU, the larger of the two readings counts as used; for example, 300
                // and 450 give 450.
                if(airCleaner.isFlagU()) {
                    // HCHO or 臭い
                    pciUsed = (formaldehydeUsed < odorUsed) ?  odorUsed : formaldehydeUsed;
                }
                else {
                    // HCHO
                    pciUsed = formaldehydeUsed;
                }


                // 気化量・銀イオン放出量から使用率を計算
                for (int i = 0; i < items.size(); i++) {
                    // Each item gets 100 * max(base - used, 0) / (int)(base * coefficient), using
                    // integer division. For example, base 8760, used 2190 and coefficient 1.0 give
                    // 657000 / 8760 = 75. A zero base makes the loop continue, so setPercent is
                    // skipped for that item.
                    ConsumeItem consumeItem = items.get(i);
                    int percent = 0;
                    float lifeCoefficient = consumeItem.lifeCoefficient;

                    switch (consumeItem.type) {
                        case DUST:
                            if (dustBase != 0) {
                                int time = dustBase - dustUsed;
                                if (time < 0) {
                                    time = 0;
                                }
                                percent = 100 * time / (int) (dustBase * lifeCoefficient);
                            } else {
                                continue;
                            }
                            break;
                        case SMELL:
                            if (smellBase != 0) {
                                int time = smellBase - smellUsed;
                                if (time < 0) {
                                    time = 0;
                                }
                                percent = 100 * time / (int) (smellBase * lifeCoefficient);
                            } else {
                                continue;
                            }
                            break;
                        case HUMID:
                            if (humidBase != 0) {
                                int time = humidBase - humidUsed;
                                if (time < 0) {
                                    time = 0;
                                }
                                percent = 100 * time / (int) (humidBase * lifeCoefficient);
                            } else {
                                continue;
                            }
                            break;
                        case ION:
                            if (ionBase != 0) {
                                int time = ionBase - ionUsed;
                                if (time < 0) {
                                    time = 0;
                                }
                                percent = 100 * time / (int) (ionBase * lifeCoefficient);
                            } else {
                                continue;
                            }
                            break;
                        case PCI: {
                            if (pciBase != 0) {
                                int time = pciBase - pciUsed;
                                if (time < 0) {
                                    time = 0;
                                }
                                // フィルタ交換ロック or フィルタ停止中の時は 0%
                                if(isFilterLocked || isFilterStopped) {
                                    percent = 0;
                                }
                                else {
                                    percent = 100 * time / (int) (pciBase * lifeCoefficient);
                                }
                            }
                            else{
                                continue; // division by zero
                            }
                        }
                        break;
                    }
                    // Writes the percent into the shared item object, which the adapter and the
                    // detail area read later.
                    consumeItem.setPercent(percent);
                }

                // ****************************
                // ここからコメント作成

                int setTime = 999;
                // setTime starts at 999, a value above the 100 limit, so it adds nothing to the
                // comment unless a remainder recomputes it.
                int setCount;
                int remainder;

                if (lifeCount != 0) {
                    // 稼働カウントを1240000単位の回数と端数に分ける
                    setCount = lifeCount / 1240000;
                    remainder = lifeCount % 1240000;
                } else {
                    remainder = 0;
                    setCount = 0;
                }

                // calcTime is 1.24E06 divided by the remainder. Above 10, it is rounded up to the
                // next multiple of 10: a remainder of 100000 gives 12.4, then 13, then 20. A
                // remainder of 400000 gives 3.1, which rounds up to 4. A remainder of 1000 gives
                // 1240, which is over 100, so this part is left out.
                if (remainder != 0) {
                    double calcTime = 1.24E06 / remainder;
                    if (calcTime > 10) {
                        // 10を超える場合は10単位に切り上げ
                        calcTime = (int) Math.ceil(calcTime);
                        setTime = (int) Math.ceil(calcTime * 0.1) * 10;
                    } else {
                        setTime = (int) Math.ceil(calcTime);
                    }
                }


                // setCount 0 with setTime in 2..100 uses comment2. A positive setCount uses
                // comment1 alone, or comment3 when setTime also falls in range. For example,
                // lifeCount 2580000 splits into 2 and 100000, which gives setTime 20 and
                // comment3(2, 20). A lifeCount of 0 gives an empty comment.
                final String comment;
                if (setCount == 0) {
                    if (setTime > 100 || setTime < 2) {
                        comment = "";
                    } else {
                        comment = getString(R.string.consume_air_clean_comment2, setTime);
                    }
                } else {
                    if (setTime > 100 || setTime < 2) {
                        comment = getString(R.string.consume_air_clean_comment1, setCount);
                    } else {
                        comment = getString(R.string.consume_air_clean_comment3, setCount, setTime);
                    }
                }


                // The comment text and the redraw are posted together, so the view shows the
                // percents that were just set.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 空気清浄機の状態によってコメントを変える
                        commentView.setText(comment);
                        refreshConsumeView();
                    }
                });
            }

            // control/deviceControl:デバイスコントロール
            else if (command.compareTo("control/deviceControl") == 0) {
                // Reply to a control request; it starts the result polling.
                onDeviceControlResponse(jsonResponse);
            }

            // control/controlResult:コントロールリザルト
            else if (command.compareTo("control/controlResult") == 0) {
                // Reply to one poll; it decides whether to repoll, fetch properties or show an
                // error.
                onControlResultResponse(jsonResponse);
            }

            else {
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), "Not support command:" + command);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    handleCommandError(command, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }

    @Override
    public void onBackPressed() { super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }

        // リダイレクト
        if (isRedirectingToSplash()) {
            // Returning here skips all view setup and requests, so every view field stays null.
            return;
        }

        // Self reference used as the context for the adapter and the navigator inside the inner
        // listeners.
        consumeActivity = this;

        setContentView(R.layout.activity_consume);

        // Created on the main thread in onCreate, so every runnable posted to it runs on the UI
        // thread, whatever thread the API callback arrived on.
        handler = new Handler();

        commandManager = AppModel.getInstance().getDeviceApi();

        Intent intent = getIntent();

        // On a restore, the appliance comes from the saved parcel and initialTab keeps its
        // default. Only a fresh start records the appliance as selected in the app model.
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
        } else {
            String id = intent.getStringExtra("appliance_id");
            appliance = AppModel.getInstance().findApplianceById(id);
            AppModel.getInstance().setSelectedAppliance(appliance);
            initialTab = intent.getIntExtra("tab", 0);
        }
        // Control requests identify the device by this product code.
        propertyResponse.deviceId = appliance.productCode;

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        typeNameView = ((TextView) findViewById(R.id.type_name));

        consumeStatusLayout = ((RelativeLayout) findViewById(R.id.consume_status));
        consumeChart = ((PieChart) findViewById(R.id.consume_chart));
        chartIconView = ((ImageView) findViewById(R.id.chart_icon));
        kindNameView = ((TextView) findViewById(R.id.kind_name));
        chartValueView = ((TextView) findViewById(R.id.chart_val));
        commentView = ((TextView) findViewById(R.id.consume_comment));
        spaceView = ((TextView) findViewById(R.id.space));

        // The comment text is still computed in global builds but is never visible there.
        if (AppUtils.isGlobalBuild()) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setVisibility(View.VISIBLE);
        }

        // In test mode, the buy button opens a browser on a URL built from the normalized item
        // name and does nothing when that name is empty. Otherwise it hands the navigator the
        // sharp string resource, a space and the item's display name.
        buyLayout = (LinearLayout) findViewById(R.id.icon_buy);
        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (items == null || items.isEmpty()) {
                    return;
                }

                if (AppUtils.isTestMode()){
                    String u = normalizeModelName(items.get(selectedIndex).getTypeName());
                    if (!TextUtils.isEmpty(u)) {
                        u = "https://tw.vendor.example/products/filter/" + u;
                        Uri uri = Uri.parse(u);
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
                else {
                    String name = getString(R.string.sharp) + " " + items.get(selectedIndex).getTypeName();
                    ActivityNavigator.getInstance().toConsumeBuy(consumeActivity, name);
                }

            }
        });

        // The exchange button adds model-specific parts to the FAQ URL depending on the build. In
        // test mode it appends a path for the listed model codes and leaves other codes unchanged.
        // The NA region fills the format placeholder, a global build uses the URL as it is, and
        // the default appends a searchid query. An empty URL does nothing.
        exchangeLayout = (LinearLayout) findViewById(R.id.icon_exchange);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items == null || items.isEmpty()) {
                    return;
                }

                String url = items.get(selectedIndex).getFaqUrl();
                if (!TextUtils.isEmpty(url)) {
                    if (AppUtils.isTestMode()) {
                        switch (appliance.modelCode) {
                            case "KCJH71T":
                            case "KCJH61T":
                            case "KCJH51T":
                                url += "kc-jh71t-w";
                                break;

                            case "KIJ101T":
                                url += "ki-j101t-w";
                                break;
                        }
                    } else if (AppUtils.isNaRegion()) {
                        url = String.format(url, appliance.modelCode);
                    } else if (AppUtils.isGlobalBuild()) {
                        // no additional part needed
                    } else {
                        url = url + "?searchid=" + appliance.modelCode;
                    }
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (DebugLog.traceEnabled) {
                            DebugLog.logDebug(ConsumeActivity.this.getClass(), "exchange url: " + url);
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        // The list has no adapter until the attachments reply arrives.
        itemList = (ListView) findViewById(R.id.consume_list);


        // Starts the request chain: first attachments, then the control command, polling, and
        // finally device properties.
        loadNotifySetting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_cleaner_consume, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // Reload runs the whole chain again, starting from the attachment list.
            case R.id.menu_reload_appliance:
                loadNotifySetting();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // リダイレクト
        if (isRedirectingToSplash()) {
            return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Overwrites the appliance with the saved copy, which onCreate has already done from the
        // same bundle.
        appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        // The parcel saved here is read back in both onCreate and onRestoreInstanceState.
        outState.putParcelable("APPLIANCE", appliance);
    }

    /**
     * Reads the same list object that was handed in, so percent changes on items appear in the
     * rows after notifyDataSetChanged.
     */
    public class ConsumeItemAdapter extends ArrayAdapter<ConsumeItem> {

        ArrayList<ConsumeItem> items;
        Context context;
        final ConsumeActivity activity = ConsumeActivity.this;

        public ConsumeItemAdapter(ArrayList<ConsumeItem> items, Context context) {
            super(context, R.layout.consume_list_item, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public ConsumeItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        /**
         * Reuses convertView when one is given and sets every field for each row, so a recycled
         * row carries no stale data. The reset button is hidden for PCI items or when isFlagS is
         * true. Rows other than the selected one show the overlay and get a reset button that
         * can't be clicked.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            DebugLog.logDebug(ConsumeItemAdapter.class, String.format("getView:" + position));

            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.consume_list_item, parent, false);
            }
            View view = convertView;

            ImageView consumeIcon = ((ImageView) view.findViewById(R.id.consume_item_icon));
            int kindName = items.get(position).getNameResId();
            String typeName = items.get(position).getTypeName();
            int statusPercent = items.get(position).getPercent();
            ItemType itemType = items.get(position).getConsumeType();
            consumeIcon.setImageResource(itemType.iconResId);

            ((TextView) (view.findViewById(R.id.consume_item_kind))).setText(kindName);
            ((TextView) (view.findViewById(R.id.consume_item_type_name))).setText(typeName);

            ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.consume_item_progress));
            progressBar.setMax(100);
            progressBar.setProgress(statusPercent);
            // Uses the same thresholds as the chart, so the list bar and the ring always share a
            // color.
            int color = getPercentColor(statusPercent);
            progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            ImageView buttonReset = ((ImageView) view.findViewById(R.id.consume_item_reset));
            buttonReset.setVisibility(View.VISIBLE);

            if ((itemType ==  ItemType.PCI) || airCleaner.isFlagS()) {
                buttonReset.setVisibility(View.INVISIBLE);
            }

            if (position != selectedIndex) {
                view.findViewById(R.id.consume_item_selected).setVisibility(View.VISIBLE);
                buttonReset.setClickable(false);
            } else {
                view.findViewById(R.id.consume_item_selected).setVisibility(View.GONE);
                buttonReset.setClickable(true);

                Activity activity;
                int messageResId;

                // NA-region devices with isFlagT get the combined dust-and-smell confirmation
                // text. All other devices get the general one.
                if (AppUtils.isNaRegion() && airCleaner.isFlagT()) {
                    activity = ConsumeActivity.this;
                    messageResId = R.string.confirm_reset_consume_dustsmell;
                }
                else {
                    activity = ConsumeActivity.this;
                    messageResId = R.string.confirm_reset_consume;
                }
                String message = activity.getString(messageResId);
                // Only the selected row gets a listener, which receives this adapter, the
                // confirmation text and the row position.
                buttonReset.setOnClickListener(new ResetClickListener(this, message, position));
            }

            return view;
        }
    }


    /**
     * Shows the loading dialog and asks for the attachments stored under the appliance id that
     * PreferenceStore keeps for this product code. The reply goes to the "attachments" branch of
     * onSuccess.
     */
    public void loadNotifySetting() {
        // show progress
        showProgress(getString(R.string.progress_get_notify_setting));
        // send command
        AppModel model = AppModel.getInstance();
        int applianceId = PreferenceStore.getApplianceId(this, appliance.productCode);
        model.getApplianceApi().fetchAttachments(model.getCurrentAccount().getAccessToken(), String.valueOf(applianceId), this);
    }


    /**
     * Called after a success or unmatch poll result. Its reply goes to the
     * "control/deviceProperty" branch, which dismisses this progress dialog.
     */
    public void requestDeviceStatus() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "機器状態取得実行");
        }

        showProgress(getString(R.string.progress_get_notify_setting));

        commandManager.fetchDeviceProperty(appliance.serialNumber, AppModel.getInstance().getAppSecret(), appliance.groupCode, appliance.objectCode, true, this);
    }


    /**
     * Sends the properties built by the given command through the same control, poll and property
     * chain. A build failure shows the system error.
     */
    public void executeCommand(CommandBuilder command) {
        // A showing progress dialog means a request is still running, so the new command is
        // ignored rather than queued.
        if (isProgressShowing()) {
            return;
        }

        // コントロールAPIコール:デバイスステータス
        dismissProgress();
        // The dialog shown here stays open until the control chain ends in a property reply or an
        // error.
        showProgress(getString(R.string.progress_command_device));
        try {
            JSONArray echonetProperties = command.buildRequest(commandManager);
            sendDeviceStatus(echonetProperties);
        } catch (JSONException e) {
            e.printStackTrace();
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), AppModel.getInstance().getString(R.string.error_system));
            }

            showMessage(getString(R.string.error_system), new MessageListener() {
                @Override
                public void onResult(int button) {
                    onErrorDismissed();
                }
            });
        }
    }

}
