/*
 * Collects a name, room, postal code and time zone for the appliance handed in by intent, writes
 * them into that ApplianceInfo and starts pairing. onCreate fills the form from the intent on
 * first launch, or from the Bundle keys "NAME", "ZIP_CODE", "PLACE" and "appliance" after
 * recreation; onSaveInstanceState and onRestoreInstanceState use the same keys. The place button
 * opens dialog 0, whose list picks a room and keeps its id as the button tag. Next runs
 * validateInput, which on success gives the appliance to a PairingThread; that thread may ask the
 * device to flash its LED behind a lock view, then opens the confirm screen or shows an error
 * through the UI-thread handler.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ModelCodeChecker;
import jp.co.welrirel.hms.smartlink.TextValidator;
import jp.co.welrirel.hms.smartlink.TimeZoneRegistry;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.asean.R;

public class PairingInputActivity extends BaseDialogActivity {
    private Button placeButton;

    /**
     * Accepts an inserted chunk only when every character is an uppercase letter A to Z or a
     * digit; otherwise it returns "", which drops the whole chunk. Lowercase is rejected, not
     * converted: pasting "A1b" inserts nothing. An empty source (a deletion) also yields "", which
     * still lets the deletion happen.
     */
    private class AlphanumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().matches("^[A-Z0-9]+$")) {
                return source;
            } else {
                return "";
            }
        }
    }

    /**
     * The appliance being registered. It comes from the intent or the saved Bundle, validateInput
     * fills in its fields, and the same object goes to PairingThread.
     */
    private ApplianceInfo appliance;
    private ModelCodeChecker connectionChecker;
    public static final String ACTION_PAIRING_INPUT = AppModel.PACKAGE_NAME + ".PAIRING_INPUT";
    /**
     * Created in onCreate on the UI thread, so Runnables that PairingThread posts here run on the
     * UI thread and may touch views.
     */
    private Handler handler = null;
    public static final String[] ROOM_LABELS = { "リビング", "キッチン", "ダイニング", "洗面所", "寝室",
            "書斎", "納戸", "玄関", "家事室", "ベランダ", "子供部屋１", "子供部屋２", "子供部屋３", "和室１",
            "和室２", "和室３", "洋室１", "洋室２", "洋室３", };

    /**
     * Parallel lists chosen in onCreate: roomNames.get(i) is the label for roomIds.get(i). The
     * dialog and validateInput both rely on this index match.
     */
    private List<String> roomNames = null;
    private List<String> roomIds = null;

    /**
     * Puts the appliance under the "appliance" extra that onCreate reads on first launch. Returns
     * the same intent so the caller can chain calls.
     */
    public static Intent createIntentWithAppliance(Intent intent, ApplianceInfo appliance) {
        intent.setAction(ACTION_PAIRING_INPUT);
        intent.putExtra("appliance", appliance);
        return intent;
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup before any field is set; onCreateDialog and onPrepareDialog run the same
        // check so they never touch the unset lists.
        if (needsRestart()) {
            return;
        }

        handler = new Handler();

        String name = "";
        SmartLinkApi.UserInfo userInfo = AppModel.getInstance().getUserInfo();
        // The account's postal code is the default for the zip field; a "ZIP_CODE" value saved in
        // the Bundle replaces it.
        String zipcode = null;
        if(userInfo != null && userInfo.getZipCode() != null) {
            zipcode = userInfo.getZipCode().toString();
        }


        // Room ids depend only on the NA region, while room names also depend on the global build,
        // so the chosen arrays must have matching lengths for index lookups to line up.
        if(AppUtils.isNaRegion()) {
            roomIds = Arrays.asList(getResources().getStringArray(R.array.list_room_id_na));
        }else {
            roomIds = Arrays.asList(getResources().getStringArray(R.array.list_room_id));
        }

        if(AppUtils.isGlobalBuild()) {
            if(AppUtils.isNaRegion()){
                roomNames = Arrays.asList(getResources().getStringArray(R.array.list_room_name_na));
            }else {
                roomNames = Arrays.asList(getResources().getStringArray(R.array.list_room_name_global));
            }
        } else {
            roomNames = Arrays.asList(getResources().getStringArray(R.array.list_room_name_jp));
        }

        // The first room name is the default place unless the Bundle has a "PLACE" value.
        String place = roomNames.get(0);

        setContentView(R.layout.pairing_input);

        /* 回転対応 */
        if (savedInstanceState == null) {
            // First launch: the appliance and its current name come from the intent extra.
            appliance = getIntent().getParcelableExtra("appliance");

            EditText edtName = (EditText) findViewById(R.id.edtDeviceName);
            edtName.setText(appliance.applianceName);
            name = appliance.applianceName;
        }
        else {
            // Recreation: the saved appliance and any saved name, zip code and place replace the
            // defaults set above.
            appliance = savedInstanceState.getParcelable("appliance");

            String yomi = savedInstanceState.getString("NAME");
            if (yomi != null) {
                name = yomi;
            }
            yomi = savedInstanceState.getString("YOMI");
            String newZipCode = savedInstanceState.getString("ZIP_CODE");
            if(newZipCode != null) {
                zipcode = newZipCode;
            }
            String newPlace = savedInstanceState.getString("PLACE");
            if (newPlace != null) {
                place = newPlace;
            }
        }
        // Looks the status link up by the appliance key every time, because PairingThread calls
        // requestFlashLed on deviceLink.
        appliance.deviceLink = AppModel.getInstance().findApplianceStatus(appliance.getKey());

        String applianceName;
        String applianceYomi;
        // Any deviceClass other than "AIR_CON" gets the air-cleaner label and hint.
        if (appliance.deviceClass.equals("AIR_CON")) {
            applianceName = getString(R.string.pairing_device_aircon);
            applianceYomi = getString(R.string.pairing_device_aircon_yomi);
        } else {
            applianceName = getString(R.string.pairing_device_airclean);
            applianceYomi = getString(R.string.pairing_device_airclean_yomi);
        }

        TextView labelType = (TextView) findViewById(R.id.deviceType);
        labelType.setText(getString(R.string.pairing_device_regist_appliance, applianceName));

        EditText deviceName = (EditText) findViewById(R.id.edtDeviceName);
        if (deviceName != null) {
            deviceName.setText(name);
            String devicePlaceHolder = getString(R.string.pairing_device_name_hint, applianceName);
            deviceName.setHint(devicePlaceHolder);
        }

        AppCompatSpinner timeZoneSpinner = (AppCompatSpinner) findViewById(R.id.timezone_spinner);
        // Display names are built in the same order as the zone ids, so a spinner position is also
        // an index into zones. The initial selection is the position of appliance.deviceName in
        // zones; validateInput later stores the chosen zone id back into deviceName.
        List<String> zones = TimeZoneRegistry.getZonesForCountry(appliance.countryCode);
        List<String> zoneNames = new ArrayList<String>();
        final int zoneCount = zones.size();
        for (int i = 0; i < zoneCount; i++) {
            String zoneId = zones.get(i);
            String translatedName = TimeZoneRegistry.getTimezoneName(getApplicationContext(), zoneId);
            zoneNames.add(translatedName);
        }
        ArrayAdapter<String> timeZoneAdapter =
                new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, zoneNames.toArray(new String[0]));
        timeZoneSpinner.setAdapter(timeZoneAdapter);
        timeZoneSpinner.setSelection(zones.indexOf(appliance.deviceName));

        // A tap opens dialog 0, the room list built in onCreateDialog and filled in
        // onPrepareDialog.
        placeButton = (Button) findViewById(R.id.btnPlace);
        placeButton.setAllCaps(false);
        if(placeButton != null) {
            placeButton.setText(place);
            placeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(0);
                }
            });
        }

        TextView zipcodeTitle = (TextView) findViewById(R.id.zipcode_title);
        zipcodeTitle.setText(getString(R.string.pairing_zipcode));

        EditText edtZipCode = (EditText) findViewById(R.id.edtZipCode);
        String zipcodePlaceholder = getString(R.string.pairing_zipcode_hint);
        // The hint gets a sample code appended. For Canada it is "A1B2C3" and the field takes
        // plain text. For other countries it gets the digits 1 to n, where n is the country's
        // length: with n = 5 the hint ends in "12345".
        if("CA".equals(appliance.countryCode)) {
            zipcodePlaceholder += "A1B2C3";
            edtZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            for (int i = 0; i < TimeZoneRegistry.getPhoneDigitCount(appliance.countryCode); i++) {
                zipcodePlaceholder += String.valueOf(i + 1);
            }
        }
        edtZipCode.setHint(zipcodePlaceholder);
        if (edtZipCode != null) {

            InputFilter[] fArray;
            // The maximum length is the same count that validateInput requires exactly. Canada
            // also gets the uppercase alphanumeric filter.
            if("CA".equals(appliance.countryCode)) {
                fArray = new InputFilter[2];
                fArray[0] = new InputFilter.LengthFilter(TimeZoneRegistry.getPhoneDigitCount
                        (appliance.countryCode));
                fArray[1] = new AlphanumericInputFilter();
            } else {
                fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(TimeZoneRegistry.getPhoneDigitCount
                        (appliance.countryCode));
            }

            edtZipCode.setFilters(fArray);


            // Skips both a missing code and the literal text "null".
            if(zipcode != null && !zipcode.equals("null")) {
                edtZipCode.setText(zipcode);
            }
        }


        connectionChecker = new ModelCodeChecker();

        Button next = (Button) findViewById(R.id.btnNext);
        Button prev = (Button) findViewById(R.id.btnPrev);

        // The busy flag blocks repeated taps while validation and pairing start. validateInput
        // runs at once on the UI thread.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBusy()) {
                    return;
                }

                setBusy(true);
                PairingInputActivity.this.validateInput();
            }
        });

        // Sets busy before finishing so that a quick tap on Next cannot start pairing meanwhile.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBusy()) {
                    return;
                }

                setBusy(true);
                finish();
            }
        });

        /* ソフトキーボードの表示設定 */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Builds only dialog 0, the room picker; other ids go to the superclass. The list is left
     * empty here and filled in onPrepareDialog each time the dialog opens.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {

        if (needsRestart()) {
            return null;
        }

        if (id != 0) {
            return super.onCreateDialog(id, bundle);
        }

        final AlertDialog dialog;
        // API 14 and above use the Holo light dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = (new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)).create();
        }
        else {
            dialog = (new AlertDialog.Builder(this)).create();
        }
        // Touching outside does not close it; only the close button or picking a room does.
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.input_place_list, null);
        dialog.setView(layout);

        Button closeButton = (Button) layout.findViewById(R.id.btnReturn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ListView list = (ListView) layout.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked row's text becomes the button label. Its room id goes into the tag,
                // which validateInput prefers over matching the label text.
                placeButton.setText(((TextView) view).getText());
                // A position past the end of roomIds leaves the old tag in place.
                if (position < roomIds.size()) {
                    placeButton.setTag(roomIds.get(position));
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /*
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog,
     * android.os.Bundle)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (needsRestart()) {
            return;
        }

        if (id != 0) {
            super.onPrepareDialog(id, dialog, args);
            return;
        }

        // Builds a fresh adapter from roomNames in order on every showing, so list positions match
        // roomIds indexes in the item click handler.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_original_item);
        adapter.addAll(roomNames);

        ((ListView) dialog.findViewById(R.id.list)).setAdapter(adapter);
    }

    /**
     * Checks run in order, and the first failure shows a message and returns false: an empty name,
     * a name with a forbidden character, then a zip code whose length is not exactly the country's
     * count. With a count of 7, "123456" fails with a message naming 7. On success the appliance
     * is updated, pairing starts on a worker thread and true is returned.
     */
    protected boolean validateInput() {
        // 入力チェック 個数と項目不足チェック
        EditText edtName = (EditText) findViewById(R.id.edtDeviceName);
        String deviceName = edtName.getText().toString();
        if (deviceName.length() == 0) {
            showSimpleMessage(getString(R.string.error_not_input, getString(R.string.device_name)));
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.device_name)));
            }
            return false;
        }

        if (TextValidator.containsForbiddenChar(deviceName)) {
            showSimpleMessage(getString(R.string.error_input_format));
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_input_format));
            }
            return false;
        }

        EditText edtZipCode = (EditText) findViewById(R.id.edtZipCode);
        String zipCode = edtZipCode.getText().toString();

        final int zipCodeLength = TimeZoneRegistry.getPhoneDigitCount(appliance.countryCode);

        if (zipCode.length() != zipCodeLength) {
            showSimpleMessage(getString(R.string.error_zip_code_length, zipCodeLength));
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_zip_code_length, zipCodeLength));
            }
            return false;
        }

        appliance.applianceName = deviceName;
        // No tag means no room was picked in this instance, for example after recreation, because
        // only the label text is saved. The id is then found by matching the label against
        // roomNames, falling back to the first id when nothing matches.
        if (placeButton.getTag() == null) {
            appliance.category = roomIds.get(0);
            String currentPlaceString = placeButton.getText().toString();
            for (int i = 0; i < roomNames.size(); ++i) {
                if (currentPlaceString.equals(roomNames.get(i))) {
                    appliance.category = roomIds.get(i);
                    break;
                }
            }
        }
        else {
            appliance.category = (String) placeButton.getTag();
        }
        appliance.zipCode = zipCode;

        AppCompatSpinner tzSpinner = (AppCompatSpinner) findViewById(R.id.timezone_spinner);
        // The spinner holds display names, so the selected name is mapped back to a zone id before
        // it is stored.
        String timeZoneText = tzSpinner.getSelectedItem().toString();

        String zoneId = TimeZoneRegistry.getZoneIdForName(getApplicationContext(), timeZoneText);
        appliance.deviceName = zoneId;

        // sendAppliance is the same object as appliance, so replacing modelCode below also changes
        // the activity's appliance and what gets saved.
        ApplianceInfo sendAppliance = appliance;
        if (appliance.deviceClass.equals("AIR_CON")) {
            // For an air conditioner, any pattern match from connectionChecker makes modelCode "1"
            // before pairing.
            if (connectionChecker.findPatternIndex(appliance.modelCode) != -1) {
                sendAppliance.modelCode = "1";
            }
        }

        requestPairing(sendAppliance);

        return true;
    }

    /*
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }

        // Runs after onCreate and overwrites the appliance and the three text fields from the keys
        // that onSaveInstanceState wrote.
        super.onRestoreInstanceState(savedInstanceState);

        appliance = savedInstanceState.getParcelable("appliance");

        EditText edtName = (EditText) findViewById(R.id.edtDeviceName);
        if (edtName != null) {
            edtName.setText(savedInstanceState.getString("NAME"));
        }

        EditText edtZipCode = (EditText) findViewById(R.id.edtZipCode);
        if (edtZipCode != null) {
            edtZipCode.setText(savedInstanceState.getString("ZIP_CODE"));
        }

        Button btnPlace = (Button) findViewById(R.id.btnPlace);
        if (btnPlace != null) {
            btnPlace.setText(savedInstanceState.getString("PLACE"));
        }

    }

    /*
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }

        super.onSaveInstanceState(outState);

        // Saves the same four keys that onCreate and onRestoreInstanceState read. A blank field is
        // saved as "". The place button's tag is not saved.
        EditText edtName = (EditText) findViewById(R.id.edtDeviceName);
        if (edtName != null) {
            String text = edtName.getText().toString();
            if (text == null) {
                text = "";
            }
            outState.putString("NAME", text);
        }

        EditText edtZipCode = (EditText) findViewById(R.id.edtZipCode);
        if (edtZipCode != null) {
            String text = edtZipCode.getText().toString();
            if (text == null) {
                text = "";
            }
            outState.putString("ZIP_CODE", text);
        }

        Button btnPlace = (Button) findViewById(R.id.btnPlace);
        if (btnPlace != null) {
            String text = btnPlace.getText().toString();
            if (text == null) {
                text = "";
            }
            outState.putString("PLACE", text);
        }


        outState.putParcelable("appliance", appliance);
    }

    /**
     * デバイス追加処理スレッドを開始する
     */
    private void requestPairing(ApplianceInfo appliance) {
        // Starts a new PairingThread on every call; the caller does not wait for it.
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "requestFlashLed()");
        }

        (new PairingThread(appliance)).start();
    }

    /**
     * SmartLinkアプリケーションシーケンス処理用スレッド
     */
    class PairingThread extends Thread {

        /**
         * 保持コンフィグ
         */
        private ApplianceInfo appliance;

        /**
         * コンストラクタ
         *
         * @param appliance 対象コンフィグ
         */
        PairingThread(ApplianceInfo appliance) {
            // Keeps the appliance that validateInput built; run uses its model code and device
            // link.
            super();
            this.appliance = appliance;
        }

        /**
         * シーケンス処理
         */
        @Override
        public void run() {
            // result starts at 0, so skipping the LED step counts as success.
            int result = 0;

            // The LED flash runs on global builds, or when connectionChecker does not know the
            // model code. requestFlashLed blocks this worker thread, and the lock view is shown
            // before it and hidden after it through posts to the UI thread.
            if (AppUtils.isGlobalBuild() || !connectionChecker.isKnownModel(appliance.modelCode)) {
                final View lock = findViewById(R.id.lock_view);
                handler.post(
                        new Runnable() {
                            public void run() {
                                if (lock != null) {
                                    lock.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
                result = appliance.deviceLink.requestFlashLed();


                handler.post(
                        new Runnable() {
                            public void run() {
                                if (lock != null) {
                                    lock.setVisibility(View.GONE);
                                }
                            }
                        }
                );

            }
            // A result of 0 moves on to the confirm screen; any other value posts an error message
            // to the UI thread.
            if (result == 0) {
                // Navigation is skipped if the activity is no longer active.
                if (isActivityActive()) {
                    /* デバイス追加確認へ進む */
                    ActivityNavigator navigator = ActivityNavigator.getInstance();
                    asBaseDialogActivity();
                    navigator.toPairingConfirm(PairingInputActivity.this, appliance, false, 0);
                }
            }
            else {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(PairingThread.class, "アダプタとの通信失敗");
                }
                handler.post(
                        new Runnable() {
                            public void run() {
                                showSimpleMessage(getString(R.string.error_cloud));
                            }
                        }
                );
            }
        }
    }
}
