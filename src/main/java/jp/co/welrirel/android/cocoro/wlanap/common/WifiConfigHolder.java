/*
 * Keeps one WifiConfiguration for the whole process so that screens can share it. getInstance
 * creates the holder lazily under the class lock; the getter and setter are not synchronized and
 * hold only the latest value, which is null until it is set.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.net.wifi.WifiConfiguration;

// WifiConfigurationを保持するシングルトン
public class WifiConfigHolder {
    private static WifiConfigHolder instance;
    private WifiConfiguration configuration;

    private WifiConfigHolder() {
    }

    public static synchronized WifiConfigHolder getInstance() {
        if (instance == null) {
            instance = new WifiConfigHolder();
        }
        return instance;
    }

    public WifiConfiguration getConfiguration() {
        return instance.configuration;
    }

    public void setConfiguration(WifiConfiguration config) {
        instance.configuration = config;
    }
}
