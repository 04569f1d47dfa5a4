/*
 * Persists app state in three SharedPreferences files: "UNIQUE_NO" holds a key/value set kept in
 * line with a map from the caller, "STORE" holds settings, notices, login details, per-appliance
 * timer and temperature values, wind settings and spec versions, and "spec_property" holds spec
 * JSON by service version plus "<eoj>_saved" flags. Each setter opens the file, edits one or a few
 * keys and writes them out, with commit (synchronous) in most cases and apply (asynchronous) for
 * the spec-property methods and saveSpecVersions. Each getter returns a fixed default when the key
 * is missing, so readers never see a missing value except where null is the default. Several keys
 * are built by appending an id or index to a prefix, and the matching setter and getter must build
 * the same string.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.hms.smartlink.SpecLoader.SpecEntry;
import jp.co.welrirel.hms.smartlink.SpecLoader.SpecVersion;

public class PreferenceStore {
    
    /**
     * Adds only keys that are not stored yet; a key already present keeps its stored value even
     * when the map holds a different one.
     */
    public static void addUniqueNo(Context context, HashMap<String, String> map) {
        SharedPreferences preferences = context.getSharedPreferences("UNIQUE_NO", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // getAll gives a snapshot taken before any edit, so the check runs against the values as
        // they were when the method began.
        Map<String, ?> tmpMap = preferences.getAll();
        Set<String> entry = map.keySet();
        for (Iterator<String> it = entry.iterator(); it.hasNext(); ) {
            String key = it.next();
            String value = map.get(key);
            // Example: stored {A:1}, map {A:2, B:3} gives {A:1, B:3} after commit.
            if (!tmpMap.containsKey(key)) {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    /**
     * Removes every stored key that the map lacks; the values of keys that stay are not touched.
     */
    public static void removeUnlistedUniqueNo(Context context, HashMap<String, String> map) {
        SharedPreferences preferences = context.getSharedPreferences("UNIQUE_NO", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        Map<String, ?> tmpMap = preferences.getAll();
        // The loop walks the getAll snapshot and only queues removals on the editor, so nothing
        // changes until commit.
        for (Iterator<String> it = tmpMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (!map.containsKey(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Adding first and then pruning leaves the file with exactly the map's key set, but old keys
     * keep their old values: stored {A:1, C:9} with map {A:2, B:3} ends as {A:1, B:3}. Each step
     * commits on its own, so the two are not one atomic write.
     */
    public static void setUniqueNo(Context context, HashMap<String, String> map) {
        addUniqueNo(context, map);
        removeUnlistedUniqueNo(context, map);
    }
    
    public static String getUniqueNo(Context context, String key) {
        // A null key returns null without opening the file; an unknown key also returns null.
        if (key == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("UNIQUE_NO", Context.MODE_PRIVATE);        
        String value = preferences.getString(key, null);
        
        return value;
    }

    public static void setVermsVersion(Context context, String version) {
        // A null version is ignored, so the previously stored value stays.
        if (version == null) {
            return;
        }        
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("verms_version", version);
        editor.commit();
    }

    public static void setCurrentVersionName(Context context, String version) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("current_version_name", version);
        editor.commit();
    }

    public static void setReadInformationDate(Context context, String readInformationDate) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("read_information_date", readInformationDate);
        editor.commit();
    }

    public static void setCheckedInformation(Context context, boolean isChecked) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putBoolean("is_checked_information", isChecked);
        editor.commit();
    }
    
    public static void setMaintenanceInfo(Context context, InformationInfo maintenanceInfo) {
        // A null info leaves the stored maintenance fields unchanged.
        if (maintenanceInfo == null) {
            return;
        }        
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("maintenance_info_start_date", maintenanceInfo.getStartDate());
        editor.putString("maintenance_info_end_date", maintenanceInfo.getEndDate());
        // The title goes under the "message" key; getMaintenanceInfo reads it back into the title
        // slot.
        editor.putString("maintenance_info_message", maintenanceInfo.getTitle());
        editor.commit();
    }

    public static void setTerminalId(Context context, String terminalId, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The key is "terminal_id" with terminalId appended directly; getTerminalId rebuilds it
        // from its macAddress argument, so both must receive the same string.
        editor.putInt("terminal_id" + terminalId, applianceId);
        editor.commit();
    }

    public static void setAgreement(Context context, boolean agreement) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putBoolean("agreement", agreement);
        editor.commit();
    }

    public static void setApplianceId(Context context, int id,int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The int is stored under "appliance_id" plus id, and getApplianceId reads the same key
        // with a default of 0.
        editor.putInt("appliance_id" + id, applianceId);
        editor.commit();
    }

    public static void setApplianceIdWithIndex(Context context, int id, int index,String applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // This is string concatenation, not addition: id 1 with index 2 gives the key
        // "appliance_id12", stored as a String.
        editor.putString("appliance_id" + id+index, applianceId);
        editor.commit();
    }

    public static void setAutoLogin(Context context, boolean autoLogin) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putBoolean("auto_login", autoLogin);
        editor.commit();
    }

    public static void setLoginId(Context context, String loginId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("login_id", loginId);
        editor.commit();
    }

    public static void setLoginPw(Context context, String loginPw) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("login_pw", loginPw);
        editor.commit();
    }

    public static void setDriveModeDeviceId(Context context, String deviceId,int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Stored per appliance; getDriveModeDeviceId returns "41" for an appliance with no stored
        // value.
        editor.putString("drive_mode_device_id_" + applianceId, deviceId);
        editor.commit();
    }

    public static void setDriveModeAirClean(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("drive_mode_air_clean", deviceId);
        editor.commit();
    }

    public static void setCoolDefaultDeviceId(Context context, String deviceId, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Commas become periods before saving, so "26,5" is stored as "26.5"; the getter
        // normalizes commas in the same way.
        deviceId = deviceId.replace(",", ".");
        // The key prefix is spelled "cold_", and getColdDefaultDeviceId uses the same spelling.
        editor.putString("cold_default_device_id_"+ applianceId, deviceId);
        editor.commit();
    }

    public static void setOntimerMinute(Context context, String hour, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The string argument goes under the ontimer minute key that getOntimerMinute reads.
        editor.putString("ontimer_minute_device_id_" + applianceId, hour);
        editor.commit();
    }

    public static void setOntimerHour(Context context, String minute,int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The string argument goes under the ontimer hour key that getOntimerHour reads.
        editor.putString("ontimer_hour_device_id_" + applianceId, minute);
        editor.commit();
    }

    public static void setOfftimerMinute(Context context, String hour, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The string argument goes under the offtimer minute key that getOfftimerMinute reads.
        editor.putString("offtimer_minute_device_id_" + applianceId, hour);
        editor.commit();
    }

    public static void setOfftimerHour(Context context, String minute, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The string argument goes under the offtimer hour key that getOfftimerHour reads.
        editor.putString("offtimer_hour_device_id_" + applianceId, minute);
        editor.commit();
    }

    public static void setWarmDefaultDeviceId(Context context, String deviceId, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Same comma-to-period normalization as the cool setter, so a locale-formatted "20,0" is
        // stored as "20.0".
        deviceId = deviceId.replace(",", ".");
        editor.putString("warm_default_device_id_" + applianceId, deviceId);
        editor.commit();
    }

    public static void setWindVolume(Context context, String windVolume) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("wind_volume", windVolume);
        editor.commit();
    }

    public static void setWindLand(Context context, String windLand) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("wind_land", windLand);
        editor.commit();
    }

    public static void setWindPort(Context context, String windPort) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putString("wind_port", windPort);
        editor.commit();
    }

    public static void setFcmTokenRegistered(Context context, boolean complete) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putBoolean("fcm_token_registered", complete);
        editor.commit();
    }

    public static void setChangeGcmId(Context context, boolean changed) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putBoolean("change_gcm_id", changed);
        editor.commit();
    }

    public static void setUpdateLocaleFailed(Context context, boolean failed) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putBoolean("update_locale_failed", failed);
        editor.commit();
    }

    /**
     * Sets the new message version, clears the checked flag and empties the read date in a single
     * commit, so readers see all three change together.
     */
    public static void resetInformationMessage(Context context, int versionNo) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        editor.putInt("information_message_version", versionNo);
        editor.putBoolean("is_checked_information", false);
        editor.putString("read_information_date", "");
        editor.commit();
    }
    
    public static int getTerminalId(Context context,String macAddress) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns 0 when no terminal id is stored for that address.
        return preferences.getInt("terminal_id" + macAddress, 0);
    }
    
    public static String getVermsVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("verms_version", "");
    }

    public static String getCurrentVersionName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("current_version_name", "");
    }
    
    public static String getReadInformationDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("read_information_date", "");
    }
    
    public static boolean isCheckedInformation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_checked_information", false);
    }

    /**
     * Always returns an object; any missing field comes back as "" rather than null.
     */
    public static InformationInfo getMaintenanceInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        String startDate = preferences.getString("maintenance_info_start_date", "");
        String endDate = preferences.getString("maintenance_info_end_date", "");
        String title = preferences.getString("maintenance_info_message", "");

        return new InformationInfo(startDate, endDate, title);
    }
    
    public static int getApplianceId(Context context, int applianceIndex) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns 0 when no id is stored for that index.
        return preferences.getInt("appliance_id" + applianceIndex, 0);
    }

    public static String getApplianceIdWithIndex(Context context, int id, int index) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Uses the same concatenated key as setApplianceIdWithIndex, and returns "" when it is
        // absent.
        return preferences.getString("appliance_id" + id+index, "");
    }

    public static String getColdDefaultDeviceId(Context context, int applianceIndex) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // With no stored value the AppUtils default is used, which is "26.0" with the current
        // flags.
        String defaultCoolTemperature = AppUtils.getDefaultCoolTemperature();
        String coldDefaultDeviceId = preferences.getString("cold_default_device_id_" + applianceIndex, defaultCoolTemperature);
        // A two-character value such as "26" is padded to "26.0"; this check runs before the comma
        // replacement, so "26,5" (length 4) is only converted to "26.5".
        if (coldDefaultDeviceId.length() == 2) {
            coldDefaultDeviceId += ".0";
        }
        coldDefaultDeviceId = coldDefaultDeviceId.replace(",", ".");
        return coldDefaultDeviceId;
    }

    public static String getDriveModeDeviceId(Context context, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // "41" is the value returned when nothing is stored for the appliance.
        return preferences.getString("drive_mode_device_id_"+applianceId, "41");
    }

    public static String getLoginId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("login_id", "");
    }

    public static String getLoginPw(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("login_pw", "");
    }

    public static String getSoftModeCool(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns "00" when nothing is stored.
        return preferences.getString("soft_mode_cool", "00");
    }

    public static String getSoftModeWarm(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns "00" when nothing is stored.
        return preferences.getString("soft_mode_warm", "00");
    }

    public static String getGcmId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("gcm_id", "");
    }

    public static String getOntimerMinute(Context context,int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns "" when the value was never set, which differs from any stored minute string.
        return preferences.getString("ontimer_minute_device_id_" + applianceId, "");
    }

    public static String getOntimerHour(Context context, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns "" when the value was never set.
        return preferences.getString("ontimer_hour_device_id_" + applianceId, "");
    }

    public static String getOfftimerMinute(Context context, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns "" when the value was never set.
        return preferences.getString("offtimer_minute_device_id_" + applianceId, "");
    }

    public static String getOfftimerHour(Context context, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns "" when the value was never set.
        return preferences.getString("offtimer_hour_device_id_" + applianceId, "");
    }

    public static String getWarmDefaultDeviceId(Context context, int applianceId) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        String defaultWarmTemperature = AppUtils.getDefaultWarmTemperature();
        // Falls back to the AppUtils warm default, which is "20.0" with the current flags.
        String warmDefaultDeviceId = preferences.getString("warm_default_device_id_" + applianceId, defaultWarmTemperature);
        // Same padding rule as the cool getter: "20" becomes "20.0" before commas are replaced.
        if (warmDefaultDeviceId.length() == 2) {
            warmDefaultDeviceId += ".0";
        }
        warmDefaultDeviceId = warmDefaultDeviceId.replace(",", ".");
        
        return warmDefaultDeviceId;
    }

    public static String getWindVolume(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Defaults to "41", and the wind direction getters below default to "01" and "00".
        return preferences.getString("wind_volume", "41");
    }

    public static String getWindLand(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("wind_land", "01");
    }

    public static String getWindPort(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        return preferences.getString("wind_port", "00");
    }

    public static boolean isAgreement(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        
        // Returns false until setAgreement(true) has been saved.
        return preferences.getBoolean("agreement", false);
    }

    public static boolean isFcmTokenRegistered(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        
        return preferences.getBoolean("fcm_token_registered", false);
    }

    public static boolean isAutoLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        
        return preferences.getBoolean("auto_login", false);
    }

    public static boolean isUpdateLocaleFailed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        
        return preferences.getBoolean("update_locale_failed", false);
    }

    public static int getInformationMessageVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // Returns 0 until resetInformationMessage has stored a version.
        return preferences.getInt("information_message_version", 0);
    }

    public static void setSpecProperties(Context context, Map<String, String> properties) {
        SharedPreferences preferences = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        
        String json = null;
        // Every entry is saved as key to raw JSON string; no JSON is checked before it is stored.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            json = entry.getValue();
            editor.putString(entry.getKey(), json);
        }
        // Only the last stored property is parsed to mark its spec as saved.
        if (json != null) {
            // If parsing fails, the saved flag is skipped silently, but the property strings above
            // are still written by apply.
            try {
                SpecEntry specProperty = new SpecEntry(json);
                // The flag key is the parsed eoj plus "_saved", which is the key isSpecSaved and
                // resetSpecSaved build.
                editor.putBoolean(String.format(Locale.JAPAN, "%s_saved", specProperty.eoj), true);
            } catch (Exception e) {
            }
        }
        // An empty map writes nothing and sets no flag; apply writes asynchronously, unlike the
        // commit used in most of the setters above.
        editor.apply();
    }
    
    public static boolean isSpecSaved(Context context, String eoj) {
        SharedPreferences preferences = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
        // Returns false for an eoj that was never flagged or has been reset.
        return preferences.getBoolean(String.format(Locale.JAPAN, "%s_saved", eoj), false);
    }
    public static void resetSpecSaved(Context context, String eoj) {
         SharedPreferences preferences = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // The flag is overwritten with false rather than removed, so isSpecSaved reads false
        // either way.
        editor.putBoolean(String.format(Locale.JAPAN, "%s_saved", eoj), false);
        editor.apply();
    }
    public static String getSpecProperty(Context context, String serviceVersion) {
        SharedPreferences preferences = context.getSharedPreferences("spec_property", Context.MODE_PRIVATE);
        // The service version is the key that setSpecProperties used for the matching JSON entry.
        String json = preferences.getString(serviceVersion, null);
        String serviceProperty = "0000000000000000000000000000000000000000000000000000000000000000";
        SpecEntry specProperty;
        try {
        	// A missing entry, or JSON that SpecEntry cannot parse, leaves the fixed default
        	// string in place; otherwise the parsed property field is returned.
        	if (json != null) {
                specProperty = new SpecEntry(json);
                serviceProperty = specProperty.property;
        	}                	
        } catch (Exception e) {
        }
        return serviceProperty;
    }

    /* Spec version */
    
    public static int getSpecVersion(Context context, String serviceVersion) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);
        // The key is "spec_versions_" plus the argument, so the argument must match the eoj that
        // saveSpecVersions used; the result is 0 when nothing is stored.
        return preferences.getInt(String.format(Locale.JAPAN, "%s_%s", "spec_versions", serviceVersion), 0);
    }
    
    public static void saveSpecVersions(Context context, Map<String, SpecVersion> specVersions) {
        SharedPreferences preferences = context.getSharedPreferences("STORE", Context.MODE_PRIVATE);        
        Editor editor = preferences.edit();
        // The map keys are ignored and each key is built from the value's eoj, so two values with
        // the same eoj overwrite each other and the last one iterated wins.
        for (Map.Entry<String, SpecVersion> versionMap : specVersions.entrySet()) {
            SpecVersion specVersion = versionMap.getValue();
            editor.putInt(String.format(Locale.JAPAN, "%s_%s", "spec_versions", specVersion.eoj), specVersion.version);
        }
        editor.apply();
    }

}
