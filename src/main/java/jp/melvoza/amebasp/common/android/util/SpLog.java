/*
 * Mirrors android.util.Log with one method pair per level, dropping calls below LOG_LEVEL before
 * anything is written. Accepted messages go to logcat and then to put, which also appends them to
 * a per-level text file under LOGDIR when SD_ENABLE is true. A shared lock serializes the file
 * appends, so lines from different threads do not interleave. The overloads that take a Throwable
 * also prefix the file line with a source position from its stack trace.
 */
package jp.melvoza.amebasp.common.android.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * MelvozaSDK用のログユーティリティです。
 *
 */
public class SpLog {

	/**
	 * Resolved once when the class loads, from the external storage root.
	 */
	private static final String LOGDIR = Environment
			.getExternalStorageDirectory().getPath() + "/MelvozaSP/log/";

	/**
	 * While false, put returns at once and messages reach logcat only.
	 */
	private static boolean SD_ENABLE = false;
	/**
	 * Android levels run VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6, so with INFO a d call checks
	 * 4 <= 3, which fails, and the call is dropped.
	 */
	private static int LOG_LEVEL = Log.INFO;

	private static final Object lockObj = new Object();

	public static void e(String tag, String msg) {
		if (LOG_LEVEL <= Log.ERROR) {
			android.util.Log.e(tag, msg);
			put(Log.ERROR, tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable e) {
		if (LOG_LEVEL <= Log.ERROR) {
			android.util.Log.e(tag, msg, e);
			// Passes the throwable's own trace, not the caller's; put takes its second element for
			// the file and line prefix.
			put(Log.ERROR, tag, msg, e.getStackTrace());
		}
	}

	public static void w(String tag, String msg) {
		if (LOG_LEVEL <= Log.WARN) {
			android.util.Log.w(tag, msg);
			put(Log.WARN, tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable e) {
		if (LOG_LEVEL <= Log.WARN) {
			android.util.Log.w(tag, msg, e);
			put(Log.WARN, tag, msg, e.getStackTrace());
		}
	}

	public static void i(String tag, String msg) {
		if (LOG_LEVEL <= Log.INFO) {
			android.util.Log.i(tag, msg);
			put(Log.INFO, tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable e) {
		if (LOG_LEVEL <= Log.INFO) {
			android.util.Log.i(tag, msg, e);
			put(Log.INFO, tag, msg, e.getStackTrace());
		}
	}

	public static void d(String tag, String msg) {
		if (LOG_LEVEL <= Log.DEBUG) {
			android.util.Log.d(tag, msg);
			put(Log.DEBUG, tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable e) {
		if (LOG_LEVEL <= Log.DEBUG) {
			android.util.Log.d(tag, msg, e);
			put(Log.DEBUG, tag, msg, e.getStackTrace());
		}
	}

	public static void v(String tag, String msg) {
		if (LOG_LEVEL <= Log.VERBOSE) {
			android.util.Log.v(tag, msg);
			put(Log.VERBOSE, tag, msg);
		}
	}

	public static void v(String tag, String msg, Throwable e) {
		if (LOG_LEVEL <= Log.VERBOSE) {
			android.util.Log.v(tag, msg, e);
			put(Log.VERBOSE, tag, msg, e.getStackTrace());
		}
	}

	private static void put(int logLevel, String tag, String msg) {
		// A null trace means the file line gets no source position prefix.
		put(logLevel, tag, msg, null);
	}

	private static void put(int logLevel, String tag, String msg,
			StackTraceElement[] stackTrace) {

		if (!SD_ENABLE) {
			return;
		}

		String fileName = LOGDIR;

		if (logLevel == Log.ERROR) {
			fileName = fileName + "error.txt";
		} else if (logLevel == Log.WARN) {
			fileName = fileName + "warn.txt";
		} else if (logLevel == Log.INFO) {
			fileName = fileName + "info.txt";
		} else if (logLevel == Log.DEBUG) {
			fileName = fileName + "debug.txt";
		} else if (logLevel == Log.VERBOSE) {
			fileName = fileName + "verbose.txt";
		}

		// Holding the lock across building the line and the whole open, append and close cycle
		// keeps each entry intact.
		synchronized (lockObj) {
			Date date = new Date();
			BufferedWriter bw = null;

			// スタックトレースがある場合はファイル名と行数を加える
			if (stackTrace != null) {
				msg = stackTrace[1].getFileName() + ":"
						+ stackTrace[1].getLineNumber() + "\t" + msg;
			}

			try {
				// Called before every write, so the directory is recreated if it was deleted.
				FileUtils.forceMkdir(new File(LOGDIR));

				// The true flag opens the file in append mode, so earlier entries are kept.
				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(fileName, true), "UTF-8"));
				// The deprecated Date getters count years from 1900 and months from 0, hence the
				// offsets; fields are not zero-padded, so minute 7 is written as "7".
				bw.append(date.getYear() + 1900 + "/" + (date.getMonth() + 1)
						+ "-" + date.getDate() + " " + date.getHours() + ":"
						+ date.getMinutes() + ":" + date.getSeconds() + "\t"
						+ msg + "\n");

			} catch (Exception e) {
				// If writing fails, the message is sent to logcat at debug level instead.
				android.util.Log.d(tag, msg, e);
			} finally {
				// Also copes with bw still being null when opening the file failed.
				IOUtils.closeQuietly(bw);
			}

		}
	}
}
