/*
 * When a network becomes available, binds the whole process to it with setProcessDefaultNetwork,
 * so later connections from this app use that network.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        ConnectivityManager.setProcessDefaultNetwork(network);
    }
}
