/*
 * Resource ids of the access point list screens' drawables, under the names the screens read them by.
 */
package app.wlan.setup.shared.library.core;

import jp.co.welrirel.hms.smartlink.asean.R.drawable;

public class DrawableIds {
    public static final int ic_arrow_back = drawable.aplib_ic_arrow_back;
}
