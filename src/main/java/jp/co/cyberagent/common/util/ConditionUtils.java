package jp.co.cyberagent.common.util;

import android.content.Context;

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;

/**
 * 効果音・通知の有無のユーティリティクラス.
 *
 */
public final class ConditionUtils implements CommonConstants {

	private static boolean isSE;
	private static boolean isNotification;
	private static final boolean DEFAULT_FLAG_SE 			= true;
	private static final boolean DEFAULT_FLAG_NOTIFICATION 	= true;

	/** constructor. */
	private ConditionUtils() {
		// no constructor.
	}

	/**
	 * SEの有無を返す.
	 *
	 * @param context
	 *            コンテキスト
	 * @return
	 * 			true : SEあり
	 * 			false : SEなし
	 */
	public static boolean isSE(final Context context) {
		return isSE;
	}

	/**
	 * SEの有無を設定する.
	 *
	 * @param context
	 *            コンテキスト
	 * @param flag
	 *            true : SEあり
	 * 			  false : SEなし
	 */
	public static void setSE(final Context context, final boolean flag) {
		CommonUtil.put(context, KEY_IS_SE, flag);
		isSE = flag;
	}

	/**
	 * 通知の有無を返す.
	 *
	 * @param context
	 *            コンテキスト
	 * @return
	 * 			true : 通知あり
	 * 			false : 通知なし
	 */
	public static boolean isNotification(final Context context) {
		return isNotification;
	}

	/**
	 * 通知の有無を設定する.
	 *
	 * @param context
	 *            コンテキスト
	 * @param flag
	 *            true : 通知あり
	 * 			  false : 通知なし
	 */
	public static void setNotification(final Context context, final boolean flag) {
		CommonUtil.put(context, KEY_IS_NOTIFICATION, flag);
		isNotification = flag;
	}

	/**
	 * 保存済みの設定を読み込む.
	 *
	 * @param context
	 *            コンテキスト
	 */
	public static void load(final Context context) {
		isSE = CommonUtil.getBoolean(context, KEY_IS_SE, DEFAULT_FLAG_SE);
		isNotification = CommonUtil.getBoolean(context, KEY_IS_NOTIFICATION, DEFAULT_FLAG_NOTIFICATION);
	}
}
