package jp.melvoza.amebasp.common.notification;

/**
 * 通知のWebAPIクライアントです。
 *
 * @see MelvozaSPNotificationClient
 *
 */
public interface NotificationService {

	/**
	 * 通知のメッセージ送信、プッシュ通知設定も自動で行う
	 *
	 * @param melvozaId アメーバID
	 * @param message メッセージ
	 * @param deviceType デバイスタイプ（プッシュ通知指定時に利用 0:PC 1:Android 2:iPhone/iPad(GCMの場合は不要)）
	 * @param gameId ゲームID
	 * @param gameToken ゲームトークン
	 */
	void sendMessage(String melvozaId, String message, Integer deviceType, long gameId, String gameToken);

	/**
	 * 通知メッセージリスト取得
	 *
	 */
	ReceiveMessageResult receiveMessage();

	/**
	 * 通知メッセージ削除
	 *
	 * @param notificationId 通知ID
	 * @param applicationMessageDeleteFlg 削除フラグ（アプリ内通知メッセージ：０、ゲーム通知メッセージ：１）
	 */
	void deleteMessage(long notificationId, int applicationMessageDeleteFlg);

	/**
	 * 通知設定の取得
	 *
	 * @param gameId
	 * @param gameToken
	 *
	 * @return 通知設定(ゲーム指定無しの場合はデフォルト値)
	 */
	NotificationSettingDto getNotificationSetting(long gameId, String gameToken);

	/**
	 * プッシュ通知の為のデバイストークンを登録
	 *
	 * @param deviceToken
	 * @param gameId
	 * @param gameToken
	 */
	void registDeviceToken(String deviceToken, long gameId, String gameToken);

	/**
	 * 通知設定を登録
	 *
	 * @param notificationSetting 通知設定
	 * @param gameId
	 * @param gameToken
	 */
	void setNotificationSetting(NotificationSettingDto notificationSetting, long gameId, String gameToken);

}
