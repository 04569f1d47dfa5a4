/*
 * Starts a UDP search and, acting as the SearchListener, turns probe events into DeviceLink
 * objects and SearchCallback notifications. start hands a request frame to a UdpDiscoveryTask on a
 * new thread. Each adaptor reported through onAdaptorDetected gets a DeviceLink, and each reported
 * device is attached to the DeviceLink at its address. onDetectionComplete fetches node details on
 * a new thread, then calls onDeviceReady for each entry in the link's sessions. The callback given
 * to start serves all of these.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.api.MacAddress;

public class NodeSearcher implements SearchListener {

	// ECHONET Lite multicast address 224.0.23.0
	protected static final byte[] SEARCH_PAYLOAD;
	
	static {
		byte[] bytes = { (byte) 224, 0, 23, 0 };
		SEARCH_PAYLOAD = bytes;
	}
	
	// 探索の宛先: 設定 smartlink.lan.address、なければマルチキャストアドレス
	static InetAddress lanAddress() throws UnknownHostException {
		String address = System.getProperty("smartlink.lan.address");
		return address != null ? InetAddress.getByName(address) : InetAddress.getByAddress(SEARCH_PAYLOAD);
	}

	protected SearchCallback callback;
	/**
	 * Cleared on each start and appended once per reported adaptor.
	 */
	protected ArrayList<DeviceLink> adaptors = new ArrayList<DeviceLink>();

	private boolean running = false;

	@Override
	public void onDetectionComplete(final InetAddress address) {
		
		if(DebugLog.traceEnabled)
			DebugLog.logDebug(NodeSearcher.class, "ノード内の機器検知完了");
			  
			// Adaptors are matched with equals, so each DeviceLink at this address gets its own
			// worker thread.
			for (int i = 0; i < adaptors.size(); i++) 
			{
				final DeviceLink link = adaptors.get(i);
				if(link.address.equals(address))
				{
					new Thread(){
						@Override
						public void run() {
							DeviceLink.DeviceInfo deviceinfo = new DeviceLink.DeviceInfo();
							// A non-zero result is passed to onSearchError, and no appliance of
							// that link is reported.
							int port = link.requestDeviceInfo(deviceinfo);
							if(port != 0)
							{
								callback.onSearchError(port);
								return;
							} 
							for(int j=0;j<link.sessions.size();j++)
							{
								ApplianceInfo session = link.sessions.get(j);
								// Cleared first, so it stays null when the OR computed below is
								// zero.
								session.serialNumber = null;
								
								// OR of all key bytes, and length up to the first zero byte
								byte baft = 0;
								int plen = 0;
								boolean f = true;
								for(int k=0;k<deviceinfo.cloudKey.length;k++)
								{
									baft = (byte) (baft | deviceinfo.cloudKey[k]);
									if(f)
									{
										if(deviceinfo.cloudKey[k] ==0x00)					
											f= false;
										else						
											plen++;
									}
								}
								if(baft!=0)
								{				
									// Only the bytes before the first zero form the text, e.g.
									// 'A', 'B', 0, 'C' gives "AB".
									String serialNumber = 
										new String(deviceinfo.cloudKey, 0,plen, Charset.forName("US-ASCII"));				
									session.serialNumber = new BoxId(serialNumber);
								}										
								session.extraData = deviceinfo.macAddr;
								session.nodeId = MacAddress.fromBytes(session.extraData);											
								// groupCode is replaced by the text of the node id built from the
								// MAC bytes.
								session.groupCode = session.nodeId.toString();
								session.rawData = deviceinfo.version;
								callback.onDeviceReady(session);
							}
						}
					}.start();
				}
			}			
	}

	@Override
	public void onAdaptorDetected(InetAddress address, String groupCode) {
		if(DebugLog.traceEnabled)
			DebugLog.logDebug(NodeSearcher.class, "---Adaptor detected by---");
		// groupCode here is the adaptor product code read in DeviceProber's first stage; the link
		// uses port 8765, not the 8766 used for the search.
		DeviceLink adaptor = new DeviceLink(address, 8765, groupCode,callback);
		
		adaptors.add(adaptor);
	}

	/**
	 * Only logs; a rejected frame changes no search state.
	 */
	@Override
	public void onReject(InetAddress address) {
		if(DebugLog.traceEnabled)
			DebugLog.logDebug(NodeSearcher.class, "onReject");
		if (DebugLog.dumpEnabled) {
			String val = address.toString();
			DebugLog.logVerbose(NodeSearcher.class, "Reject " + val);
		}

	}

	@Override
	synchronized public void stop() {
		callback.onSearchEnded();
		running = false;
	}
	
	@Override
	public void onDeviceDetected(InetAddress address, ApplianceInfo device) {
			
			if(DebugLog.traceEnabled)
			DebugLog.logDebug(NodeSearcher.class, "---Device detected by ---");		
					
			// An appliance already known by key keeps its own record. Only lastUpdate, revision
			// and flags are copied from the new one, and the known record is the one attached.
			ApplianceInfo session =
				AppModel.getInstance().findApplianceById(device.getKey());
						
			if (session!=null)
			{
				session.lastUpdate =device.lastUpdate;
				session.revision = device.revision;
				session.flags = device.flags;
				device = session;
			}
					
			for(int i=0;i<adaptors.size();i++)
			{
				DeviceLink adaptor = adaptors.get(i);
				
				// Matches by reference identity of the InetAddress.
				if(adaptor.address == address)
				{
					device.deviceLink = adaptor;					
					adaptor.attachAppliance(device);
				}
			}		
	}
	
	/**
	 * Does nothing while a search runs; only stop clears the running flag.
	 */
	public void start(SearchCallback callback)
	{	
		if(!running)
		{
			adaptors.clear();
			running = true;
			this.callback = callback;
			
			// The request goes from object 05fe01 to 0ef001 with service 0x62. DeviceProber's
			// first stage accepts only replies with these two objects swapped.
			EchonetFrame frame = new EchonetFrame((short)0x0001);
			frame.setSource((byte) 0x05,
					(byte) 0xfe,
					(byte) 0x01);
			frame.setDestination((byte) 0x0e,
					(byte) 0xf0,
					(byte) 0x01);
			frame.setServiceCode((byte) 0x62);
			frame.setProperties(frame.createPropertyList());

			try {
				new Thread(
						new UdpDiscoveryTask(8766,
								lanAddress(), frame,
								this)).start();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				stop();
			}

		}		
	}
}
