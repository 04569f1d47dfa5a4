/*
 * Resource ids of the Wi-Fi setup screens' strings, under the names the screens read them by (several names may stand for one resource).
 */
package app;

import jp.co.welrirel.hms.smartlink.asean.R.string;

public class StringIds {
    public static final int R = string.aplib_error_password_short;
    public static final int S = string.aplib_error_password_empty;
    public static final int T = string.aplib_error_ssid_empty;
    public static final int U = string.aplib_confirm_wifi_disabled;
    public static final int W = string.aplib_dialog_msg_back_operation;
    public static final int X = string.aplib_error_security;
    public static final int Y = string.aplib_error_auth;
    public static final int Z = string.aplib_error_default;
    public static final int a = string.aplib_appliance_air_conditioner;
    public static final int b = string.aplib_appliance_air_purifier;
    public static final int d = string.aplib_dialog_btn_no_txt;
    public static final int e0 = string.aplib_error_input_base;
    public static final int f = string.aplib_host_info_title;
    public static final int i = string.aplib_connect_button_na;
    public static final int j = string.aplib_dialog_btn_yes_txt;
    public static final int u = string.aplib_title_wlan_setting;
    public static final int airCleanTitle = string.aplib_air_clean_title;
    public static final int airCleanWpsTitle = string.aplib_air_clean_wps_title;
    public static final int airCondTitle = string.aplib_air_cond_title;
    public static final int airCondWpsTitle = string.aplib_air_cond_wps_title;
    public static final int aseanSupportItem1 = string.aplib_asean_support_item1;
    public static final int aseanSupportItem2 = string.aplib_asean_support_item2;
    public static final int aseanSupportItem3 = string.aplib_asean_support_item3;
    public static final int aseanSupportItem4 = string.aplib_asean_support_item4;
    public static final int aseanSupportItem5 = string.aplib_asean_support_item5;
    public static final int aseanSupportItem6 = string.aplib_asean_support_item6;
    public static final int buttonCancel = string.aplib_common_close;
    public static final int buttonContinue = string.aplib_common_next;
    public static final int buttonSettings = string.aplib_common_go_settings;
    public static final int buttonSupportPage = string.aplib_button_support_page;
    public static final int code_auth = string.aplib_appliance_air_purifier;
    public static final int code_security = string.aplib_appliance_air_conditioner;
    public static final int confirm_wifi_disabled = string.aplib_confirm_wifi_disabled;
    public static final int connect_button_na = string.aplib_connect_button_na;
    public static final int connectionTitle = string.aplib_connection_title;
    public static final int error_auth = string.aplib_error_auth;
    public static final int error_default = string.aplib_error_default;
    public static final int error_password_short = string.aplib_error_password_short;
    public static final int error_security = string.aplib_error_security;
    public static final int locationOffMessage = string.aplib_location_off_message;
    public static final int locationOffTitle = string.aplib_location_off_title;
    public static final int nextButton = string.aplib_next_button;
    public static final int noWifiConnection = string.aplib_no_wifi_connection;
    public static final int noWifiMessage = string.aplib_no_wifi_message;
    public static final int permissionDeniedMessage = string.aplib_permission_denied_message;
    public static final int permissionDeniedTitle = string.aplib_permission_denied_title;
    public static final int permissionRationaleMessage = string.aplib_permission_rationale_message;
    public static final int permissionRationaleTitle = string.aplib_permission_rationale_title;
    public static final int progress_sending = string.aplib_progress_sending;
    public static final int resultCode30 = string.aplib_appliance_air_conditioner;
    public static final int resultCode35 = string.aplib_appliance_air_purifier;
    public static final int resultCodeDefault = string.aplib_appliance_default;
    public static final int routerKindDescription = string.aplib_router_kind_description;
    public static final int routerKindTitle = string.aplib_router_kind_title;
    public static final int supportDialogTitle = string.aplib_support_dialog_title;
    public static final int supportFooter = string.aplib_support_footer;
    public static final int supportItem1 = string.aplib_support_item1;
    public static final int supportItem2 = string.aplib_support_item2;
    public static final int supportItem3 = string.aplib_support_item3;
    public static final int supportItem4 = string.aplib_support_item4;
    public static final int supportItem5 = string.aplib_support_item5;
    public static final int titleNoWps = string.aplib_title_no_wps;
    public static final int titleWps = string.aplib_title_wps;
    public static final int title_wlan_password = string.aplib_title_wlan_password;
    public static final int wpsNextButton = string.aplib_wps_next_button;
}
