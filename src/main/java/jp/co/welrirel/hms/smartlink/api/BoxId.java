/*
 * Wraps a box ID string; toString returns the raw ID, so it prints as the ID itself.
 */
package jp.co.welrirel.hms.smartlink.api;

public class BoxId {
	private String boxId;

	public BoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	@Override
	public String toString() {
		return this.boxId;
	}
}
