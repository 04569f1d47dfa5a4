/*
 * Place record mapped to and from JSON: readJson fills every field from a server object, the
 * setters edit the text fields, and toJson writes the text fields back under the same keys.
 */
package jp.co.welrirel.hms.smartlink.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceInfo {
	private int id;
	private String place;
	private String name;
	private String deviceType;
	// zipCd
	private String zipCode;
	// 読み
	private String yomi;

	public String getDeviceType() {
		return deviceType;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPlace() {
		return place;
	}

	public String getYomi() {
		return yomi;
	}

	public String getZipCode() {
		return zipCode;
	}

	/**
	 * Every key is required; a missing "zipCd" or an unreadable "id" throws JSONException, leaving
	 * any fields read before it already overwritten.
	 */
	public void readJson(JSONObject jsonData) throws JSONException {
		id = jsonData.getInt("id");
		place = jsonData.getString("place");
		name = jsonData.getString("name");
		deviceType = jsonData.getString("deviceType");
		zipCode = jsonData.getString("zipCd");
		yomi = jsonData.getString("yomi");

	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setYomi(String yomi) {
		this.yomi = yomi;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * The id is not written, so a round trip through readJson and toJson yields an object without
	 * "id"; zipCode goes out under "zipCd".
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("place", getPlace());
		obj.put("name", getName());
		obj.put("deviceType", getDeviceType());
		obj.put("zipCd", getZipCode());
		obj.put("yomi", getYomi());
		return obj;
	}
}
