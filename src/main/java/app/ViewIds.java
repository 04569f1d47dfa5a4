/*
 * Resource ids of the Wi-Fi setup screens' views, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.id;

public class ViewIds {
    public static final int A = id.scroll_view;
    public static final int B = id.connect_button;
    public static final int C = id.show_password_check;
    public static final int D = id.password_edit;
    public static final int E = id.ssid_edit;
    public static final int F = id.security_spinner;
    public static final int R = id.toolbar;
    public static final int S = id.fragment_container;
    public static final int k = id.host_info_ap_list_button;
    public static final int l = id.host_info_finish_button;
    public static final int m = id.host_info_appliance_name;
    public static final int n = id.host_info_mac;
    public static final int o = id.host_info_mac_label;
    public static final int p = id.host_info_product_name;
    public static final int q = id.host_info_ssid;
    public static final int airCleanerCard = id.air_cleaner_card;
    public static final int airConditionerCard = id.air_conditioner_card;
    public static final int appBarLayout = id.app_bar_layout;
    public static final int cautionImage = id.caution_image;
    public static final int checkSupportButton = id.check_support_button;
    public static final int checkSupportText = id.check_support_text;
    public static final int connect_button = id.connect_button;
    public static final int cordNumImage = id.cord_num_image;
    public static final int description = id.description;
    public static final int fragmentContainer = id.fragment_container;
    public static final int fragment_container = id.fragment_container;
    public static final int newConnectionCard = id.new_connection_card;
    public static final int nextButton = id.next_button;
    public static final int noWpsCard = id.no_wps_card;
    public static final int password_edit = id.password_edit;
    public static final int presentConnectionCard = id.present_connection_card;
    public static final int scroll_view = id.scroll_view;
    public static final int security_spinner = id.security_spinner;
    public static final int show_password_check = id.show_password_check;
    public static final int ssid_text = id.ssid_text;
    public static final int toolbar = id.toolbar;
    public static final int webView = id.web_view;
    public static final int wpsCard = id.wps_card;
    public static final int wpsDescription = id.wps_description;
}
