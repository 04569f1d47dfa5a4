/*
 * Holds the parts of a message: source and destination objects, a service code, and a list of
 * properties. Factory methods create empty request properties for fixed codes. setProperties keeps
 * count in step with the array that EchonetFrame encodes.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import java.io.UnsupportedEncodingException;

/**
 * ECHONET Lite frame data
 * 
 */
public class EchonetMessage {

	/**
	 * One property as a code, a one-byte length and the data; data is null when length is zero.
	 */
	public class Property {
		public byte code;
		public byte length;
		public byte[] data;

		Property() {
			this.code = 0;
			this.length = 0;
			this.data = null;
		}

		/**
		 * The length is stored in one byte, so data must not exceed 255 bytes. The data is cloned,
		 * so the caller's later changes do not reach the property.
		 */
		Property(byte code, byte[] data) {
			this.code = code;
			if (data == null) {
				this.length = 0;
				this.data = null;
			} else {
				this.length = (byte) data.length;
				this.data = data.clone();
			}
		}

		/**
		 * Decodes as US-ASCII and keeps every non-zero byte, including those in the middle, e.g.
		 * bytes 'A', 0, 'B' give "AB".
		 */
		private String readText() {
			try {
				String text = new String(data, "US-ASCII");
				String text2 = "";
				int len=data.length;
			    for(int i=0;i<len;++i) 
			    {
			        if(data[i]!=0x00) 
			            text2 = text2+(text.charAt(i));
			    }
				return text2;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		public byte[] getData() {
			return data;
		}

		public String getText() {
			return readText();
		}
		
		public byte[] getRawData() {
			return data;
		}

		/**
		 * Reads a leading count byte followed by three-byte object codes, trusting the count only
		 * as far as the data reaches: seven bytes with count 3 give min(3, (7 − 1) / 3) = 2 codes.
		 * Null or empty data gives an empty array.
		 */
		public ObjectCode[] parseObjects() {
			int n = 0;
			if (data != null && data.length > 0) {
				n = Math.min(0x00ff & data[0], (data.length - 1) / 3);
			}
			ObjectCode[] codes = new ObjectCode[n];
			int idx = 1;
			for (int i = 0; i < codes.length; ++i, idx += 3) {
				codes[i] = new ObjectCode(data[idx], data[idx + 1],
						data[idx + 2]);
			}
			return codes;
		}
		
		/**
		 * The mask reads length as unsigned, so a length byte of 0xC8 gives 2 + 200.
		 */
		public int getSize() {
			return 2 + (0x00ff & length);
		}

		public byte[] getPayload() {
			return data;
		}
		
		/**
		 * When length is non-zero, data must hold at least that many bytes.
		 */
		public byte[] toBytes() {
			int payloadSize = (0x00ff & length);
			byte[] bytes = new byte[2 + payloadSize];

			bytes[0] = code;
			bytes[1] = length;
			if (payloadSize > 0) {
				System.arraycopy(data, 0, bytes, 2, payloadSize);
			}

			return bytes;
		}
	}

	/**
	 * EDATA Object Code
	 */
	public class ObjectCode {
		public byte group;
		public byte classCode;
		public byte instance;

		public ObjectCode(byte group, byte code, byte instance) {
			this.group = group;
			this.classCode = code;
			this.instance = instance;
		}

		@Override
		public String toString() {
			// Six lowercase hex digits, e.g. group 0x01, class 0x30 and instance 0x01 give
			// "013001".
			return String.format("%02x%02x%02x",
					(0x00ff & group),
					(0x00ff & classCode),
					(0x00ff & instance));
		}
	}

	public ObjectCode source;
	protected ObjectCode destination;
	protected ServiceCode service;
	public byte count;
	public Property[] properties;

	/**
	 * Codes 0xd6 and 0x8c with no data, the pair that DeviceProber's first stage requires in the
	 * reply.
	 */
	public Property[] createPropertyList() {
		Property[] props = {
                new Property((byte)0xd6,null),
                new Property((byte)0x8c,null)
        };

		return props;
	}

	public Property makerCodeProperty() {
		return new Property((byte) 0x8a, null);
	}
	
	public Property originalInfoProperty() {
		return new Property((byte) 0xf0, null);
	}
	
	public Property productCodeProperty() {
		return new Property((byte) 0x8c, null);
	}
	
	public Property manufactureYearProperty() {
		return new Property((byte) 0xfc, null);
	}

	public Property infoProperty() {
		return new Property((byte) 0xfd, null);
	}
	
	public void setDestination(byte group, byte code, byte instance) {
		this.destination = new ObjectCode(group, code, instance);
	}

	public void setDestination(ObjectCode objectCode) {
		this.destination = objectCode;
	}
	
	/**
	 * count is cast to a byte, so above 127 properties it turns negative.
	 */
	public void setProperties(Property[] properties) {
		this.count = (byte) properties.length;
		this.properties = properties.clone();
	}

	public void setServiceCode(byte service) {
		this.service = new ServiceCode(service);
	}

	public void setSource(byte group, byte code, byte instance) {
		this.source = new ObjectCode(group, code, instance);
	}
	
	class ServiceCode {
		byte value;

		public ServiceCode(byte service) {
			value = service;
		}
		
		@Override
		public String toString() {
			return String.format("%02x", value);
		}
	}
}
