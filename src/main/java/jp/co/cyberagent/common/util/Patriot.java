/*
 * Sends log events as HTTP GET query strings to PATRIOT_URL, each request on a new background
 * thread, so the calling method returns as soon as that thread starts. The helper methods login,
 * regist, buy, getPoint and usePoint build an act pair plus any amount pair. send(melvozaId,
 * params) then prepends id and gid before sendInternal issues the request. Every request sets a
 * 10-second connect timeout, reads the whole response and catches every Exception, and nothing
 * reports success or failure to the caller.
 */
package jp.co.cyberagent.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityConst;
import jp.co.cyberagent.common.shop.CheatItem;

import org.apache.http.message.BasicNameValuePair;

/**
 * 外部ログ送信ユーティリティ。
 */
public class Patriot {
	public static final boolean DEBUG = false;
	public static final String TAG = "Patriot";
	public static final String PATRIOT_URL = "http://log.example/api/log";
	/**
	 * Query parameter names; the constants below are the values sent as act.
	 */
	public static final String PARAM_GET = "get";
	public static final String PARAM_SPND = "spnd";
	public static final String PARAM_ACTION = "act";
	public static final String LOGIN = "login";
	public static final String REGIST_GAME = "regist_game";
	public static final String BUY_ITEM_POINT = "buy_item_point";
	public static final String BUY_ITEM_AMEGOLD = "buy_item_amegold";
	public static final String GET_POINT = "get_point";
	public static final String USE_POINT = "use_point";
	/**
	 * Sent as gid on every request that carries an id.
	 */
	public static final long GAME_ID = MelvozaSPGameAuthorityConst.GAME_ID;

	private Patriot() {
	}

