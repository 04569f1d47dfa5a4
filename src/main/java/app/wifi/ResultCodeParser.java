/*
 * Maps a result code string to a string resource id. The first two characters are the result part
 * and the next two the error part. Only result "01" with error "30" or "35" gets its own message;
 * every other combination gets the default.
 */
package app.wifi;

import app.StringIds;

public class ResultCodeParser {
    public static int parseCode(String code) {
        int statusId = 0;
        // The code must be at least four characters long, or substring throws
        // StringIndexOutOfBoundsException. Example: "0135" splits into "01" and "35" and returns
        // StringIds.resultCode35, while "0230" returns the default because the outer switch only
        // knows "01".
        final String resultCode = code.substring(0, 2);
        final String errorCode = code.substring(2, 4);

        switch (resultCode) {
            case "01":
                switch (errorCode) {
                    case "30":
                        statusId = StringIds.resultCode30;
                        break;
                    case "35":
                        statusId = StringIds.resultCode35;
                        break;
                    default:
                        statusId = StringIds.resultCodeDefault;
                        break;
                }
                break;
            default:
                statusId = StringIds.resultCodeDefault;
                break;
        }
        return statusId;
    }
}
