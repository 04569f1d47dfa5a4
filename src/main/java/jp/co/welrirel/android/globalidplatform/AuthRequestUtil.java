/*
 * Builds the query strings for an authorization-code login request, plus a random 32-character
 * value that ties a request to its response. generateRandomState produces the value that
 * buildOpenIdQuery sends as the nonce, while buildAuthorizeParams takes a state supplied by the
 * caller. Each builder URL-encodes its parameters as UTF-8 and returns an empty string if encoding
 * throws. The redirect URI is the caller's scheme followed by a suffix that differs per builder.
 */
package jp.co.welrirel.android.globalidplatform;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class AuthRequestUtil {
    public static final String lowerCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase();
    /**
     * Holds 62 characters: 26 uppercase letters, 26 lowercase letters and 10 digits;
     * generateRandomState picks from it by index.
     */
    public static final String alphanumerics = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + lowerCaseLetters + "0123456789";

    /**
     * Returns 32 characters, each drawn independently and uniformly by SecureRandom; nextInt(62)
     * yields 0..61, so substring(idx, idx + 1) always stays in range.
     */
    public static String generateRandomState() {
        int alphanumbericsLength = alphanumerics.length();
        String state = "";
        Random r = new SecureRandom();
        for (int i = 0; i < 32; i++) {
            int idx =r.nextInt(alphanumbericsLength);
            state += alphanumerics.substring(idx, idx + 1);
        }
        return state;
    }

    public static String buildOpenIdQuery(Context context, String clientId, String callbackScheme, String state, boolean forceChallenge) {
        String lang = "";
        // LocaleList exists from API 24, so newer devices send every preferred language separated
        // by spaces. For example, locales en-US then in-ID give "en id", which URL-encodes to
        // "en+id". Older devices send only the default locale's language.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = LocaleList.getDefault();
            int localeLength = localeList.size();
            for (int i = 0; i < localeLength; i++) {

                lang += LanguageCodes.normalizeLanguage(localeList.get(i).getLanguage());
                if (i != localeLength - 1) {
                    lang += " ";
                }
            }
        } else {
            lang = Locale.getDefault().getLanguage();
            lang = LanguageCodes.normalizeLanguage(lang);
        }

        String res = "";
        try {
            // Starts with '?' so it can be appended straight to an endpoint URL, unlike the
            // results of the other two builders.
            String f = "?scope=" + URLEncoder.encode("openid profile email", "UTF-8") +
                    "&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                    "&response_type=" + URLEncoder.encode("code", "UTF-8") +
                    "&redirect_uri=" + URLEncoder.encode(callbackScheme + "://authorize", "UTF-8") +
                    "&nonce=" + URLEncoder.encode(state, "UTF-8") +
                    "&ui_locales=" + URLEncoder.encode(lang, "UTF-8");
            // Appended without encoding because the value has no reserved characters; prompt=login
            // asks the provider to show its login screen even when a session already exists.
            if (forceChallenge) {
                f += "&prompt=login";
            }
            res = f;
        } catch (UnsupportedEncodingException e) {
        }
        return res;
    }

    public static String buildAuthorizeParams(Context context, String clientId, String callbackScheme, String as_state) {
        String lang = "";
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = LocaleList.getDefault();
            int localeLength = localeList.size();
            for (int i = 0; i < localeLength; i++) {

                lang += LanguageCodes.normalizeLanguage(localeList.get(i).getLanguage());
                if (i != localeLength - 1) {
                    lang += " ";
                }
            }
        }else {
            lang = Locale.getDefault().getLanguage();
            LanguageCodes.normalizeLanguage(lang);
        }

        String res = "";
        try {
            // Returns bare parameters with no leading '?'. The redirect URI is the scheme with
            // nothing after "://", and as_state is sent to be echoed back as state.
            String f = "client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                    "&response_type=" + URLEncoder.encode("code", "UTF-8") +
                    "&redirect_uri=" + URLEncoder.encode(callbackScheme + "://", "UTF-8") +
                    "&state=" + URLEncoder.encode(as_state, "UTF-8");
            res = f;

        } catch (UnsupportedEncodingException e) { }

        return res;
    }

    /**
     * Works like buildAuthorizeParams, but the redirect ends in "://signed-in" and the scope is
     * whatever the caller passes rather than a fixed value.
     */
    public static String buildSignedInQuery(Context context, String clientId, String callbackScheme, String scope) {
        String res = "";

        try {
            String f = "client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                    "&response_type=" + URLEncoder.encode("code", "UTF-8") +
                    "&redirect_uri=" + URLEncoder.encode(callbackScheme + "://signed-in", "UTF-8") +
                    "&scope=" + URLEncoder.encode(scope, "UTF-8");
            res = f;
        } catch (UnsupportedEncodingException e) { }
        return res;
    }
}
