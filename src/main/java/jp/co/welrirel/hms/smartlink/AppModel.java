/*
 * Holds the app-wide state shared by every screen: the API clients, the in-memory appliance lists,
 * the numbered slot labels, the current account and the notification helper. Account fields, saved
 * login preferences and electricity unit-price keys are stored as hex text. They are encoded by
 * `encryptToHex` and decoded by `xorHexDecode`, both using `cipherKey`, so a value must be encoded
 * before any database lookup and decoded after it. The constructor builds the API clients and the
 * slots. `onCreate` must run before `launchFromNotification`, because it creates
 * `notificationSender`. The account database is opened lazily by most entry points, while
 * `updateRegisterTermInfo`, `getAccountByUserInfo`, `updateLoginId`, `encryptApplianceRecords`,
 * `clearAccountDb` and `saveCurrentAccountToDb` only work once some other call has opened it.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.wifi.RegionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.hms.smartlink.activity.ApplianceAddActivity;
import jp.co.welrirel.hms.smartlink.activity.SplashActivity;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.Appliance;
import jp.co.welrirel.hms.smartlink.api.BoxInfo;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.api.EnergyApi;
import jp.co.welrirel.hms.smartlink.api.InquiryNumberApi;
import jp.co.welrirel.hms.smartlink.api.NameHolder;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.dialog.ServerConfig;
import jp.co.welrirel.hms.smartlink.discovery.DeviceLink;
import jp.co.welrirel.hms.smartlink.discovery.NodeSearcher;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;
import jp.co.welrirel.hms.smartlink.notification.NotificationCommandExecutor;
import jp.co.welrirel.hms.smartlink.notification.NotificationHelper;
import jp.co.welrirel.hms.smartlink.notification.NotificationMessage;

public class AppModel extends Application implements SpecLoader.OnDownloadListener, RegionHelper.RegionProvider {
    /**
     * Set at the end of the constructor from the same source as `PACKAGE_NAME`.
     */
    public static String appPackageName;
    /** appPackageName の別名(各画面のACTION名の接頭辞) */
    public static String PACKAGE_NAME = AppUtils.getAppPackageName();
    /**
     * Assigned in the constructor, so it refers to the framework-created Application once that
     * exists.
     */
    private static AppModel instance;
    private ArrayList<Integer> notificationIds;
    private String pendingLoginId;
    protected CookieManager cookieManager;
    private SmartLinkApi smartLinkApi;
    private DeviceApi deviceApi;
    private EnergyApi energyApi;
    private InquiryNumberApi inquiryNumberApi;
    private ApplianceApi applianceApi;
    /**
     * Ten reusable display labels handed out by `claimSlotLabel` and freed by `resetSlotLabels`.
     */
    private ArrayList<ApplianceSlot> slotList;
    NotificationHelper notificationSender;
    private ArrayList<ApplianceInfo> applianceList = null;
    private ArrayList<BoxInfo> applianceInfoList = null;
    private SmartLinkDatabase accountDb = null;
    protected AccountInfo currentAccount = null;
    protected NameHolder appSecret = null;
    protected ApplianceInfo selectedAppliance = null;
    /**
     * Key for every encode and decode of stored account and appliance fields; changing it makes
     * existing database and preference values decode wrongly.
     */
    private char cipherKey = '@';
    /**
     * 0 means normal mode and 1 means single mode; only `setSingleMode` changes it.
     */
    private int appMode = 0;
    private SmartLinkApi.UserInfo userInfo = null;
    private String authorizeUrl = "";
    private String clientId = "";
    private String clientSecret = "";
    private String idPlatformBaseUrl = "";

    public AppModel() {
        ServerConfig serverConfig =
                new ApplianceFactory().createServerConfig();
        // The server config is applied to `ApiBase` and `SpecLoader` before any API client is
        // constructed below.
        ApiBase.configure(serverConfig);
        SpecLoader.setAddress(serverConfig);
        instance = this;
        appMode = 0;
        new NodeSearcher();
        applianceList = new ArrayList<>();
        applianceInfoList = new ArrayList<>();
        cookieManager = new CookieManager();
        // `ACCEPT_ALL` stores cookies from any server, and `setDefault` makes this manager
        // process-wide for `HttpURLConnection`, so all API clients share one cookie session.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        smartLinkApi = new SmartLinkApi();
        deviceApi = new DeviceApi();
        energyApi = new EnergyApi();
        inquiryNumberApi = new InquiryNumberApi();
        applianceApi = new ApplianceApi(serverConfig);
        // The value is decoded from a fixed hex constant with key 0x25, using the same backward
        // XOR chain as `xorHexDecode` applies to stored fields.
        appSecret = new NameHolder(xorHexDecode("1e095672db167ac30145f64606c54953949a37508f7dde9a00fa0cce636ece0c2fd962b1f4003f95f711fe3876a9", (char) 0x25));
        authorizeUrl = serverConfig.getAuthorizeUrl();
        clientId = serverConfig.getClientId();
        clientSecret = serverConfig.getClientSecret();
        idPlatformBaseUrl = serverConfig.getIdPlatformBaseUrl();
        slotList = new ArrayList<>(10);
        // The labels end in full-width 1 to 9 for i = 0..8, and in the fixed two-character
        // full-width "10" for i = 9.
        for (int i = 0; i < 10; i ++) {
            // Slot labels are numbered with full-width digits starting at '１'
            String name = "\u672a\u767b\u9332 \u30a8\u30a2\u30b3\u30f3" + (i < 9 ? new String(Character.toChars('\uff11' + i)) : "\uff11\uff10");
            slotList.add(new ApplianceSlot(name));
        }
        ContextInitializer.initialize(this);
        AppModel.appPackageName = AppUtils.getAppPackageName();
    }

    /**
     * Returns the instance recorded by the constructor and only builds a new one if none exists
     * yet.
     */
    public static AppModel getInstance() {
        if (instance == null) {
            instance = new AppModel();
        }
        return instance;
    }

    /**
     * Reverses `encryptToHex`. Each pair of hex digits becomes one byte, then the characters are
     * walked from last to first: the last is XORed with `k`, and each earlier one is XORed with
     * the decoded character after it. For example, "0322" with '@' gives bytes 0x03 and 0x22;
     * 0x22^0x40 = 'b' and 0x03^'b' = 'a', so the result is "ab". Non-hex input returns "", and so
     * does an empty string.
     */
    private String xorHexDecode(String input, char k) {
        StringReader reader = new StringReader(input);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        char[] tmpBuffer = new char[2];
        try {
            while (reader.read(tmpBuffer) > 0) {
                int c = Integer.parseInt(String.valueOf(tmpBuffer), 16);
                byteArrayOutputStream.write(c);
            }
            String decoded= new String(byteArrayOutputStream.toByteArray(), "US-ASCII");
            char[] decrypted = new char[decoded.length()];
            for (int i = decoded.length() - 1; i >= 0; i--) {
                char n = decoded.charAt(i);
                decrypted[i] = (char) (n ^ k);
                // The decoded character becomes the key for the position before it, so a single
                // wrong byte corrupts every character to its left.
                k = decrypted[i];
            }
            return new String(decrypted, 0, decoded.length());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Dumps every stored account with its ids decoded to the debug log; it does nothing when the
     * database has not been opened.
     */
    private void logAccountInfo() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "***** Print debug log AccountInfo. *****");
        }
        if (accountDb == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "AccountInfoDb  mDatabase is null.");
            }
            return;
        }

        SQLiteDatabase tableName = null;
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "[AccountInfo]");
        }
        // A null argument is passed here as the table parameter.
        ArrayList<AccountInfo> accountInfoList = accountDb.getAccountInfoList(tableName);
        if (accountInfoList == null) {
            return;
        }
        accountInfoList = decryptAccountInfoList(accountInfoList);
        if (accountInfoList == null) {
            return;
        }
        for(int i = 0, len = accountInfoList.size(); i < len; i ++) {
            AccountInfo info = accountInfoList.get(i);
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "data[" + i + "]");
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "userId:" + info.getUserId());
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "loginId:" + info.getLoginId());
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "terminalAppId:" + info.getTerminalAppId());
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "nickName:" + info.getNickname());
            }
        }
    }

    /**
     * Returns null for null input. Otherwise it builds a new `AccountInfo` from each entry and
     * decodes the user id, login id and terminal app id on it, leaving the nickname as stored.
     */
    private ArrayList<AccountInfo> decryptAccountInfoList(ArrayList<AccountInfo> dataList) {
        if (dataList == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "restoreAccountInfoList  accountInfoList is null.");
            }
            return null;
        }

        ArrayList<AccountInfo> restoredDataList = new ArrayList<AccountInfo>();
        for (int i = 0, len = dataList.size(); i < len; i++) {
            AccountInfo data = new AccountInfo(dataList.get(i));
            data.setUserId(xorHexDecode(data.getUserId(), cipherKey));
            data.setLoginId(xorHexDecode(data.getLoginId(), cipherKey));
            data.setTerminalAppId(xorHexDecode(data.getTerminalAppId(), cipherKey));
            restoredDataList.add(data);
        }
        return restoredDataList;
    }

    /**
     * Encodes by XORing each character with the next one, and the last character with `k`, then
     * hex-encodes the bytes of the result. For example, "ab" with '@' gives 'a'^'b' = 0x03 and
     * 'b'^'@' = 0x22, so the output is "0322". Null gives null and "" gives "".
     */
    private String encryptToHex(String input, char k) {
        if (input == null) {
            return null;
        }
        String instr = input + k;
        char[] outstr = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            char a = instr.charAt(i);
            char b = instr.charAt(i + 1);
            outstr[i] = (char) (a ^ b);
        }
        // `getBytes` uses the default charset, and `%02x` writes each byte as two hex digits.
        byte[] encrypt = new String(outstr).getBytes();
        String s = "";
        for(int i = 0; i < encrypt.length; i++) {
            s += String.format("%02x", encrypt[i]);
        }
        return s;
    }

    /**
     * The row is found by the encoded login id, and only the nickname is written. It needs
     * `currentAccount` to be set, and it returns false when the database is not open or the update
     * fails.
     */
    private boolean saveCurrentAccountToDb() {
        if (accountDb == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "updateNickname  mDatabase is null.");
            }
            return false;
        }

        String encodeAccountId = encryptToHex(currentAccount.getLoginId(), cipherKey);
        if (false == accountDb.updateNickname(encodeAccountId, currentAccount.getNickname(), null)) {
            if (DebugLog.traceEnabled) {
                logAccountInfo();
            }
            return false;
        }

        if (DebugLog.traceEnabled) {
            logAccountInfo();
        }
        return true;
    }

    /**
     * Opens the database on first use and turns a null result into an empty list; the login ids it
     * returns are still encoded.
     */
    private List<AccountInfo> loadAccountList() {
        if (accountDb == null) {
            Context ctx = getApplicationContext();
            accountDb = new SmartLinkDatabase(ctx);
        }

        ArrayList<AccountInfo> arrayList = accountDb.getAccountInfoList(null);
        if (arrayList != null) {
            return arrayList;
        } else {
            return new ArrayList<>();
        }
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getIdPlatformBaseUrl() {
        return idPlatformBaseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public InquiryNumberApi getInquiryNumberApi() {
        return inquiryNumberApi;
    }

    public EnergyApi getEnergyApi() {
        return energyApi;
    }

    /**
     * Decodes every stored login id and keeps only the accounts that `isAccountComplete` accepts.
     * As a side effect, it deletes each incomplete account from the database.
     */
    public List<String> getLoginIdList() {
        List<AccountInfo> loginIdList = loadAccountList();
        List<String> decodedIdList = new ArrayList<>();
        for (AccountInfo info : loginIdList) {
            String id = xorHexDecode(info.getLoginId(), cipherKey);
            if (isAccountComplete(id)) {
                decodedIdList.add(id);
            } else {
                deleteAccountByLoginId(id);
            }
        }
        return decodedIdList;
    }

    /**
     * The preference holds the login id in encoded form, as written by
     * `syncPreferencesWithAccount`.
     */
    public String getLoginIdPref() {
        return xorHexDecode(PreferenceStore.getLoginId(getApplicationContext()), cipherKey);
    }

    public SmartLinkApi.UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Hands out the first unclaimed label and marks it claimed. Once all ten are claimed it
     * returns an empty string, until `resetSlotLabels` runs.
     */
    public String claimSlotLabel() {
        String slotLabel = new String();
        for (int i = 0; i < slotList.size(); i ++) {
            ApplianceSlot slot = slotList.get(i);
            if (slot.claimed == false) {
                slotLabel = slot.label;
                slot.claimed = true;
                break;
            }
        }

        return slotLabel;
    }

    /**
     * Throws if no current account has been set.
     */
    public String getCurrentNickname() {
        return getCurrentAccount().getNickname();
    }

    /**
     * Counts the appliances that are either supported and complete, or incomplete.
     */
    public int countConnectedAppliances() {
        int count = 0;
        for (ApplianceInfo info : applianceList) {
            if (info.isSupportedAndComplete() || info.isIncomplete()) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Decodes a fixed hex constant with `cipherKey`.
     */
    public String getPlaceholderId() {
        return xorHexDecode("00000000000000000071", cipherKey);
    }

    public String getPendingLoginId() {
        return pendingLoginId;
    }

    /**
     * Uses '^' as the key instead of `cipherKey`, so only input encoded with '^' decodes
     * correctly.
     */
    public String decodeWithCaretKey(String input) {
        return xorHexDecode(input, '^');
    }

    /**
     * Returns "" if the package cannot be found.
     */
    public String getAppVersionName() {
        PackageInfo pckInfo = null;
        String versionName = "";
        try {
            pckInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            versionName = pckInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public boolean isNormalMode() {
        return appMode != 1;
    }

    /**
     * Fills `accountInfo` in place from the row matching its encoded login id. If no row exists,
     * the user id, terminal app id and nickname are all set to "".
     */
    public void loadAccountDetails(AccountInfo accountInfo) {
        Context cx = getApplicationContext();
        if (accountDb == null) {
            accountDb = new SmartLinkDatabase(cx);
        }
        AccountInfo info = accountDb.getAccountInfoFromLoginId(encryptToHex(accountInfo.getLoginId(), cipherKey));
        String nickname = "";
        if (info == null) {
            accountInfo.setUserId("");
            accountInfo.setTerminalAppId("");
        } else {
            accountInfo.setUserId(xorHexDecode(info.getUserId(), cipherKey));
            accountInfo.setTerminalAppId(xorHexDecode(info.getTerminalAppId(), cipherKey));
            nickname = info.getNickname();
        }
        accountInfo.setNickname(nickname);
    }

    /**
     * Builds an account without changing `currentAccount`; `createAccountFromLoginId` does the
     * same and also makes it current.
     */
    public AccountInfo createAccountByLoginId(String id) {
        AccountInfo info = new AccountInfo();
        info.setLoginId(id);
        loadAccountDetails(info);
        return info;
    }

    /**
     * Builds the intent that `SplashActivity` receives when the notification is tapped. Categories
     * 4 and 2 open the notification list (category 2 with appliance id 0), and categories 1, 3 and
     * 5 open home. Any other category routes by the tap command. If the command is not a
     * transition, no `PendingIntent` is made and null is passed to the sender.
     * `notificationSender` only exists after `onCreate`.
     */
    public void launchFromNotification(NotificationMessage notification) {
        Intent i = new Intent(this, SplashActivity.class);
        // `CLEAR_TOP` with `SINGLE_TOP` reuses a running `SplashActivity` instead of stacking
        // another copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("extra_launch_from_notif", true);
        int toNotiListOption = 1;
        int category = notification.getCategory();
        int applianceId = notification.getApplianceId();
        NotificationButton tap = notification.getTap();
        String cmd = "";
        if (tap != null) {
            cmd = tap.getCmd();
        }

        if (applianceId == 0) {
            i.putExtra("extra_applianceid_from_notif", 0);
        } else {
            i.putExtra("extra_applianceid_from_notif", applianceId);
        }

        if (category == 4) {
            i.putExtra("extra_to_activity_from_notif", "extra_to_activity_notification_list");
            i.putExtra("extra_applianceid_from_notif", applianceId);

        } else if (category == 2) {
            i.putExtra("extra_to_activity_from_notif", "extra_to_activity_notification_list");
            i.putExtra("extra_applianceid_from_notif", 0);

        } else if (category == 1) {
            i.putExtra("extra_to_activity_from_notif", "extra_to_activity_home");
        } else if (category == 3) {
            i.putExtra("extra_to_activity_from_notif", "extra_to_activity_home");
        } else if (category == 5) {
            i.putExtra("extra_to_activity_from_notif", "extra_to_activity_home");
        } else {
            if (NotificationCommandExecutor.isTransitionCommand(cmd)) {
                i.putExtra("extra_to_activity_from_notif", NotificationCommandExecutor.getActivityExtraKey(cmd, tap.getParams()));
                i.putExtra("extra_launch_from_notif", true);
                i.putExtra("extra_notification_log", notification.getLog());
                i.putExtra("extra_notification_type", notification.getType());
                i.putExtra("extra_notification_selected_area", "tap");
                if (tap != null) {
                    i.putExtra("extra_notification_params", tap.getParams());
                }
            } else {
                DebugLog.logError(getClass(), "notification tap action nothing.");
                toNotiListOption = 0;
            }
        }

        PendingIntent pendingIntent = null;
        if (toNotiListOption != 0) {
            // The appliance id is the request code, so taps for the same appliance share one
            // `PendingIntent`, and `FLAG_UPDATE_CURRENT` replaces its extras with this
            // notification's.
            pendingIntent = PendingIntent.getActivity(this, applianceId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (notification.hasApplianceId()) {
            notification.getApplianceId();
        }

        notificationSender.showNotification(pendingIntent, notification);
    }

    /**
     * Receives the spec list. For each entry, the spec is fetched when its version is above the
     * saved one, or when it was never saved. A saved flag is cleared first, so an interrupted
     * fetch leaves the spec marked as unsaved.
     */
    @Override
    public void onResult(boolean success, String result) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(AppModel.class, String.format(Locale.JAPAN, "onDownloadFinish success[%s] result[%s]", String.valueOf(success), result));
        }
        if (success && result != null && !result.isEmpty()) {
            final Map<String, SpecLoader.SpecVersion> list = SpecLoader.parseSpecs(result);
            Set<Map.Entry<String, SpecLoader.SpecVersion>> entrySet = list.entrySet();
            for (Map.Entry<String, SpecLoader.SpecVersion> entry : entrySet) {
                SpecLoader.SpecVersion o = entry.getValue();
                int saveVer = PreferenceStore.getSpecVersion(getApplicationContext(), o.eoj);
                boolean isSpecSaved = PreferenceStore.isSpecSaved(getApplicationContext(), o.eoj);
                if (o.version > saveVer || !isSpecSaved) {
                    if (isSpecSaved) PreferenceStore.resetSpecSaved(getApplicationContext(), o.eoj);
                    SpecLoader.readSpec(o.url, new SpecLoader.OnDownloadListener() {
                        @Override
                        public void onResult(boolean success, String result) {
                            if (DebugLog.traceEnabled) {
                                DebugLog.logDebug(AppModel.class, String.format(Locale.JAPAN, "readSpec success[%s] result[%s]", String.valueOf(success), result));
                            }
                            // Each fetched spec's parsed properties are written to preferences as
                            // soon as that download reports back.
                            Map<String, String> specProperties = SpecLoader.parseSpecLines(result);
                            PreferenceStore.setSpecProperties(getApplicationContext(), specProperties);
                        }
                    });
                }
            }
            // Versions for every listed entry are saved here, after the fetches are requested
            // rather than inside their callbacks.
            PreferenceStore.saveSpecVersions(getApplicationContext(), list);
        }
    }

    /**
     * Non-global builds always use "air". Global builds check test mode first, then the NA region,
     * then the warm model, and fall back to "air_asean".
     */
    @Override
    public String getRegion() {
        String region = "air";
        if (AppUtils.isGlobalBuild()) {
            if (AppUtils.isTestMode()) {
                region = "air_taiwan";
            } else if (AppUtils.isNaRegion()) {
                region = "air_na";
            } else if (AppUtils.isWarmModel()) {
                region = "air_egypt";
            } else {
                region = "air_asean";
            }
        }
        return region;
    }

    /**
     * Removes only the first appliance whose key equals `id`, and reports whether one was found.
     */
    public boolean removeApplianceById(String id) {
        for (int i = 0; i < applianceList.size(); i++) {
            ApplianceInfo o = applianceList.get(i);
            if (o.getKey().compareTo(id) == 0) {
                applianceList.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * For `refer` values 0 to 2 it opens the add-appliance screen; every other value goes to the
     * default appliance list, which requires `cx` to be an `Activity`.
     */
    @Override
    public void onReturnToHome(Context cx, int refer) {
        switch (refer) {
            case 0:
            case 1:
            case 2: {
                Intent i = new Intent(cx, ApplianceAddActivity.class);
                cx.startActivity(i);
                return;
            }
        }
        ActivityNavigator.getInstance().toApplianceListDefault((Activity)cx);
    }

    /**
     * Ignores an appliance whose key is already in the list, so keys stay unique.
     */
    public void addAppliance(ApplianceInfo newInfo) {
        ApplianceInfo info = findApplianceById(newInfo.getKey());
        if (info == null) {
            applianceList.add(newInfo);
        }
    }

    public void setCurrentAccount(AccountInfo account) {
        currentAccount = account;
    }

    /**
     * Looks up the stored account for the id. It counts as complete only when both the nickname
     * and the terminal app id are non-empty.
     */
    public boolean isAccountComplete(String id) {
        AccountInfo account = createAccountByLoginId(id);
        return !(TextUtils.isEmpty(account.getNickname()) || TextUtils.isEmpty(account.getTerminalAppId()));
    }

    public void replaceApplianceList(ArrayList<ApplianceInfo> newList) {
        applianceList.clear();
        applianceList.addAll(newList);
    }

    public void resetSlotLabels() {
        for (int i = 0; i < slotList.size(); i ++) {
            slotList.get(i).claimed = false;
        }
    }

    public void replaceApplianceInfoList(ArrayList<BoxInfo> newList) {
        applianceInfoList.clear();
        applianceInfoList.addAll(newList);
    }

    public void createAccountFromLoginId(String id) {
        AccountInfo info = new AccountInfo();
        info.setLoginId(id);
        loadAccountDetails(info);
        setCurrentAccount(info);
    }

    public void setSelectedAppliance(ApplianceInfo slot) {
        selectedAppliance = slot;
    }

    /**
     * With auto-login on and both a stored id and password, it loads the row by the stored id,
     * which is already encoded. It then decodes the ids, and decodes the stored password into the
     * box id. A missing row, or auto-login off, leaves an empty account. `registered` always
     * mirrors the auto-login flag.
     */
    public void loadCurrentAccount() {
        if (currentAccount == null) {
            currentAccount = new AccountInfo();
        }
        Context cx = getApplicationContext();
        if (accountDb == null) {
            accountDb = new SmartLinkDatabase(cx);
        }
        boolean isAutoLogin = PreferenceStore.isAutoLogin(cx);
        if (isAutoLogin) {
            String loginId = PreferenceStore.getLoginId(cx);
            String pw = PreferenceStore.getLoginPw(cx);
            if (loginId.length() != 0 && pw.length() != 0) {
                currentAccount = accountDb.getAccountInfoFromLoginId(loginId);
                if (currentAccount != null) {
                    loginId = xorHexDecode(loginId, cipherKey);
                    currentAccount.setLoginId(loginId);
                    currentAccount.setUserId(xorHexDecode(currentAccount.getUserId(), cipherKey));
                    currentAccount.setTerminalAppId(xorHexDecode(currentAccount.getTerminalAppId(), cipherKey));
                    pw = xorHexDecode(pw, cipherKey);
                    currentAccount.setBoxId(pw);
                } else {
                    currentAccount = new AccountInfo();
                }
            }
        }
        currentAccount.setRegistered(isAutoLogin);
    }

    /**
     * Encodes the node and object fields on the caller's object in place before storing, so the
     * argument keeps the encoded values afterwards.
     */
    public void saveAccountRecord(ElectricityUnitPriceInfo electricityUnitPriceInfo) {
        if (accountDb == null) {
            Context cx = getApplicationContext();
            accountDb = new SmartLinkDatabase(cx);
        }

        electricityUnitPriceInfo.echonetNode = encryptToHex(electricityUnitPriceInfo.echonetNode, cipherKey);
        electricityUnitPriceInfo.echonetObject = encryptToHex(electricityUnitPriceInfo.echonetObject, cipherKey);
        accountDb.setElectricityUnitPrice(electricityUnitPriceInfo);
    }

    /**
     * Makes the account named by the saved login preference current, with its stored details. It
     * falls back to an empty account when there is no saved id, and `registered` follows the
     * auto-login flag.
     */
    public void createDefaultAccountAsean() {
        Context cx = getApplicationContext();
        if (accountDb == null) {
            accountDb = new SmartLinkDatabase(cx);
        }
        // 空アカウント情報生成
        AccountInfo defAccountInfo = new AccountInfo();

        // デフォルトアカウントからデータ取得
        String defAccountId = getLoginIdPref();
        if (!TextUtils.isEmpty(defAccountId)) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "createDefaultAccountAsean: loginIdPref exists. loginIdPref = " + defAccountId);
            }
            defAccountInfo.setLoginId(defAccountId);
            loadAccountDetails(defAccountInfo);
        }

        // ログイン状態設定
        defAccountInfo.setRegistered(PreferenceStore.isAutoLogin(cx));

        // カレントアカウント設定
        setCurrentAccount(defAccountInfo);
    }

    public void setUserInfo(SmartLinkApi.UserInfo info) {
        userInfo = info;
    }

    /**
     * The login id "" encodes to "", so this looks up the row stored under an empty login id; if
     * there is none, the fields become "".
     */
    public void createEmptyAccount() {
        AccountInfo info = new AccountInfo();
        info.setLoginId("");
        loadAccountDetails(info);
        setCurrentAccount(info);
    }

    public void deleteAccountByLoginId(String id) {
        if (accountDb == null) {
            Context cx = getApplicationContext();
            accountDb = new SmartLinkDatabase(cx);
        }
        accountDb.deleteAccountInfoByLoginId(encryptToHex(id, cipherKey));
    }

    public void setSingleMode() {
        appMode = 1;
    }

    /**
     * Deletes the electricity unit-price records only, and does nothing when the database was
     * never opened.
     */
    public void clearAccountDb() {
        if (accountDb == null) {
            return;
        }
        accountDb.deleteElectricityUnitPrice();
    }

    public void setPendingLoginId(String id) {
        pendingLoginId = id;
    }

    /**
     * Overwrites each appliance's node and object with their encoded form, so that they match the
     * stored keys, then asks the database to drop price records for unpaired appliances. The
     * caller's list stays encoded.
     */
    public void encryptApplianceRecords(ArrayList<Appliance> applianceList) {
        if (accountDb == null) {
            return;
        }
        if (applianceList == null) {
            return;
        }
        int i, size = applianceList.size();
        for (i = 0; i < size; i++) {
            String eNode = encryptToHex(applianceList.get(i).getEchonetNode(), cipherKey);
            applianceList.get(i).setEchonetNode(eNode);
            String eObj = encryptToHex(applianceList.get(i).getEchonetObject(), cipherKey);
            applianceList.get(i).setEchonetObject(eObj);
        }
        accountDb.deleteNotPairingElectricityUnitPriceInfo(applianceList);
    }

    /**
     * Stores a copy of the current account with its user id, login id and terminal app id encoded,
     * and the nickname kept as plain text.
     */
    public void updateCurrentAccountRecord() {
        if (currentAccount == null) {
            return;
        }

        Context cx = getApplicationContext();

        AccountInfo encryptedAccount = new AccountInfo(currentAccount);
        String userId = encryptToHex(currentAccount.getUserId(), cipherKey);
        encryptedAccount.setUserId(userId);
        String loginId = encryptToHex(currentAccount.getLoginId(), cipherKey);
        encryptedAccount.setLoginId(loginId);
        encryptedAccount.setTerminalAppId(encryptToHex(currentAccount.getTerminalAppId(), cipherKey));
        encryptedAccount.setNickname(currentAccount.getNickname());

        if (accountDb == null) {
            accountDb = new SmartLinkDatabase(cx);
        }
        accountDb.updateAccountInfo(encryptedAccount);

        if (DebugLog.traceEnabled) {
            logAccountInfo();
        }
    }

    public void clearApplianceList() {
        applianceList.clear();
    }

    /**
     * When `isRegisteredAccount` is true, the login preference is taken from the server user info:
     * the nickname in test or warm-model builds, otherwise the mail address. The password
     * preference is left untouched in that case. When it is false, the id and password come from
     * the current account, and both are cleared unless the account is registered. Auto-login is
     * always set to the account's registered flag.
     */
    public void syncPreferencesWithAccount(boolean isRegisteredAccount) {
        if (currentAccount == null) {
            return;
        }
        Context ctx = getApplicationContext();
        if (isRegisteredAccount) {
            String id = null;
            if (userInfo != null) {
                if (AppUtils.isTestMode()) {
                    id = userInfo.getNickname();
                } else if(AppUtils.isWarmModel()) {
                    id = userInfo.getNickname();
                } else {
                    id = userInfo.getMailAddr();
                }
                PreferenceStore.setLoginId(ctx, encryptToHex(id, cipherKey));
            } else {
                PreferenceStore.setLoginId(ctx, "");
                PreferenceStore.setLoginPw(ctx, "");
            }
        } else {
            String loginId = encryptToHex(currentAccount.getLoginId(), cipherKey);
            if (currentAccount.isRegistered()) {
                PreferenceStore.setLoginId(ctx, loginId);
                PreferenceStore.setLoginPw(ctx, encryptToHex(currentAccount.getBoxId(), cipherKey));
            } else {
                PreferenceStore.setLoginId(ctx, "");
                PreferenceStore.setLoginPw(ctx, "");
            }
        }

        PreferenceStore.setAutoLogin(ctx, currentAccount.isRegistered());
    }

    public void clearApplianceInfoList() {
        applianceInfoList.clear();
    }

    /**
     * Changes the in-memory nickname before saving, so the memory copy keeps the new name even if
     * the save returns false.
     */
    public boolean updateNicknameAndSave(String nickname) {
        getCurrentAccount().setNickname(nickname);
        return saveCurrentAccountToDb();
    }

    public AccountInfo getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Unlike most account methods, this does not open the database; it returns false until another
     * call has opened it.
     */
    public boolean updateRegisterTermInfo(AccountInfo accountInfo) {
        if (accountDb == null || accountInfo == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "updateAccountForRegisterTermInfo  mDatabase or accountInfo is null.");
            }
            return false;
        }

        String encodeAccountId = encryptToHex(accountInfo.getLoginId(), cipherKey);
        if (false == accountDb.updateAccountForRegisterTermInfo(encodeAccountId, accountInfo.getNickname())) {
            if (DebugLog.traceEnabled) {
                logAccountInfo();
            }
            return false;
        }

        if (DebugLog.traceEnabled) {
            logAccountInfo();
        }
        return true;
    }

    @Override
    public void onCreate() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "=== onCreate ===");
        }
        super.onCreate();
        // Runs after `super.onCreate()`, so the Application context is ready.
        notificationIds = TextValidator.loadEmojiCodes(this);
        notificationSender = new NotificationHelper(this);
    }

    @Override
    public void onLowMemory() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "=== onLowMemory ===");
        }
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "=== onTerminate ===");
        }
        super.onTerminate();
    }

    /**
     * Matches on the encoded user id and returns the row with its ids decoded. It returns null
     * when the database is not open, the user is null, or no row matches.
     */
    public AccountInfo getAccountByUserInfo(SmartLinkApi.UserInfo user) {
        if (accountDb == null || user == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "getAccountInfoFromUserId  mDatabase or userInfo is null.");
            }
            return null;
        }

        AccountInfo accountInfo = accountDb.getAccountInfoFromUserId(encryptToHex(user.getUserId(), cipherKey));
        if (accountInfo != null) {
            accountInfo.setUserId(xorHexDecode(accountInfo.getUserId(), cipherKey));
            accountInfo.setLoginId(xorHexDecode(accountInfo.getLoginId(), cipherKey));
            accountInfo.setTerminalAppId(xorHexDecode(accountInfo.getTerminalAppId(), cipherKey));
        }
        return accountInfo;
    }

    /**
     * Both ids are encoded before the update, because rows are keyed on the encoded login id.
     */
    public boolean updateLoginId(String beforeLoginId, String afterLoginId) {
        if (accountDb == null || beforeLoginId == null || afterLoginId == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "updateToChangeLoginId"  +
                        "  mDatabase or beforeLoginId or afterLoginId is null.");
            }
            return false;
        }

        String prevLoginId = encryptToHex(beforeLoginId, cipherKey);
        String subsLoginId = encryptToHex(afterLoginId, cipherKey);
        if (false == accountDb.updateLoginId(prevLoginId, subsLoginId)) {
            if (DebugLog.traceEnabled) {
                logAccountInfo();
            }
            return false;
        }

        if (DebugLog.traceEnabled) {
            logAccountInfo();
        }
        return true;
    }

    public NameHolder getAppSecret() {
        return appSecret;
    }

    public ApplianceInfo findApplianceById(String id) {
        for (int i = 0; i < applianceList.size(); i++) {
            ApplianceInfo info = applianceList.get(i);
            if (info.getKey().compareTo(id) == 0) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the `deviceLink` of the first appliance whose key matches, or null if none does.
     */
    public DeviceLink findApplianceStatus(String id) {
        for (int i = 0, len = applianceList.size(); i < len; i++) {
            ApplianceInfo o = applianceList.get(i);
            if (o.getKey().compareTo(id) == 0) {
                return o.deviceLink;
            }
        }
        return null;
    }

    /**
     * Returns the live list rather than a copy; `final` only stops subclasses from overriding the
     * getter.
     */
    public final ArrayList<ApplianceInfo> getApplianceList() {
        return applianceList;
    }

    public final ArrayList<BoxInfo> getApplianceInfoList() {
        return applianceInfoList;
    }

    public ApplianceApi getApplianceApi() {
        return applianceApi;
    }

    public DeviceApi getDeviceApi() {
        return deviceApi;
    }

    public SmartLinkApi getSmartLinkApi() {
        return smartLinkApi;
    }

    public ApplianceInfo getSelectedAppliance() {
        return selectedAppliance;
    }

    /**
     * The login and user ids are encoded to match the stored keys, and the node and object of the
     * returned record are decoded in place.
     */
    public ElectricityUnitPriceInfo loadAccountRecord(String loginID, String userID) {
        if (accountDb == null) {
            Context cx = getApplicationContext();
            accountDb = new SmartLinkDatabase(cx);
        }
        loginID = encryptToHex(loginID, cipherKey);
        userID = encryptToHex(userID, cipherKey);
        ElectricityUnitPriceInfo electricityUnitPriceInfo = accountDb.getElectricityUnitPriceInfo(loginID, userID);
        electricityUnitPriceInfo.echonetNode = xorHexDecode(electricityUnitPriceInfo.echonetNode, cipherKey);
        electricityUnitPriceInfo.echonetObject = xorHexDecode(electricityUnitPriceInfo.echonetObject, cipherKey);
        return electricityUnitPriceInfo;
    }

    public ArrayList<Integer> getNotificationIds() {
        return notificationIds;
    }

    /**
     * A display label together with whether `claimSlotLabel` has currently given it out.
     */
    class ApplianceSlot {
        String label;
        boolean claimed;
        ApplianceSlot(String label) {
            this.label = label;
            this.claimed = false;
        }
    };
}
