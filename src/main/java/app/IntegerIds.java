/*
 * Resource ids of the Wi-Fi setup screens' integers, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.integer;

public class IntegerIds {
    public static final int a = integer.aplib_min_password_length;
    public static final int min_password_length = integer.aplib_min_password_length;
}
