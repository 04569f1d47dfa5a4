package jp.co.welrirel.hms.smartlink;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * インスタンスIDサービス
 */
public class FCM$InstanceIDService extends FirebaseInstanceIdService {

}
