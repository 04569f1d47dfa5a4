/*
 * Holds one timer's schedule and control values and converts them to and from the server's JSON
 * and an Android Parcel. fromJson and toJson must agree on field names and encodings. Mode codes
 * travel as integers but are kept as two-digit hex strings, and temperature travels as twice its
 * value. Weekdays are kept as localized day names from string resources, so both conversions need
 * a Context and only match if they resolve those names the same way. For a sleep timer the JSON
 * "time" holds startTime and "end_time" holds endTime; otherwise "time" holds time.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerSetting implements Parcelable {

    /**
     * Set by setContext or by each toJson call; toJson reads the weekday names through it.
     */
    Context context;

    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Carried only through the Parcel; neither JSON method reads or writes it.
     */
    long key;
    private int timerId;
    private String timezone;
    private boolean enabled = true;
    private String time;
    /**
     * fromJson overwrites startTime from "time" for sleep timers. endTime keeps "06:00" when the
     * JSON has no end_time.
     */
    private String startTime = "20:00";
    private String endTime = "06:00";
    private boolean advance = true;
    private String type;
    private boolean repeatable = false;
    private ArrayList<String> weekdays = new ArrayList<>();
    private boolean powerOn = false;
    /**
     * Two-digit hex string of the control mode. "42" is kept when fromJson meets a mode outside
     * 0x41 to 0x45.
     */
    private String mode = "42";
    /**
     * Degrees as a decimal string; the constructor replaces this value with
     * AppUtils.getDefaultCoolTemperature().
     */
    private String temperature = "0.00";
    private int airFlow = 0;
    private int windVertical = 0;
    private int windHorizontal = 0;
    public static final Parcelable.Creator<TimerSetting> CREATOR =
        new Parcelable.Creator<TimerSetting>() {
            @Override
            public TimerSetting createFromParcel(Parcel source) {
                return new TimerSetting(source);
            }

            @Override
            public TimerSetting[] newArray(int size) {
                return new TimerSetting[size];
            }
        };

    /**
     * advance, type and mode are set again to their field defaults; only temperature actually
     * changes.
     */
    public TimerSetting(){
        this.advance = true;
        this.type = null;
        this.mode = "42";
        this.temperature = AppUtils.getDefaultCoolTemperature();
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans come back from ints,
     * where 1 means true.
     */
    private TimerSetting(Parcel source){

        this.key = source.readLong();
        this.timerId = source.readInt();
        this.timezone = source.readString();
        this.enabled = source.readInt() == 1;
        this.time = source.readString();
        this.startTime = source.readString();
        this.endTime = source.readString();
        this.advance = source.readInt() == 1;
        this.type = source.readString();
        this.repeatable = source.readInt() == 1;
        // The list holds Strings, which are read back without the class loader passed here as
        // null.
        this.weekdays = source.readArrayList(null);
        this.powerOn = source.readInt() == 1;
        this.mode = source.readString();
        this.temperature = source.readString();
        this.airFlow = source.readInt();
        this.windVertical = source.readInt();
        this.windHorizontal = source.readInt();
    }

    private void setType(String type) {
        this.type = type;
    }

    /**
     * getInt, getString, getBoolean, getJSONObject and get throw JSONException on a missing key.
     * So timer_id, timezone, enabled and time are required. So are repetition, with repeatable and
     * all seven days, and control, with type, mode, temperature, air_flow, wind_vertical and
     * wind_horizontal. advance, type and end_time are optional.
     */
    public static TimerSetting fromJson(Context ctx,JSONObject obj) throws JSONException{
        TimerSetting setting = new TimerSetting();
        setting.setTimerId(obj.getInt("timer_id"));
        setting.setTimezone(obj.getString("timezone"));
        setting.setEnabled(obj.getBoolean("enabled"));

        if(obj.has("advance")) setting.setAdvance(obj.getBoolean("advance"));
        // type must be set before isSleep is checked below. For
        // {"type":"sleep","time":"22:30","end_time":"07:00"}, both time and startTime become
        // "22:30" and endTime becomes "07:00".
        if(obj.has("type") && !obj.isNull("type")) setting.setType(obj.getString("type"));
        if(obj.has("end_time") && !obj.isNull("end_time"))
            setting.setEndTime(obj.getString("end_time"));

        setting.setTime(obj.getString("time"));
        if(setting.isSleep() ) setting.setStartTime(setting.getTime());
        JSONObject jsonRepetition = obj.getJSONObject("repetition");
        setting.setRepeatable(jsonRepetition.getBoolean("repeatable"));
        ArrayList<String> notificationIds = new ArrayList<>();

        // Each true day flag adds that day's localized name from resources, in Sunday-to-Saturday
        // order.
        if (jsonRepetition.getBoolean("sun"))
            notificationIds.add(ctx.getString(R.string.time_setting_sun));
        if (jsonRepetition.getBoolean("mon"))
            notificationIds.add(ctx.getString(R.string.time_setting_mon));
        if (jsonRepetition.getBoolean("tue"))
            notificationIds.add(ctx.getString(R.string.time_setting_tue));
        if (jsonRepetition.getBoolean("wed"))
            notificationIds.add(ctx.getString(R.string.time_setting_wed));
        if (jsonRepetition.getBoolean("thu"))
            notificationIds.add(ctx.getString(R.string.time_setting_thu));
        if (jsonRepetition.getBoolean("fri"))
            notificationIds.add(ctx.getString(R.string.time_setting_fri));
        if (jsonRepetition.getBoolean("sat"))
            notificationIds.add(ctx.getString(R.string.time_setting_sat));

        setting.setWeekdays(notificationIds);

        JSONObject jsonControl = obj.getJSONObject("control");

        // powerOn is true only when the control type is 0x30.
        setting.setPowerOn(jsonControl.getInt("type") == 0x30 ? true : false);

        // Maps 0x41 to 0x45 to the string of their hex digits, so 0x43 becomes "43"; any other
        // value leaves the current mode.
        switch(jsonControl.getInt("mode")){

            case 0x41:
                setting.setMode("41");
                break;
            case 0x42:
                setting.setMode("42");
                break;
            case 0x43:
                setting.setMode("43");
                break;
            case 0x44:
                setting.setMode("44");
                break;
            case 0x45:
                setting.setMode("45");
                break;
            default:
                break;
        }

        // A JSON null leaves the constructor's default temperature. The server value is twice the
        // degrees: 51 becomes "25.5", 52 becomes "26.0", and 255 becomes "0.0".
        if(jsonControl.get("temperature") != JSONObject.NULL){
            int temp = jsonControl.getInt("temperature");
            if (temp != 255) {
                setting.setTemperature(String.valueOf(temp / 2.0f));
            } else {
                setting.setTemperature("0.0");
            }
        }
        setting.setAirFlow(jsonControl.getInt("air_flow"));

        setting.setWindVertical(jsonControl.getInt("wind_vertical"));

        setting.setWindHorizontal(jsonControl.getInt("wind_horizontal"));

        return setting;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    /**
     * Sets type to "sleep" or clears it to null; any other type value can only come from fromJson.
     */
    public void setSleep(boolean isSleep) {
        this.setType(isSleep ? "sleep" : null);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public void setWeekdays(ArrayList<String> weekdays) {
        this.weekdays = weekdays;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTimerId(int timerId) {
        this.timerId = timerId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Keeps ctx in the context field for the weekday lookups. A JSONException is printed and the
     * partly filled object is returned. mode and temperature must be non-null, and temperature
     * must parse as a float, or an unchecked exception leaves this method.
     */
    public JSONObject toJson(Context ctx){
        this.context = ctx;
        JSONObject json = new JSONObject();
        JSONObject repatetition;
        JSONObject control;
        try {
            json.put("enabled", this.enabled);
            json.put("title","timer");
            json.put("timezone",timezone);
            // A sleep timer sends type, its startTime as "time", end_time, and advance fixed at
            // true. Any other timer sends time and its own advance, and omits type.
            if(this.isSleep()){
                json.put("type",this.type);
                json.put("time",this.startTime);
                json.put("end_time",this.endTime);
                json.put("advance",true);
            } else {
                json.put("time",this.time);
                json.put("advance",this.advance);
            }
            repatetition = new JSONObject();
            repatetition.put("repeatable",this.repeatable);
            // Each day flag is true when weekdays contains the localized name for that day, the
            // reverse of what fromJson builds.
            repatetition.put("sun",
                this.weekdays.contains(context.getString(R.string.time_setting_sun)));
            repatetition.put("mon",
                this.weekdays.contains(context.getString(R.string.time_setting_mon)));
            repatetition.put("tue",
                this.weekdays.contains(context.getString(R.string.time_setting_tue)));
            repatetition.put("wed",
                this.weekdays.contains(context.getString(R.string.time_setting_wed)));
            repatetition.put("thu",
                this.weekdays.contains(context.getString(R.string.time_setting_thu)));
            repatetition.put("fri",
                this.weekdays.contains(context.getString(R.string.time_setting_fri)));
            repatetition.put("sat",
                this.weekdays.contains(context.getString(R.string.time_setting_sat)));
            json.put("repetition",repatetition);
            control = new JSONObject();
            // The control type is 0x30 when powerOn is set and 0x31 otherwise. A mode outside "41"
            // to "45" leaves the mode key out.
            control.put("type",this.powerOn ? 0x30 : 0x31);
            switch(this.mode){
                case "41":
                    control.put("mode",0x41);
                    break;
                case "42":
                    control.put("mode",0x42);
                    break;
                case "43":
                    control.put("mode",0x43);
                    break;
                case "44":
                    control.put("mode",0x44);
                    break;
                case "45":
                    control.put("mode",0x45);
                    break;
                default:
                    break;
            }
            // Temperature is doubled and truncated toward zero: "25.5" sends 51, and "25.3" sends
            // 50 (50.6 cut). Only modes "42" and "43" send it; every other mode sends 255.
            float temp = Float.parseFloat(this.temperature);
            int tempRaw = (int) (temp * 2f);
            control.put("temperature",this.mode.equals("42")
                    || this.mode.equals("43") ? tempRaw : 255);

            control.put("air_flow",this.airFlow);
            control.put("wind_vertical",this.windVertical);
            control.put("wind_horizontal",this.windHorizontal);
            json.put("control",control);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    public boolean isAdvance() {
        return this.advance;
    }

    public int getWindHorizontal() {
        return this.windHorizontal;
    }

    public int getWindVertical() {
        return this.windVertical;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public int getAirFlow() {
        return this.airFlow;
    }

    public boolean isPowerOn() {
        return this.powerOn;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public long getKey() {
        return this.key;
    }

    public String getMode() {
        return this.mode;
    }

    public boolean isRepeatable() {
        return this.repeatable;
    }

    public ArrayList<String> getWeekdays() {
        return this.weekdays;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getTemperature() {
        return this.temperature;
    }

    public String getTime() {
        return this.time;
    }

    public int getTimerId() {
        return this.timerId;
    }

    public String getEndTime() {
        return this.endTime;
    }

    /**
     * Null-safe: a null type gives false.
     */
    public boolean isSleep() {
        return "sleep".equals(this.type);
    }

    public void setAdvance(boolean advance) {
        this.advance = advance;
    }

    /**
     * Field order here must match the Parcel constructor; weekdays go through writeList.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.key);
        dest.writeInt(this.timerId);
        dest.writeString(this.timezone);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.time);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeInt(this.advance ? 1 : 0);
        dest.writeString(this.type);
        dest.writeInt(this.repeatable ? 1 : 0);
        dest.writeList(this.weekdays);
        dest.writeInt(this.powerOn ? 1 : 0);
        dest.writeString(this.mode);
        dest.writeString(this.temperature);
        dest.writeInt(this.airFlow);
        dest.writeInt(this.windVertical);
        dest.writeInt(this.windHorizontal);
    }

    public void setWindHorizontal(int windHorizontal) {
        this.windHorizontal = windHorizontal;
    }

    public void setWindVertical(int windVertical) {
        this.windVertical = windVertical;
    }

    public void setAirFlow(int airFlow) {
        this.airFlow = airFlow;
    }
}
