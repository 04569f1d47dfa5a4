/*
 * Defines the callbacks a presenter uses to report scan results, errors and host-info outcomes to
 * the list screen, and to reach its activity.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.app.Activity;

import app.request.HostInfo;

import jp.co.welrirel.android.cocoro.wlanap.common.ProgressView;

import java.util.List;

interface WlanApListView extends ProgressView<WlanApListPresenter> {

    void showWifiConnectError(int resultCode);

    void showAdapterConnectError(int resultCode);

    void showConfigError(int resultCode);

    /**
     * The implementation may append a skip entry to the given list, so the list passed in can be
     * modified.
     */
    void showApList(List<AccessPoint> list);

    void onAdapterConnected();

    // レスポンス情報読み込み中キャンセル
    void onHostInfoCanceled();

    // ホームアプライアンスのレスポンス情報の読み込み成功
    void onHostInfoCompleted(HostInfo hostInfo);

    // ホームアプライアンスのレスポンス情報の読み込み失敗
    void onHostInfoFailed(int errorCode, String e);

    Activity getHostActivity();
}
