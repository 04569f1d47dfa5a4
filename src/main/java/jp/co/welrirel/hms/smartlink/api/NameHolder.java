/*
 * Immutable holder of one string value, fixed at construction and read through getValue.
 */
package jp.co.welrirel.hms.smartlink.api;

public class NameHolder {
	private String value;

	public String getValue() {
		return value;
	}

	public NameHolder(String value) {
		super();
		this.value = value;
	}

}
