/*
 * String codes that WifiRequestTask stores in its result when a request fails before a status code
 * can be used.
 */
package app.wifi;

public class ErrorCodes {
    public static String ERROR_TIMEOUT = "011";
    public static String ERROR_IO = "010";
    public static String ERROR_GENERIC = "004";
}
