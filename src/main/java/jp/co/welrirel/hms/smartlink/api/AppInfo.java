/*
 * Holds the app name read from a JSON object; readJson throws JSONException unless both
 * "terminalAppId" and "appName" are present.
 */
package jp.co.welrirel.hms.smartlink.api;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	
	private String appName;

	public String getAppName() {
		return appName;
	}

	public void readJson(JSONObject jsonData) throws JSONException {
		
		@SuppressWarnings("unused")
		String id;
		
		id = jsonData.getString("terminalAppId");
		appName = jsonData.getString("appName");

	}
}
