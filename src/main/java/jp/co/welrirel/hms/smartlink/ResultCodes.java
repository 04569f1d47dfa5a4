package jp.co.welrirel.hms.smartlink;

public class ResultCodes {
    /**
     * Codes in the E0101 group are plain strings, so they are compared with equals and not by
     * number.
     */
    public static String CODE_ACCOUNT_LOCKED = "E0101006";

    public static String ERROR_CODE_B = "E0101004";

    public static String ERROR_CODE_C = "E0101005";

    /**
     * E1001 and E1004 codes cover LAN, device and result timeout or wait states.
     */
    public static String CODE_LAN_NOT_CONNECTED = "E1001001";

    public static String CODE_DEVICE_TIMEOUT = "E1001002";

    public static String CODE_RESULT_TIMEOUT = "E1004001";

    public static String CODE_RESULT_WAIT = "E1004002";
    /**
     * Three-digit codes are strings with leading zeros kept, so "002" and "2" do not match.
     */
    public static String CODE_A = "002";
    public static String CODE_UNAUTHORIZED = "003";
    public static String ERROR_GENERAL = "004";
    public static String CODE_D = "006";
    public static String CODE_E = "007";
    public static String ERROR_NETWORK = "010";
    public static String ERROR_TIMEOUT = "011";
    public static String CODE_H = "012";
    public static String ERROR_RELOGIN = "018";
    public static String CODE_J = "020";
    public static String CODE_K = "026";
    public static String CODE_L = "027";
    public static String CODE_M = "031";
    public static String CODE_N = "032";
    public static String CODE_O = "034";
    public static String CODE_P = "035";
    public static String CODE_Q = "037";
    public static String CODE_R = "038";
    public static String CODE_SERVER_MAINTENANCE = "999";
    /**
     * Error is Bad Request Error.
     */
    public static int HTTP_BAD_REQUEST = 400;
    /**
     * Error is Unauthorized Error.
     */
    public static int HTTP_UNAUTHORIZED = 401;
    /**
     * A text value, not a code, kept next to the HTTP status constants.
     */
    public static String AUTH_CHALLENGE = "authentication challenge";
    /**
     * HTTP status values are ints, unlike the string codes around them.
     */
    public static int HTTP_NOT_FOUND = 404;
    public static int HTTP_CONFLICT = 409;
    public static int HTTP_REQUEST_TOO_LONG = 413;
    /**
     * Sits in the same E0101 group as CODE_ACCOUNT_LOCKED.
     */
    public static String ERROR_UNAUTHORIZED = "E0101002";

    // 紐付け(setting/pairing/)でサーバーが返すエラーコード
    public static String CODE_INVALID_REQUEST = "E0201001";
    public static String CODE_CANNOT_REGISTER_DEVICE = "E0201002";
    public static String CODE_CANNOT_PAIRING = "E0201003";
    // アダプタ登録状態により置き換えるコード
    public static String CODE_PAIRING_CONFLICT = "P001";
    /**
     * P-prefixed codes are assigned locally and are kept apart from the server's E codes.
     */
    public static String CODE_REGISTER_DEVICE_ERROR = "P002";
    // 本文にエラーコードが無い場合の置き換え
    public static String ERROR_PAIRING = "P003";
    public static String ERROR_PAIRING_BAD_REQUEST = "P004";
    public static String ERROR_REGISTER = "P005";
    public static String ERROR_DEVICE_CONFLICT = "P006";
    public static String ERROR_NOT_FOUND = "P007";
    // ファームウェアのダウンロード
    public static String CODE_DOWNLOAD_ERROR = "F001";
    // アダプタが返す引継ぎデータのエラー(数値)
    public static String CODE_DATA_EXIST_ID = "101";
    /**
     * These look numeric but are held as strings, like every code except the HTTP statuses.
     */
    public static String CODE_DATA_REQUEST_UPDATE = "102";
    public static String CODE_DATA_NOT_EXIST = "103";
    // 入力チェック・部屋情報の読み込み
    public static String EMPTY_INPUT = "I001";
    public static String INVALID_INPUT = "I002";
    public static String INVALID_FORMAT = "I003";
    public static String NO_APPLIANCE = "R001";
    public static String EMPTY_ROOM_LIST = "R002";
    public static String ALREADY_LOADING = "R003";
}
