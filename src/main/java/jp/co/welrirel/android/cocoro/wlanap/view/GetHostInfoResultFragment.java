/*
 * Shows the result of a host-information lookup and lets the user either finish or move on to the
 * access-point list. newInstance stores eoj, product name, MAC and SSID as arguments, and
 * onCreateView reads them back, turns eoj into an appliance-name string resource through
 * ResultCodeParser and fills the text views. Button clicks check the Wi-Fi state first. The
 * Wi-Fi-disabled message and the back confirmation both report back through onActivityResult under
 * their two request codes, where an exit resets networks, returns home and finishes the host
 * activity.
 */
package jp.co.welrirel.android.cocoro.wlanap.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.wifi.RegionHelper;
import app.wifi.ResultCodeParser;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.ConfirmDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.MessageDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.Presenter;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanAPListActivity;
import jp.co.welrirel.android.cocoro.wlanap.wlanaplist.WlanApListFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * ホスト情報取得結果画面Fragment.
 */
public class GetHostInfoResultFragment extends BaseFragment<Presenter>
        implements View.OnClickListener, BaseFragment.Listener {

    /** ログ出力用タグ. */
    public static final String TAG = GetHostInfoResultFragment.class.getSimpleName();

    /** Wifi無効ダイアログ Request code. */
    private static final int REQUEST_CODE_WIFI_DISABLED = 1;
    /** 終了確認ダイアログ Request code. */
    private static final int REQUEST_CODE_CONFIRM = 2;

    /** Eoj. */
    private String eoj;
    /** Product Name. */
    private String produceName;
    /** MAC address. */
    private String mac;
    /** SSID. */
    private String ssid;

    /** ApplianceNameResourceId. */
    private int applianceNameId;

    /** MacAddress View. */
    private TextView macView;

    /**
     * インスタンスを返す.
     *
     * @param eoj eoj
     * @param produceName produceName
     * @param mac mac address
     * @param ssid ssid
     *
     * @return Fragment
     */
    public static GetHostInfoResultFragment newInstance(
            final String eoj,
            final String produceName,
            final String mac,
            final String ssid
            ) {
        // The values travel as arguments rather than fields so the framework can recreate the
        // fragment with them; the keys must match those read in onCreateView.
        final GetHostInfoResultFragment fragment = new GetHostInfoResultFragment();

        final Bundle bundle = new Bundle();
        bundle.putString("extra_key_eoj", eoj);
        bundle.putString("extra_key_produce_name", produceName);
        bundle.putString("extra_key_mac", mac);
        bundle.putString("extra_key_ssid", ssid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_get_host_info_result, container, false);

        // Toolbarの設定
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The host activity is cast to GetHostInfoResultActivity, so this fragment can only be
        // shown inside that activity; setHasOptionsMenu lets the toolbar's up arrow reach
        // onOptionsItemSelected.
        toolbar.setTitle(R.string.aplib_host_info_title);
        // AppCompatActivityにToolbarを設定
        ((GetHostInfoResultActivity) this.getActivity()).setSupportActionBar(toolbar);
        ((GetHostInfoResultActivity) this.getActivity()).
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((GetHostInfoResultActivity) this.getActivity()).
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.aplib_ic_arrow_back);
        // OptionsMenuを有効化（Fragment単位）
        setHasOptionsMenu(true);

        // The fields are reloaded from the arguments each time the view is created; onClick later
        // passes eoj on to the AP list.
        final Bundle bundle = getArguments();
        eoj = bundle.getString("extra_key_eoj");
        produceName = bundle.getString("extra_key_produce_name");
        mac = bundle.getString("extra_key_mac");
        ssid = bundle.getString("extra_key_ssid");

        // Appliance Name
        applianceNameId = ResultCodeParser.parseCode(eoj);

        // applianceNameId, decoded from eoj just above, is used directly as a string resource id,
        // so parseCode must return a valid one or getString throws.
        macView = (TextView) view.findViewById(R.id.host_info_mac);
        ((TextView) view.findViewById(R.id.host_info_appliance_name)).setText(getString(applianceNameId));
        ((TextView) view.findViewById(R.id.host_info_product_name)).setText(produceName);
        macView.setText(mac);
        ((TextView) view.findViewById(R.id.host_info_ssid)).setText(ssid);
        // MACアドレス可視判定の表示/非表示切替
        final TextView macAddrMessage = (TextView) view.findViewById(R.id.host_info_mac_label);
        // The MAC row and its label appear only when debug logging is on; otherwise GONE removes
        // them from the layout entirely.
        final int visible = DebugFlags.logging ? View.VISIBLE : View.GONE;
        macView.setVisibility(visible);
        macAddrMessage.setVisibility(visible);

        ((Button) view.findViewById(R.id.host_info_finish_button)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.host_info_ap_list_button)).setOnClickListener(this);

        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow does not navigate directly; it opens the same confirmation dialog
        // as the back key.
        case android.R.id.home:
            // 確認ダイアログ表示
            onDismissed();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 確認ダイアログを表示する.
     */
    @Override
    public void onDismissed() {
        // The confirmation has an empty title and yes/no buttons, and its answer returns to
        // onActivityResult under REQUEST_CODE_CONFIRM, where only RESULT_OK leaves the screen.
        ConfirmDialogFragment.show(
                this,
                REQUEST_CODE_CONFIRM,
                "",
                this.getString(R.string.aplib_dialog_msg_back_operation),
                this.getString(R.string.aplib_dialog_btn_yes_txt),
                this.getString(R.string.aplib_dialog_btn_no_txt));
    }

    @Override
    public void onClick(final View v) {

        if (v != null) {
            final int id = v.getId();

            // Wi-Fi is checked before the button id, so while Wi-Fi is off, a click on either
            // button shows the Wi-Fi-disabled message instead.
            if (WifiHelper.isWifiEnabled(
                    this.getActivity().getApplicationContext())) {

                // Opens the AP list in ALL_AP mode with this screen's eoj; this activity is not
                // finished, so it stays underneath.
                if (id == R.id.host_info_ap_list_button) {
                    if (DebugFlags.logging) {
                        Log.d("ApplianceName", getString(applianceNameId));
                    }
                    // AP 一覧
                    startActivity(
                        WlanAPListActivity.createIntent(
                            requireContext(),
                            WlanApListFragment.ApListMode.ALL_AP.ordinal(),
                            eoj));
                }
                else if (id == R.id.host_info_finish_button) {
                    // Networks are reset before finishing only on API level M and above; on older
                    // releases the activity finishes without the reset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        WifiHelper.resetNetworks(requireContext());
                    }
                    getActivity().finish();
                }
                else {
                    if (DebugFlags.logging) {
                        Log.d(TAG, "No operation is running.");
                    }
                }
            }

            // Wifi無効
            else {
                // The result of this message comes back as REQUEST_CODE_WIFI_DISABLED, which sends
                // the user home whichever way the message is closed.
                MessageDialogFragment.show(
                        this,
                        REQUEST_CODE_WIFI_DISABLED,
                        R.string.aplib_confirm_wifi_disabled);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        switch (requestCode) {

        // resultCode is not inspected here: however the Wi-Fi-disabled message closes, networks
        // are reset, RegionHelper.returnToHome is called with 5 and the activity finishes.
        case REQUEST_CODE_WIFI_DISABLED:
            WifiHelper.resetNetworks(requireContext());

            // ホームへ戻る
            RegionHelper.returnToHome(
                    requireContext(),
                    5
                );
            getActivity().finish();
            break;
        case REQUEST_CODE_CONFIRM:

            switch (resultCode) {

            // Wi-Fi is checked again when the user confirms. If it is on, the exit runs here with
            // 4. If it is off, the Wi-Fi-disabled message is shown, and its own result later
            // performs the exit with 5 instead.
            case Activity.RESULT_OK:
                if (WifiHelper.isWifiEnabled(
                        this.getActivity().getApplicationContext())) {

                    WifiHelper.resetNetworks(requireContext());

                    // ホームへ戻る
                    RegionHelper.returnToHome(
                            requireContext(),
                            4
                        );
                    getActivity().finish();

                    break;
                }
                else {
                    MessageDialogFragment.show(
                            this,
                            REQUEST_CODE_WIFI_DISABLED,
                            R.string.aplib_confirm_wifi_disabled);
                }
                break;
            // Any result other than RESULT_OK leaves the screen unchanged.
            default:
                // NOP
                break;
            }
            break;

        default:
            // Request codes this fragment did not issue are left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

}
