/*
 * Shared constants for notifications: numeric action types that match the actionType codes taken
 * by sendMessage, a default check interval in milliseconds for AlarmManager, and the action
 * strings for starting, stopping and interval checks.
 */
package jp.melvoza.amebasp.common.notification;

/**
 * 通知関係で利用する定数クラスです。
 *
 */
public class NotificationConst {

	/**
	 * 非表示アクションタイプ
	 */
	public static final int ACTION_TYPE_NON = 1;
	/**
	 * アクティビティ指定アクションタイプ
	 */
	public static final int ACTION_TYPE_ACTIVITY  = 2;
	/**
	 * URI指定アクションタイプ
	 */
	public static final int ACTION_TYPE_URI  = 3;

	/**
	 * 通知チェック間隔のデフォルト値（AlarmManager用指定の場合）
	 */
	public static final int REPEAT_INTERVAL = 60 * 1000;

	/**
	 * 通知開始サービスアクション
	 */
	public static final String INTENT_ACTION_START = "start";
	/**
	 * 通知停止サービスアクション
	 */
	public static final String INTENT_ACTION_STOP = "stop";
	/**
	 * 通知チェック
	 */
	public static final String INTENT_ACTION_INTERVAL = "interval";

	private NotificationConst() {

	}

}