	/**
	 * Sends nothing if melvozaId is null, or if action is null, since equals then throws inside the
	 * try. spnd is added only for BUY_ITEM_AMEGOLD, e.g.
	 * ?id=A&gid=G&act=buy_item_amegold&spnd=100.
	 */
	@Deprecated
	public static void send(final String melvozaId, final String action, final Object data) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The null check runs inside the thread, so a thread is still started for a null
				// id.
				if (melvozaId == null) {
					return;
				}
				HttpURLConnection http = null;
				try {
					StringBuilder builder = new StringBuilder("");
					builder.append(PATRIOT_URL);
					builder.append("?");
					builder.append("id=" + melvozaId);
					builder.append("&");
					builder.append("gid=" + GAME_ID);
					builder.append("&");
					builder.append("act=" + action);
					if (action.equals(Patriot.BUY_ITEM_AMEGOLD)) {
						builder.append("&");
						builder.append("spnd=" + String.valueOf(data));
					}

					URL url = new URL(builder.toString());
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					// Only connecting is bounded; no read timeout is set, so a stalled response
					// blocks just this background thread.
					http.setConnectTimeout(10 * 1000);
					http.connect();

					// For a status of 400 or more, getInputStream below throws an IOException,
					// which lands in the catch and disconnects.
					http.getResponseCode();
					BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
					StringBuffer buf = new StringBuffer();
					String msg = null;
					while ((msg = reader.readLine()) != null) {
						buf.append(msg);
						buf.append("\n");
					}
					http.disconnect();

				} catch (Exception e) {
					if (http != null) {
						http.disconnect();
					}
				}

			}
		});
		thread.start();
	}

	/**
	 * Sends the list exactly as given, without id or gid, so the caller supplies every pair. An
	 * empty list leaves a URL ending in '?'.
	 */
	public static void send(final List<BasicNameValuePair> params)  {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection http = null;
				try {
					StringBuilder builder = new StringBuilder("");
					builder.append(PATRIOT_URL);
					builder.append("?");
					// Pairs keep list order and '&' goes only between pairs, so [a=1, b=2] becomes
					// ?a=1&b=2.
					for (Iterator<BasicNameValuePair> it = params.iterator(); it.hasNext();) {
						final BasicNameValuePair pair = it.next();
						builder.append(pair.getName());
						builder.append("=");
						builder.append(pair.getValue());
						if (it.hasNext()) {
							builder.append("&");
						}
					}

					URL url = new URL(builder.toString());
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					http.setConnectTimeout(10 * 1000);
					http.connect();

					http.getResponseCode();
					BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
					StringBuffer buf = new StringBuffer();
					String msg = null;
					while ((msg = reader.readLine()) != null) {
						buf.append(msg);
						buf.append("\n");
					}
					http.disconnect();

				} catch (Exception e) {
					if (http != null) {
						http.disconnect();
					}
				}

			}
		});
		thread.start();
	}

	public static void send(final String melvozaId, final List<BasicNameValuePair> params)  {
		if (melvozaId != null) {
			// Inserts into the caller's list, so that list must be mutable and holds id and gid
			// afterwards. For example, [act=login] becomes id, gid, act. A null melvozaId sends
			// nothing and leaves the list unchanged.
			params.add(0, new BasicNameValuePair("id", melvozaId));
			params.add(1, new BasicNameValuePair("gid", String.valueOf(GAME_ID)));
			sendInternal(params);
		}
	}

	private static void sendInternal(final List<BasicNameValuePair> params)  {
		// The thread reads params when it runs, after send has inserted id and gid, so the caller
		// should leave the list unchanged afterwards.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection http = null;
				try {
					StringBuilder builder = new StringBuilder("");
					builder.append(PATRIOT_URL);
					builder.append("?");
					for (Iterator<BasicNameValuePair> it = params.iterator(); it.hasNext();) {
						final BasicNameValuePair pair = it.next();
						builder.append(pair.getName());
						builder.append("=");
						builder.append(pair.getValue());
						if (it.hasNext()) {
							builder.append("&");
						}
					}

					URL url = new URL(builder.toString());
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					http.setConnectTimeout(10 * 1000);
					http.connect();

					http.getResponseCode();
					BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
					StringBuffer buf = new StringBuffer();
					String msg = null;
					while ((msg = reader.readLine()) != null) {
						buf.append(msg);
						buf.append("\n");
					}
					http.disconnect();

				} catch (Exception e) {
					if (http != null) {
						http.disconnect();
					}
				}

			}
		});
		thread.start();
	}


	public static void login(final String melvozaId) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A null melvozaId makes send drop the event entirely.
		params.add(new BasicNameValuePair(PARAM_ACTION, Patriot.LOGIN));
		send(melvozaId, params);
	}

	public static void regist(final String melvozaId) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair(PARAM_ACTION, Patriot.REGIST_GAME));
		send(melvozaId, params);
	}

	public static void buy(final String melvozaId, final CheatItem item, final int price) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// item.money picks the act value; any other currency returns before anything is built or
		// sent.
		switch (item.money) {
		case CheatItem.MONEY_COIN:	// ポイント
			params.add(new BasicNameValuePair(PARAM_ACTION, Patriot.BUY_ITEM_POINT));
			break;
		case CheatItem.MONEY_AMEGOLD: // アメゴールド
			params.add(new BasicNameValuePair(PARAM_ACTION, Patriot.BUY_ITEM_AMEGOLD));
			break;
		default:// 未定義
			return;
		}
		// For a coin item priced 300, the request carries id, gid, act=buy_item_point and spnd=300
		// in that order.
		params.add(new BasicNameValuePair(PARAM_SPND, String.valueOf(price)));
		send(melvozaId, params);
	}

	public static void getPoint(final String melvozaId, final int point) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair(PARAM_ACTION, Patriot.GET_POINT));
		// Points gained travel under get, while usePoint below reports spent points under spnd,
		// the same key buy uses for prices.
		params.add(new BasicNameValuePair(PARAM_GET, String.valueOf(point)));
		send(melvozaId, params);
	}

	public static void usePoint(final String melvozaId, final int point) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair(PARAM_ACTION, Patriot.USE_POINT));
		params.add(new BasicNameValuePair(PARAM_SPND, String.valueOf(point)));
		send(melvozaId, params);
	}
}
