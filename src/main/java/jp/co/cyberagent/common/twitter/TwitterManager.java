/*
 * Wraps twitter4j so the app can tweet, follow, and check follow status, running an in-app OAuth
 * login when no access token is stored. The token and secret live in the private SharedPreferences
 * area "oauthAuth"; when both are present, a client is built from them directly. Otherwise
 * createRequestToken sets twitter to a consumer-only client, TwitterLogin shows the authentication
 * page on the supplied view, and saveRequestToken uses that same client to trade the verifier for
 * an access token and store it. Posting and following run in AsyncTasks and report back through
 * TwitterListener, while AuthListener is told when an interactive login starts and ends.
 */
package jp.co.cyberagent.common.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.ViewGroup;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter管理クラス.
 */
public class TwitterManager {
	private static final String TAG 			= "TwitterManager";
	private static final boolean DEBUG 			= false;

	/** CONSUMER_KEY */
	private static final String CONSUMER_KEY    = TwitterConstants.CONSUMER_KEY;
	/** CONSUMER_SECRET */
	private static final String CONSUMER_SECRET = TwitterConstants.CONSUMER_SECRET;
	/** OAUTH_REQUEST_TOKEN_URL */
	private static final String OAUTH_REQUEST_TOKEN_URL = "http://api.twitter.com/oauth/request_token";
	/** OAUTH_ACCESS_TOKEN_URL */
	private static final String OAUTH_ACCESS_TOKEN_URL  = "http://api.twitter.com/oauth/access_token";
	/** OAUTH_AUTHORIZATION_URL */
	private static final String OAUTH_AUTHORIZATION_URL = "http://api.twitter.com/oauth/authorize";
	
	/**
	 * Each timeout is in milliseconds, 10 * 1000 = 10 seconds.
	 */
	private static int HTTP_CONNECTION_TIMEOUT	  		= 10 * 1000;
	private static int HTTP_READ_TIMEOUT    	  		= 10 * 1000;
	private static int HTTP_STREAMING_READ_TIMEOUT 	 	= 10 * 1000;

	/** 認証コールバックURL */
    private static final String CALLBACK_URL = "http://callback.jp";

    /** 永続化領域名 */
	private static final String PREFERENCE_NAME = "oauthAuth";

	/** 永続化領域データなし */
	private static final String NO_DATA = "NO_PREFERENCES_DATA";
	
	private Context context;	
	private ViewGroup view;
	
	/**
	 * Replaced by authorize, tweet, and createRequestToken; the synchronous follow methods return
	 * false when it is still null.
	 */
	private Twitter twitter;
	/**
	 * Kept so isWaitingAuth and cancelLogin can reach the login that is currently showing; each
	 * new login flow replaces it.
	 */
	private TwitterLogin login;
	
	private AuthListener authListener;

	/**
	 * TwitterLoginを使用するためcontextと必要！
	 * @param pContext
	 * @param pView
	 */
	public TwitterManager(Context pContext, ViewGroup pView){
		context = pContext;
		view = pView;
	}
	
	public void setAuthListener(AuthListener pListener){
		authListener = pListener;
	}
	
	/**
	 * フォロー中確認.
	 *
	 * @param pListener
     */
	public void isFollow(final String pUserName, final OnCheckFriendshipListener pListener){
		// Unlike doFollow, the friendship check runs synchronously inside onSuccess instead of in
		// a background task.
		authorize(new TwitterListener(){
			@Override
			public void onSuccess() {
				try {
					pListener.onSuccess(isFollow(pUserName));
				} catch (TwitterException e) {
					pListener.onError();
				}
			}
			@Override
			public void onError() {
				pListener.onError();
			}
		});		
	}

	/**
	 * フォロー中確認.
	 *
	 * 事前にauthorizeが必要
	 *
	 * @param pUserName
	 * @throws TwitterException 確認に失敗したとき
     */
	public boolean isFollow(String pUserName) throws TwitterException {
		boolean follow = false;
		// With no client, the result is false and no request is made.
		if(twitter!=null){
			// Asks whether the authenticated account, named by its own screen name, follows
			// pUserName.
			follow = twitter.existsFriendship(twitter.getScreenName(), pUserName);
		}
		return follow;
	}
	
