/*
 * Keeps the home location, the radius and per-device notification settings in the
 * "geofence_settings" preferences, and turns them into Play Services geofence registrations.
 * Callers get the single instance through getInstance. Changes made through appendNotifSetting or
 * setNotifySetting then decide whether to start GeofenceHandleService with request id 1 to add
 * geofences or 2 to remove them. Each request is a set of concentric circles around the home
 * point, one per radius from buildRadiusList, each using its radius as the request id. The stored
 * "add_time" records a registration and gates removal requests, "notif_time" backs a 15-minute
 * expiry check, and every write to the notification string happens under lock.
 */
package jp.co.welrirel.hms.smartlink;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeofenceManager {
    /**
     * Used by getHomeLocation whenever latitude or longitude has not been saved.
     */
    private static final LatLng DEFAULT_HOME_LOCATION = new LatLng(35.682291, 139.766183);
    private static GeofenceManager instance;
    /**
     * Looked up by calcRetryDelay with an index into the radius candidates. The five entries cover
     * indexes 0 to 3 plus the one-step shift used for type 2.
     */
    private static final int[] NOTIFY_INTERVALS = {300000, 60000, 120000, 300000, 600000};
    /**
     * An ascending ladder of larger radii that buildRadiusList draws from after the saved radius.
     */
    private static final int[] RADIUS_OPTIONS = {200, 500, 1000, 2000, 5000, 10000, 15000, 20000, 30000};
    /**
     * Guards read-modify-write of the "all_notif_settings" string so that two updates cannot
     * interleave and lose an entry.
     */
    private Object lock = new Object();
    /**
     * Read only by shouldRegisterGeofence. It is held in memory and not saved, so a newly created
     * instance starts at true.
     */
    private boolean enabled = true;

    private Context context = null;
    private SharedPreferences preferences = null;
    private GeofencingClient geofencingClient = null;

    /**
     * Private, so instances come only from getInstance. The first context given is the one kept
     * for preferences, intents and the geofencing client.
     */
    private GeofenceManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("geofence_settings", Context.MODE_PRIVATE);
        this.geofencingClient = LocationServices.getGeofencingClient(this.context);
    }

    private void onAddGeofencesSuccess(Void aVoid) {

        DebugLog.logDebug(GeofenceManager.class, "GeofenceHandleManager#addGeofences is success");
    }

    /**
     * Issues a removal request after a failed add. That request goes ahead only if add_time is
     * still positive, which addGeofencesWithTime sets before adding when isSaveTime is true.
     */
    private void onAddGeofencesFailure(Exception e) {
        DebugLog.logError(GeofenceManager.class, "GeofenceHandleManager#addGeofences is failed!");
        e.printStackTrace();

        requestRemoveGeofence();
    }

    private void onRemoveGeofencesSuccess(Void aVoid) {
        DebugLog.logDebug(GeofenceManager.class, "GeofenceHandleManager#removeGeofences is success");
    }

    private void onRemoveGeofencesFailure(Exception e) {
        DebugLog.logError(GeofenceManager.class, "GeofenceHandleManager#removeGeofences is failed!");
        e.printStackTrace();
    }

    /**
     * The request id is the radius as text, so 1000 becomes "1000". isCurrentRadiusRegistered and
     * calcRetryDelay parse it back to compare radii, so it must stay numeric.
     */
    private Geofence createGeofence(LatLng latLng, int radius, int delay) {
        Geofence.Builder builder = new Geofence.Builder();
        String requestId = Integer.toString(radius);
        builder.setRequestId(requestId);
        builder.setCircularRegion(latLng.latitude, latLng.longitude, (float) radius);
        builder.setTransitionTypes(3);
        builder.setLoiteringDelay(delay);
        builder.setExpirationDuration(-1);
        return builder.build();
    }

    /**
     * Every element is followed by a comma, including the last: ["1=ON","2=OFF"] gives
     * "1=ON,2=OFF," and an empty list gives "". The trailing comma does no harm because readers
     * split with limit 0, which drops trailing empty strings.
     */
    private String joinWithComma(List<String> list) {
        Iterator<String> iterator = list.iterator();
        String str;
        for (str = ""; iterator.hasNext(); str = str + iterator.next() + ",") {
        }

        return str;
    }

    // Comma-separated entries of the form "<deviceId>=ON|OFF"
    private String getNotifSettings() {
        return this.preferences.getString("all_notif_settings", "");
    }

    /**
     * Lazily creates the single instance and is synchronized so that concurrent first calls create
     * only one. Once the instance exists, contexts passed on later calls are ignored.
     */
    public static synchronized GeofenceManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        } else {
            if (instance == null)
                instance = new GeofenceManager(context);

            return instance;
        }
    }

    /**
     * Starts with the saved radius and adds each larger RADIUS_OPTIONS value until the list holds
     * four entries. For example, 500 gives [500, 1000, 2000, 5000] and 700 gives [700, 1000, 2000,
     * 5000], while 25000 gives only [25000, 30000] and 30000 gives [30000].
     */
    private List<Integer> buildRadiusList(int radius) {
        List<Integer> candidates = new ArrayList<>();
        candidates.add(radius);

        for (int i = 0; i < RADIUS_OPTIONS.length; i++) {
            if (radius < RADIUS_OPTIONS[i]) {
                candidates.add(RADIUS_OPTIONS[i]);
                if (candidates.size() == 4)
                    break;
            }
        }

        return candidates;
    }

    /**
     * Returns true as soon as any entry's value after "=" is "ON". An empty or missing setting
     * string yields false.
     */
    private boolean hasAnyNotifyOn() {
        String settings = getNotifSettings();

        if (!TextUtils.isEmpty(settings)) {
            String[] parts = settings.split(",", 0);
            for (int i = 0; i < parts.length; ++i) {
                String name = parts[i].split("=")[1];

                if ("ON".equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses 60000 as the loitering delay, which Geofence.Builder takes in milliseconds.
     */
    public GeofencingRequest createDefaultRequest() {
        return createGeofencingRequest(60000);
    }

    /**
     * Reads the home location and radius at call time, so a request built before saveHomeLocation
     * reflects the old values. It builds one geofence per radius candidate, all centred on the
     * same point with the same delay.
     */
    public GeofencingRequest createGeofencingRequest(int loiteringDelay) {
        LatLng location = getHomeLocation();
        int radius = getRadius();

        List<Integer> candidates = buildRadiusList(radius);

        List<Geofence> geofenceList = new ArrayList<>(candidates.size());
        for (int i = 0, count = candidates.size(); i < count; ++i) {
            geofenceList.add(createGeofence(location, candidates.get(i), loiteringDelay));
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofenceList);

        return builder.build();
    }

    /**
     * The PendingIntent uses the same component, request code 0 and flag as in
     * addGeofencesWithTime, so it matches the one the geofences were added with. add_time is reset
     * to 0 at once, without waiting for the result, so requestRemoveGeofence does nothing until
     * the next timed add.
     */
    @SuppressLint("MissingPermission")
    public void removeGeofences(GoogleApiClient googleApiClient) {
        Intent intent = new Intent().setClass(context, GeofenceHandleService.class);
        PendingIntent geofenceIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        geofencingClient.removeGeofences(geofenceIntent)
            .addOnSuccessListener(aVoid -> onRemoveGeofencesSuccess(aVoid))
            .addOnFailureListener(e -> onRemoveGeofencesFailure(e));

        preferences.edit().putLong("add_time", 0).apply();
    }

    /**
     * Starts GeofenceHandleService with request_id 1 only when at least one device is set ON and a
     * home location has been saved; otherwise nothing happens. On Android O and later the service
     * is started as a foreground service.
     */
    public void requestAddGeofence() {
        if (DebugLog.traceEnabled) {
            boolean isNotifySomeoneOn   = hasAnyNotifyOn();
            boolean hasLocationSettings = hasHomeLocation();
            DebugLog.logDebug(GeofenceManager.class, "requestAddGeofence: isNotifySomeoneOn=" + isNotifySomeoneOn + ", hasLocationSettings=" + hasLocationSettings);
        }
        if (hasAnyNotifyOn() && hasHomeLocation()) {
            Intent intent = new Intent().setClass(context, GeofenceHandleService.class);
            Intent serviceIntent = new Intent(intent);
            serviceIntent.putExtra("request_id", 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
    /**
     * Sends request_id 2 only while add_time is positive, that is, after a timed add and before
     * removeGeofences or clearTimes resets it.
     */
    public void requestRemoveGeofence() {
        if (getAddTime() > 0) {
            Intent intent = new Intent().setClass(context, GeofenceHandleService.class);
            Intent serviceIntent = new Intent(intent);
            serviceIntent.putExtra("request_id", 2);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
    /**
     * Afterwards getAddTime returns 0 and isNotifyTimeExpired returns true, because both read 0 as
     * their default.
     */
    public void clearTimes() {
        preferences.edit().remove("add_time").apply();
        preferences.edit().remove("notif_time").apply();
    }

    /**
     * Maintains the set of device ids, stored as strings, for arrival notification. The stored set
     * is copied before editing, because a set returned by SharedPreferences must not be modified
     * in place.
     */
    public void setInNotifyDevice(boolean isInNotify, int devId, String devType) {
        Set<String> devSet = new HashSet<>(preferences.getStringSet("gps_in_notify_dev_id", new HashSet<>()));

        for(String dev : new HashSet<String>(devSet)) {
        }

        // While the stored "in_notify" flag is false, an AIR_CON device can only be added, and
        // adding it also sets the flag to true. A request to turn it off returns with nothing
        // changed. The flag counts as true when absent.
        if (devType.equals("AIR_CON") && !preferences.getBoolean("in_notify", true) ) {
            if (isInNotify) {
                devSet.add(String.valueOf(devId));
                preferences.edit().putStringSet("gps_in_notify_dev_id", devSet).apply();
                preferences.edit().putBoolean("in_notify", isInNotify).apply();
            }
            return;
        }

        // Adding an id that is already present, or removing one that is absent, leaves the set
        // unchanged but still writes it back.
        if (isInNotify) {
            devSet.add(String.valueOf(devId));
        } else {
            devSet.remove(String.valueOf(devId));
        }

        preferences.edit().putStringSet("gps_in_notify_dev_id", devSet).apply();
    }

    /**
     * Coordinates are stored as strings through Double.toString and parsed back in
     * getHomeLocation. hasHomeLocation becomes true once both are saved.
     */
    public void saveHomeLocation(LatLng latLng, int radius, float zoom) {
        this.preferences.edit().putString("home_latitude", Double.toString(latLng.latitude)).apply();
        this.preferences.edit().putString("home_longtitude", Double.toString(latLng.longitude)).apply();
        this.preferences.edit().putInt("radius", radius).apply();
        this.preferences.edit().putFloat("zoom", zoom).apply();
    }

    /**
     * Uses elapsedRealtime, the millisecond clock since boot, which isNotifyTimeExpired compares
     * against.
     */
    public void saveNotifTime() {
        long time = SystemClock.elapsedRealtime();
        this.preferences.edit().putLong("notif_time", time).apply();
    }

    /**
     * Applies the same rules as setInNotifyDevice to the departure set and the "out_notify" flag.
     */
    public void setOutNotifyDevice(boolean isOutNotify, int devId, String devType) {
        Set<String> devSet = new HashSet<>(preferences.getStringSet("gps_out_notify_dev_id", new HashSet<>()));

        for(String dev : new HashSet<String>(devSet)) {
        }

        if (devType.equals("AIR_CON") && !preferences.getBoolean("out_notify", true) ) {
            if (isOutNotify) {
                devSet.add(String.valueOf(devId));
                preferences.edit().putStringSet("gps_out_notify_dev_id", devSet).apply();
                preferences.edit().putBoolean("out_notify", isOutNotify).apply();
            }
            return;
        }

        if (isOutNotify) {
            devSet.add(String.valueOf(devId));
        } else {
            devSet.remove(String.valueOf(devId));
        }

        this.preferences.edit().putStringSet("gps_out_notify_dev_id", devSet).apply();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Rewrites every entry whose id equals deviceId to ON or OFF and keeps the rest as they were.
     * For example, "3=OFF,5=ON," with (3, true) becomes "3=ON,5=ON,". A device with no entry is
     * not added.
     */
    public void setNotifySetting(int deviceId, boolean isNotify) {
        synchronized (lock) {
            String deviceSettings = getNotifSettings();
            List<String> newDeviceSettings = new ArrayList<>();

            // Returning here exits the whole method, so an empty setting string also skips the
            // geofence add or remove step below.
            if (TextUtils.isEmpty(deviceSettings))
                return;

            String[] separatedSettings = deviceSettings.split(",", 0);
            List<String> settingsList = new ArrayList<>(Arrays.asList(separatedSettings));

            for (int i = 0; i < settingsList.size(); ++i) {
                String[] setting = settingsList.get(i).split("=");

                String deviceIdString = setting[0];
                String isNotifyString = setting[1];

                int currentDeviceId = Integer.valueOf(deviceIdString);

                if (currentDeviceId == deviceId) {
                    String isNotifyOnOrOff = isNotify ? "ON" : "OFF";
                    String newDeviceSettingString = deviceIdString + "=" + isNotifyOnOrOff;
                    newDeviceSettings.add(newDeviceSettingString);
                } else {
                    newDeviceSettings.add(deviceIdString + "=" + isNotifyString);
                }
            }


            String newSettings = joinWithComma(newDeviceSettings);
            preferences.edit().putString("all_notif_settings", newSettings).apply();
        }


        // Runs after the lock is released. Turning a device on asks for registration; turning one
        // off asks for removal only when no device remains ON.
        if (isNotify) {
            requestAddGeofence();

        } else if (!isNotify) {
            if (!hasAnyNotifyOn()) {
                requestRemoveGeofence();
            }
        }
    }

    /**
     * Always records add_time, so a later requestRemoveGeofence will go ahead.
     */
    public void addGeofences(GoogleApiClient googleApiclient, GeofencingRequest request) {
        addGeofencesWithTime(googleApiclient, request, true);
    }

    @SuppressLint("MissingPermission")
    public void addGeofencesWithTime(GoogleApiClient googleApiclient, GeofencingRequest request, boolean isSaveTime) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(GeofenceManager.class, "GeofenceHandleManager#addGeofences");
        }

        Intent intent = new Intent().setClass(context, GeofenceHandleService.class);
        PendingIntent geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.geofencingClient.removeGeofences(geofencePendingIntent);

        if (isSaveTime) {
            long time = SystemClock.elapsedRealtime();
            this.preferences.edit().putLong("add_time", time).apply();
        }

        geofencingClient.addGeofences(request, geofencePendingIntent)
            .addOnSuccessListener(aVoid -> onAddGeofencesSuccess(aVoid))
            .addOnFailureListener(e -> onAddGeofencesFailure(e));
    }

    /**
     * Registers the default request built from the saved home location and radius, and records
     * add_time.
     */
    public void refreshGeofences(GoogleApiClient googleApiClient) {
        LatLng location = getHomeLocation();
        int radius = getRadius();

        addGeofences(googleApiClient, createDefaultRequest());
    }

    /**
     * Appends "id=ON," or "id=OFF," to the end of the string without checking for an existing
     * entry for that id; isNotifySettingOn reports the first entry it meets for an id. It then
     * makes the same add or remove decision as setNotifySetting.
     */
    public void appendNotifSetting(int deviceId, boolean isNotify) {
        synchronized (lock) {
            String currentSettings = getNotifSettings();
            String isNotifyOnOrOff = isNotify ? "ON" : "OFF";
            String newSetting = Integer.toString(deviceId) + "=" + isNotifyOnOrOff + ",";
            String updatedSettings = currentSettings + newSetting;
            preferences.edit().putString("all_notif_settings", updatedSettings).apply();
        }

        if (isNotify) {
            requestAddGeofence();
        } else if (!isNotify) {
            if (!hasAnyNotifyOn()) {
                requestRemoveGeofence();
            }
        }
    }

    /**
     * Returns true when no time was saved, or when at least 900000 ms (15 minutes) have passed
     * since saveNotifTime, measured on the same elapsedRealtime clock.
     */
    public boolean isNotifyTimeExpired() {
        long time = this.preferences.getLong("notif_time", 0);

        if (time > 0) {
            long now = SystemClock.elapsedRealtime();
            return now - time >= 900000;
        }

        return true;
    }

    /**
     * Matches the saved radius against each geofence's request id, which createGeofence sets to
     * the radius. A radius of 0 or below always gives false.
     */
    public boolean isCurrentRadiusRegistered(List<Geofence> list) {
        int radius = getRadius();
        if (radius > 0) {
            for (int i = 0; i < list.size(); ++i) {
                Geofence gf = list.get(i);

                int requestId = Integer.parseInt(gf.getRequestId());
                if (requestId == radius)
                    return true;
            }
        }

        return false;
    }

    /**
     * Drops every entry for deviceId and keeps the others unchanged. Unlike setNotifySetting, it
     * requests no geofence change afterwards.
     */
    public void removeNotifSetting(int deviceId) {
        synchronized (lock) {
            String deviceSettings = getNotifSettings();
            List<String> newDeviceSettings = new ArrayList<>();

            if (TextUtils.isEmpty(deviceSettings))
                return;

            String[] separatedSettings = deviceSettings.split(",", 0);
            List<String> settingsList = new ArrayList<>(Arrays.asList(separatedSettings));

            for (int i = 0; i < settingsList.size(); ++i) {
                String[] setting = settingsList.get(i).split("=");

                String deviceIdString = setting[0];

                int currentDeviceId = Integer.valueOf(deviceIdString);
                if (currentDeviceId != deviceId) {
                    newDeviceSettings.add(settingsList.get(i));
                }
            }

            String newSettings = joinWithComma(newDeviceSettings);
            preferences.edit().putString("all_notif_settings", newSettings).apply();
        }
    }

    /**
     * Returns ids in stored order whether they are ON or OFF, including repeats if an id was
     * appended more than once.
     */
    public List<Integer> getNotifDeviceIds() {
        List<Integer> list = new ArrayList<>();

        String settingsString = getNotifSettings();
        if (!TextUtils.isEmpty(settingsString)) {
            String[] deviceStrings = settingsString.split(",", 0);

            for (int i = 0; i < deviceStrings.length; ++i) {
                String[] deviceString = deviceStrings[i].split("=");

                Integer deviceId = Integer.valueOf(deviceString[0]);
                list.add(deviceId);
            }
        }

        return list;
    }

    /**
     * Picks a delay from NOTIFY_INTERVALS by where a geofence radius sits among the candidates for
     * the saved radius; types other than 1 and 2 return 60000. Type 1 takes the smallest request
     * id in list and uses its index, while type 2 takes the largest and uses the next index. With
     * radius 500, candidates [500, 1000, 2000, 5000] and ids 1000 and 2000, type 1 gives index 1,
     * so 60000, and type 2 gives index 2, so NOTIFY_INTERVALS[3] = 300000. An id not among the
     * candidates leaves the index at 0.
     */
    public int calcRetryDelay(GoogleApiClient googleApiClient, List<Geofence> list, int type) {

        List<Integer> candidates = buildRadiusList(getRadius());

        int radius = 60000;
        if (type == 1) {
            // Starting from the largest candidate caps the result, so an id above every candidate
            // is never chosen, and an empty list keeps the largest candidate.
            int maxRadius = candidates.get(candidates.size() - 1);
            for (int i = 0; i < list.size(); ++i) {
                Geofence gf = list.get(i);
                int requestId = Integer.parseInt(gf.getRequestId());

                if (requestId < maxRadius) {
                    maxRadius = requestId;
                }
            }

            int candidateIndex = 0;
            for (int i = 0; i < candidates.size(); ++i) {
                if (maxRadius == candidates.get(i)) {
                    candidateIndex = i;
                    break;
                }
            }

            // candidates holds at most four entries, so the index runs from 0 to 3, and both
            // lookups stay inside the five intervals.
            if (candidateIndex < NOTIFY_INTERVALS.length) {
                radius = NOTIFY_INTERVALS[candidateIndex];
            }
        } else if (type == 2) {
            // Starting from the smallest candidate means ids below it are ignored, and an empty
            // list keeps index 0, giving NOTIFY_INTERVALS[1].
            int maxRadius = candidates.get(0);
            for (int i = 0; i < list.size(); ++i) {
                Geofence gf = list.get(i);
                int requestId = Integer.parseInt(gf.getRequestId());

                if (requestId > maxRadius) {
                    maxRadius = requestId;
                }
            }

            int candidateIndex = 0;
            for (int i = 0; i < candidates.size(); ++i) {
                if (maxRadius == candidates.get(i)) {
                    candidateIndex = i;
                    break;
                }
            }

            if (candidateIndex + 1 < NOTIFY_INTERVALS.length) {
                radius = NOTIFY_INTERVALS[candidateIndex + 1];
            }
        }

        return radius;
    }

    /**
     * Falls back to DEFAULT_HOME_LOCATION unless both stored strings are non-empty. A stored value
     * that is not a number makes Double.valueOf throw NumberFormatException.
     */
    public LatLng getHomeLocation() {
        LatLng location = DEFAULT_HOME_LOCATION;

        String latitude = this.preferences.getString("home_latitude", "");
        String longtitude = this.preferences.getString("home_longtitude", "");
        if (!latitude.isEmpty() && !longtitude.isEmpty())
            location = new LatLng(Double.valueOf(latitude), Double.valueOf(longtitude));

        return location;
    }

    public long getAddTime() {
        return this.preferences.getLong("add_time", 0);
    }

    /**
     * Returns only entries marked ON. An id that fails to parse as an int is skipped rather than
     * failing the whole call.
     */
    public List<Integer> getOnNotifyDeviceIds() {
        String deviceSettings = getNotifSettings();

        List<Integer> list = new ArrayList<>();

        if (TextUtils.isEmpty(deviceSettings))
            return list;

        String[] separatedSettings = deviceSettings.split(",", 0);

        for (int i = 0; i < separatedSettings.length; ++i) {
            String[] setting = separatedSettings[i].split("=");

            String deviceIdString = setting[0];
            String isNotifyOnOrOff = setting[1];
            if ("ON".equals(isNotifyOnOrOff)) {
                try {
                    int deviceId = Integer.valueOf(deviceIdString);

                    list.add(deviceId);
                } catch (NumberFormatException e) {
                }
            }
        }

        return list;
    }

    /**
     * Returns 500 until saveHomeLocation stores a radius.
     */
    public int getRadius() {
        return this.preferences.getInt("radius", 500);
    }

    public float getZoom() {
        return this.preferences.getFloat("zoom", 15f);
    }

    public boolean hasHomeLocation() {
        String latitude = this.preferences.getString("home_latitude", "");
        String longtitude = this.preferences.getString("home_longtitude", "");
        return !latitude.isEmpty() && !longtitude.isEmpty();
    }

    /**
     * Compares id strings, so an entry such as "05" does not match deviceId 5. Reads under the
     * same lock the writers use.
     */
    public boolean hasNotifySetting(int deviceId) {
        boolean isFound = false;

        synchronized (lock) {
            String deviceSettings = getNotifSettings();
            if (TextUtils.isEmpty(deviceSettings))
                return false;

            String[] separatedSettings = deviceSettings.split(",", 0);

            for (int i = 0; i < separatedSettings.length; ++i) {
                String[] setting = separatedSettings[i].split("=");

                String deviceIdString = setting[0];
                if (Integer.toString(deviceId).equals(deviceIdString)) {
                    isFound = true;
                    break;
                }
            }
        }

        return isFound;
    }

    /**
     * Scans the stored arrival set. When no set is stored, the answer is false.
     */
    public boolean isInNotifyDevice(int devId) {
        boolean bIn = false;
        Set<String> devSet = preferences.getStringSet("gps_in_notify_dev_id", null);
        if (devSet != null) {
            for(String dev : new HashSet<String>(devSet)) {
                int id = Integer.parseInt(dev);
                if (id == devId) {
                    bIn = true;
                }
            }
        }
        return bIn;
    }

    /**
     * Returns true only while enabled and while the saved radius (500 by default) is below 1000.
     */
    public boolean shouldRegisterGeofence() {
        return enabled && getRadius() < 1000;
    }

    /**
     * Returns the state of the first entry for deviceId. No entry, or no settings at all, gives
     * false.
     */
    public boolean isNotifySettingOn(int deviceId) {
        String deviceSettings = getNotifSettings();
        if (TextUtils.isEmpty(deviceSettings))
            return false;

        String[] separatedSettings = deviceSettings.split(",", 0);

        for (int i = 0; i < separatedSettings.length; ++i) {
            String[] setting = separatedSettings[i].split("=");

            String deviceIdString = setting[0];
            String isNotifyOnOrOff = setting[1];

            int currentDeviceId = Integer.valueOf(deviceIdString);
            if (currentDeviceId == deviceId) {
                return "ON".equals(isNotifyOnOrOff);
            }
        }

        return false;
    }

    /**
     * Performs the same lookup as isInNotifyDevice over the departure set.
     */
    public boolean isOutNotifyDevice(int devId) {
        boolean bOut = false;
        Set<String> devSet = preferences.getStringSet("gps_out_notify_dev_id", null);
        if (devSet != null) {
            for (String dev : new HashSet<String>(devSet)) {
                int id = Integer.parseInt(dev);
                if (id == devId) {
                    bOut = true;
                }
            }
        }
        return bOut;
    }
}
