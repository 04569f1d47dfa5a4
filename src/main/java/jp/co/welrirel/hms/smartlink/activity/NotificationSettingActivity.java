/*
 * Shows and edits one appliance's notification settings: remote watch, appliance info, remote
 * control, people detection, weather, air-conditioner notices and an upper/lower temperature
 * watch, then writes the choices back through two server APIs. createIntent packs the appliance
 * and four display flags into the intent and also writes the flags to static fields, which
 * onCreate and onRestoreInstanceState assign again from saved state or extras. Once creation is
 * complete, onPostCreate starts two reads. NoticeListCallback parses the per-appliance notice
 * states into the boolean and temperature fields, and onSuccess stores the terminal info in
 * settingsList. Pressing OK sends the switch states as a notification-setting request, then
 * updates and re-registers the first terminal entry, and only this activity's onSuccess shows the
 * completion message that leaves the screen. Network replies reach the views through the Handler
 * created in onCreate.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.ResultHolder;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.api.TerminalInfo;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知設定画面
 */
public class NotificationSettingActivity extends BaseDialogActivity implements ApiBase.ApiCallback {
    /** intentAction */
    public final static String ACTION_NOTIFICATION_SETTING = AppModel.PACKAGE_NAME
            + ".NOTIFICATION_SETTING";

    /** ハンドラ */
    private Handler handler = null;

    /** アプライアンス情報 */
    protected ApplianceInfo appliance = null;

    /** setting/terminal取得結果 */
    private ArrayList<TerminalInfo> settingsList = null;

    /** 端末情報API */
    protected SmartLinkApi settingsApi;

    /** 1.遠隔適時見守りエリア(LinearLayout) */
    LinearLayout mihariArea;

    /** 1.遠隔適時見守りボタン(SwitchCompat) */
    SwitchCompat mihariSwitch;

    /** 2A.空気清浄機関連通知エリア(LinearLayout) */
    LinearLayout aircleanNoticeArea;

    /** 2A.空気清浄機関連通知ボタン(SwitchCompat) */
    SwitchCompat airCleanNoticeSwitch;

    /** 2B.エアコン関連通知エリア(LinearLayout) */
    LinearLayout airconNoticeArea;

    /** 2B.エアコン関連通知ボタン(SwitchCompat) */
    SwitchCompat airconNoticeSwitch;

    /** リモコン通知エリア(LinearLayout) */
    LinearLayout remoconNoticeArea;

    /** リモコン通知ボタン(SwitchCompat) */
    SwitchCompat remoteNoticeSwitch;

    /** 3.気温設定エリア(LinearLayout) */
    LinearLayout temperatureNoticeArea;

    /** 3.気温設定ボタン(SwitchCompat) */
    SwitchCompat temperatureNoticeSwitch;

    /** 4.人感設定領域 */
    LinearLayout peopleDetectionArea;

    /** 4.人感設定ボタン */
    SwitchCompat peopleDetectionSwitch;

    /** エアコン運転情報設定ボタン(SwitchCompat) */
    SwitchCompat applianceInfoSwitch;

    /** 天気通知設定エリア */
    LinearLayout weatherNoticeArea;

    /** 天気通知設定ボタン */
    SwitchCompat weatherNoticeSwitch;

    /** 設定値 ObjTemp */
    private boolean temperatureNotice = false;

    /** 設定値 ObjAirCleaner */
    private boolean airCleanNotice = false;

    /** 4.人感センサーの状態 */
    private boolean peopleDetectionNotice = false;

    /** 設定値 ObjAirCon */
    private boolean airconNotice = false;

    /** 設定値 ObjWeather */
    private boolean weatherNotice = false;

    /** 設定値 ObjRemocon */
    private boolean remoteNotice = false;

    /** 設定値 上限値 */
    private String upperTemperature = "";

    /** 設定値 下限値 */
    private String lowerTemperature = "";

    /** 設定パラメータ 地域 */
    private static int storeCode;

    /** 設定パラメータ 遠隔見守りができるかのフラグ */
    private static boolean mihariAvailable;

    /** 設定パラメータ 家電のPropertyMap */
    private static int propertyMap;

    /** 設定パラメータ 気温設定用上限スピナー */
    private Spinner upperSpinner;

    /** 設定パラメータ 気温設定用下限スピナー */
    private Spinner lowerSpinner;

    /** 汎用レイアウトの表示状態 */
    private static boolean pairingDisplay;

    /**
     * 気温設定用上限スピナーアダプタ
     */
    private ArrayAdapter<String> upperAdapter;
    /**
     * 気温設定用下限スピナーアダプタ
     */
    private ArrayAdapter<String> lowerAdapter;

    /**
     * 引数設定
     *
     * @param intent
     *            インテント
     * @param appliance
     *            アプライアンス情報
     * @param storeCode
     *            地域
     * @param mihariAvailable
     *            遠隔見守りができるかのフラグ
     * @param propertyMap
     *            家電のPropertyMap
     * @param pairingDisplay
     *            汎用レイアウトの表示状態
     * @return インテント
     */
    public static Intent createIntent(final Intent intent, final ApplianceInfo appliance,
            final int storeCode, final boolean mihariAvailable, final int propertyMap, final boolean pairingDisplay) {
        // onCreate reads back only the parcelable APPLIANCE extra; appliance must be non-null here
        // because getKey is called on it.
        intent.setAction(ACTION_NOTIFICATION_SETTING);
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("APPLIANCE", appliance);

        // 引数保持
        NotificationSettingActivity.storeCode = storeCode;
        // Each flag is written both to a static field, shared by every instance of this activity
        // and set before the activity even starts, and to an extra under a lowercase key that
        // onCreate falls back to when there is no saved state.
        intent.putExtra("store_code", storeCode);

        NotificationSettingActivity.mihariAvailable = mihariAvailable;
        intent.putExtra("mihari_available", mihariAvailable);

        NotificationSettingActivity.propertyMap = propertyMap;
        intent.putExtra("property_map", propertyMap);

        NotificationSettingActivity.pairingDisplay = pairingDisplay;
        intent.putExtra("pairing_display", pairingDisplay);
        // The caller's intent is changed in place and returned, so any extras it already held are
        // kept.
        return intent;
    }

    /**
     * 上限値と下限値が重ならないようにスピナーを連動させる
     */
    private void refreshLowerTemperatureSpinner() {
        // Starts from the full resource list; that list stays as the adapter only when the upper
        // choice sits at index 0 of it, and otherwise serves only to find the upper value's index.
        lowerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources()
                .getStringArray(R.array.temperature_setting_list));

