/*
 * Lets the user edit a registered appliance's name, time zone, postal code and room, then sends
 * the change through a chain of asynchronous API calls. The decide button runs validateAndSave,
 * which writes the inputs into the shared appliance object and opens confirmation dialog 0. That
 * dialog's OK listener sends the time zone right away, or first fetches cooperations and deletes
 * the one linking this appliance when the postal code or room changed. Each result arrives in
 * onSuccess or onError, which post the next step to the handler: time zone, then full device
 * info, then a completion message. That message copies the edits into the selected appliance and
 * returns to the list.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.TextValidator;
import jp.co.welrirel.hms.smartlink.TimeZoneRegistry;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.Appliance;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 機器情報修正画面.
 */
public class ApplianceModifyActivity extends BaseDialogActivity implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback {

    /** 機器情報修正画面のアクション */
    public static final String APL_MODIFY_ACTION = AppModel.PACKAGE_NAME + ".APL_MODIFY";

    /**
     * Created in onCreate on the UI thread. onSuccess and onError post every follow-up step
     * through it, so dialog and view work runs on that thread whichever thread delivers the
     * callback.
     */
    private Handler handler = null;

    /** 本Activity */
    private ApplianceModifyActivity activity;

    /** 確認ダイアログ */
    private Dialog confirmDialog;

    /** 機器情報 */
    protected ApplianceInfo appliance = null;

    /** 設置場所ボタン. */
    private Button placeButton;
    /** 部屋名と部屋IDの一覧. */
    private List<String> roomNames = null;
    /**
     * Room IDs parallel to roomNames by index: the Nth name shown in the place list maps to the
     * Nth ID, both on a list tap and when validateAndSave matches the button text, so the two
     * arrays must keep the same order.
     */
    private List<String> roomIds = null;
    /** 連携情報のJSON. */
    private JSONObject cooperations;

    /** zipCode、roomIdの修正有無の判定用フィールド */
    private String originalZipCode;
    /**
     * Postal code and room ID as they were when the screen opened from the intent. The confirm
     * listeners compare them with the edited values to decide whether cooperations must be cleared
     * first. They are set only on a fresh start, not when restoring from a saved state.
     */
    private String originalRoomId;

    /**
     * インテント作成.
     *
     * @param intent 元となるIntent
     * @param applianceInfo 機器情報
     * @return intent作成されたintent
     */
    public static Intent createIntent(Intent intent, ApplianceInfo applianceInfo) {
        // The action and the "appliance" extra are what onCreate reads back when there is no saved
        // state; the passed intent itself is modified and returned.
        intent.setAction(APL_MODIFY_ACTION);
        intent.putExtra("appliance",
                applianceInfo);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }

        super.onCreate(savedInstanceState);
        //リダイレクトチェックの結果をもとに画面の開始状態を決定する
        boolean redirectSplash = isRedirectingToSplash();
        // When redirecting, onCreate returns before setContentView, so the layout, handler and
        // fields stay unset; onCreateDialog and onPrepareDialog repeat the same check for that
        // reason.
        if (redirectSplash) {
            return;
        }

        // Kept so posted runnables can pass this screen as the SyncManager callback target and as
        // the context for PreferenceStore.getApplianceId.
        activity = this;

        setContentView(R.layout.change_aplinfo);

        // A Handler built without a looper binds to the calling thread's looper, which is the main
        // thread here.
        handler = new Handler();

        String name;
        String zipCode;
        String place = "";

        // Restoring: values come from the keys written by onSaveInstanceState, and
        // onRestoreInstanceState, which runs after onCreate, writes NAME, ZIP_CODE and PLACE into
        // the views again; originalZipCode and originalRoomId stay null in this branch.
        if (savedInstanceState != null) {

            appliance = savedInstanceState
                    .getParcelable("APPLIANCE");

            name = savedInstanceState.getString("NAME");
            if (name == null) {
                name = "";
            }
            if (savedInstanceState.getString("YOMI") == null) {
                name = "";
            }
            zipCode = savedInstanceState
                    .getString("ZIP_CODE");
            if (zipCode == null) {
                zipCode = "";
            }
            final String savedPlace = savedInstanceState.getString("PLACE");
            if (savedPlace != null) {
                place = savedPlace;
            }

        } else {

            // Fresh start: zipCode holds the postal code and category the room ID; both are
            // captured as the originals used for change detection.
            appliance = getIntent().getParcelableExtra(
                    "appliance");

            if (appliance != null) {
                name = appliance.applianceName;
                final String yomi = appliance.subCategory;
                zipCode = appliance.zipCode;
                place = appliance.category;
                originalZipCode = zipCode;
                originalRoomId = place;
            }
            else {
                name = null;
                zipCode = null;
                place = null;
            }

        }

