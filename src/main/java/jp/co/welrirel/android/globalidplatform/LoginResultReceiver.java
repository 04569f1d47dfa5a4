/*
 * Listens for the login broadcast and turns it into a callback once the result is confirmed as
 * meant for this app. A result is accepted only when the action matches and the package extra
 * equals the receiving context's package name. The region extra then decides which callback method
 * runs and which extras are passed to it.
 */
package jp.co.welrirel.android.globalidplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoginResultReceiver extends BroadcastReceiver {
    /**
     * Implemented by the caller: regions that return a single value use onCodeReceived, and those
     * that return a second value use onCodeAndStateReceived.
     */
    public interface LoginCallback {
        void onCodeReceived(String code);

        void onCodeAndStateReceived(String token, String state);
    }

    /**
     * Set once at construction and never null, so onReceive calls it without checks.
     */
    private final LoginCallback callback;

    /**
     * Throws NullPointerException for a null callback, so a misconfigured receiver fails when it
     * is created rather than when a login arrives.
     */
    public LoginResultReceiver(LoginCallback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }

        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String packageName = context.getPackageName();
        String extraKeyPackagename = intent
                .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_PACKAGE");

        // Because equals is called on the constant and on packageName, a null action or a missing
        // package extra fails the check instead of throwing.
        if ("jp.co.welrirel.android.globalidplatform.ACTION_LOGIN"
                .equals(action)
                && packageName.equals(extraKeyPackagename)) {
            String region = intent
                    .getStringExtra("jp.co.welrirel.android.globalidplatform.REGION");

            String code;
            String scope;
            String sessionid;
            String sessionstate;
            String state;
            // An Asean result reaches the callback as the code alone.
            if ("Asean".equals(region)) {
                code = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_CODE");
                scope = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_SCOPE");
                sessionid = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_SESSION_ID");
                sessionstate = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_SESSION_STATE");
                callback.onCodeReceived(code);
            } else if ("Taiwan".equals(region)) {
                code = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_CODE");
                state = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_STATE");
                callback.onCodeAndStateReceived(code, state);
            } else if ("Egypt".equals(region)) {
                code = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_CODE");
                callback.onCodeReceived(code);
            } else if ("Na".equals(region)) {
                code = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_CODE");
                state = intent
                        .getStringExtra("jp.co.welrirel.android.globalidplatform.EXTRA_KEY_STATE");
                callback.onCodeAndStateReceived(code, state);
            }
        }
    }
}
