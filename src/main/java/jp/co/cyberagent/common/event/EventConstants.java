/*
 * Holds constants for the event service: platform and game IDs read from the "coinplaza" resource
 * bundle, and endpoint URLs. Each URL points at the production host when MelvozaOAuthConst.MODE
 * equals "product" and at the staging host otherwise, using a case-sensitive comparison. All
 * values resolve once during class initialization. A missing bundle or key therefore makes the
 * class fail to initialize rather than yielding a default.
 */
package jp.co.cyberagent.common.event;

import java.util.ResourceBundle;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;

/**
 * イベント 共通定数を定義したクラス。<br />
 * 
 */
public final class EventConstants {

	/**
	 * Mode value that selects the production hosts for every URL and for DOMAIN below.
	 */
	public static final String PRODUCT = "product";

	/**
	 * イベント取得APIに渡すプラットフォームID。<br />
	 */
	public static final String PLATFORM_ID = ResourceBundle
			.getBundle("coinplaza").getString("EVENT_PLATFORM_ID");

	/**
	 * イベント取得APIに渡すゲームID。<br />
	 * <p>
	 * アプリケーション（ゲーム）ごとに異なるID。<br />
	 * </p>
	 */
	public static final String GAME_ID = ResourceBundle
			.getBundle("coinplaza").getString("EVENT_GAME_ID");

	/**
	 * イベント取得APIに渡すゲームIDの有無を表す。<br />
	 * 
	 * <pre>
	 * GAME_IDを使うかどうかの判断に使う（ゲームIDが必須ではない時に利用）。
	 * true：使う / false：使わない
	 * </pre>
	 */
	public static final boolean IS_GAME_ID = Boolean
			.valueOf(ResourceBundle.getBundle("coinplaza")
					.getString("IS_EVENT_GAME_ID"));

	/**
	 * 認証APIのURL。
	 */
	public static final String AUTH_URL = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "http://events.service.example/events-sp/auth/login/"
			: "http://stg-events.service.example/events-sp/auth/login/";

	/**
	 * EventSessionManager may append a ";jsessionid=" path parameter to this URL and to the event
	 * list and my-page URLs.
	 */
	public static final String SESSION_DELETE_URL = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "http://events.service.example/events-sp/auth/logout"
			: "http://stg-events.service.example/events-sp/auth/logout";

	public static final String EVENT_LIST_URL = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "http://events.service.example/events-sp/event"
			: "http://stg-events.service.example/events-sp/event";

	public static final String MYPAGE_LIST_URL = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "http://events.service.example/events-sp/mypage"
			: "http://stg-events.service.example/events-sp/mypage";

	/**
	 * Ends with "/" because EventSessionManager appends the user ID directly, followed by "/", the
	 * platform ID and optionally the game ID.
	 */
	public static final String STAMP_LIST_URL = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "http://events.service.example/events-sp/mypage/amebauser/get/"
			: "http://stg-events.service.example/events-sp/mypage/amebauser/get/";

	/**
	 * Cookie domains in EventSessionManager's HTTP task are compared with this host for exact
	 * equality to choose which cookies reach the WebView cookie store.
	 */
	public static final String DOMAIN = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "events.service.example"
			: "stg-events.service.example";

	/**
	 * イベント数取得のURL
	 */
	public static final String EVENT_COUNT_URL = MelvozaOAuthConst.MODE.equals(PRODUCT) ? "http://events.service.example/events-sp/event/infoevent/get/count/"
			: "http://stg-events.service.example/events-sp/event/infoevent/get/count/";

	private EventConstants() {
	}
}
