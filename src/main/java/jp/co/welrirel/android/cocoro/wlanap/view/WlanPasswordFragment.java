/*
 * Collects the Wi-Fi password and security type for an SSID given in the fragment arguments, then
 * hands them to a WlanInfoSender presenter that fetches a public key and sends the data. The
 * presenter reports back through the WlanSettingView callbacks on this fragment: success swaps in
 * the connection guide, and failures record flags and show an error dialog. A failure that arrives
 * while paused only sets its flag and re-enables the button, and onResume replays the dialog.
 * Dialog answers come back through onActivityResult, and the request codes 1, 2 and 3 there match
 * the codes passed to MessageDialogFragment.show.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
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
 * WLANパスワード入力画面.
 */
public class WlanPasswordFragment extends BaseFragment<WlanSettingPresenter>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener,
        WlanSettingView, BaseFragment.Listener {

    /**
     * ログ用タグ.
     */
    public static final String TAG = WlanPasswordFragment.class.getSimpleName();

    /**
     * EOJから求めた値.
     */
    private int securityType;

    /**
     * パスワード入力欄.
     */
    private EditText passwordField;

    /**
     * 接続ボタン.
     */
    private Button connectButton;

    /**
     * EOJ.
     */
    private String eoj;

    /**
     * セキュリティ選択欄.
     */
    private Spinner securitySpinner;

    /**
     * IME制御マネージャー.
     */
    private InputMethodManager inputMethodManager;

    /**
     * 最小パスワード長さ.
     */
    private int minPasswordLength;

    /**
     * 鍵取得失敗したかどうか
     */
    private boolean rsaFailed;

    /**
     * 接続情報送信失敗したかどうか
     */
    private boolean sendFailed;

    /**
     * 鍵取得失敗コード
     */
    private int rsaErrorCode;

    /**
     * 鍵取得失敗のメッセージ
     */
    private String rsaErrorMessage;

    /**
     * 新しいインスタンスを返す.
     *
     * @param transitFrom 遷移元Index
     * @param ssid ssid
     * @param eoj eoj
     * @return 新しいインスタンス
     */
    public static WlanPasswordFragment newInstance(final int transitFrom, final String ssid,
                                                   final String eoj) {
        // The argument keys written here must match the ones onCreateView and onClick read back
        // for the SSID and EOJ.
        WlanPasswordFragment f = new WlanPasswordFragment();

        Bundle args = new Bundle();
        args.putInt("extra_key_transit_from", transitFrom);
        args.putString("extra_key_ssid", ssid);
        args.putString("extra_key_eoj", eoj);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Fragment用の画面を作成する
        View v = inflater.inflate(R.layout.fragment_wlan_password, container, false);

        // 接続先のSSID
        TextView ssidView = (TextView) v.findViewById(R.id.ssid_text);
        // Expects the fragment to have been built by newInstance; without arguments getArguments
        // returns null and this line throws.
        ssidView.setText(getArguments().getString("extra_key_ssid"));

        // 画面底 のタッチ時はフォーカスをクリア
        ScrollView sv = (ScrollView) v.findViewById(R.id.scroll_view);
        // Touches on the scroll area go to onTouch, which hides the keyboard but returns false, so
        // scrolling still works.
        sv.setOnTouchListener(this);

        // ツールバーの設定
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.aplib_title_wlan_password);
        ((WlanAPListActivity) getActivity()).setSupportActionBar(toolbar);
        ((WlanAPListActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without this the fragment is not offered the toolbar home item, and
        // onOptionsItemSelected would never see android.R.id.home.
        setHasOptionsMenu(true);

        // [パスワードを表示]チェックボックス
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.show_password_check);
        // チェック状態変化イベント追加
        checkBox.setOnCheckedChangeListener(this);

        // パスワード
        passwordField = (EditText) v.findViewById(R.id.password_edit);

        // パスワード入力形式をパスワードのみに変更
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // セキュリティ選択欄の初期化
        securitySpinner = (Spinner) v.findViewById(R.id.security_spinner);
        // 先頭の項目を選択状態にする
        securitySpinner.setSelection(0, false);

        // セキュリティ選択の変更リスナ
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int position, final long id) {

                // Position 1 is taken to be OPEN, the same rule onClick uses when it compares the
                // selection with secList[1]. Both depend on the spinner listing its entries in the
                // order of aplib_security_types. The field is cleared so that no leftover password
                // is sent for an open network.
                if (position == 1) {
                    // OPENが選択された
                    passwordField.getText().clear();
                    // パスワードフィールドを入力不可にするため
                    passwordField.setFocusable(false);
                    passwordField.setEnabled(false);
                    // パスワード表示チェックボックスを非活性に
                    checkBox.setEnabled(false);
                } else {
                    // Re-enabling undoes the OPEN branch; setFocusableInTouchMode is restored as
                    // well because setFocusable(false) also turns off focus in touch mode.
                    passwordField.setFocusable(true);
                    passwordField.setEnabled(true);
                    passwordField.setFocusableInTouchMode(true);
                    checkBox.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // 特に処理なし
            }
        });

        // 最小パスワード長さの取得
        minPasswordLength = getResources().getInteger(R.integer.aplib_min_password_length);

        // ボタン設定
        // 接続
        connectButton = (Button) v.findViewById(R.id.connect_button);
        // The click goes to onClick, which checks the view id before doing anything.
        connectButton.setOnClickListener(this);

        // air_naリージョンの場合は接続ボタンの表示を変更
        if ("air_na".equals(RegionHelper.getRegion(getContext()))) {
            // For the air_na region only the label changes; the click behaviour is the same.
            connectButton.setText(R.string.aplib_connect_button_na);
        }

        // EOJ情報をExtraから取得
        eoj = getArguments().getString("extra_key_eoj");

        inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A new presenter is made each time the view is created, so onClick can only send after
        // onCreateView has run.
        presenter = new WlanInfoSender(getContext(), this);

        // failedは立ってないこと想定。
        rsaFailed = false;
        // These flags are reset only here, so a failure recorded earlier stays set until the view
        // is created again.
        sendFailed = false;

        return v;
    }

    /**
     * The menu item has been selected.
     *
     * @param item The menu item that was selected.
     * @return {@code false} to allow normal menu processing to proceed, {@code true} to consume it
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onDismissed, so going back still checks Wi-Fi first, the
            // same as a plain back press would not.
            case android.R.id.home:
                onDismissed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 公開鍵取得とデータ送信のプログレスは表示している可能性があるので確実に消す
        dismissProgressDialogs();
        // Any open dialogs are closed on pause; the failure flags let onResume show the error
        // again.
        MessageDialogFragment.dismissAll(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // 失敗によりここに来た場合はエラーダイアログ表示
        if (rsaFailed) {
            onRsaPubFailed(rsaErrorCode, rsaErrorMessage);
        } else if (sendFailed) {
            onSendFailed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // getView is null once the view has been destroyed; then there is no window token to hide
        // the keyboard from.
        if (getView() != null) {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            getView().clearFocus();
        }
    }

    @Override
    public void detach() {
        // Called by the presenter when fetching the key is cancelled; it only logs, so the connect
        // button disabled in onClick stays disabled on this path.
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:onGetRsaPubCanceled");
        }
    }

    /**
     * 接続情報を送信失敗した場合のステータス変更イベントの通知.
     */
    @Override
    public void onSendFailed() {
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:sendWlanInfo connect failed");
            Toast.makeText(getContext(), "SendWlanInfo失敗。", Toast.LENGTH_SHORT).show();

        }

        // sendWlanInfo失敗を記録する
        sendFailed = true;

        // When not paused, the dialog is shown with request 1, and an OK there resets networks and
        // leaves the screen. When paused, the button is re-enabled and onResume shows the dialog
        // later because sendFailed is set.
        if (!paused) {
            // EOJに応じた値を取得する
            securityType = ResultCodeParser.parseCode(eoj);
            // parseCode turns the EOJ into a string resource id. An air conditioner gets the
            // security error, an air purifier gets the auth error, and any other value gets the
            // default error.
            MessageDialogFragment.show(this, 1,
                    // 値に応じたメッセージを表示する
                    securityType == R.string.aplib_appliance_air_conditioner
                            ? R.string.aplib_error_security
                            : (securityType == R.string.aplib_appliance_air_purifier ? R.string.aplib_error_auth : R.string.aplib_error_default));
        } else {
            connectButton.setEnabled(true);
        }
    }

    /**
     * 前画面に遷移.
     */
    @Override
    public void onDismissed() {
        // The application context is used for the Wi-Fi check. The dialog (request 3) is shown
        // only when Wi-Fi is off, and its OK answer is handled in onActivityResult.
        Context activity = getActivity().getApplicationContext();

        // Wi-Fiが有効なら前画面に戻り、無効なら確認ダイアログを表示する
        if (WifiHelper.isWifiEnabled(activity)) {
            // 接続先を選択させる
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            // 確認ダイアログを表示する
            MessageDialogFragment.show(this, 3,
                    R.string.aplib_confirm_wifi_disabled);
        }

    }

    /**
     * パスワード表示チェックボックスの選択状態が変更.
     *
     * @param b b
     * @param checked checked
     */
    @Override
    public void onCheckedChanged(final CompoundButton b, final boolean checked) {

        int type;
        if (checked) {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // setInputType replaces the whole type, so the text class is set again with each password
        // variation.
        passwordField.setInputType(type);
    }

    /**
     * 接続ボタンがクリックされた.<br>
     * 入力されたパスワードの長さを確認し、<br>
     * SSID、パスワード、セキュリティ方式を送信する.
     *
     * @param v v
     */
    @Override
    public void onClick(final View v) {

        // The id check keeps the send path limited to the connect button, even though this
        // listener could be attached to other views.
        if (R.id.connect_button == v.getId()) {
            // SSID
            String ssid = getArguments().getString("extra_key_ssid");

            // パスワード
            String password = passwordField.getText().toString();

            // セキュリティの値の候補
            String[] secList = getResources().getStringArray(R.array.aplib_security_types);

            // Stays null for every selection except the second entry, so the presenter gets null
            // security for any secured network.
            String security = null;

            // プログレスを表示したまま、接続ボタンが有効の状態でボタン連打されることを防ぐため、
            // 接続ボタンを無効にする。
            connectButton.setEnabled(false);

            if (DebugFlags.logging) {
                // getSelectedItem is assumed to be non-null here and in the comparison below; the
                // spinner starts on item 0.
                Log.d(TAG, "selected Security: " + securitySpinner.getSelectedItem().toString());
                Log.d(TAG, "minimum: " + String.valueOf(minPasswordLength));
            }
            // 選択セキュリティが候補の2番目なら"OPEN"に変換
            if (secList[1].equals(securitySpinner.getSelectedItem().toString())) {
                // Example: if the spinner shows the same text as secList[1], security becomes
                // "OPEN" and the length check below is skipped, even for an empty password.
                security = "OPEN";
            }

            if (DebugFlags.logging) {
                Log.d("WLANINFO", ssid + ", " + security);
            }
            // パスワード長チェック
            if (!"OPEN".equals(security) && password.length() < minPasswordLength) {
                // Example: with a minimum of 8, the password "abc" has length 3 and is rejected
                // with request 2. OK on that dialog re-enables the button, which was disabled
                // above.
                MessageDialogFragment.show(this, 2,
                        getString(R.string.aplib_error_password_short));
                return;
            }

            // The order matters: the sender only stores these values, and it reads them later when
            // the public key arrives, after sendWlanInfo.
            presenter.setWlanInfo(ssid, password, security);
            presenter.sendWlanInfo();
        }
    }

    /**
     * 画面タッチ時に<br>
     * IME表示を消す
     *
     * @param v v
     * @param m m
     * @return boolean false
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent m) {
        // Returning false leaves the event unconsumed, so the touched view still handles it after
        // the keyboard is hidden.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        v.requestFocus();
        return false;
    }

    @Override
    public void onSendSucceeded() {
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:sendWlanInfo connect succeeded");
            Toast.makeText(getContext(), "SendWlanInfo成功。あとはB01に任せた。", Toast.LENGTH_SHORT).show();
        }
        // ファラグメント領域を切り替えAP_CP接続ガイドを表示
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The connection guide replaces this screen using the same EOJ. Commit allowing state loss
        // is used because the callback can arrive after state has been saved, when a normal commit
        // would throw.
        fragmentTransaction.replace(R.id.fragment_container, ApConnectionGuideFragment.newInstance(eoj),
                ApConnectionGuideFragment.logTag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onEncryptionFailed(int errorCode, String errorMessage) {
        // Only logs, so after a key-decoding failure no dialog is shown and the connect button
        // stays disabled.
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:Data encryption is failed");
        }
    }

    @Override
    public void onRsaPubFailed(int errorCode, String errorMessage) {
        if (DebugFlags.logging) {
            Log.d(TAG, "debug:onGetRsaPubFailed");
        }
        // 鍵取得失敗を記録する
        rsaFailed = true;
        // The code and message are kept so that onResume can replay this same dialog after a
        // pause.
        rsaErrorCode = errorCode;
        rsaErrorMessage = errorMessage;

        if (!paused) {
            // EOJに応じた値を取得する
            securityType = ResultCodeParser.parseCode(eoj);
            MessageDialogFragment.show(this, 1,
                    // 値に応じたメッセージを表示する
                    securityType == R.string.aplib_appliance_air_conditioner
                            ? R.string.aplib_error_security
                            : (securityType == R.string.aplib_appliance_air_purifier ? R.string.aplib_error_auth : R.string.aplib_error_default));
        } else {
            connectButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes 1 and 3 leave the screen on OK, after resetting networks and returning
        // home. Code 2 only re-enables the connect button. Any other answer changes nothing.
        switch (requestCode) {
            case 1:// 鍵取得・SetWlanInfo処理失敗確認時
            case 3:// Wi-Fi無効処理確認時
            {
                if (resultCode == Activity.RESULT_OK) {
                    // WLAN設定をリセットする
                    WifiHelper.resetNetworks(getContext());
                    RegionHelper.returnToHome(getContext(), 3);
                    // 本画面を終了する
                    getActivity().finish();
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // 接続できるようにボタンを有効に
                    connectButton.setEnabled(true);
                }
                break;
            }
            default:
                break;
        }
    }
}
