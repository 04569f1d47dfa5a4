/*
 * Resource ids of the Wi-Fi setup screens' arrays, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.array;

public class ArrayIds {
    public static final int a = array.aplib_security_types;
    public static final int security_types = array.aplib_security_types;
}
