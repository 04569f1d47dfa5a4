/*
 * Saves the Firebase push token to the private "STORE" preferences under "gcm_id" whenever the
 * token is refreshed, and lets the messaging service reuse that same save.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * インスタンスIDサービス
 */
public class FCM$InstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        storeToken(this, FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * プッシュID（PreferenceStore.getGcmId が読む）を保存する
     */
    static void storeToken(Context context, String token) {
        // commit() writes synchronously, so the token is on disk before this method returns.
        context.getSharedPreferences("STORE", Context.MODE_PRIVATE).edit().putString("gcm_id", token).commit();
    }
}
