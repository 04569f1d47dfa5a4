/*
 * Collects an SSID, password and encryption type, validates them and hands them to a presenter for
 * sending, then reacts to the presenter's success and failure callbacks. onCreateView wires the
 * widgets, reads eoj and creates a WlanInfoSender as the presenter with this fragment as its view.
 * onClick disables the connect button, derives the encryption key from the spinner, and then
 * either shows an error dialog or calls setWlanInfo followed by sendWlanInfo. Success replaces the
 * screen with ApConnectionGuideFragment. RSA-key and send failures are kept in flags so onStart
 * can replay them, and every dialog reports back through onActivityResult under hard-coded request
 * codes 1 to 4.
 */
package jp.co.welrirel.android.cocoro.wlanap.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.wifi.RegionHelper;
import app.wifi.ResultCodeParser;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.MessageDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.ApConnectionGuideFragment;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * WLAN接続先登録画面Fragment.
 */
public class WlanSettingFragment extends BaseFragment<WlanSettingPresenter>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, WlanSettingView,
        View.OnTouchListener, BaseFragment.Listener {

    /** このFragmentのタグ. */
    public static final String TAG = WlanSettingFragment.class.getSimpleName();

    /** 暗号方式「無」. */
    private static final String ENCRYPTION_OPEN = "OPEN";

    /** SSID入力フォーム. */
    private EditText ssidEdit;

    /** パスワード入力フォーム. */
    private EditText passwordEdit;

    /** 暗号方式選択スピナー. */
    private android.widget.Spinner securitySpinner;

    /** 接続ボタン. */
    private Button connectButton;

    /** パスワード最小文字数. */
    private int passwordMinLength;

    /** ソフトキーボード表示用インスタンス. */
    private InputMethodManager inputMethodManager;

    /** eoj. */
    private String eoj;

    /** RSA公開鍵取得失敗フラグ. */
    private boolean rsaFailed;

    /** sendWLAN情報失敗フラグ. */
    private boolean sendFailed;

    /** RSA公開鍵取得失敗errorCode. */
    private int errorCode;

    /** RSA公開鍵取得失敗errorMessage. */
    private String errorMessage;

    /** sendWLAN情報失敗errorResId. */
    private int errorResId;



    /**
     * インスタンスを返す.
     *
     * @return Fragment インスタンス
     */
    public static WlanSettingFragment newInstance(
            final int transitFrom,
            final String ssid,
            final String eoj) {
        // Only eoj is read back later, in onCreateView, from the extra_key_eoj entry.
        final WlanSettingFragment fragment = new WlanSettingFragment();

        final Bundle args = new Bundle();
        args.putInt("extra_key_transit_from", transitFrom);
        args.putString("extra_key_ssid", ssid);
        args.putString("extra_key_eoj", eoj);
        fragment.setArguments(args);

        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_wlan_setting, container, false);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        scrollView.setOnTouchListener(this);
        // Toolbarの設定
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The host activity is cast to WlanAPListActivity, so this fragment can only be shown
        // inside that activity.
        toolbar.setTitle(R.string.aplib_title_wlan_setting);
        // AppCompatActivityにToolbarを設定
        ((WlanAPListActivity) this.getActivity()).setSupportActionBar(toolbar);
        ((WlanAPListActivity) this.getActivity()).
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // OptionsMenuを有効化（Fragment単位）
        setHasOptionsMenu(true);

        // ウィジェット取得
        final CheckBox passwordShowCheckBox =
                (CheckBox) rootView.findViewById(R.id.show_password_check);
        passwordShowCheckBox.setOnCheckedChangeListener(this);
        ssidEdit = (EditText) rootView.findViewById(R.id.ssid_edit);
        ssidEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordEdit = (EditText) rootView.findViewById(R.id.password_edit);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        securitySpinner = (Spinner) rootView.findViewById(R.id.security_spinner);
        // Starts on index 0 without animation; onClick compares the selected text with the first
        // aplib_security_types entry and maps a match to a null key.
        securitySpinner.setSelection(0, false);

        // securityTypeSetting
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent,
                                       final View view,
                                       final int position,
                                       final long id) {
                // For position 1 the password is cleared and both the field and the show-password
                // box are disabled. Other positions re-enable them, and focusable-in-touch-mode
                // must be set again because setFocusable(false) also turned it off.
                if (position == 1) {
                    passwordEdit.getText().clear();
                    passwordEdit.setFocusable(false);
                    passwordEdit.setEnabled(false);
                    passwordShowCheckBox.setEnabled(false);
                }
                else {
                    passwordEdit.setFocusable(true);
                    passwordEdit.setEnabled(true);
                    passwordEdit.setFocusableInTouchMode(true);
                    passwordShowCheckBox.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Do nothing
            }
        });

        eoj = getArguments().getString("extra_key_eoj");
        // The minimum length from this integer resource is enforced in onClick only when the key
        // is not OPEN.
        passwordMinLength = getResources().getInteger(R.integer.aplib_min_password_length);

        connectButton = (Button) rootView.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(this);
        if ("air_na".equals(RegionHelper.getRegion(requireContext()))) {
            connectButton.setText(R.string.aplib_connect_button_na);
        }
        inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // presenter is the inherited field, and this fragment is passed in as its view. The
        // failure flags are reset so a new view starts with no pending error replay.
        presenter = new WlanInfoSender(requireContext(), this);
        rsaFailed = false;
        sendFailed = false;
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow takes the same path as any dismissal: it pops the stack when Wi-Fi is
        // connected and otherwise shows the Wi-Fi-disabled dialog.
        case android.R.id.home:
            onDismissed();
            return true;
        default:
            if (DebugFlags.logging) {
                Log.d(TAG, "unexpected id is pressed.");
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume closes any progress dialog and every open message dialog.
        dismissProgressDialogs();
        MessageDialogFragment.dismissAll(getActivity());
    }

    @Override
    public void onStart() {
        // After super.onStart, a failure recorded earlier is replayed through its own handler. The
        // RSA failure wins when both flags are set. The flags are cleared only in onCreateView, so
        // the replay repeats on every start of the same view.
        super.onStart();
        // RSA公開鍵取得失敗 or sendWlan情報失敗の場合
        if (rsaFailed) {
            onRsaPubFailed(errorCode, errorMessage);
        }
        else if (sendFailed) {
            onSendFailed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // getView is null when no view exists. Otherwise the keyboard is hidden and focus cleared
        // before the fragment pauses.
        if (this.getView() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    this.getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            this.getView().clearFocus();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void detach() {
        // Only logs; this fragment holds no presenter link of its own to release here.
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:onGetRsaPubCanceled");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSendFailed() {
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:sendWlanInfo connect failed");
            Toast.makeText(
                    requireContext(),
                    "SendWlanInfo失敗。",
                    Toast.LENGTH_SHORT)
                .show();
        }
        // 送信失敗フラグ
        sendFailed = true;

        // paused is inherited from BaseFragment. When not paused, the error dialog opens under
        // request 1. When paused, no dialog appears and the connect button is re-enabled, while
        // sendFailed lets onStart show the dialog later.
        if (!paused) {
            // The message depends on the appliance decoded from eoj: the air-purifier name selects
            // aplib_error_auth, the air-conditioner name selects aplib_error_security, and
            // anything else selects aplib_error_default.
            errorResId = ResultCodeParser.parseCode(eoj);

            MessageDialogFragment.show(
                    this,
                    1,
                    (R.string.aplib_appliance_air_purifier == errorResId)
                    ?
                    R.string.aplib_error_auth
                    :
                    (
                        (R.string.aplib_appliance_air_conditioner == errorResId)
                        ?
                            R.string.aplib_error_security
                        :
                            R.string.aplib_error_default
                    ));
        }
        else {
            connectButton.setEnabled(true);
        }
    }

    @Override
    public void onDismissed() {
        // With Wi-Fi connected, popping the back stack returns to the previous fragment. Otherwise
        // a Wi-Fi-disabled message opens under request 4, and its OK sends the user home.
        if (WifiHelper.isWifiConnected(getActivity().getApplicationContext())) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        }
        else {
            MessageDialogFragment.show(
                    this,
                    4,
                    R.string.aplib_confirm_wifi_disabled);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        int type;
        // Only the variation changes; TYPE_CLASS_TEXT is kept in both cases, and the entered text
        // is untouched.
        if (isChecked) {
            // let disp password
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        else {
            // hide password
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        passwordEdit.setInputType(type);
    }

    @Override
    public void onClick(final View v) {
        if (R.id.connect_button == v.getId()) {

            final String ssid = ssidEdit.getText().toString();
            final String pass = passwordEdit.getText().toString();
            final String[] security = getResources().getStringArray(R.array.aplib_security_types);

            // Disabled before validation. It comes back only through an OK on dialog 2 or 3 in
            // onActivityResult, or through a failure callback that arrives while paused.
            connectButton.setEnabled(false);

            if (DebugFlags.logging) {
                Log.d(TAG, "selected Security: " + securitySpinner.getSelectedItem().toString());
                Log.d(TAG, "minimum: " + String.valueOf(passwordMinLength));
            }

            String egKey;
            // The spinner text is compared with the aplib_security_types array: entry 1 becomes
            // OPEN, entry 0 becomes null, and any other entry's displayed text is sent as the key
            // itself. The selected item must therefore be a String for the cast below.
            if (security[1].equals(securitySpinner.getSelectedItem().toString())) {
                // 無の場合
                egKey = ENCRYPTION_OPEN;
            }
            else if (security[0].equals(securitySpinner.getSelectedItem().toString())) {
                // 選択無しの場合
                egKey = null;
            }
            else {
                egKey = (String) securitySpinner.getSelectedItem();
            }

            if (DebugFlags.logging) {
                Log.d("WLANINFO", ssid + ", " + egKey);
            }

            final String baseMsg = getString(R.string.aplib_error_input_base);
            String errorMsg = baseMsg;

            // Messages accumulate under the base text, so errorMsg still equal to baseMsg means
            // the input passed. For example, an empty SSID and an empty password with a non-OPEN
            // key give base, a newline, the SSID message, a newline and the password message in
            // one dialog. A null key counts as not OPEN, so a password is required then too.
            if (ssid.length() == 0) {
                // SSIDが空
                errorMsg += "\n" + getString(R.string.aplib_error_ssid_empty);
            }

            if (!ENCRYPTION_OPEN.equals(egKey)) {
                // 暗号有りの場合
                if (pass.length() == 0) {
                    // パスワードが空っぽ
                    errorMsg += "\n" + getString(R.string.aplib_error_password_empty);
                }
                else if (pass.length() < passwordMinLength) {
                    // パスワードが最小文字数より短い
                    MessageDialogFragment.show(
                            this,
                            3, // RequestCode Hardcoded
                            getString(R.string.aplib_error_password_short));
                    // A too-short password shows its own dialog under request 3 and stops at once,
                    // so an SSID error already appended is not shown with it.
                    return;
                }
            }

            // Request 2 carries the combined message. Valid input instead goes to the presenter,
            // with setWlanInfo called before sendWlanInfo.
            if (!baseMsg.equals(errorMsg)) {
                MessageDialogFragment.show(
                        this,
                        2, // RequestCode Hardcoded
                        errorMsg);
            }
            else {
                // OK
                presenter.setWlanInfo(ssid, pass, egKey);

                presenter.sendWlanInfo();
            }
        }
        else {
            if (DebugFlags.logging) {
                Log.d(TAG, "unexpected Id is pressed.");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The touched view asks for focus, taking it off the text fields. Returning false leaves
        // the event unconsumed, so the scroll view still scrolls.
        inputMethodManager.hideSoftInputFromWindow(
                v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        v.requestFocus();
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onSendSucceeded() {
        if (DebugFlags.logging) {

            Log.d(TAG, "debug:sendWlanInfo connect succeeded");
            Toast.makeText(
                    requireContext(),
                    "SendWlanInfo成功。あとはB01に任せた。",
                    Toast.LENGTH_SHORT)
                .show();
        }
        // The setting screen is replaced without addToBackStack. commitAllowingStateLoss lets the
        // replace go through even if this callback arrives after the activity saved its state, but
        // such a change is not kept in that saved state.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(
                R.id.fragment_container,
                ApConnectionGuideFragment.newInstance(eoj),
                ApConnectionGuideFragment.logTag);
        transaction.commitAllowingStateLoss();
    }

    /** {@inheritDoc} */
    @Override
    public void onEncryptionFailed(final int errorCode,
                                   final String errorMessage) {
        // Only logs: unlike the other failure callbacks, it sets no replay flag and shows no
        // dialog.
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:Data encryption is failed");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRsaPubFailed(final int errorCode, final String errorMessage) {
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:onGetRsaPubFailed");
        }
        // RSA公開鍵取得失敗
        rsaFailed = true;
        // RSA公開鍵取得失敗errorCode
        this.errorCode = errorCode;
        // RSA公開鍵取得失敗errorMsg
        this.errorMessage = errorMessage;

        // errorCode and errorMessage are kept so the onStart replay passes the same values back
        // in. The dialog itself uses only the eoj-based message, as in onSendFailed.
        if (!paused) {
            errorResId = ResultCodeParser.parseCode(eoj);

            MessageDialogFragment.show(
                    this,
                    1,
                    (R.string.aplib_appliance_air_purifier == errorResId)
                    ?
                    R.string.aplib_error_auth
                    :
                    (
                        (R.string.aplib_appliance_air_conditioner == errorResId)
                        ?
                            R.string.aplib_error_security
                        :
                            R.string.aplib_error_default
                    ));
        } else {
            connectButton.setEnabled(true);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Codes 1 (send or RSA failure) and 4 (Wi-Fi not connected) call RegionHelper.returnToHome
        // with 3 and finish on OK. Codes 2 (input errors) and 3 (short password) re-enable the
        // connect button on OK. Any other result leaves the screen as it is.
        switch (requestCode) {
        case 1:
        case 4:

            if (resultCode == Activity.RESULT_OK) {
                RegionHelper.returnToHome(
                        requireContext(),
                        3);

                getActivity().finish();
            }
            break;

        case 2:
        case 3:

            if (resultCode == Activity.RESULT_OK) {
                // エラーダイアログOK後に接続ボタン有効化
                connectButton.setEnabled(true);
            }
            break;

        default:
            break;
        }
    }
}
