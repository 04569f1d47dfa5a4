/*
 * Reads one box entry of the service response into public fields: box ID, flags, paired terminal
 * count, timezone, the terminal AppInfo list and an Appliance array built by each appliance's own
 * parseJson. isTargetAppliance judges the whole box by the first appliance's label type alone.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーの持つHBOX一つ分の情報
 * スマートリンクネットワークの情報取得のサービス用レスポンスJSON1つ分
 *
 */
public class BoxInfo {
	
	public BoxId box;
	public boolean maxFlag = false;
	public boolean pairingFlag = false;
	public int pairedTerminalNum;
	public String timezone;

	/**
	 * Created once and only appended to, so calling parseJson twice on the same object accumulates
	 * terminals from both calls.
	 */
	public List<AppInfo> terminals = new ArrayList<AppInfo>();
	public Appliance[] appliances;
	
	public boolean isTargetAppliance(){
		// 最初の家電の種別で対象かを確認する
		String level1 = appliances[0].getLabelPartA();
        // Requires parseJson to have produced at least one appliance; with a null or empty array
        // the index above throws.
        boolean result = AppUtils.isAirDevice(level1);

        if(!result) {
            if(DebugLog.traceEnabled) { DebugLog.logDebug(BoxInfo.class, "isTargetAppliance  Not target appliance.  deviceType:" + level1); }
        }
        return result;
	}

	public void parseJson(JSONObject json) throws JSONException {
		// boxId
		box = new BoxId(json.getString("boxId"));
		// maxFlag
		maxFlag = json.getBoolean("maxFlag");
        // pairingFlag
		pairingFlag = json.getBoolean("pairingFlag");
        // pairedTerminalNum
		pairedTerminalNum = json.getInt("pairedTerminalNum");
		// terminalAppInfo
		JSONArray terminal = json.getJSONArray("terminalAppInfo");
		for (int i = 0; i < terminal.length(); i++) {
			AppInfo info = new AppInfo();
			info.readJson(terminal.getJSONObject(i));
			terminals.add(info);
		}
		// Uses has rather than isNull, so only an absent key falls back to Tokyo time.
		if (json.has("timezone")) {
			timezone = json.getString("timezone");
		} else {
			// タイムゾーンが無い場合は日本時間とする
			timezone = "Asia/Tokyo";
		}
		// echonetData
		JSONArray list = json.getJSONArray("echonetData");
		appliances = new Appliance[list.length()];
		for (int index = 0; index < list.length(); index++) {
			JSONObject element = list.getJSONObject(index);
			appliances[index] = new Appliance();
			// A missing required key in any element makes Appliance.parseJson throw, aborting the
			// whole parse with the earlier fields already set.
			appliances[index].parseJson(element);
		}
	}
}
