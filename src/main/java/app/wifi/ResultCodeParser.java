/*
 * Maps a result code string to a string resource id. The first two characters are the result part
 * and the next two the error part. Only result "01" with error "30" or "35" gets its own message;
 * every other combination gets the default.
 */
package app.wifi;

import jp.co.welrirel.hms.smartlink.asean.R;

public class ResultCodeParser {
    public static int parseCode(String code) {
        int statusId = 0;
        // The code must be at least four characters long, or substring throws
        // StringIndexOutOfBoundsException. Example: "0135" splits into "01" and "35" and returns
        // R.string.aplib_appliance_air_purifier, while "0230" returns the default because the outer switch only
        // knows "01".
        final String resultCode = code.substring(0, 2);
        final String errorCode = code.substring(2, 4);

        switch (resultCode) {
            case "01":
                switch (errorCode) {
                    case "30":
                        statusId = R.string.aplib_appliance_air_conditioner;
                        break;
                    case "35":
                        statusId = R.string.aplib_appliance_air_purifier;
                        break;
                    default:
                        statusId = R.string.aplib_appliance_default;
                        break;
                }
                break;
            default:
                statusId = R.string.aplib_appliance_default;
                break;
        }
        return statusId;
    }
}