        // The current lower choice is captured before the adapter is replaced so it can be
        // selected again by its text in the new list.
        String lowerValue = (String) lowerSpinner.getSelectedItem();
        List<String> lowerList = new ArrayList<>();

        String upperValue = (String) upperSpinner.getSelectedItem();
        // Index of the upper choice in the full resource list, not in whatever trimmed list the
        // upper spinner holds now; 0 keeps the full list for the lower spinner.
        int upperPosition = lowerAdapter.getPosition(upperValue);
        if (upperPosition != 0) {
            // The rebuilt list starts with the none label, then counts 40 down to 0 with the
            // degree label, dropping the one entry whose loop count equals upperPosition. Example:
            // with upperPosition 5 the list gets 40, 39, 38 and 37, skips 36 and goes on from 35,
            // so it holds 41 items instead of 42.
            lowerList.add(getString(R.string.temperature_setting_none));
            int temperature = 40;
            int loop = 0;
            while (temperature >= 0) {
                loop++;
                // loop runs 1 to 41 while temperature runs 40 to 0, so loop k pairs with
                // temperature 41 - k; a position above 41 removes nothing.
                if (loop == upperPosition) {
                    temperature--;
                    continue;
                }
                lowerList.add(String.valueOf(temperature)
                        + getString(R.string.temperature_setting_degree));
                temperature--;
            }
            lowerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, lowerList);
        }

        // The earlier lower choice is looked up by its text in the new adapter, so its index
        // shifts down by one when an entry above it was dropped.
        int lowerPosition = lowerAdapter.getPosition(lowerValue);
        // The spinner is looked up again and given the new adapter; changing the adapter and
        // selection can raise onItemSelected on it.
        lowerSpinner = (Spinner) findViewById(R.id.temperatureSettingSpinnerLower);
        lowerSpinner.setAdapter(lowerAdapter);
        lowerSpinner.setSelection(lowerPosition);
        // Focusable doubles as a one-shot mute flag. The listener set in onCreate sees false, only
        // sets it back to true and skips its refresh, so redrawing this spinner does not rebuild
        // the upper one and start a loop between the two.
        lowerSpinner.setFocusable(false);
    }

    /**
     * 下限値と上限値が重ならないようにスピナーを連動させる
     */
    private void refreshUpperTemperatureSpinner() {
        // Mirrors refreshLowerTemperatureSpinner with the roles swapped: the lower choice's index
        // in the full resource list decides which temperature the upper list leaves out.
        upperAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources()
                .getStringArray(R.array.temperature_setting_list));

        String upperValue = (String) upperSpinner.getSelectedItem();
        List<String> upperList = new ArrayList<String>();
        String lowerValue = (String) lowerSpinner.getSelectedItem();
        // A lower choice at index 0 of the full list keeps the full list for the upper spinner.
        int lowerPosition = upperAdapter.getPosition(lowerValue);
        if (lowerPosition != 0) {
            upperList.add(getString(R.string.temperature_setting_none));
            int temperature = 40;
            int loop = 0;
            while (temperature >= 0) {
                loop++;
                // Uses the same pairing as the lower refresh, where loop k skips temperature 41 -
                // k. For example, lowerPosition 1 removes 40.
                if (loop == lowerPosition) {
                    temperature--;
                    continue;
                }
                upperList.add(String.valueOf(temperature)
                        + getString(R.string.temperature_setting_degree));
                temperature--;
            }
            upperAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, upperList);
        }

        int upperPosition = upperAdapter.getPosition(upperValue);
        upperSpinner = (Spinner) findViewById(R.id.temperatureSettingSpinnerUpper);
        upperSpinner.setAdapter(upperAdapter);
        upperSpinner.setSelection(upperPosition);
        // Cleared so the upper spinner's listener swallows the selection event this redraw causes,
        // instead of rebuilding the lower spinner again.
        upperSpinner.setFocusable(false);
    }

    /**
     * 温度アドイン値から温度値部分だけ抽出する
     *
     * @param addinValue
     *            温度アドイン値
     * @return 温度値の文字列
     */
    private String stripDegreeSuffix(String addinValue) {
        // null becomes an empty string, so callers always get a non-null result.
        if(addinValue == null) {
            return "";
        }
        // An empty value is returned as it is, without looking up the degree label.
        if(addinValue.isEmpty()) {
            return addinValue;
        }
        // Removes every occurrence of the degree label, so "25" followed by that label gives "25";
        // a value without the label comes back unchanged.
        String degreeAddin = getString(R.string.temperature_setting_degree);
        return addinValue.replace(degreeAddin, "");
    }

    /**
     * 温度設定値を設定
     *
     * @param listAdapter
     *            アドインリストアダプタ
     * @param spinner
     *            スピナー
     * @param temperatureSettingFlag
     *            温度設定フラグ 0|1
     * @param defaultValue
     *            デフォルト値
     * @return 温度設定情報
     */
    private ResultHolder buildTemperatureSetting(final ArrayAdapter listAdapter,
            final Spinner spinner, final String temperatureSettingFlag, final String defaultValue) {
        // Pairs a 0|1 flag with the value text for one temperature bound; sendNoticeSettings
        // stores the result in NoticeSettingsRequest and passes it to the server request.
        ResultHolder result = new ResultHolder();
        String addinValue = (String) spinner.getSelectedItem();
        // The position is taken in listAdapter, the full resource list the caller builds, not in
        // the spinner's possibly trimmed list; index 0 there is treated as no value.
        int addinValuePosition = listAdapter.getPosition(addinValue);
        String enabled = "1";
        // With flag "1", the result is flag 1 and the chosen value stripped of its degree label,
        // or an empty value at index 0. Any other flag, null included, gives flag 0 and the value
        // last read from the server.
        if (enabled.equals(temperatureSettingFlag)) {
            result.flag = 1;
            result.value = (addinValuePosition != 0) ? stripDegreeSuffix(addinValue) : "";
        } else {
            result.flag = 0;
            // The server value is kept as text, but the none label that parseNoticeList puts in
            // place of a missing param becomes an empty string again. For example, a defaultValue
            // equal to that label sends "".
            result.value = getString(R.string.temperature_setting_none).equals(defaultValue) ? "" : defaultValue;
        }
        return result;
    }

    /**
     * サーバから通知設定を取得する
     */
    private void requestNoticeSettings() {
        final AppModel appModel = AppModel.getInstance();
        // The terminal id is stored per account. A value of 0 is treated as not registered, and
        // then only a warning is logged and no request is made.
        int terminalId = PreferenceStore.getTerminalId(this, appModel.getCurrentAccount().getAccountId());
        String userId = appModel.getCurrentAccount().getUserId();

        if (terminalId != 0) {
            // The appliance id is looked up by the appliance's productCode; both ids are sent as
            // decimal strings.
            int user_appliance_id = PreferenceStore.getApplianceId(this, appliance.productCode);
            // The reply goes to NoticeListCallback, not to this activity's onSuccess, and only an
            // appliance_get command is parsed there.
            AppModel.getInstance().getApplianceApi().getNotificationSetting(userId, String.valueOf(terminalId),
                                String.valueOf(user_appliance_id), new NoticeListCallback());
        } else {
            if (DebugLog.WARN) {
                DebugLog.warn(getClass(), "terminalId: " + terminalId);
            }
        }
    }

    /**
     * お知らせ設定(端末情報)取得要求
     */
    private void requestNotifySettings() {
        if (DebugLog.DEBUG) {
            DebugLog.debug(getClass(), "お知らせ設定(端末情報)取得要求実行");
        }

        // お知らせ設定(端末情報)取得要求
        showProgress(getString(R.string.progress_get_notify_setting));
        // This activity is the callback, so the progress dialog shown just before is dismissed in
        // onSuccess or onError. A reply under setting/terminal_GET is parsed there into
        // settingsList, which OK needs.
        settingsApi.fetchTerminalInfo(null, AppModel.getInstance().getAppSecret(), "house", this);
    }

    /**
     * 天気通知関連表示フラグ
     *
     * @return boolean true:表示する
     */
    private boolean isWeatherNoticeSupported() {
        // Requires both a propertyMap of exactly 23 and an AIR_CON device class; the -1 default
        // used when the extra is missing always gives false.
        if (propertyMap != 23) {
            return false;
        }

        if (!"AIR_CON".equals(appliance.deviceClass)) {
            return false;
        }
        return true;
    }

    /**
     * 終了
     */
    private void finishWithResult() {
        // pairingDisplay picks the destination: the default appliance list when true, otherwise
        // the control screen for this appliance. finish() then closes this screen in both cases.
        if (pairingDisplay) {
            // メイン画面へ遷移
            ActivityNavigator.getInstance().toApplianceListDefault(null);
        } else {
            ActivityNavigator navi = ActivityNavigator.getInstance();
            navi.toApplianceControl(NotificationSettingActivity.this, appliance, false,
                    true, false, null, null);
        }
        finish();
    }

    /**
     * 通知設定情報
     */
    public class NoticeSettingsRequest {
        /** 空気清浄機動作状況変化通知フラグ 0|1 */
        String airCleanNoticeValue = null;
        /** エアコン動作状況変化通知フラグ 0|1 */
        String airconNoticeValue = null;
        /** 空気清浄機関連通知設定領域 */
        ResultHolder airCleanNoticeSetting = null;
        /** 気温関連通知設定領域 */
        String temperatureNoticeValue = null;
        /** 気温設定領域(上限値) */
        ResultHolder upperTemperatureSetting = null;
        /** 気温設定領域(下限値) */
        ResultHolder lowerTemperatureSetting = null;
        /** 人感関連通知設定領域 */
        String peopleDetectionValue = null;
        /** リモコン設定通知フラグ 0|1 */
        String remoteNoticeValue = null;
        /**
         * 天気通知フラグ
         */
        String weatherNoticeValue = null;
        /** エアコン運転情報設定フラグ 0|1 */
        String applianceInfoValue = null;
    }

    /**
     * 通知設定をサーバに送信する
     */
    private void sendNoticeSettings() {
        // Collects only the values whose controls are in use; every field left null is passed to
        // setNotificationSetting as null.
        NoticeSettingsRequest notSet = new NoticeSettingsRequest();

        // 気温関連通知設定領域フラグ
        temperatureNoticeArea = (LinearLayout) findViewById(R.id.temperatureNotice);
        // Set to "1" or "0" only when the temperature area is shown; buildTemperatureSetting later
        // reads this same string as its flag.
        if (temperatureNoticeArea.getVisibility() == View.VISIBLE) {
            notSet.temperatureNoticeValue = (temperatureNoticeSwitch.isChecked() ? "1" : "0");
        }


        // ObjAirCleaner
        String objAirCleaner; // 空気清浄機
        // An air cleaner fills the air-cleaner value and every other device class sends the
        // air-conditioner switch instead, so at most one of the two is set.
        if ("AIR_CLEANER".equals(appliance.deviceClass)) {

            // isSmartLinkEnabled is not assigned in this class; when it is true, no air-cleaner
            // value is sent.
            if (isSmartLinkEnabled == false) {
                if (airCleanNoticeSwitch.isChecked()) {
                    objAirCleaner = "1";

                    notSet.airCleanNoticeValue = objAirCleaner;

                    // 見守り空気清浄機オプションをONにする
                    notSet.airCleanNoticeSetting = new ResultHolder();
                    notSet.airCleanNoticeSetting.flag = 1;
                } else {
                    objAirCleaner = "0";
                    notSet.airCleanNoticeValue = objAirCleaner;
                }
            }

        } else {
            // ObjAirCon
            String objAirCon = airconNoticeSwitch.isChecked() ? "1" : "0"; // エアコン
            // For devices other than air cleaners, this value is sent every time, matching
            // onCreate, which shows the air-conditioner area for each such device.
            notSet.airconNoticeValue = objAirCon;
        }

        // 人感センサー有無
        if (peopleDetectionArea.getVisibility() == View.VISIBLE) {
            // Area visibility decides what is sent. onCreate shows these areas only for devices
            // with the feature, so a hidden area leaves its field null.
            notSet.peopleDetectionValue = (peopleDetectionSwitch.isChecked() ? "1" : "0");
        }

        if (remoconNoticeArea.getVisibility() == View.VISIBLE) {
            notSet.remoteNoticeValue = remoteNoticeSwitch.isChecked() ? "1" : "0";
        }

        // This checks the switch itself rather than an area; this class never changes its
        // visibility, so the layout decides.
        if (applianceInfoSwitch.getVisibility() == View.VISIBLE) {
            notSet.applianceInfoValue = applianceInfoSwitch.isChecked() ? "1" : "0";
        }

        // ObjTemp
        ArrayAdapter listAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources()
                .getStringArray(R.array.temperature_setting_list));
        // Temperature bounds are sent only for an air conditioner whose temperature area is shown.
        // The fresh full-list adapter built just above makes positions count against the resource
        // list, not the trimmed spinner lists, and each bound falls back on the value read from
        // the server.
        if ("AIR_CON".equals(appliance.deviceClass)) {
            if (temperatureNoticeArea.getVisibility() == View.VISIBLE) {
                notSet.upperTemperatureSetting = buildTemperatureSetting(listAdapter, upperSpinner,
                                                                         notSet.temperatureNoticeValue,
                                                                         upperTemperature);
                notSet.lowerTemperatureSetting = buildTemperatureSetting(listAdapter, lowerSpinner,
                                                                         notSet.temperatureNoticeValue,
                                                                         lowerTemperature);
            }
        }

        // Weather needs both the support check and a switch found in the layout.
        if (isWeatherNoticeSupported() && weatherNoticeSwitch != null) {
            notSet.weatherNoticeValue = weatherNoticeSwitch.isChecked() ? "1" : "0";
        }

        // The progress dialog is shown before the terminal check. WeatherSettingCallback does not
        // dismiss it on success, so dismissal comes from this activity's onSuccess or onError.
        showProgress(getString(R.string.progress_notify_setting));

        final AppModel appModel = AppModel.getInstance();
        int terminalId = PreferenceStore.getTerminalId(this, appModel.getCurrentAccount().getAccountId());
        String userId = appModel.getCurrentAccount().getUserId();
        // Uses the same terminal and appliance id lookup as requestNoticeSettings; a terminal id
        // of 0 sends nothing.
        if (terminalId != 0) {
            int user_appliance_id = PreferenceStore.getApplianceId(this, appliance.productCode);
            // The argument order decides which value is which, so it must stay in step with
            // setNotificationSetting; the slot between the air-cleaner value and the
            // people-detection value is always null. The reply goes to WeatherSettingCallback,
            // whose success only logs.
            AppModel
                    .getInstance()
                    .getApplianceApi()
                    .setNotificationSetting(userId, String.valueOf(terminalId), String.valueOf(user_appliance_id),
                            notSet.remoteNoticeValue, notSet.temperatureNoticeValue,
                            notSet.upperTemperatureSetting, notSet.lowerTemperatureSetting,
                            notSet.airconNoticeValue, notSet.airCleanNoticeValue,
                            null, notSet.peopleDetectionValue,
                            notSet.applianceInfoValue, notSet.weatherNoticeValue,
                            new WeatherSettingCallback(terminalId, user_appliance_id, false));
        } else {
            if (DebugLog.WARN) {
                DebugLog.warn(getClass(), "terminalId: " + terminalId);
            }
        }
    }

    /**
     * 画面の設定を端末情報に反映し、サーバに登録する。
     */
    private void submitApplianceSettings() {
        // Needs settingsList to hold at least one entry, filled by the setting/terminal_GET branch
        // of onSuccess; the first entry is changed in place and then sent.
        TerminalInfo info = settingsList.get(0);

        // ミハリ箱
        if (mihariAvailable) {
            // When remote watch is available, the switch decides if it exists; when it is not
            // available, the setting is forced off.
            if (mihariSwitch != null) {
                info.setCurrentKindOneEnabled(mihariSwitch.isChecked());
            }
        } else {
            info.setCurrentKindOneEnabled(false);
        }

        // リモコン状況．エアコンのみ表示
        if ("AIR_CON".equals(appliance.deviceClass)) {
            // The remote-control notice is kept only for an air conditioner; every other class
            // forces it off.
            if (remoteNoticeSwitch != null) {
                info.setCurrentKindTwoEnabled(remoteNoticeSwitch.isChecked());
            }
        } else {
            info.setCurrentKindTwoEnabled(false);
        }

        // アプライアンス情報設定
        if (applianceInfoSwitch != null) {
            // Unlike the settings above, this one is not forced off when the switch is missing, so
            // the entry keeps what the server sent.
            info.setCurrentBoxEnabled(applianceInfoSwitch.isChecked());
        }

        // 天気通知
        if (isWeatherNoticeSupported()) {
            // For supported devices the weather switch does not change the entry, which keeps its
            // server value; only unsupported devices get this setting forced off.
            if (weatherNoticeSwitch != null) {
                // 状態は端末情報に反映しない
                weatherNoticeSwitch.isChecked();
            }
        } else {
            info.setCurrentKindMinusOneEnabled(false);
        }

        JSONObject notifySettingJson = new JSONObject();
        JSONObject notifySettingUpdateJson = new JSONObject();
        JSONArray notifyStatusChangeJson = new JSONArray();
        // パース
        try {
            // toJson must contain both notifySettingUpdate and notifyStatusChange. If either is
            // missing or the build fails, the JSONException becomes a general error through
            // onError, and nothing is sent.
            JSONObject all = info.toJson();
            notifySettingUpdateJson = all.getJSONObject("notifySettingUpdate");
            notifyStatusChangeJson = all.getJSONArray("notifyStatusChange");
        } catch (JSONException e1) {
            e1.printStackTrace();
            onError("setting/terminal", -1, ResultCodes.ERROR_GENERAL);
            return;
        }

        // This shows a second progress dialog after the one sendNoticeSettings already showed. The
        // reply to this registration comes to this activity's onSuccess or onError.
        showProgress(getString(R.string.progress_notify_setting));

        settingsApi.registerTerminal(
                AppModel.getInstance().getAppSecret(),
                info.getName(), info.getOs(), info.getOsVersion(), info.getPushId(),
                notifySettingUpdateJson, notifyStatusChangeJson,
                this, true);

    }

    /**
     * 空気清浄機関連通知ボタンの状態を設定する。
     */
    private void setAirCleanNoticeChecked(final boolean checked) {
        // Each setter below does nothing when its switch was not found in the layout.
        if (airCleanNoticeSwitch != null) {
            airCleanNoticeSwitch.setChecked(checked);
        }
    }

    /**
     * エアコン関連通知ボタンの状態を設定する。
     *
     */
    private void setAirconNoticeChecked(final boolean checked) {
        if (airconNoticeSwitch != null) {
            airconNoticeSwitch.setChecked(checked);
        }
    }

    /**
     * エアコン運転情報設定ボタンの状態を設定する。
     *
     */
    private void setApplianceInfoChecked(final boolean checked) {
        if (applianceInfoSwitch != null) {
            applianceInfoSwitch.setChecked(checked);
        }
    }

    /**
     * 4.人感設定ボタンの状態をセットします.
     * @param checked false:無効, true:有効
     */
    private void setPeopleDetectionChecked(boolean checked) {
        if (peopleDetectionSwitch != null) {
            peopleDetectionSwitch.setChecked(checked);
        }
    }

    /**
     * 遠隔適時見守り設定ボタンをアクティベーション/非アクティベーションする。
     *
     */
    private void setMihariChecked(final boolean checked) {
        if (mihariSwitch != null) {
            mihariSwitch.setChecked(checked);
        }
    }

    /**
     * リモコン通知ボタンの状態を設定する。
     *
     */
    private void setRemoteNoticeChecked(final boolean checked) {
        if (remoteNoticeSwitch != null) {
            remoteNoticeSwitch.setChecked(checked);
        }
    }

    /**
     * 3.気温設定のドロップダウンの状態を設定します.
     * @param checked false:無効, true:有効
     * @param upper 上限値アドイン値
     * @param lower 下限値アドイン値
     */
    private void setTemperatureNoticeSettings(final boolean checked, final String upper,
            final String lower) {
        // Only the switch is checked for null, so the spinners and both adapters must already
        // exist; onCreate creates them before its first call here.
        if (temperatureNoticeSwitch != null) {
            temperatureNoticeSwitch.setChecked(checked);
            // The spinners can be used only while the notice is on; the switch listener set in
            // onCreate keeps them in step after this.
            upperSpinner.setEnabled(checked);
            lowerSpinner.setEnabled(checked);

            // Values are held without the degree label, so the label is appended to find the item
            // by its text. Example: upper "30" becomes "30" plus the label, and its index in the
            // current upper adapter is selected.
            String upperKey = upper
                    + getString(R.string.temperature_setting_degree);
            int upperPosition = upperAdapter.getPosition(upperKey);
            String lowerKey = lower
                    + getString(R.string.temperature_setting_degree);
            int lowerPosition = lowerAdapter.getPosition(lowerKey);
            // The lookups use the current adapters, which may have been rebuilt with one
            // temperature removed, so indexes can differ from the full list.
            upperSpinner.setSelection(upperPosition);
            lowerSpinner.setSelection(lowerPosition);
        }
    }

    private void setWeatherNoticeChecked(boolean checked) {
        if (weatherNoticeSwitch != null) {
            weatherNoticeSwitch.setChecked(checked);
        }
    }

    /**
     * Receives the reply to setNotificationSetting; the constructor arguments are not kept.
     */
    private class WeatherSettingCallback implements ApplianceApi.ResponseCallback {
        private WeatherSettingCallback(final int terminalId, final int applianceId,
                final boolean pushFlg) {
        }

        @Override
        public void onError(final String command, final int errorCode, final String errorMessage) {
            if (DebugLog.WARN) {
                DebugLog.warn(WeatherSettingCallback.class, "weather setting failed:" + command);
            }

            // Failures go to the activity's onError, which dismisses the progress dialog and shows
            // the error dialog.
            NotificationSettingActivity.this.onError(command, errorCode, errorMessage);
        }

        @Override
        public void onSuccess(final String command, final JSONObject json) {
            // Success only logs, guarded by the DEBUG flag but written at warning level; nothing
            // on screen changes here.
            if (DebugLog.DEBUG) {
                DebugLog.warn(WeatherSettingCallback.class, "onComplete command : " + command);
                if (json != null) {
                    String tmpReceiveJson = json.toString();
                    DebugLog.warn(WeatherSettingCallback.class, "onComplete json : " + tmpReceiveJson);
                }
            }
        }
    }

    /** 通知設定項目取得 */
    private class NoticeListCallback implements ApplianceApi.ResponseCallback {
        /**
         * Copies the server's notice states into the activity's fields, then applies them to the
         * views through the handler.
         */
        private void parseNoticeList(final JSONObject json) {
            if (DebugLog.DEBUG) {
                String tmp = json.toString();
                DebugLog.debug(NoticeListCallback.class, String.format("completeGetNotice json:" + tmp));
            }

            try {
                // notification_list is required. If it is missing, the JSONException skips every
                // update below and the error is only printed.
                JSONArray notificationList = json.getJSONArray("notification_list");

                for (int i = 0; i < notificationList.length(); i++) {
                    JSONObject obj = notificationList.getJSONObject(i);
                    int value = obj.getInt("value");
                    // Only a value of exactly 1 means on; 0, 2 or any other number means off.
                    boolean enabled = (value == 1);

                    String name = obj.getString("name");
                    // 0:エアコン 1:空気清浄機 2:人感 3:天気 4:リモコン
                    int id = -1;
                    // Names map first to a small id and the id then to a field. An unknown name
                    // keeps id -1 and is ignored, and for a repeated name the last entry wins.
                    switch (name) {
                    case "air_conditioner":
                        id = 0;
                        break;
                    case "air_cleaner":
                        id = 1;
                        break;
                    case "human":
                        id = 2;
                        break;
                    case "weather":
                        id = 3;
                        break;
                    case "remocon":
                        id = 4;
                        break;
                    default:
                        break;
                    }

                    switch (id) {
                    case 0:
                        airconNotice = enabled;
                        break;
                    case 1:
                        airCleanNotice = enabled;
                        break;
                    case 2:
                        peopleDetectionNotice = enabled;
                        break;
                    case 3:
                        weatherNotice = enabled;
                        break;
                    case 4:
                        remoteNotice = enabled;
                        break;
                    default:
                        break;
                    }
                }

                // watch_list is optional. Without it, the temperature fields keep their earlier
                // values, which start as false and empty strings.
                if (json.has("watch_list")) {
                    JSONArray watchList = json.getJSONArray("watch_list");
                    boolean upperIsEnabled = false;
                    boolean lowerIsEnabled = false;
                    for (int i = 0; i < watchList.length(); i++) {
                        JSONObject obj = watchList.getJSONObject(i);
                        String name = obj.getString("name");
                        // 0:上限 1:下限
                        int id = -1;
                        switch (name) {
                        case "temperature_high":
                            id = 0;
                            break;
                        case "temperature_low":
                            id = 1;
                            break;
                        default:
                            break;
                        }

                        switch (id) {
                        case 0:
                            // value is read as a string and parsed as an integer, so "1" means
                            // enabled.
                            upperIsEnabled = Integer.parseInt(obj.getString("value")) == 1;
                            // A missing or empty param is replaced by the none label, which
                            // buildTemperatureSetting turns back into an empty string when the
                            // notice is off.
                            upperTemperature = (obj.has("param") && !"".equals(obj
                                    .getString("param"))) ? obj.getString("param")
                                    : getString(R.string.temperature_setting_none);
                            break;
                        case 1:
                            lowerIsEnabled = Integer.parseInt(obj.getString("value")) == 1;
                            lowerTemperature = (obj.has("param") && !"".equals(obj
                                    .getString("param"))) ? obj.getString("param")
                                    : getString(R.string.temperature_setting_none);
                            break;
                        default:
                            break;
                        }
                    }
                    // The temperature notice counts as on only when both bounds are enabled. For
                    // example, high on and low off shows the switch off.
                    if (upperIsEnabled && lowerIsEnabled) {
                        temperatureNotice = true;
                    } else {
                        temperatureNotice = false;
                    }
                }

                // Views are changed through the handler made in onCreate, so the update runs on
                // the main thread whatever thread delivers the reply.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTemperatureNoticeSettings(temperatureNotice, upperTemperature,
                                                     lowerTemperature);
                        setAirconNoticeChecked(airconNotice);
                        setAirCleanNoticeChecked(airCleanNotice);
                        setPeopleDetectionChecked(peopleDetectionNotice);
                        setRemoteNoticeChecked(remoteNotice);
                        // The weather switch is set only where the weather area is shown, matching
                        // onCreate.
                        if (isWeatherNoticeSupported()) {
                            setWeatherNoticeChecked(weatherNotice);
                        }
                    }
                });
            } catch (JSONException e) {
                // A parse failure leaves the screen at its defaults and shows no error dialog.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final String command, final int errorCode, final String errorMessage) {
            if (DebugLog.WARN) {
                DebugLog.warn(NoticeListCallback.class, "notice setting failed:" + command);
            }

            NotificationSettingActivity.this.onError(command, errorCode, errorMessage);
        }

        @Override
        public void onSuccess(final String command, final JSONObject json) {
            // Only the appliance_get command is parsed; any other command is logged and dropped.
            if (command.equals("appliance_get")) {
                parseNoticeList(json);
            } else {
                if (DebugLog.WARN) {
                    DebugLog.warn(NoticeListCallback.class, "Not support command:" + command);
                }
            }
        }
    }

    private void showSettingCompleted() {
        // メッセージ
        String message = getString(R.string.complete_notify_setting);

        // Any result from the message dialog leaves the screen through finishWithResult.
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(final int result) {
                finishWithResult();
            }
        });
    }

    /**
     * サーバから取得した設定をUIに反映する
     */
    private void loadSettingsToViews() {
        // Runs on the main thread after onSuccess stores the terminal list; only the first entry
        // is shown.
        TerminalInfo info = settingsList.get(0);
        // Remote watch is shown from the entry only when available, since its area is hidden
        // otherwise.
        if (mihariAvailable) {
            setMihariChecked(info.containsCurrentKindOneDevice());
        }
        setApplianceInfoChecked(info.containsCurrentBox());
    }

    /**
     * Shared error path for this activity's own requests and for both inner callbacks; posting to
     * the handler makes dismissing the progress dialog and showing the error run on the main
     * thread.
     */
    @Override
    public void onError(final String command, final int errorCode, final String errorMsg) {
        // エラーの場合
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showErrorDialog(command, errorCode, errorMsg);
            }
        });
    }

    /**
     * エラー時のダイアログ表示
     *
     * @param command
     *            コマンド名
     * @param errorCode
     *      　　　エラーコード
     * @param errorMsg
     *            エラーメッセージ
     */
    protected void showErrorDialog(String command, int errorCode, String errorMsg) {
        // Picks the message text from the error code and string, then shows one dialog whose
        // result either returns to the appliance list or calls finishWithResult.
        String message = "";

        // -1 marks errors with no HTTP status, and errorMsg then names the kind; any other code is
        // treated as an HTTP error and gets the system message.
        if (errorCode == -1) {
            // jsonがパースできない場合などのエラーコード
            if (errorMsg.equals(ResultCodes.ERROR_NETWORK)) {
                // cloud関連エラー
                message = getString(R.string.error_cloud);

                if (DebugLog.WARN) {
                    DebugLog.warn(getClass(), getString(R.string.error_cloud));
                }
            } else if (errorMsg.equals(ResultCodes.ERROR_TIMEOUT)) {
                // cloud関連エラー timeout
                message = getString(R.string.error_timeout);
                if (DebugLog.WARN) {
                    DebugLog.warn(getClass(), getString(R.string.error_timeout));
                }
            } else if (errorMsg.equals(ResultCodes.ERROR_RELOGIN)) {

                message = getString(R.string.error_relogin);
                if (DebugLog.WARN) {
                    DebugLog.warn(getClass(), getString(R.string.error_relogin));
                }

                // isInitialized serves here as a re-login flag: it is set only on this branch, and
                // the dialog listener below reads and clears it.
                isInitialized = true;

            } else {
                message = getString(R.string.error_system);
                if (DebugLog.WARN) {
                    DebugLog.warn(getClass(), getString(R.string.error_system));
                }
            }
        } else {
            // http エラー
            message = getString(R.string.error_system);
            if (DebugLog.WARN) {
                DebugLog.warn(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
            }
        }

        // メッセージ
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(final int result) {
                // After a re-login error, the flag is cleared and the app goes to the appliance
                // list with this activity; every other error leaves through finishWithResult. For
                // example, errorCode -1 with ERROR_TIMEOUT shows the timeout message and then
                // calls finishWithResult.
                if (isInitialized) {
                    isInitialized = false;
                    ActivityNavigator navi = ActivityNavigator.getInstance();

                    // メイン画面へ遷移
                    BaseDialogActivity activity = NotificationSettingActivity.this;
                    activity.asBaseDialogActivity();
                    navi.toApplianceListDefault(activity);

                } else {
                    // 終了
                    finishWithResult();
                }
            }
        });
    }

    /** 正常受信時のコールバック
     * @param command コマンド名
     * @param ret 結果
     * */
    @Override
    public void onSuccess(final String command, final JSONObject ret) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(getClass(), "onComplete");
        }

        // ダイアログを消す。
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is dismissed for every command, before the command is even
                // checked.
                dismissProgress();
            }
        });

        try {
            // compareTo returning 0 is plain string equality. The GET command is parsed into
            // settingsList, and setting/terminal shows the completion message.
            if (command.compareTo("setting/terminal_GET") == 0) {
                // Parsed on the thread that delivered the reply; the views are filled later
                // through the handler.
                settingsList = SmartLinkApi.parseTerminalList(ret);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadSettingsToViews();
                    }
                });
            } else if (command.compareTo("setting/terminal") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSettingCompleted();
                    }
                });
            } else {
                if (DebugLog.WARN) {
                    DebugLog.warn(getClass(), "Not support command:" + command);
                }
            }
        } catch (JSONException e) {
            // Only parseTerminalList can throw here. settingsList then keeps its earlier value,
            // which is null if no list arrived before, and a general error is shown.
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(command, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // A back-key press is swallowed only in pairing display, where the back button is also
        // hidden; all other keys pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // BackKeyにイベントを渡さない
            if(pairingDisplay) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.DEBUG) {
            DebugLog.debug(getClass(), ">> onCreate <<");
        }
        // When isRedirectingToSplash reports true, the layout and fields are never set up, and
        // onPostCreate makes the same check before starting its requests.
        if (isRedirectingToSplash()) {
            return;
        }
        setContentView(R.layout.notification_setting);

        // Created on the thread running onCreate, the main thread, so every post from the
        // callbacks runs there.
        handler = new Handler();

        // settingsApi serves the terminal fetch and registration, while the notification reads and
        // writes go through AppModel's ApplianceApi.
        settingsApi = AppModel.getInstance().getSmartLinkApi();

        Intent intent = getIntent();
        // Saved state takes priority over the intent when it exists; the static fields are
        // assigned again either way.
        if (savedInstanceState != null) {
            // 選択対象アプライアンス取得
            appliance = savedInstanceState.getParcelable("APPLIANCE");

            storeCode = savedInstanceState.getInt("STORE_CODE_AREA");

            mihariAvailable = savedInstanceState.getBoolean("MIHARI_AREA");

            propertyMap = savedInstanceState.getInt("PROPERTY_MAP_AREA");

            pairingDisplay = savedInstanceState.getBoolean("PAIRING_DISPLAY");

        } else {
            // 選択対象アプライアンス取得
            intent.getStringExtra("appliance_id");
            // The appliance_id extra read just above is dropped. Only the parcelable is used, and
            // it must be non-null because its fields are read below.
            appliance = intent.getParcelableExtra("APPLIANCE");

            // 現在選択されているアプライアンスを保持する
            AppModel.getInstance().setSelectedAppliance(appliance);

            // Missing extras fall back to 0, false, -1 and false; a propertyMap of -1 turns
            // weather support off.
            storeCode = intent.getIntExtra("store_code", 0);

            mihariAvailable = intent.getBooleanExtra("mihari_available", false);

            propertyMap = intent.getIntExtra("property_map", -1);

            pairingDisplay = intent.getBooleanExtra("pairing_display", false);

        }

        // 地域が1の場合は「部屋の見守り」と表記する
        mihariArea = (LinearLayout) findViewById(R.id.mihariArea);
        mihariSwitch = (SwitchCompat) findViewById(R.id.btnMihari);
        if (mihariAvailable) {
            mihariArea.setVisibility(View.VISIBLE);
            // storeCode 1 swaps the title and explanation for the room-watch wording.
            if (storeCode == 1) {
                TextView textMihari = (TextView) findViewById(R.id.textMihari);
                textMihari.setText(R.string.label_room_watch_setting);
                TextView explanationMihari = (TextView) findViewById(R.id.explanationMihari);
                explanationMihari.setText(R.string.explanation_room_watch_setting);
            }
        } else {
            mihariArea.setVisibility(View.GONE);
        }

        aircleanNoticeArea = (LinearLayout) findViewById(R.id.aircleanNotice);
        airconNoticeArea = (LinearLayout) findViewById(R.id.airconNotice);
        airconNoticeSwitch = (SwitchCompat) findViewById(R.id.btnAirConNotice);
        airCleanNoticeSwitch = (SwitchCompat) findViewById(R.id.btnAirCleanNotice);
        // The air-cleaner notice area is hidden for every device class, and air cleaners also hide
        // the air-conditioner area.
        if ("AIR_CLEANER".equals(appliance.deviceClass)) {
            // 空気清浄機の場合はどちらの設定も表示しない
            aircleanNoticeArea.setVisibility(View.GONE);
            airconNoticeArea.setVisibility(View.GONE);
        } else {
            // 見守りエアコン設定を表示する
            aircleanNoticeArea.setVisibility(View.GONE);
            airconNoticeArea.setVisibility(View.VISIBLE);
        }

        remoconNoticeArea = (LinearLayout) findViewById(R.id.remoconNotifArea);
        // Hidden by default and shown only for AIR_CON; revision 18 or later switches to the
        // remote-timer wording.
        remoconNoticeArea.setVisibility(View.GONE);
        remoteNoticeSwitch = (SwitchCompat) findViewById(R.id.btnRemote);
        TextView btnRemoteLabel = (TextView) findViewById(R.id.btnRemoteLabel);
        TextView textViewRemoteExplanation = (TextView) findViewById(R.id.remoteDescription);

        // エアコン
        if ("AIR_CON".equals(appliance.deviceClass)) {
            remoconNoticeArea.setVisibility(View.VISIBLE);
            if (appliance.revision >= 18) {
                btnRemoteLabel.setText(getString(R.string.label_remote_timer_setting));
                textViewRemoteExplanation.setText(getString(R.string.explanation_remote_timer_setting));
            }
        }

        // When AppUtils.isGlobal() is true, the appliance-info label and explanation use the
        // global strings.
        if (AppUtils.isGlobal()) {
            TextView textview = (TextView) findViewById(R.id.textApplianceInfo);
            textview.setText(R.string.label_aircon_info_setting_global);
            TextView explanation_info_setting = (TextView) findViewById(R.id.explanation_info_setting);
            explanation_info_setting.setText(R.string.explanation_aircon_info_setting_global);
        }

        // 気温ここから----------------------------------------------------------
        temperatureNoticeArea = (LinearLayout) findViewById(R.id.temperatureNotice);

        // 下限と上限のスピナーを設定
        upperAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources()
                .getStringArray(R.array.temperature_setting_list));
        // Both spinners start with the full resource list and a drop-down layout; the refresh
        // methods later swap in trimmed lists.
        upperAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        lowerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources()
                .getStringArray(R.array.temperature_setting_list));
        lowerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        upperSpinner = (Spinner) findViewById(R.id.temperatureSettingSpinnerUpper);
        upperSpinner.setAdapter(upperAdapter);
        lowerSpinner = (Spinner) findViewById(R.id.temperatureSettingSpinnerLower);
        lowerSpinner.setAdapter(lowerAdapter);

        TextView explanationTemperatureNotice;
        explanationTemperatureNotice = (TextView) findViewById(R.id.explanationtemperatureNotice);
        // Temperature watch is shown only for devices that are not air cleaners and have revision
        // 18 or later.
        if ("AIR_CLEANER".equals(appliance.deviceClass) || (appliance.revision < 18)) {
            temperatureNoticeArea.setVisibility(View.GONE);
        } else {
            temperatureNoticeArea.setVisibility(View.VISIBLE);
            explanationTemperatureNotice.setText(R.string.explanation_aircon_temperature_notice_setting);
        }

        temperatureNoticeSwitch = (SwitchCompat) findViewById(R.id.btnTemperatureNotice);
        // Listeners are attached only when the area is shown, so a hidden area never rebuilds its
        // spinners.
        if (temperatureNoticeArea.getVisibility() == View.VISIBLE) {
            upperSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    // A spinner that is not focusable is treated as changed by code, from the
                    // first layout or a refresh, and only sets the flag back. A user pick finds it
                    // focusable and rebuilds the other spinner.
                    if (upperSpinner.isFocusable()) {
                        // 下限値値と上限値が重ならないようにスピナーを連動させる
                        refreshLowerTemperatureSpinner();
                    } else {
                        upperSpinner.setFocusable(true);
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
            // Starts muted so the first selection event after the adapter is set does not rebuild
            // the lower spinner.
            upperSpinner.setFocusable(false);

            lowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    if (lowerSpinner.isFocusable()) {
                        // 上限値と下限値が重ならないようにスピナーを連動させる
                        refreshUpperTemperatureSpinner();
                    } else {
                        lowerSpinner.setFocusable(true);
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
            lowerSpinner.setFocusable(false);

            // Starts with the notice off and both spinners disabled until parseNoticeList applies
            // the server values.
            setTemperatureNoticeSettings(false, "", "");

            temperatureNoticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                        final boolean isChecked) {
                    // Keeps both spinners enabled exactly while the switch is on.
                    upperSpinner.setEnabled(isChecked);
                    lowerSpinner.setEnabled(isChecked);
                }
            });
        }
        // 気温ここまで----------------------------------------------------------

        // 人感ここから----------------------------------------------------------
        peopleDetectionArea = (LinearLayout) findViewById(R.id.peopleDetection);
        peopleDetectionSwitch = (SwitchCompat) findViewById(R.id.btnPeople);

        TextView explanationPeopleDetection;
        explanationPeopleDetection = (TextView) findViewById(R.id.explanationPeople);
        // People detection also needs FeatureFrameParser.hasSensor to report a sensor in the
        // appliance's raw data.
        if ("AIR_CLEANER".equals(appliance.deviceClass)
                || (appliance.revision < 18)
                || (!FeatureFrameParser.hasSensor(appliance.getRawData()))) {
            peopleDetectionArea.setVisibility(View.GONE);
        } else {
            peopleDetectionArea.setVisibility(View.VISIBLE);
            explanationPeopleDetection.setText(R.string.explanation_aircon_people_detection_setting);
        }
        // 人感ここまで----------------------------------------------------------

        // アプライアンス情報
        applianceInfoSwitch = (SwitchCompat) findViewById(R.id.btnApplianceInfo);

        // 天気通知
        weatherNoticeArea = (LinearLayout)findViewById(R.id.weatherNotifArea);
        weatherNoticeSwitch = (SwitchCompat)findViewById(R.id.btnWeatherNotif);
        // Uses the same check as the weather handling in sendNoticeSettings and parseNoticeList,
        // so a hidden area is never read or set.
        if (isWeatherNoticeSupported()) {
            weatherNoticeArea.setVisibility(View.VISIBLE);
        } else {
            weatherNoticeArea.setVisibility(View.GONE);
        }

        // 戻るボタン
        final Button backButton = (Button) findViewById(R.id.btnCancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The back button closes the screen without finishWithResult, so no navigation
                // follows; it is hidden in pairing display.
                finish();
            }
        });

        // 汎用レイアウトの場合はバックボタンを表示しない
        if (pairingDisplay) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        // OKボタン
        final Button okButton = (Button) findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Both requests go out one after the other without waiting. The notification
                // request's own success only logs, so the completion message comes from this
                // activity's onSuccess.
                sendNoticeSettings();

                submitApplianceSettings();

            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // Action Barを利用するための準備
        if (!pairingDisplay && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Action Barの戻るボタンを押した時の処理を記入
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 戻るボタン処理
                onBackPressed();
            }
        });

        LinearLayout contentView = (LinearLayout)findViewById(R.id.setting_content_view);
        // Elevation exists only from Lollipop on, so older versions get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 影をつけるZ軸座標を設定する。
            contentView.setElevation(8f);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isRedirectingToSplash()) {
            return;
        }

        // Both loads start once creation is complete: the per-appliance notice states and the
        // terminal info. Their replies fill the views independently and in either order.
        requestNoticeSettings();
        requestNotifySettings();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(getClass(), ">> onRestoreInstanceState <<");
        }

        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and reads the same keys except STORE_CODE_AREA, so the values match
        // what onCreate already read from this bundle.
        appliance = savedInstanceState.getParcelable("APPLIANCE");

        mihariAvailable = savedInstanceState.getBoolean("MIHARI_AREA");

        propertyMap = savedInstanceState.getInt("PROPERTY_MAP_AREA");

        pairingDisplay = savedInstanceState.getBoolean("PAIRING_DISPLAY");

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);

        // These keys match those read in onCreate and onRestoreInstanceState; storeCode is read
        // back only in onCreate.
        outState.putParcelable("APPLIANCE", appliance);
        outState.putInt("STORE_CODE_AREA", storeCode);
        outState.putBoolean("MIHARI_AREA", mihariAvailable);
        outState.putInt("PROPERTY_MAP_AREA", propertyMap);
        outState.putBoolean("PAIRING_DISPLAY", pairingDisplay);
    }

}