        final TextView deviceTypeText = (TextView) findViewById(R.id.deviceType);
        // エアコンの場合
        final String deviceType;
        final String deviceTypeYomi;
        // deviceType only feeds the device name hint: AIR_CON gets the air conditioner label,
        // every other class the air purifier label.
        if (appliance.deviceClass.equals("AIR_CON")) {
            deviceType = getString(R.string.pairing_device_aircon);
            deviceTypeYomi = getString(R.string.pairing_device_aircon_yomi);
        }
        // その他
        else {
            // 空気清浄機/加湿器
            deviceType = getString(R.string.pairing_device_airclean);
            deviceTypeYomi = getString(R.string.pairing_device_airclean_yomi);
        }
        deviceTypeText.setText(getString(R.string.airclean_menu_change_appliance_info));

        //ツールバーのセットアップ
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.airclean_menu_change_appliance_info));
        }

        final EditText deviceName = (EditText) findViewById(R.id.edtDeviceName);
        final AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.timezone_spinner);
        // Time zone IDs for the appliance's country; displayTimezones holds their display names at
        // the same indexes, and the spinner works only with display names.
        final List<String> timezones = TimeZoneRegistry.getZonesForCountry(appliance.countryCode);
        final List<String> displayTimezones = new ArrayList<String>();
        for (int index = 0; index < timezones.size(); index++) {
            String zone = timezones.get(index);
            displayTimezones.add(TimeZoneRegistry.getTimezoneName(getApplicationContext(), zone));
        }

        final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this,
                R.layout.support_simple_spinner_dropdown_item,
                displayTimezones.toArray());
        spinner.setAdapter(adapter);

        // Preselects the current zone by matching its display name; validateAndSave later turns
        // the chosen display name back into an ID with getZoneIdForName.
        spinner.setSelection(adapter.getPosition(TimeZoneRegistry.getTimezoneName(
                getApplicationContext(), appliance.timezone)));


        ((TextView)findViewById(R.id.zipcode_title)).setText(getString(R.string.pairing_zipcode));
        final EditText zipCodeEdit = (EditText) findViewById(R.id.edtZipCode);

        String hint = getString(R.string.pairing_zipcode_hint);
        final InputFilter[] filters;
        // Postal code rules per country: CA switches to plain text and keeps only uppercase
        // letters and digits, other countries keep the layout's input type. Both cap the length at
        // getPhoneDigitCount, which validateAndSave also requires exactly.
        if ("CA".equals(appliance.countryCode)) {
            hint = hint + "A1B2C3";
            zipCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);

            filters = new InputFilter[]{
                    new InputFilter.LengthFilter(TimeZoneRegistry.getPhoneDigitCount(appliance.countryCode)),
                    new AlphaNumFilter(),
            };
        } else {
            // Appends sample digits to the hint: a count of 5 appends "12345", a count of 10
            // appends "12345678910", a count of 0 appends nothing.
            for (int index = 0; index < TimeZoneRegistry.getPhoneDigitCount(appliance.countryCode); index++) {
                hint = hint + String.valueOf(index+1);
            }

            filters = new InputFilter[]{
                    new InputFilter.LengthFilter(TimeZoneRegistry.getPhoneDigitCount(appliance.countryCode)),
            };
        }
        zipCodeEdit.setHint(hint);
        zipCodeEdit.setFilters(filters);

        // 部屋IDの設定処理.
        roomIds = (AppUtils.isNaRegion()) ?
                Arrays.asList(getResources().getStringArray(R.array.list_room_id_na)) :
                    Arrays.asList(getResources().getStringArray(R.array.list_room_id));

        // 国ごとに切り替える.
        roomNames = (AppUtils.isGlobalBuild()) ?
                (AppUtils.isNaRegion()) ?
                        Arrays.asList(getResources().getStringArray(R.array.list_room_name_na)) :
                            Arrays.asList(getResources().getStringArray(R.array.list_room_name_global)) :
                                Arrays.asList(getResources().getStringArray(R.array.list_room_name_jp));

        // The place button opens room list dialog 1; roomNames was picked from two region and
        // language flags and must line up with roomIds by index.
        placeButton = (Button) findViewById(R.id.btnPlace);
        placeButton.setAllCaps(false);
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Managed dialog: onCreateDialog builds it once, then onPrepareDialog refills its
                // list before every show.
                showDialog(1);
            }
        });
        // 未設定の場合は先頭の部屋名とする.
        final String defaultPlace = (place == null || place.length() == 0) ? roomNames
                .get(0) : place;

        deviceName.setHint(getString(R.string.pairing_device_name_hint, deviceType));

        if (appliance != null) {
            deviceName.setText(name);
            zipCodeEdit.setText(zipCode);
            // The button starts with the stored category, or the first room name when that is
            // empty. No tag is set here, so unless a list item is tapped validateAndSave maps this
            // text back through roomNames.
            placeButton.setText(defaultPlace);
        }

        // 決定ボタン
        final Button deciBtn = (Button) findViewById(R.id.btnDecide);
        deciBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The busy flag blocks repeated taps and is cleared only by dialog 0's dismiss
                // listener; a valid input leads validateAndSave to show that dialog.
                if (isBusy()) {
                    return;
                }
                setBusy(true);
                validateAndSave();
            }

        });

        // ソフトキーボードを表示させない
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        //リダイレクトチェックの結果をもとに画面の開始状態を決定する
        final boolean redirectSplash = isRedirectingToSplash();
        if (redirectSplash) {
            return null;
        }

        // Dialog 0 is the confirmation, with optional ID and password re-entry; dialog 1 is the
        // room picker.
        switch (id) {
        case 0:
            // Full screen with a transparent background, and not cancelled by an outside touch, so
            // the user leaves only through its buttons.
            confirmDialog = new Dialog(this, R.style.AppBaseTheme);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setContentView(R.layout.account_confirm);
            confirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            confirmDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            confirmDialog.setCanceledOnTouchOutside(false);

            // Every way out of dialog 0 (Prev, Cancel, or a dismiss from the save chain) goes
            // through here and clears the busy flag so the decide button works again.
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    asBaseDialogActivity();
                    setBusy(false);
                }
            });

            // 前へボタン
            Button prevBtn = (Button) confirmDialog.findViewById(R.id.btnPrev);
            prevBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    confirmDialog.dismiss();
                }
            });

            TextView windowTitle = ((TextView) confirmDialog.findViewById(R.id.windowTitle));
            TextView message = ((TextView) confirmDialog.findViewById(R.id.explanation));
            String descMessage;

            // With SmartLink enabled no credentials are asked: the message uses the global ID
            // text, air conditioners get an extra line, and the four ID and password views are
            // hidden below.
            if (isSmartLinkEnabled) {
                descMessage = getString(R.string.confirm_modify_appliance_global_id);
                if ("AIR_CON".equals(appliance.deviceClass)) {
                    descMessage = descMessage + "\n" +
                            getString(R.string.confirm_modify_appliance_global_id_sub);
                }
            } else {
                descMessage = getString(R.string.confirm_modify_appliance);
            }

            message.setText(descMessage);

            TextView labelId = (TextView) confirmDialog.
                    findViewById(R.id.labelSharpId);

            EditText edtIdCheck = (EditText) confirmDialog.
                    findViewById(R.id.edtSharpIdCheck);
            TextView labelPw = (TextView) confirmDialog.
                    findViewById(R.id.labelPassword);
            EditText edtPw = (EditText) confirmDialog.
                    findViewById(R.id.edtPwCheck);

            if (isSmartLinkEnabled) {
                labelId.setVisibility(View.GONE);
                edtIdCheck.setVisibility(View.GONE);
                labelPw.setVisibility(View.GONE);
                edtPw.setVisibility(View.GONE);
            }

            // OKボタン
            Button okBtn = (Button) confirmDialog.findViewById(R.id.btnOK);
            // The listener variant is picked once, from isSmartLinkEnabled at creation time,
            // because a managed dialog is built only once and then reused.
            okBtn.setOnClickListener(createAuthListener(confirmDialog));

            Button closeBtn = (Button) confirmDialog.findViewById(R.id.btnCancel);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    confirmDialog.dismiss();
                }
            });
            return confirmDialog;
        case 1: {
            // API 14 and later use the Holo light theme; older versions get the builder's default
            // theme.
            final AlertDialog dialog = (Build.VERSION.SDK_INT >= 14) ? new AlertDialog.Builder(this,
                    AlertDialog.THEME_HOLO_LIGHT).create() : new AlertDialog.Builder(this).create();
                    dialog.setCanceledOnTouchOutside(false);

                    // レイアウトを設定.
                    final LinearLayout alertLayout = (LinearLayout) getLayoutInflater().inflate(
                            R.layout.input_place_list, null);
                    dialog.setView(alertLayout);
                    // 「戻る」ボタン.
                    alertLayout.findViewById(R.id.btnReturn).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(final View view) {
                                    dialog.dismiss();
                                }
                            });
                    // リスト項目をタップされたとき.
                    final ListView listView = (ListView) alertLayout.findViewById(R.id.list);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
                            // タップされたテキストを設置.
                            placeButton.setText(((TextView) view).getText());
                            // タグにIDを設定.
                            if (position < roomIds.size()) {
                                // The tapped text goes on the button and the matching room ID into
                                // its tag, which validateAndSave prefers over text matching. When
                                // the position is past the end of roomIds, the previous tag is
                                // kept.
                                placeButton.setTag(roomIds.get(position));
                            }
                            dialog.dismiss();
                        }
                    });
                    return dialog;
        }
        default:
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        //リダイレクトチェックの結果をもとに画面の開始状態を決定する
        final boolean redirectSplash = isRedirectingToSplash();
        if (redirectSplash) {
            return;
        }

        switch (id) {
        case 0:
            EditText edtIdCheck = (EditText) dialog
                    .findViewById(R.id.edtSharpIdCheck);
            // The ID and password fields are cleared on every show, so an earlier entry is never
            // prefilled.
            edtIdCheck.setText("");
            EditText edtPwCheck = (EditText) dialog
                    .findViewById(R.id.edtPwCheck);
            edtPwCheck.setText("");
            break;

        // 設置場所リスト
        case 1:
            // 「リストの選択肢」を設定.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.list_original_item);

            // A fresh adapter is built from roomNames each time the dialog is shown.
            adapter.addAll(roomNames);
            final ListView listView = (ListView) dialog.findViewById(R.id.list);
            listView.setAdapter(adapter);
            break;

        default:
            super.onPrepareDialog(id, dialog, args);
        }

    }

    /**
     * リスナーを生成し、作成する.
     *
     * @param dialog
     *            ダイアログ.
     * @return リスナー.
     */
    private View.OnClickListener createAuthListener(final Dialog dialog) {

        // Two variants. Without SmartLink, the user must re-enter the current account's ID and
        // password. With SmartLink, the tap goes straight to the save step. Both then branch on
        // whether the postal code or room changed.
        final View.OnClickListener listener;

        // SmartLink利用が有効でない場合
        if (!isSmartLinkEnabled) {

            final EditText edtIdCheck = (EditText) dialog
                    .findViewById(R.id.edtSharpIdCheck);
            final EditText edtPwCheck = (EditText) dialog
                    .findViewById(R.id.edtPwCheck);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String errMassage;
                    final AccountInfo currentAccount = AppModel.getInstance().getCurrentAccount();
                    // The ID is trimmed and lowercased before comparison, so "  AbC " becomes
                    // "abc"; the password is compared exactly as typed.
                    final String loginId = edtIdCheck.getText().toString().trim().toLowerCase();
                    final String boxId = edtPwCheck.getText().toString();
                    String text;

                    // IDが未入力の場合
                    if (loginId.isEmpty()) {
                        // Checks run in order: empty ID, empty password, ID mismatch, password
                        // match; only the first failing case sets the message.
                        text = getString(R.string.error_not_input,
                                getString(R.string.id));
                        errMassage = text;
                        if (DebugLog.warnEnabled) {
                            text = getString(R.string.error_not_input,
                                    getString(R.string.id));
                            DebugLog.logError(getClass(), text);
                        }
                        // パスワードが未入力の場合
                    } else if (boxId.isEmpty()) {
                        text = getString(R.string.error_not_input,
                                getString(R.string.password));
                        errMassage = text;
                        if (DebugLog.warnEnabled) {
                            text = getString(R.string.error_not_input,
                                    getString(R.string.password));
                            DebugLog.logError(getClass(), text);
                        }
                        // IDが一致しない場合
                    } else if (loginId.compareTo(currentAccount.getLoginId()) != 0) {
                        errMassage = getString(R.string.error_authentication);
                        if (DebugLog.warnEnabled) {
                            text = getString(R.string.error_authentication);
                            DebugLog.logError(getClass(), text);
                        }
                        // 認証OK
                    } else if (boxId.compareTo(currentAccount.getBoxId()) == 0) {
                        // zipCode and category were already overwritten by validateAndSave. If
                        // they still equal the originals, only the settings are sent and the
                        // dialog closes. Otherwise cooperations are fetched first, and onSuccess
                        // continues from there.
                        final ApplianceModifyActivity act = ApplianceModifyActivity.this;
                        // 郵便番号、部屋名が変更されていない場合.
                        if (act.appliance.zipCode.equals(act.originalZipCode)
                                && act.appliance.category.equals(act.originalRoomId)) {
                            updateDeviceInfo();
                            confirmDialog.dismiss();
                        }
                        // 郵便番号、部屋名が変更されている場合.
                        else {
                            final AppModel appModel = AppModel.getInstance();
                            appModel.getApplianceApi().requestCooperations(appModel.getCurrentAccount().getTerminalAppId(), activity);
                        }

                        // Returning here skips the error message shown for the failing cases.
                        return;
                    } else {
                        // A wrong password gets the same authentication error as a wrong ID.
                        errMassage = getString(R.string.error_authentication);
                        if (DebugLog.warnEnabled) {
                            text = getString(R.string.error_authentication);
                            DebugLog.logError(getClass(), text);
                        }
                    }
                    // The dialog stays open after an error, so the user can retry.
                    showSimpleMessage(errMassage);

                }
            };
        } else {

            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // 郵便番号、部屋名が変更されていない場合.
                    final ApplianceModifyActivity act = ApplianceModifyActivity.this;
                    // Same change test as the credential variant, without any credential check.
                    if (act.appliance.zipCode.equals(act.originalZipCode)
                            && act.appliance.category.equals(act.originalRoomId)) {
                        updateDeviceInfo();
                        confirmDialog.dismiss();
                    }
                    // 郵便番号、部屋名が変更されている場合.
                    else {
                        final AppModel appModel = AppModel.getInstance();
                        // The dialog stays open while cooperations load; onSuccess dismisses it
                        // once the settings are being sent.
                        appModel.getApplianceApi().requestCooperations(appModel.getCurrentAccount().getTerminalAppId(), activity);
                    }
                }
            };
        }

        return listener;
    }

    /**
     * 選択中の機器情報に変更内容を反映し、一覧へ戻る.
     */
    protected void saveAndFinish() {

        // 選択中の機器情報を取得
        final AppModel model = AppModel.getInstance();
        // Copies applianceName, subCategory, zipCode, category and timezone from the edited copy into the
        // model's selected appliance; when none is selected, nothing is copied but navigation
        // still happens.
        final ApplianceInfo info = model.getSelectedAppliance();

        if (info != null) {
            info.subCategory = appliance.subCategory;
            info.zipCode = appliance.zipCode;
            info.category = appliance.category;
            info.timezone = appliance.timezone;
            info.applianceName = appliance.applianceName;
        }

        // 一覧へ遷移
        ActivityNavigator.getInstance().toApplianceListDefault(this);
        // finish removes this screen after navigating to the list.
        finish();
    }

    /**
     * タイムゾーンの設定を送信する.
     */
    private void updateDeviceInfo() {

        // First send step: only the time zone goes out here. When onSuccess receives
        // setting/boxSetting, it sends the rest through sendBoxSetting. The progress shown here is
        // dismissed in showCompleteDialog or onError.
        showProgress(activity.getString(R.string.progress_update_devinfo));
        final SmartLinkApi.TimezoneSetting applianceInfo =
                new SmartLinkApi.TimezoneSetting();
        applianceInfo.setTimezone(appliance.timezone);
        final AppModel model = AppModel.getInstance();
        model.getSmartLinkApi().requestBoxSetting(appliance.serialNumber,
                model.getAppSecret(), applianceInfo, ApplianceModifyActivity.this);

    }

    private int findCooperationId(final int applianceId) {
        try {

            // Scans the last cooperations_get response for an entry whose appliances list has at
            // least two IDs and contains applianceId. With entries {7: [3,5]} and {9: [5]} and
            // applianceId 5, the result is 7; entry 9 is skipped because it lists one ID. 0 means
            // none found and is also returned on JSON errors; onSuccess treats 0 as nothing to
            // delete.
            final JSONArray cooperationsArray = (JSONArray) cooperations.get("cooperations");
            if (cooperationsArray.length() == 0)
                return 0; // no any cooperation
            for (int i = 0; i < cooperationsArray.length(); i++) {
                final JSONObject cooperation = (JSONObject) cooperationsArray.get(i);
                final JSONArray appliances = (JSONArray) cooperation.get("appliances");
                if (appliances.length() >= 2) {
                    for (int j = 0; j < appliances.length(); j++) {
                        final int targetId = ((Integer) appliances.get(j)).intValue();
                        if (targetId != applianceId)
                            continue;
                        return cooperation.getInt("cooperation_id");
                    }

                }
            }
        } catch (final JSONException e) {
            return 0;
        }
        return 0;
    }

    /**
     * 変更完了ダイアログ表示.
     */
    private void showCompleteDialog() {
        // Closes the progress from updateDeviceInfo; saveAndFinish runs for whatever result the
        // message listener reports.
        dismissProgress();

        showMessage(getString(R.string.complete_change_device),
                new BaseDialogActivity.MessageListener() {
                    @Override
                    public void onResult(final int selected) {
                        saveAndFinish();
                    }
                });
    }

    /**
     * 入力チェック処理を行う.
     */
    private void validateAndSave() {
        final EditText name = (EditText) findViewById(R.id.edtDeviceName);
        final String nm = name.getText().toString();

        final EditText zipCodeEditText = (EditText) findViewById(R.id.edtZipCode);
        final String zipCodeStr = zipCodeEditText.getText().toString();

        // The same per-country count drives the length filter and the hint, so valid input must
        // fill it exactly.
        int phoneDigitCount = TimeZoneRegistry.getPhoneDigitCount(appliance.countryCode);

        String msg = null;
        // 入力項目チェック
        if (0 == (nm.length())) {
            asBaseDialogActivity();
            msg = getString(R.string.error_not_input,
                    getString(R.string.device_name));
            showSimpleMessage(msg);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), msg);
            }
        } else if (TextValidator.containsForbiddenChar(nm)) {
            asBaseDialogActivity();
            msg = getString(R.string.error_input_format);
            showSimpleMessage(msg);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), msg);
            }
        } else if (zipCodeStr.length() != phoneDigitCount) {
            asBaseDialogActivity();
            msg = getString(R.string.error_zip_code_length, phoneDigitCount);
            showSimpleMessage(msg);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), msg);
            }
        } else {
            hideKeyboard(name);
            // Only after every check passes are the edits written into appliance, the object the
            // confirm listeners and sendBoxSetting read.
            appliance.applianceName = nm;

            AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.timezone_spinner);
            String selectedTimezoneName = spinner.getSelectedItem().toString();

            appliance.timezone = TimeZoneRegistry.getZoneIdForName(getApplicationContext(), selectedTimezoneName);
            // A tag from a list tap wins. Otherwise the button text is matched against roomNames,
            // falling back to the first room ID when no name matches; text equal to the third name
            // yields the third ID.
            if (placeButton.getTag() == null) {
                // 一致する部屋名がなければ先頭の部屋IDとする.
                appliance.category = roomIds.get(0);
                // 表示文字列から取得.
                final String btnText = placeButton.getText().toString();
                for (int i = 0; i < roomNames.size(); i++) {
                    if (btnText.equals(roomNames.get(i))) {
                        appliance.category = roomIds.get(i);
                        break;
                    }
                }
            } else {
                appliance.category = (String)placeButton.getTag();
            }

            // zipCode carries the postal code; comparing it with originalZipCode decides
            // whether cooperations are cleared before sending.
            appliance.zipCode = zipCodeStr;

            // Opens the confirmation; onPrepareDialog clears its credential fields first.
            showDialog(0);
        }
    }

    /**
     * APIエラーが発生した時の処理を行う.
     *
     * @param apiName
     *            APIの名称
     * @param errorCode
     *            エラーコード
     * @param message
     *            エラーメッセージ
     */
    protected void handleError(final String apiName, final int errorCode,
            final String message) {

        String errorMessage;

        // With errorCode -1, the message is matched against the ResultCodes constants for cloud,
        // timeout and relogin. Anything unmatched, or any other code, becomes the generic system
        // error; the code itself is appended only in the log.
        if (errorCode == -1) {
            if (message.equals(ResultCodes.ERROR_NETWORK)) {
                errorMessage = getString(R.string.error_cloud);
                final String dlMsg = getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), dlMsg);
                }

            } else if (message.equals(ResultCodes.ERROR_TIMEOUT)) {
                errorMessage = getString(R.string.error_timeout);
                final String dlMsg = getString(R.string.error_timeout);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), dlMsg);
                }

            } else if (message.equals(ResultCodes.ERROR_RELOGIN)) {
                errorMessage = getString(R.string.error_relogin);
                final String dlMsg = getString(R.string.error_relogin);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), dlMsg);
                }

                // Marks that after the user acknowledges, the listener below should reset the flag
                // and go to the appliance list mode.
                isInitialized = true;
            } else {
                errorMessage = getString(R.string.error_system);
                final String dlMsg = getString(R.string.error_system);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), dlMsg);
                }

            }
        } else {
            errorMessage = getString(R.string.error_system);
            final String dlMsg = getString(R.string.error_system)
                    + "  getErrorCode:" + errorCode;
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), dlMsg);
            }

        }

        showMessage(errorMessage, new BaseDialogActivity.MessageListener() {
            @Override
            public void onResult(final int selected) {
                if (isInitialized) {
                    isInitialized = false;
                    final ActivityNavigator navigator = ActivityNavigator.getInstance();
                    asBaseDialogActivity();
                    navigator.toApplianceListMode(ApplianceModifyActivity.this);
                } else if (apiName
                        .compareTo("setting/deviceInfo_GET") == 0) {
                    // A failed setting/deviceInfo_GET closes the screen; any other failure leaves
                    // the user here.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and refills the views from the bundle, with missing keys becoming
        // empty text; the local placeButton finds the same view as the field.
        appliance = savedInstanceState
                .getParcelable("APPLIANCE");

        final EditText name = (EditText) findViewById(R.id.edtDeviceName);
        if (name != null) {
            String nm = savedInstanceState.getString("NAME");
            nm = nm == null ? "" : nm;
            name.setText(nm);
        }

        final EditText zipCode = (EditText) findViewById(R.id.edtZipCode);
        if (zipCode != null) {
            String zipCodeStr = savedInstanceState
                    .getString("ZIP_CODE");
            zipCodeStr = zipCodeStr == null ? "" : zipCodeStr;
            zipCode.setText(zipCodeStr);
        }

        final Button placeButton = (Button) findViewById(R.id.btnPlace);
        if (placeButton != null) {
            String placeBtnText = savedInstanceState.getString("PLACE");
            placeBtnText = placeBtnText == null ? "" : placeBtnText;
            placeButton.setText(placeBtnText);
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(savedInstanceState);

        final EditText name = (EditText) findViewById(R.id.edtDeviceName);
        if (name != null) {
            String nm = name.getText().toString();
            nm = nm == null ? "" : nm;
            // NAME, ZIP_CODE, PLACE and APPLIANCE are exactly the keys onCreate and
            // onRestoreInstanceState read back.
            savedInstanceState.putString("NAME", nm);
        }

        final EditText zipCode = (EditText) findViewById(R.id.edtZipCode);
        if (zipCode != null) {
            String zipCodeStr = zipCode.getText().toString();
            zipCodeStr = zipCodeStr == null ? "" : zipCodeStr;
            savedInstanceState.putString("ZIP_CODE", zipCodeStr);
        }

        final Button place = (Button) findViewById(R.id.btnPlace);
        if (place != null) {
            String placeBtnText = place.getText().toString();
            placeBtnText = placeBtnText == null ? "" : placeBtnText;
            savedInstanceState.putString("PLACE", placeBtnText);
        }

        // The saved appliance includes any edits validateAndSave already wrote into it.
        savedInstanceState.putParcelable("APPLIANCE", appliance);

    }

    @Override
    public void onSuccess(final String apiName, final JSONObject response) {

        final Runnable call;
        // Routes each success to the next step. cooperations_get deletes the found cooperation or
        // sends settings; cooperations_delete sends settings. setting/boxSetting sends the full
        // device info, and any other name shows the completion dialog.
        if (apiName.compareTo("cooperations_get") == 0) {
            // もし既に連携付けされていた場合は連携削除をAPIを呼ぶ
            cooperations = response;
            call = new Runnable() {

                @Override
                public void run() {
                    // The appliance ID is looked up by productCode; a cooperation ID of 0 means
                    // there is nothing to delete.
                    final int applianceId = PreferenceStore.getApplianceId(
                            activity, appliance.productCode);
                    final int cooperationId = findCooperationId(applianceId);
                    if (cooperationId != 0) {
                        final AppModel appModel = AppModel.getInstance();
                        appModel.getApplianceApi().deleteCooperation(appModel.getCurrentAccount().getTerminalAppId(),
                                String.valueOf(cooperationId), activity);
                    } else {
                        updateDeviceInfo();
                        // Dismissing dialog 0 fires its dismiss listener and clears the busy flag,
                        // while the progress from updateDeviceInfo stays up.
                        confirmDialog.dismiss();
                    }
                }
            };

        } else if (apiName.compareTo("cooperations_delete") == 0) {
            // 家電連携削除結果
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "家電連携削除結果");
            }
            call = new Runnable() {
                @Override
                public void run() {
                    updateDeviceInfo();
                    confirmDialog.dismiss();
                }
            };

        } else if (apiName.equals("setting/boxSetting")) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "ボックス設定結果");
            }
            call = new Runnable() {
                @Override
                public void run() {
                    // Second send step, carrying names, postal code and room along with the node
                    // and object codes.
                    sendBoxSetting();
                    confirmDialog.dismiss();
                }
            };

        } else {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "機器情報変更結果");
            }
            // Any success name not matched above ends the chain with the completion dialog.
            call = new Runnable() {
                @Override
                public void run() {
                    showCompleteDialog();
                }
            };

        }
        // Every branch is posted rather than run inline, so each step runs on the handler's
        // thread.
        handler.post(call);
    }

    @Override
    public void onError(final String apiName, final int errorCode,
            final String message) {
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(),
                    String.format("【ERROR】 %d:%s", errorCode, message));
        }

        // The progress is closed before the error message is shown, also on the handler's thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                handleError(apiName, errorCode, message);
            }
        });
    }

    /**
     * ボックス情報を送信する.
     */
    private void sendBoxSetting() {
        // Built from the edited appliance: zipCode is the postal code and category the room ID
        // set by validateAndSave.
        final Appliance applianceInfo = new Appliance();
        applianceInfo.setEchonetNode(appliance.groupCode);
        applianceInfo.setEchonetObject(appliance.objectCode);
        applianceInfo.setLabelPartA(appliance.deviceClass);
        applianceInfo.setModel(appliance.modelCode);
        applianceInfo.setMaker(appliance.manufacturer);
        applianceInfo.setLabelPartC(appliance.applianceName);
        applianceInfo.setLabelPartE(appliance.subCategory);
        applianceInfo.setLabelPartF(appliance.zipCode);
        applianceInfo.setLabelPartD(appliance.category);
        final AppModel model = AppModel.getInstance();
        model.getSmartLinkApi().updateDeviceInfo(appliance.serialNumber, model.getAppSecret(),
                0, applianceInfo, this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's home arrow behaves like the back key.
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /** 英数字と一致するか判断するinputFilter. */
    private class AlphaNumFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Accepts an inserted chunk only when every character is an uppercase letter or digit,
            // otherwise drops the whole chunk. Typing "a" or pasting "A1-B" inserts nothing, while
            // "A1B" goes in. A deletion's empty source fails the match and returns "", which is
            // what it inserts anyway.
            if (source.toString().matches("^[A-Z0-9]+$")) {
                return source;
            }
            return "";
        }
    }
}
