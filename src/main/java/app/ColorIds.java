/*
 * Resource ids of the Wi-Fi setup screens' colours, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.color;

public class ColorIds {
    public static final int buttonIconDisabled = color.aplib_button_icon_disabled;
    public static final int buttonIconEnabled = color.aplib_button_icon_enabled;
}
