/*
 * Static Wi-Fi helpers used by the setup screens. They check whether a security mode is secured,
 * find the saved network that matches the connected SSID, report whether Wi-Fi is connected or
 * switched on, and reset saved networks when the flow ends. resetNetworks chooses its path by OS
 * level. On Android 10 and later it unregisters the shared NetworkCallback. On earlier versions it
 * removes the saved access-point profiles and re-enables every remaining profile. The
 * networkCallback field is the only shared state, and getNetworkCallback, setNetworkCallback and
 * unregisterNetworkCallback all lock on the class to read or change it.
 */
package app.wifi;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.wifi.debug.DebugFlags;
import jp.co.welrirel.android.cocoro.wlanap.common.DefaultNetworkCallback;
import jp.co.welrirel.android.cocoro.wlanap.common.WifiConfigHolder;

public class WifiHelper {

    public static final String TAG = WifiHelper.class.getSimpleName();

    /**
     * Shared by every caller. A null value means no callback is held, and unregistering resets it
     * to null, so the next getNetworkCallback creates a fresh DefaultNetworkCallback.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    // WPA/WEPの有無でセキュリティのステータスを判定
    public static boolean isSecureSsid(String securityMode) {
        boolean isSecureSSID;
        // The test is a case-sensitive substring search: "WPA2-PSK" counts as secure, while "wpa"
        // or "NONE" does not. A null securityMode throws NullPointerException.
        isSecureSSID = securityMode.contains(
                "WEP") || securityMode.contains("WPA") || securityMode.contains("WPA2");
        return isSecureSSID;
    }


    /**
     * すべてのWi-Fiプロファイルを有効にする
     */
    private static void enableAllNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The null check guards the loop, and getConfiguredNetworks is then called a second time
        // to get the list that is walked.
        if (wifiManager.getConfiguredNetworks() != null) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
		if (DebugFlags.logging) {
                Log.d(TAG, "config : " + config.SSID + "is enabled.");
}
                // Passing false for disableOthers turns this profile back on without forcing a
                // connection to it or disabling the others.
                wifiManager.enableNetwork(config.networkId, false);
            }
        }
    }

    /**
     * 現在接続中のSSIDに紐づく接続先のワイヤレスルータを取得する
     */
    public static WifiConfiguration findConnectedConfig(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WifiConfiguration targetRouter = null;
        String ssidInUse = null;
        // With no active network there is no SSID to match, so the method returns before reading
        // the saved profiles.
        if (activeNetwork == null) {
	       return null; 
        }
	if (activeNetwork.isConnected()) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            if(wifiInfo != null){
               // getSSID returns a UTF-8 name wrapped in double quotes, the same form as
               // WifiConfiguration.SSID, so the equals check below compares values in the same
               // format.
               ssidInUse = wifiInfo.getSSID();
            }
        }

        if (wifiManager.getConfiguredNetworks() == null) {
            return null;
        }
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            // Profiles whose SSID contains the access-point prefix are skipped, so the device's
            // own access point is never returned. Because targetRouter is only set while it is
            // null, the first matching profile wins.
            if (!config.SSID.contains("AP-SHARP-")) {
                if (ssidInUse != null && ssidInUse.equals(config.SSID)) {
                    if (targetRouter == null) {
			if (DebugFlags.logging) {
                	    Log.d(TAG + "_targetRouter", config.SSID);
			}
                        targetRouter = config;
                    }
                }
            }
        }
        return targetRouter;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static synchronized ConnectivityManager.NetworkCallback getNetworkCallback() {
        // The callback is created lazily once and then reused. The synchronized method keeps two
        // threads from each creating their own instance.
        if (networkCallback == null) {
            networkCallback = new DefaultNetworkCallback();
        }
        return networkCallback;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (networkInfo == null) {
            return false;
        }
        // Returns true when the active network is connected and is either of Wi-Fi type or Wi-Fi
        // is switched on. For example, a connected mobile network with Wi-Fi enabled also returns
        // true.
        return networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                wifiManager.isWifiEnabled());
    }

    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    public static void resetNetworks(Context context) {
        // From Android 10 (Q) only the callback is unregistered and saved profiles are left alone.
        // Before that, the access-point profiles are removed first, so enableAllNetworks only
        // re-enables the remaining ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterNetworkCallback(context);
        }else {
            removeApSharpNetworks(context);
            enableAllNetworks(context);
            // The returned configuration is not used here.
            WifiConfigHolder.getInstance().getConfiguration();
        }
    }


    /**
     * Wi-Fiプロファイルから機器のアクセスポイントを削除する
     */
    private static void removeApSharpNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getConfiguredNetworks() != null) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                // Only profiles whose SSID contains the access-point prefix are removed; all other
                // profiles stay for enableAllNetworks to switch back on.
                if (config.SSID.contains("AP-SHARP-")) {
		    if (DebugFlags.logging) {
                    Log.d(TAG + "_SSID(AP?)", config.SSID);
		    }
                    wifiManager.removeNetwork(config.networkId);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static synchronized void setNetworkCallback(ConnectivityManager.NetworkCallback cb) {
        // The caller registers cb with ConnectivityManager itself. Storing it here is what lets
        // resetNetworks unregister it later.
        WifiHelper.networkCallback = cb;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static synchronized void unregisterNetworkCallback(Context context) {
        // ネットワークコールバックの登録解除
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // ConnectivityManager throws IllegalArgumentException for a callback it does not know,
            // and RegionHelper.returnToHome catches that. Setting the field to null afterwards
            // stops a second reset from unregistering the same callback again.
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

}
