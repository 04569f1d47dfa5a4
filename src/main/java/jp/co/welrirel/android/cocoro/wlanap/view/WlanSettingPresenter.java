package jp.co.welrirel.android.cocoro.wlanap.view;

import jp.co.welrirel.android.cocoro.wlanap.common.Presenter;

/**
 * WLAN接続先登録画面のプレゼンター.
 */
interface WlanSettingPresenter extends Presenter {

    /**
     * WIFI情報設定.
     *
     * @param ssid SSID
     * @param pass パスワード
     * @param encryption 暗号化方式
     */
    void setWlanInfo(String ssid, String pass, String encryption);

    /**
     * WIFI情報転送リクエスト.
     */
    void sendWlanInfo();

}
