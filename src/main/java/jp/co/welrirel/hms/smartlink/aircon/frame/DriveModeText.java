/*
 * Maps a two-character mode code to a localized drive-mode label from the string resources.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import android.content.Context;

import jp.co.welrirel.hms.smartlink.asean.R;

// ドライブモード文字列特定
public class DriveModeText {
    public static String getDriveModeText(Context context, String mode) {
        
        // Codes "40" to "45" each map to their own string. Any other code falls back to the auto
        // label, the same as "41", and a null mode throws NullPointerException from the string
        // switch.
        switch(mode) {
            case "41":
                return context.getString(R.string.drive_mode_auto); 
            case "42":
                return context.getString(R.string.drive_mode_cooling);
            case "43":
                return context.getString(R.string.drive_mode_heating);
            case "44":
                return context.getString(R.string.drive_mode_dehumidification);
            case "45":
                return context.getString(R.string.drive_mode_plasmacluster);
            case "40":
                return context.getString(R.string.drive_mode_otheronly);
            default:
                return context.getString(R.string.drive_mode_auto);
        }
    }
}
