/*
 * Maps "in", the legacy code Locale can report for Indonesian, to "id", and returns any other code
 * unchanged.
 */
package jp.co.welrirel.android.globalidplatform;

public class LanguageCodes {

    public static String normalizeLanguage(String code) {
        if ("in".equalsIgnoreCase(code)) {
            return "id";
        }

        return code;
    }

}
