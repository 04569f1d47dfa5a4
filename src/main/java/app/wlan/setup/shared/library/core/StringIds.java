/*
 * Resource ids of the access point list screens' strings, under the names the screens read them by.
 */
package app.wlan.setup.shared.library.core;

import jp.co.welrirel.hms.smartlink.asean.R.string;

public class StringIds {
    public static final int ap_all_ap_select_header_text = string.aplib_ap_all_ap_select_header_text;
    public static final int ap_all_ap_select_title = string.aplib_ap_all_ap_select_title;
    public static final int ap_auto_search_header_text = string.aplib_ap_auto_search_header_text;
    public static final int ap_automatic_connection_title = string.aplib_ap_automatic_connection_title;
    public static final int ap_connecting_message = string.aplib_ap_connecting_message;
    public static final int ap_connection_guide = string.aplib_ap_connection_guide;
    public static final int ap_finding_message = string.aplib_ap_finding_message;
    public static final int ap_no_ssid_but_add_another = string.aplib_ap_no_ssid_but_add_another;
    public static final int ap_scanning_message = string.aplib_ap_scanning_message;
    public static final int ap_select_description = string.aplib_ap_select_description;
    public static final int ap_select_description_for_appliance = string.aplib_ap_select_description_for_appliance;
    public static final int ap_select_title = string.aplib_ap_select_title;
    public static final int ap_select_title_for_appliance = string.aplib_ap_select_title_for_appliance;
    public static final int ap_skip_word = string.aplib_ap_skip_word;
    public static final int dialog_btn_no_txt = string.aplib_dialog_btn_no_txt;
    public static final int dialog_btn_yes_txt = string.aplib_dialog_btn_yes_txt;
    public static final int dialog_msg_back_operation = string.aplib_dialog_msg_back_operation;
    public static final int eoj_ap = string.aplib_appliance_default;
    public static final int err_ap_not_found = string.aplib_err_ap_not_found;
    public static final int err_select_setting_wifi = string.aplib_err_select_setting_wifi;
    public static final int err_wifi_connect = string.aplib_err_wifi_connect;
    public static final int url_click_link_desc = string.aplib_url_click_link_desc;
    public static final int url_click_link_desc_for_aboutwlan = string.aplib_url_click_link_desc_for_aboutwlan;
}
