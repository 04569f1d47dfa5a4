/*
 * Notification temperature limit: flag and value become a watch entry's value and param.
 */
package jp.co.welrirel.hms.smartlink;

/**
 * 通知設定の温度設定(有効フラグと値)。
 */
public class ResultHolder {
    public int flag;
    public String value;
}
