/*
 * Contract for looking up the server base URL and application name.
 */
package jp.co.welrirel.hms.smartlink.server;

/**
 * 接続先サーバーの設定。
 */
public interface ServerSettings {
    String getBaseUrl();

    String getAppName();

    String getApplicationName();
}
