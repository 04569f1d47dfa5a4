/*
 * Scans for Wi-Fi access points, filters and ranks them for the list view, connects to the chosen
 * one, then requests host information over that link and reports each outcome to the
 * WlanApListView callback. startScan registers a one-shot scan receiver that unregisters itself
 * when results arrive and pushes getAccessPoints output to the view. connectAp drops any pending
 * scan receiver, fetches the ConnectivityManager if needed, then branches by SDK level. On Android
 * Q and later, a WifiNetworkSpecifier request binds the process to the new network and asks for
 * host info. Older releases add and enable a WifiConfiguration while a state receiver on the
 * private HandlerThread waits for the connected broadcast; HostInfoListener closes both paths and
 * detach releases receivers and quits the thread.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.HostInfo;
import app.request.HostInfoCallback;
import app.request.HostInfoClient;
import app.wifi.RegionHelper;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;

public class WifiConnectionManager implements WlanApListPresenter {
    public static final String TAG = WifiConnectionManager.class.getSimpleName();
    private final Context context;
    private final WifiManager wifiManager;
    private final WlanApListView callback;
    private final HostInfoClient hostInfoClient;
    /**
     * Written from the handler thread when the receiver unregisters itself and from the caller's
     * thread in detach, so both sides guard it with synchronized on this manager.
     */
    WifiStateReceiver stateReceiver;
    /**
     * Replaced by the constructor argument, which may be null; filterScanResults treats null and
     * empty alike and then falls back to its no-prefix rules.
     */
    private List<String> ssidPrefixes = new ArrayList<>();
    /**
     * Non-null only from startScan until the first scan results arrive, connectAp runs or detach
     * is called.
     */
    ScanResultsReceiver scanReceiver;
    /**
     * Fetched by connectAp before either connect path runs; requestWifiNetwork and
     * connectWithSpecifier read it, so they must not be called first.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Started in the constructor so NETWORK_STATE_CHANGED broadcasts are handled off the main
     * thread, where the receiver's three-second sleep cannot freeze the UI.
     */
    public HandlerThread handlerThread;
    public Looper looper;
    public Handler handler;

    /**
     * コンストラクタ。
     */
    public WifiConnectionManager(Context context, WlanApListView callback, List<String> ssidPrefixes) {
        this.context = context;
        // WifiManager is taken from the application context rather than the given context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.callback = callback;
        this.ssidPrefixes = ssidPrefixes;
        hostInfoClient = new HostInfoClient();
        handlerThread = new HandlerThread("connectedReceiverHandler");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    private List<AccessPoint> filterScanResults(List<ScanResult> sr) {
        List<AccessPoint> r = new ArrayList<>();
        for (ScanResult res : sr) {
            // プレフィックスが指定されている場合、指定されたプレフィックスに一致するもののみ追加
            if (ssidPrefixes != null && !ssidPrefixes.isEmpty()) {
                for (String prefix : ssidPrefixes) {
                    if (!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(res.SSID) && res.SSID.startsWith(prefix)) {
                        // 地域が「air」等の場合はセキュアなSSIDを除外し、それ以外の場合はセキュアなSSIDのみ残す
                        AccessPoint accessPoint;
                        // Open networks are kept when the region is "air" or isNonAirRegion
                        // returns true; in every other region only secure networks are kept.
                        if ("air".equals(RegionHelper.getRegion(context)) || RegionHelper.isNonAirRegion(context)) {
                            if (WifiHelper.isSecureSsid(res.capabilities)) {
                                // This continue moves on to the next prefix, not to the next scan
                                // result.
                                continue;
                            }
                            accessPoint = new AccessPoint(res.SSID, res.BSSID, res.capabilities, Integer.toString(res.frequency), Integer.toString(res.level));
                        } else {
                            if (!WifiHelper.isSecureSsid(res.capabilities)) {
                                continue;
                            }
                            accessPoint = new AccessPoint(res.SSID, res.BSSID, res.capabilities, Integer.toString(res.frequency), Integer.toString(res.level));
                        }
                        r.add(accessPoint);
                    }
                }
            } else {
                // AP-SHARP-から始まるSSIDは除外
                if (!TextUtils.isEmpty(res.SSID) && !res.SSID.startsWith("AP-SHARP-") && isValidChannelFrequency(res.frequency)) {
                    r.add(new AccessPoint(res.SSID, res.BSSID, res.capabilities, Integer.toString(res.frequency), Integer.toString(res.level)));
                }
            }
        }

        // Sorts strongest first by parsing the level strings back to ints, e.g. -40 comes before
        // -70; Collections.sort is stable, so equal levels keep scan order.
        Collections.sort(r, new Comparator<AccessPoint>() {
            @Override
            public int compare(AccessPoint o1, AccessPoint o2) {
                int strength1 = Integer.parseInt(o1.level);
                int strength2 = Integer.parseInt(o2.level);
                if (strength1 == strength2) {
                    return 0;
                } else if (strength1 > strength2) {
                    return -1;
                } else {
                    return 1;
                }
            }

        });
        return r;
    }

    /**
     * WifiConfiguration expects the SSID and pre-shared key wrapped in double quotes; a non-empty
     * password yields WPA2 (RSN with CCMP ciphers), while a null or empty one yields an open
     * network with KeyMgmt NONE.
     */
    private WifiConfiguration createConfiguration(String ssid, String password) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        if (!TextUtils.isEmpty(password)) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.preSharedKey = "\"" + password + "\"";
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return conf;
    }

    /**
     * Only used on Android Q and later; a null or empty password leaves the specifier without a
     * passphrase, so it describes an open network.
     */
    private void connectWithSpecifier(String ssid, String password) {
        WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(password)) {
            specifierBuilder.setWpa2Passphrase(password);
        }
        WifiNetworkSpecifier specifier = specifierBuilder.build();
        NetworkRequest nr = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binding the whole process to this network makes the following host-info request
                // travel over the access point rather than the default route.
                ConnectivityManager.setProcessDefaultNetwork(network);
                hostInfoClient.requestHostInfo(new HostInfoListener());
            }

            @Override
            public void onUnavailable() {
                // On failure the networks are reset before the view sees error code -1.
                WifiHelper.resetNetworks(context);
                callback.showWifiConnectError(-1);
            }
        };

        // The callback is handed to WifiHelper before requestNetwork, so it is held there by the
        // time onAvailable or onUnavailable can fire.
        WifiHelper.setNetworkCallback(networkCallback);
        connectivityManager.requestNetwork(nr, networkCallback);
    }

    private void connectLegacy(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Registers WifiHelper's stored callback for a Wi-Fi transport request;
            // connectivityManager must already be set by connectAp.
            requestWifiNetwork();
        }
        // Registered once and reused; passing handler runs onReceive on the private thread.
        // NETWORK_STATE_CHANGED_ACTION is sticky, so the current state arrives right after
        // registration.
        if (stateReceiver == null) {
            stateReceiver = new WifiStateReceiver();
            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(stateReceiver, intentFilter, null, handler);
        }

        WifiConfiguration conf = createConfiguration(ssid, password);
        // addNetwork returns -1 on failure, and that -1 is what showConfigError receives.
        int netID = wifiManager.addNetwork(conf);
        if (DebugFlags.logging) {
            Log.d("netID", String.valueOf(netID));
        }
        if (netID != -1) {
            // Passing true asks the system to disable other networks. A true result only means the
            // request was accepted; the host-info step waits for the CONNECTED broadcast in
            // WifiStateReceiver.
            boolean connect = wifiManager.enableNetwork(netID, true);
            if (connect) {
                callback.onAdapterConnected();
            } else {
                callback.showWifiConnectError(-1);
                WifiHelper.resetNetworks(context);
            }
        } else {
            callback.showConfigError(netID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detach() {
        if (DebugFlags.logging) {
            Log.d(TAG + "_destroy()", "unregister Receivers");
        }

        if (scanReceiver != null) {
            context.unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }

        // Shares the lock with WifiStateReceiver's self-unregistration so the receiver is
        // unregistered exactly once, whichever side runs first.
        synchronized (this) {
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
        }

        if (connectivityManager != null) {
            connectivityManager = null;
        }

        if(handler != null){
            handler = null;
        }

        if(looper != null){
            looper = null;
        }

        if(handlerThread != null){
            // quit stops the looper; broadcasts still queued for the handler thread are dropped.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startScan(int rssiLevel) {

        // Repeated calls while a scan is pending share one receiver; it is registered without a
        // handler, so results are handled on the main thread.
        if (scanReceiver == null) {
            scanReceiver = new ScanResultsReceiver();
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(scanReceiver, intentFilter);
        }

        wifiManager.startScan();
        if (DebugFlags.logging) {
            Log.d(TAG, "---- WifiManager.startScan() ----");
        }
    }

    @Override
    public void connectAp(String ssid, String password) {
        // Stops listening for scan results so a late scan does not refresh the list during the
        // connection attempt.
        if (scanReceiver != null) {
            context.unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithSpecifier(ssid, password);
        } else {
            connectLegacy(ssid, password);
        }
    }

    /**
     * AccessPoint一覧を取得します。
     *
     * @return AccessPoint一覧
     */
    public List<AccessPoint> getAccessPoints() {
        // getScanResults returns the results of the most recent scan the system holds, not a fresh
        // scan.
        List<ScanResult> list = wifiManager.getScanResults();
        return filterScanResults(list);
    }

    /**
     * AP-SHARPのSSIDかどうかを判定します。
     *
     * @param ssid SSID
     * @return AP-SHARPの時は true
     */
    private boolean isApSharpSsid(String ssid) {
        // WifiInfo.getSSID returns the SSID wrapped in quotes when it is UTF-8 decodable, so both
        // the quoted and bare forms are accepted.
        return ssid.startsWith("\"AP-SHARP-") || ssid.startsWith("AP-SHARP-");
    }

    /**
     * 不明なSSIDかどうかを判定します。
     *
     * @param ssid SSID
     * @return 不明なSSIDの時は true
     */
    private boolean isUnknownSsid(String ssid) {
        // Checks both quoted and bare forms of the placeholder SSID, as isApSharpSsid does.
        return ssid.equals("\"<unknown ssid>\"") || ssid.equals("<unknown ssid>");
    }

    /**
     * ネットワークをWifiに設定します。
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestWifiNetwork() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.requestNetwork(builder.build(), WifiHelper.getNetworkCallback());
    }

    /**
     * Accepts frequencies strictly between 2400 and 2500 MHz, e.g. 2412 passes and 5180 fails.
     */
    public boolean isValidChannelFrequency(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * {@link WifiManager#SCAN_RESULTS_AVAILABLE_ACTION} に対応したBroadcastReceiver。
     */
    private class ScanResultsReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (DebugFlags.logging) {
                    Log.d(TAG, "debug:スキャン完了");
                }
                // Unregisters after the first result broadcast, so every later refresh needs
                // another startScan call.
                if (WifiConnectionManager.this.scanReceiver != null) {
                    WifiConnectionManager.this.context.unregisterReceiver(scanReceiver);
                    WifiConnectionManager.this.scanReceiver = null;
                }
                callback.showApList(WifiConnectionManager.this.getAccessPoints());
            }
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Checked before resetting networks on a wrong-SSID connection; while false, each such
         * broadcast after the first leads to a reset and an error.
         */
        boolean disconnectHandled = false;
        /**
         * Lets the first CONNECTED broadcast for an unrelated SSID, usually the sticky current
         * state, pass without being treated as a wrong-AP error.
         */
        boolean firstTime = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (DebugFlags.logging) {
                Log.d(TAG + "call first time", String.valueOf(firstTime));
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (DebugFlags.logging) {
                    Log.d(TAG, "debug:NETWORK_STATE_CHANGED_ACTION. state=" + networkInfo.getState());
                    Log.d(TAG, "debug:NETWORK_STATE_CHANGED_ACTION. detailState=" + networkInfo.getDetailedState());
                    Log.d(TAG + "_Information", String.valueOf(networkInfo.getExtraInfo()));
                    Log.d(TAG + "_ssid", String.valueOf(wifiInfo.getSSID()));
                }

                // Only CONNECTED is acted on; other states leave the receiver registered and
                // waiting.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (isApSharpSsid(wifiInfo.getSSID())) {
                        if (firstTime) {
                            firstTime = false;
                        }
                        if (DebugFlags.logging) {
                            Log.d(TAG, "debug:AP-SHARP-に接続成功");
                        }
                        // 接続後、少し待ってからホスト情報を取得する
                        try {
                            // Sleeps on the handler thread, so only later broadcasts wait, not the
                            // UI.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        hostInfoClient.requestHostInfo(new HostInfoListener());
                    } else if (isUnknownSsid(wifiInfo.getSSID())) {
                        if (firstTime) {
                            firstTime = false;
                        }
                        if (DebugFlags.logging) {
                            Log.d(TAG, "debug:WIFI connectedじゃない。mSsid=" + wifiInfo.getSSID());
                            Log.d(TAG, "debug:WIFI connectedじゃない。state=" + networkInfo.getState());
                        }
                        // Returns before the unregister block, so the receiver keeps waiting for
                        // the real SSID.
                        return;
                    } else {
                        if (firstTime) {
                            firstTime = false;
                            // The first wrong-SSID broadcast returns early and keeps the receiver
                            // registered.
                            return;
                        }
                        if (DebugFlags.logging) {
                            Log.d(TAG, "debug:WIFIつながったけどAP違う：mSsid=" + wifiInfo.getSSID());
                        }
                        if (disconnectHandled) {
                            return;
                        }
                        WifiHelper.resetNetworks(WifiConnectionManager.this.context);
                        // onReceive runs on the handler thread, so the error is posted to the host
                        // activity's UI thread; code 0 marks a connection to the wrong access
                        // point.
                        callback.getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.showAdapterConnectError(0);
                            }
                        });
                    }
                    // 本ブロードキャストを待つ必要がなくなったので登録解除して受信を止める。
                    synchronized (WifiConnectionManager.this) {
                        // The identity check skips unregistering when detach already did it or a
                        // newer receiver replaced this one.
                        if (stateReceiver == this) {
                            WifiConnectionManager.this.context.unregisterReceiver(this);
                            stateReceiver = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * {@link HostInfoClient}のリスナ実装。
     */
    private class HostInfoListener implements HostInfoCallback {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCancel(String requestId) {
            if (DebugFlags.logging) {
                Log.d(TAG, "GetHostInfoキャンセル");
            }
            // Networks are reset before the view is told, so the device leaves the access point on
            // cancel as well as on failure.
            WifiHelper.resetNetworks(context);
            callback.onHostInfoCanceled();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFailure(String requestId, int errorCode, String errorMessage) {
            if (DebugFlags.logging) {
                Log.d(TAG, "GetHostInfo失敗:" + errorCode + ", " + errorMessage);
            }
            WifiHelper.resetNetworks(context);
            callback.onHostInfoFailed(errorCode, errorMessage);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSuccess(String requestId, JSONObject rcvMessage) {
            if (DebugFlags.logging) {
                try {
                    Log.d(TAG, "GetHostInfo成功\n" + rcvMessage.toString(2));
                } catch (JSONException e) {
                    Log.d(TAG, "unexpected json");
                }
            }

            // On success the connection is kept and no reset is done; the parsed HostInfo goes
            // straight to the view.
            HostInfo hostInfo = HostInfo.fromJson(rcvMessage);

            callback.onHostInfoCompleted(hostInfo);
        }
    }

}
