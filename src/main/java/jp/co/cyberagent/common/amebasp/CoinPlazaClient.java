/*
 * Wraps the platform's OAuth-backed clients for coin points, gold, leaderboards, user profiles and
 * pigg avatars behind callback methods that an Activity can call. Most public methods build the
 * needed platform client on the shared OAuth manager, issue an asynchronous request, and turn
 * failures into SPError codes through parseError before calling the supplied listener. Coins live
 * on the device while logged out and in the server's activity point while logged in, and the login
 * and status flows reconcile the two through getMoney and choiceCoin. Ranking requests chain
 * several calls, are grouped per request ID in resultMap or reported to registered
 * RankingListeners, and can gain avatar data through a PiggRequestManager. The cancel flag and
 * piggMgr are instance state shared by these flows, so reset must follow cancel before ranking
 * calls work again.
 */
package jp.co.cyberagent.common.amebasp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.OfflineServerCallException;
import jp.melvoza.amebasp.common.exception.ServerCallException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.user.MelvozaPlatformUserClient;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.melvoza.amebasp.core.platform.gold.MelvozaPlatformGoldClient;
import jp.melvoza.amebasp.core.platform.gold.DrawPointResult;
import jp.melvoza.amebasp.core.platform.gold.GetTotalPointResult;
import jp.melvoza.amebasp.core.platform.now.MelvozaPlatformNowClient;
import jp.melvoza.amebasp.core.platform.pigg.MelvozaPlatformPiggClient;
import jp.melvoza.amebasp.core.platform.pigg.GetUserResult;
import jp.melvoza.amebasp.core.platform.sppoint.AddUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.MelvozaPlatformSpPointClient;
import jp.melvoza.amebasp.core.platform.sppoint.DrawUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.GetTotalActivityPointResult;
import jp.melvoza.amebasp.game.MelvozaSPGameClientWithAuthority;
import jp.melvoza.amebasp.game.leaderboard.LoginUserRankDto;
import jp.melvoza.amebasp.game.leaderboard.RankingDto;
import jp.melvoza.amebasp.game.leaderboard.SearchRankingResult;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.UserStatus;
import jp.co.cyberagent.common.exception.PiggNotFoundException;
import jp.co.cyberagent.common.exception.UnauthorizedUserException;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.DateUtils;
import jp.co.cyberagent.common.util.HttpUtil;
import jp.co.cyberagent.common.util.LogUtil;
import jp.co.cyberagent.common.util.ProgressObserver;
import jp.co.cyberagent.common.util.ResourceLoader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * コインプラザAPIを提供します
 *
 */
public class CoinPlazaClient implements CommonConstants{

	/**
	 * ピグは存在しない
	 */
	public static final int NOT_EXISTS_PIGG = 0;
	
	/**
	 * ピグが存在する
	 */
	public static final int EXISTS_PIGG = 1;

	/**
	 * 表情=デフォルト
	 */
	public static final int FACE_DEFAULT = 0;

	/**
	 * 表情=ムカッ
	 */
	public static final int FACE_ANGRY = 1;

	/**
	 * 表情=ニコッ
	 */
	public static final int FACE_GLAD = 2;
	
	/**
	 * 表情=ションボリ
	 */
	public static final int FACE_SAD = 3;

	/**
	 * 表情=ギョッ
	 */
	public static final int FACE_SURPRIZED = 4;
	
	/**
	 * 表情=ンー
	 */
	public static final int FACE_THINK = 5;
	
	public static final int MAX_LENGTH_NICKNAME = 15;
	public static final String STRING_OMITTED = "...";
	
	/**
	 * Loaded once per class load from the "coinplaza" resource bundle; every ID constant below is
	 * read from it during class initialisation, so a missing bundle or key
	 * (MissingResourceException) or a non-numeric value (NumberFormatException) makes the class
	 * fail to initialise.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("coinplaza");
	/**
	 * One pool of 100 threads shared by every instance; getImageFace(ProfileDto, ...) runs each
	 * PiggFaceFetch here, and each fetch holds its thread blocked until its network callbacks
	 * finish.
	 */
	private static ExecutorService exec = Executors.newFixedThreadPool(100);
	
	/**
	 * Indexed by the FACE_* constants, e.g. FACE_GLAD (2) gives "glad";
	 * getImageFace(Listener<String>) reads indices 0, 2 and 3 from it.
	 */
	private static final String[] FACES = {"default","angry","glad","sad","surprized","think"};
	
	public static final String AMEGOLD_MASTER_ID = bundle.getString("AMEGOLD_MASTER_ID");
	private static final long ACHIV_ID_FIRST_LOGIN = Long.valueOf(bundle.getString("ACHIV_ID_FIRST_LOGIN"));
	private static final long ACHIV_ID_FREE_ITEM_SET_1 = Long.valueOf(bundle.getString("ACHIV_ID_FREE_ITEM_SET_1"));
	
	/**
	 * Holds the leaderboard IDs and the type, ranking and period codes passed to the leaderboard
	 * calls.
	 */
	public static class Const {
		
		/**
		 * The TYPE_* values are indices into LEADERBOARD_ID, so any type outside 0..2 throws
		 * ArrayIndexOutOfBoundsException in every method that looks up a leaderboard.
		 */
		public static final int TYPE_MAX_COIN = 0;
		public static final int TYPE_CURRENT_COIN = 1;
		public static final int TYPE_TODAY_DELTA = 2;
		
		/**
		 * リーダボードID(コインプラ内で確立している)
		 */
		public static final long[] LEADERBOARD_ID = new long[] {
			Long.valueOf(bundle.getString("LEADERBOARD_ID_MAX_COIN")),
			Long.valueOf(bundle.getString("LEADERBOARD_ID_CURRENT_COIN")),
			Long.valueOf(bundle.getString("LEADERBOARD_ID_TODAY_DELTA"))
		};  
		
		/**
		 * Private constructor: the class only carries constants.
		 */
		private Const() {}
		
		/**
		 * 累計コインランキング
		 */
		public static final int RANKING_COIN_TOTAL = 0;
		
		/**
		 * 本日のコインランキング
		 */
		public static final int RANKING_COIN_TODAY = 1;
		
		/**
		 * 本日の獲得コインランキング
		 */
		public static final int RANKING_DELTA_TODAY = 2;
		
		/**
		 * 期間の指定(総合)
		 */
		public static final int PERIOD_TOTAL = 1;

		/**
		 * 期間の指定(日間)
		 */
		public static final int PERIOD_DAILY = 2;

		/**
		 * 期間の指定(月間)
		 */
		public static final int PERIOD_MONTHLY = 3;
		
	}
	
	/**
	 * Carries a numeric error code plus the optional cause; the no-argument and Throwable
	 * constructors leave the code at 0, which is UNKNOWN_ERROR until parseError or a caller sets
	 * it.
	 */
	public static class SPError {
		
		/** オフライン時のエラー */
		public static final int OFFLINE = 1;

		/** サーバサイドエラー */
		public static final int SERVER_ERROR = 2;

		/** クライアントサイドエラー */
		public static final int BAD_REQUEST = 3;

		/** ユーザによる認証キャンセル */
		public static final int AUTH_CANCEL = 4;

		/** 通信エラー */
		public static final int SERVER_CALL_ERROR = 5;

		/** 未知のエラー */
		public static final int UNKNOWN_ERROR = 0;
		
		/** 未認証エラー */
		public static final int UNAUTHORIZED = 6;
		
		/** 引数でのラキューエストでピグが見つからない */
		public static final int NOT_FOUND = 7;
		
		/** コイン不足*/
		public static final int NOT_ENOUGH_POINT = 100;
		
		private int code;
		private Throwable e;
		
		public SPError() {}
		
		public SPError(int code) {
			this.code = code;
		}
		
		public SPError(Throwable e) {
			this.e = e;
		}
		
		/**
		 * Protected, but the enclosing class can still call it, which is how parseError assigns
		 * the code after wrapping the cause.
		 */
		protected void setCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
		
		public Throwable getError() {
			return e;
		}
	}
	
	/**
	 * Generic success/failure callback used by most request methods; failures always arrive as
	 * SPError rather than a raw Throwable.
	 */
	public static interface Listener<T> {
		
		public void onSuccess(T entity);
		
		public void onError(SPError error);
	}
	
	public static interface LoginListener {
		
		public void onLoginSuccess(UserStatus status);
		
		public void onLoginError(SPError error);
		
	}
	
	public static interface CoinListener {
		public void onGetCoinError(Throwable error);
		public void onGetCoinSuccess(int currentCoin);
	}
	
	public static interface MoneyListener {
		
		public void onGetMoneyError(Throwable error);
		/**
		 * In getMoney the second int is the chosen coin count and the third is the gold point
		 * total, whatever the parameter names suggest.
		 */
		public void onGetMoneySuccess(String accountName, int localCoin, int serverCoin);
	}
	
	/**
	 * postNow reports the login result through the inherited methods first, then the outcome of
	 * the post itself.
	 */
	public static interface PostNowListener extends LoginListener {
		
		public void onPostNowSuccess(String msg);
		
		public void onPostNowError(Throwable error);
	}
	
	public static interface ScorePostListener {
		
		public void onScorePosted();
		
	}
	
	
	public static interface UserStatusListener {
		
		public void onUserStatus(UserStatus status);
		
		public void onError(Throwable error);
		
	}
	
	public static interface PiggFaceListener {
		public void onReceivedPiggFace(PiggFace piggFace);
	}
	
	/**
	 * Value holder for one avatar image; the bitmap sits behind a SoftReference so the garbage
	 * collector may clear it under memory pressure, after which getBitmap returns null.
	 */
	public static class PiggFace {
		
		public static final int MALE = 1;
		public static final int FEMALE = 2;
		public static final int UNKNOWN = -1;

		private String melvozaId;
		private String action;
		private String direction;
		private SoftReference<Bitmap> bitmap = null;
		/**
		 * Starts at -1, the same value as UNKNOWN, until a gender from the pigg user lookup is
		 * stored.
		 */
		private int gender = -1;
		private String uri;
		
		public String getMelvozaId() {
			return melvozaId;
		}
		
		public void setMelvozaId(String melvozaId) {
			this.melvozaId = melvozaId;
		}
		
		public String getAction() {
			return action;
		}
		
		public void setAction(String action) {
			this.action = action;
		}
		
		public String getDirection() {
			return direction;
		}
		
		public void setDirection(String direction) {
			this.direction = direction;
		}
		
		/**
		 * Returns null when no bitmap was ever set, when no uri is set even though a bitmap was,
		 * or when the soft reference has been cleared; setUri must therefore be called for the
		 * bitmap to be readable.
		 */
		public Bitmap getBitmap() {
			if (bitmap == null || uri == null) {
				return null;
			}
			return bitmap.get();
		}
		
