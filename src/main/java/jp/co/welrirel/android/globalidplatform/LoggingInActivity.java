/*
 * Handles the redirect URI that carries a login result, copies its query parameters into extras of
 * a login broadcast, and closes at once. The URI's scheme selects which parameters are read and
 * which region tag is attached, and LoginResultReceiver reads that tag to choose its callback. The
 * broadcast is limited to this app's package and also carries the package name, which the receiver
 * compares with its own before it acts.
 */
package jp.co.welrirel.android.globalidplatform;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.hms.smartlink.asean.R;

public class LoggingInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logging_in);

        // The launching Intent must carry a data URI, because its scheme decides which branch
        // below runs.
        String codeReceivedScheme = getIntent().getData().getScheme();

        Intent broadCast = new Intent("jp.co.welrirel.android.globalidplatform.ACTION_LOGIN");
        String EXTRA_KEY_PACKAGE = "jp.co.welrirel.android.globalidplatform.EXTRA_KEY_PACKAGE";
        String EXTRA_KEY_CODE = "jp.co.welrirel.android.globalidplatform.EXTRA_KEY_CODE";
        String EXTRA_KEY_STATE = "jp.co.welrirel.android.globalidplatform.EXTRA_KEY_STATE";
        String EXTRA_KEY_SCOPE = "jp.co.welrirel.android.globalidplatform.EXTRA_KEY_SCOPE";

        // For Asean, forwards code, scope, session_id and session_state; any parameter missing
        // from the URI is stored as a null extra.
        if("spremote".equals(codeReceivedScheme)) {
            String code = getIntent().getData().getQueryParameter("code");
            String as_scope = getIntent().getData().getQueryParameter("scope");
            String as_sessionid = getIntent().getData().getQueryParameter("session_id");
            String as_sessionstate = getIntent().getData().getQueryParameter("session_state");

            String EXTRA_KEY_SESSION_STATE = "jp.co.welrirel.android.globalidplatform.EXTRA_KEY_SESSION_STATE";
            String EXTRA_KEY_SESSION_ID = "jp.co.welrirel.android.globalidplatform.EXTRA_KEY_SESSION_ID";

            broadCast.putExtra(EXTRA_KEY_PACKAGE, getPackageName());
            broadCast.putExtra(EXTRA_KEY_CODE, code);
            broadCast.putExtra(EXTRA_KEY_SCOPE, as_scope);
            broadCast.putExtra(EXTRA_KEY_SESSION_ID, as_sessionid);
            broadCast.putExtra(EXTRA_KEY_SESSION_STATE, as_sessionstate);

            // The receiver branches only on this region tag, so the tag must exactly match one of
            // its four literals.
            broadCast.putExtra("jp.co.welrirel.android.globalidplatform.REGION", "Asean");

        }else if("sharp-cocoroair-taiwan".equals(codeReceivedScheme)) {
            String code = getIntent().getData().getQueryParameter("code");
            String state = getIntent().getData().getQueryParameter("state");

            broadCast.putExtra(EXTRA_KEY_PACKAGE, getPackageName());
            broadCast.putExtra(EXTRA_KEY_CODE, code);
            broadCast.putExtra(EXTRA_KEY_STATE, state);

            broadCast.putExtra("jp.co.welrirel.android.globalidplatform.REGION", "Taiwan");

        }else if("sharp-cocoroair-egypt".equals(codeReceivedScheme)) {
            String code = getIntent().getData().getQueryParameter("code");

            broadCast.putExtra(EXTRA_KEY_PACKAGE, getPackageName());
            broadCast.putExtra(EXTRA_KEY_CODE, code);

            broadCast.putExtra("jp.co.welrirel.android.globalidplatform.REGION", "Egypt");

        }else if("sharp-air-na".equals(codeReceivedScheme)) {
            // This scheme carries tokens instead of a code: refresh_token goes under the CODE key
            // and access_token under the STATE key, so the receiver passes them on as
            // onCodeAndStateReceived(refresh, access).
            String code = getIntent().getData().getQueryParameter("refresh_token");
            String state = getIntent().getData().getQueryParameter("access_token");

            broadCast.putExtra(EXTRA_KEY_PACKAGE, getPackageName());
            broadCast.putExtra(EXTRA_KEY_CODE, code);
            broadCast.putExtra(EXTRA_KEY_STATE, state);

            broadCast.putExtra("jp.co.welrirel.android.globalidplatform.REGION", "Na");
        }

        // setPackage limits delivery to receivers in this app. For a scheme that matches no
        // branch, no package extra was set, so the receiver's package check fails and the
        // broadcast is ignored.
        broadCast.setPackage(getPackageName());
        sendBroadcast(broadCast);
        // Finishing at once leaves the activity only as a bridge from the redirect to the
        // broadcast; its layout appears at most briefly.
        finish();
    }
}
