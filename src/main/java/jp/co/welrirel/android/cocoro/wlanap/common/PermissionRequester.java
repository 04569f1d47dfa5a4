/*
 * Reports the location permission state to a callback; it never launches the system permission
 * request itself. requestPermissions checks each entry in PERMISSIONS, and with its single entry
 * exactly one callback fires per call. setActivity and setCallback must both be called first,
 * since both are used.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.wifi.debug.DebugFlags;

public class PermissionRequester {
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    public PermissionCallback callback;
    Activity activity;

    public PermissionRequester() {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions() {
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                // This is true only after an earlier refusal, so a permission never asked for, or
                // refused with "don't ask again", goes to onPermissionDenied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[i])) {
                    callback.onShowRationale();
                } else {
                    callback.onPermissionDenied();
                }
            } else {
                if (DebugFlags.logging) {
                    Log.d("AppPermissionU", "Already has permission.");
                }
                callback.onGranted();
            }
        }
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public interface PermissionCallback {
        void onShowRationale();
        void onGranted();
        void onPermissionDenied();
    }
}
