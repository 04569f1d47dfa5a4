/*
 * Translates between IANA time zone IDs, their localized labels in string resources, and
 * per-country lists of selectable zones. getZonesForCountry picks the zone list for a two-letter
 * country code, getTimezoneName turns each zone ID into a display label, and getZoneIdForName
 * turns a chosen label back into its ID. Each of the 31 IDs in the lists has its own case in both
 * directions, so an ID survives a round trip through its label when the same Context resolves
 * both. Unknown countries, IDs and labels all fall back to Indonesia and Asia/Jakarta.
 * getPhoneDigitCount gives a per-country digit count keyed by the same codes.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.asean.R;

public class TimeZoneRegistry {
    /**
     * Each list is filled by an instance initializer in an anonymous ArrayList subclass. The final
     * modifier fixes only the reference. Because getZonesForCountry hands out these same objects,
     * an add or remove by one caller is seen by every later caller.
     */
    static public final List<String> japanZones = new ArrayList<String>() {{
        add("Asia/Tokyo");
    }};

    /**
     * Also returned for any country code without its own case. Entries run Jayapura, Makassar,
     * Jakarta, which is the reverse of the order in which getTimezoneName and getZoneIdForName
     * test them.
     */
    static public final List<String> indonesiaZones = new ArrayList<String>() {
        {
            add("Asia/Jayapura");
            add("Asia/Makassar");
            add("Asia/Jakarta");
        }
    };

    static public final List<String> philippinesZones = new ArrayList<String>() {
        {
            add("Asia/Manila");
        }
    };

    static public final List<String> malaysiaZones = new ArrayList<String>() {
        {
            add("Asia/Kuala_Lumpur");
        }
    };

    static public final List<String> singaporeZones = new ArrayList<String>() {
        {
            add("Asia/Singapore");
        }
    };

    static public final List<String> vietnamZones = new ArrayList<String>() {
        {
            add("Asia/Ho_Chi_Minh");
        }
    };

    static public final List<String> thailandZones = new ArrayList<String>() {
        {
            add("Asia/Bangkok");
        }
    };

    static public final List<String> usZones = new ArrayList<String>() {
        {
            add("America/New_York");
            add("America/Chicago");
            add("America/Denver");
            add("America/Phoenix");
            add("America/Los_Angeles");
            add("America/Anchorage");
            add("America/Adak");
            add("Pacific/Honolulu");
        }
    };

    static public final List<String> taiwanZones = new ArrayList<String>() {
        {
            add("Asia/Taipei");
        }
    };

    static public final List<String> indiaZones = new ArrayList<String>() {
        {
            add("Asia/Kolkata");
        }
    };

    static public final List<String> bangladeshZones = new ArrayList<String>() {
        {
            add("Asia/Dhaka");
        }
    };

    static public final List<String> egyptZones = new ArrayList<String>() {
        {
            add("Africa/Cairo");
        }
    };

    /**
     * Ten IDs. Every one has a matching case in getTimezoneName and a matching comparison in
     * getZoneIdForName, as do the eight US IDs above.
     */
    static public final List<String> canadaZones = new ArrayList<String>() {
        {
            add("America/St_Johns");
            add("America/Halifax");
            add("America/Blanc-Sablon");
            add("America/Toronto");
            add("America/Atikokan");
            add("America/Winnipeg");
            add("America/Regina");
            add("America/Edmonton");
            add("America/Dawson");
            add("America/Vancouver");
        }
    };

    /**
     * Maps a zone ID to its localized label through a switch on the exact, case-sensitive ID
     * string; a null zoneId throws NullPointerException from the switch. Example: "America/Regina"
     * sets id to timezone_ca_regina, and the final getString returns that label.
     */
    public static String getTimezoneName(Context context, String zoneId) {
        int id = 0;
        // No path reaches getString with id still 0: each case that breaks assigns a resource, and
        // both the Jakarta case and the default return directly.
        switch (zoneId) {
            case "Asia/Jakarta":
                return context.getString(R.string.timezone_indonesia_west);
            case "Asia/Makassar":
                id = R.string.timezone_indonesia_center;
                break;
            case "Asia/Jayapura":
                id = R.string.timezone_indonesia_east;
                break;
            case "Asia/Manila":
                id = R.string.timezone_philippines;
                break;
            case "Asia/Kuala_Lumpur":
                id = R.string.timezone_malaysia;
                break;
            case "Asia/Singapore":
                id = R.string.timezone_singapore;
                break;
            case "Asia/Ho_Chi_Minh":
                id = R.string.timezone_vietnam;
                break;
            case "Asia/Bangkok":
                id = R.string.timezone_thailand;
                break;
            case "Asia/Tokyo":
                id = R.string.timezone_tokyo;
                break;
            case "Asia/Taipei":
                id = R.string.timezone_taiwan;
                break;
            case "America/New_York":
                id = R.string.timezone_us_new_york;
                break;
            case "America/Chicago":
                id = R.string.timezone_us_chicago;
                break;
            case "America/Denver":
                id = R.string.timezone_us_denver;
                break;
            case "America/Phoenix":
                id = R.string.timezone_us_phoenix;
                break;
            case "America/Los_Angeles":
                id = R.string.timezone_us_los_angeles;
                break;
            case "America/Anchorage":
                id = R.string.timezone_us_anchorage;
                break;
            case "America/Adak":
                id = R.string.timezone_us_adak;
                break;
            case "Pacific/Honolulu":
                id = R.string.timezone_us_honolulu;
                break;
            case "Asia/Kolkata":
                id = R.string.timezone_india;
                break;
            case "Asia/Dhaka":
                id = R.string.timezone_bangladesh;
                break;
            case "Africa/Cairo":
                id = R.string.timezone_egypt;
                break;
            case "America/St_Johns":
                id = R.string.timezone_ca_stjohns;
                break;
            case "America/Halifax":
                id = R.string.timezone_ca_halifax;
                break;
            case "America/Blanc-Sablon":
                id = R.string.timezone_ca_blanc_sablon;
                break;
            case "America/Toronto":
                id = R.string.timezone_ca_toronto;
                break;
            case "America/Atikokan":
                id = R.string.timezone_ca_atikokan;
                break;
            case "America/Winnipeg":
                id = R.string.timezone_ca_winnipeg;
                break;
            case "America/Regina":
                id = R.string.timezone_ca_regina;
                break;
            case "America/Edmonton":
                id = R.string.timezone_ca_edmonton;
                break;
            case "America/Dawson":
                id = R.string.timezone_ca_dawson;
                break;
            case "America/Vancouver":
                id = R.string.timezone_ca_vancouver;
                break;
            // An unlisted ID such as "Europe/London" gets the same label as Asia/Jakarta, so
            // getZoneIdForName maps that label back to Asia/Jakarta rather than to the ID that was
            // passed in.
            default:
                return context.getString(R.string.timezone_indonesia_west);
        }

        return context.getString(id);
    }

    /**
     * Keys are uppercase two-letter codes compared exactly. "jp", or any unlisted code such as
     * "GB", falls to the Indonesia default, and a null country throws NullPointerException from
     * the switch.
     */
    public static List<String> getZonesForCountry(String country) {
        switch (country) {
            case "JP":
                return japanZones;
            case "ID":
                return indonesiaZones;
            case "MY":
                return malaysiaZones;
            case "PH":
                return philippinesZones;
            case "SG":
                return singaporeZones;
            case "VN":
                return vietnamZones;
            case "TH":
                return thailandZones;
            case "TW":
                return taiwanZones;
            case "US":
                return usZones;
            case "IN":
                return indiaZones;
            case "BD":
                return bangladeshZones;
            case "EG":
                return egyptZones;
            case "CA":
                return canadaZones;
            // indonesia as default
            default:
                return indonesiaZones;
        }
    }

    /**
     * Returns a fixed digit count per country code: 7 for JP; 4 for PH and BD; 6 for VN, SG, IN
     * and CA; and 5 for every other code, including ID, MY, TH, TW, US, EG and unknown codes. A
     * null code throws NullPointerException from the switch.
     */
    public static int getPhoneDigitCount(String country) {
        switch (country) {
            case "JP":
                return 7;
            case "PH":
            case "BD":
                return 4;
            case "VN":
            case "SG":
            case "IN":
            case "CA":
                return 6;
            default:
                return 5;
        }
    }

    /**
     * Retrieves the corresponding time zone ID based on the localized time zone name.
     * This method compares the given time zone name with the localized string
     * resources and returns the associated time zone ID.
     *
     * @param context      The context used to access localized string resources.
     * @param timezoneName The localized name of the time zone.
     * @return The corresponding time zone ID (e.g., "Asia/Jakarta"), or "Asia/Jakarta" if not found.
     */
    public static String getZoneIdForName(Context context, String timezoneName) {
        // Compare the localized time zone name and return the corresponding time zone ID
        if (timezoneName.equals(context.getString(R.string.timezone_indonesia_west)))
            return "Asia/Jakarta";

        // Comparisons run top to bottom and the first equal label wins, so if two resources
        // resolve to the same text in the current locale, the earlier ID is returned. Each check
        // reloads its string from the Context. A label produced under one locale must therefore be
        // looked up under that same locale, or it matches nothing and falls to Asia/Jakarta. A
        // null timezoneName has already thrown NullPointerException at the first equals.
        if (timezoneName.equals(context.getString(R.string.timezone_indonesia_center)))
            return "Asia/Makassar";

        if (timezoneName.equals(context.getString(R.string.timezone_indonesia_east)))
            return "Asia/Jayapura";

        if (timezoneName.equals(context.getString(R.string.timezone_philippines)))
            return "Asia/Manila";

        if (timezoneName.equals(context.getString(R.string.timezone_malaysia)))
            return "Asia/Kuala_Lumpur";

        if (timezoneName.equals(context.getString(R.string.timezone_singapore)))
            return "Asia/Singapore";

        if (timezoneName.equals(context.getString(R.string.timezone_vietnam)))
            return "Asia/Ho_Chi_Minh";

        if (timezoneName.equals(context.getString(R.string.timezone_thailand)))
            return "Asia/Bangkok";

        if (timezoneName.equals(context.getString(R.string.timezone_tokyo)))
            return "Asia/Tokyo";

        if (timezoneName.equals(context.getString(R.string.timezone_taiwan)))
            return "Asia/Taipei";

        // Example: the label of timezone_us_denver fails the ten Asian comparisons and the New
        // York and Chicago ones, then matches on the thirteenth and returns America/Denver.
        if (timezoneName.equals(context.getString(R.string.timezone_us_new_york)))
            return "America/New_York";

        if (timezoneName.equals(context.getString(R.string.timezone_us_chicago)))
            return "America/Chicago";

        if (timezoneName.equals(context.getString(R.string.timezone_us_denver)))
            return "America/Denver";

        if (timezoneName.equals(context.getString(R.string.timezone_us_phoenix)))
            return "America/Phoenix";

        if (timezoneName.equals(context.getString(R.string.timezone_us_los_angeles)))
            return "America/Los_Angeles";

        if (timezoneName.equals(context.getString(R.string.timezone_us_anchorage)))
            return "America/Anchorage";

        if (timezoneName.equals(context.getString(R.string.timezone_us_adak)))
            return "America/Adak";

        if (timezoneName.equals(context.getString(R.string.timezone_us_honolulu)))
            return "Pacific/Honolulu";

        if (timezoneName.equals(context.getString(R.string.timezone_india)))
            return "Asia/Kolkata";

        if (timezoneName.equals(context.getString(R.string.timezone_bangladesh)))
            return "Asia/Dhaka";

        if (timezoneName.equals(context.getString(R.string.timezone_egypt)))
            return "Africa/Cairo";

        // These ten checks follow the order of canadaZones; a label that matches none of them
        // reaches the fallback below.
        if (timezoneName.equals(context.getString(R.string.timezone_ca_stjohns)))
            return "America/St_Johns";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_halifax)))
            return "America/Halifax";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_blanc_sablon)))
            return "America/Blanc-Sablon";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_toronto)))
            return "America/Toronto";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_atikokan)))
            return "America/Atikokan";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_winnipeg)))
            return "America/Winnipeg";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_regina)))
            return "America/Regina";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_edmonton)))
            return "America/Edmonton";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_dawson)))
            return "America/Dawson";

        if (timezoneName.equals(context.getString(R.string.timezone_ca_vancouver)))
            return "America/Vancouver";

        // Matching timezone_indonesia_west also returns Asia/Jakarta, so the result alone cannot
        // tell a Jakarta selection from an unrecognized label.
        return "Asia/Jakarta"; // Default to Indonesia Western if no match is found
    }
}
