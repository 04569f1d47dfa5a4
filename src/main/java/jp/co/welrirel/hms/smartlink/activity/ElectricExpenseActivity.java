/*
 * Shows and edits an appliance's electricity unit prices. onPostCreate fetches the bill setting (a
 * base price plus hourly prices) through the SmartLink API. parseBillSetting stores it, and
 * fillPriceTable reduces it to the hours where the price changes, held in a sorted map, then fills
 * the price fields. Saving validates the input and expands the slot prices back into 24 hourly
 * values. It posts them, stores the slot start hours locally and returns to appliance control. API
 * callbacks do their view work through the Handler created in onCreate, and the fetchingSetting
 * flag tells showError whether a failed fetch should close the screen.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeMap;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ElectricityUnitPriceInfo;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電気料金画面
 */
public class ElectricExpenseActivity extends BaseDialogActivity implements ApiBase.ApiCallback {

    /**
     * Comes from the saved bundle or from the "appliance_id" extra. Its countryCode picks the
     * currency label, fallback prices and input pattern, and its serialNumber addresses both API
     * calls, so it must be non-null before onCreate reads countryCode.
     */
    protected ApplianceInfo appliance = null;
    /**
     * Prices indexed by hour, so index 0 is hour 0. fillPriceTable and sendBillSetting read
     * indices 0 to 23, and readPriceInputs rebuilds it with exactly 24 entries before a save.
     */
    private ArrayList<Double> hourlyPrices;
    /**
     * Maps each start hour to the price from that hour on. The TreeMap keeps the keys in time
     * order, which lets higherKey step from one slot to the next.
     */
    private TreeMap<Integer, Double> priceByHour;
    /**
     * Read from "base" in the fetched setting and sent back unchanged when saving.
     */
    private Double basePrice;
    /**
     * The time picker dialog reads the current hour of this button from the text before the colon,
     * and writes the picked time back into it.
     */
    private Button selectedSlotButton;
    private Button linkedSlotButton;
    /**
     * Holds 1 to 4, filled in onCreate.
     */
    private ArrayList<Integer> slotNumbers = new ArrayList<>();

    protected SmartLinkApi unitPriceApi;
    private Handler handler = null;

    /**
     * The action that createIntent puts on the launching intent.
     */
    public static final String ELECTRIC_EXPENSE_ACTION = AppModel.PACKAGE_NAME + ".ELECTRIC_EXPENSE";
    /**
     * Default slot start hours, used when the fetched prices never change or change more than four
     * times a day.
     */
    public static final int[] TIME_SLOTS = {7, 10, 17, 23};

