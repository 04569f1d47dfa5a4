package jp.co.welrirel.android.cocoro.wlanap.view;

import jp.co.welrirel.android.cocoro.wlanap.common.ProgressView;

/**
 * WLAN接続先登録画面のビュー.
 */
interface WlanSettingView extends ProgressView<WlanSettingPresenter> {

    /** 解除. */
    void detach();

    /** 送信成功. */
    void onSendSucceeded();

    /** 送信失敗. */
    void onSendFailed();

    /**
     * 暗号化失敗.
     *
     * @param code
     *            コード
     * @param message
     *            エラーメッセージ
     */
    void onEncryptionFailed(final int code, final String message);

    /**
     * RSA公開鍵取得失敗.
     *
     * @param code
     *            コード
     * @param message
     *            エラーメッセージ
     */
    void onRsaPubFailed(final int code, final String message);

}
