/*
 * Lets a view release its presenter; BaseFragment calls detach from onDetach.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

public interface Presenter {
    void detach();
}