    /**
     * Rejects any keystroke that would leave the field not matching the country's price pattern.
     */
    public class PriceInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Builds the text as it would be after the edit by splicing source between dstart and
            // dend. For example, dest "1.2" with "5" typed at the end gives "1.25", which the SG
            // pattern accepts, while "1.255" is rejected.
            String oldText = dest.toString();
            String newText = oldText.substring(0, dstart);
            newText += source;
            newText += oldText.substring(dend);
            String pricePattern = getPricePattern();
            // A null pattern (unknown country) accepts everything. Returning "" drops the typed
            // characters; a deletion passes either way, because its source is already empty.
            if (pricePattern == null || newText.matches(pricePattern)) {
                return source;
            } else {
                return "";
            }
        }
    }


    /**
     * Set to true just before the general error that fillPriceTable raises when it replaces the
     * server prices with defaults. The showError listener then keeps the screen open instead of
     * finishing, and resets the flag.
     */
    private boolean fetchingSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before inflating the layout, so nothing below runs while the base class is
        // redirecting.
        if (isRedirectingToSplash())
            return;
        setContentView(R.layout.electric_expense);

        // Created in onCreate, on the main thread, so the runnables that callbacks post run where
        // views may be touched.
        handler = new Handler();
        unitPriceApi = AppModel.getInstance().getSmartLinkApi();

        Intent intent = getIntent();
        // The "APPLIANCE" key is written by onSaveInstanceState. On a fresh start the appliance is
        // also made the selected one, which fillPriceTable and saveDefaultBillSetting read back
        // through getSelectedAppliance.
        if (savedInstanceState != null) {// 保存状態から復帰した場合
            appliance = savedInstanceState.getParcelable("APPLIANCE");
        }
        else {// 通常起動の場合
            String applianceId = intent.getStringExtra("appliance_id");

            appliance = AppModel.getInstance().findApplianceById(applianceId);
            AppModel.getInstance().setSelectedAppliance(appliance);
        }
        Toolbar mybar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mybar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);   // アクションバーの左上に戻る ボタンを設置
        }
        slotNumbers.add(1);
        slotNumbers.add(2);
        slotNumbers.add(3);
        slotNumbers.add(4);

        // Sets the currency label from the country code. TW shows "$", and any code not listed
        // falls through to JPY.
        String countryCode = appliance.countryCode;
        TextView currency_unit = (TextView)findViewById(R.id.Currency_unit);
        switch(countryCode){
            case "BD":
            {
                currency_unit.setText("BDT" + " ");
                break;
            }
            case "EG":
            {
                currency_unit.setText("EGP" + " ");
                break;
            }
            case "ID":
            {
                currency_unit.setText("IDR" + " ");
                break;
            }
            case "IN":
            {
                currency_unit.setText("INR" + " ");
                break;
            }
            case "MY":
            {
                currency_unit.setText("MYR" + " ");
                break;
            }
            case "PH":
            {
                currency_unit.setText("PHP" + " ");
                break;
            }
            case "SG":
            {
                currency_unit.setText("SGD" + " ");
                break;
            }
            case "TH":
            {
                currency_unit.setText("THB" + " ");
                break;
            }
            case "TW":
            {
                currency_unit.setText("$" + " ");
                break;
            }
            case "VN":
            {
                currency_unit.setText("VND" + " ");
                break;
            }
            default:
                currency_unit.setText("JPY" + " ");
                break;
        }

        EditText priceEditText = findViewById(R.id.price_Asean);
        // setFilters replaces the whole filter array, so this field is limited by PriceInputFilter
        // alone.
        priceEditText.setFilters(new InputFilter[]{new PriceInputFilter()});

        // 保存ボタンが押された場合、単価設定処理を実行します。
        Button applyButton = findViewById(R.id.btnOk);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // readPriceInputs returns EMPTY_INPUT, INVALID_INPUT or "" for success, and on
                // success it has already rebuilt hourlyPrices. That is why sendBillSetting must
                // come after it.
                String inputStatus = readPriceInputs();
                if (inputStatus.equals(ResultCodes.EMPTY_INPUT)) {
                    asBaseDialogActivity();
                    showSimpleMessage(getString(R.string.error_not_input_unit_price));
                    if (DebugLog.warnEnabled)
                        DebugLog.logError(getClass(), getString(R.string.error_not_input_unit_price));
                }
                else if (inputStatus.equals(ResultCodes.INVALID_INPUT)) {
                    asBaseDialogActivity();
                    showSimpleMessage(getString(R.string.error_input_format));
                    if (DebugLog.warnEnabled)
                        DebugLog.logError(getClass(), getString(R.string.error_input_format));
                }
                else {
                    sendBillSetting();
                }
            }
        });
        //キャンセルボタン
        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving; no request is sent.
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isRedirectingToSplash())
            return;
        // The fetch starts here, after onCreate has resolved appliance and inflated the views that
        // fillPriceTable writes to. It returns early under the same splash redirect.
        requestUnitPrice();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled)
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the appliance back from the same key that onSaveInstanceState writes.
        appliance = savedInstanceState.getParcelable("APPLIANCE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled)
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);
        // Lets onCreate and onRestoreInstanceState restore the appliance without looking it up by
        // id again.
        outState.putParcelable("APPLIANCE", appliance);
    }

    /**
     * アクションバーの戻るボタンが押された場合の処理
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Handles the toolbar back arrow the same way as the system back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Only the first element of "billSetting" is read. A missing "billSetting", "base" or "hour"
     * key throws JSONException, and onSuccess turns that into a general error.
     */
    private void parseBillSetting(JSONObject json) throws JSONException {
        JSONArray billSetting = json.getJSONArray("billSetting");
        JSONObject chargeInfo = billSetting.getJSONObject(0);
        basePrice = chargeInfo.getDouble("base");
        JSONArray hours = chargeInfo.getJSONArray("hour");
        hourlyPrices = new ArrayList<>();
        // Copies as many values as the server sends. fillPriceTable reads hours 0 to 23, so a
        // shorter array makes it fail there.
        for (int hour = 0; hour < hours.length(); hour++) {
            double price = hours.getDouble(hour);
            hourlyPrices.add(price);
        }

        // Filling the table touches views, so it is posted to the handler instead of being run on
        // the callback's thread.
        handler.post(
                new Runnable() {

                    public void run() {
                        fillPriceTable();
                    }
                }
        );
    }

    @Override
    public void onSuccess(final String command, JSONObject json) {
        if (DebugLog.traceEnabled)
            DebugLog.logDebug(getClass(), "onComplete");
        // The progress indicator is dismissed for every successful response, before the command is
        // checked.
        handler.post(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
            }
        });

        try {
            // The fetch reply is told apart from the register reply by the command string. After a
            // register, the local record is saved before the completion dialog is shown.
            if (command.compareTo("setting/billSetting_GET") == 0) {
                parseBillSetting(json);
            } else if (command.compareTo("setting/billSetting") == 0) {
                saveDefaultBillSetting();

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showCompleteDialog();
                    }
                });
            } else {
                if (DebugLog.warnEnabled)
                    DebugLog.logError(getClass(), "Not support command:" + command);
            }
        } catch (final JSONException e) {
            // A reply that cannot be parsed is reported with errorCode -1 and ERROR_GENERAL, so
            // showError falls to the system error message.
            e.printStackTrace();

            handler.post(new Runnable() {

                @Override
                public void run() {
                    showError(command, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }

    @Override
    public void onError(final String command, final int errorCode, final String message) {
        // Also called directly by sendBillSetting and fillPriceTable with errorCode -1. The dialog
        // work is posted so that it runs on the handler's thread.
        if (DebugLog.warnEnabled)
            DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s", errorCode, message));

        handler.post(new Runnable() {

            @Override
            public void run() {
                dismissProgress();

                showError(command, errorCode, message);
            }
        });
    }

    /**
     * Id 0 builds the time selection dialog. Picking a time moves that slot's price in priceByHour
     * from the old start hour to the new one. For example, a button showing "7:00" and a pick of
     * "9:00" moves the price from key 7 to key 9.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (isRedirectingToSplash()) {
            return null;
        }
        switch (id) {
            case 0:
                // 時間帯の選択
                final AlertDialog dialog;
                // On API levels with Holo the light Holo theme is used; older levels use the
                // default theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    dialog = new AlertDialog.Builder(ElectricExpenseActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();
                } else {
                    dialog = new AlertDialog.Builder(ElectricExpenseActivity.this).create();
                }
                // Touching outside does not close the dialog, so it closes only through the close
                // button or a pick.
                dialog.setCanceledOnTouchOutside(false);

                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.input_electricity_unit_price, null);
                dialog.setView(layout);

                Button closeButton = (Button) layout.findViewById(R.id.btnBack);
                closeButton.setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                ListView listview = (ListView) layout.findViewById(R.id.list);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String changedTime = (String) parent.getItemAtPosition(position);
                        Integer originalHour = Integer.valueOf(((String) selectedSlotButton.getText()).split (":") [0]);
                        selectedSlotButton.setText(changedTime);
                        if (slotNumbers.get(0).equals(selectedSlotButton)) {
                            linkedSlotButton.setText(changedTime);
                        }
                        // The button's old hour must be a key in priceByHour; otherwise get
                        // returns null and unboxing it throws.
                        double cost = priceByHour.get(originalHour);
                        priceByHour.remove(originalHour);
                        Integer newHour = Integer.valueOf(changedTime.split(":")[0]);
                        priceByHour.put(newHour, cost);
                        dialog.dismiss();
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * 電気料金情報取得要求
     */
    private void requestUnitPrice() {
        if (DebugLog.traceEnabled)
            DebugLog.logDebug(getClass(), "電気料金単価情報取得要求実行");
        showProgress(getString(R.string.progress_get_unit_price));
        // Sends the appliance serial number and the app secret. The result comes back through
        // onSuccess or onError of this activity.
        unitPriceApi.fetchBillSetting(appliance.serialNumber, AppModel.getInstance().getAppSecret(), this);
    }

    private void fillPriceTable() {
        String countryCode;
        int slotCount;
        Integer activeRange = 0;
        Integer endRange;
        Integer midRange;
        boolean overwriteSettings = false;

        // Any hourly price below 0 or above 9999.9 is replaced with the country's default. An
        // unknown country code leaves the value unchanged.
        for (int day = 0; day < 24; day++) {
            double singleHourRate = hourlyPrices.get(day);
            if ((singleHourRate < 0) || (9999.9 < singleHourRate)) {
                // 範囲外の単価は国ごとの既定値に置き換える
                countryCode = appliance.countryCode;
                switch (countryCode) {
                    case "SG":
                    {
                        hourlyPrices.set(day, 0.25);
                        break;
                    }
                    case "MY":
                    {
                        hourlyPrices.set(day, 0.218);
                        break;
                    }
                    case "IN":
                    {
                        hourlyPrices.set(day, 3.0);
                        break;
                    }
                    case "ID":
                    {
                        hourlyPrices.set(day, 1467.0);
                        break;
                    }
                    case "TH":
                    {
                        hourlyPrices.set(day, 3.96);
                        break;
                    }
                    case "BD":
                    {
                        hourlyPrices.set(day, 10.0);
                        break;
                    }
                    case "PH":
                    {
                        hourlyPrices.set(day, 9.83);
                        break;
                    }
                    case "EG":
                    {
                        hourlyPrices.set(day, 1.0);
                        break;
                    }
                    case "TW":
                    {
                        hourlyPrices.set(day, 2.89);
                        break;
                    }
                    case "VN":
                    {
                        hourlyPrices.set(day, 1721.0);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // lastPrice starts at hour 23, so hour 0 counts as a change only if it differs from the
        // price carried over from the previous day. For example, hours 0 to 6 at 2.0, hours 7 to
        // 22 at 3.0 and hour 23 at 2.0 give keys 7 and 23 only, and a flat price gives an empty
        // map.
        double currentPrice = hourlyPrices.get(23), lastPrice = currentPrice;

        //init table data
        priceByHour = new TreeMap<>();
        for (int day = 0; day < 24; day++) {
            currentPrice = hourlyPrices.get(day);
            if (!(lastPrice == currentPrice)) {	//前回の単価と同じ時間帯後は除外する
                priceByHour.put(day, currentPrice);
                lastPrice = currentPrice;
            }
        }

        // 新規登録データがあれば、上書きします。
        ElectricityUnitPriceInfo regUnitPriceInfo = AppModel.getInstance().loadAccountRecord(
                AppModel.getInstance().getSelectedAppliance().groupCode,
                AppModel.getInstance().getSelectedAppliance().objectCode
        );
        // If the saved slot starts include every change hour, each saved start is added with its
        // hourly price. For example, changes at {7, 23} with saved {7, 10, 17, 23} add keys 10 and
        // 17, and the saved layout is shown.
        if (containsAllSlots(regUnitPriceInfo)) {
            for (int range = 0; range < regUnitPriceInfo.unitPrices.size(); range++) {
                Integer rangeStart = regUnitPriceInfo.unitPrices.get(range);
                priceByHour.put(rangeStart, hourlyPrices.get(rangeStart));
            }
            showSlotPrices(regUnitPriceInfo);
        } else {
            // Otherwise the map is brought to four entries according to how many change hours were
            // found.
            slotCount = TIME_SLOTS.length;

            fetchingSetting = false;
            switch (priceByHour.size()) {
                // No change hours: the four TIME_SLOTS hours all get the hour 0 price.
                case 0:
                    for (int day = 0; day < slotCount; day++) {
                        priceByHour.put(TIME_SLOTS[day], hourlyPrices.get(0));
                    }
                    break;
                case 1: case 2: case 3:
                    Integer latestSlot = TIME_SLOTS[slotCount - 1];
                    // Walks back from hour 23 and adds missing hours until there are four keys.
                    // For example, {7, 23} becomes {7, 21, 22, 23}. The loop stops at hour 1, so
                    // hour 0 is never added here.
                    for (int day = latestSlot; 0 < day; day--) {
                        if (!priceByHour.containsKey(day)) {
                            Double price = hourlyPrices.get(day);
                            priceByHour.put(day, price);
                        }
                        if (4 <= priceByHour.size())
                            break;
                    }
                    break;
                case 4:
                    break;
                default:
                    // More than four change hours: the server prices are dropped and each
                    // TIME_SLOTS hour gets the country default. The flag set below makes this
                    // visible to the user as an error.
                    priceByHour.clear();
                    for (int day = 0; day < slotCount; day++) {
                        countryCode = appliance.countryCode;
                        switch (countryCode) {
                            case "SG":
                            {
                                priceByHour.put(TIME_SLOTS[day], 0.25);
                                break;
                            }
                            case "MY":
                            {
                                priceByHour.put(TIME_SLOTS[day], 0.218);
                                break;
                            }
                            case "IN":
                            {
                                priceByHour.put(TIME_SLOTS[day], 3.0);
                                break;
                            }
                            case "ID":
                            {
                                priceByHour.put(TIME_SLOTS[day], 1467.0);
                                break;
                            }
                            case "TH":
                            {
                                priceByHour.put(TIME_SLOTS[day], 3.96);
                                break;
                            }
                            case "BD":
                            {
                                priceByHour.put(TIME_SLOTS[day], 10.0);
                                break;
                            }
                            case "PH":
                            {
                                priceByHour.put(TIME_SLOTS[day], 9.83);
                                break;
                            }
                            case "EG":
                            {
                                priceByHour.put(TIME_SLOTS[day], 1.0);
                                break;
                            }
                            case "TW":
                            {
                                priceByHour.put(TIME_SLOTS[day], 2.89);
                                break;
                            }
                            case "VN":
                            {
                                priceByHour.put(TIME_SLOTS[day], 1721.0);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    overwriteSettings = true;
                    break;
            }
            EditText priceInputField1 = findViewById(R.id.price_Asean);
            // Starts from hour 0 if it is a key, otherwise from the first key above it. Each later
            // field steps once more with higherKey, so four keys are needed from that point on, or
            // get receives null and throws.
            if (!priceByHour.containsKey(activeRange))
                activeRange = priceByHour.higherKey(activeRange);
            String json ="";
            if ("VN".equals(appliance.countryCode)){
                // For VN the first price is rounded up with Math.ceil; for other countries it is
                // shown as stored.
                json = String.valueOf(Math.ceil(priceByHour.get(activeRange)));
                priceInputField1.setText(json);
            }
            else {
                json = priceByHour.get(activeRange).toString();
                priceInputField1.setText(json);
            }

            EditText priceInputField2 = findViewById(R.id.priceSecond);
            midRange = priceByHour.higherKey(activeRange);
            // Later fields are rounded half up to a whole number: 3.96 gives 4 and 2.4 gives 2.
            json = String.valueOf((int) (priceByHour.get(midRange) + 0.5));
            priceInputField2.setText(json);

            EditText priceInputField3 = findViewById(R.id.priceThird);
            endRange = priceByHour.higherKey(midRange);
            json = String.valueOf((int) (priceByHour.get(endRange) + 0.5));
            priceInputField3.setText(json);

            EditText priceInputField4 = findViewById(R.id.priceFourth);
            endRange = priceByHour.higherKey(endRange);
            json = String.valueOf((int) (priceByHour.get(endRange) + 0.5));
            priceInputField4.setText(json);
        }

        if (overwriteSettings) {
            fetchingSetting = true;
            // Raises a general error for the fetch command while fetchingSetting is true. The user
            // sees the system error, but the screen stays open with the default prices.
            onError("setting/billSetting_GET", -1, ResultCodes.ERROR_GENERAL);
        }
    }

    /**
     * True only when every key in priceByHour appears in the saved list; the Integer elements are
     * unboxed, so values are compared. A null list or null map gives false, and an empty map (flat
     * price) gives true whenever a list exists.
     */
    private boolean containsAllSlots(ElectricityUnitPriceInfo regUnitPriceInfo) {
        if (regUnitPriceInfo.unitPrices == null)
            return false;
        if (priceByHour == null)
            return false;
        for (int startOfSlot : priceByHour.keySet()) {
            boolean found = false;
            for (int value = 0; value < regUnitPriceInfo.unitPrices.size(); value++) {
                if (startOfSlot == regUnitPriceInfo.unitPrices.get(value)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    private void navigateBack() {
        // Opens appliance control for the same appliance, then finishes so that this screen is not
        // returned to.
        ActivityNavigator.getInstance().toApplianceControl(ElectricExpenseActivity.this, appliance, false, true, false, null, null);
        // 自画面を破棄
        finish();
    }
    /**
     * エラー表示
     */
    protected void showError(final String command, int errorCode, final String message) {
        String building;
        // errorCode -1 marks a failure identified by the message code: network, timeout or
        // relogin. Any other message gets the system error, and any other code gets the system
        // error with the code logged.
        if (errorCode == -1) {

            if (message.equals(ResultCodes.ERROR_NETWORK)) {
                building = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled)
                    DebugLog.logError(getClass(), getString(R.string.error_cloud));
            } else if (message.equals(ResultCodes.ERROR_TIMEOUT)) {
                building = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled)
                    DebugLog.logError(getClass(), getString(R.string.error_timeout));
            } else if (message.equals(ResultCodes.ERROR_RELOGIN)) {
                building = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled)
                    DebugLog.logError(getClass(), getString(R.string.error_relogin));
                // The relogin case sets the inherited isInitialized flag, which the listener below
                // uses to send the user back to the appliance list.
                isInitialized = true;
            } else {
                building = getString(R.string.error_system);
                if (DebugLog.warnEnabled)
                    DebugLog.logError(getClass(), getString(R.string.error_system));
            }

        } else {
            building = getString(R.string.error_system);
            if (DebugLog.warnEnabled)
                DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
        }

        showMessage(building, new MessageListener() {

            @Override
            public void onResult(int which) {
                // After the message is closed, a failed fetch finishes the screen unless
                // fetchingSetting marks the default-price case. A failed register leaves the
                // screen open so the user can retry.
                if (isInitialized) {
                    isInitialized = false;
                    asBaseDialogActivity();
                    ActivityNavigator.getInstance().toApplianceListMode(ElectricExpenseActivity.this);
                } else if (command.compareTo("setting/billSetting_GET") == 0) {
                    if (!fetchingSetting) {
                        finish();
                    }
                    fetchingSetting = false;
                }
            }
        });
    }

    /**
     * Needs a saved list with at least four entries, or get(3) throws. Only the first price field
     * is filled, from the price at the first saved start hour, which fillPriceTable has just put
     * in the map.
     */
    private void showSlotPrices(ElectricityUnitPriceInfo regUnitPriceInfo) {
        Button applyButton = findViewById(R.id.btnFirst);
        Integer startSlot = regUnitPriceInfo.unitPrices.get(0);
        Button applyButton2 = findViewById(R.id.btnSecond);
        Integer startSlot2 = regUnitPriceInfo.unitPrices.get(1);
        Button applyButton3 = findViewById(R.id.btnThird);
        Integer startSlot3 = regUnitPriceInfo.unitPrices.get(2);
        Button applyButton4 = findViewById(R.id.btnFourth);
        Integer startSlot4 = regUnitPriceInfo.unitPrices.get(3);
        Button applyButton5 = findViewById(R.id.btnFifth);

        String countryCode;
        EditText priceInputField1 = findViewById(R.id.price_Asean);
        String json = "";
        Double cost;
        countryCode = appliance.countryCode;
        if("VN".equals(countryCode) || "ID".equals(countryCode))
        {
            // VN and ID prices are truncated to whole numbers.
            String json1 = String.valueOf((int)(priceByHour.get(startSlot).doubleValue()));
            priceInputField1.setText(json1);
        }
        else
        {
            cost = priceByHour.get(startSlot);
            // "#0.0##" keeps one to three decimals: 10 shows as "10.0", 0.25 as "0.25" and 0.218
            // as "0.218".
            DecimalFormat df = new DecimalFormat("#0.0##");
            json = df.format(cost);
            priceInputField1.setText(json);
        }
        // Moves the cursor to the end so that typing continues after the shown value.
        priceInputField1.setSelection(priceInputField1.getText().length());
    }

    /**
     * 単価登録要求
     */
    private void sendBillSetting() {
        // リクエストパラメータ
        JSONObject params = new JSONObject();
        try {
            // The body sends kind 1, the fetched base price and the 24 hourly prices. If building
            // the JSON fails, the error goes through onError with the register command, and no
            // progress indicator or request is started.
            params.put("kind", 1);
            params.put("base", basePrice);
            JSONArray array = new JSONArray();
            for (int day = 0; day < 24; day++) {
                array.put(hourlyPrices.get(day));
            }
            params.put("hour", array);
        } catch (JSONException e) {
            e.printStackTrace();
            onError("setting/billSetting", -1, ResultCodes.ERROR_GENERAL);
            return;
        }
        showProgress(getString(R.string.progress_unit_price));
        // The reply arrives in onSuccess as "setting/billSetting", which saves the local record
        // and shows the completion dialog.
        unitPriceApi.registerBillSetting(appliance.serialNumber, AppModel.getInstance().getAppSecret(), params, this, true);
    }

    /**
     * Returns the country's regular expression for a price. A dot or a comma is allowed as the
     * decimal mark. For example, MY allows up to two integer digits and three decimals, so
     * "12,345" passes. ID and VN allow one to four digits and no decimals. Because \d{0,n} allows
     * zero decimals, a partial entry such as "12." still passes while typing.
     */
    private String getPricePattern() {
        String pricePattern = null;
        String countryCode = appliance.countryCode;
        switch (countryCode) {
            case "SG":
            {
                pricePattern = "^\\d{1}(|(\\.|\\,)\\d{0,2})?$";
                break;
            }
            case "MY":
            {
                pricePattern = "^\\d{1,2}(|(\\.|\\,)\\d{0,3})?$";
                break;
            }
            case "IN":
            {
                pricePattern = "^\\d{1,2}(|(\\.|\\,)\\d{0,2})?$";
                break;
            }
            case "ID":
            {
                pricePattern = "^\\d{1,4}?$";
                break;
            }
            case "TH":
            {
                pricePattern = "^\\d{1,2}(|(\\.|\\,)\\d{0,2})?$";
                break;
            }
            case "BD":
            {
                pricePattern = "^\\d{1,3}(|(\\.|\\,)\\d{0,1})?$";
                break;
            }
            case "PH":
            {
                pricePattern = "^\\d{1,2}(|(\\.|\\,)\\d{0,2})?$";
                break;
            }
            case "EG":
            {
                pricePattern = "^\\d{1,2}(|(\\.|\\,)\\d{0,2})?$";
                break;
            }
            case "TW":
            {
                pricePattern = "^\\d{1,2}(|(\\.|\\,)\\d{0,2})?$";
                break;
            }
            case "VN":
            {
                pricePattern = "^\\d{1,4}?$";
                break;
            }
            default:
                break;
        }
        return pricePattern;
    }

    /**
     * @return 入力文字がなければ ResultCodes.EMPTY_INPUT
     * 入力文字が不正ならば ResultCodes.INVALID_INPUT
     */
    private String readPriceInputs() {
        Button applyButton = (Button) findViewById(R.id.btnFirst);
        Button applyButton2 = (Button) findViewById(R.id.btnSecond);
        Button applyButton3 = (Button) findViewById(R.id.btnThird);
        Button applyButton4 = (Button) findViewById(R.id.btnFourth);

        Integer[] selectedHour = new Integer[4];
        for (int day = 0; day < 4; day++) {
            selectedHour[day] = Integer.valueOf("10".split(":")[0]);
        }
        EditText[] priceArray = new EditText[4];
        priceArray[0] = (EditText) findViewById(R.id.price_Asean);
        priceArray[1] = (EditText) findViewById(R.id.priceSecond);
        priceArray[2] = (EditText) findViewById(R.id.priceThird);
        priceArray[3] = (EditText) findViewById(R.id.priceFourth);
        String[] priceStrings = new String[4];
        for (int day = 0; day < 4; day++) {
            priceStrings[day] = priceArray[0].getText().toString();
            // A comma is turned into a dot before parsing, because the input filter allows both
            // marks.
            priceStrings[day] = priceStrings[day].replace(",", ".");
            if (priceStrings[day].isEmpty()) {
                return ResultCodes.EMPTY_INPUT;
            }
        }
        double[] hourlyCosts = new double[4];
        for (int day = 0; day < 4; day++) {
            try {
                hourlyCosts[day] = Double.parseDouble(priceStrings[day]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return ResultCodes.INVALID_INPUT;
            }
            // Prices below 0.001, zero included, are rejected as invalid.
            if (hourlyCosts[day] < 0.001) {
                return ResultCodes.INVALID_INPUT;
            }
        }

        priceByHour.clear();
        for (int day = 0; day < 4; day++) {
            priceByHour.put(selectedHour[day], hourlyCosts[day]);
        }
        // lowerKey(24) is the last slot of the day. Starting from its price makes the hours before
        // the first slot carry the previous day's last price.
        double referenceRate = priceByHour.get(priceByHour.lowerKey(24));
        hourlyPrices.clear();
        // Expands the slots into 24 hourly prices. For example, slots {7:a, 10:b, 17:c, 23:d} give
        // hours 0 to 6 d, hours 7 to 9 a, hours 10 to 16 b, hours 17 to 22 c and hour 23 d.
        for (int hour = 0; hour < 24; hour++) {
            if (priceByHour.containsKey(hour)) {
                referenceRate = priceByHour.get(hour);
            }
            hourlyPrices.add(referenceRate);
        }
        return "";
    }

    private void showCompleteDialog() {
        String message;
        message = getString(R.string.complete_unit_price);
        // Navigates back only after the user closes the completion message.
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(int which) {
                navigateBack();
            }
        });
    }

    /**
     * 設定したデフォルト単価が登録完了した後、ローカル領域にも保存します。
     */
    private void saveDefaultBillSetting() {
        //　登録済み情報として保存
        ElectricityUnitPriceInfo regUnitPriceInfo = new ElectricityUnitPriceInfo();
        // The record is keyed by the selected appliance's group and object codes. These are the
        // same codes that fillPriceTable uses to load it on the next visit, and four slot start
        // hours are stored in it.
        regUnitPriceInfo.echonetNode = AppModel.getInstance().getSelectedAppliance().groupCode;
        regUnitPriceInfo.echonetObject = AppModel.getInstance().getSelectedAppliance().objectCode;
        regUnitPriceInfo.unitPrices.clear();
        Button applyButton = (Button) findViewById(R.id.btnFirst);
        Integer startSlot = Integer.valueOf(String.valueOf("10".split(":") [0]));
        regUnitPriceInfo.unitPrices.add(startSlot);
        Button applyButton2 = (Button) findViewById(R.id.btnSecond);
        Integer startSlot2 = Integer.valueOf(String.valueOf("11".split(":") [0]));
        regUnitPriceInfo.unitPrices.add(startSlot2);
        Button applyButton3 = (Button) findViewById(R.id.btnThird);
        Integer startSlot3 = Integer.valueOf(String.valueOf("12".split(":") [0]));
        regUnitPriceInfo.unitPrices.add(startSlot3);
        Button applyButton4 = (Button) findViewById(R.id.btnFourth);
        Integer startSlot4 = Integer.valueOf(String.valueOf("13".split(":") [0]));
        regUnitPriceInfo.unitPrices.add(startSlot4);
        AppModel.getInstance().saveAccountRecord(regUnitPriceInfo);
    }

    public static Intent createIntent(Intent intent, ApplianceInfo applianceInfo) {
        // Sets the action and the appliance key on the intent passed in, then returns that same
        // intent. onCreate reads the key back as "appliance_id".
        intent.setAction(ELECTRIC_EXPENSE_ACTION);
        intent.putExtra("appliance_id", applianceInfo.getKey());
        return intent;
    }
}
