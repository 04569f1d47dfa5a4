/*
 * Runs a two-stage probe of one adaptor address over UDP, driven by the frames passed to
 * handlePacket. Stage 0 accepts the adaptor's reply with its object list and product code, reports
 * the adaptor, and sends a five-property request to each listed object whose type name
 * AppUtils.isAirDevice accepts. Stage 1 validates each device reply, builds an ApplianceInfo,
 * reports it and counts down the requests sent. When that count reaches zero the probe moves to
 * stage 2 and reports completion. A frame that fails a check is passed to the listener's onReject.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.aircon.frame.UpdateFrameParser;

public class DeviceProber {

	/**
	 * Copied into every request frame built in the first stage.
	 */
	private short transactionId;
	private InetAddress address;
	private DatagramSocket socket;
	private SearchListener listener;
	/**
	 * 0 waits for the adaptor reply, 1 waits for device replies, and 2 means finished, so later
	 * frames are ignored.
	 */
	private int stage = 0;
	/**
	 * Requests still awaiting a valid reply. It rises once per requested object, not once per
	 * repeated send, and falls once per accepted device reply.
	 */
	private int pendingCount = 0;
	/**
	 * Source object of the accepted first-stage reply, read by checkStage for groupCode. It is
	 * always set before stage becomes 1, because stage 1 needs at least one request to have been
	 * sent.
	 */
	private EchonetMessage.ObjectCode objectCode;
	/**
	 * How many times each request datagram is sent.
	 */
	private static int MAX_SENDS = 3;
	
	public DeviceProber(short transactionId, InetAddress address, DatagramSocket socket, SearchListener listener) {
		this.transactionId = transactionId;
		this.address = address;
		this.socket = socket;
		this.listener = listener;
		pendingCount = 0;
	}

	/**
	 * Maps the group and class bytes to a type name, e.g. group 0x01 with class 0x30 gives
	 * "AIR_CON"; any pair not listed gives "OTHER".
	 */
	private String deviceTypeName(EchonetMessage.ObjectCode source) {
		byte group = source.group;
		byte code = source.classCode;
				
		if (group == 0x01) {
			if (code == 0x30) {
				return "AIR_CON";
			} else if (code == 0x35) {
				return "AIR_CLEANER";
			}
		} else if (group == 0x03) {
			// The (byte) cast is needed because the field is signed: 0xb7 as an int is 183 and
			// would never equal the byte value -73.
			if (code == (byte) 0xb7) {
				return "REFRIGERATING";
			} else if (code == (byte) 0xd3) {
				return "WASHING";
			} else if (code == (byte) 0xb8) {
				return "HEALSIO";
			}
		}

		return "OTHER";
	}

	/**
	 * Validates one device reply in stage 1 and builds its ApplianceInfo. It returns true when the
	 * device was accepted and more replies are pending, and false when the frame was rejected or
	 * this was the last expected device.
	 */
	private boolean checkStage(EchonetFrame packet) {
		if(DebugLog.traceEnabled)
			DebugLog.logDebug(DeviceProber.class, "udp doCheckStatge");
			// One flag per required property, in the order 0x8a, 0x8c, 0xf0, 0xfc, 0xfd.
			boolean[] doChecks = new boolean[] {false, false,false,false,false};
			
			// A frame with another service code is still processed when it has more than three
			// properties and the fourth has code 0xfc; otherwise it is rejected here.
			if(packet.service.value != 0x72)
			{
				if(DebugLog.infoEnabled)
				DebugLog.logWarning(DeviceProber.class, "doCheckStatge  DROP:ESV_GET_RES");
				if((packet.properties==null)||(packet.properties.length<=3)||
					(packet.properties[3].code != (byte) 0xfc))
				{
					listener.onReject(address);
					return false;
				}
				
			} 
			String serialno ="";
			byte[] realDate = null;
			
			byte[] orgbase = null;
			
			int rev=0;
			String[] db=null;
			
			for (int i = 0; i < packet.count; ++i) 
			{
				EchonetMessage.Property prop = packet.properties[i];
				
				if(DebugLog.traceEnabled)
					DebugLog.logDebug(DeviceProber.class, "doCheckStatge  prop.code:"+prop.code);
					
					if (prop.code == (byte) 0x8a) 
					{
						// This reads the first property's data, which must be non-null, at least
						// three bytes long, and start with the three bytes shown.
						if(packet.properties[0].data == null ||
							packet.properties[0].data.length < 3 ||
							packet.properties[0].data[0] != 0x00 ||
							packet.properties[0].data[1] != 0x00 || 
							packet.properties[0].data[2] != 0x05)
						{
							if(DebugLog.infoEnabled)
							DebugLog.logWarning(DeviceProber.class, "doCheckStatge  DROP:MAKER_CODE");
							listener.onReject(address);
							return false;
						}
						doChecks[0] = true;
					} else if (prop.code == (byte) 0x8c) 
					{
						serialno = prop.getText();
						if(serialno==null||serialno.length()==0)
						{
							if(DebugLog.warnEnabled)
								DebugLog.logError(DeviceProber.class, "doCheckStatge  Product code is null or empty!"+serialno);
							listener.onReject(address);
							return false;
						}						
						doChecks[1] = true;
					} else if (prop.code == (byte) 0xf0) 
					{
						orgbase = prop.getData();
						
						// At least 29 bytes are required because indices 4, 27 and 28 are read
						// when the record is built below.
						if(orgbase==null || orgbase.length < 29)
						{
							if(DebugLog.warnEnabled)
								DebugLog.logError(DeviceProber.class, "doCheckStatge  Illegal original base info!");
							listener.onReject(address);
							return false;
						}
						doChecks[2] = true;
					} else if (prop.code == (byte) 0xfc) 
					{
					
						realDate = prop.getRawData();
						
						// Missing data is only logged; the flag is still set, and a fixed pair is
						// used for lastUpdate below.
						if(realDate==null)
						{
							if(DebugLog.warnEnabled)
								DebugLog.logError(DeviceProber.class, "doCheckStatge  not found real manufacture year!");
						}
						doChecks[3] = true;
					}
					else if (prop.code == (byte) 0xfd) 
					{
						
						byte[] propertydata = prop.getPayload();
						if(propertydata!=null)
						{
							db = new String[6];
			
							// Each byte becomes two lowercase hex digits, e.g. {0x1a, 0x02} gives
							// "1a02". UpdateFrameParser reads fields from that text, and field 0
							// is parsed as a hexadecimal revision.
							StringBuffer buffer = new StringBuffer();
							for(int j=0;j<propertydata.length;j++)
								buffer.append(String.format("%02x",propertydata[j]));
							String ca = buffer.toString();
							rev = Integer.parseInt(UpdateFrameParser.extractField(ca,0), 16);
							
							db[0] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(ca,1));
							db[1] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(ca,5));
							db[2] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(ca,9));
							db[3] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(ca,13));
							db[4] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(ca,13));
							db[5] = UpdateFrameParser.formatVersion(UpdateFrameParser.extractField(ca,13));
						} 
						// The flag is set even for a null payload; db then stays null, and
						// revision and flags are left unset.
						doChecks[4] = true;
					}
								
					else if(prop.code == (byte) 0xd6) 
					{
						// instance list is accepted without checks
						continue;
					}					
					else {
						// Any property code not handled above rejects the whole frame.
						if (DebugLog.warnEnabled) {
							DebugLog.logError(DeviceProber.class, "doCheckStatge  "+
									"Get illegal property  code:" + prop.code);
						}
						listener.onReject(address);
						return false;
					}			
				}
				

				// Missing any one of the five properties rejects the frame, even if every property
				// present was valid.
				if (allTrue(doChecks)) {
					String deviceType = deviceTypeName(packet.source);				
					ApplianceInfo device = new ApplianceInfo();
					device.deviceClass = deviceType;
					device.groupCode = objectCode.toString();
					device.objectCode = packet.source.toString();
					device.modelCode = serialno;
					if(orgbase !=null)
					{
						// manufactureYear is the hex text of byte 4 of the 0xf0 data.
						device.manufactureYear= AppUtils.byteToHexString(orgbase[4]);		
						byte [] dat = new byte[2];
						// When either byte 27 or byte 28 is zero, a fixed two-byte pair replaces
						// both before they are decoded as US-ASCII.
						if((orgbase[27] ==0x00)||(orgbase[28] ==0x00)){
							dat[0] = 74;
							dat[1] = 80;
						}else{
							dat[0] = orgbase[27];
							dat[1] = orgbase[28];
						}
						device.countryCode= AppUtils.decodeUsAscii(dat);													
					}												
					// lastUpdate comes from bytes 1 and 2 of the 0xfc data; shorter or missing
					// data uses the fixed pair instead.
					if(realDate!=null && realDate.length >= 3)
					{
						device.lastUpdate = AppUtils.twoBytesToDecimal(realDate[1],realDate[2]);	
					}else{
						device.lastUpdate = AppUtils.twoBytesToDecimal((byte)0x07,(byte)0xe1);
					}
					if(db != null)
					{
						device.revision = rev;
						device.flags = db;
					}
					listener.onDeviceDetected(address, device);
					pendingCount--;
	
					// The last expected device finishes the probe, so this path returns false even
					// though the frame was accepted.
					if(pendingCount == 0) {
						stage = 2;
						listener.onDetectionComplete(address);
						return false;
					}
					return true;
				} 
				else 
				{
					listener.onReject(address);
					return false;
				}
		}
	
	/**
	 * Handles the adaptor's reply in stage 0. Frames with another source and destination pair, or
	 * another service code, return false without onReject. It returns true only when the object
	 * list produced at least one request and a non-empty product code was seen; stage then becomes
	 * 1.
	 */
	private boolean checkFirstStage(EchonetFrame frame) throws IOException {
		if(DebugLog.traceEnabled)
			DebugLog.logDebug(DeviceProber.class, "udp doFirstStatge");
			boolean[] doChecks = new boolean[] {false, false};
			String serialno ="";
			if(!((frame.source.group == 0x0e)
					&&(frame.source.classCode==(byte) 0xf0)
					&&(frame.destination.group==0x05)
					&&(frame.destination.classCode==(byte) 0xfe)))
				return false;
			
			if (frame.service.value != 0x72)
				return false;
			
			for (int i = 0; i < frame.count; ++i) {
				EchonetMessage.Property prop = frame.properties[i];
				if (prop.code == (byte) 0xd6) 
				{
					EchonetMessage.ObjectCode[] codes = prop.parseObjects();
										
					for (int j = 0; j < codes.length; ++j) {
												
						EchonetMessage.ObjectCode code = codes[j];
						String deviceType = deviceTypeName(code);				
						// stage is always 0 here, because handlePacket calls this method only in
						// stage 0 and stage changes only after the loop.
						if(stage == 0&&AppUtils.isAirDevice(deviceType))
						{
							EchonetFrame f2 = new EchonetFrame(transactionId);
							// Remembers the replying object so that each device record can take
							// its groupCode from it.
							objectCode = frame.source;
							f2.setSource((byte)0x05,
									(byte)0xfe,
									(byte)0x01);
							f2.setDestination(codes[j]);
							f2.setServiceCode((byte)0x62);
							EchonetMessage.Property[] properties = {
										f2.makerCodeProperty(),
										f2.productCodeProperty(),
										f2.originalInfoProperty(),
										f2.manufactureYearProperty(),
										f2.infoProperty()
									};
							f2.setProperties(properties);
							// Five empty properties encode to 12 + 5 × 2 = 22 bytes.
							byte[] bytes = f2.encode();
							
							DatagramPacket sendPacket = new DatagramPacket(bytes,
									bytes.length, address, 8766);

							// The same datagram is sent MAX_SENDS times because UDP does not
							// guarantee delivery, so a device may answer more than once.
							for(int i1=0;i1<MAX_SENDS;i1++)
							{
								socket.send(sendPacket);
								if(DebugLog.traceEnabled)
									DebugLog.logDebug(DeviceProber.class, 
										"doFirstStatge  send udp first_stage  send_packet:"+(i1+1));
							}
									
							doChecks[0] = true;
							pendingCount++;
						}
					}
				} else if (prop.code == (byte) 0x8c) 
				{					
					serialno = prop.getText();//ここで取得
					if(serialno==null||serialno.length()==0)
					{
						if(DebugLog.warnEnabled)
							DebugLog.logError(DeviceProber.class, "doFirstStatge  Adapter product code is null or empty!"+serialno);
						listener.onReject(address);
						return false;
					}
					doChecks[1] = true;
				} 
				else     
				{
					if (DebugLog.warnEnabled) {
						DebugLog.logError(DeviceProber.class, "doFirstStatge  Get illegal property  code:" + prop.code);
					}
					listener.onReject(address);
					return false;
				}
			}
			
			// A list with no air device leaves doChecks[0] false; the frame then returns false
			// without onReject, and stage stays 0.
			if (allTrue(doChecks)) {
					stage = 1;
					listener.onAdaptorDetected(address, serialno);
					return true;
			}
				else
					return false;
			}

		/**
		 * Returns true for an empty array.
		 */
		private boolean allTrue(boolean[] bools) {
			for (boolean value : bools) {
				if (!value)
					return false;
			}
			return true;
		}

		public final InetAddress getAddress() {
			return this.address;
		}

		/**
		 * Dispatches on stage; from stage 2 on, every frame is ignored and false is returned.
		 */
		public boolean handlePacket(EchonetFrame packet) throws IOException {
			if (this.stage == 0) {
				return checkFirstStage(packet);
			} else if (stage == 1) {
				return checkStage(packet);
			} else {
				if(DebugLog.traceEnabled)
					DebugLog.logDebug(DeviceProber.class, "udp handlePacket  stage is complete");												
			}
			return false;
		}
	}
