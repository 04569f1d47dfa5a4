/*
 * Supplies the cloud endpoints and fixed app identity strings. The base URL comes from the system
 * property smartlink.cloud.url, with a built-in default. The spec, authorize and ID-platform URLs
 * are built by appending fixed paths to that base, so setting the property moves them all
 * together.
 */
package jp.co.welrirel.hms.smartlink.dialog;

import jp.co.welrirel.hms.smartlink.server.ServerSettings;

/**
 * クラウドの接続先。すべてのURLは設定 smartlink.cloud.url のベースURLから作る。
 */
public class ServerConfig implements ServerSettings {

    /** クラウドのベースURL(末尾は"/") */
    public String getBaseUrl() {
        // The property is read on every call, so a value set at run time takes effect on the next
        // lookup. The trailing slash on the base is what lets the paths below be appended without
        // a separator.
        return System.getProperty("smartlink.cloud.url", "https://cloud.example/");
    }

    public String getUserAgent() {
        return "SmartLink/1.0";
    }

    public String getAppName() {
        return "SmartLink";
    }

    public String getApplicationName() {
        // Delegates so both interface names return the same string.
        return getAppName();
    }

    /** 機器仕様CSVの置き場所 */
    public String getSpecBaseUrl() {
        return getBaseUrl() + "spec/";
    }

    /** ID基盤の認可URL(ID取得にも使う) */
    public String getAuthorizeUrl() {
        return getBaseUrl() + "oauth2/authorize";
    }

    /** ID基盤のクライアントID */
    public String getClientId() {
        return "smartlink-app";
    }

    /** ID基盤のクライアントシークレット */
    public String getClientSecret() {
        return "smartlink-app-secret";
    }

    /** ID基盤のベースURL */
    public String getIdPlatformBaseUrl() {
        // The ID platform shares the cloud base URL, with nothing appended.
        return getBaseUrl();
    }
}
