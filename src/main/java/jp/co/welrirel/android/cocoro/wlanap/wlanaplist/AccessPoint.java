/*
 * Holds one scanned access point as strings: only the SSID, security capability and signal level
 * are stored, and toString returns just the SSID.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

/**
 * スキャンで見つかったWLANアクセスポイント（SSID、セキュリティ、電波強度を文字列で保持する）.
 */
public class AccessPoint {

    public final String ssid;
    public final String capability;
    public final String level;

    public AccessPoint(String ssid, String bssid, String capability, String frequency, String level) {
        this.ssid = ssid;
        this.capability = capability;
        this.level = level;
    }

    @Override
    public String toString() {
        return ssid;
    }
}