		/**
		 * A null argument is wrapped too, so getBitmap then yields null.
		 */
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = new SoftReference<Bitmap>(bitmap);
		}

		public int getGender() {
			return gender;
		}

		public void setGender(int gender) {
			this.gender = gender;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}
	}

	/**
	 * Shared by every platform client this instance creates; the logged-in user ID and the login
	 * call both go through it.
	 */
	private MelvozaOAuthManager oauthMgr;
	private Activity activity;
	private MelvozaPlatformSpPointClient spPointClient;
	private MelvozaPlatformGoldClient goldClient;
	private PatriotClient patriot;
	/**
	 * Replaced each time a ranking call asks for pigg data, so cancel only reaches the most
	 * recently started manager.
	 */
	private PiggRequestManager piggMgr = null;
	/**
	 * Set by cancel and cleared by reset; only checked at the start of getLoginUserRank and
	 * getRanking, so requests already in flight continue.
	 */
	private boolean cancelflg = false;
	
	/**
	 * Next ID handed out by generateRequestId; starts at 0.
	 */
	private int requestId;
	
	/**
	 * Maps a request group ID to its result slots; requestAllRanking fills it and
	 * onReceivedRankingResult removes the entry once every slot has finished.
	 */
	private Map<Integer, RankingResult[]> resultMap = new HashMap<Integer, RankingResult[]>();
	
	public interface OnLoginListener{
		public void onLogin(boolean isFirst);
	}
	/**
	 * Notified at the end of a successful login with whether it was the first login; at most one
	 * listener, set through setOnLoginListener.
	 */
	private OnLoginListener mOnLoginListener;
	
	/**
	 * インスタンスを生成します
	 * 
	 * @param activity
	 */
	public CoinPlazaClient(Activity activity) {
		// All clients below share the one OAuth manager built from this activity, so they all act
		// for the same logged-in user.
		this.activity = activity;
		this.oauthMgr = new MelvozaOAuthManagerAndroidImpl(this.activity);
		this.spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
		this.goldClient = new MelvozaPlatformGoldClient(oauthMgr);
		this.patriot = new PatriotClient(oauthMgr);
	}
	
	/**
	 * ランキングリスナーをリストに追加します
	 * 
	 * @param listener　追加リスナー
	 */
	public void addRankingListener(RankingListener listener) {
		// Duplicates are allowed and each copy is called once per event; removeRankingListener
		// removes only the first matching entry.
		mRankingListenerList.add(listener);
	}
	
	/**
	 * ランキングリスナーをリストから削除します
	 * 
	 * @param listener　削除リスナー
	 */
	public void removeRankingListener(RankingListener listener) {
		mRankingListenerList.remove(listener);
	}
	
	/**
	 * ランキングリクエストしたリクエストすべてに対する取得レスポンスをコールバックします
	 * 
	 * @param requestId リクエストID
	 * @param resultList 取得したランキングの一覧
	 */
	private void callOnReceivedRankingResultAll(int requestId, List<RankingResult> resultList) {
		// The loop's update clause calls the listener after the body has fetched it, so each
		// registered listener receives the event once, in registration order.
		RankingListener listener;
		for (Iterator<RankingListener> it = mRankingListenerList.iterator(); it.hasNext(); listener.onReceivedRankingResultAll(requestId, resultList)) {
			listener = it.next();
		}
	}
	
	/**
	 * ランキング単体のリクエストに対するレスポンスをコールバックします
	 * 
	 * @param request ランキングリクエスト
	 * @param result 取得したランキング
	 */
	private void callOnReceivedRankingResult(RankingRequest request, RankingResult result) {
		RankingListener listener;
		for (Iterator<RankingListener> it = mRankingListenerList.iterator(); it.hasNext(); listener.onReceivedRankingResult(request, result)) {
			listener = it.next();
		}
	}

	private List<RankingListener> mRankingListenerList = new ArrayList<RankingListener>();
	
	/**
	 * ログイン中かどうかを返します
	 * 
	 * @return ログイン中はtrue、そうでなければfalse
	 */
	public boolean isLoggedIn() {
		// Reads the saved login flag through CommonUtil rather than asking the OAuth manager.
		return CommonUtil.isLoggedIn(this.activity);
	}

	/**
	 * コインを追加します
	 * 自端末のコインであれば直接増減し、ログイン時であればコインプラのコインを増減します
	 * @param delta 増減するコイン
	 * @param listener 増減後のコイン数
	 */
	public void addCoin(int delta, final Listener<Integer> listener) {
		// Logged out, the delta only changes the device coin count and the listener receives no
		// callback; logged in, delta 0 just reads the server total, a positive delta adds points
		// and a negative one draws its absolute value, and the listener gets the point total the
		// server returns.
		if (!isLoggedIn()) {
			//ログインしていなければ端末のコインに加算
			CoinUtils.addCoinDelta(this.activity, delta);
		} else {
			// A local client is built here, hiding the spPointClient field of the same name.
			MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
			if (delta == 0) {
				//追加減分なし（同期のためのコイン取得
				spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN,
						new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {

							@Override
							public void onSuccess(GetTotalActivityPointResult result) {
								int p = result.getPoint();
								if (listener != null) {
									listener.onSuccess(p);
								}
							}

							@Override
							public void onFailure(Throwable err) {
								if (listener != null) {
									listener.onError(parseError(err));
								}
							}
					
				});
			} else if (delta > 0) {
				//コイン加算
				spPointClient.addUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(delta),"コイン落とし コイン加算",
						new MelvozaOAuthRequestListener<AddUserActivityPointResult>() {

							@Override
							public void onSuccess(AddUserActivityPointResult result) {
								// Stores the account ID from the result as the last account name
								// before reporting the new total.
								CommonUtil.saveLastAccountName(activity, result.getMelvozaId());
								int p = result.getPoint();
								if (listener != null) {
									listener.onSuccess(p);
								}
							}

							@Override
							public void onFailure(Throwable err) {
								if (listener != null) {
									listener.onError(parseError(err));
								}
								
							}
					
				});
				
			} else {
				// For delta -5 the draw amount is "5"; Math.abs(Integer.MIN_VALUE) stays negative,
				// so that one input would be sent as "-2147483648".
				spPointClient.drawUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(Math.abs(delta)),
						"コイン落とし コイン減算",
						new MelvozaOAuthRequestListener<DrawUserActivityPointResult>() {

							@Override
							public void onSuccess(DrawUserActivityPointResult result) {
								CommonUtil.saveLastAccountName(activity, result.getMelvozaId());
								int p = result.getPoint();
								if (listener != null) {
									listener.onSuccess(p);
								}
							}

							@Override
							public void onFailure(Throwable err) {
								if (listener != null) {
									listener.onError(parseError(err));
								}
								
							}
					
				});
			}
		}
	}
	
	/**
	 * Returns "main_picture" only when both the PNG sheet and its layout text exist under the
	 * app's files directory; both are written together by getImageFace(Listener<String>) and
	 * makeDefaultUserImage.
	 */
	public String getImageFaceCache() {
		boolean flag = false;
		File png = new File("/data/data/" + activity.getPackageName() + "/files/main_picture.png");
		File txt = new File("/data/data/" + activity.getPackageName() + "/files/main_picture.txt");
		if (png.exists() && txt.exists()) {
			flag = true;
		}
		return flag ? "main_picture" : null;
	}
	
	/**
	 * Returns silently on a null profile or ID; otherwise queues a PiggFaceFetch on the shared
	 * pool, and a rejected submission is swallowed without calling the listener.
	 */
	public void getImageFace(ProfileDto profile, PiggFaceListener listener) {
		if (profile == null || profile.getMelvozaId() == null) {
			return;
		}
		try {
			exec.submit(new PiggFaceFetch(profile, listener));
		} catch (RejectedExecutionException e) {}
	}
	
	/**
	 * Needs a logged-in user; it looks up that user's pigg record for the gender, asks for a size
	 * "220" face URL with no direction, downloads it on a new thread and composes a 217x217 bitmap
	 * of background, face, body and accessory.
	 */
	public void getImageFace(final PiggAction action, final Listener<Bitmap> listener) {
		if (!CommonUtil.isLoggedIn(activity)) {
			if (listener != null) {
				listener.onError(parseError(new UnauthorizedUserException()));
			}
			return;
		}
		final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
		piggClient.getUser(getLoginUserMelvozaId(), new MelvozaOAuthRequestListener<GetUserResult>() {
			
			@Override
			public void onSuccess(GetUserResult user) {
				// PiggAction.DEFAULT is sent as a null action; any other action is sent by its
				// name.
				String _action = action.toString().equals(PiggAction.DEFAULT.toString()) ? null : action.toString();
				piggClient.getImageFace(getLoginUserMelvozaId(), "220", null, _action, new MelvozaOAuthRequestListener<String>() {
					
					@Override
					public void onSuccess(final String url) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// When the download yields no bytes the thread ends without
								// calling the listener.
								byte[] buf = HttpUtil.getBytes(url);
								if (buf == null) {
									return;
								}
								Bitmap src = BitmapFactory.decodeByteArray(buf, 0, buf.length);
								Bitmap dst = Bitmap.createBitmap(217, 217, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(dst);
								
								Bitmap body = null;
								Bitmap acce = null;
								Bitmap bg = null;
								Rect bodySrc = null;
								Rect acceSrc = null;
								Rect bgSrc = null;
								
								// Gender 1 selects the male overlays and 2 the female ones; any
								// other value leaves all three null, so only the face itself is
								// drawn.
								if (user.getGender() == 1) {
									body = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_body_male_0000);
									acce = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_acce_male_0000);
									bg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_bg_user_male);
								} else if (user.getGender() == 2) {
									body = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_body_female_0000);
									acce = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_acce_female_0000);
									bg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_bg_user_female);
								}
								Rect faceSrc = new Rect(0, 0, src.getWidth(), src.getHeight());
								Rect faceDst = new Rect(0, 0, 217, 217);
								// A negative offset enlarges the rectangle: (0,0,217,217) becomes
								// (-10,-10,227,227), so the face is drawn 10 pixels past every
								// canvas edge and cropped.
								Rect dst0 = scaleRect(faceDst, -10);
								
								// Source rectangles are only built when all three overlays
								// decoded, and the drawing below checks the same bitmaps before
								// using them.
								if (body != null && acce != null && bg != null) {
									bodySrc = new Rect(0, 0, body.getWidth(), body.getHeight());
									acceSrc = new Rect(0, 0, acce.getWidth(), acce.getHeight());
									bgSrc = new Rect(0, 0, bg.getWidth(), bg.getHeight());
								}
								
								Paint paint = new Paint();
								if (bg != null)
									canvas.drawBitmap(bg, bgSrc, faceDst, paint);
								canvas.drawBitmap(src, faceSrc, dst0, paint);
								if (body != null && acce != null) {
									canvas.drawBitmap(body, bodySrc, dst0, paint);
									canvas.drawBitmap(acce, acceSrc, dst0, paint);
								}
								// The listener runs on this worker thread, not the UI thread.
								if (listener != null)
									listener.onSuccess(dst);
							}
						}).start();
					}
					
					@Override
					public void onFailure(Throwable error) {
						if (listener != null) {
							listener.onError(parseError(error));
						}
					}
				});
			}
			
			@Override
			public void onFailure(Throwable error) {
				if (listener != null) {
					listener.onError(parseError(error));
				}
			}
		});
	}
	
	/**
	 * Needs a logged-in user; it gathers face URLs for three expressions, downloads them, composes
	 * a 512x512 sheet clipped to three circles, and writes it with a text layout file to
	 * app-private storage, reporting the base name "main_picture".
	 */
	public void getImageFace(final Listener<String> listener) {
		if (!CommonUtil.isLoggedIn(activity)) {
			if (listener != null) {
				listener.onError(parseError(new UnauthorizedUserException()));
			}
			return;
		}
		// Indices into FACES, giving the expressions "default", "glad" and "sad" in that order.
		final int[] types = {0,2,3};
		final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
		piggClient.getUser(getLoginUserMelvozaId(), new MelvozaOAuthRequestListener<GetUserResult>() {
			
			@Override
			public void onSuccess(GetUserResult user) {
				
				// Sized to the three URL requests issued at the bottom of this callback, which
				// fill the slots by index; onEnd runs once they have all reported.
				final ProgressObserver urlObserver = new ProgressObserver(types.length);
				urlObserver.setListener(new ProgressObserver.Listener() {
					
					@Override
					public void onEnd(boolean result) {
						if (result) {
							ResourceLoader loader = new ResourceLoader();
							ResourceLoader.RequestMap reqs = new ResourceLoader.RequestMap();
							for (int i=0; i < types.length; i++) {
								// Each resource is keyed by its slot index, so the decoded bitmaps
								// below land in srcs in the same order as types regardless of
								// download order.
								reqs.addRequest(i, (String)urlObserver.getResult(i).getEntity(), null);
							}
							
							loader.load(reqs, new ResourceLoader.Listener() {
								
								@Override
								public void onLoad(ResourceLoader.Result res) {
									// When the download batch is not successful nothing is
									// reported to the listener.
									if (res.isSuccess()) {
										Bitmap[] srcs = new Bitmap[res.size()];
										for (ResourceLoader.Resource r : res.getResources()) {
											byte[] buf = (byte[])r.data;
											Bitmap src = BitmapFactory.decodeByteArray(buf, 0, buf.length);
											int id = (int)r.id; 
											srcs[id] = src;
										}
										Bitmap dst = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(dst);
										
										Bitmap body = null;
										Bitmap acce = null;
										Bitmap bg = null;
										Rect bodySrc = null;
										Rect acceSrc = null;
										Rect bgSrc = null;
										Rect[] faceSrc = new Rect[srcs.length];
										Rect[] faceDst = new Rect[srcs.length];
										Rect[] faceDst0 = new Rect[srcs.length];
										if (user.getGender() == 1) {
											body = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_body_male_0000);
											acce = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_acce_male_0000);
											bg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_bg_user_male);
										} else if (user.getGender() == 2) {
											body = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_body_female_0000);
											acce = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_acce_female_0000);
											bg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_bg_user_female);
										}
										// Every cell starts as a 217x217 square at the origin, and
										// the face is drawn inset by 10 pixels, e.g.
										// (10,10,207,207).
										for (int i=0; i < srcs.length; i++) {
											faceSrc[i] = new Rect(0, 0, srcs[i].getWidth(), srcs[i].getHeight());
											faceDst[i] = new Rect(0, 0, 217, 217);
											faceDst0[i] = scaleRect(faceDst[i], 10);
										}
										// Cell 1 moves right and cell 2 moves down by the first
										// downloaded image's size; if that image is 220x220, cell
										// 1 becomes (220,0,437,217) and cell 2 becomes
										// (0,220,217,437).
										faceDst0[1].left += srcs[0].getWidth();
										faceDst0[1].right += srcs[0].getWidth();
										faceDst0[2].top += srcs[0].getHeight();
										faceDst0[2].bottom += srcs[0].getHeight();
										faceDst[1].left += srcs[0].getWidth();
										faceDst[1].right += srcs[0].getWidth();
										faceDst[2].top += srcs[0].getHeight();
										faceDst[2].bottom += srcs[0].getHeight();
										
										if (body != null && acce != null && bg != null) {
											bodySrc = new Rect(0, 0, body.getWidth(), body.getHeight());
											acceSrc = new Rect(0, 0, acce.getWidth(), acce.getHeight());
											bgSrc = new Rect(0, 0, bg.getWidth(), bg.getHeight());
										}
										// Three circles of radius 100; with 217-pixel cells their
										// centres fall at (108.5,108.5), (108.5,325.5) and
										// (325.5,108.5), and everything outside them stays
										// transparent after clipPath.
										Path path = new Path();
										path.addCircle((float)(faceDst[0].width() * 0.5), (float)(faceDst[0].height() * 0.5), 100.0f, Path.Direction.CCW);
										path.addCircle((float)(faceDst[1].width() * 0.5), (float)(faceDst[0].height() * 1.5), 100.0f, Path.Direction.CCW);
										path.addCircle((float)(faceDst[2].width() * 1.5), (float)(faceDst[0].height() * 0.5), 100.0f, Path.Direction.CCW);
										canvas.clipPath(path);
										
										Paint paint = new Paint();
										for (int i=0; i < srcs.length; i++ ) {
											if (bg != null)
												canvas.drawBitmap(bg, bgSrc, faceDst[i], paint);
											canvas.drawBitmap(srcs[i], faceSrc[i], faceDst0[i], paint);
											if (body != null && acce != null) {
												canvas.drawBitmap(body, bodySrc, faceDst0[i], paint);
												canvas.drawBitmap(acce, acceSrc, faceDst0[i], paint);
											}
										}
										
										try {
											// Both files are opened MODE_PRIVATE, which replaces
											// any earlier sheet and layout.
											OutputStream out = activity.openFileOutput("main_picture.png", Context.MODE_PRIVATE);
											OutputStream out0 = activity.openFileOutput("main_picture.txt", Context.MODE_PRIVATE);
											OutputStreamWriter writer = new OutputStreamWriter(out0);
											dst.compress(Bitmap.CompressFormat.PNG, 100, out);
											// One layout line per face: name, left, top, width,
											// height, then four zeros; with a 220-pixel first
											// image the glad line reads "glad, 220, 0, 217, 217,
											// 0, 0, 0, 0".
											String s = "default, "+ faceDst[0].left + ", " + faceDst[0].top + ", " + (faceDst[0].right - faceDst[0].left) + ", " + (faceDst[0].bottom - faceDst[0].top) + ", "
													  +"0, 0, 0, 0\n";
											s += "glad, "+ faceDst[1].left + ", " + faceDst[1].top + ", " + (faceDst[1].right - faceDst[1].left) + ", " + (faceDst[1].bottom - faceDst[1].top) + ", "
												   +"0, 0, 0, 0\n";
											s += "sad, "+ faceDst[2].left + ", " + faceDst[2].top + ", " + (faceDst[2].right - faceDst[2].left) + ", " + (faceDst[2].bottom - faceDst[2].top) + ", "
												   +"0, 0, 0, 0" + "\n";
											writer.write(s, 0, s.length());
											writer.flush();
											// Closing the writer also closes out0; the bitmaps are
											// recycled only after compress has written the PNG,
											// and must not be touched again.
											out.close();
											writer.close();
											dst.recycle();
											if (body != null)
												body.recycle();
											if (acce != null)
												acce.recycle();
											if (bg != null)
												bg.recycle();
											for (int i=0; i < srcs.length; i++ ) {
												srcs[i].recycle();
											}
											if (listener != null)
												listener.onSuccess("main_picture");
										} catch (IOException e) {
											// Failures opening or writing either file reach the
											// listener through parseError, and the recycling above
											// is skipped on this path.
											if (listener != null)
												listener.onError(parseError(e));
										}
									}
								}
							});
						} else {
							// Reached when the URL collection did not succeed; reported as
							// PiggNotFoundException, which parseError maps to NOT_FOUND.
							if (listener != null) {
								listener.onError(parseError(new PiggNotFoundException()));
							}
							
						}
					}
				
				});
				
				for (int i=0; i < types.length; i++) {
					final int id = i;
					// The default expression is requested with a null action, the others by name,
					// all with direction "FL" and size "220".
					String action = FACES[types[i]].equals(PiggAction.DEFAULT.toString()) ? null : FACES[types[i]];
					piggClient.getImageFace(getLoginUserMelvozaId(), "220", "FL", action, new MelvozaOAuthRequestListener<String>() {
						
						@Override
						public void onSuccess(String url) {
							urlObserver.setResult(id, true, url);
						}
						
						@Override
						public void onFailure(Throwable error) {
							urlObserver.setResult(id, false, null);
						}
						});
				}	
			}
			
			@Override
			public void onFailure(Throwable error) {
				if (listener != null) {
					listener.onError(parseError(error));
				}
			}
		});
	}
	
	/**
	 * A positive offset shrinks the rectangle on every side and a negative one grows it; offset 10
	 * turns (0,0,217,217) into (10,10,207,207).
	 */
	private Rect scaleRect(Rect src, int offset) {
		return new Rect(src.left + offset, src.top + offset, src.right - offset, src.bottom - offset); 
	}
	
	/**
	 * Writes the same two files as getImageFace(Listener<String>), using the placeholder drawable
	 * in all three cells with no inset or overlays; it runs entirely on the calling thread.
	 */
	public void makeDefaultUserImage(Listener<Void> listener) {
		
		
		// The same bitmap fills all three slots, so it is recycled once at the end.
		Bitmap noImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mypage_pigg_noimage);
		Bitmap[] srcs = {noImage, noImage, noImage};
		
		Bitmap dst = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		Rect[] faceSrc = new Rect[srcs.length];
		Rect[] faceDst = new Rect[srcs.length];
		for (int i=0; i < srcs.length; i++) {
			faceSrc[i] = new Rect(0, 0, srcs[i].getWidth(), srcs[i].getHeight());
			faceDst[i] = new Rect(0, 0, 217, 217);
		}
		// Offsets come from the placeholder's own size rather than from a downloaded face.
		faceDst[1].left += srcs[0].getWidth();
		faceDst[1].right += srcs[0].getWidth();
		faceDst[2].top += srcs[0].getHeight();
		faceDst[2].bottom += srcs[0].getHeight();

		Path path = new Path();
		path.addCircle((float)(faceDst[0].width() * 0.5), (float)(faceDst[0].height() * 0.5), 100.0f, Path.Direction.CCW);
		path.addCircle((float)(faceDst[1].width() * 0.5), (float)(faceDst[0].height() * 1.5), 100.0f, Path.Direction.CCW);
		path.addCircle((float)(faceDst[2].width() * 1.5), (float)(faceDst[0].height() * 0.5), 100.0f, Path.Direction.CCW);
		canvas.clipPath(path);
		
		Paint paint = new Paint();
		for (int i=0; i < srcs.length; i++ ) {
			canvas.drawBitmap(srcs[i], faceSrc[i], faceDst[i], paint);
		}
		
		try {
			OutputStream out = activity.openFileOutput("main_picture.png", Context.MODE_PRIVATE);
			OutputStream out0 = activity.openFileOutput("main_picture.txt", Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(out0);
			dst.compress(Bitmap.CompressFormat.PNG, 100, out);
			String s = "default, "+ faceDst[0].left + ", " + faceDst[0].top + ", " + (faceDst[0].right - faceDst[0].left) + ", " + (faceDst[0].bottom - faceDst[0].top) + ", "
					  +"0, 0, 0, 0\n";
			s += "glad, "+ faceDst[1].left + ", " + faceDst[1].top + ", " + (faceDst[1].right - faceDst[1].left) + ", " + (faceDst[1].bottom - faceDst[1].top) + ", "
				   +"0, 0, 0, 0\n";
			s += "sad, "+ faceDst[2].left + ", " + faceDst[2].top + ", " + (faceDst[2].right - faceDst[2].left) + ", " + (faceDst[2].bottom - faceDst[2].top) + ", "
				   +"0, 0, 0, 0" + "\n";
			writer.write(s, 0, s.length());
			writer.flush();
			out.close();
			writer.close();
			dst.recycle();
			noImage.recycle();
			if (listener != null)
				listener.onSuccess(null);
		} catch (IOException e) {
			if (listener != null)
				listener.onError(parseError(e));
		}
	}
	
	/**
	 * Shows the bitmap centred on black inside a cancelable dialog; AlertDialog.show has to be
	 * called on the UI thread.
	 */
	private void showUserImageFace(Bitmap faceBmp) {
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(faceBmp);
		LinearLayout layout = new LinearLayout(activity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(imageView);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * ログイン済みのユーザのユーザIDを回収します
	 * 
	 * @return ユーザID
	 */
	public String getLoginUserMelvozaId() {
		// The manager is set in the constructor, so the null branch only matters if that
		// assignment changes.
		if (oauthMgr != null) {
			return oauthMgr.getLoginUserMelvozaId();
		} else {
			return null;
		}
	}
	
	/**
	 * 指定ユーザのピグの顔画像を取得します
	 * 
	 * @param melvozaId
	 * @param direction
	 * @param listener
	 */
	public void getPiggFace(String melvozaId, final GetUserResult info, PiggAction piggAction, String direction, final Listener<PiggFace> listener) {
		// The request always uses size "220" and direction "FL"; the direction argument is only
		// recorded in the returned PiggFace, and info must be non-null because its gender is
		// copied.
		if (listener == null) {
			return;
		}
		// DEFAULT becomes a null action; other actions are sent by name.
		final String action = ((piggAction == PiggAction.DEFAULT) ? null : piggAction.toString());
		final String dirct = direction;
		final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
		piggClient.getImageFace(melvozaId, "220", "FL", action, new MelvozaOAuthRequestListener<String>() {
			
			@Override
			public void onFailure(Throwable error) {
				listener.onError(parseError(error));
			}
			
			@Override
			public void onSuccess(final String uri) {
				// Download and decoding run on a new thread, and the listener is called on that
				// thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						byte[] buffer = HttpUtil.getBytes(uri);
						if (buffer == null) {
							listener.onError(parseError(new IOException("no image: " + uri)));
							return;
						}
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// inSampleSize 2 halves each dimension, so a 220x220 image decodes to
						// 110x110, and ARGB_4444 halves the bytes per pixel compared with
						// ARGB_8888.
						options.inSampleSize = 2;
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
						PiggFace data = new PiggFace();
						// The uri is set before the bitmap so that getBitmap will return it.
						data.setUri(uri);
						data.setBitmap(bitmap);
						data.setAction(action);
						data.setDirection(dirct);
						data.setGender(info.getGender());

						listener.onSuccess(data);
						
					}
				}).start();
			}
		});
	}
	
	/**
	 * ログイン済みユーザのピグの情報を取得します
	 * 
	 * @param listener
	 */
	public void getLoginUserPiggProfile(final Listener<GetUserResult> listener) {
		// When no user ID is known, no request is made and the listener gets no callback.
		if (listener == null) {
			return;
		}
		String accountId = oauthMgr.getLoginUserMelvozaId();
		if (accountId != null) {
			final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
			piggClient.getUser(accountId, new MelvozaOAuthRequestListener<GetUserResult>() {

				@Override
				public void onSuccess(GetUserResult result) {
					listener.onSuccess(result);
					
				}
				
				@Override
				public void onFailure(Throwable error) {
					listener.onError(parseError(error));
				}
			});
		}
	}
	
	/**
	 * ログイン済みのユーザがピグを所持しているかチェックします
	 * 
	 * @param listener 
	 */
	public void hasPigg(final Listener<Boolean> listener) {
		// Looks up the logged-in user's pigg record; failures reach the listener through
		// parseError, and nothing is sent without a logged-in user ID.
		if (listener == null) {
			return;
		}
		String accountId = oauthMgr.getLoginUserMelvozaId();
		if (accountId != null) {
			final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
			piggClient.getUser(accountId, new MelvozaOAuthRequestListener<GetUserResult>() {

				@Override
				public void onSuccess(GetUserResult result) {
				}
				
				@Override
				public void onFailure(Throwable error) {
					listener.onError(parseError(error));
				}
			});
		}
	}
	
	/**
	 * ログイン済みのユーザのプロファイルを取得します
	 * 
	 * @param listener
	 */
	public void getLoginUserProfile(final Listener<ProfileDto> listener) {
		// Unlike the two pigg lookups above, a logged-out state is reported as UNAUTHORIZED
		// instead of being ignored.
		if (listener == null) {
			return;
		}
		if (!CommonUtil.isLoggedIn(this.activity)) {
			listener.onError(parseError(new UnauthorizedUserException()));
		} else {
			MelvozaPlatformUserClient client = new MelvozaPlatformUserClient(oauthMgr);
			client.getLoginUserProfile(new MelvozaOAuthRequestListener<ProfileDto>() {

				@Override
				public void onSuccess(ProfileDto result) {
					listener.onSuccess(result);
				}

				@Override
				public void onFailure(Throwable err) {
					listener.onError(parseError(err));
				}
			});
		}
	}
	
	/**
	 * ログインユーザのランキング情報を取得します
	 * ピグはない
	 * @param type ランキングのタイプ
	 * @param period 期間（総合・日・月
	 * @param isAmongFriends 友達内のランキングか否か
	 * @param listener
	 */
	public void getLoginUserRank(int type, int period, boolean isAmongFriends, final Listener<RankData> listener) {
		// Same lookup without attaching pigg data.
		getLoginUserRank(type, period, isAmongFriends, false, listener);
	}
	
	public void reset() {
		cancelflg = false;
	}
	
	/**
	 * Also tells the current PiggRequestManager to stop fetching image URLs; it then returns the
	 * entries it has without face data.
	 */
	public void cancel() {
		cancelflg = true;
		if (piggMgr != null) piggMgr.cancel();
	}
	
	/**
	 * A null request becomes a NullPointerException wrapped by parseError, which matches no known
	 * type and so carries UNKNOWN_ERROR.
	 */
	public void getLoginUserRank(RankingRequest request, final Listener<RankData> listener) {
		if (listener == null || cancelflg) {
			return;
		}
		if (request == null) {
			listener.onError(parseError(new NullPointerException()));
			return;
		}
		getLoginUserRank(request.getType(), request.getPeriod(), request.isAmongFriend(), request.isNeededPigg(), listener);
	}
	
	/**
	 * ログインユーザのランキング情報を取得します
	 * @param type ランキングのタイプ
	 * @param period 期間（総合・日・月
	 * @param isAmongFriends 友達内のランキングか否か
	 * @param isPiggNeeded ピグがいるか否か
	 * @param listener
	 */
	public void getLoginUserRank(int type, int period, boolean isAmongFriends, boolean isPiggNeeded, final Listener<RankData> listener) {
		// Chains three steps: the user's rank on the chosen leaderboard, then the logged-in
		// profile, then optionally the avatar through a new PiggRequestManager; the cancel flag is
		// only checked before the first step.
		if (listener == null || cancelflg) {
			return;
		}
		final boolean isNeededPigg = isPiggNeeded;
		final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
		gameClient.getLoginUserRank(Const.LEADERBOARD_ID[type], period, isAmongFriends, new MelvozaOAuthRequestListener<LoginUserRankDto>() {
			
			@Override
			public void onFailure(Throwable error) {
				listener.onError(parseError(error));
			}
			
			@Override
			public void onSuccess(final LoginUserRankDto loginUserRankDto) {
				final MelvozaPlatformUserClient client = new MelvozaPlatformUserClient(oauthMgr);
				client.getLoginUserProfile(new MelvozaOAuthRequestListener<ProfileDto>() {
					
					@Override
					public void onSuccess(ProfileDto profileDto) {
						RankData rankData = new RankData(loginUserRankDto);
						rankData.setProfile(profileDto);
						if (isNeededPigg) {
							// Overwrites piggMgr, so a later cancel reaches only this manager.
							piggMgr = new PiggRequestManager();
							piggMgr.start(rankData, listener);
						} else {
							if (listener != null) listener.onSuccess(rankData);
						}
					}
					
					@Override
					public void onFailure(Throwable error) {
						if (listener != null) listener.onError(parseError(error));
					}
				});
			}
		});
	}
	
	/**
	 * アメバIDのプロファイルを複数同時にとってくる
	 * @param melvozaIds
	 * @param listener
	 */
	public void getProfileList(List<String> melvozaIds, final Listener<List<ProfileDto>> listener) {
		// Passes the ID list straight to the platform and forwards the profiles it returns.
		if (listener == null) {
			return;
		}
		MelvozaPlatformUserClient client = new MelvozaPlatformUserClient(oauthMgr);
		client.getProfiles(melvozaIds, new MelvozaOAuthRequestListener<List<ProfileDto>>() {

			@Override
			public void onSuccess(List<ProfileDto> result) {
				listener.onSuccess(result);
				
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onError(parseError(error));
			}
		});
	}
	
	/**
	 * 現在コインの総合ランキングと日間ランキングを取得します
	 */
	public void requestAllRanking() {
		// Both requests share one group ID, so their results are gathered together and
		// RankingListeners receive onReceivedRankingResultAll once both have finished.
		final int id = generateRequestId();
		RankingRequest request0 = new RankingRequest(id, "総合ランキング", CoinPlazaClient.Const.TYPE_CURRENT_COIN, CoinPlazaClient.Const.PERIOD_TOTAL, 0, false);
		// RANKING_COIN_TODAY has the same value as TYPE_CURRENT_COIN (1), so this request reads
		// the current-coin leaderboard with the daily period; its name is the current date
		// followed by a fixed suffix.
		RankingRequest request1 = new RankingRequest(id, DateUtils.getCurrentDate(false) + "ランキング", CoinPlazaClient.Const.RANKING_COIN_TODAY, CoinPlazaClient.Const.PERIOD_DAILY, 0, false);
		final RankingRequest[] requests = {request0, request1};
		final RankingResult[] results = new RankingResult[requests.length];
		this.resultMap.put(id, results);
		for (int i=0; i < requests.length; i++) {
			final RankingRequest req = requests[i];
			final RankingResult result = new RankingResult(req.getId(), req.getName());
			results[i] = result;
			this.getRanking(req, new Listener<RankListData>() {
				@Override
				public void onSuccess(RankListData data) {
					LogUtil.i("Common", "fetched: " + data.getName());
					result.setData(data);
					CoinPlazaClient.this.onReceivedRankingResult(result);
				}
				@Override
				public void onError(SPError error) {
					result.setError(error);
					CoinPlazaClient.this.onReceivedRankingResult(result);
				}

			});
		}
	}
	
	/**
	 * 取得した結果のランキング情報をコールバック通知します
	 * 
	 * @param result 取得したランキング情報
	 */
	private void onReceivedRankingResult(RankingResult result) {
		// Returns early until every slot in the group reports finished; the last arrival sends the
		// whole list in request order and removes the group, and later calls for a removed group
		// are ignored.
		RankingResult[] results = this.resultMap.get(result.getId());
		if (results != null) {
			int i = 0;
			RankingResult r;
			for (i=0; i < results.length; i++) {
				r = results[i];
				if (!r.isFinished()) return;
			}
			List<RankingResult> list = new ArrayList<RankingResult>();
			for (i=0; i< results.length; i++) {
				list.add(results[i]);
			}
			this.callOnReceivedRankingResultAll(result.getId(), list);
			resultMap.remove(result.getId());
		}
	}
	
	/**
	 * Runs a blocking HTTP GET on the calling thread; on status 200 it buffers the whole body,
	 * writes it to the named private file and hands the bytes to the listener, while any other
	 * status becomes a BadResponseCodeException holding the code, so 404 maps to UNKNOWN_ERROR.
	 */
	public void storeResource(String src, String fileName, final Listener<byte[]> listener) {
        final HttpGet request = new HttpGet(src);
        HttpClient client = createHttpClient();
        try {
        	HttpResponse response = client.execute(request);
        	if (response.getStatusLine().getStatusCode() == 200) {
        		InputStream in = response.getEntity().getContent();
        		ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        		OutputStream out0 = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
        		byte[] bs = new byte[256];
        		int n = 0;
        		// read returns -1 at end of stream, which ends the loop; 256 bytes are copied per
        		// pass.
        		while ((n =in.read(bs)) >= 0) {
        			out.write(bs, 0, n);
        		}
        		bs = out.toByteArray();
        		out0.write(bs);
        		if (listener != null && bs != null)
        			listener.onSuccess(bs);
        		out.close();
        		out0.close();
        		in.close();
        	} else if (listener != null) {
        		listener.onError(parseError(new BadResponseCodeException(String.valueOf(response.getStatusLine().getStatusCode()))));
        	}
        } catch (ClientProtocolException e) {
    		e.printStackTrace();
    		if (listener != null) listener.onError(parseError(e));
        } catch (IOException e) {
        	e.printStackTrace();
        	if (listener != null) listener.onError(parseError(e));
        } finally {
        	// Runs on success and failure alike, releasing the connections of the client made for
        	// this call.
        	client.getConnectionManager().shutdown();
        }
    }
	
	/**
	 * A fresh client per call; storeResource shuts its connection manager down when done.
	 */
	private HttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        return client;
    }
	
	/**
	 * リーダボードにスコアを登録します
	 * 
	 * @param type リーダボードタイプ
	 * @param score スコア
	 */
	public void postScore(int type, long score) {
		// Only posts when logged in; the outcome is not reported anywhere.
		if (CommonUtil.isLoggedIn(this.activity)) {
			final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
			gameClient.postScore(score, Const.LEADERBOARD_ID[type], new MelvozaOAuthRequestListener<Boolean>() {

				@Override
				public void onSuccess(Boolean entity) {
				}
				
				@Override
				public void onFailure(Throwable error) {
				}
			});
		}
	}

	
	/**
	 * スコアが未登録であれば投稿し、登録済みであれば現在のスコアとの差分を増分として投稿する
	 * @param type
	 * @param period
	 * @param score
	 */
	public void postScoreIfNotExist(int type, int period, long score) {
		// Reads the user's existing score on the chosen leaderboard and period; with no score the
		// value is posted as an absolute score, otherwise only the difference is posted, e.g.
		// stored 120 and new 150 posts +30, and equal scores post nothing.
		final long id = Const.LEADERBOARD_ID[type];
		final long _score = score;
		final int _type = type;
		final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
		gameClient.getLoginUserRank(id, period, false, new MelvozaOAuthRequestListener<LoginUserRankDto>() {
			
			@Override
			public void onSuccess(LoginUserRankDto result) {
				if (!result.getIsScoreExist()) {
					gameClient.postScore(_score, id, new MelvozaOAuthRequestListener<Boolean>() {

						@Override
						public void onSuccess(Boolean entity) {
						}

						@Override
						public void onFailure(Throwable error) {
						}
					});
				} else {
					Long score = result.getScore();
					if (score == null) {
						return;
					}
					long scoreTmp = _score - score.longValue();
					if (scoreTmp == 0) {
						return;
					} else {
						// Posts through postScoreIncremental with no listener, so the result is
						// discarded; lookup and post failures are ignored too.
						CoinPlazaClient.this.postScoreIncremental(_type, scoreTmp);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable err) {
			}
		});
	}
	
	/**
	 * 増減分のスコアをスコア送信します
	 * 
	 * @param type リーダボードタイプ
	 * @param delta 増減分
	 */
	public void postScoreIncremental(int type, long delta) {
		this.postScoreIncremental(type, delta, null);
	}
	
	/**
	 * A zero delta posts nothing and instead reports the current total-period score; a non-zero
	 * delta is posted and the listener receives the Long the server returns.
	 */
	public void postScoreIncremental(int type, long delta, final Listener<Long> listener) {
		final MelvozaSPGameClientWithAuthority client = new MelvozaSPGameClientWithAuthority(oauthMgr);
		if (delta == 0) {
			client.getLoginUserRank(Const.LEADERBOARD_ID[type], Const.PERIOD_TOTAL, false, new MelvozaOAuthRequestListener<LoginUserRankDto>() {

				@Override
				public void onSuccess(LoginUserRankDto rank) {
					if (listener != null) {
						listener.onSuccess(rank.getScore());
					}
				}

				@Override
				public void onFailure(Throwable err) {
					if (listener != null) {
						listener.onError(parseError(err));
					}
				}
		
			});
		} else {
			client.postScoreIncremental(delta, Const.LEADERBOARD_ID[type], new MelvozaOAuthRequestListener<Long>() {

				@Override
				public void onSuccess(Long entity) {
					if (listener != null) {
						listener.onSuccess(entity);
					}
				}

				@Override
				public void onFailure(Throwable err) {
					if (listener != null) {
						listener.onError(parseError(err)); 
					}
				}
		
			});
		}
	}
	
	/**
	 * 増減分を本日の獲得コインとして投稿します
	 */
	public void postTodayDeltaCoin(int delta) {
		// A new single-thread executor per call; shutdown after submit lets the queued task run
		// and then ends the thread, and the task itself only starts the asynchronous post.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		TodayScoreTask task = new TodayScoreTask(delta);
		exec.submit(task);
		exec.shutdown();
	}
	
	/**
	 * ログインしてからつぶやきを投稿します
	 * 
	 * @param msg 登録するつぶやき
	 */
	public void postNow(final String msg, final PostNowListener listener) {
		// Runs the full login flow first, including saving the login status, and only posts the
		// message after a successful login; post failures reach the listener as the raw Throwable.
		login(new LoginListener() {
			
			@Override
			public void onLoginSuccess(UserStatus result) {
				if (listener != null) {
					listener.onLoginSuccess(result);
				}
				MelvozaPlatformNowClient client = new MelvozaPlatformNowClient(oauthMgr);
				client.postNow(msg, null, APP_ID, new MelvozaOAuthRequestListener<Void>() {
					
					@Override
					public void onSuccess(Void entity) {
						if (listener != null) {
							listener.onPostNowSuccess(msg);
						}
					}
					
					@Override
					public void onFailure(Throwable error) {
						if (listener != null) {
							listener.onPostNowError(error);
						}
					}
				});
			}
			
			@Override
			public void onLoginError(SPError error) {
				if (listener != null) {
					listener.onLoginError(error);
				}
				
			}
		});
	}
	
	/**
	 * アメゴールドの取得します
	 * 
	 * @param listener
	 */
	public void getAmegold(final Listener<Integer> listener) {
		// Forwards the gold point total; failures are converted by parseError.
		if (listener == null) {
			return;
		}
		MelvozaPlatformGoldClient client = new MelvozaPlatformGoldClient(oauthMgr);
		client.getTotalPoint(new MelvozaOAuthRequestListener<GetTotalPointResult>() {
			
			@Override
			public void onSuccess(GetTotalPointResult result) {
				listener.onSuccess(result.getPoint());
			}
			
			@Override
			public void onFailure(Throwable error) {
				listener.onError(parseError(error));
			}
		});
	}
	
	/**
	 * Reads the gold total first and stops with an error if that fails; then a logged-in user's
	 * coins come from CoinUtils.sync and a logged-out user's from choiceCoin, and the listener
	 * gets the account ID from the gold result, the coin count and the gold total.
	 */
	public void getMoney(boolean isLoggedIn, MoneyListener listener) {
		if (listener == null) {
			return;
		}
		final boolean _isLoggedIn = isLoggedIn;
		final MoneyListener _listener = listener;
		MelvozaPlatformGoldClient client = new MelvozaPlatformGoldClient(oauthMgr);
		client.getTotalPoint(new MelvozaOAuthRequestListener<GetTotalPointResult>() {
			
			@Override
			public void onSuccess(final GetTotalPointResult result0) {
				if (_isLoggedIn) {
					CoinUtils.sync(activity, new CoinUtils.CoinSyncListener() {
						
						@Override
						public void onSyncSuccess(String accountName, int serverCoin) {
							_listener.onGetMoneySuccess(result0.getMelvozaId(), serverCoin, result0.getPoint());
						}
						
						@Override
						public void onSyncError(Throwable error) {
							_listener.onGetMoneyError(error);
						}
					});
				} else {
					choiceCoin(new CoinListener() {
						
						@Override
						public void onGetCoinSuccess(int currentCoin) {
							_listener.onGetMoneySuccess(result0.getMelvozaId(), currentCoin, result0.getPoint());
						}
						
						@Override
						public void onGetCoinError(Throwable error) {
							_listener.onGetMoneyError(error);
						}
					});
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				_listener.onGetMoneyError(error);
			}
		});	
	}
	
	/**
	 * OAuthトークンの取得を行います
	 */
	public void obtainOAuthToken(final Listener<Void> listener) {
		// On success the login flag is saved, so isLoggedIn returns true afterwards.
		this.oauthMgr.login(new MelvozaOAuthRequestListener<Void>() {

			@Override
			public void onSuccess(Void entity) {
				CommonUtil.saveLoginFlag(activity, true);
				if (listener != null) {
					listener.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Throwable err) {
				if (listener != null) {
					listener.onError(parseError(err));
				}
			}
		});
	}
	
	/**
	 * Captures whether the user was logged out, then checks the first-login achievement: unlocked
	 * means a returning user, not unlocked means first login, in which case the achievement is
	 * unlocked before the status is saved and listeners are told.
	 */
	public void login(final LoginListener loginListener) {
		final boolean wasNoLogin = !isLoggedIn();
		final UserStatus status = new UserStatus(this.activity); 
		// createInstance must run before the getInstance call below, which otherwise throws
		// IllegalStateException.
		CookieSyncManager.createInstance(this.activity);
		final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
		gameClient.isLoginUserUnlocked(ACHIV_ID_FIRST_LOGIN, new MelvozaOAuthRequestListener<Boolean>() {
			
			@Override
			public void onSuccess(final Boolean isLoggedIn) {
				status.isOnline = true;
				// isFirstLogin is 0 for a returning user and 1 for a first login, which
				// saveLoginStatus uses to decide on registration.
				status.isFirstLogin = isLoggedIn ? 0 : 1;
				status.translatedFromNoLogin = wasNoLogin;
				CookieSyncManager.getInstance().sync();
				// This isLoggedIn() is the outer method reading the saved login flag, not the
				// Boolean parameter of the same name.
				boolean _isLoggedIn = isLoggedIn();
				getMoney(_isLoggedIn, new MoneyListener() {
					
					@Override
					public void onGetMoneySuccess(String accountName, int localCoin, int serverCoin) {
						// localCoin holds the chosen coin count and serverCoin the gold total, as
						// getMoney passes them.
						status.melvozaId = oauthMgr.getLoginUserMelvozaId();
						status.coin = localCoin;
						status.gold = serverCoin;
						if (isLoggedIn) {
							saveLoginStatus(status);
							if (loginListener != null)
								loginListener.onLoginSuccess(status);
							if(mOnLoginListener!=null){
								// Passes true when the achievement was not yet unlocked, i.e. on
								// the first login.
								mOnLoginListener.onLogin(!isLoggedIn);
							}
						} else {
							// First login: the achievement must be unlocked successfully before
							// the status is saved, otherwise the listener gets a login error.
							gameClient.unlock(ACHIV_ID_FIRST_LOGIN, new MelvozaOAuthRequestListener<Void>() {
								
								@Override
								public void onSuccess(Void entity) {
									saveLoginStatus(status);
									if (loginListener != null)
										loginListener.onLoginSuccess(status);
									if(mOnLoginListener!=null){
										mOnLoginListener.onLogin(!isLoggedIn);
									}
								}
								
								@Override
								public void onFailure(Throwable error) {
									if (loginListener != null)
										loginListener.onLoginError(parseError(error));
								}
							});
							
						}
					}
					
					@Override
					public void onGetMoneyError(Throwable error) {
						if (loginListener != null)
							loginListener.onLoginError(parseError(error));
					}
				});
			}
			
			@Override
			public void onFailure(Throwable error) {
				if (loginListener != null)
					loginListener.onLoginError(parseError(error));
			}
		});
	}
	
	/**
	 * Offline mode answers at once with a status built from local data; online mode goes through
	 * the network checks below.
	 */
	public void determineUserStatus(boolean online, UserStatusListener listener) {
		if (listener == null) {
			return;
		}
		if (online) {
			determineUserStatusOnline(listener);
		} else {
			UserStatus result = determineUserStatusOffline();
			listener.onUserStatus(result);
		}
	}
	
	/**
	 * A logged-in user is treated as a returning user and only money is fetched; otherwise the
	 * first-login achievement decides, as in login, but without cookie sync or the
	 * OnLoginListener; errors reach the listener as raw Throwables.
	 */
	public void determineUserStatusOnline(final UserStatusListener listener) {
		if (listener == null) {
			return;
		}
		final UserStatus status = new UserStatus(activity);
		status.isOnline = true;
		final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
		if (CommonUtil.isLoggedIn(activity)) { 
			status.isFirstLogin = 0;
			getMoney(true, new MoneyListener() {
				
				@Override
				public void onGetMoneySuccess(String accountName, int currentCoin, int currentAmegold) {
					status.melvozaId = oauthMgr.getLoginUserMelvozaId();
					status.coin = currentCoin;
					status.gold = currentAmegold;
					saveLoginStatus(status);
					if (listener != null) {
						listener.onUserStatus(status);
					}
				}
				
				@Override
				public void onGetMoneyError(Throwable error) {
					listener.onError(error);
				}
			});
		} else {
			gameClient.isLoginUserUnlocked(ACHIV_ID_FIRST_LOGIN, new MelvozaOAuthRequestListener<Boolean>() {
				
				@Override
				public void onSuccess(final Boolean isLoggedIn) {
					status.isFirstLogin = isLoggedIn ? 0 : 1;
					boolean _isLoggedIn = isLoggedIn();
					getMoney(_isLoggedIn, new MoneyListener() {
						
						@Override
						public void onGetMoneySuccess(String accountName, int localCoin, int serverCoin) {
							status.melvozaId = oauthMgr.getLoginUserMelvozaId();
							status.coin = localCoin;
							status.gold = serverCoin;
							if (isLoggedIn) {
								saveLoginStatus(status);
								if (listener != null)
									listener.onUserStatus(status);
							} else {
								gameClient.unlock(ACHIV_ID_FIRST_LOGIN, new MelvozaOAuthRequestListener<Void>() {
									
									@Override
									public void onSuccess(Void entity) {
										saveLoginStatus(status);
										if (listener != null)
											listener.onUserStatus(status);
									}
									
									@Override
									public void onFailure(Throwable error) {
										listener.onError(error);
									}
								});
								
							}
						}
						
						@Override
						public void onGetMoneyError(Throwable error) {
							listener.onError(error);
						}
					});
				}
				
				@Override
				public void onFailure(Throwable error) {
					listener.onError(error);
				}
			});
		}
	}
	
	/**
	 * Only isOnline is set here; every other field keeps what the UserStatus constructor loads.
	 */
	public UserStatus determineUserStatusOffline() {
		UserStatus status = new UserStatus(this.activity);
		status.isOnline = false;
		return status;
	}
	
	/**
	 * コインプラザのコイン値を取得します
	 * サーバと端末のコイン値の多い方を採用し、端末の方が多ければ差分をサーバに加算します
	 * 
	 * @param listener
	 */
	private void choiceCoin(CoinListener listener) {
		// Takes the larger of the server and device coin counts: when the server is equal or
		// higher its value (negative clamped to 0) is stored locally, and when the device is
		// higher the difference is added on the server, e.g. server 80 and device 100 adds "20"
		// and reports 100.
		if (listener == null) {
			return;
		}
		final CoinListener _listener = listener;
		final MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
		spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {

			@Override
			public void onSuccess(GetTotalActivityPointResult result) {
				// A non-200 status in a delivered result is treated as a failure with a plain
				// Exception.
				if (result.getStatusCode() != 200) {
					_listener.onGetCoinError(new Exception());
					return;
				}
				int serverCoin = result.getPoint();
				int localCoin = CoinUtils.getLatestCoins(activity);
				if (serverCoin >= localCoin) {
					int currentCoin = 0;
					if (serverCoin > 0) {
						currentCoin = serverCoin;
					} else {
						currentCoin = 0;
					}
					CoinUtils.saveLatestCoins(activity, currentCoin);
					_listener.onGetCoinSuccess(currentCoin);
				} else {
					int currentCoin = 0;
					if (localCoin > 0) {
						currentCoin = localCoin;
					} else {
						currentCoin = 0;
					}
					// The difference is positive here because localCoin exceeds serverCoin in this
					// branch.
					String delta = String.valueOf(Math.abs(localCoin - serverCoin));
					
					final int coin = currentCoin;
					spPointClient.addUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, delta, "コインプラザ 初回ログイン時コイン調整", new MelvozaOAuthRequestListener<AddUserActivityPointResult>() {

						@Override
						public void onSuccess(AddUserActivityPointResult entity) {
							if (entity.getStatusCode().intValue() != 200) {
								_listener.onGetCoinError(new Exception());
								return;
							}
							_listener.onGetCoinSuccess(coin);
							
						}

						@Override
						public void onFailure(Throwable err) {
							_listener.onGetCoinError(err);
						}
					});
				}
			}

			@Override
			public void onFailure(Throwable err) {
				_listener.onGetCoinError(err);
			}
		});
	}
	
	/**
	 * コインを消費します
	 * 
	 * @param coin 消費するコイン値
	 * @param listener
	 */
	public void useCoin(int coin, final Listener<Integer> listener) {
		// Uses the shared spPointClient field and does no login check; status 200 reports the
		// remaining points, 403 becomes NOT_ENOUGH_POINT (100), and any other status becomes an
		// SPError with code 0 and no cause.
		final String amount = String.valueOf(coin);
		spPointClient.drawUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, amount, "コイン落とし",
				new MelvozaOAuthRequestListener<DrawUserActivityPointResult>() {

					@Override
					public void onSuccess(DrawUserActivityPointResult result) {
						if (result.getStatusCode() == 200) {
							if (listener != null)
								listener.onSuccess(result.getPoint());
						} else if (result.getStatusCode() == 403) {
							if (listener != null)
								listener.onError(new SPError(SPError.NOT_ENOUGH_POINT));
						} else {
							if (listener != null)
								listener.onError(new SPError());
						}
					}

					@Override
					public void onFailure(Throwable err) {
						if (listener != null)
							listener.onError(parseError(err));
					}
				});
	}
	
	/**
	 * アメゴールドを消費します
	 * 
	 * @param amegold 消費するアメゴールド数
	 * @param productId 商品名
	 * @param listener
	 */
	public void useAmegold(int amegold, String productId, final Listener<Integer> listener) {
		// Draws gold for the given product against the master ID from the bundle and reports the
		// result's draw point value.
		final String amount = String.valueOf(amegold);
		goldClient.drawPoint(amount, productId, AMEGOLD_MASTER_ID, new MelvozaOAuthRequestListener<DrawPointResult>() {
			
			@Override
			public void onSuccess(DrawPointResult result) {
				if (listener != null)
					listener.onSuccess(result.getDrawPoint());
			}
			
			@Override
			public void onFailure(Throwable err) {
				if (listener != null)
					listener.onError(parseError(err));
			}
		});
	}
	
	/**
	 * Checks run in order and the first matching type wins; BadResponseCodeException is split by
	 * message text, so "500" gives SERVER_ERROR, "400" gives BAD_REQUEST and "404" gives
	 * UNKNOWN_ERROR, while a null argument matches nothing and gives UNKNOWN_ERROR with no cause.
	 */
	private SPError parseError(Throwable err) {
		SPError error = new SPError(err);
		if (err instanceof OfflineServerCallException) {
			error.setCode(SPError.OFFLINE);
		} else if (err instanceof AuthorizedCancelByUserException) {
			error.setCode(SPError.AUTH_CANCEL);
		} else if (err instanceof BadResponseCodeException) {
			if (err.getMessage().contains("400")) {
				error.setCode(SPError.BAD_REQUEST);
				return error;
			} else if (err.getMessage().contains("500")) {
				error.setCode(SPError.SERVER_ERROR);
				return error;
			}
			error.setCode(SPError.UNKNOWN_ERROR);
		} else if (err instanceof ServerCallException) {
			error.setCode(SPError.SERVER_CALL_ERROR);
		} else if (err instanceof UnauthorizedUserException) {
			error.setCode(SPError.UNAUTHORIZED);
		} else if (err instanceof PiggNotFoundException) {
			error.setCode(SPError.NOT_FOUND);
		} else {
			error.setCode(SPError.UNKNOWN_ERROR);
		}
		return error;
	}
	
	/**
	 * On a first login it registers with the patriot client and posts the whole coin count as
	 * today's delta; every login then logs in to patriot, saves the login flag and account name,
	 * and bumps the stored login count, e.g. from 4 to 5.
	 */
	private void saveLoginStatus(UserStatus status) {
		if (status.isFirstLogin == 1) {
			this.patriot.regist();
			this.postScoreIncremental(Const.TYPE_TODAY_DELTA, status.coin);
		}
		
		if (this.patriot != null) {
			this.patriot.login();
		}
		
		CommonUtil.saveLoginFlag(this.activity, true);
		CommonUtil.saveLastAccountName(this.activity, this.oauthMgr.getLoginUserMelvozaId());
		int count = CommonUtil.getLoginCount(activity);
		CommonUtil.saveLoginCount(activity, ++count);
	}
	
	/**
	 * 複数のランキングリクエストを投げます<br>
	 * リクエストごとに、完了するとランキングリスナーにコールバックされます
	 * @param requests ランキングリクエスト
	 */
	public void requestRanking(RankingRequest... requests) {
		// Each request fetches the user's own rank first and then the ranking list, and every
		// request reports on its own through callOnReceivedRankingResult; a failure at either step
		// is stored in the result before reporting.
		if (requests == null) return;
		final int id = generateRequestId();
		final RankingResult[] results = new RankingResult[requests.length]; //戻す上での結果
		this.resultMap.put(id, results);
		for (int i=0; i < requests.length; i++) {
			final RankingRequest req = requests[i];
			final RankingResult result = new RankingResult(req.getId(), req.getName()); //初期化だけ
			results[i] = result;
			getLoginUserRank(req, new Listener<RankData>() {
				
				@Override
				public void onSuccess(final RankData loginUserRank) {
					// The login-rank step also honours the request's pigg flag, so the user's own
					// entry may carry avatar data.
					result.setLoginUserRank(loginUserRank);
					getRanking(req, new Listener<RankListData>() {

						@Override
						public void onSuccess(RankListData data) {
							LogUtil.i("Common", "fetched: " + data.getName());
							result.setData(data);
							CoinPlazaClient.this.callOnReceivedRankingResult(req, result);
						}

						@Override
						public void onError(SPError error) {
							result.setError(error);
							CoinPlazaClient.this.callOnReceivedRankingResult(req, result);
						}
						
					});
					
				}
				
				@Override
				public void onError(SPError error) {
					result.setError(error);
					CoinPlazaClient.this.callOnReceivedRankingResult(req, result);
				}
			});
		}
	}
	
	/**
	 * インスタンス内で一意なリクエストIDを生成します
	 * @return ユニークID
	 */
	public synchronized int generateRequestId() {
		// Synchronized so concurrent callers get distinct values; post-increment returns 0 first,
		// and the counter wraps to negative after Integer.MAX_VALUE.
		return this.requestId++;
	}
	

	/**
	 * ランキング情報を取得します
	 * 
	 * @param name 登録するランキングの名称（任意！
	 * @param type ランキングのタイプ
	 * @param period 期間（総合・日・月
	 * @param isAmongFriend 友達内のランキングか否か
	 * @param offset 取得開始位置
	 * @param listener 
	 */
	public void getRanking(String name, int type, int period, boolean isAmongFriend, long offset, Listener<RankListData> listener) {
		// RankingRequest takes offset before isAmongFriend, the reverse of this method's order.
		getRanking(new RankingRequest(name, type, period, offset, isAmongFriend), listener);
	}

	/**
	 * A cancelled client reports UNKNOWN_ERROR with no cause, and a logged-out one UNAUTHORIZED;
	 * otherwise the search runs on a new thread, profiles for the returned IDs are fetched and
	 * matched, and avatar data is added when the request asks for it.
	 */
	public void getRanking(RankingRequest request, final Listener<RankListData> listener) {
		if (cancelflg) {
			if (listener != null) {
				listener.onError(parseError(null));
			}
			return;
		}
		if (!CommonUtil.isLoggedIn(this.activity)) {
			if (listener != null) {
				listener.onError(parseError(new UnauthorizedUserException()));
			}
		} else {
			final long id = Const.LEADERBOARD_ID[request.getType()];
			final List<RankData> list = new ArrayList<RankData>();
			final RankingRequest req = request;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
					gameClient.searchRanking(id, req.getPeriod(), req.isAmongFriend(), req.getLimit(), req.getOffset(), new MelvozaOAuthRequestListener<SearchRankingResult>() {
						
						@Override
						public void onSuccess(SearchRankingResult searchRankingResult) {
							for (RankingDto dto : searchRankingResult.getRankingList()) {
								RankData rank = new RankData(dto);
								list.add(rank);
							}
							List<String> ids = new ArrayList<String>();
							for (RankingDto dto : searchRankingResult.getRankingList()) {
								// A null ID is sent as "" so the ID list stays as long as the
								// ranking list.
								ids.add(dto.getMelvozaId() == null ? "" : dto.getMelvozaId());
							}
							
							MelvozaPlatformUserClient client = new MelvozaPlatformUserClient(oauthMgr);
							client.getProfiles(ids, new MelvozaOAuthRequestListener<List<ProfileDto>>() {
								
								@Override
								public void onSuccess(List<ProfileDto> result) {
									// Matching is by ID over every pair, so several rank entries
									// with the same ID all receive that profile.
									for (ProfileDto dto : result) {
										for (RankData data : list) {
											if (data.getMelvozaId().equals(dto.getMelvozaId())) {
												data.setProfile(dto);
											}
										}
									}
									RankListData rankListData = new RankListData(req.getName(), req.getType(), searchRankingResult.getTotalCount(), req.getOffset(), list);
									
									
									// Total count and offset come from the search result and the
									// request; the pigg manager reports the list once every entry
									// has its avatar attempt finished.
									if (req.isNeededPigg()) {
										piggMgr = new PiggRequestManager();
										piggMgr.start(rankListData, listener);
									} else if (listener != null) listener.onSuccess(rankListData);

								}
								
								@Override
								public void onFailure(Throwable err) {
									if (listener != null) listener.onError(parseError(err));
								}
							});
							
						}
						
						@Override
						public void onFailure(Throwable err) {
							if (listener != null) listener.onError(parseError(err));
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Reports true while the free-item achievement is still locked, meaning the free set is
	 * available; disableFreeItemSet unlocks it, after which this reports false.
	 */
	public void isEnabledFreeItemSet(final Listener<Boolean> listener)
	{
		if (listener == null) {
			return;
		}
		if (!CommonUtil.isLoggedIn(activity)) {
			listener.onError(parseError(new UnauthorizedUserException()));
			return;
		}
		final MelvozaSPGameClientWithAuthority client = new MelvozaSPGameClientWithAuthority(oauthMgr);
		client.isLoginUserUnlocked(ACHIV_ID_FREE_ITEM_SET_1, new MelvozaOAuthRequestListener<Boolean>() {
			
			@Override
			public void onSuccess(Boolean entity) {
				listener.onSuccess(!entity);
			}
			
			@Override
			public void onFailure(Throwable error) {
				listener.onError(parseError(error));
			}
		});
	}

	/**
	 * Only acts when logged in, and its outcome is not reported.
	 */
	public void disableFreeItemSet() {
		if (CommonUtil.isLoggedIn(this.activity)) {
			final MelvozaSPGameClientWithAuthority client = new MelvozaSPGameClientWithAuthority(oauthMgr);
			client.unlocks(new long[] { ACHIV_ID_FREE_ITEM_SET_1 }, new MelvozaOAuthRequestListener<Void>() {

				@Override
				public void onSuccess(Void entity) {
				}

				@Override
				public void onFailure(Throwable error) {
				}
			});
		}
	}
	
	/**
	 * 渡り鳥アクセスクラスを取得します
	 *
	 * @return patriotアクセスクラスのインスタンス
	 */
	public PatriotClient getPatriotClient() {
		return this.patriot;
	}
	
	/**
	 * toString gives the lowercase name, matching the FACES entries; callers send DEFAULT as a
	 * null action.
	 */
	public enum PiggAction {
		DEFAULT("default"),
		ANGRY("angry"),
		SAD("sad");
		
		private PiggAction(String name) { 
			this.name = name;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
		
		private String name;
	}
	
	/**
	 * Replaces any earlier listener; null stops the notification.
	 */
	public void setOnLoginListener(OnLoginListener listener){
		mOnLoginListener = listener;
	}
	
	public static interface OnAddedDeltaCoinListener {
		/**
		 * 本日の加算コインを投稿完了された時のリスナ
		 * 
		 * @param delta 加算したコイン
		 */
		public void OnAddedDeltaCoin(int delta);
	}
	
	/**
	 * 複数のランキングリクエストのinputに対するlisnterです
	 *
	 */
	public interface RankingListener {

		/**
		 * ランキングをリクエストした全てのリクエストIDついてをのランキングレスポンスをコールバックで返します
		 * 
		 * @param requestId ランキングリクエストのリクエストID
		 * @param resultList 全てのリクエストに対する取得結果
		 */
		public void onReceivedRankingResultAll(int requestId, List<RankingResult> resultList);
		
		/**
		 * ランキングリクエストに対するレスポンスのコールバックです
		 * 
		 * @param request リクエストしたランキング情報、パラメータアイテムです
		 * @param result リクエストに対する取得結果
		 */
		public void onReceivedRankingResult(RankingRequest request, RankingResult result);
	}
	
	/**
	 * Inner class so it can use the outer OAuth manager and parseError; it attaches avatar data
	 * either to one RankData or to every entry of a RankListData, and its own cancel flag only
	 * stops the image URL step.
	 */
	private class PiggRequestManager {
		
		/**
		 * Number of entries that have finished, success or not; changed only inside receive's
		 * synchronized block.
		 */
		private Integer size = 0;
		private RankListData rankListData;
		private Listener<RankListData> rankListDatalistener;
		private int maxSize = 0;
		private boolean cancelflg = false;
		
		/**
		 * A fresh PiggFace is attached before any request, so the listener always receives
		 * rankData through onSuccess, on failure and cancel as well; the face only gains uri,
		 * direction and gender when the URL arrives. rankData must already hold a profile.
		 */
		public void start(final RankData rankData, final Listener<RankData> listener) {
			cancelflg = false;
			// A null action requests the default face.
			final String action = null;
			final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
			final String id = rankData.getProfile().getMelvozaId();
			final PiggFace data = new PiggFace();
			rankData.setPiggFaceDefault(data);
			piggClient.getUser(id, new MelvozaOAuthRequestListener<GetUserResult>() {
				
				@Override
				public void onSuccess(final GetUserResult result) {
					if (cancelflg) {
						if (listener != null) listener.onSuccess(rankData);
					} else {
						piggClient.getImageFace(id, "220", "FL", action, new MelvozaOAuthRequestListener<String>() {
							
							@Override
							public void onSuccess(final String uri) {
								LogUtil.d("Common", "[LoginUserPigg] *************** CoinPlazaClient#getUser: onSuccess: id=" + rankData.getMelvozaId() + "gender=" + result.getGender());
								data.setUri(uri);
								data.setAction(action);
								data.setDirection("FL");
								data.setGender(result.getGender());
								if (listener != null) listener.onSuccess(rankData);
							}
							
							@Override
							public void onFailure(Throwable err) {
								if (listener != null) listener.onSuccess(rankData);
							}
						});
					}
				}
				
				@Override
				public void onFailure(Throwable err) {
					if (listener != null) listener.onSuccess(rankData);
				}
			});
		}
		
		/**
		 * Only affects user lookups that answer after this call; image URL requests already sent
		 * still complete.
		 */
		public void cancel() {
			this.cancelflg = true;
		}
		
		/**
		 * Null arguments fail at once, an empty list succeeds at once, and otherwise one user
		 * lookup is sent per entry; every path ends in receive, so the listener fires when the
		 * count reaches the list size.
		 */
		public void start(final RankListData rankListData, final Listener<RankListData> listener) {
			if (rankListData == null || listener == null) {
				if (listener != null) listener.onError(parseError(new NullPointerException()));
				return;
			}
			cancelflg = false;
			this.rankListDatalistener = listener;
			this.rankListData = rankListData;
			this.maxSize = rankListData.getList().size();
			if (maxSize == 0) {
				listener.onSuccess(rankListData);
				return;
			}
			List<RankData> list = rankListData.getList();
			final String action = null;
			final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
			for (final RankData rankData : list) {
				final String id = rankData.getMelvozaId();
				final PiggFace data = new PiggFace();
				piggClient.getUser(id, new MelvozaOAuthRequestListener<GetUserResult>() {
					
					@Override
					public void onSuccess(final GetUserResult result) {
						if (cancelflg) {
							receive(rankData, data);
						} else {
							piggClient.getImageFace(id, "220", "FL", action, new MelvozaOAuthRequestListener<String>() {
								
								@Override
								public void onSuccess(final String uri) {
									data.setUri(uri);
									data.setAction(action);
									data.setDirection("FL");
									data.setGender(result.getGender());
									receive(rankData, data);
								}
								
								@Override
								public void onFailure(Throwable err) {
									receive(rankData, data);
								}
							});
						}
					}
					
					@Override
					public void onFailure(Throwable err) {
						receive(rankData, data);
					}
				});
			}
		}
		
		/**
		 * Synchronized so concurrent responses cannot lose a count; with three entries the third
		 * call raises size to 3 and reports the whole list, on whichever thread delivered that
		 * response.
		 */
		private void receive(RankData rankData, PiggFace pigg) {
			synchronized (this) {
				rankData.setPiggFaceDefault(pigg);
				this.size++;
				if (this.size >= maxSize) {	
					if (this.rankListDatalistener != null) this.rankListDatalistener.onSuccess(this.rankListData);
				}
			}
		}
	}

	/**
	 * Turns the asynchronous rank lookup into a blocking call: call waits on the lock until either
	 * callback sets done and returns the result, or an empty LoginUserRankDto when the lookup
	 * failed.
	 */
	class LoginUserRankTask implements Callable<LoginUserRankDto> {
		
		private int type;
		private LoginUserRankDto dto = new LoginUserRankDto();
		private Object lock = new Object();
		private boolean done = false;
		private int period;
		
		public LoginUserRankTask(int type, int period) {
			this.type = type;
			this.period = period;
		}
		
		@Override
		public LoginUserRankDto call() {
			final MelvozaSPGameClientWithAuthority gameClient = new MelvozaSPGameClientWithAuthority(oauthMgr);
			gameClient.getLoginUserRank(Const.LEADERBOARD_ID[this.type], this.period, false, new MelvozaOAuthRequestListener<LoginUserRankDto>() {
				
				@Override
				public void onFailure(Throwable err) {
					synchronized (lock) {
						done = true;
						lock.notifyAll();
					}
				}
				
				@Override
				public void onSuccess(LoginUserRankDto entity) {
					// The assignment happens before this callback releases the lock, so the
					// waiting thread sees the new value once it wakes.
					dto = entity;
					synchronized (lock) {
						done = true;
						lock.notifyAll();
					}
				}
			});
			// The loop guards against spurious wake-ups; an interrupt ends the wait and returns
			// whatever dto holds.
			synchronized (this.lock) {
				try {
					while (!done) this.lock.wait();
				} catch (InterruptedException e) {
					Log.d(TAG, "" + e);
				}
			}
			return dto;
		}
	}
	
	/**
	 * Runs on the shared pool and blocks its thread until the lookups finish, then hands the
	 * PiggFace to the listener on that pool thread, holding only the ID if any step failed.
	 */
	private class PiggFaceFetch implements Callable<PiggFace> {
		
		private PiggFaceListener listener;
		private PiggFace data = null;
		private Object lock = new Object();
		private boolean done = false;
		private ProfileDto profile;
		
		public PiggFaceFetch(ProfileDto profile, PiggFaceListener listener) {
			this.profile = profile;
			this.listener = listener;
			// The ID is stored up front so even a failed fetch reports whose face it was.
			this.data = new PiggFace();
			this.data.setMelvozaId(profile.getMelvozaId());
		}
		
		@Override
		public PiggFace call() {
			final String action = null; 
			final MelvozaPlatformPiggClient piggClient = new MelvozaPlatformPiggClient(oauthMgr);
			piggClient.getUser(profile.getMelvozaId(), new MelvozaOAuthRequestListener<GetUserResult>() {
				
				@Override
				public void onSuccess(final GetUserResult result) {
					piggClient.getImageFace(profile.getMelvozaId(), "220", "FL", action, new MelvozaOAuthRequestListener<String>() {
						
						@Override
						public void onSuccess(final String uri) {
							// The download runs on its own thread while the pool thread waits on
							// the lock; a null download leaves the bitmap null but still records
							// the uri and gender.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									byte[] buffer = HttpUtil.getBytes(uri);
									final BitmapFactory.Options options = new BitmapFactory.Options();
									// Same half-size ARGB_4444 decoding as getPiggFace.
									options.inSampleSize = 2;
									options.inPreferredConfig = Bitmap.Config.ARGB_4444;
									Bitmap bitmap = buffer != null ? BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options) : null;
									data.setUri(uri);
									data.setBitmap(bitmap);
									data.setAction(action);
									data.setDirection("FL");
									data.setGender(result.getGender());

									buffer = null;
									
									synchronized (lock) {
										done = true;
										lock.notifyAll();
									}
								}
							}).start();
						}
						
						@Override
						public void onFailure(Throwable err) {
							synchronized (lock) {
								done = true;
								lock.notifyAll();
							}
						}
					});
				}
				
				@Override
				public void onFailure(Throwable err) {
					synchronized (lock) {
						done = true;
						lock.notifyAll();
					}
				}
			});
			
			synchronized (this.lock) {
				try {
					while (!done) this.lock.wait();
				} catch (InterruptedException e) {
					// An interrupted wait still reports the partly filled data.
					if (listener != null) listener.onReceivedPiggFace(data);
					return data;
				}
			}
			if (listener != null) listener.onReceivedPiggFace(data);
			return data;
		}	
	}

	/**
	 * Posts a delta to the today-delta leaderboard; run returns as soon as the request has been
	 * issued, without waiting for the result.
	 */
	private class TodayScoreTask implements Runnable {
		
		public TodayScoreTask(int delta) {
			this.delta = delta;
		}

		@Override
		public void run() {
			CoinPlazaClient.this.postScoreIncremental(Const.TYPE_TODAY_DELTA, this.delta);
		}
		
		private int delta;
	}
}