	/**
	 * フォロー実行.
	 *
	 * @param pUserName
	 */
	public void doFollow(final String pUserName, final TwitterListener pListener){
		// The follow itself runs in FollowTask, and the listener hears the result in
		// onPostExecute.
		authorize(new TwitterListener(){
			@Override
			public void onSuccess(){
				FollowTask task = new FollowTask();
				task.setListener(pListener);
				task.execute(pUserName);
			}
	
			@Override
			public void onError() {
				pListener.onError();
			}
		});
	}
	
	/**
	 * フォロー実行.
	 *
	 * 事前にauthorizeが必要
	 *
	 * @param pUserName
	 * @return　true:成功 / false:失敗
	 */
	public boolean doFollow(String pUserName){
		boolean isSuccess = false;
		try {
			// Both a missing client and a TwitterException end as false, so callers cannot tell
			// the two apart.
			if(twitter!=null){
				User result = twitter.createFriendship(pUserName);
				if(result!=null){
					isSuccess = true;
				}
			}
		} catch (TwitterException e) {			
		}
		return isSuccess;
	}
	
	/**
	 * フォロー実行.
	 *
	 * 事前にauthorizeが必要
	 *
	 * @param pUserId
	 * @return　true:成功 / false:失敗
	 */
	public boolean doFollow(long pUserId){
		boolean isSuccess = false;
		try {
			if(twitter!=null){
				User result = twitter.createFriendship(pUserId);
				if(result!=null){
					isSuccess = true;
				}
			}
		} catch (TwitterException e) {			
		}
		return isSuccess;
	}
	
	/**
	 * Twitter反映.
	 * @param pTweet : ツイート内容
	 * @param pListener : Twitterのリスナ
	 */
	public void tweet(final String pTweet, final TwitterListener pListener){		
		// Same stored-token check as authorize; with a stored token, the tweet is posted at once
		// without showing a login.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String oauthToken = preferences.getString("oauth_token", NO_DATA);
		String oauthTokenSecret = preferences.getString("oauth_token_secret", NO_DATA);
		if (!oauthToken.equals(NO_DATA) && !oauthTokenSecret.equals(NO_DATA)) {
			twitter = getTwitterInstance(oauthToken, oauthTokenSecret);
			tweetInternal(pTweet, pListener);
		} else {
			try {
				// onAuthStart fires before the request token fetch; if that fetch throws, the
				// catch below reports onAuthEnd(false).
				if(authListener!=null) authListener.onAuthStart();
				final RequestToken requestToken = createRequestToken();	
				login = new TwitterLogin(view);
				login.setListener(new TwitterLogin.TwitterLoginListener(){
					@Override
					public void onLogin(String oauthToken, String oauthVerifier) {
						// onAuthEnd(true) fires before the access token exchange, so a failed
						// exchange can follow it with pListener.onError.
						if(authListener!=null) authListener.onAuthEnd(true);
						try {
							saveRequestToken(requestToken, oauthToken, oauthVerifier);
							// After the token is saved, this recursive call takes the stored-token
							// branch and posts the tweet.
							tweet(pTweet, pListener);
						} catch (TwitterException e) {
							if(pListener!=null) pListener.onError();
						} catch (Exception e) {
							if(pListener!=null) pListener.onError();
						}				
					}
					@Override
					public void onError(int errorCode, String description,
							String failingUrl) {						
						if(authListener!=null) authListener.onAuthEnd(false);
						if(pListener!=null) pListener.onError();
					}
				});
				// The login WebView opens the request token's authentication URL, which leads to
				// the callback URL after approval.
				login.setRequestURL(requestToken.getAuthenticationURL());
				login.show();
			 } catch (TwitterException e) {
				if(authListener!=null) authListener.onAuthEnd(false);
			 	if(pListener!=null) pListener.onError();
			 } 
		}
	}
	
