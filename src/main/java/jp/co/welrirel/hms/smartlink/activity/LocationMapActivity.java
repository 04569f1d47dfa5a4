/*
 * Lets the user pick a home point and a radius on a map for one appliance, then saves them through
 * GeofenceManager. onCreate loads the appliance, wires the buttons, starts the async map load and
 * connects a location client. onMapReady draws a marker and a circle from the stored settings, and
 * map taps move both. When no home is stored, onConnected checks the device location settings and
 * asks for a single fix, which onLocationChanged uses to recenter the marker and circle. Picking a
 * range in the dialog resizes the circle and calls zoomToFit, and OK writes the marker position,
 * circle radius and last computed zoom back to the settings.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.GeofenceManager;
import jp.co.welrirel.hms.smartlink.asean.R;

public class LocationMapActivity extends BaseDialogActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Action string that createIntent stamps on the launching intent.
     */
    public static final String MAP_ACTION = AppModel.PACKAGE_NAME + ".MAP";

    /**
     * Labels shown on the range button and in the range dialog; entry i must describe
     * RANGE_METERS[i], because the clicked dialog position indexes RANGE_METERS directly.
     */
    private static final String[] RANGE_LABELS = new String[] {
        "200m", "500m", "1km", "2km", "5km", "10km"
    };
    /**
     * Radii in meters, parallel to RANGE_LABELS; onCreate matches the stored radius against these
     * values to pick the first label shown.
     */
    private static final int[] RANGE_METERS = new int[] {
        200, 500, 1000, 2000, 5000, 10000
    };
    private static int CIRCLE_STROKE_COLOR = Color.rgb(0x88, 0xbd, 0x45);
    /**
     * Same green as the stroke but with alpha 0x55, so the map stays visible beneath the filled
     * circle.
     */
    private static int CIRCLE_FILL_COLOR = Color.argb(0x55, 0x88, 0xbd, 0x45);

    /**
     * Fills in an existing intent rather than creating one: it sets the action and the two extras
     * that onCreate reads on a fresh start, and returns the same object.
     */
    public static Intent createIntent(Intent intent, ApplianceInfo appliance, String applianceName)
    {
        intent.setAction(MAP_ACTION);
        intent.putExtra("appliance_id", appliance.getKey());
        intent.putExtra("appliance_name", applianceName);
        return intent;
    }

    /**
     * Comes from saved state or from a model lookup by id in onCreate; onCreate reads its
     * deviceClass to choose the title.
     */
    protected ApplianceInfo appliance = null;
    private String applianceName = null;
    //現在の設定
    private GeofenceManager settings;
    private GoogleMap googleMap;
    private Circle rangeCircle;
    private Marker centerMarker;
    private EditText addressField;
    private GoogleApiClient apiClient = null;
    /**
     * Set only by onMapReady and zoomToFit, so a zoom the user reaches by gestures alone is not
     * what OK stores.
     */
    private float zoomLevel;
    //位置を変更したかどうかを追跡します。
    private boolean locationChanged;

    /**
     * Geocodes the field's text to at most one match and animates the camera there without moving
     * the marker or circle; the geocoder call runs synchronously on the caller's thread. It does
     * nothing before the map is ready, and both no match and an IOException show the same failure
     * toast.
     */
    private void searchAddress() {
        if (googleMap != null) {
            Geocoder geo = new Geocoder(LocationMapActivity.this, Locale.getDefault());
            try {
                List<Address> geoAddress =
                    geo.getFromLocationName(addressField.getText().toString(), 1);
                if (geoAddress != null && geoAddress.size() > 0) {
                    LatLng addr = new LatLng(geoAddress.get(0).getLatitude()
                        , geoAddress.get(0).getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(addr));
                } else {
                    showToast(R.string.location_search_failed);
                }
            } catch (IOException e) {
                showToast(R.string.location_search_failed);
            }
        }
    }

    /**
     * Returns the shorter side, in meters, of the visible map rectangle, or -1 before the map is
     * ready. The first distance runs down the west edge (north to south latitude at the west
     * longitude), the second along the north edge (west to east longitude at the north latitude);
     * distanceBetween writes each into results[0], so the one array is reused.
     */
    private float getMapSpanMeters() {
        if (googleMap != null) {
            LatLng leftBottom, rightTop;
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            rightTop = bounds.northeast;
            leftBottom = bounds.southwest;
            float[] results = new float[1];
            float css, fol;
            Location.distanceBetween(rightTop.latitude, leftBottom.longitude, leftBottom.latitude, leftBottom.longitude, results);
            css = results[0];
            Location.distanceBetween(rightTop.latitude, leftBottom.longitude, rightTop.latitude, rightTop.longitude, results);
            fol = results[0];
            return css < fol ? css : fol;
        }
        return -1;

    }

    /**
     * 現在位置の更新を開始します。
     */
    private void requestLocationUpdates() {
        // Without fine-location permission it returns silently, so no fix arrives and the map
        // keeps the stored center.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Also does nothing until the client is connected; its callers are the settings result in
        // onConnected and the resolution result in onActivityResult.
        if (apiClient != null && apiClient.isConnected()) {
            LocationRequest locRequest = LocationRequest.create();
            // Asks for one update only; onLocationChanged also removes the listener after the
            // first fix.
            locRequest.setNumUpdates(1);
            locRequest.setInterval(5 * 1000);
            locRequest.setFastestInterval(16);
            locRequest.setPriority(102);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                apiClient, locRequest, LocationMapActivity.this);
        }
    }

    /**
     * Changes the zoom so the shorter visible side roughly matches targetMeters, centered on the
     * circle. Each scaling of the span by sqrt(2) counts as half a zoom level, since one zoom
     * level doubles or halves the meters on screen. Example: span 800 m, target 2000 m gives 1131,
     * 1600, 2263, so count is 3 and the zoom drops by 1.5.
     */
    private void zoomToFit(float targetMeters) {
        if (googleMap != null) {
            float minSide = getMapSpanMeters();
            if (minSide < 0) {
                return;
            }
            float zoomTmp = googleMap.getCameraPosition().zoom;
            //μ値はzoomLevelが1減るとおよそ2倍になる
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "minSide=" + minSide + " apply to "
                    + targetMeters + " at zoom=" + zoomTmp);
            }
            int count = 0;
            // This branch stops at the first span at or above the target, so the view shows at
            // least targetMeters, clamped to the map's minimum zoom.
            if (minSide < targetMeters) {
                while (minSide < targetMeters) {
                    minSide *= 1.4142f;
                    count++;
                }
                zoomTmp = zoomTmp - (count * 0.5f);
                if (zoomTmp < googleMap.getMinZoomLevel()) {
                    zoomTmp = googleMap.getMinZoomLevel();
                }

            } else {
                // Example: span 5000 m, target 1000 m gives 3536, 2500, 1768, 1250, 884, so count
                // is 5; the zoom rises by (5-1)*0.5 = 2 and the span ends near 1250 m. If the span
                // already equals the target, count stays 0 and the zoom drops by half a level.
                while (minSide > targetMeters) {
                    minSide /= 1.4142f;
                    count++;
                }
                //越えてしまったら戻す
                zoomTmp = zoomTmp + ((count - 1) * 0.5f);
                if (zoomTmp > googleMap.getMaxZoomLevel()) {
                    zoomTmp = googleMap.getMaxZoomLevel();
                }
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "zoom changes to "
                    + zoomTmp);
            }
            // Stored so that OK saves the zoom that fits the chosen radius.
            zoomLevel = zoomTmp;
            // Centers on rangeCircle, so this relies on onMapReady having created the circle.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(rangeCircle.getCenter(), zoomTmp));
        }
    }

    private void showToast(int msgId) {
        Toast addrMsg = Toast.makeText(this, msgId, Toast.LENGTH_SHORT);
        // Shown in the middle of the screen instead of the default position.
        addrMsg.setGravity(Gravity.CENTER, 0, 0);
        addrMsg.show();
    }

    /**
     * Keeps the marker and circle on the same point; the null checks cover calls made before
     * onMapReady has created them.
     */
    private void updateMarkerPosition(LatLng point) {
        if (centerMarker != null) {
            centerMarker.setPosition(point);
        }
        if (rangeCircle != null) {
            rangeCircle.setCenter(point);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        this.googleMap = map;
        //マーカーをタップしても視点を移動させない（しないと視点がピンの位置に飛んでしまう）
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the tap, so the map's default marker behavior does not
                // run.
                return true;
            }
        });
        // The stored center and radius are used even when hasHomeLocation is false; whatever
        // GeofenceManager returns then sets the first view.
        LatLng center = settings.getHomeLocation();
        int radius = settings.getRadius();
        CameraUpdate cp;
        MarkerOptions marker;
        marker = new MarkerOptions();
        marker.position(center);
        centerMarker = googleMap.addMarker(marker);
        // Taken from the saved setting, so OK stores it unchanged if the range is never changed.
        zoomLevel = settings.getZoom();
        cp = CameraUpdateFactory.newLatLngZoom(center, zoomLevel);
        // 地図の中心を変更する
        googleMap.moveCamera(cp);
        //サークルを描く
        CircleOptions co = new CircleOptions();
        co.center(center);
        co.radius(radius);
        co.strokeColor(CIRCLE_STROKE_COLOR);
        co.fillColor(CIRCLE_FILL_COLOR);
        rangeCircle = googleMap.addCircle(co);

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
            == PackageManager.PERMISSION_GRANTED) {
            // Turns on the built-in my-location layer only when permission is already granted;
            // this class never requests the permission.
            googleMap.setMyLocationEnabled(true);
        }

        // Without a stored home, the zoom is fitted to the circle's diameter once the map has
        // loaded, so the visible region measured by getMapSpanMeters reflects the real view.
        if (!settings.hasHomeLocation()) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    zoomToFit((float) rangeCircle.getRadius() * 2.0F);
                }
            });
        }

        //指定された位置にマーカーと範囲を移動し、変更ありとする。
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                updateMarkerPosition(point);
                locationChanged = true;
            }
        });
    }

    @Override
    public void onConnected(Bundle data) {
        // This request only feeds the settings check and receives no updates;
        // requestLocationUpdates builds its own.
        LocationRequest locRequest = LocationRequest.create();
        locRequest.setPriority(100);
        LocationSettingsRequest.Builder locSetting = new LocationSettingsRequest.Builder();
        locSetting.addLocationRequest(locRequest);
        locSetting.setAlwaysShow(true);
        LocationServices.SettingsApi
            .checkLocationSettings(apiClient, locSetting.build())
            .setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result s) {
                Status status = s.getStatus();
                // A satisfied check leads to a fix only when no home is stored, so a stored home
                // is not replaced by the current position. Any other status code leaves the map at
                // the stored center.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if (!settings.hasHomeLocation()) {
                            requestLocationUpdates();
                        }
                        break;

                    case LocationSettingsStatusCodes
                        .RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        // , but could be fixed by showing the
                        // user a dialog.
                        try {
                            // Show the dialog by calling
                            // startResolutionForResult(),
                            // and check the result in
                            // onActivityResult().
                            status.startResolutionForResult(
                                LocationMapActivity.this, 900);
                        } catch (IntentSender.SendIntentException e) {
                            // A failure to launch the dialog is only logged, and no fix is
                            // requested.
                            DebugLog.logError(LocationMapActivity.class,
                                    "cannot start resolution");
                        }
                        break;

                    default:
                        break;
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 900 is the code passed to startResolutionForResult; if the user declines, resultCode is
        // not RESULT_OK and no fix is requested.
        if (requestCode == 900 && resultCode == Activity.RESULT_OK) {
            if (!settings.hasHomeLocation()) {
                requestLocationUpdates();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_map);
        new Handler();
        settings = GeofenceManager.getInstance(this);
        // onCreate後のビューの生成
        Intent intent = getIntent();
        // Saved state takes precedence over the intent, so a recreated activity gets its appliance
        // back without a model lookup; only a fresh start also marks it as selected in AppModel.
        if (savedInstanceState != null) {
            appliance = savedInstanceState.getParcelable("APPLIANCE");
            applianceName = savedInstanceState.getString("APPLIANCE_NAME");
        } else {
            final String applianceId = intent.getStringExtra("appliance_id");

            appliance = AppModel.getInstance().findApplianceById(applianceId);
            AppModel.getInstance().setSelectedAppliance(appliance);
            applianceName = intent.getStringExtra("appliance_name");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // アクションバーと連結
        setSupportActionBar(toolbar);

        //Navigationボタンの配置、動作定義
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Only this device class gets a different title; the others keep the default title.
            if (appliance.deviceClass.equals("AIR_CLEANER")) {
                getSupportActionBar().setTitle(getString(R.string.title_locationservice_setting_aclr));
            }
        }


        //地名・住所用
        addressField = (EditText) findViewById(R.id.editAddress);
        // The keyboard's Done action searches as well; returning false leaves the event
        // unconsumed, so the editor's default handling still runs.
        addressField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchAddress();
                }
                return false;
            }
        });
        //Seach ボタン
        Button seach = (Button) findViewById(R.id.btnSeach);
        seach.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard before searching so it does not cover the map.
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
                searchAddress();
            }
        });
        //Rangeボタン
        Button range = (Button) findViewById(R.id.btnRange);
        // Example: a stored radius of 300 matches no entry, so the button shows "200m" while the
        // circle is still drawn at 300 m until a range is picked.
        int index = 0;
        //現在のrangeと一致する項目を選ぶ（なければ先頭）
        int currentRadius = settings.getRadius();
        for (int i = 0; i < RANGE_METERS.length; i++) {
            if (RANGE_METERS[i] == currentRadius) {
                index = i;
                break;
            }
        }
        range.setText(RANGE_LABELS[index]);
        range.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Id 1 selects the range dialog that onCreateDialog builds and onPrepareDialog
                // fills.
                showDialog(1);
            }
        });
        //Cancelボタン
        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without saving, discarding any marker or range changes.
                finish();
            }
        });
        //Okボタン
        Button ok = (Button) findViewById(R.id.btnOk);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //設定を更新
                if (centerMarker != null && rangeCircle != null) {
                    // The radius is truncated to int. If the map never became ready, nothing is
                    // saved, but the screen still closes.
                    settings.saveHomeLocation(
                            centerMarker.getPosition(),
                            (int) rangeCircle.getRadius(), zoomLevel);
                }
                locationChanged = false;
                finish();
            }
        });

        //マップビューを取得
        SupportMapFragment mapFragment =
            (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        //マップを使う準備ができたら、コールバックが呼ばれる
        mapFragment.getMapAsync(this);

        //現在地取得
        //現在地取得のためのapiClientを作成する
        GoogleApiClient.Builder builder =
            new GoogleApiClient.Builder(
                this);
        // Only the location API is added; onConnected runs once the client connects, and onDestroy
        // disconnects it.
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
        apiClient.connect();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // When the base class reports a redirect to the splash screen, no dialog is built.
        if (isRedirectingToSplash()) {
            return null;
        }
        switch (id) {
        case 1:
            AlertDialog.Builder builder = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            } else {
                builder = new AlertDialog.Builder(this);
            }
        // The framework builds this once per id and reuses it; the list contents are set in
        // onPrepareDialog each time it is shown.
        final AlertDialog dialog = builder.create();
        //ダイアログ外のタッチでキャンセルしない
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.input_place_list, null);
        dialog.setView(layout);

        Button btnRerturn = (Button) layout.findViewById(R.id.btnReturn);

        btnRerturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView lv_list = (ListView) layout.findViewById(R.id.list);
        lv_list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looked up on the activity, not on the dialog layout, because the range button
                // belongs to the main layout.
                Button range = (Button) findViewById(R.id.btnRange);
                range.setText(((TextView)view).getText());

                // The position indexes RANGE_METERS directly, which relies on onPrepareDialog
                // adding RANGE_LABELS in the same order.
                int radius = RANGE_METERS[position];

                if (rangeCircle != null) {
                    rangeCircle.setRadius(radius);
                }
                locationChanged = true;
                // Fits the diameter: picking "2km" sets a 2000 m radius and fits a 4000 m span.
                zoomToFit(radius * 2);
                dialog.dismiss();
            }
        });
        return dialog;
        default:
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the connect call made at the end of onCreate.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (isRedirectingToSplash()) {
            return;
        }
        switch (id) {
        case 1:
            // A new adapter is built for every showing, so the list always holds the six
            // RANGE_LABELS in order.
            ListView lv_list = (ListView) dialog.findViewById(R.id.list);
            ArrayAdapter<String> list_adapter = new
                ArrayAdapter<String>(this,
                    R.layout.list_original_item);
            for (String size : RANGE_LABELS) {
                list_adapter.add(size);
            }
            lv_list.setAdapter(list_adapter);
            break;
        default:
            super.onPrepareDialog(id, dialog, args);
            break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        // 保存されたダイアログの状態は復元しない
        savedInstanceState.remove("android:savedDialogs");
        // The key is removed before the super call because the framework restores managed dialogs
        // from that key during the call.
        super.onRestoreInstanceState(savedInstanceState);
        // Uses the same keys as onSaveInstanceState; onCreate reads them too, so both restore
        // paths get the same values.
        appliance = savedInstanceState.getParcelable("APPLIANCE");
        applianceName = savedInstanceState.getString("APPLIANCE_NAME");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate and in onRestoreInstanceState.
        outState.putParcelable("APPLIANCE", appliance);
        outState.putString("APPLIANCE_NAME", applianceName);
    }

    /**
     * A connection failure is ignored, so the map stays at the stored center with no
     * current-location fix.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * 位置情報更新時にイベントを受け取ります。<br>
     * 地図表示を移動します。<br>
     *
     */
    @Override
    public void onLocationChanged(Location location) {
        // moveCamera jumps without animation and keeps the current zoom; the marker and circle
        // follow the fix only if the map already exists.
        if (googleMap != null) {
            LatLng latlng = new LatLng(location.getLatitude(),
                location.getLongitude());
            //カメラ位置更新
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            updateMarkerPosition(latlng);
        }
        //位置更新リクエストを停止する
        if (apiClient != null) {
            // Updates are removed after the first fix even when the map was not ready, so an early
            // fix is dropped rather than retried.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                this);
        }
    }

    /**
     * A suspension is ignored, and nothing requests a fix again afterward.
     */
    @Override
    public void onConnectionSuspended(int arg0) {

    }

}
