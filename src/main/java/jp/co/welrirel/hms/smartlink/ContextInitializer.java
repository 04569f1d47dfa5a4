/*
 * Provides an initialize hook that takes a Context and does nothing with it.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;

public class ContextInitializer {

    public static void initialize(Context context) {
        // Nothing to initialize.
    }
}
