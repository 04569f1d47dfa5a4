/*
 * Notifications NodeSearcher sends to its caller: one per ready appliance, errors from the device
 * info request, and the end of the search.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;

public interface SearchCallback {	
	
	/**
	 * serialNumber,connectで使うnodeIdの取得完了
	 */
	public void onDeviceReady(ApplianceInfo device);
	/**
	 * エラー通知
	 */
	public void onSearchError(int err);
	
	/**
	 * 探索終了通知
	 */
	public void onSearchEnded();
}
