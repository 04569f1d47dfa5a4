/*
 * Wraps an address string that toString returns unchanged; fromBytes builds a hyphen-separated
 * lowercase hex form from six bytes.
 */
package jp.co.welrirel.hms.smartlink.api;

public class MacAddress {
	private String address;
	
	public MacAddress(String address) {
		this.address = address;
	}
	
	public String toString() {
		return address;
	}

	public static MacAddress fromBytes(byte[] bytes) {
		// Only the first six bytes are used and fewer throw; %02x prints a negative byte unsigned,
		// so (byte)0xAB gives "ab".
		String str = String.format("%02x-%02x-%02x-%02x-%02x-%02x",
				bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
		return new MacAddress(str);
	}
	
}
