package jp.melvoza.amebasp.common.notification;

import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityClient;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

import net.arnx.jsonic.JSON;

/**
 * 通知WebAPIクライアント
 *
 */
public class MelvozaSPNotificationClient extends MelvozaSPGameAuthorityClient {

	public MelvozaSPNotificationClient(MelvozaOAuthManager oauthManager) {
		super(oauthManager);
	}

	/**
	 * 通知のメッセージ送信
	 *
	 * @param melvozaId アメーバID(数値文字列用)
	 * @param message 通知メッセージ
	 * @param actionType アクションタイプ（数値：1(非表示), 2(アクティビティ), 3(URI)）
	 * @param action アクション値（アクティビティ指定時はアクティビティ名, URI指定時はURI）
	 * @param deviceType デバイスタイプ（プッシュ通知指定時に利用 0:PC 1:Android 2:iPhone/iPad(GCMの場合は不要)）
	 * @param listener リクエストリスナ
	 */
	public void sendMessage(String melvozaId, String message, int actionType, String action, Integer deviceType, MelvozaOAuthRequestListener<Void> listener) {

		MessageDto messageDto = new MessageDto();
		messageDto.setMessage(message);
		messageDto.setActionType(actionType);
		messageDto.setAction(action);

		// Each call resets the shared manager's client info to the Melvoza client before the proxy
		// is created.
		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
				MelvozaOAuthConst.MELVOZA_SCOPE);

		// A new proxy is created per call, and the result goes to this call's listener.
		NotificationService proxy = createRPCProxy(NotificationService.class, listener);

		// The token signs melvozaId, the encoded message JSON and deviceType, which are the same
		// values sent. deviceType may be null and is then signed as null.
		proxy.sendMessage(melvozaId, JSON.encode(messageDto), deviceType, getGameId(), createGameToken(melvozaId, JSON.encode(messageDto), deviceType));
	}

	/**
	 * 通知メッセージリスト取得
	 *
	 * @param listener リクエストリスナ
	 */
	public void receiveMessage(MelvozaOAuthRequestListener<ReceiveMessageResult> listener) {

		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
				MelvozaOAuthConst.MELVOZA_SCOPE);

		NotificationService proxy = createRPCProxy(NotificationService.class, listener);

		// Sent with no game ID or game token, unlike the calls that act on settings.
		proxy.receiveMessage();
	}

	/**
	 * 通知メッセージ削除
	 *
	 * @param notificationId 通知ID
	 * @param listener リクエストリスナ
	 * @param messageType アプリ内通知メッセージ：０、ゲーム通知メッセージ：１
	 */
	public void deleteMessage(long notificationId, int messageType, MelvozaOAuthRequestListener<Void> listener) {

		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
				MelvozaOAuthConst.MELVOZA_SCOPE);

		NotificationService proxy = createRPCProxy(NotificationService.class, listener);

		// Sent with no game ID or game token. messageType is 0 for in-app messages and 1 for game
		// messages.
		proxy.deleteMessage(notificationId, messageType);
	}

	/**
	 * ゲームに対する通知設定の取得
	 *
	 * @param listener リクエストリスナ
	 */
	public void getNotificationSetting(MelvozaOAuthRequestListener<NotificationSettingDto> listener){

		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
				MelvozaOAuthConst.MELVOZA_SCOPE);

		NotificationService proxy = createRPCProxy(NotificationService.class, listener);

		// The token is made with no params, so it signs only the UUID, timestamp, game ID and key.
		proxy.getNotificationSetting(getGameId(), createGameToken());
	}

	/**
	 * 通知設定の登録
	 *
	 * @param notificationApproval
	 * @param fromTime
	 * @param toTime
	 * @param approvalMessageType
	 * @param listener リクエストリスナ
	 */
	public void setNotificationSetting(boolean notificationApproval, int fromTime, int toTime, long approvalMessageType, MelvozaOAuthRequestListener<Void> listener){

		// 通知設定をオブジェクトに格納
		NotificationSettingDto notificationSettingDto = new NotificationSettingDto();
		notificationSettingDto.setNotificationApproval(notificationApproval);
		notificationSettingDto.setFromTime(fromTime);
		notificationSettingDto.setToTime(toTime);
		notificationSettingDto.setApprovalMessageType(approvalMessageType);

		oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
				MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
				MelvozaOAuthConst.MELVOZA_SCOPE);

		NotificationService proxy = createRPCProxy(NotificationService.class, listener);

		// Here the DTO object itself is passed to the signer, whereas sendMessage signs the
		// encoded JSON string.
		proxy.setNotificationSetting(notificationSettingDto, getGameId(), createGameToken(notificationSettingDto));
	}

}
