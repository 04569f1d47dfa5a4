package jp.co.welrirel.hms.smartlink;

public class ResultCodes {
    public static String ERROR_CODE_A = "E0101006";

    public static String ERROR_CODE_B = "E0101004";

    public static String ERROR_CODE_C = "E0101005";

    public static String ERROR_CODE_D = "E1001001";

    public static String ERROR_CODE_E = "E1001002";

    public static String ERROR_CODE_F = "E1004001";

    public static String ERROR_CODE_G = "E1004002";
    public static String CODE_A = "002";
    public static String CODE_B = "003";
    public static String CODE_C = "004";
    public static String CODE_D = "006";
    public static String CODE_E = "007";
    public static String CODE_F = "010";
    public static String CODE_G = "011";
    public static String CODE_H = "012";
    public static String CODE_I = "018";
    public static String CODE_J = "020";
    public static String CODE_K = "026";
    public static String CODE_L = "027";
    public static String CODE_M = "031";
    public static String CODE_N = "032";
    public static String CODE_O = "034";
    public static String CODE_P = "035";
    public static String CODE_Q = "037";
    public static String CODE_R = "038";
    public static String CODE_S = "999";
    /**
     * Error is Bad Request Error.
     */
    public static int HTTP_BAD_REQUEST = 400;
    /**
     * Error is Unauthorized Error.
     */
    public static int HTTP_UNAUTHORIZED = 401;
    public static String AUTH_CHALLENGE = "authentication challenge";
    public static int HTTP_NOT_FOUND = 404;
    public static int HTTP_CONFLICT = 409;
    public static int HTTP_REQUEST_TOO_LONG = 413;
    public static String ERROR_CODE_Z = "E0101002";
}
