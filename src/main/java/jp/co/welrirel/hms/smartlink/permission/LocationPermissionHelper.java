/*
 * Decides whether to explain location access first or to request it, and hands both outcomes to a
 * PermissionCallback. setActivity and setCallback must be called before checkPermissions.
 * checkPermissions rebuilds the permission list for the running OS version, then checks each
 * entry. If any ungranted permission calls for a rationale, showRationale runs. Otherwise
 * requestPermission runs, and that includes the case where every permission is already granted.
 */
package jp.co.welrirel.hms.smartlink.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import androidx.core.content.PermissionChecker;

import app.wifi.debug.DebugFlags;

public class LocationPermissionHelper {
    Activity activity;
    /**
     * This initial value is replaced by getRequiredPermissions at every checkPermissions call.
     */
    public String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    public PermissionCallback callback;

    public interface PermissionCallback {
        /**
         * 必要な権限を説明するアラートを表示
         */
        void showRationale();
        /**
         * 権限リクエスト
         */
        void requestPermission();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * 位置情報権限を確認し、結果に応じたコールバックを呼び出す。
     */
    public void checkPermissions() {

        // OSバージョンに応じて権限リストを作成
        getRequiredPermissions();

        boolean rationale = false;
        for (int i = 0; i < permissions.length; i++) {
            // A rationale is considered only for permissions that are not yet granted. A single
            // such permission is enough to switch to showRationale.
            if (PermissionChecker.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    rationale = true;
                }
            } else {
                if (DebugFlags.logging) {
                    Log.d("AppPermissionU", "Already has permission.");
                }
            }
        }
        if (rationale) {
            // callback is dereferenced without a check, so setCallback must have been called.
            callback.showRationale();
        } else {
            callback.requestPermission();
        }
    }

    /**
     * OSのバージョンに応じて必要な権限を取得
     *
     * @return パーミッション
     */
    public String[] getRequiredPermissions() {
        // From Android Q onward, background location is a separate permission, so it is added to
        // the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return permissions;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }
}
