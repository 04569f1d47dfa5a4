package jp.co.welrirel.hms.smartlink.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.Calendar;

public class GsonFactory {
    public static GsonBuilder createGson() {
        GsonBuilder builder = new GsonBuilder();
        // Field names are written in lower case with underscores.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // Calendar uses a custom adapter
        builder.registerTypeAdapter(Calendar.class, new CalendarJsonAdapter());
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return builder;
    }

    public static String toJson(Object obj) {
        return createGson().create().toJson(obj);
    }
}
