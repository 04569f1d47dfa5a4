/*
 * Resource ids of the Wi-Fi setup screens' dimensions, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.dimen;

public class DimenIds {
    public static final int nextButtonTextSize = dimen.aplib_next_button_text_size;
    public static final int wpsNextButtonTextSize = dimen.aplib_wps_next_button_text_size;
}
