/*
 * Resource ids of the access point list screens' views, under the names the screens read them by.
 */
package app.wlan.setup.shared.library.core;

import jp.co.welrirel.hms.smartlink.asean.R.id;

public class ViewIds {
    public static final int ap_description = id.ap_description;
    public static final int ap_list_choose_title = id.ap_list_choose_title;
    public static final int ap_scan_button = id.ap_scan_button;
    public static final int ap_ssid = id.ap_ssid;
    public static final int aplist = id.aplist;
    public static final int appbar = id.appbar;
    public static final int apselect_header_text = id.apselect_header_text;
    public static final int connection_ap_form_list = id.connection_ap_form_list;
    public static final int connection_this_appliance = id.connection_this_appliance;
    public static final int fragment_container = id.fragment_container;
    public static final int toolbar = id.toolbar;
    public static final int url_click_link_desc = id.url_click_link_desc;
}
