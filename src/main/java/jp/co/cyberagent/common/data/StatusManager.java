/*
 * Keeps string-valued flags in a Properties object that is loaded from an app-private file when
 * the object is built and rewritten in full on each put. Reads check the properties first and fall
 * back to a private SharedPreferences store only when the key is absent from the file, so a value
 * in the file shadows the same key in preferences. Booleans are stored as their string form and
 * parsed back on read.
 */
package jp.co.cyberagent.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jp.co.cyberagent.common.CommonConstants;

public class StatusManager {

	private static final String TAG = "Common";

	private static final boolean DEBUG = false;

	private Context context;
	private Properties prop;

	/**
	 * Load failures such as a missing file or a malformed one are swallowed, leaving prop empty so
	 * every read falls back to preferences or the default.
	 */
	public StatusManager(Context context) {
		this.context = context;
		prop = new Properties();
		InputStream in = null;
		try {
			in = context.openFileInput(CommonConstants.COMMON_PROPERTIES_NAME);
			if (in != null) {
				prop.load(in);
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean isPausing() {
		return getBoolean(CommonConstants.KEY_FLAG_PAUSING, false);
	}

	public boolean isPlaying() {
		return getBoolean(CommonConstants.KEY_FLAG_PLAYING, false);
	}

	public boolean isNotification() {
		return getBoolean(CommonConstants.KEY_IS_NOTIFICATION, true);
	}

	public void setNotificationFlag(boolean flag) {
		put(CommonConstants.KEY_IS_NOTIFY_GENERATION_END, flag);
	}

	/**
	 * Any stored text other than "true" (ignoring case) parses as false, so a stored "yes" reads
	 * as false.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.valueOf(getString(key, String.valueOf(defaultValue)));
	}

	public String getString(String key, String defaultValue) {
		String ret;
		if (!prop.containsKey(key)) {
			SharedPreferences pref = context.getSharedPreferences(CommonConstants.COMMON_PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			ret = pref.getString(key, defaultValue);
		} else {
			ret = prop.getProperty(key, defaultValue);
		}

		return ret;
	}

	/**
	 * A null key or value is ignored, and each accepted call rewrites the whole file through
	 * store().
	 */
	public void put(String key, Object value) {
		if (prop == null || key == null || value == null) {
			return;
		}
		prop.setProperty(key, String.valueOf(value));
		store();
	}

	/**
	 * Write errors are swallowed, so after a failed store the new value exists only in memory
	 * until the next successful store.
	 */
	public void store() {
		OutputStream out = null;
		try {
			out = context.openFileOutput(CommonConstants.COMMON_PROPERTIES_NAME, Context.MODE_PRIVATE);
			if (prop != null && out != null) {
				prop.store(out, null);
			}
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
