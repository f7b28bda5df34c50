/*
 * Builds and caches a two-level map of the running app's resource IDs, read by reflection from its
 * generated R class. getAllResource fills the static cache on first use, or again while it is
 * still null or empty. getResource reads one resource type's inner map from that cache, so both
 * methods share the same single build.
 */
package jp.melvoza.amebasp.common.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 端末のリソースを取得するUtil
 *
 */
public class ResourceUtil {

	private static final String TAG = ResourceUtil.class.getSimpleName();

	/**
	 * Cache keyed by R's nested class simple name (for example "string"), each value an
	 * unmodifiable map of field name to ID; it stays null until a build fully succeeds.
	 */
	private static Map<String, Map<String, Integer>> resMap;

	private ResourceUtil() {

	}

	/**
	 * 端末で動作しているアプリのリソースのMapを返す.<br>
	 * Mapの0番目はリソースの種類、1番目はキーが文字列、バリューが数値のMapになっている。
	 *
	 * @param context
	 * @return
	 */
	public static Map<String, Map<String, Integer>> getAllResource(Context context) {

		// キャッシュチェック
		if ((resMap == null) || (resMap.size() == 0)) {

			// Any failure in this block, such as the R class not loading, is logged at 73 and
			// leaves resMap unchanged, so the method returns null.
			try {

				// 動作しているパッケージのリソースを取得する場合
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				// The R class is looked up under the runtime package name from PackageManager.
				Class<?> clazz = Class.forName(info.packageName + ".R");

				// リソースのMapを作成
				Map<String, Map<String, Integer>> localResMap = new HashMap<String, Map<String, Integer>>();
				// getClasses returns only public member classes, one per resource type.
				Class<?>[] classes = clazz.getClasses();
				for (Class<?> cls : classes) {

					// リソース種別(string, color etc..)
					String className = cls.getSimpleName();

					Field[] fields = cls.getFields();

					Map<String, Integer> map = new HashMap<String, Integer>();

					for (Field field : fields) {
						try {
							String fieldName = field.getName();
							// The fields are static, so the argument to get is ignored; a field
							// that is not an Integer, such as an int[] one, throws
							// ClassCastException and is skipped via the catch below.
							map.put(fieldName, (Integer) field.get(fieldName));
						} catch (Exception e) {
							SpLog.d(TAG, "リソースの取得中にエラーが発生しました。", e);
						}
					}

					localResMap.put(className, Collections.unmodifiableMap(map));
				}

				// Assigned only once every type has been read, so a failure partway through never
				// leaves a half-built cache.
				resMap = Collections.unmodifiableMap(localResMap);

			} catch (Exception e) {
				SpLog.d(TAG, "error", e);
			}

		}

		return resMap;
	}

	/**
	 * リソース種別を指定して取得
	 *
	 * @param context
	 * @return
	 */
	public static Map<String, Integer> getResource(Context context, String resID) {

		// For example getResource(context, "string") returns the "string" inner map; a missing,
		// empty or failed cache, or an unknown or empty type, gives an empty map rather than null.
		Map<String, Map<String, Integer>> resource = getAllResource(context);

		if (resource != null && resource.size() != 0) {
			Map<String, Integer> map = resource.get(resID);
			if (map != null && map.size() != 0) {
				return map;
			}
		}

		return Collections.emptyMap();
	}

}
