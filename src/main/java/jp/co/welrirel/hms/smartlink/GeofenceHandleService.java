/*
 * Runs a location-monitoring service that turns each start intent into a queued request and works
 * through the queue on the main-thread handler once the Google API client is connected. When the
 * geofence settings call for registered geofences, an ENTER or EXIT event is not acted on at once:
 * a burst of six high-accuracy location results, or a 60 s timeout, first checks the distance to
 * the home location. A transition that passes then loads room data and sends a "gpsin" or "gpsout"
 * event for the chosen appliances. The queue, the burst counter and the pending opposite
 * transition are shared by onStartCommand, the handler runnables and the location callback, with
 * the queue's monitor as the lock.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.activity.SplashActivity;
import jp.co.welrirel.hms.smartlink.api.RoomEntry;
import jp.co.welrirel.hms.smartlink.api.RoomInfoLoader;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONObject;

/**
 * ジオフェンスイベントを処理するサービス
 */
public class GeofenceHandleService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ApplianceApi.ResponseCallback {
    private final static String GEOFENCE_IN_ACTION = AppModel.PACKAGE_NAME + ".geofence.intent.action.IN";
    private final static String GEOFENCE_OUT_ACTION = AppModel.PACKAGE_NAME + ".geofence.intent.action.OUT";

    private GeofenceManager settings;
    private GoogleApiClient apiClient = null;

    /**
     * Requests waiting to be handled, in arrival order; apart from the reassignment in onCreate,
     * every access holds this list's monitor, and processPendingRequests expects its caller to
     * hold it already.
     */
    private LinkedList<PendingRequest> pendingRequests = new LinkedList<>();
    /**
     * Type of the last request drained by processPendingRequests; being static, it outlives a stop
     * and restart of the service in the same process, so a repeated type 0, 1, 2, 4 or 99 is
     * skipped even across instances.
     */
    private static int lastHandledAction = -1;

    /**
     * Chooses the notify list and event name in roomInfoCallback: 10000 after an ENTER, 10001
     * after an EXIT. It starts at 20000, a mode in which that callback sends nothing. It is also
     * the notification id, and in mode 20000 only do the notification helpers save the notify
     * time.
     */
    private int monitorMode = 20000;

    /**
     * Keeps startForeground to one call per service instance.
     */
    private boolean foregroundStarted = false;
    /**
     * -1 while no high-accuracy burst runs; set to 0 when a burst starts and incremented per
     * delivered result, so 0 to 5 mean the burst is still collecting.
     */
    private int locationFixCount = -1;
    /**
     * ENTER or EXIT left pending after a location check rejected the opposite event; the next
     * event of that type is swallowed once by consumePendingTransition. 0 means none is pending.
     */
    private int pendingTransition = 0;
    /**
     * Latest availability reported to the burst callback.
     */
    private boolean locationAvailable = false;
    /**
     * Interval last passed to createGeofencingRequest; geofences are re-added only when
     * calcRetryDelay returns a different value, so a first delay of 60000 triggers no
     * re-registration.
     */
    private int lastInterval = 60000;

