/*
 * Resource ids of the Wi-Fi setup screens' layouts, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.layout;

public class LayoutIds {
    public static final int activityApplianceMain = layout.activity_wlan_aplist;
    public static final int b = layout.activity_wlan_aplist;
    public static final int f = layout.fragment_get_host_info_result;
    public static final int j = layout.fragment_wlan_setting;
    public static final int fragmentApplianceConnection = layout.fragment_appliance_connection;
    public static final int fragmentApplianceSelect = layout.fragment_appliance_select;
    public static final int fragmentApplianceWeb = layout.fragment_appliance_web;
    public static final int fragmentRouterKind = layout.fragment_router_kind;
    public static final int fragment_wlan_password = layout.fragment_wlan_password;
}
