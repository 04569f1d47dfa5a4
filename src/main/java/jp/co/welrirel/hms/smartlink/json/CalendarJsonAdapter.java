/*
 * Converts a Calendar for Gson into an object holding its epoch milliseconds under time and its
 * zone ID under timezone, and reads that object back into a GregorianCalendar in the same zone, so
 * both the instant and the zone survive a round trip.
 */
package jp.co.welrirel.hms.smartlink.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarJsonAdapter implements JsonSerializer<Calendar>, JsonDeserializer<Calendar> {

    private static final String TIME = "time";
    private static final String TIMEZONE = "timezone";


    @Override
    public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject == null) {
            return null;
        }

        try {
            long timestamp = jsonObject.get(TIME).getAsLong();
            String timezonestr = jsonObject.get(TIMEZONE).getAsString();
            // An unknown zone ID silently becomes GMT rather than failing.
            TimeZone timezone = TimeZone.getTimeZone(timezonestr);
            Calendar cal = new GregorianCalendar(timezone);
            cal.setTimeInMillis(timestamp);
            return cal;
        } catch(JsonParseException e) {
            // Only JsonParseException becomes a null result here; other exceptions propagate to
            // Gson.
            return null;
        }
    }

    @Override
    public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
        long timestamp = src.getTimeInMillis();
        String timezone = src.getTimeZone().getID();
        // The millisecond value is written as a quoted string; deserialize still reads it because
        // getAsLong parses numeric strings.
        String cals = String.format("{\"%s\" : \"%s\", \"%s\" : \"%s\"}",
                TIME, timestamp, TIMEZONE, timezone);
        JsonElement element = new JsonParser().parse(cals).getAsJsonObject();
        return element;
    }

}
