package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

/**
 * スキャンで見つかったWLANアクセスポイント（ScanResultの値を文字列で保持する）.
 */
public class AccessPoint {

    public final String ssid;
    public final String bssid;
    public final String capability;
    public final String frequency;
    public final String level;

    public AccessPoint(String ssid, String bssid, String capability, String frequency, String level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capability = capability;
        this.frequency = frequency;
        this.level = level;
    }

    @Override
    public String toString() {
        return ssid;
    }
}