    FusedLocationProviderClient locationClient;
    LocationUpdateCallback locationCallback;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Marks the geofence settings enabled on every creation; within this service only the burst
     * timeout turns them off again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        settings = GeofenceManager.getInstance(this);
        settings.setEnabled(true);
        pendingRequests = new LinkedList<>();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationUpdateCallback();
    }

    /**
     * Cancels a waiting timeout and any burst updates and resets the counter, so no timeout or
     * location callback runs against the stopped service.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        locationClient.removeLocationUpdates(locationCallback);
        locationFixCount = -1;
        if (apiClient != null) apiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Turns each start intent into one queued request: the "request_id" extra gives the type
     * directly, and a missing extra (0) means the intent is parsed as a geofencing event.
     * START_NOT_STICKY means a killed service is not brought back without a new start intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connecting is asynchronous; requests queued before the connection completes are drained
        // by the runnable that onConnected posts.
        if (apiClient == null || !apiClient.isConnected()) {
            connectApiClient();
        }

        // Android 8.0 and later restrict background services, so the service goes foreground once,
        // on its first command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundStarted) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            String title = getString(R.string.app_name);
            String message = getString(R.string.gps_in_out_monitoring);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(message);

            int noticeColor = ContextCompat.getColor(getApplicationContext(), R.color.color_common_dark_1 );

            // creates notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            builder
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.notificationicon)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setStyle(style)
                    .setWhen(System.currentTimeMillis())
                    .setColor(noticeColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            	builder.setChannelId("CocoroAirLocation");
            }

            Notification notification = builder.build();

            // Id 20000 with no tag; the room notifications below always carry a tag, so they
            // cannot replace this one.
            startForeground(20000, notification);
            foregroundStarted = true;
        }

        if (intent != null) {
            // A missing extra yields 0, which is treated as a geofencing event.
            int type = intent.getIntExtra("request_id", 0);
            if (type == 0) {
                // ジオフェンスイベント: 遷移ありは 3、エラーまたは遷移なしは 99
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                // If fromIntent returns null, the type stays 0: the request is still queued,
                // matches no case in processPendingRequests, but becomes lastHandledAction.
                if (event != null) {
                    if (event.hasError()) {
                        Log.i("GeofenceHandleService", "geofence error : " + event.getErrorCode());
                        type = 99;
                    } else {
                        List<Geofence> triggereds = event.getTriggeringGeofences();
                        // An event without triggering geofences is handled like an error, as type
                        // 99.
                        type = triggereds != null ? 3 : 99;
                    }
                }
            }

            // The intent is parsed again and the event kept on the request, because its transition
            // and geofences are read later when the queue is drained.
            PendingRequest pending =
                    type == 3 ?
                            new PendingRequest(type, GeofencingEvent.fromIntent(intent)) : new PendingRequest(type);

            synchronized (pendingRequests) {
                pendingRequests.add(pending);
            }
            // A geofence event that arrives during a burst (counter 0 or more) stays queued for
            // the location callback or the timeout; anything else is drained on the handler right
            // away. Example: counter 3 and type 3, nothing is posted; counter -1 and type 3, it is
            // posted.
            if (type != 3
                    || locationFixCount < 0) {
                handler.post(processRequestsRunnable);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Drains the whole queue in order. Type 3 requests that processGeofenceRequest reports
     * unfinished are put back only after the loop, so one pass never retries them. At the end, any
     * further queued run of the processing runnable is cancelled, since the queue has just been
     * handled.
     */
    private void processPendingRequests() {
        LinkedList<PendingRequest> incompletes = new LinkedList<>();
        while(!pendingRequests.isEmpty()) {
            PendingRequest pending = pendingRequests.poll();
            int type = pending.requestType;

            // A non-geofence request equal to the previous type is skipped, e.g. a second 99 right
            // after a 99; geofence events are never skipped, and the type is recorded even when
            // skipped.
            if (type == 3
                || !(type == lastHandledAction)) {

                switch (type) {
                    // Clears the pending opposite transition and the settings' geofences, then
                    // starts a location check when the settings call for registered geofences.
                    case 1:
                        pendingTransition = 0;
                        clearGeofenceState();
                        if (settings.shouldRegisterGeofence()) {
                            requestHighAccuracyLocation();
                        }
                        break;
                    // Refreshes geofences through the settings, cancels the PendingIntent location
                    // updates, then disconnects and stops the service.
                    case 2:
                        disconnectClient();
                        removeGeofences();
                        stopMonitoring();
                        break;
                    // false means the event still waits for a location check, so it goes back on
                    // the queue.
                    case 3:
                        if (processGeofenceRequest(pending)) {
                        } else {
                            incompletes.add(pending);
                        }
                        break;
                    // Arrives from the PendingIntent of createLocationPendingIntent: cancels those
                    // updates and removes geofences through the settings.
                    case 4:
                        removeGeofences();
                        clearGeofenceState();
                        break;
                    // After a geofence error or an event without geofences: refreshes geofences
                    // and registers low-power updates, each delivery of which comes back as type
                    // 4.
                    case 99:
                        disconnectClient();
                        requestLocationAvailableUpdates();
                        break;
                }
            }

            lastHandledAction = type;
        }

        pendingRequests.addAll(incompletes);
        handler.removeCallbacks(processRequestsRunnable);
    }

    private Handler handler = new Handler();
    /**
     * Does nothing until the client is connected; onConnected posts it again, so requests queued
     * meanwhile are not stranded.
     */
    private Runnable processRequestsRunnable = new Runnable() {
        @Override
        public void run() {
            if (apiClient != null && apiClient.isConnected()) {
                synchronized (pendingRequests) {
                    processPendingRequests();
                }
            }
        }
    };

    /**
     * Posted 60 s after a burst starts and cancelled when the sixth result is handled. If it does
     * run, it ends the burst, marks the settings disabled and drains the queue with the counter at
     * -1, so type 3 requests are handled without a location check.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (apiClient != null && apiClient.isConnected()
                    && locationFixCount >= 0) {
                locationClient.removeLocationUpdates(locationCallback);
                locationFixCount = -1;
                settings.setEnabled(false);

                synchronized (pendingRequests) {
                    processPendingRequests();
                }
            }
        }
    };

    /**
     * Checks a geofence event against a location: ENTER counts when the location is inside the
     * home radius, EXIT when it is outside, and only once per request. Example: radius 200 m and
     * ENTER; at 150 m the request is marked consumed and true is returned; at 350 m false is
     * returned and pendingTransition becomes EXIT. A distance exactly equal to the radius confirms
     * neither. Needs a non-null event and location.
     */
    private boolean shouldTriggerGeofence(PendingRequest pending, Location location) {
        // distanceBetween writes its result into element 0, and the same array serves both
        // measurements.
        float[] distance = new float[1];
        double lat = location.getLatitude(), lng = location.getLongitude();

        LatLng homeLocation = settings.getHomeLocation();
        Location.distanceBetween(lat, lng,
                homeLocation.latitude, homeLocation.longitude, distance);
        float homeDistance = distance[0];

        if (pending.geofencingEvent != null) {
            Location geofenceLocation = pending.geofencingEvent.getTriggeringLocation();
            Location.distanceBetween(lat, lng,
                    geofenceLocation.getLatitude(), geofenceLocation.getLongitude(), distance);
            float geofenceDistance = distance[0];
        }

        float radius = settings.getRadius();

        int transition = pending.geofencingEvent.getGeofenceTransition();

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                && !pending.consumed
                && homeDistance < radius
            || transition == Geofence.GEOFENCE_TRANSITION_EXIT
                && !pending.consumed
                && homeDistance > radius) {
            pending.consumed = true;
            pendingTransition = 0;
            return true;
        }

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            pendingTransition = Geofence.GEOFENCE_TRANSITION_EXIT;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            pendingTransition = Geofence.GEOFENCE_TRANSITION_ENTER;
        }

        return false;
    }

    /**
     * Returns true and clears the pending value when this transition is the one a rejected check
     * left behind, e.g. pending EXIT and an EXIT event; the caller then treats the event as
     * finished without notifying.
     */
    private boolean consumePendingTransition(int transition) {
        if (pendingTransition == transition) {
            pendingTransition = 0;
            return true;
        }

        return false;
    }

    private void onHighAccuracySuccess(Void result) {
        if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "GeofenceHandleService#requestHighAccuracyLocation: requestLocationUpdates is success.");}
    }

    /**
     * Only logged; the counter and the 60 s timeout were already set by the caller, so the timeout
     * still ends the failed burst and drains the queue.
     */
    private void onHighAccuracyFailure(Exception e) {
        DebugLog.logError(this.getClass(), "GeofenceHandleService#requestHighAccuracyLocation: requestLocationUpdates is failed.");
        e.printStackTrace();
    }

    private void onLocationAvailableSuccess(Void result) {
        if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), "GeofenceHandleService#requestLocationAvailableCallback: requestLocationUpdates is success.");}
    }

    private void onLocationAvailableFailure(Exception e) {
        DebugLog.logError(this.getClass(), "GeofenceHandleService#requestLocationAvailableCallback: requestLocationUpdates is failed.");
        e.printStackTrace();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, which
     * lets removeGeofences cancel the updates that requestLocationAvailableUpdates registered.
     * Each delivery restarts this service with request_id 4.
     */
    private PendingIntent createLocationPendingIntent() {
        Intent intent = new Intent(this, GeofenceHandleService.class);
        intent.putExtra("request_id", 4);

        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One queued unit of work; consumed marks a geofence request whose transition a location check
     * has confirmed, so processGeofenceRequest goes on to notify on its next pass.
     */
    private class PendingRequest {
        int requestType;
        boolean consumed = false;
        /**
         * Set only for type 3 requests.
         */
        GeofencingEvent geofencingEvent;

        PendingRequest(int requestType) {
            this(requestType, null);
        }

        PendingRequest(int requestType, GeofencingEvent geofencingEvent) {
            super();
            this.requestType = requestType;
            this.geofencingEvent = geofencingEvent;
        }
    }

    /**
     * Builds the client once and reuses it; connect() returns at once and the outcome arrives in
     * onConnected or onConnectionFailed.
     */
    private void connectApiClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder =
                    new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
        }

        apiClient.connect();
    }

    /**
     * 位置情報センサからのコールバック
     */
    private class LocationUpdateCallback extends LocationCallback {
    	@Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
    		if(DebugLog.traceEnabled){
    			String log = locationAvailability.toString();
    			DebugLog.logDebug(LocationUpdateCallback.class, "onLocationAvailability called. availability = " + log);
    		}
    		locationAvailable = locationAvailability.isLocationAvailable();
        }

        /**
         * Ignores the first five results of a burst and evaluates the sixth, using its newest
         * non-null location. The first type 3 request whose geofences match the current radius is
         * checked: kept if confirmed, dropped if rejected; later matching type 3 requests in the
         * same pass are dropped unchecked, and all other requests stay queued and are drained
         * right away. Afterwards the burst ends.
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locations = locationResult.getLocations();
            Location location = null;
    		// Scans from the end of the list, the most recent location, and stops at the first
    		// non-null one.
    		for (int i=locations.size()-1;i>=0;i--) {
    			if(DebugLog.traceEnabled) {
    				DebugLog.logDebug(LocationUpdateCallback.class, "onLocationResult:locations(" +i+ ") = " + String.valueOf(locations.get(i)));
    			}
        		if (locations.get(i) != null) {
        			location = locations.get(i);
        			break;
        		}
        	}

            // The counter goes 0 to 1 on the first result; returning while below 6 waits for the
            // sixth, the last of the six updates the burst requested.
            locationFixCount++;
            if (locationFixCount < 6) {
                return;
            }

            boolean transitioned = false;
            synchronized (pendingRequests) {
                LinkedList<PendingRequest> incompletes = new LinkedList<>();

                while (!pendingRequests.isEmpty()) {
                    PendingRequest pending = pendingRequests.poll();
                    if (pending.requestType == 3) {
                        List<Geofence> geofences = pending.geofencingEvent.getTriggeringGeofences();

                        if (settings.isCurrentRadiusRegistered(geofences)) {
                            if (!transitioned) {
                                if (shouldTriggerGeofence(pending, location)) {
                                    incompletes.add(pending);
                                }
                                transitioned = true;
                            }
                            continue;
                        }
                    }

                    incompletes.add(pending);
                }
                // Re-adding the kept requests preserves their relative order.
                pendingRequests.addAll(incompletes);

                if (pendingRequests.size() > 0) {
                    processPendingRequests();
                }
            }

            // Ends the burst: stops the updates, marks no burst running and cancels the timeout,
            // so the next event starts a fresh burst.
            locationClient.removeLocationUpdates(locationCallback);
            locationFixCount = -1;
            handler.removeCallbacks(timeoutRunnable);
        }
    }
    

    private void clearGeofenceState() {
     // ジオフェンスを削除する
        settings.removeGeofences(apiClient);
    }

    /**
     * Cancels only the low-power updates bound to the service PendingIntent; geofences are left as
     * they are.
     */
    private void removeGeofences() {
        locationClient.removeLocationUpdates(createLocationPendingIntent());
    }

    /**
     * Starts a burst: six updates at priority 100 (high accuracy), 5 s apart with a 16 ms fastest
     * interval, delivered to locationCallback on the calling thread's looper. Without a connected
     * client it only reconnects and returns, leaving the counter at -1.
     */
    private void requestHighAccuracyLocation() {
        if (apiClient == null || !apiClient.isConnected()) {
            connectApiClient();
            return;
        }

        LocationRequest request = LocationRequest.create();
       	request.setNumUpdates(6);
       	request.setInterval(5 * 1000);
       	request.setFastestInterval(16);
       	request.setPriority(100);
        locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper())
            .addOnSuccessListener(result -> onHighAccuracySuccess(result))
            .addOnFailureListener(e -> onHighAccuracyFailure(e));
        // Counter and timeout are set whether or not the request later succeeds, so the timeout
        // bounds every burst to 60 s.
        locationFixCount = 0;
        handler.postDelayed(timeoutRunnable, 60 * 1000);
    }

    /**
     * Registers priority 102 (balanced power) updates every 5 min through the service
     * PendingIntent instead of a callback, so they arrive as type 4 start commands.
     */
    private void requestLocationAvailableUpdates() {
        LocationRequest request = LocationRequest.create();
       	request.setInterval(5 * 60 * 1000);
       	request.setFastestInterval(16);
       	request.setPriority(102);

        locationClient.requestLocationUpdates(request, createLocationPendingIntent())
            .addOnSuccessListener(result -> onLocationAvailableSuccess(result))
            .addOnFailureListener(e -> onLocationAvailableFailure(e));
    }

    /**
     * Only asks the settings to refresh geofences through the client; the client stays connected.
     */
    private void disconnectClient() {
        settings.refreshGeofences(apiClient);
    }

    /**
     * stopSelf leads to onDestroy, which also cancels the timeout and the burst updates.
     */
    private void stopMonitoring() {
     // ロケーション接続を切る
        if (apiClient != null) apiClient.disconnect();
        stopSelf();
    }

    /**
     * A failed connection ends monitoring; requests still queued are lost with the service.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("GeofenceHandleService", "onConnectionFailed");
        stopMonitoring();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Drains requests queued while the client was connecting.
     */
    @Override
    public void onConnected(Bundle bundle) {
        handler.post(processRequestsRunnable);
    }

    /**
     * Decides which appliances are reported to the server rather than shown locally.
     */
    private ModelCodeChecker applianceFilter = new ModelCodeChecker();
    /**
     * Receives the room data requested by processGeofenceRequest and reads monitorMode when it
     * runs, not when the load was requested. For a registered account it walks the appliances
     * chosen for in-notification (ENTER) or out-notification (EXIT): supported ones are collected
     * by their stored id into one event, and unsupported air conditioners get a local notification
     * with their summary, or an error notification when no summary is available.
     */
    private RoomInfoLoader.Callback roomInfoCallback = new RoomInfoLoader.Callback() {
        @Override
        public void onLoaded(ArrayList<RoomEntry> rooms) {
            if (rooms == null) {
                return;
            }

            int size = rooms.size();
            AppModel app = AppModel.getInstance();
            if (!ensureAccount(app)) {
                return;
            }
            // The terminal id is stored per user id of the current account.
            int terminalId = PreferenceStore.getTerminalId(getApplicationContext(),
                app.getCurrentAccount().getUserId());

            List<Integer> applianceIds = new ArrayList<>();
            // In mode 20000 neither branch runs and no event is sent.
            if (monitorMode == 10000) {
                for (int i = 0; i < size; i++) {
                    RoomEntry entry = rooms.get(i);

                    if (settings.isInNotifyDevice(entry.getApplianceId())) {
                        ApplianceInfo info = entry.getAppliance();
                        int id = PreferenceStore.getApplianceId(getApplicationContext(),
                            entry.getApplianceId());
                        if (applianceFilter.isSupportedDevice(info)) {
                            applianceIds.add(id);
                        } else if (info != null && "AIR_CON".equals(info.deviceClass)) {

                            String summary = entry.buildSummary(GeofenceHandleService.this);
                            if (summary != null) {
                                showApplianceNotification(monitorMode, summary, entry.getAppliance());
                            } else {
                                showRoomInfoError(entry, monitorMode);
                            }
                        }
                    }
                }

                // Sent even when no appliance qualified, with an empty id list; the response goes
                // to this service's onError or onSuccess.
                app.getApplianceApi().sendGeofenceEvent(
                    app.getCurrentAccount().getTerminalAppId(), String.valueOf(terminalId), GeofenceHandleService.this, "gpsin", applianceIds);
            } else if (monitorMode == 10001) {

                for (int i = 0; i < size; i++) {
                    RoomEntry entry = rooms.get(i);

                    if (settings.isOutNotifyDevice(entry.getApplianceId())) {
                        ApplianceInfo info = entry.getAppliance();
                        int id = PreferenceStore.getApplianceId(getApplicationContext(),
                            entry.getApplianceId());
                        if (applianceFilter.isSupportedDevice(info)) {
                            applianceIds.add(id);
                        } else if (info != null && "AIR_CON".equals(info.deviceClass)) {
                            String summary = entry.buildSummary(GeofenceHandleService.this);
                            if (summary != null) {
                                showApplianceNotification(monitorMode, summary, entry.getAppliance());
                            } else {
                                showRoomInfoError(entry, monitorMode);
                            }
                        }
                    }
                }
                app.getApplianceApi().sendGeofenceEvent(
                    app.getCurrentAccount().getTerminalAppId(), String.valueOf(terminalId), GeofenceHandleService.this, "gpsout", applianceIds);
            }
        }

        // A failed load shows one generic error notification under the current mode's id, again
        // only for a registered account.
        @Override
        public void onError(String errorMessage) {
            Log.e("GeofenceHandleService", "faild to get RoomInfo : " + errorMessage);

            if (!ensureAccount(AppModel.getInstance())) {
                return;
            }

            showRoomInfoError(null, monitorMode);
        }

        // When no account is loaded, creates the default account on global builds or loads the
        // stored one, then loads its details; the result, whether that account is registered,
        // gates every event and notification in this callback.
        public boolean ensureAccount(AppModel app) {
            AccountInfo info = app.getCurrentAccount();
            if (info == null) {
                if (AppUtils.isGlobalBuild()) {
                    app.createDefaultAccountAsean();
                } else {
                    app.loadCurrentAccount();
                }

                info = app.getCurrentAccount();

                app.loadAccountDetails(info);
            }
            return info.isRegistered();
        }

    };

    /**
     * Posts an error notification that opens the splash screen, tagged "roominfo" with the mode as
     * id, so a newer error in the same mode replaces the older one; it names the appliance when
     * the entry has one.
     */
    private void showRoomInfoError(RoomEntry entry, int id) {
        long triggerTime = System.currentTimeMillis();
        Intent notifyIntent = new Intent(this, SplashActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every error notification uses request code 0, so they all share one PendingIntent.
        PendingIntent intent =
            PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.app_name);
        String text = entry != null && entry.getAppliance() != null ?
            getString(R.string.roominfo_error_appliance, entry.getAppliance().applianceName) :
            getString(R.string.roominfo_error);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
            .setBigContentTitle(title)
            .bigText(text);

        int noticeColor = ContextCompat.getColor(getApplicationContext(), R.color.color_common_dark_1 );

        // creates notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        
        builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notificationicon)
                .setTicker(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setStyle(style)
                .setWhen(triggerTime)
                .setColor(noticeColor);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	builder.setChannelId("CocoroAir");
        }

        Notification notification = builder.build();

        // issues the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify("roominfo", id, notification);

        if (monitorMode == 20000) {
            settings.saveNotifTime();
        }
    }

    /**
     * Posts a high-priority notification whose tap opens the splash screen with extras asking it
     * to go to appliance control for this appliance's stored id. The tag is the product code and
     * the id the mode, so each appliance keeps one notification per direction.
     */
    private void showApplianceNotification(int id, String text, ApplianceInfo info) {

        long triggerTime = System.currentTimeMillis();
        Intent notifyIntent = new Intent(this, SplashActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.putExtra("extra_launch_from_notif", true);
        notifyIntent.putExtra("extra_to_activity_from_notif", "extra_to_activity_appliance_control");
        notifyIntent.putExtra("extra_applianceid_from_notif", String.valueOf(PreferenceStore.getApplianceId(AppModel.getInstance(), info.productCode)));

        // The product code as request code gives each appliance its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another appliance's extras.
        PendingIntent intent =
                PendingIntent.getActivity(this, info.productCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.app_name);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(text);

        int noticeColor = ContextCompat.getColor(getApplicationContext(), R.color.color_common_blue );

        // creates notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notificationicon)
                .setTicker(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setStyle(style)
                .setWhen(triggerTime)
                .setColor(noticeColor)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("CocoroAir");
        }

        Notification notification = builder.build();

        // issues the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify((info != null) ? Integer.toString(info.productCode) : "roominfo", id, notification);

        if (monitorMode == 20000) {
            settings.saveNotifTime();
        }

    }

    /**
     * Handles one geofence event and returns true when finished, false when it must stay queued;
     * DWELL events always stay queued and an ENTER shortly after the add time is dropped. For the
     * current radius, when registration applies, an event matching the pending opposite transition
     * is swallowed and an unconfirmed one waits for a burst; a confirmed event, or any event when
     * registration does not apply, loads rooms if the notify time has expired. Geofences are then
     * re-added when the retry delay changes.
     */
    private boolean processGeofenceRequest(PendingRequest pending) {
        int transition = pending.geofencingEvent.getGeofenceTransition();
        List<Geofence> geofences = pending.geofencingEvent.getTriggeringGeofences();

        if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            return false;
        }

        boolean waitNextEnter = false;

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            long addTime = settings.getAddTime();

            if (addTime > 0) {
                // Compared with elapsedRealtime. Example: add time 100000, now 130000, a
                // difference of 30000 below 60000, so this ENTER is dropped.
                if (SystemClock.elapsedRealtime() - addTime < 60000L) {
                    waitNextEnter = true;
                }
            }
        }

        if (!waitNextEnter) {
            if (settings.isCurrentRadiusRegistered(geofences)) {
                if (settings.shouldRegisterGeofence()) {
                    if (consumePendingTransition(transition)) {
                        return true;
                    }
                    // An unconfirmed event starts a burst only if none is running; otherwise it
                    // just waits for the running one.
                    if (!pending.consumed) {
                        if (locationFixCount == -1) {
                            requestHighAccuracyLocation();
                        }
                        return false;
                    }
                }

                // Notifications are throttled by the settings' notify time; inside that window a
                // confirmed event goes straight to the re-registration step.
                boolean toNotify = settings.isNotifyTimeExpired();
                if (toNotify) {
                    List<Integer> ids = settings.getOnNotifyDeviceIds();
                    if (ids != null && ids.size() > 0) {
                        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            // Set before the asynchronous load so the callback picks the in or out
                            // list.
                            monitorMode = 10000;
                        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            monitorMode = 10001;
                        }

                        RoomInfoLoader.getInstance().loadRooms(ids, roomInfoCallback);
                    }
                }
            } else {
                // While a burst runs, events for geofences of another radius are dropped without
                // re-registration.
                if (locationFixCount >= 0) {
                    return true;
                }
            }

            // Re-adding only when the delay differs avoids replacing identical geofences on every
            // event; initialTrigger is passed only for an ENTER on the current radius.
            int interval = settings.calcRetryDelay(apiClient, geofences, transition);

            if (interval != lastInterval) {
                boolean initialTrigger = 
                        transition == Geofence.GEOFENCE_TRANSITION_ENTER
                            && settings.isCurrentRadiusRegistered(geofences);

                settings.addGeofencesWithTime(
                        apiClient,
                        settings.createGeofencingRequest(interval),
                        initialTrigger);
                lastInterval = interval;
            }
        }
        return true;
    }

    /**
     * Replies to sendGeofenceEvent are only logged; nothing is retried.
     */
    @Override
    public void onError(String operationId, int errorCode, String message) {
        if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), String.format("onError") );}
    }

    @Override
    public void onSuccess(String operationId, JSONObject result) {
        if(DebugLog.traceEnabled){DebugLog.logDebug(this.getClass(), String.format("onComplete") );}
    }
}
