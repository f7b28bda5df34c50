/*
 * Wraps android.util.Log with a fixed minimum level: with LOG_LEVEL at INFO, w and i log and d
 * prints nothing.
 */
package jp.co.cyberagent.common.util;

import android.util.Log;

/**
 * アプリ用のログユーティリティ. LOG_LEVEL 以上のレベルのログだけを出力する.
 */
public final class LogUtil {

	private static final int LOG_LEVEL = Log.INFO;

	private LogUtil() {
	}

	public static void w(String tag, String msg) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
