/*
 * Events DeviceProber reports for one address: the adaptor after its first reply, each validated
 * device, completion once its pending request count reaches zero, and each rejected frame.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import java.net.InetAddress;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;

public interface SearchListener {

	public void onDetectionComplete(InetAddress address);
	
	public void onAdaptorDetected(InetAddress address,String groupCode);
	
	public void onReject(InetAddress address);
	public void onDeviceDetected(InetAddress address, ApplianceInfo device);
	
	public void stop();
}
