/*
 * Sends game event log entries to a fixed logging endpoint: login, game registration, purchases,
 * and coins gained or spent. Each event method builds a new list of name/value pairs with an act
 * value and any amount. It passes the list, with the logged-in user's ID, to send(), which puts
 * the user ID and game ID first and hands the list to sendInternal. sendInternal turns the pairs
 * into a map on a new thread and issues a GET without authority through the OAuth manager,
 * ignoring the result. Events are dropped silently when there is no OAuth manager or the user ID
 * is null.
 */
package jp.co.cyberagent.common.amebasp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.co.cyberagent.common.shop.CheatItem;

import org.apache.http.message.BasicNameValuePair;

public class PatriotClient {
	
	public static final String PATRIOT_URL = "http://log.amesp.melvoza.jp/api/log";
	public static final String PARAM_ACTION = "act";
	public static final String LOGIN = "login";
	public static final String REGIST_GAME = "regist_game";
	public static final String BUY_ITEM_POINT = "buy_item_point";
	public static final String BUY_ITEM_AMEGOLD = "buy_item_amegold";
	public static final String PARAM_GET = "get";
	public static final String PARAM_SPND = "spnd";
	public static final String GET_POINT = "get_point";
	public static final String USE_POINT = "use_point";
	public static final long GAME_ID = MelvozaSPGameAuthorityConst.GAME_ID;
	
	// ログ送信
	private MelvozaOAuthManager oauthMgr;
	
	public static final boolean DEBUG = false;
	public static final String TAG = "Patriot";
	
	public PatriotClient(MelvozaOAuthManager oauthMgr) {
		this.oauthMgr = oauthMgr;
	}
	
	// ---------------------------------------------------------------
	/**
	 * パトリオットログイン通知
	 */
	public void login() {
		// Unlike the other event methods, login builds no parameters without a manager; the
		// outcome is the same, since send drops a null ID anyway.
		if (oauthMgr != null) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair(PARAM_ACTION, LOGIN));
			
			// 送信
			send(oauthMgr.getLoginUserMelvozaId(), params);
		}
	}
	
	/**
	 * パトリオット新規ゲーム登録通知
	 */
	public void regist() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair(PARAM_ACTION, REGIST_GAME));
		
		// 送信
		send(oauthMgr != null ? oauthMgr.getLoginUserMelvozaId() : null, params);
	}
	
	/**
	 * パトリオット商品購入通知
	 * @param cheatItem
	 * @param spntPoint
	 */
	public void buy(CheatItem cheatItem, int spntPoint) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Only the MONEY_COIN and MONEY_AMEGOLD kinds are logged; any other money value returns
		// before anything is sent.
		switch (cheatItem.money) {
		case CheatItem.MONEY_COIN: // ポイント決済
			params.add(new BasicNameValuePair(PARAM_ACTION, BUY_ITEM_POINT));
			break;
		case CheatItem.MONEY_AMEGOLD: // アメーバゴールド決済
			params.add(new BasicNameValuePair(PARAM_ACTION, BUY_ITEM_AMEGOLD));
			break;
		default:
			return;
		}
		// Uses the same spnd key as usePoint. For example, buy with a coin item and 30 ends up
		// sending id, gid, act=buy_item_point and spnd=30.
		params.add(new BasicNameValuePair(PARAM_SPND, String.valueOf(spntPoint))); // 消費(使用)ポイント

		// 送信
		send(oauthMgr != null ? oauthMgr.getLoginUserMelvozaId() : null, params);
	}
	
	/**
	 * パトリオット(コイン)入手通知
	 * @param point (コイン数)
	 */
	public void getPoint(int point) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair(PARAM_ACTION, GET_POINT));
		// Coins gained go under the get key, not spnd.
		params.add(new BasicNameValuePair(PARAM_GET, String.valueOf(point))); // 取得ポイント
		
		// 送信
		send(oauthMgr != null ? oauthMgr.getLoginUserMelvozaId() : null, params);
	}
	
	/**
	 * パトリオット（コイン）消費/使用通知（ptが減るもの）
	 * @param point
	 */
	public void usePoint(int point) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair(PARAM_ACTION, USE_POINT));
		params.add(new BasicNameValuePair(PARAM_SPND, String.valueOf(point))); // 消費(使用)ポイント

		// 送信
		send(oauthMgr != null ? oauthMgr.getLoginUserMelvozaId() : null, params);
	}

	// ---------------------------------------------------------------
	
	public void send(String melvozaId, List<BasicNameValuePair> params) {
		// A null Melvoza ID drops the event. id and gid are inserted at the front of the caller's
		// list, so each call needs a fresh list.
		if (melvozaId != null) {
			// 共通パラメータ追加
			params.add(0, new BasicNameValuePair("id", melvozaId));
			// After these inserts, a login list reads id, gid, act=login. The map built later
			// drops this order, and a repeated name would keep only its last value.
			params.add(1, new BasicNameValuePair("gid", String.valueOf(GAME_ID)));
			
			// 送信
			sendInternal(params);
		}
	}
	
	/**
	 * Starts a new thread for each event, so the caller never blocks and events may reach the
	 * server in any order. The list is read on that thread, so callers must not change it after
	 * send. Both listener bodies are empty, so success and failure are ignored, and the converter
	 * returns the response text unchanged.
	 */
	private void sendInternal(final List<BasicNameValuePair> params) {
		// 送信（非同期）
		new Thread(new Runnable() {
			@Override
			public void run() {
				//NameValueListToMap
				Map<String, String> paramMap = new HashMap<String, String>();
				for (BasicNameValuePair pair : params) {
					paramMap.put(pair.getName(), pair.getValue());
				}
				
				oauthMgr.sendGetRequestWithoutAuthority(PATRIOT_URL, paramMap, new MelvozaOAuthRequestListener<String>() {
					@Override
					public void onSuccess(String res) {
					}
					@Override
					public void onFailure(Throwable error) {
					}
				},
				new MelvozaOAuthReponseConverter<String>() {
					@Override
					public String convert(String responseStr) throws Exception {
						return responseStr;
					}
				});
			}
		}).start();
	}
	
}
