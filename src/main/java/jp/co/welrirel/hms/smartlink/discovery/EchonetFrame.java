/*
 * Adds the two header bytes and a transaction id to EchonetMessage, and converts frames to and
 * from bytes. encode writes a 12-byte header followed by each property as code, length and data.
 * decodeWithHeader reads the same layout back, while parse builds a frame through decodeBody,
 * which reads only the property block. Both decoders return 0 on success and -1 on failure.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import jp.co.welrirel.hms.smartlink.DebugLog;

public class EchonetFrame extends EchonetMessage {

	protected byte ehd1;

	protected byte ehd2;

	protected short transactionId;

	public EchonetFrame(short transactionId) {
		ehd1 = 0x10;
		ehd2 = (byte) 0x81;
		this.transactionId = transactionId;
	}

	/**
	 * Returns null when decodeBody fails. Otherwise the frame has a zero transaction id and only
	 * count and properties filled; source, destination and service stay unset.
	 */
	public static EchonetFrame parse(byte[] bytes) {
		EchonetFrame frame = new EchonetFrame((short) 0x0000);

		if (frame.decodeBody(bytes) == 0x00000000)
			return frame;
		else
			return null;
	}

	public int decodeWithHeader(byte[] buf) {
		try {
			byte ehd = buf[0];

			ehd1 = ehd;
			ehd = buf[1];

			ehd2 = ehd;
			// ehd1 is sign-extended, so this rejects any first byte with bit 7 set, that is 0x80
			// to 0xFF.
			if ((ehd1  & ~0x7F) != 0) {
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), "Not ECHONET Lite frame data.");
				}
				return -1;
			}
			if (ehd2 != (byte) 0x81) {
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), "Illegal format udp");
				}
				return -1;
			}

			// Big-endian: bytes 0x12 and 0x34 give 0x1234, and masking the low byte stops it from
			// being sign-extended.
			transactionId = (short) (buf[2] << 8);
			transactionId = (short) (transactionId + (buf[3] & 0xff));

			setSource(buf[4], buf[5], buf[6]);
			setDestination(buf[7], buf[8], buf[9]);
			
			setServiceCode(buf[10]);

			int offset = 12;
			count = buf[11];
			// count is a signed byte, so a count byte above 0x7F reads as negative and the frame
			// is rejected.
			if (count < 0) {
				return -1;
			}
			properties = new Property[count];
			for (byte i = 0; i < count; ++i) {
				Property prop = new Property();

				prop.code = buf[offset++];
				prop.length = buf[offset++];
				if (prop.length != 0) {
					prop.data = new byte[0x00ff & prop.length];
					System.arraycopy(buf, offset, prop.data, 0, 0x00ff & prop.length);
					offset = offset + (0x00ff & prop.length);
				}
				properties[i] = prop;
			}
			return 0;

		} catch (java.lang.ArrayIndexOutOfBoundsException e1) {
			e1.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Reads the property count at index 7 and the properties from index 8, without reading any
	 * header field.
	 */
	public int decodeBody(byte[] buf) {
		
		try {
			int offset = 8;
			count = buf[7];
			if (count < 0) {
				return -1;
			}
			properties = new Property[count];
			for (byte i = 0; i < count; ++i) {
				Property prop = new Property();

				prop.code = buf[offset++];
				prop.length = buf[offset++];
				if (prop.length != 0) {
					prop.data = new byte[0x00ff & prop.length];
					System.arraycopy(buf, offset, prop.data, 0, 0x00ff & prop.length);
					offset = offset + (0x00ff & prop.length);
				}
				properties[i] = prop;
			}

			return 0;
		} catch (java.lang.ArrayIndexOutOfBoundsException e1) {
			e1.printStackTrace();
		}

		return -1;
	}

	public byte[] encode() {
		int headerLen = 12;
		int packetLen = headerLen;
		// The buffer is sized from the properties array, while the count byte comes from the count
		// field; setProperties keeps the two equal. Example: two empty properties give 12 + 2 × 2
		// = 16 bytes.
		for (int i = 0; i < properties.length; ++i) {
			packetLen += properties[i].getSize();
		}

		byte[] echonet_buf = new byte[packetLen];
		int offset = 0;
		echonet_buf[offset++] = ehd1;
		echonet_buf[offset++] = ehd2;
		// The transaction id is written big-endian, e.g. 0x0001 becomes 0x00 then 0x01.
		echonet_buf[offset++] = (byte) ((transactionId >> 8) & 0x00ff);
		echonet_buf[offset++] = (byte)((transactionId >> 0) & 0x00ff);
		echonet_buf[offset++] = source.group;
		echonet_buf[offset++] = source.classCode;
		echonet_buf[offset++] = source.instance;
		echonet_buf[offset++] = destination.group;
		echonet_buf[offset++] = destination.classCode;
		echonet_buf[offset++] = destination.instance;

		echonet_buf[offset++] = service.value;
		echonet_buf[offset++] = count;

		for (int i = 0; i < properties.length; ++i) {
			byte[] bytes = properties[i].toBytes();
			System.arraycopy(bytes, 0, echonet_buf,
					offset, bytes.length);
			offset = offset + bytes.length;
		}
		
		return echonet_buf;
	}

}
