/*
 * Supplies a label string; ManualUrlBuilder uses it as its URL prefix.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

public interface LabelProvider {
    public String getLabel();
}
