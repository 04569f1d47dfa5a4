/*
 * Resource ids of the access point list screens' layouts, under the names the screens read them by.
 */
package app.wlan.setup.shared.library.core;

import jp.co.welrirel.hms.smartlink.asean.R.layout;

public class LayoutIds {
    public static final int activity_wlan_aplist = layout.activity_wlan_aplist;
    public static final int fragment_apconnection_guide = layout.fragment_apconnection_guide;
    public static final int fragment_aplist = layout.fragment_aplist;
    public static final int fragment_aprow = layout.fragment_aprow;
}
