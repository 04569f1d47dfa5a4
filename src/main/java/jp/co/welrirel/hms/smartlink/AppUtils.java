/*
 * Static helpers shared across the app: constant region and build flags with the predicates
 * derived from them, version-string parsing and comparison, byte, hex and full-width digit
 * conversions, network checks, room-name and time formatting, and turning a raw ECHONET frame into
 * a property map. The version checks both run through parseVersion, which yields three ints with
 * -1 for any part it could not read; hasUnknownVersionPart then makes isNewerStandardVersion
 * answer false and isZeroVersion answer true. The flag methods also drive isAirDevice, getRoomName
 * and the default temperatures, so changing one flag changes all of those results.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi.UserInfo;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.discovery.EchonetFrame;
import jp.co.welrirel.hms.smartlink.discovery.EchonetMessage;

public class AppUtils {

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isNaRegion() {
        return false;
    }
    
    public static boolean isRestrictedRegion() {
        // With the constants above this is false || false, so it is false; isSimplifiedRegion
        // returns the same value.
        return isNaRegion() || isTestMode();
    }

    public static boolean isGlobalBuild() {
        return true;
    }
    
    public static boolean isFeatureEnabled() {
        return true;
    }
    
    public static boolean isOverseasVariant() {
        return isWarmModel();
    }

    public static boolean isWarmModel() {
        return false;
    }

    public static boolean isStandardRegion() {
        // Evaluates to !false && !true, so it is false with the current constants.
        return !isTestMode() && !isGlobalBuild();
    }

    // 呼び出し側の別名
    public static boolean isTaiwan() {
        return isTestMode();
    }

    public static boolean isTaiwanRegion() {
        return isTestMode();
    }

    public static boolean isUsa() {
        return isNaRegion();
    }

    public static boolean isGlobal() {
        return isGlobalBuild();
    }

    public static boolean isSimplifiedRegion() {
        return isRestrictedRegion();
    }

    /** AppModel.getRegion()が"air_asean"を返す地域 */
    public static boolean isAseanRegion() {
        // Evaluates to true && !false && !false, so it is true with the current constants, and
        // isAuthPlatform follows it.
        return isGlobalBuild() && !isRestrictedRegion() && !isWarmModel();
    }

    /** ID基盤(auth-pf)でログインする地域 */
    public static boolean isAuthPlatform() {
        return isAseanRegion();
    }

    public static void initialize() {
        ContextInitializer.initialize(AppModel.getInstance());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** currentVersionがnewVersionより古い場合にtrue */
    public static boolean isOlderVersion(String currentVersion, String newVersion) {
        // Arguments keep their order, so the result is true only when newVersion is strictly
        // higher than currentVersion; equal or unparsable versions give false.
        return isNewerStandardVersion(currentVersion, newVersion);
    }
    
    public static boolean hasActiveSession() {
        UserInfo userInfo = AppModel.getInstance().getUserInfo();
        // A missing user info and a non-owner user both count as no active session.
        return userInfo != null && userInfo.isOwner();
    }

    public static boolean isNetworkUnavailable(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True both when there is no active network and when the active one is not connected.
        return !(networkInfo != null ? networkInfo.isConnected() : false);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The Wi-Fi NetworkInfo can be null, for example on a device without Wi-Fi, and that case
        // is reported as not connected.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    private static int parseIntOrDefault(String sValue, int def) {
        
        int ret = def;
        // The pattern also matches the empty string and rejects signs, so "-1" keeps the default;
        // an empty or overflowing digit string passes the check, makes parseInt throw, and also
        // keeps the default.
        Pattern p = Pattern.compile("^[0-9]*$");
        try {
            if (sValue != null && p.matcher(sValue).find()) {
                ret = Integer.parseInt(sValue);
            }
        } 
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * Parse the applicationVersion to three integer numbers array
     */
    public static int[] parseVersion(String sVersion)
    {
        String tmpVersion[] = null;
        // -1 in every slot is the "unknown" result returned for null or malformed input.
        int[] iVersion = {-1, -1, -1};

        try {
            // Limit -1 keeps trailing empty parts, so "1.2." becomes three parts with an empty
            // third, and that part turns into -1 instead of being dropped; a null sVersion lands
            // in the NullPointerException handler.
            tmpVersion = sVersion.split("\\.", -1);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return iVersion;
        }
        catch (PatternSyntaxException e) {
            e.printStackTrace();
            return iVersion;
        }

        /* Does it pattern 'x.x.x'? */
        if ((tmpVersion != null) && (tmpVersion.length == 3))
        {
            for (int i=0; i<tmpVersion.length; i++)
            {
                iVersion[i] = parseIntOrDefault(tmpVersion[i], -1);
            }
        }

        return iVersion;
    }

    /**
     * Convert two bytes to decimal.
     * @param h   High byte.
     * @param l   Low byte.
     * @return the string of decimal number corresponding to the two bytes.
     */
    public static String twoBytesToDecimal( byte h, byte l ) {
        // Each byte is rendered as two unsigned hex digits and the four-digit string is read as
        // base 16; h=0x01, l=0x2C gives "012c", which returns "300".
        String sVal = String.format("%02x", h)+String.format("%02x", l);
    
        return String.valueOf(Integer.parseInt(sVal, 16));
    }
    
    public static String decodeUsAscii(byte[] macAddress) {
        String result;
        try {
            result = new String(macAddress, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // "JP" is returned only if the platform does not support US-ASCII.
            result = "JP";
        }
        return result;
    }
    
    public static byte[] hexStringToBytes(String hexStr) {
        if (hexStr == null){
            return null;
        }
        // The length is halved by integer division, so an odd trailing character is ignored ("0A1"
        // gives {0x0A}) and an empty string gives an empty array.
        byte[] result = new byte[hexStr.length()/2];
        for(int i=0; i<result.length; i++) {
            try {
                // One bad pair, such as "0G", discards the whole result and returns null.
                result[i] = (byte) Integer.parseInt(hexStr.substring(i*2, (i+1)*2), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            } 
        }
        return result;
    }
    
    public static String byteToHexString(byte num){

        // No zero padding and lowercase letters: 0x0A gives "a" and (byte)0xFF gives "ff".
        String hexString = Integer.toHexString((int) num & 0xff);
        return hexString;
    }
    
    public static String bytesToHexString(byte[] bytes) {
        final StringBuffer hexStringBuffer = new StringBuffer();
        for (final byte b : bytes) {
            // Masking with 0xff keeps negative bytes unsigned, and single digits are zero-padded,
            // so {0x05,(byte)0xAB} gives "05AB".
            String hexString = Integer.toHexString(0xff & b).toUpperCase();
            if (hexString.length() == 1) {
                hexStringBuffer.append("0");
            }
            hexStringBuffer.append(hexString);
        }
        return hexStringBuffer.toString();
    }
    
    public static String formatTemperature(float temperature) {
        // The pattern forces at least two integer digits and exactly one fraction digit: 7 gives
        // "07.0" and 123.4 gives "123.4"; the decimal separator follows the default locale.
        DecimalFormat format = new DecimalFormat("00.0");
        return format.format(temperature);
    }
    
    /**
     * Check if new version is newer than updatableVersion
     * @param updatableVersion   the base version
     * @param newVersion   the version to check
     * @return   false also if either version is unknown.
     */
    public static boolean isNewerStandardVersion(String updatableVersion, String newVersion) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(AppUtils.class, "checkNewerStandardVersion  baseVersion:" + updatableVersion + ", checkTargetVersion:" + newVersion); 
        }
       
        int[] baseVersoin = AppUtils.parseVersion(updatableVersion);
        int[] checkTargetVersion = AppUtils.parseVersion(newVersion);
        
        // Version may be unknown.
        if (AppUtils.hasUnknownVersionPart(baseVersoin) || AppUtils.hasUnknownVersionPart(checkTargetVersion)) {
            return false;
        }
        
        // Compare with updatable verison.
        for (int i=0; i<checkTargetVersion.length; i++) {
            if (checkTargetVersion[i] > baseVersoin[i]) {
                return true;    // Update is needed.
            }
            else if (checkTargetVersion[i] < baseVersoin[i]) {
                break;  // This is not newer than standard version.
            }
        }
        
        return false;
    }

    /**
     * Check if the version is 0.0.0
     * @return   true also if the version is unknown.
     */
    public static boolean isZeroVersion(String version) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(AppUtils.class, "is0Version  version:" + version);
        }

        int[] versionParts = AppUtils.parseVersion(version);

        // An unparsable version is treated the same as 0.0.0.
        if (AppUtils.hasUnknownVersionPart(versionParts)) {
            return true;
        }

        for (int i=0; i<versionParts.length; i++) {
            if (versionParts[i] != 0) {
                return false;
            }
        }

        return true;
    }

    public static boolean isAirDevice(String deviceType) {
        if (deviceType == null) {
            return false;
        }
        // With the current constants this branch is not taken, so both AIR_CON and AIR_CLEANER are
        // accepted.
        if (isRestrictedRegion()) {
            return deviceType.equals("AIR_CLEANER");
        }
        return deviceType.equals("AIR_CON") || deviceType.equals("AIR_CLEANER");
    }

    public static boolean hasUnknownVersionPart(int[] version) {
        for (int i=0; i<version.length; i++) {
            // -1 is the sentinel that parseVersion writes for a part it could not read.
            if (version[i] == -1) {
                return true;
            }
        }
        return false;
    }
    
    public static String getRoomName(Context context, String roomComputerName){
        List<String> roomIdList;
        List<String> roomNameList;
        // The id and name arrays are matched by position, so the chosen pair must list rooms in
        // the same order; with the current flags list_room_id and list_room_name_global are used.
        if (isNaRegion()) {
            roomIdList = Arrays.asList(context.getResources().getStringArray(R.array.list_room_id_na));
        }
        else {
            roomIdList = Arrays.asList(context.getResources().getStringArray(R.array.list_room_id));
        }
        if (AppUtils.isGlobalBuild()) {
            if (isNaRegion()) {
                roomNameList = Arrays.asList(context.getResources().getStringArray(R.array.list_room_name_na));
            }
            else {
                roomNameList = Arrays.asList(context.getResources().getStringArray(R.array.list_room_name_global));
            }
        } else {
            roomNameList = Arrays.asList(context.getResources().getStringArray(R.array.list_room_name_jp));
        }
        int no = roomIdList.indexOf(roomComputerName);
        // An unknown id, or a position beyond the end of the name array, returns the input
        // unchanged.
        if (no >= 0 && no < roomNameList.size()) {
            return roomNameList.get(no);
        } else {
            return roomComputerName;
        }
    }
    
	public static String formatTime(Context context, int hour, int minute) {
        // Only the time fields are set on today's date, and lenient Calendar rolls out-of-range
        // values over, so hour 25 becomes 01:00 on the next day.
        Calendar cal = Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
        cal.set(java.util.Calendar.MINUTE, minute);
        cal.set(java.util.Calendar.SECOND, 0);
        // The output follows the device's 12- or 24-hour setting.
        return DateFormat.getTimeFormat(context).format(cal.getTime());
    }
    
    public static String formatTimeString(Context context, String format) {
        
        if(format == null){
            return null;
        }

        // Only "H:M" with two numeric parts is converted: "7:05" is reformatted, while "7:05:00",
        // "7:" and "ab:cd" are returned as given.
        String strTimes[] = format.split(":");
        if(strTimes == null || strTimes.length != 2){
            return format;
        }

        int hours = 0, minutes = 0;
        try {
            hours = Integer.parseInt(strTimes[0]);
            minutes = Integer.parseInt(strTimes[1]);
        } catch (NumberFormatException e) {
            return format;
        }

        return formatTime(context, hours, minutes);
    }
    
    /**
     * Convert echonetProperty to map<propertyCode, propertyData>
     * @param echonetProperty   the raw ECHONET frame
     * @return   an empty map if echonetProperty is null or has no properties.
     */
    public static HashMap<String, byte[]> parseEchonetProperties(byte[] echonetProperty) {
        HashMap<String, byte[]> propertyMap = new HashMap<String,byte[]>();
    
        if (echonetProperty == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(AppUtils.class, "convertEchonetPropertyToMap  echonetProperty is null.");
            }
            return propertyMap;
        }
        
    
        // A null frame or a frame without a property list yields the same empty map as null input.
        EchonetMessage echonetFrame = EchonetFrame.parse(echonetProperty);
    
        if (echonetFrame == null || echonetFrame.properties == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(AppUtils.class, "convertEchonetPropertyToMap  echonetPropertyFrame.properties is null.");
            }
            return propertyMap;
        }
    
        int size = echonetFrame.properties.length;
        for (int i=0; i<size; i++){
            // Keys are uppercase hex with no zero padding, so code 0x80 maps to "80" and 0x05 to
            // "5"; a code that repeats keeps the data of its last occurrence.
            String propertyCodeString = Integer.toHexString((int) echonetFrame.properties[i].code & 0xff).toUpperCase();
            propertyMap.put(propertyCodeString, echonetFrame.properties[i].data);
        }
    
        return propertyMap;
    }

    public static String normalizeLanguageCode(String language) {
        // Java's Locale can report Indonesian with the legacy code "in"; it is sent as "id", and
        // every other value passes through unchanged.
        return "in".equalsIgnoreCase(language) ? "id" : language;
    }

    public static String buildAccuWeatherUrl(String zipCode, String region) {
        AppModel.getInstance().getSmartLinkApi();
        // The result of getSmartLinkApi() is discarded; only the base URL from ApiBase is used to
        // build the query.
        String baseUrl = ApiBase.getBaseUrl() + "hems/weather/getAccuWeatherUrl?";

        String params = "zipcode=" + zipCode
                + "&region=" + region
                + "&language=" + normalizeLanguageCode(Locale.getDefault().getLanguage());

        return baseUrl + params;
   }

    public static String getDefaultCoolTemperature(){
        // Gives "26.0" with the current flags; PreferenceStore uses it when no cool value is
        // stored.
        return isGlobalBuild() ? "26.0" : "28.0";
    }
    
    public static String getDefaultWarmTemperature(){
        // Gives "20.0" with the current flags, the warm counterpart of the cool default.
        return isWarmModel() ? "23.0" : "20.0";
    }

    public static String getAppPackageName() {
        return "jp.co.welrirel.hms.smartlink.asean";
    }

    public static String toFullWidthDigits(String digitString) {
        if (digitString == null) {
            throw new IllegalArgumentException();
        }
        // The converted string which should be replaced by the passed argument
        StringBuffer convertedDigitString = new StringBuffer(digitString);
        
        for (int checkIndex = 0; checkIndex < digitString.length(); checkIndex++)
        {
            int charTemp = (int)digitString.charAt(checkIndex);
            // Only ASCII '0' to '9' are shifted into the full-width range U+FF10 to U+FF19,
            // keeping their positions, so "A1" becomes "A１"; every other character is left as it
            // is.
            if ((0x30 <= charTemp) && (charTemp <= 0x39))
            {
                // It is Ascii numerals
                charTemp = (charTemp - 0x30) + 0xFF10;
                convertedDigitString.setCharAt(checkIndex, (char)charTemp);
            }
        }

        return convertedDigitString.toString();
    }
}