	/**
	 * The result is null on success or the caught exception on failure, so the outcome reaches the
	 * UI thread as a return value.
	 */
	private class TweetTask extends AsyncTask<String, Throwable, Throwable>{
		private TwitterListener listener;
		public void setListener(TwitterListener pListener){
			listener = pListener;
		}
		
		@Override
		protected Throwable doInBackground(String... params) {
			Throwable throwable = null;
			try { 
				// Reads the twitter field when the task runs, so the field must still hold the
				// authenticated client.
				twitter.updateStatus(params[0]); 
			} catch (TwitterException e) { 
				throwable= e; 
			}			
			return throwable;
		}		
		
		@Override
		protected void onPostExecute(Throwable result) {
			super.onPostExecute(result);
			if(listener!=null){
				if(result==null){
					listener.onSuccess();
				} else {
					listener.onError();
				}
			}
		}
	}
	
	/**
	 * ツイートを非同期で投稿.
	 * @param pTweet
	 * @param pListener
	 */
	private void tweetInternal(String pTweet, TwitterListener pListener){
		TweetTask task = new TweetTask();
		task.setListener(pListener);
		task.execute(pTweet);
	}
	
	public boolean isAuthorized(){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String oauthToken = preferences.getString("oauth_token", NO_DATA);
		String oauthTokenSecret = preferences.getString("oauth_token_secret", NO_DATA);
		// If either value is missing, the account is treated as not authorized.
		if (oauthToken.equals(NO_DATA) || oauthTokenSecret.equals(NO_DATA)) {
			return false;
		}
		return true;
	}
	
	/**
	 * OAuth認証を行う.
	 */
	public void authorize(final TwitterListener pListener){
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String oauthToken = preferences.getString("oauth_token", NO_DATA);
		String oauthTokenSecret = preferences.getString("oauth_token_secret", NO_DATA);
		if (!oauthToken.equals(NO_DATA) && !oauthTokenSecret.equals(NO_DATA)) {
			twitter = getTwitterInstance(oauthToken, oauthTokenSecret);
			if(pListener!=null) pListener.onSuccess();
		} else {
			try {
				if(authListener!=null) authListener.onAuthStart();
				final RequestToken requestToken = createRequestToken();	
				login = new TwitterLogin(view);
				login.setListener(new TwitterLogin.TwitterLoginListener(){
					@Override
					public void onLogin(String oauthToken, String oauthVerifier) {
						if(authListener!=null) authListener.onAuthEnd(true);
						try {
							// The client is rebuilt from the values just committed to preferences.
							saveRequestToken(requestToken, oauthToken, oauthVerifier);
							// 保存したアクセストークンでインスタンスを生成
							twitter = getTwitterInstance(preferences.getString("oauth_token", NO_DATA),
									preferences.getString("oauth_token_secret", NO_DATA));
							pListener.onSuccess();
						} catch (TwitterException e) {
							if(pListener!=null) pListener.onError();
						} catch (Exception e) {
							if(pListener!=null) pListener.onError();
						}				
					}
					@Override
					public void onError(int errorCode, String description,
							String failingUrl) {				
						if(pListener!=null) pListener.onError();
						if(authListener!=null) authListener.onAuthEnd(false);
					}
				});
				login.setRequestURL(requestToken.getAuthenticationURL());
				login.show();
			 } catch (TwitterException e) {
			 	if(pListener!=null) pListener.onError();
				if(authListener!=null) authListener.onAuthEnd(false);
			 } 
		}
	}

	/**
	 * ログイン中か.
	 * @return　ログイン中ならtrue / ログイン中でないならfalse
	 */
	public boolean isWaitingAuth(){
		// False before any login has started, after cancelLogin, or once the login WebView has
		// been torn down.
		return login!=null && login.isWaitingAuth();
	}
	
