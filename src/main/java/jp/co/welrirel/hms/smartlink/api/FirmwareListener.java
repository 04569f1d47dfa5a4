package jp.co.welrirel.hms.smartlink.api;

import java.util.EventListener;

/**
 * ファームウェアダウンロードの結果を通知するリスナーです
 *
 */
public interface FirmwareListener extends EventListener {

    /**
     * ファームウェアのダウンロード結果を通知します。
     * @param errorCode エラーコード
     */
    void onDownloadResult(String errorCode);
}
