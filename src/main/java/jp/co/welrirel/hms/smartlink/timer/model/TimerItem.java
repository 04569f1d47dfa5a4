/*
 * Describes one scheduled timer (time, timezone, weekdays, repeat flag, power on/off and a mode
 * code), passes it between Android components as a Parcelable, and builds a JSON object for it.
 * toJson needs a Context to turn weekday labels back into day flags, and it translates the string
 * mode code into a numeric mode. The parcel constructor mirrors writeToParcel field by field, with
 * booleans written as 1 or 0.
 */
package jp.co.welrirel.hms.smartlink.timer.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerItem implements Parcelable {
	long id;
	private int mode;
	private boolean enabled = true;
	private String timezone;
	private String time;
	private boolean repeatable = false;
	/**
	 * weekdays holds localized day labels that toJson matches against string resources; repeatDays
	 * holds the display strings the list adapter joins.
	 */
	private ArrayList<String> weekdays = new ArrayList<String>();
	private ArrayList<String> repeatDays = new ArrayList<String>();
	private boolean powerOn = false;
	/**
	 * New timers default to code "20", which toJson sends as mode 32.
	 */
	private String modeCode = "20";
	Context context;

	public TimerItem() {
		modeCode = "20";
	}

	public boolean isPowerOn() {
		return powerOn;
	}

	public ArrayList<String> getRepeatDays() {
		return repeatDays;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getId() {
		return id;
	}

	public static final Parcelable.Creator<TimerItem> CREATOR = new Parcelable.Creator<TimerItem>() {
		public TimerItem createFromParcel(Parcel in) {
			return new TimerItem(in);
		}

		public TimerItem[] newArray(int size) {
			return new TimerItem[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes; a boolean comes back true only when the stored
	 * int is 1.
	 */
	private TimerItem(Parcel in) {
		id = in.readLong();
		mode = in.readInt();
		timezone = in.readString();
		enabled = (in.readInt() == 1);
		time = in.readString();
		repeatable = (in.readInt() == 1);
		// A null class loader makes Parcel use its default one, which is enough for the String
		// elements written by writeList.
		weekdays = in.readArrayList(null);
		powerOn = (in.readInt() == 1);
		modeCode = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getModeCode() {
		return modeCode;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public ArrayList<String> getWeekdays() {
		return weekdays;
	}


	public String getTime() {
		return time;
	}

	public int getMode() {
		return mode;
	}

	public void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;

	}

	public void setRepeatDays(ArrayList<String> repeat) {
		this.repeatDays = repeat;
	}

	public void setEnabled(boolean isChecked) {
		enabled = isChecked;

	}

	public void setModeCode(String modeCode) {
		this.modeCode = modeCode;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public void setWeekdays(ArrayList<String> strings) {
		weekdays = strings;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg) {
		dest.writeLong(id);
		dest.writeInt(mode);
		dest.writeString(timezone);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(time);
		dest.writeInt(repeatable ? 1 : 0);
		dest.writeList(weekdays);
		dest.writeInt(powerOn ? 1 : 0);
		dest.writeString(modeCode);
	}

	/**
	 * The context is kept in the field and used to resolve day labels, so it must yield the same
	 * strings that filled weekdays, or every day flag comes out false.
	 */
	public JSONObject toJson(Context context) {
		this.context = context;

		JSONObject jsonObject = new JSONObject();
		try {

			{
				jsonObject.put("enabled", enabled);
			}
			{

				jsonObject.put("title", "timer");
			}
			{
				jsonObject.put("time", time);
			}
			{
				jsonObject.put("timezone", timezone);
			}
			{
				jsonObject.put("advance", false);
			}
			{
				JSONObject jsonObjectRepetition = new JSONObject();

				jsonObjectRepetition.put("repeatable", repeatable);

				{
					// Each day flag is true when weekdays contains that day's resolved label; for
					// example, a list holding only the time_setting_mon string gives mon true and
					// the other six false.
					jsonObjectRepetition.put("sun", weekdays.contains(context.getString(R.string.time_setting_sun)));
					jsonObjectRepetition.put("mon", weekdays.contains(context.getString(R.string.time_setting_mon)));
					jsonObjectRepetition.put("tue", weekdays.contains(context.getString(R.string.time_setting_tue)));
					jsonObjectRepetition.put("wed", weekdays.contains(context.getString(R.string.time_setting_wed)));
					jsonObjectRepetition.put("thu", weekdays.contains(context.getString(R.string.time_setting_thu)));
					jsonObjectRepetition.put("fri", weekdays.contains(context.getString(R.string.time_setting_fri)));
					jsonObjectRepetition.put("sat", weekdays.contains(context.getString(R.string.time_setting_sat)));
				}
				jsonObject.put("repetition", jsonObjectRepetition);
			}
			{

				JSONObject jsonObjectControl = new JSONObject();
				// The type is 48 when the timer powers on and 49 otherwise.
				jsonObjectControl.put("type", powerOn ? 48 : 49);

				// Maps the string code to a numeric mode; for example, "14" becomes 20 and "40"
				// becomes 64, and a code not listed leaves "mode" out of the control object.
				switch (modeCode) {
					case "10": // auto
						jsonObjectControl.put("mode", 16);
						break;
					case "11": // sleep
						jsonObjectControl.put("mode", 17);
						break;
					case "13": // pollen
						jsonObjectControl.put("mode", 19);
						break;
					case "14": // low
						jsonObjectControl.put("mode", 20);
						break;
					case "15": // med
						jsonObjectControl.put("mode", 21);
						break;
					case "16": // max
						jsonObjectControl.put("mode", 22);
						break;
					case "20": // ai
						jsonObjectControl.put("mode", 32);
						break;

					case "40":
						jsonObjectControl.put("mode", 64);
						break;

				}

				// These control fields are sent as 0 whatever the item's state.
				jsonObjectControl.put("temperature", 0);
				jsonObjectControl.put("air_flow", 0);
				jsonObjectControl.put("wind_vertical", 0);
				jsonObjectControl.put("wind_horizontal", 0);

				jsonObject.put("control", jsonObjectControl);

			}
		} catch (JSONException e) {
			// A JSONException is only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}

		return jsonObject;
	}
}