	/**
	 * ログイン周りのコンポーネントを抹殺.
	 */
	public void cancelLogin(){
    	if(login!=null){
			// Dropping the reference after dismiss makes isWaitingAuth return false at once.
			login.dismiss();
    		login = null;
    	}
	}

	/**
	 * リクエストトークンを取得
	 * @throws twitter4j.TwitterException 
	 */
	private RequestToken createRequestToken() throws TwitterException {
		ConfigurationBuilder conf = new ConfigurationBuilder();
		conf.setOAuthConsumerKey(CONSUMER_KEY);
		conf.setOAuthConsumerSecret(CONSUMER_SECRET);
		// The exchange in saveRequestToken runs on this same instance, so twitter must not be
		// replaced between here and that call.
		twitter = new TwitterFactory(conf.build()).getInstance();
		// Registering CALLBACK_URL makes Twitter redirect to the host whose URL TwitterLogin
		// parses.
		return twitter.getOAuthRequestToken(CALLBACK_URL);
	}
	
	/**
	 * アクセストークンを取得して保存
	 * @param requestToken
	 * @param token
	 * @param verify
	 * @throws twitter4j.TwitterException 
	 */
	private void saveRequestToken(RequestToken requestToken, String token, String verify) throws TwitterException {
		// Only the verifier is used for the exchange; the callback token is just stored as
		// raw_token.
		AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verify);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("oauth_token", accessToken.getToken());
		editor.putString("oauth_token_secret", accessToken.getTokenSecret());
		// raw_token and raw_secret keep the callback's token and verifier next to the access token
		// pair.
		editor.putString("raw_token", token);
		editor.putString("raw_secret", verify);
		editor.putString("status", "available");
		// commit writes synchronously, so the preference read right after this call in authorize
		// sees the new values.
		editor.commit();
	}
	
	/**
	 * Twitterのインスタンス取得.
	 * @param pToken
	 * @param pSecret
	 * @return
	 */
	private Twitter getTwitterInstance(String pToken, String pSecret){
		ConfigurationBuilder conf = new ConfigurationBuilder();	
		conf.setDebugEnabled(true);
		conf.setOAuthConsumerKey(CONSUMER_KEY);
		conf.setOAuthConsumerSecret(CONSUMER_SECRET);
		conf.setOAuthRequestTokenURL(OAUTH_REQUEST_TOKEN_URL);
		conf.setOAuthAccessTokenURL(OAUTH_ACCESS_TOKEN_URL);
		conf.setOAuthAuthorizationURL(OAUTH_AUTHORIZATION_URL);
		// The token and secret are the pair that saveRequestToken stored in preferences.
		conf.setOAuthAccessToken(pToken);
		conf.setOAuthAccessTokenSecret(pSecret);
		conf.setHttpConnectionTimeout(HTTP_CONNECTION_TIMEOUT);
		conf.setHttpReadTimeout(HTTP_READ_TIMEOUT);
		conf.setHttpStreamingReadTimeout(HTTP_STREAMING_READ_TIMEOUT);
		return new TwitterFactory(conf.build()).getInstance();
	}
	
	public interface TwitterListener {
		/**
		 * 成功
		 */
		void onSuccess();
		
		/**
		 * 失敗
		 */
		void onError();		
	}
	
	public interface AuthListener {
		void onAuthStart();
		void onAuthEnd(boolean isLogin);
	}
	
	public interface OnCheckFriendshipListener {
		void onSuccess(boolean isFollow);
		void onError();
	}
	
	/**
	 * doFollow returns a primitive boolean, so result is never null and unboxing it in
	 * onPostExecute cannot fail.
	 */
	private class FollowTask extends AsyncTask<String, Throwable, Boolean> {
		private TwitterListener listener;
		
		public void setListener(TwitterListener pListener){
			listener = pListener;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Reuses the synchronous doFollow, which turns any TwitterException into false.
			return doFollow(params[0]);
		}		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(listener!=null){
				if(result){
					listener.onSuccess();
				} else {
					listener.onError();
				}
			}
		}
	}
}
