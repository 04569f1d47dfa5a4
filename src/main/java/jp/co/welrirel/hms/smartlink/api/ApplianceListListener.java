package jp.co.welrirel.hms.smartlink.api;

import java.util.ArrayList;
import java.util.EventListener;

import jp.co.welrirel.hms.smartlink.FirmwareInfo;

/**
 * 
 * リスト情報を通知するリスナーです。
 *
 */
public interface ApplianceListListener extends EventListener {
    /**
     * 
     * リスト情報を通知します。
     * @param list リスト
     * @param errorCode エラーコード
     */
    public void onApplianceListReceived(ArrayList<FirmwareInfo> list, String errorCode);
}
