/*
 * Drives the access point scan-and-connect screen in one of three ApListMode modes, passed as an
 * ordinal. onStart builds the search words and a WifiConnectionManager presenter, then starts a
 * scan. The presenter reports back through the WlanApListView callbacks, and showApList either
 * auto-selects the first match or fills the adapter. Selecting an item either asks the presenter
 * to connect or, in ALL_AP mode, opens a password or manual settings fragment. The adapter's
 * listLoaded flag acts as a lock, so only one selection runs until a result or error callback sets
 * it again.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.request.HostInfo;
import app.wifi.RegionHelper;
import app.wifi.ResultCodeParser;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.ConfirmDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.MessageDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.WifiConfigHolder;
import jp.co.welrirel.android.cocoro.wlanap.view.WlanPasswordFragment;
import jp.co.welrirel.android.cocoro.wlanap.view.WlanSettingFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

public class WlanApListFragment extends BaseFragment<WlanApListPresenter>
        implements BaseFragment.Listener, WlanApListView, View.OnClickListener {
    public static final String logTag = WlanApListFragment.class.getSimpleName();

    private static final String EXTRA_KEY_TRANSIT_FROM = "extra_key_transit_from";

    private static final String EXTRA_KEY_APPLIANCE_NAME = "extra_key_applianceName";

    /**
     * The appliance name is stored only when non-null; otherwise the later read of that key in
     * onStart yields null.
     */
    public static WlanApListFragment newInstance(int transitFrom, String applianceName) {
        WlanApListFragment fragment = new WlanApListFragment();

        Bundle argument = new Bundle();
        argument.putInt(EXTRA_KEY_TRANSIT_FROM, transitFrom);

        if (null != applianceName) {
            argument.putString(EXTRA_KEY_APPLIANCE_NAME, applianceName);
        }

        fragment.setArguments(argument);
        return fragment;
    }

    private String applianceName;

    /**
     * Public because its listLoaded flag is the selection lock shared by the click handler and the
     * presenter callbacks.
     */
    public WlanApListAdapter apAdapter;

    private WlanApListFragment.OnListInteractionListener interactionListener;

    private RecyclerView apRecyclerView;
    private TextView titleText;
    private TextView descriptionText;

    /**
     * Disabled while a manual rescan runs, and re-enabled when a list arrives or Wi-Fi is found
     * disabled.
     */
    private Button scanButton;

    /**
     * Set only in the ALL_AP branch of onStart. onClick uses it to choose the rescan mode, and
     * showApList uses it to decide whether to append the skip entry.
     */
    private String applianceSsid;

    /**
     * Holds an ApListMode ordinal. onClick can change it, so later callbacks follow the mode of
     * the latest scan, not the original argument.
     */
    private int transitFrom;

    public WlanApListFragment() {
    }

    /**
     * Modes travel between components as ordinals, so reordering these constants changes what
     * existing intents and bundles mean.
     */
    public enum ApListMode {
        ONLY_SHARP_AP_AUTO,
        ONLY_SHARP_AP_SELECT,
        ALL_AP
    }

    public interface OnListInteractionListener {
        void onListFragmentInteraction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_aplist, container, false);

        apRecyclerView = (RecyclerView) view.findViewById(R.id.aplist);

        setHasOptionsMenu(true);

        // Read again on every view creation, which restores the argument mode even if a rescan in
        // onClick had changed it.
        this.transitFrom =
                getArguments().getInt(EXTRA_KEY_TRANSIT_FROM);

        AppBarLayout appBarLayout = ((AppBarLayout) view.findViewById(R.id.appbar));
        TextView headerText = ((TextView) view.findViewById(R.id.apselect_header_text));
        Toolbar toolbar = ((Toolbar) view.findViewById(R.id.toolbar));
        if (transitFrom ==  ApListMode.ALL_AP.ordinal()) {
            // 全WLANアクセスポイント選択の場合は、全AP選択用のタイトルとヘッダーにする。
            toolbar.setTitle(R.string.aplib_ap_all_ap_select_title);
            headerText.setText(R.string.aplib_ap_all_ap_select_header_text);
        } else {
            // それ以外の場合は、自動接続用のタイトルとヘッダーにする。
            toolbar.setTitle(R.string.aplib_ap_automatic_connection_title);
            headerText.setText(R.string.aplib_ap_auto_search_header_text);
        }

        ((WlanAPListActivity)getActivity()).setSupportActionBar(toolbar);
        ((WlanAPListActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((WlanAPListActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.aplib_ic_arrow_back);

        if (apRecyclerView != null) {

            Context context = view.getContext();
            apRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            // ItemClickHandler is an inner class, so its selection logic reads this fragment's
            // current transitFrom, presenter and applianceName.
            apAdapter = new WlanApListAdapter(this.interactionListener, new ItemClickHandler());
            apRecyclerView.setAdapter(apAdapter);

        }
        // コントロール情報
        scanButton = (Button)view.findViewById(R.id.ap_scan_button);
        scanButton.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.ap_list_choose_title);
        descriptionText = (TextView) view.findViewById(R.id.ap_description);
        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Releases the host reference taken from the context in onStart.
        this.interactionListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                // The toolbar up arrow takes the same confirmation path as the back key forwarded
                // by the activity.
                onDismissed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Dialogs, progress and the presenter are all torn down on pause. onStart therefore builds
        // a new presenter and starts a fresh scan each time the screen returns.
        MessageDialogFragment.dismissAll(getActivity());
        ConfirmDialogFragment.dismissAll(getActivity());
        dismissProgressDialogs();
        if (presenter != null) {
            presenter.detach();
        }
    }

    @Override
    public void onStart(){

        super.onStart();

        if (DebugFlags.logging) {
            Log.d(logTag, "onAttach from : "+ transitFrom);
        }


        // Search words are SSID filters handed to the presenter; the ALL_AP branch leaves the list
        // empty.
        List<String> searchWords = new ArrayList<>();
        // SHARP製以外を含む全AP選択以外の場合は、SSIDと比較する検索文字列を設定する。

        if (transitFrom == ApListMode.ONLY_SHARP_AP_AUTO.ordinal()) {

            // Both filtered modes use the same prefix word. Only AUTO mode records the current
            // connection, so a manual rescan in SELECT mode does not overwrite the saved
            // configuration.
            searchWords.add("AP-SHARP-");
            titleText.setText(R.string.aplib_ap_select_title);
            descriptionText.setText(R.string.aplib_ap_select_description);

            // 以前接続されていたWLANアクセスポイントのWifiConfiguration情報を保存しておく。
            WifiConfigHolder.getInstance().setConfiguration(WifiHelper.findConnectedConfig(getContext()));

        } else if (transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal()) {

            searchWords.add("AP-SHARP-");
            titleText.setText(R.string.aplib_ap_select_title);
            descriptionText.setText(R.string.aplib_ap_select_description);

        } else {

            // Also assigns applianceName as a side effect; the ALL_AP selection path later passes
            // it to the password and settings fragments.
            applianceSsid = getString(ResultCodeParser.parseCode(applianceName = getArguments().getString(EXTRA_KEY_APPLIANCE_NAME)));

            if (null != applianceSsid) {

                String title = getString(R.string.aplib_ap_select_title_for_appliance, applianceSsid);

                titleText.setText(title);
                descriptionText.setText(R.string.aplib_ap_select_description_for_appliance);

            }

            if (WlanAPListActivity.savedWifiConfig != null) {
                if (DebugFlags.logging) {
                    Log.d(logTag + "_SSID before AP", WlanAPListActivity.savedWifiConfig.SSID);
                }
            }

        }

        // Wi-Fiが有効でなければエラーダイアログを表示する。
        if (!WifiHelper.isWifiEnabled(getContext())) {
            // Code 105 routes the dialog result to onActivityResult, where OK resets networks and
            // returns home; no scan is started on this path.
            MessageDialogFragment.show(this, 105, R.string.aplib_err_select_setting_wifi);
        } else {

            // A new presenter is created on every start, replacing any one detached by a previous
            // pause.
            presenter = new WifiConnectionManager(getContext(), this, searchWords);

            presenter.startScan(transitFrom);
            // The progress message depends on the mode: the scanning message for ALL_AP, the
            // finding message otherwise.
            showConnectingStatus(transitFrom);

            // The context here is the host activity; it must implement OnListInteractionListener,
            // or a RuntimeException is thrown.
            if (getContext() instanceof OnListInteractionListener) {
                interactionListener = (OnListInteractionListener) getContext();
            } else {
                throw new RuntimeException(getContext().toString()
                        + " must implement OnListFragmentInteractionListener");
            }
        }
    }

    /**
     * Dismisses by the same mode rule that showConnectingStatus uses to show progress, so both
     * must receive the same mode to target the same message.
     */
    public void showIdleStatus(int transitFrom) {
        dismissProgress(transitFrom == ApListMode.ALL_AP.ordinal() ? R.string.aplib_ap_scanning_message : R.string.aplib_ap_finding_message);
    }


    /**
     * Runs on row taps and when showApList auto-selects. The listLoaded check drops extra
     * selections until a callback sets the flag back to true.
     */
    private class ItemClickHandler implements WlanApListAdapter.ItemClickListener {

        @Override
        public void onItemSelected(AccessPoint apItem){
            if (!apAdapter.listLoaded) {
                return;
            }
            // Cleared before connecting so a second tap during the request is ignored; the error
            // callbacks and showApList set it again.
            apAdapter.listLoaded = false;

            if (transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal() ||
                    transitFrom == ApListMode.ONLY_SHARP_AP_AUTO.ordinal()) {

                // In AUTO mode showApList has already shown the connecting progress, so only
                // SELECT mode shows it here.
                if (transitFrom == ApListMode.ONLY_SHARP_AP_SELECT.ordinal()) {
                    showProgress(R.string.aplib_ap_connecting_message);
                }
                String ssid = apItem.ssid;
                String capability = apItem.capability;
                if (DebugFlags.logging) {
                    Log.d(logTag, "ssid: " + apItem.ssid + ", capability: " + apItem.capability);
                }

                // An open access point is requested with an empty password instead of the fixed
                // one.
                if (WifiHelper.isSecureSsid(apItem.capability)) {
                    // セキュリティ付きの場合は既定のパスワードで接続要求する。
                    presenter.connectAp(ssid, "<AP_PASSWORD>");
                } else {
                    presenter.connectAp(ssid, "");
                }

            } else {

                // The skip entry added by showApList is recognised by its display text, so a real
                // SSID equal to that text would also go to manual settings. Choosing it opens the
                // settings fragment; any other SSID opens the password screen.
                if (getResources().getString(R.string.aplib_ap_skip_word).equals(apItem.ssid)) {
                    if (DebugFlags.logging) {
                        Log.d(WlanApListFragment.logTag, "select another POINT !!!!");
                    }
                    FragmentTransaction fragmentTransaction =
                            getActivity().getSupportFragmentManager().beginTransaction();


                    // Added to the back stack so the back key returns to this list.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(R.id.fragment_container, WlanSettingFragment.newInstance(transitFrom, apItem.ssid, applianceName),
                            WlanSettingFragment.TAG);

                    fragmentTransaction.commit();

                } else {

                    if (DebugFlags.logging) {
                        Log.d(WlanApListFragment.logTag, "ssid: " + apItem.ssid + ", capability: " + apItem.capability);
                    }
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(R.id.fragment_container, WlanPasswordFragment.newInstance(transitFrom, apItem.ssid, applianceName),
                            WlanPasswordFragment.TAG);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    /**
     * アダプタのアクセスポイント一覧を入れ替えて表示を更新する。
     */
    private void updateAdapter(List<AccessPoint> list){

        ((WlanApListAdapter)apRecyclerView.getAdapter()).clearItems();
        ((WlanApListAdapter)apRecyclerView.getAdapter()).addItems(list);

        // Needed because clearItems and addItems do not notify the RecyclerView themselves.
        apRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public void showConnectingStatus(int transitFrom) {
        showProgress(transitFrom == ApListMode.ALL_AP.ordinal() ? R.string.aplib_ap_scanning_message : R.string.aplib_ap_finding_message);
    }

    /**
     * Code 102 ties the confirmation to onActivityResult, where only OK resets networks and
     * returns home; any other result leaves the screen as it is.
     */
    @Override
    public void onDismissed() {
        // 操作を中断するかどうかの確認ダイアログを表示する。
        ConfirmDialogFragment.show(this, 102, "",
                getString(R.string.aplib_dialog_msg_back_operation),
                getString(R.string.aplib_dialog_btn_yes_txt),
                getString(R.string.aplib_dialog_btn_no_txt));

        return ;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // A rescan switches mode. Without a resolved appliance it moves to SELECT, so the user
        // picks by hand instead of auto-connecting again; with an appliance it uses ALL_AP.
        if (v.getId() ==  R.id.ap_scan_button) {
            if (applianceSsid == null) {
                this.transitFrom = ApListMode.ONLY_SHARP_AP_SELECT.ordinal();
            } else {
                this.transitFrom = ApListMode.ALL_AP.ordinal();
            }
            // Disabled before the Wi-Fi check to block repeated taps; showApList re-enables it
            // when results arrive.
            scanButton.setEnabled(false);

            if (!WifiHelper.isWifiEnabled(getActivity().getApplicationContext())) {
                // Wi-Fiが無効の場合はエラーダイアログを表示する。
                MessageDialogFragment.show(this, 105, R.string.aplib_err_select_setting_wifi);
                scanButton.setEnabled(true);
            }  else {
                showConnectingStatus(transitFrom);
                presenter.startScan(transitFrom);
            }
        } else {
            // Button以外のViewがクリックされた場合
            Log.d(logTag,"No operation runs here.");
        }
    }

    // ---- 以下、WlanApListViewの実装メソッド ----//
    @Override
    public Activity getHostActivity() { return getActivity();}

    /**
     * All three error callbacks show the same dialog with code 104, then set listLoaded back so
     * the user can pick again.
     */
    @Override
    public void showWifiConnectError(int resultCode){

        if (DebugFlags.logging) {
            Log.d(logTag, "debug:wifi connect failed");
        }
        // 接続エラーのダイアログを表示する。
        showIdleStatus(transitFrom);
        MessageDialogFragment.show(this, 104, R.string.aplib_err_wifi_connect);

        apAdapter.listLoaded = true;
    }

    /**
     * Unlike the other two error callbacks, this one dismisses the connecting progress rather than
     * the mode's scan progress.
     */
    @Override
    public void showAdapterConnectError(int resultCode) {

        if (DebugFlags.logging) {
            Log.d(logTag, "debug:adaptor connect and establish is failed");
        }
        // 接続エラーのダイアログを表示する。
        dismissProgress(R.string.aplib_ap_connecting_message);
        MessageDialogFragment.show(this, 104, R.string.aplib_err_wifi_connect);

        apAdapter.listLoaded = true;
    }

    @Override
    public void showConfigError(int resultCode){

        if (DebugFlags.logging) {
            Log.d(logTag, "debug:adaptor config setting failed");
        }
        // 接続エラーのダイアログを表示する。
        showIdleStatus(transitFrom);
        MessageDialogFragment.show(this, 104, R.string.aplib_err_wifi_connect);

        apAdapter.listLoaded = true;
    }

    @Override
    public void showApList(List<AccessPoint> apList){

        // Set first so that both the auto-selection below and later taps pass the listLoaded check
        // in ItemClickHandler.
        apAdapter.listLoaded = true;
        // For example, two matches in AUTO mode connect straight away to the first one and are
        // never shown as rows. In other modes both become rows.
        if (apList.size() > 0) {
            if (transitFrom ==  ApListMode.ONLY_SHARP_AP_AUTO.ordinal()) {
                // 自動接続の場合は、先頭のアクセスポイントに自動的に接続する。
                showIdleStatus(transitFrom);

                // Swaps the finding progress for the connecting progress. selectItem then runs
                // ItemClickHandler, which clears listLoaded and calls connectAp.
                showProgress(R.string.aplib_ap_connecting_message);
                ((WlanApListAdapter)apRecyclerView.getAdapter()).selectItem(apList.get(0));
            } else {
                // 検出された全てのSSIDを表示し、アプライアンス指定時はスキップ用の項目も追加する。

                if (applianceSsid != null) {
                    // The skip entry is appended to the list object passed in, so the caller's
                    // list is modified.
                    apList.add(new AccessPoint(getString(R.string.aplib_ap_skip_word), "", "", "", ""));
                }

                // リストの表示・更新処理を呼び出す。
                scanButton.setEnabled(true);
                updateAdapter(apList);
                showIdleStatus(transitFrom);
            }
        } else {

            // アクセスポイントが見つからない場合
            scanButton.setEnabled(true);
            showIdleStatus(transitFrom);
            // Clears any earlier rows even when nothing was found.
            updateAdapter(apList);

            if (transitFrom ==  ApListMode.ONLY_SHARP_AP_AUTO.ordinal() ||
                transitFrom ==  ApListMode.ONLY_SHARP_AP_SELECT.ordinal()) {

                    // Code 103 has no case in onActivityResult, so this dialog's result reaches
                    // only the superclass handler.
                    MessageDialogFragment.show(this, 103, R.string.aplib_err_ap_not_found);

            } else {
                // SSID一覧が0でも、スキップ用の項目のみ表示
                apList.add(new AccessPoint(getString(R.string.aplib_ap_skip_word), "", "", "", ""));

                // The second update replaces the empty rows with the one-item list.
                updateAdapter(apList);
                // A duration of 0 equals Snackbar.LENGTH_LONG.
                Snackbar.make(this.getView(),R.string.aplib_ap_no_ssid_but_add_another, 0).show();
            }
        }
    }

    @Override
    public void onAdapterConnected() {
        if (DebugFlags.logging) {
            Log.d(logTag, "debug:adaptor connect succeeded");
        }
    }

    @Override
    public void onHostInfoFailed(int errorCode, String e) {
        if (DebugFlags.logging) {
            Log.d(logTag, "debug:onGetHostInfoFailed");
        }
        // Reuses code 103, so closing this dialog only reaches the superclass handler. listLoaded
        // is set again so that another access point can be chosen.
        dismissProgress(R.string.aplib_ap_connecting_message);

        MessageDialogFragment.show(this, 103, R.string.aplib_err_wifi_connect);

        apAdapter.listLoaded = true;

    }

    @Override
    public void onHostInfoCanceled() {
        if (DebugFlags.logging) {
            Log.d(logTag, "debug:onGetHostInfoCanceled");
        }
    }

    @Override
    public void onHostInfoCompleted(HostInfo hostInfo) {
        if (DebugFlags.logging) {
            Log.d(logTag, "debug:onGetHostInfoCompleted");
        }
        // The host must be WlanAPListActivity. It opens the result screen, and the activity, not
        // this fragment, handles that screen's outcome.
        dismissProgress(R.string.aplib_ap_connecting_message);

        ((WlanAPListActivity)getActivity()).startHostInfoResult(hostInfo);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (DebugFlags.logging) {
            Log.d(logTag, "askPermissionDialogResults: request=" + request + ", result=" + result);
        }
        switch (request) {
            // Dismisses the connecting progress once the error dialog closes, whatever the result.
            case 104:
                // 接続エラーのダイアログが閉じられたら進捗表示を消す
                dismissProgress(R.string.aplib_ap_connecting_message);
                break;
            case 102: {

                // 中断が確認された場合は、ホーム画面に遷移させてアプリを終了する。
                if (result == Activity.RESULT_OK) {

                    // Networks are reset before returning home; cases 102 and 105 differ only in
                    // the returnToHome argument.
                    WifiHelper.resetNetworks(getContext());

                    RegionHelper.returnToHome(getContext(), 4);
                    getActivity().finish();

                }
                break;
            }

            case 105: {

                if (result == Activity.RESULT_OK) {

                    WifiHelper.resetNetworks(getContext());

                    RegionHelper.returnToHome(getContext(), 5);
                    getActivity().finish();
                }
                break;
            }

            default:
                // Codes without a case here, such as 103, go to the superclass.
                super.onActivityResult(request, result, data);
                break;
        }
    }

}
