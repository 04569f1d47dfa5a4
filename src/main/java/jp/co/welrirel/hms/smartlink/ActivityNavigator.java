/*
 * Routes the app's screen changes. Most methods build an explicit Intent for a target Activity,
 * let that Activity's static helper write its extras, and start it from the caller; a few open
 * external web pages with ACTION_VIEW instead. The single shared instance also tracks the current
 * and previous BaseDialogActivity and the appliance list screen, so setCurrentActivity and
 * setApplianceListActivity must be kept up to date. toInputNickname finishes those tracked
 * screens, and toPairingInput and the toApplianceList methods use them when the caller passes no
 * source Activity. Flows started from a notification copy a fixed set of "extra_..." keys so the
 * target screen can carry on where the notification pointed, and region checks choose the login
 * screen and support page.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import jp.co.welrirel.hms.smartlink.activity.AccountActivity;
import jp.co.welrirel.hms.smartlink.activity.AirCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.activity.AirConControlActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceDeleteActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceInfoActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;
import jp.co.welrirel.hms.smartlink.activity.ApplianceModifyActivity;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.activity.CocoroAirSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.ConsumeActivity;
import jp.co.welrirel.hms.smartlink.activity.ConsumeBuyActivity;
import jp.co.welrirel.hms.smartlink.activity.EcoGraphActivity;
import jp.co.welrirel.hms.smartlink.activity.ElectricExpenseActivity;
import jp.co.welrirel.hms.smartlink.activity.ElectricityUnitPriceActivity;
import jp.co.welrirel.hms.smartlink.activity.ExecuteUpdateGuideActivity;
import jp.co.welrirel.hms.smartlink.activity.FirmUpdateConfirmActivity;
import jp.co.welrirel.hms.smartlink.activity.FrontPageNaActivity;
import jp.co.welrirel.hms.smartlink.activity.HelpActivity;
import jp.co.welrirel.hms.smartlink.activity.LocationMapActivity;
import jp.co.welrirel.hms.smartlink.activity.LocationServiceSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginActivity;
import jp.co.welrirel.hms.smartlink.activity.LoginAseanActivity;
import jp.co.welrirel.hms.smartlink.activity.NicknameActivity;
import jp.co.welrirel.hms.smartlink.activity.NotificationListActivity;
import jp.co.welrirel.hms.smartlink.activity.NotificationSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingConfirmActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingInputActivity;
import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;
import jp.co.welrirel.hms.smartlink.activity.UnpairingActivity;
import jp.co.welrirel.hms.smartlink.activity.UserPolicyActivity;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.demo.DemoTimerSettingActivity;
import jp.co.welrirel.hms.smartlink.discovery.FirmwareUpdater;
import jp.co.welrirel.hms.smartlink.graph.activity.ApplianceGraphActivity;
import jp.co.welrirel.hms.smartlink.maintenance.activity.MaintenanceActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;
import jp.co.welrirel.hms.smartlink.pet.Pet;
import jp.co.welrirel.hms.smartlink.pet.activity.PetSettingActivity;
import jp.co.welrirel.hms.smartlink.timer.activity.AirCleanerWeeklyTimerSettingActivity;
import jp.co.welrirel.hms.smartlink.timer.model.TimerItem;

public class ActivityNavigator {
    /**
     * The shared navigator. It is created on the first getInstance call and is never reset here,
     * so the Activity references held in the fields below stay reachable for as long as the
     * process keeps this instance.
     */
    static protected ActivityNavigator instance;
    /**  1つ前の画面 */
    protected BaseDialogActivity previousActivity = null;
    /* 個別機器(AC/AP)画面moveList遷移用 */
    protected ApplianceListActivity applianceListActivity = null;
    /** 現在の画面 */
    private BaseDialogActivity currentActivity = null;
    /**
     * Read once, when the singleton is constructed. If the region AppUtils reports changes
     * afterwards, toLogin and toLoginWithNotification still choose their login screen from this
     * first value.
     */
    private boolean aseanRegion = AppUtils.isAseanRegion();

    /**
     * Private, so getInstance is the only way to get a navigator and every caller shares the same
     * tracked Activity fields.
     */
    private ActivityNavigator() {
    }

    /**
     * Lazily creates the instance on first use and returns the same object on every later call.
     */
    public static ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        return instance;
    }

    /**
     * Opens the firmware update guide for one appliance, handing over the pattern code and the
     * firmware data given by the caller.
     */
    public void toExecuteUpdateGuide(
            Activity from, int firmPatternCode, ApplianceInfo info, FirmwareInfo firmwareInfo, List<FirmwareUpdater.FirmwareParcel> firmwareList) {

        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toExecuteUpdateGuideActivity" + "  mode:" + firmPatternCode);

        Intent intent	= new Intent(from, ExecuteUpdateGuideActivity.class);
        // Only the appliance key from info.getKey() goes into the intent, not the whole
        // ApplianceInfo, so info must not be null.
        ExecuteUpdateGuideActivity.createIntent(intent, firmPatternCode, info.getKey(), firmwareInfo, firmwareList);
        from.startActivity(intent);
    }

    public void toFrontPage(Activity from){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toFrontPage");

        Intent intent = new Intent(from, FrontPageNaActivity.class);
        from.startActivity(intent);
    }

    public void toHelp(Activity from, int applianceTypeSrcResId){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toHelp");

        Intent intent = new Intent(from, HelpActivity.class);
        HelpActivity.createHelpIntent(intent, applianceTypeSrcResId);
        from.startActivity(intent);
    }

    /**
     * Opens the member site's account sign-up page in whatever app handles ACTION_VIEW. If no app
     * can handle it, startActivity throws ActivityNotFoundException, which is not caught here.
     */
    public void toIclubCreateAccount(Activity from) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(ActivityNavigator.class, "->toIclubCreateAccount");
        }

        // 会員サイトの新規アカウント登録画面を開く
        Uri uri = Uri.parse("https://account.example/top/Z000501ViewAction.do?exsiteid=012");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        from.startActivity(intent);
    }

    /**
     * Works the same way as toIclubCreateAccount, but opens the family registration page of the
     * member site.
     */
    public void toIclubRegisterFamily(Activity from) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(ActivityNavigator.class, "->toIclubRegisterFamily");
        }

        // 会員サイトの家族追加画面へ遷移
        Uri uri = Uri.parse("https://account.example/member/A050101ViewAction.do?refId=toA020401");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        from.startActivity(intent);
    }

    /**
     * Opens the nickname input screen. When isFromActivate is true, older screens are finished
     * first so the user cannot return to them with back.
     */
    public void toInputNickname(Activity from, boolean isFromActivate) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toInputNickname");

        Intent intent = new Intent(from, NicknameActivity.class);

        // Previous screen and list screen are finished only when previousActivity is non-null; if
        // it is null, the list screen is left open even when one is registered. Example: current
        // B, previous A, list L gives A and L finished before the nickname screen starts.
        if (isFromActivate) {
            if (previousActivity != null) {
                previousActivity.finish();
                if (applianceListActivity != null) {
                    applianceListActivity.finish();
                }
            }
        }
        NicknameActivity.createIntent(intent, isFromActivate);
        from.startActivity(intent);
    }

    /**
     * Opens the location map for the appliance. The map string is passed through
     * LocationMapActivity.createIntent unchanged.
     */
    public void toLocationMap(Activity from, ApplianceInfo info, String map) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toLocationMapActivity");

        Intent intent = new Intent(from, LocationMapActivity.class);
        LocationMapActivity.createIntent(intent, info, map);
        from.startActivity(intent);
    }

    public void toLocationServiceSetting(Activity from, ApplianceInfo info, String latitude) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toLocationServiceSetting");
        Intent intent = new Intent(from, LocationServiceSettingActivity.class);
        LocationMapActivity.createIntent(intent, info, latitude);
        from.startActivity(intent);
    }

    /**
     * Picks the login screen by the cached aseanRegion flag. The two targets use different helpers
     * (createLoginIntent and buildIntent), but each receives the same moveType and loginId.
     */
    public void toLogin(BaseDialogActivity from, int moveType, String loginId){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toLoginActivity");

        Intent intent;
        if (aseanRegion) {
            intent = new Intent(from,LoginAseanActivity.class);
            LoginAseanActivity.createLoginIntent(intent, moveType, loginId);
        } else {
            intent = new Intent(from,LoginActivity.class);
            LoginActivity.buildIntent(intent, moveType, loginId);
        }

        from.startActivity(intent);
    }

    /**
     * Login entry that can carry notification context. "extra_launch_from_notif" is always
     * written; the other notification extras are written only when fromNotif is true, so the login
     * screen must check that flag before reading them.
     */
    public void toLoginWithNotification(BaseDialogActivity from, int moveType, boolean fromNotif, int noticeId, String toactivity, String loginId, NotificationButton.NotificationParams notiParams, int notiLogId, String notiTitle, String noticeData, String aseanLoginId){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toLoginActivity");

        Intent intent;
        if (aseanRegion) {
            intent = new Intent(from, LoginAseanActivity.class);
            intent.putExtra("extra_launch_from_notif", fromNotif);
            if (fromNotif) {
                intent.putExtra("extra_applianceid_from_notif", noticeId);
                intent.putExtra("extra_to_activity_from_notif",toactivity);
                intent.putExtra("extra_notification_params", notiParams);
                intent.putExtra("extra_notification_log", notiLogId);
                intent.putExtra("extra_notification_type", notiTitle);
                intent.putExtra("extra_notification_selected_area", noticeData);
            }

            // Only the ASEAN branch writes "login_id" from aseanLoginId; the other branch passes
            // loginId through the helper alone.
            intent.putExtra("login_id", aseanLoginId);

            // Notification extras are put before the helper runs, so both sets of values end up in
            // the same intent that is then started.
            LoginAseanActivity.createLoginIntent(intent, moveType, loginId);
            from.startActivity(intent);
        } else {
            intent = new Intent(from,LoginActivity.class);
            intent.putExtra("extra_launch_from_notif", fromNotif);
            if (fromNotif){
                intent.putExtra("extra_applianceid_from_notif", noticeId);
                intent.putExtra("extra_to_activity_from_notif",toactivity);
                intent.putExtra("extra_notification_params", notiParams);
                intent.putExtra("extra_notification_log", notiLogId);
                intent.putExtra("extra_notification_type", notiTitle);
                intent.putExtra("extra_notification_selected_area", noticeData);
            }
            LoginActivity.buildIntent(intent, moveType, loginId);

            from.startActivity(intent);
        }
    }

    /**
     * Shorthand for toLoginWithNotification with moveType fixed at 0. aseanLoginId is forwarded
     * only in the ASEAN region; elsewhere an empty string is passed, and that branch does not read
     * it anyway.
     */
    public void toLoginFromNotification(BaseDialogActivity from, boolean fromNotif, int noticeId, String toactivity, String loginId, NotificationButton.NotificationParams notiParams, int notiLogId, String notiTitle, String noticeData, String aseanLoginId){
        toLoginWithNotification(from, 0, fromNotif, noticeId, toactivity, loginId, notiParams,
                notiLogId, notiTitle, noticeData, aseanRegion ? aseanLoginId : "");
    }

    /**
     * Opens the maintenance screen; MaintenanceActivity.prepareIntent writes the appliance data.
     */
    public void toMaintenance(Activity from, ApplianceInfo applianceInfo) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toMaintenanceActivity");

        Intent intent = new Intent(from, MaintenanceActivity.class);
        MaintenanceActivity.prepareIntent(intent, applianceInfo);
        from.startActivity(intent);
    }

    /**
     * Opens the notification list scrolled or filtered by sectionId, as
     * NotificationListActivity.createIntent interprets it.
     */
    public void toNotificationList(Activity from, int sectionId) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toNotificationList");

        Intent intent = new Intent(from, NotificationListActivity.class);
        NotificationListActivity.createIntent(intent, sectionId);
        from.startActivity(intent);
    }

    /**
     * Forwards every argument to NotificationSettingActivity.createIntent, including whether the
     * screen was reached from a notification and whether to show the notification button.
     */
    public void toNotificationSetting(Activity from, ApplianceInfo applianceInfo, int kind, boolean launchedFromNotif, int toActivity, boolean showNotificationButton) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toNotificationSetting");

        Intent intent = new Intent(from,NotificationSettingActivity.class);
        NotificationSettingActivity.createIntent(intent, applianceInfo, kind, launchedFromNotif, toActivity, showNotificationButton);
        from.startActivity(intent);
    }

    /**
     * Opens pairing confirmation; isAppForeground and pairingType go into the intent unchanged for
     * the target to act on.
     */
    public void toPairingConfirm(Activity from, ApplianceInfo info, boolean isAppForeground, int pairingType) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toPairingConfirm");

        Intent intent = new Intent(from, PairingConfirmActivity.class);
        PairingConfirmActivity.createIntent(intent, info, isAppForeground, pairingType);
        from.startActivity(intent);
    }

    public void toPairingInput(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toPairingInput");

        // A null source falls back to the registered appliance list screen. If none was registered
        // either, building the Intent with a null context throws a NullPointerException.
        if (from == null) {
            from = applianceListActivity;
        }

        Intent intent = new Intent(from, PairingInputActivity.class);
        PairingInputActivity.createIntentWithAppliance(intent, info);
        from.startActivity(intent);
    }

    public void toPetSetting(Activity from, ApplianceInfo info, Pet pet) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toPetSettingActivity");

        Intent intent = new Intent(from, PetSettingActivity.class);
        PetSettingActivity.createIntent(intent, info, pet);
        from.startActivity(intent);
    }

    /**
     * Opens the support page for one product. The query string is built from productNumber and the
     * MAC address with every hyphen removed, so "AA-BB-CC" becomes "AABBCC". mac must not be null.
     */
    public void toSupportPage(Activity from, String productNumber, String modelCode, String mac, String regionCode, boolean isVietnam) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toSupportPage");

        String cs_url = "https://support.example/trouble_check/div/sp/products/index.html?pn="+productNumber+"&ma="+ mac.replace("-","");
        Uri uri = Uri.parse(cs_url);
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, uri.toString() + "");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        from.startActivity(intent);
    }

    /**
     * Chooses a region-specific support page and opens it in the browser. Test mode uses one fixed
     * page; otherwise the NA region gets a product page keyed by model, and other regions are
     * chosen by regionCode and deviceClass.
     */
    public void toSupportPageGlobal(Activity from, String productNumber, String modelCode, String mac, String regionCode, String deviceClass, String salesModelCode, boolean isVietnam) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toSupportPage Global");
        Uri uri;
        String cs_url;
        if (!AppUtils.isTestMode()) {
            if (AppUtils.isNaRegion()) {
                // The model parameter is productNumber with "W" appended, so "AB123" becomes
                // "model=AB123W". deviceClass is dereferenced here, so it must not be null.
                cs_url = deviceClass.equals("AIR_CON") ?
                        String.format("https://americas.example/Support/ProductDetail.aspx?model=%sW", productNumber) :
                        String.format("https://americas.example/Support/ProductDetail.aspx?model=%sW", productNumber);
            } else {
                // Each case picks one page for "AIR_CON" and another for any other device class.
                // Unknown region codes reach default, which uses the same pages as the "ID" case.
                // A null regionCode makes the switch throw a NullPointerException.
                switch (regionCode){
                    case "BD":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://bd-distributor.example/after-sales-support" :
                                "https://bd-distributor.example/after-sales-support";
                        break;
                    case "ID":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://id.example/products/air-conditioner" :
                                "https://id.example/products/air-purifier";
                        break;
                    case "IN":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://in.example/b2c/air-purifier/" :
                                "https://in.example/b2c/air-purifier/";
                        break;
                    case "MY":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://my.example/products/air-conditioner" :
                                "https://my.example/products/air-purifier";
                        break;
                    case "PH":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://ph.example/products/air-conditioner" :
                                "https://ph.example/products/air-purifier";
                        break;
                    case "SG":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://sg.example/products/air-conditioner" :
                                "https://sg.example/products/air-purifier";
                        break;
                    case "TH":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://th.example/taxonomy/term/230" :
                                "https://th.example/taxonomy/term/61";
                        break;
                    case "VN":
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://vn.example/may-lanh" :
                                "https://vn.example/may-loc-khi";
                        break;
                    default:
                        cs_url = deviceClass.equals("AIR_CON") ?
                                "https://id.example/products/air-conditioner" :
                                "https://id.example/products/air-purifier";
                        break;
                }
            }
            uri = Uri.parse(cs_url);
        }
        else {
            // Test mode skips the region logic and the NA check entirely, so regionCode is not
            // read on this path.
            cs_url = deviceClass.equals("AIR_CON") ? "https://tw.example/aiot/support" : "https://tw.example/aiot/support";
            uri = Uri.parse(cs_url);
        }
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, uri.toString() + "");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        from.startActivity(intent);
    }


    /**
     * Opens any caller-supplied URL with ACTION_VIEW. The string is parsed as given, with nothing
     * checked or changed.
     */
    public void toTargetUrl(Activity from, String url){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toTargetUrl");

        Uri uri = Uri.parse(url);
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, uri.toString() + "");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        from.startActivity(intent);
    }

    /**
     * Opens the timer setting screen. The two notification extras are added only when fromNotif is
     * true, then TimerSettingActivity.createIntent adds the timer, appliance and drive state.
     */
    public void toTimerSetting(
            Activity from,
            TimerSetting timerSetting,
            ApplianceInfo info,
            DriveState driveState,
            boolean fromNotif,
            String toactivity,
            NotificationButton.NotificationParams notiParams
    ) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toTimerSettingActivity");

        Intent intent = new Intent(from,TimerSettingActivity.class);
        intent.putExtra("extra_launch_from_notif", fromNotif);
        if (fromNotif) {
            intent.putExtra("extra_to_activity_from_notif",toactivity);
            intent.putExtra("extra_notification_params", notiParams);
        }
        TimerSettingActivity.createIntent(intent, timerSetting, info, driveState);
        // Started for a result with request code 0, so whatever the timer screen returns arrives
        // in the onActivityResult of the from Activity.
        from.startActivityForResult(intent, 0);
    }

    /**
     * Shows the user policy screen, except in the NA region.
     */
    public void toUserPolicy(Activity from, int moveType, String loginId) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toUserPolicy");

        // In the NA region the policy screen is skipped and the front page opens instead; moveType
        // and loginId are dropped on that path.
        if (AppUtils.isNaRegion()){
            // For NA, let's just move directly to frontPage
            if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "For NA, move to FrontPage instead of UserPolicy");
            toFrontPage(from);
        } else {
            Intent intent = new Intent(from, UserPolicyActivity.class);
            UserPolicyActivity.createIntent(intent, moveType, loginId);
            from.startActivity(intent);
        }
    }

    /**
     * 現在のActivityを返すgetter
     * @return Activity
     */
    public BaseDialogActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 遷移先Activityインスタンスを現在のActivityとしてセットする
     * 現在のActivityと引数に渡すActivityが同じである場合、セットしない
     * @param activity 現在のActivityとしてセットするActivity
     */
    public void setCurrentActivity(BaseDialogActivity activity) {
        // The switch happens only when a different Activity is registered, so registering the same
        // screen again leaves previousActivity alone. Example: A, then B, then B again gives
        // current B and previous A. A null activity throws a NullPointerException here.
        if (!activity.equals(this.currentActivity)) {
            this.previousActivity = this.currentActivity;
            this.currentActivity = activity;
        }
    }

    /**
     * Kept for toInputNickname, which may finish it, and for toPairingInput, which uses it when no
     * source Activity is given.
     */
    public void setApplianceListActivity(ApplianceListActivity ac) {
        applianceListActivity = ac;
    }

    /**
     * Opens account settings; AccountActivity.toAccountIntent writes whatever extras that screen
     * needs.
     */
    public void toAccountConfig(Activity from){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toAccountConfig");

        Intent intent = new Intent(from, AccountActivity.class);
        AccountActivity.toAccountIntent(intent);
        from.startActivity(intent);
    }

    /**
     * Same pattern as toTimerSetting, but for the air cleaner's weekly timer. It passes a
     * TimerItem and SettingsFlags instead of a TimerSetting and DriveState.
     */
    public void toAirCleanerWeeklyTimerSetting(
            Activity from,
            TimerItem timerItem,
            ApplianceInfo info,
            SettingsFlags settings,
            boolean fromNotif,
            String toactivity,
            NotificationButton.NotificationParams notiParams
    ) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toAirCleanerWeeklyTimerSettingActivity");

        Intent intent = new Intent(from, AirCleanerWeeklyTimerSettingActivity.class);
        intent.putExtra("extra_launch_from_notif", fromNotif);
        if (fromNotif) {
            intent.putExtra("extra_to_activity_from_notif",toactivity);
            intent.putExtra("extra_notification_params", notiParams);
        }
        AirCleanerWeeklyTimerSettingActivity.createIntent(intent, timerItem, info, settings);
        // Request code 0, as in toTimerSetting, so the from Activity receives the result in
        // onActivityResult.
        from.startActivityForResult(intent, 0);
    }

    /**
     * 機器種別に応じた操作画面へ遷移する
     * @param from   遷移元Activity
     * @param info   ApplianceInfo
     */
    public void toApplianceControl(
            Activity from,
            ApplianceInfo info,
            boolean supportChangePlasmacluster,
            boolean hasSwitchBox,
            boolean fromNotif,
            String toactivity,
            NotificationButton.NotificationParams notiParams) {
        // info is dereferenced in this log and again in the checks below, so it must not be null.
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceControl : id = " + info.productCode);

        Intent intent = null;

        // The constant-first equals means a null deviceClass matches neither branch, so nothing is
        // started and the method returns.
        if ("AIR_CON".equals(info.deviceClass)){
            intent = new Intent(from, AirConControlActivity.class);
            // CLEAR_TOP with SINGLE_TOP means that if this control screen is already in the task,
            // the screens above it are closed and the existing instance receives the new intent
            // through onNewIntent instead of being created again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Unlike the other notification-aware methods, this one always writes all three
            // notification extras, even when fromNotif is false.
            intent.putExtra("extra_launch_from_notif", fromNotif);
            intent.putExtra("extra_to_activity_from_notif",toactivity);
            intent.putExtra("extra_notification_params", notiParams);

            AirConControlActivity.createIntent(intent, info, supportChangePlasmacluster, hasSwitchBox);
        }
        else if ("AIR_CLEANER".equals(info.deviceClass)) {
            intent = new Intent(from, AirCleanerControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_launch_from_notif", fromNotif);
            intent.putExtra("extra_to_activity_from_notif",toactivity);
            intent.putExtra("extra_notification_params", notiParams);

            // The air cleaner screen's helper is newIntent, but it gets the same three values as
            // the air conditioner branch.
            AirCleanerControlActivity.newIntent(intent, info, supportChangePlasmacluster, hasSwitchBox);
        }
        else {
            // 対象外の機器種別では遷移しない
            return;
        }

        from.startActivity(intent);
    }

    public void toApplianceDelete(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceDelete");

        Intent intent = new Intent(from, ApplianceDeleteActivity.class);
        ApplianceDeleteActivity.toDeleteIntent(intent, info);
        from.startActivity(intent);
    }

    public void toApplianceGraph(Activity from, ApplianceInfo info, int type) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceGraphActivity");

        Intent intent = new Intent(from, ApplianceGraphActivity.class);
        ApplianceGraphActivity.newIntent(intent, info, type);
        from.startActivity(intent);
    }

    public void toApplianceInfo(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceInfo");

        Intent intent = new Intent(from, ApplianceInfoActivity.class);
        ApplianceInfoActivity.createIntent(intent, info);
        from.startActivity(intent);
    }

    /**
     * Opens the appliance list with the given mode and move type. A null source falls back to the
     * current tracked Activity; if that is also null, building the Intent throws a
     * NullPointerException.
     */
    public void toApplianceList(Activity from, int modeList, int moveType, boolean fromNotif, int noticeId, String toactivity, NotificationButton.NotificationParams params, int notiLogId, String notiTitle, String noticeData) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceList" + "  modeList:" + modeList + ", moveType:" + moveType);

        if (from == null) {
            from = getCurrentActivity();
        }
        Intent intent = new Intent(from, ApplianceListActivity.class);
        // With these flags, an appliance list already in the task is brought back and its screens
        // above are closed, so repeated navigation does not stack copies of the list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("extra_launch_from_notif", fromNotif);
        // The six notification extras are written only for notification launches; otherwise only
        // the false flag is sent.
        if (fromNotif){
            intent.putExtra("extra_applianceid_from_notif", noticeId);
            intent.putExtra("extra_to_activity_from_notif",toactivity);
            intent.putExtra("extra_notification_params",params);
            intent.putExtra("extra_notification_log",notiLogId);
            intent.putExtra("extra_notification_type",notiTitle);
            intent.putExtra("extra_notification_selected_area",noticeData);
        }
        ApplianceListActivity.createIntent(intent, modeList, moveType);
        from.startActivity(intent);
    }

    /**
     * Opens the list straight from a notification with the launch flag forced true. It sets no
     * launch flags, unlike toApplianceList, and writes no "extra_notification_selected_area".
     */
    public void toApplianceListFromNotification(Activity from,int noticeId, String toactivity, NotificationButton.NotificationParams params, int notiLogId, String notiTitle){
        if (from == null){
            from = getCurrentActivity();
        }

        Intent intent = new Intent(from, ApplianceListActivity.class);
        intent.putExtra("extra_to_activity_from_notif",toactivity);
        intent.putExtra("extra_launch_from_notif", true);
        intent.putExtra("extra_applianceid_from_notif", noticeId);
        intent.putExtra("extra_notification_params",params);
        intent.putExtra("extra_notification_log",notiLogId);
        intent.putExtra("extra_notification_type",notiTitle);
        // Same modeList 1 and moveType 2 that toApplianceListDefault uses.
        ApplianceListActivity.createIntent(intent,1,2);
        from.startActivity(intent);

    }

    /**
     * Opens the list with modeList 1 and moveType 3 and no notification data. The empty toactivity
     * and null params are not written, because fromNotif is false.
     */
    public void toApplianceListMode(Activity from) {
        toApplianceList(from, 1, 3,false,0,"",null,0,null,null);
    }

    /**
     * Opens the list with modeList 1 and moveType 2 and no notification data.
     */
    public void toApplianceListDefault(Activity from) {
        toApplianceList(from, 1, 2,false,0,"",null,0,null,null);
    }

    /** メイン画面(機器一覧)へ: toApplianceListDefault の別名 */
    public void moveToMain(Activity from) {
        toApplianceListDefault(from);
    }

    /** 再ログイン後のメイン画面へ: toApplianceListMode の別名 */
    public void relaunchMain(Activity from) {
        toApplianceListMode(from);
    }

    /** 機器の操作画面へ: toApplianceControl の別名 */
    public void moveToApplianceScreen(Activity from, ApplianceInfo info, boolean supportChangePlasmacluster, boolean hasSwitchBox,
            boolean fromNotif, String toactivity, NotificationButton.NotificationParams notiParams) {
        toApplianceControl(from, info, supportChangePlasmacluster, hasSwitchBox, fromNotif, toactivity, notiParams);
    }

    /**
     * Default list mode (1, 2) combined with the caller's notification data. The extras are
     * written only when fromNotif is true.
     */
    public void toApplianceListWithParams(Activity from, boolean fromNotif, int noticeId, String notifActivity, NotificationButton.NotificationParams params, int notiLogId, String notiTitle, String noticeData) {
        toApplianceList(from, 1, 2,fromNotif, noticeId,notifActivity,params,notiLogId, notiTitle, noticeData);
    }

    public void toApplianceModify(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceModify");

        Intent intent = new Intent(from,ApplianceModifyActivity.class);
        ApplianceModifyActivity.createIntent(intent, info);
        from.startActivity(intent);
    }

    /**
     * Same as toCocoroAirSetting with progress fixed at 0.
     */
    public void toCocoroAirSettingDefault(Activity from, ApplianceInfo applianceInfo, boolean isAirConAdvancedMode, int moveType) {
        toCocoroAirSetting(from, applianceInfo, isAirConAdvancedMode, moveType, 0);
    }

    /**
     * Opens the air setting screen. All five values go through
     * CocoroAirSettingActivity.createSettingIntent unchanged.
     */
    public void toCocoroAirSetting(Activity from, ApplianceInfo applianceInfo, boolean isAirConAdvancedMode, int moveType, int progress){
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toCocoroAirSetting");

        Intent i = new Intent(from,CocoroAirSettingActivity.class);
        CocoroAirSettingActivity.createSettingIntent(i, applianceInfo, isAirConAdvancedMode, moveType, progress);
        from.startActivity(i);
    }

    /**
     * Opens the consumables screen. The appliance and the home value are written by
     * ConsumeActivity.putApplianceExtras.
     */
    public void toConsume(Activity from, ApplianceInfo info, int home) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toConsumeActivity");

        Intent intent = new Intent(from, ConsumeActivity.class);
        ConsumeActivity.putApplianceExtras(intent, info, home);
        from.startActivity(intent);
    }

    /**
     * Opens the in-app purchase screen, which receives the URL as an extra, unlike toTargetUrl,
     * which hands a URL to another app.
     */
    public void toConsumeBuy(Activity from, String url) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toApplianceInfo");

        Intent intent = new Intent(from, ConsumeBuyActivity.class);
        ConsumeBuyActivity.createIntent(intent, url);
        from.startActivity(intent);
    }

    /**
     * Opens the unpairing screen for the given appliance; UnpairingActivity.buildDeleteIntent
     * writes the appliance data.
     */
    public void toDeletePairing(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toDeletePairling");

        Intent intent = new Intent(from, UnpairingActivity.class);
        UnpairingActivity.buildDeleteIntent(intent, info);
        from.startActivity(intent);
    }

    /**
     * Starts the demo timer screen with no trace log. Its extras are written by
     * TimerSettingActivity.createIntent, so the demo screen receives the same keys as the real
     * timer screen.
     */
    public void toDemoTimerSetting(
            Activity from,
            TimerSetting timerSetting,
            ApplianceInfo info,
            DriveState driveState
    ){
        Intent intent = new Intent(from,DemoTimerSettingActivity.class);
        TimerSettingActivity.createIntent(intent, timerSetting, info, driveState);
        // Request code 0 again, so the result returns to the from Activity's onActivityResult just
        // as it does for toTimerSetting.
        from.startActivityForResult(intent, 0);
    }

    /**
     * Opens the eco graph; productNumber is passed next to the ApplianceInfo rather than taken
     * from it here.
     */
    public void toEcoGraph(Activity from, ApplianceInfo info, String productNumber) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toEcoGraph");

        Intent intent = new Intent(from, EcoGraphActivity.class);
        EcoGraphActivity.buildEcoIntent(intent, info, productNumber);
        from.startActivity(intent);
    }

    public void toElectricExpense(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toElectricExpenseActivity");

        Intent intent = new Intent(from, ElectricExpenseActivity.class);
        ElectricExpenseActivity.createIntent(intent, info);
        from.startActivity(intent);
    }

    public void toElectricityUnitPrice(Activity from, ApplianceInfo info) {
        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toElectricityUnitPrice");

        Intent intent = new Intent(from, ElectricityUnitPriceActivity.class);
        ElectricityUnitPriceActivity.createIntent(intent, info);
        from.startActivity(intent);
    }

    /**
     * Mirrors toExecuteUpdateGuide but targets the confirmation screen. Only info.getKey() is
     * passed, so info must not be null.
     */
    public void toFirmUpdateConfirm(Activity from, int firmPatternCode, ApplianceInfo info, FirmwareInfo firmwareInfo, List<FirmwareUpdater.FirmwareParcel> firmwareList) {

        if(DebugLog.traceEnabled)DebugLog.logDebug(ActivityNavigator.class, "->toExecuteUpdate" + "  mode:" + firmPatternCode);

        Intent intent	= new Intent(from, FirmUpdateConfirmActivity.class);
        FirmUpdateConfirmActivity.createExecuteIntent(intent, firmPatternCode, info.getKey(), firmwareInfo, firmwareList);
        from.startActivity(intent);
    }

}
