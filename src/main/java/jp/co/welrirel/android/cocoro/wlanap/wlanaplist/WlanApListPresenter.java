/*
 * Declares what the list screen asks of its presenter: a scan in a given ApListMode ordinal, and a
 * connection to an SSID with a password.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import jp.co.welrirel.android.cocoro.wlanap.common.Presenter;

interface WlanApListPresenter extends Presenter {
    /**
     * WLANアクセスポイントのスキャンを開始する。
     */
    void startScan(int transitFrom);

    /**
     * WLANアクセスポイントとのWLAN接続を要求する。
     *
     * @param ssid：WLAN接続するWLANアクセスポイントのSSID
     * @param password：WLAN接続の際に指定するパスワード
     */
    void connectAp(String ssid, String password);

}
