/*
 * Resource ids of the Wi-Fi setup screens' drawables, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.drawable;

public class DrawableIds {
    public static final int a = drawable.aplib_ic_arrow_back;
    public static final int cautionEgypt = drawable.aplib_caution_egypt;
    public static final int cautionTaiwanNa = drawable.aplib_caution_taiwan_na;
    public static final int cordNumEgypt = drawable.aplib_cord_num_egypt;
    public static final int cordNumTaiwanNa = drawable.aplib_cord_num_taiwan_na;
    public static final int nextButtonIcon = drawable.aplib_next_button_icon;
}
