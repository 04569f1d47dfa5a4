package jp.co.welrirel.hms.smartlink;

import android.util.Log;

public class DebugLog {

	public static boolean debugEnabled = true;

	public static boolean traceEnabled = false;

	public static boolean dumpEnabled = false;

	public static boolean infoEnabled = true;

	public static boolean warnEnabled = true;

	public static boolean errorEnabled = false;

	// 上記フラグの別名
	public static final boolean DEBUG = debugEnabled, INFO = infoEnabled, isInfoEnabled = infoEnabled, WARN = warnEnabled, ERROR = errorEnabled;


	/**
	 * バイトデータを16進テキストに変換
	 */
	public static String toHexString(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (byte b : data) {
			String s = Integer.toHexString(256 + (b & 0xff)).substring(1, 3);
			buf.append(s);
		}
		return buf.toString();
	}

    /**
     * ERRORレベルのログを出力。
     * @param tag クラス
     * @param message msg
     */
    public static void logError(Class<?> tag, String message) {
        Log.e(tag.getSimpleName(), message);
    }

	/**
	 * DEBUGレベルのログを出力。
	 * @param tag クラス
	 * @param message msg
	 */
	public static void logDebug(Class<?> tag, String message) {
		Log.d(tag.getSimpleName(), message);
	}

	/**
	 * INFOレベルのログを出力。
	 * @param tag クラス
	 * @param message msg
	 */
	public static void logInfo(Class<?> tag, String message) {
		Log.i(tag.getSimpleName(), message);
	}

	/**
	 * VERBOSEレベルのログを出力。
	 * @param tag クラス
	 * @param message msg
	 */
	public static void logVerbose(Class<?> tag, String message) {
		Log.v(tag.getSimpleName(), message);
	}

	/**
	 * WARNINGレベルのログを出力。
	 * @param tag クラス
	 * @param message msg
	 */
	public static void logWarning(Class<?> tag, String message) {
		Log.w(tag.getSimpleName(), message);
	}

	// 上記メソッドの別名
	public static void debug(Class<?> tag, String message) { logDebug(tag, message); }
	public static void info(Class<?> tag, String message) { logInfo(tag, message); }
	public static void warn(Class<?> tag, String message) { logWarning(tag, message); }
	public static void error(Class<?> tag, String message) { logError(tag, message); }

	/**
	 * バイトログを出力
	 * @param tag クラス
	 * @param byteData バイトデータ
	 */
	public static void logBytes(Class<?> tag, byte[] byteData) {
		String data = toHexString(byteData);
		Log.v(tag.getSimpleName(), data);
	}

}
