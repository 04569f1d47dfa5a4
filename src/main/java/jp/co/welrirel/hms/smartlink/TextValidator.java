package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextValidator {

    /**
     * Allows only ASCII letters and digits; an empty string fails because the pattern needs one
     * character or more.
     */
    public static boolean isAlphanumeric(String s){
        return s.matches("^[0-9a-zA-Z]+$");
    }

    /**
     * Allows only space (U+0020) through tilde (U+007E); an empty string also fails.
     */
    public static boolean isPrintableAscii(String s){
        return s.matches("^[\\u0020-\\u007E]+$");
    }

    public static boolean containsCode(int code, ArrayList<Integer> codes){
        return codes.contains(code) ? true : false;
    }

    public static boolean containsForbiddenChar(String s) {

        // Steps by char index. At the first half of a surrogate pair, codePointAt returns 65536 or
        // more, so the method returns true there.
        for (int i = 0; i < s.length(); i++) {
            int code = s.codePointAt(i);
            if(code <= 31 || code == 127
                || (code >= 57344 && code <= 63743) || code >= 65536) return true;

            // Each code point is also looked up in the list returned by AppModel's
            // getNotificationIds().
            if(TextValidator.containsCode(code,
                AppModel.getInstance().getNotificationIds())) return true;
        }
        return false;
    }

    /**
     * Parses each non-empty line of Emoji.csv as hex, so "FF" adds 255. Lines that don't parse are
     * skipped, and null is returned if the file can't be opened or read.
     */
    public static ArrayList<Integer> loadEmojiCodes(Context ctx){
        AssetManager am = ctx.getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open("Emoji.csv");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String oneLine;
        ArrayList<Integer> values = new ArrayList<>();
        try {
            while((oneLine = reader.readLine()) != null){
                try {
                    if(oneLine.length() == 0) continue;
                    values.add(Integer.parseInt(oneLine,16));
                } catch (NumberFormatException e){

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
