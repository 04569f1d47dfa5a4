/*
 * Contract for views that show and hide progress dialogs by message resource id and display
 * UiMessage values.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

public interface ProgressView<T> {

    public void showProgress(int resId);

    public void dismissProgress(int resId);

    public void showUiMessage(UiMessage message);

}
