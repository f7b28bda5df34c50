/*
 * Obtains and caches an event-service session ID. startSession checks connectivity and returns a
 * cached ID if one is held. Otherwise it logs in through the OAuth manager, sends the access token
 * in an "atoken" header to the auth URL and stores the response body as sessionId. Requests run on
 * an AsyncTask that copies cookies for the event domain into the WebView CookieManager and reads
 * the body only on status 200. The URL builders add ";jsessionid=" only when isEnabledSessionId is
 * true and an ID is held. deleteSession clears the ID and sends a logout request.
 */
package jp.co.cyberagent.common.event;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EventSessionManager {

	private static final String TAG = "EventSessionManager";
	public static final boolean DEBUG = false;

	/**
	 * Set only from a successful auth response. A null value means there is no session, which
	 * hasSessionId and startSession both check.
	 */
	private String sessionId = null;
	/**
	 * Starts false and gates whether the held ID is appended to request URLs.
	 */
	private boolean isEnabledSessionId = false;
	private Activity activity;
	private MelvozaOAuthManager oauthMgr;

	public EventSessionManager(Activity activity) {
		this.activity = activity;
		oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
	}

	public boolean hasSessionId() {
		return (sessionId != null);
	}

	/**
	 * 認証 API のURLを取得する。<br />
	 * 
	 * @return 認証APIのURL
	 */
	public String getAuthUrl() {
		// With PLATFORM_ID "p" and GAME_ID "g", the result is AUTH_URL + "p/g" when IS_GAME_ID is
		// true, or AUTH_URL + "p" when it is false.
		StringBuilder builder = new StringBuilder(EventConstants.AUTH_URL);
		builder.append(EventConstants.PLATFORM_ID);
		if (EventConstants.IS_GAME_ID) {
			builder.append("/");
			builder.append(EventConstants.GAME_ID);
		}
		return builder.toString();
	}

	/**
	 * イベント取得 API
	 * 
	 * @return イベント取得APIのURL
	 */
	public String getEventListUrl() {
		StringBuilder builder = new StringBuilder("");
		builder.append(EventConstants.EVENT_LIST_URL);
		if (isEnabledSessionId && sessionId != null) {
			builder.append(";jsessionid=" + sessionId);
		}

		String url = builder.toString().trim();

		return url;
	}

	/**
	 * イベント獲得状態取得 API
	 * 
	 * @return イベント獲得状態取得APIのURL
	 */
	public String getEventMyPageUrl() {
		StringBuilder builder = new StringBuilder("");
		builder.append(EventConstants.MYPAGE_LIST_URL);
		if (isEnabledSessionId && sessionId != null) {
			builder.append(";jsessionid=" + sessionId);
		}

		String url = builder.toString().trim();

		return url;
	}

	/**
	 * スタンプリスト取得APIのURL
	 * 
	 * @param melvozaId
	 * @return スタンプリスト取得APIのURL
	 */
	public String getStampListUrl(String melvozaId) {
		StringBuilder builder = new StringBuilder("");
		builder.append(EventConstants.STAMP_LIST_URL);
		// The ID is appended as is, so a null melvozaId puts the text "null" into the path.
		builder.append(melvozaId);
		builder.append("/");
		builder.append(EventConstants.PLATFORM_ID);
		if (EventConstants.IS_GAME_ID) {
			builder.append("/");
			builder.append(EventConstants.GAME_ID);
		}
		if (isEnabledSessionId && sessionId != null) {
			builder.append(";jsessionid=" + sessionId);
		}

		String url = builder.toString().trim();

		return url;
	}

	/**
	 * セッションを削除
	 */
	public void deleteSession() {

		// Without a held ID there is no session to end, so no request is sent.
		if (sessionId == null) {
			return;
		}

		StringBuilder builder = new StringBuilder("");
		builder.append(EventConstants.SESSION_DELETE_URL);
		if (isEnabledSessionId && sessionId != null) {
			builder.append(";jsessionid=" + sessionId);
		}

		String url = builder.toString().trim();
		// Cleared before the request is built, so the local session ends even if the URL is
		// rejected or the logout call fails.
		sessionId = null;
		HttpGet request;

		// HttpGet rejects a malformed URL with IllegalArgumentException. The catch logs the URL
		// length and the character at index 99, then returns without sending anything.
		try {
			request = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "", e);
			Log.i(TAG, "URL length: " + url.length());
			if (url.length() > 99) {
				char c = url.charAt(99);
				Log.d(TAG, "char at 99>" + c + "<");
				Log.d(TAG, "getNumericValue: " + Character.getNumericValue(c));
			}
			return;
		}

		// The logout outcome is ignored either way.
		HttpTask task = new HttpTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				if (result.isError()) {
					// ここでは何もしない
				}

			}
		};
		task.execute(request);
	}

	/**
	 * セッションを開始する。<br />
	 * セッションIDを保持している場合は、そのセッションIDを通知する。
	 */
	public void startSession(final Listener<String> listener) {
		// Offline callers get OFFLINE_ERROR at once, and no login is attempted.
		if (!NetworkUtil.isConnected(activity)) {
			// ネットワーク接続されていない場合は、
			// セッションの取得をせず、即終了する
			if (listener != null) {
				listener.onError(Error.OFFLINE_ERROR);
			}
			return;
		}

		// もしセッションIDを保持している場合は、startされないようにガードを張っておく
		if (sessionId != null) {
			if (listener != null) {
				listener.onSuccess(sessionId);
			}
			return;
		}

		// A fresh OAuth manager is created for each login, replacing the one built in the
		// constructor.
		oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);

		oauthMgr.login(new MelvozaOAuthRequestListener<Void>() {
			@Override
			public void onSuccess(Void arg) {
				String token = oauthMgr.getOAuthToken().getAccessToken();
				
				HttpGet request = new HttpGet(getAuthUrl());
				request.setHeader("atoken", token);

				HttpTask task = new HttpTask() {
					@Override
					protected void onPostExecute(HttpResult result) {
						// Any non-200 status is an error, including 0 when no response arrived,
						// and only 500 maps to INTERNAL_SERVER_ERROR. With no listener, errors are
						// dropped, but success still caches the ID.
						if (result.isError()) {
							if (listener == null) {
								return;
							}
							if (result.getCode() == 500) {
								listener.onError(Error.INTERNAL_SERVER_ERROR);
							} else {
								listener.onError(Error.UNKNOWN);
							}
						} else {
							// sessionId is set only here, so a second startSession made before
							// this callback runs starts another login.
							sessionId = result.getContent();
							if (listener != null) {
								listener.onSuccess(result.getContent());
							}
						}
					}
				};
				task.execute(request);
			}

			@Override
			public void onFailure(Throwable e) {
				Log.e(TAG, "oauthMgr.login: MelvozaOAuthRequestListener#onFailure", e);
				if (listener != null) {
					listener.onError(Error.UNAUTHRORIZED_ERROR);
				}
			}
		});

	}

	public enum Error {
		INTERNAL_SERVER_ERROR, INVALID_REQUEST_ERROR, OFFLINE_ERROR, UNAUTHRORIZED_ERROR, UNKNOWN
	}

	/**
	 * Status code and body of one request. The code stays 0 when no response was received, and
	 * content is set only for status 200.
	 */
	class HttpResult {

		private int code = 0;
		private String content = null;

		HttpResult() {
		};

		HttpResult(int code) {
			this.setCode(code);
		};

		HttpResult(int code, String content) {
			this.setCode(code);
			this.setContent(content);
		}

		int getCode() {
			return code;
		}

		void setCode(int code) {
			this.code = code;
		}

		boolean isError() {
			// 0: no answer (I/O error or timeout)
			return code != 200;
		}

		String getContent() {
			return this.content;
		}

		void setContent(String content) {
			this.content = content;
		}
	}

	/**
	 * Runs one request off the UI thread. Callers override onPostExecute to handle the HttpResult,
	 * which AsyncTask delivers on the main thread.
	 */
	private class HttpTask extends AsyncTask<HttpUriRequest, Integer, HttpResult> {

		/* package */HttpTask() {
		}

		@Override
		protected HttpResult doInBackground(HttpUriRequest... params) {
			// Called with no request, the task returns a null result.
			if (params == null || params.length < 1) {
				return null;
			}

			HttpUriRequest request = params[0];
			HttpResult result = new HttpResult();

			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			// Connect and read timeouts are 5000 ms each. A timeout before any response leaves the
			// code at 0.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			InputStream is = null;

			try {
				HttpResponse response = client.execute(request);
				int code = response.getStatusLine().getStatusCode();
				result.setCode(code);

				if (code == 200) {
					// Only cookies whose domain equals EventConstants.DOMAIN exactly are copied,
					// each as name=value under "service.example". They are then synced so WebViews
					// can see them.
					CookieStore store = client.getCookieStore();
					List<Cookie> cookies = store.getCookies();
					/*
					 * クッキーの管理開始ここから
					 */
					CookieManager cookieMgr = CookieManager.getInstance();
					// クッキーを許可
					cookieMgr.setAcceptCookie(true);

					Iterator<Cookie> iterator = cookies.iterator();

					while (iterator.hasNext()) {
						Cookie cookie = iterator.next();

						if (EventConstants.DOMAIN.equals(cookie.getDomain())) {
							cookieMgr.setCookie("service.example",
									cookie.getName() + "=" + cookie.getValue());
						}
					}
					CookieSyncManager.getInstance().sync();

					is = response.getEntity().getContent();
					// readLine strips line terminators and the lines are joined with nothing
					// between them, so a multi-line body loses its line breaks.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					String str = null;
					StringBuffer buf = new StringBuffer();
					while ((str = reader.readLine()) != null) {
						buf.append(str);
					}
					result.setContent(buf.toString());
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, "", e);
			} catch (IOException e) {
				Log.e(TAG, "", e);
			} finally {
				// A new client is created for each request, and its connections are shut down here
				// whether the request succeeded or not.
				client.getConnectionManager().shutdown();
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// no-op
					}
				}
			}

			return result;
		}

		/**
		 * Does nothing by default; the anonymous subclasses in deleteSession and startSession
		 * override it.
		 */
		@Override
		protected void onPostExecute(HttpResult result) {
		}

	}

	/**
	 * On each of its paths, startSession reports through exactly one of these methods when a
	 * listener is given.
	 */
	public interface Listener<T> {
		public void onSuccess(T data);

		public void onError(Error e);
	}
}
