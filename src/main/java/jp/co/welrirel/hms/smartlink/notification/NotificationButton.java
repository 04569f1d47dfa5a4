/*
 * Turns one button object from a notification's actions JSON into label, command and parameter
 * values, and carries the ButtonInfo that is later sent as a message log. NotificationParams
 * stores the param object as a string map and implements Parcelable so it can travel in intents
 * between the notification, the receiver and activities.
 */
package jp.co.welrirel.hms.smartlink.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationButton {

	/**
	 * Records which notification button was pressed and the message type; toJson gives the body
	 * posted as the message log.
	 */
	public static class ButtonInfo{
		private String selected = null;	// ボタンを識別する
		private String messageType = null;

		public ButtonInfo(){
		}

		public void setSelected(final String selected){
			this.selected = selected;
		}

		public void setMessageType(final String type){
			this.messageType = type;
		}

		public JSONObject toJson(){
			JSONObject obj = new JSONObject();
			try {
				// org.json drops a key whose value is null, so an unset field is left out of the
				// object rather than written as null.
				obj.put("message_type", messageType);
				obj.put("selected", selected);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return obj;
		}
	}

	/**
	 * Empty defaults make isIncomplete true when the JSON lacks label or cmd.
	 */
	private String label = "";

	private String cmd = "";

	private NotificationParams params = null;

	/**
	 * Null until setAction is called; the constructor never sets it.
	 */
	private ButtonInfo action = null;

	public NotificationButton(JSONObject button) {
		try {
			if (!button.isNull("label")) {
				label = button.getString("label");
			}
			if (!button.isNull("cmd")) {
				cmd = button.getString("cmd");
			}
			if (!button.isNull("param")) {
				final JSONObject jsonParams = button.getJSONObject("param");
				params = new NotificationParams(jsonParams);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public String getCmd() {
		return cmd;
	}

	public String getLabel() {
		return label;
	}

	public ButtonInfo getAction(){
		return action;
	}

	public NotificationParams getParams() {
		return params;
	}

	/*
	 * string値がnull、空文字のフィールドを保持している場合不完全と判定する
	 */
	public boolean isIncomplete() {

		// Gives the same result as isMissingFields: true when label or cmd is null or empty.
		if (TextUtils.isEmpty(label)) {
			return true;
		} else if (TextUtils.isEmpty(cmd)) {
			return true;
		}

		return false;
	}

	public boolean isMissingFields() {
		return TextUtils.isEmpty(label) || TextUtils.isEmpty(cmd);
	}

	public void setAction(final ButtonInfo action){
		this.action = action;
	}

	/**
	 * 通知アクションに付随したパラメータを保持する構造体.
	 */
	public static class NotificationParams implements Parcelable {
		private Map<String, String> values = new HashMap<>();

		public NotificationParams() {
			values.clear();
		}

		private NotificationParams(final Parcel in) {
			values.clear();
			// Reads the map written by writeToParcel, so both sides must keep the same layout.
			in.readMap(values, null);
		}

		public NotificationParams(final JSONObject jsonParam) {
			Iterator<String> keys;

			values.clear();
			try {
				keys = jsonParam.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					// A JSON null is stored as a null value so the key still appears in getValues.
					if (jsonParam.isNull(key)) {
						values.put(key, null);
					} else {
						values.put(key, jsonParam.getString(key));
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Unknown names return 0, the same index as DUST_FILTER; a null param throws
		 * NullPointerException.
		 */
		public int getFilterIndex(String param) {
			if ( param.equals("DUST_FILTER")) {
				return 0;
			} else if ( param.equals("DEODOR_FILTER")) {
				return 1;
			} else if ( param.equals("HUMID_FILTER")) {
				return 2;
			} else if ( param.equals("AG_ICON_CART")) {
				return 3;
			} else if ( param.equals("UNIT")) {
				return 4;
			}
			return 0;
		}

		/**
		 * Unknown names fall back to 0, which none of the listed sensors use.
		 */
		public int getSensorIndex(String param) {
			if ( param.equals("ODOR")) {
				return 2;
			} else if ( param.equals("DUST")) {
				return 3;
			} else if ( param.equals("PM25")) {
				return 1;
			} else if ( param.equals("TEMP_HUMID")) {
				return 4;
			}
			return 0;
		}

		public Map<String, String> getValues(){
			return values;
		}

		public String getValue(String key) {
			// Returns null both for an absent key and for a key stored with a null value, so
			// callers cannot tell the two apart.
			if (!values.containsKey(key)) {
				return null;
			}
			return values.get(key);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeMap(values);
		}

		public static final Creator<NotificationParams> CREATOR = new Creator<NotificationParams>() {
			@Override
			public NotificationParams createFromParcel(final Parcel in) {
				return new NotificationParams(in);
			}

			@Override
			public NotificationParams[] newArray(final int size) {
				return new NotificationParams[size];
			}
		};
	}

}
