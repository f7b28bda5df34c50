/*
 * Bridges the Android UI and the native game reached through JNILib. Requests from the game arrive
 * in onGameEvent and are posted to the UI handler. Replies go back through sendGameEvent, queued
 * on the GameView, which must be set with setGameView before anything is delivered; until then
 * each send is retried every second. The class also runs the exit, congratulation, post, follow
 * and purchase dialogs, the in-app browser, the ranking and Pigg windows, and the help view. These
 * share one KeyLock and the dialogState value that decide how touches and the back key are routed.
 * Coin totals are saved locally and, when logged in, pushed to the server by saveData and
 * saveDeltaCoins before any finish path ends the Activity.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.melvoza.amebasp.core.platform.pigg.GetUserResult;
import jp.co.cyberagent.coinplaza.coinpusher.data.CoinPusherItemManager;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.ConfirmExitDialog;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.ConfirmFollowDialog;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.ConfirmPostDialog;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.ConfirmSendDialog;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.CongratulationsDialog;
import jp.co.cyberagent.coinplaza.gl.Figure;
import jp.co.cyberagent.coinplaza.gl.ImageData;
import jp.co.cyberagent.coinplaza.gl.WFObjLoader;
import jp.co.cyberagent.coinplaza.mypage.RankingWindow;
import jp.co.cyberagent.common.AmeGoldManager;
import jp.co.cyberagent.common.CoinManager;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.GameEvent;
import jp.co.cyberagent.common.GameEventHandler;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.UserStatus;
import jp.co.cyberagent.common.WebBrowser;
import jp.co.cyberagent.common.amebasp.CoinPlazaClient;
import jp.co.cyberagent.common.amebasp.RankData;
import jp.co.cyberagent.common.amebasp.RankListData;
import jp.co.cyberagent.common.amebasp.RankingRequest;
import jp.co.cyberagent.common.amebasp.RankingResult;
import jp.co.cyberagent.common.data.ItemManager;
import jp.co.cyberagent.common.exception.PiggNotFoundException;
import jp.co.cyberagent.common.pigg.CreatePiggWindow;
import jp.co.cyberagent.common.shop.AmeGoldCheatItem;
import jp.co.cyberagent.common.shop.CheatItem;
import jp.co.cyberagent.common.shop.CoinCheatItem;
import jp.co.cyberagent.common.shop.ConfirmBuyDialog;
import jp.co.cyberagent.common.texture.Sprite;
import jp.co.cyberagent.common.texture.Texture;
import jp.co.cyberagent.common.twitter.TwitterManager;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.CenterAnimation;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.LogUtil;
import jp.co.cyberagent.common.util.RewardUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.SoundObject;
import jp.co.cyberagent.common.util.StringUtils;
import jp.co.cyberagent.common.util.TrackerUtil;

/**
 * Implements the ranking and login listener interfaces so CoinPlazaClient calls back into
 * onReceivedRankingResultAll and onLogin. GameEventHandler lets RankingWindow pass game events
 * back through setEventHandler(this).
 */
public class GameMain
	implements CommonConstants, CoinPlazaClient.RankingListener, 
			CoinPlazaClient.OnLoginListener, GameEventHandler {

	/** デバッグフラグ. */
	public static final boolean DEBUG = false;

	/** デバッグ用ログタグ. */
	public static final String TAG = "CoinPusher";

	/** フォロー対象のTwitterアカウント. */
	public static final String TWITTER_ACCOUNT = "CoinPlaza";


	/** ゲームView. */
	private GameView view;

	
	// ================================================================
	// Handle Message


	private static final int HANDLE_CLOSE_BUY_DIALOG = 99;

	/**
	 * Message codes read only by animHandler: each what value picks one CenterAnimation case
	 * there. HANDLE_CLOSE_BUY_DIALOG is handled by dialogHandler instead.
	 */
	private static final int HANDLE_ANIM_FAILURE_DIALOG = 1;
	private static final int HANDLE_ANIM_FINISH_POST = 2;
	private static final int HANDLE_ANIM_FINISH_POST_INSEN = 3;
	private static final int HANDLE_ANIM_FIRST_LOGIN_BONUS = 4;

	/**
	 * Values 5 and 6 equal the ViewFactory constants of the same names, but animHandler maps each
	 * case by name, so the numbers need not stay in step.
	 */
	private static final int HANDLE_ANIM_FINISH_BUY_ITEM_COIN = 5;
	private static final int HANDLE_ANIM_FINISH_BUY_ITEM_AMEGOLD = 6;
	
	/**
	 * Sent whenever NetworkUtil reports no connection, and when login or a gold purchase fails
	 * with code 1 or 5. The animation's end sends EVENT_END_PAUSE to the game.
	 */
	private static final int HANDLE_ANIM_FAILURE_NETWORK = 8;
	
	private static final int HANDLE_ANIM_FAILURE = 9;
	

	/**
	 * ダイアログの状態用定数.
	 */
	public static final int DIALOG_STATE_NONE =                1;
	/**
	 * Values pressBackKey switches on. Only EXIT_DIALOG, CONGRATULATIONS_TWEET, FINISH_TWEET and
	 * FOLLOW_DIALOG get special back-key handling; other states fall through and let the Activity
	 * handle back.
	 */
	public static final int DIALOG_STATE_EXIT_DIALOG =         2;
	public static final int DIALOG_STATE_CONGRATULATIONS_TWEET = 3; 
	public static final int DIALOG_STATE_FINISH_TWEET =        4;
	public static final int DIALOG_STATE_FOLLOW =              5;
	public static final int DIALOG_STATE_FOLLOW_FINISHING =    6;
	public static final int DIALOG_STATE_FOLLOW_DIALOG =       7;
	public static final int DIALOG_STATE_SHOP =                8;


	/**
	 * ディアログの状態(NONE・EXIT_DIALOG・CONGRATULATIONS_TWEET).
	 */
	private Integer dialogState = DIALOG_STATE_NONE;

	
	/**
	 * Context.
	 */
	private Context context;

	
	/**
	 * メイン画面のView.
	 */
	private ViewGroup root;

	
	/**
	 * モード
	 */
	private int mode;

	
	/**
	 * UIスレッドで処理を行うHandler.
	 */
	public Handler handler;


	/**
	 * アニメーションやダイアログの表示中に操作を制限するLock
	 */
	private KeyLock lock = new KeyLock();
	
	
	// ================================================================
	// Amebaコインに関係する変数群


	/**
	 * フィニッシュ処理を行っている最中か？.
	 */
	private boolean isFinishing = false;


	/**
	 * 初期のコイン.
	 */
	private int initialCoin;
	
	
	/**
	 * 日々のコイン.
	 */
	private int dailyCoin;

	
	/**
	 * コイン生成数.
	 */
	private int generatedCoin;

	
	/**
	 * ログインボーナス
	 */
	private int loginBonus;
	
	
	/**
	 * コイン共通処理を行うクラス.
	 */
	private CoinManager coinMgr;

	
	/**
	 * アメゴールド共通処理を行うクラス.
	 */
	private AmeGoldManager ameGoldMgr;
	

	/**
	 * アイテム共通処理を行うクラス.
	 */
	private ItemManager itemMgr;
	
	

	// ================================================================
	// CoinPlazaClientに関係する変数群


	/**
	 * CoinPlazaのクライアント.
	 */
	private CoinPlazaClient client;
	
	
	// ================================================================
	// Pigに関係する変数群
	
	
	/**
	 * Pigが存在しているかどうか.
	 */
	private boolean hasPigg = true;
	
	
	/**
	 * Window作成中の場合に true
	 */
	private boolean isWaitingWindow = false;
	
	// ================================================================
	// ブラウザに関係する変数群


	/**
	 * WebBrowserクラス.
	 */
	private WebBrowser browser;


	// ================================================================
	// ショップに関係する変数群


	/**
	 * ショップ処理を行うクラス.
	 */
	private Shop shop = new Shop();


	/**
	 * アイテムの配列
	 */
	private static final CheatItem[] ITEMS = {
			new CoinCheatItem("COIN_3", 1, 200, 1),
			new CoinCheatItem("AMEGOLD_1", 1, 150, 1),
			new CoinCheatItem("COIN_2", 1, 999, 1),
			new AmeGoldCheatItem("COIN_1", 1, 200, 20, 1),
			new AmeGoldCheatItem("AMEGOLD_2", 1, 350, 35, 1),
			new AmeGoldCheatItem("AMEGOLD_3", 1, 100, 10, 1),
	};

	
	/**
	 * Coin total from a login made inside openRanking, passed on to saveDeltaCoins. The value -1
	 * means unset, which makes saveDeltaCoins read the count from JNILib instead.
	 */
	private int coinTmp = -1;
	
	
	/**
	 * Delta paired with coinTmp. It stays 0 unless the first-login branch of openRanking sets it
	 * to FIRST_LOGIN_BONUS_COIN.
	 */
	private int deltaTmp = 0;
	
	
	/**
	 * Set only when openRanking had to log in first. It makes the next openRanking pass coinTmp to
	 * saveDeltaCoins, and is cleared again at the end of openRanking.
	 */
	private boolean isLogin = false;
	

	/**
	 * ランキングInstance
	 */
	private RankingWindow rankingWindow = null;


	// ================================================================
	// ダイアログに関係する変数群


	/**
	 * 終了確認ダイアログ.
	 */
	private ConfirmExitDialog exitDialog;


	/**
	 * お祝いダイアログ.
	 */
	private CongratulationsDialog congDialog;
	
	
	/**
	 * 完了ダイアログ.
	 */
	private ConfirmSendDialog sendDialog;
	
	
	/**
	 * Pigg登録ウィンドウ.
	 */
	private CreatePiggWindow createPigWindow;
	
	
	/**
	 * フォローダイアログ.
	 */
	private ConfirmFollowDialog followDialog;


	/**
	 * Twitter投稿用のマネージャ.
	 */
	private TwitterManager twitterManager;
	
	
	/**
	 * 登録完了時のView.
	 */
	private LinearLayout completeView;


	/**
	 * ヘルプ画面表示時のView.
	 */
	private View helpView;


	// ================================================================
	// ソシャゲ基盤に関係する変数群
	

	/**
	 * 購入ダイアログ.
	 */
	private ConfirmBuyDialog purchaseDialog;


	/**
	 * アニメーション表示用のレイヤー.
	 */
	private ViewGroup animationLayer;
	
	
	// ================================================================
	// サウンド用の変数群
	

	/**
	 * Bgm再生
	 */
	private BGMPlayer bgmPlayer;

	
	
	/**
	 * Deferred action from login(Runnable). onLogin posts it, 3500 ms later on a first login. It
	 * is cleared on login error and by the runnable built in openWebBrowser when that runnable
	 * runs.
	 */
	private Runnable runnableAfterLogin = null;
	

	/**
	 * コンストラクタ.
	 */
	GameMain(Activity context, Handler handler, int mode) {
		// The Activity is kept as a plain Context, and later code casts it back to Activity for
		// findViewById, startActivity and finish.
		this.context = context;
		this.handler = handler;
		this.mode = mode;
		coinMgr = new CoinManager(context);
		ameGoldMgr = new AmeGoldManager(context);
		itemMgr = new CoinPusherItemManager(context);
		client = new CoinPlazaClient(context);
		// Registers this object for ranking results and the login callback. Without these,
		// onReceivedRankingResultAll and onLogin never run.
		client.addRankingListener(this);
		client.setOnLoginListener(this);
		bgmPlayer = new BGMPlayer(context);
		// Only SE_SOUND_NAME indexes 0, 4–12 and 20–22 get a clip here. playSE(int) sends 1, 2,
		// 13–17 and 19 to bgmPlayer instead, and ignores 18.
		soundManager = new SoundManager(context);
		soundManager.add(R.raw.game_coin_drop, SE_SOUND_NAME[0]);
		soundManager.add(R.raw.game_scene_slot_atari3, SE_SOUND_NAME[4]);
		soundManager.add(R.raw.game_scene_slot_zannnenn, SE_SOUND_NAME[5]);
		soundManager.add(R.raw.game_scene_coindrop_to_hole, SE_SOUND_NAME[6]);
		soundManager.add(R.raw.game_scene_itemdrop, SE_SOUND_NAME[7]);
		soundManager.add(R.raw.game_scene_wallrise, SE_SOUND_NAME[8]);
		soundManager.add(R.raw.game_scene_pusherlong, SE_SOUND_NAME[9]);
		soundManager.add(R.raw.game_scene_addcoin_timer, SE_SOUND_NAME[10]);
		soundManager.add(R.raw.game_scene_akumaball_fall, SE_SOUND_NAME[11]);
		soundManager.add(R.raw.game_horyulamp, SE_SOUND_NAME[12]);
		soundManager.add(jp.co.cyberagent.coinplaza.mypage.R.raw.common_pigu_tap, SE_SOUND_NAME[20]);
		soundManager.add(R.raw.game_levelup, SE_SOUND_NAME[21]);
		soundManager.add(R.raw.shop_regi, SE_SOUND_NAME[22]);
	}


	/**
	 * メインとなるViewの設定を行う.
	 */
	public void setRootView(ViewGroup root) {
		this.root = root;
	}
	
	
	/**
	 * Set to true when EVENT_LOGIN starts a login. Nothing in this class clears it, so clearing is
	 * up to callers of setWaitingWindow.
	 */
	public boolean getWaitingWindow() {
		return isWaitingWindow;
	}
	
	public void setWaitingWindow(boolean isWait) {
		isWaitingWindow = isWait;
	}


	/**
	 * soundManager is nulled after release; playTap checks for null, so late taps after destroy do
	 * nothing. JNILib.shutdown is called last, after the audio is released.
	 */
	public void destroy() {
		soundManager.release();
		soundManager = null;
		bgmPlayer.release();
		JNILib.shutdown();
	}


	/**
	 * タッチイベントを伝える.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Routing order matters. A held lock swallows every touch while an animation or dialog
		// owns it. Then each overlay (browser, Pigg window, ranking) gets a chance in
		// front-to-back order. Only an unconsumed event reaches root, and false is returned only
		// when root was never set.
		if(lock.isLocked()){
			return true;
		}
		if (browser != null) {
			if (browser.onTouchEvent(ev)) {
				return true;
			}
		}
		if(createPigWindow != null){
			if(createPigWindow.onTouchEvent(ev)){
				return true;
			}
		}
		if(rankingWindow != null){
			if(rankingWindow.onTouchEvent(ev)){
				return true;
			}
		}
		if(root != null){
			return root.dispatchTouchEvent(ev);
		}
		return false;
	}


	// ================================================================
	// サウンド再生系

	private SoundManager soundManager;

	/**
	 * SoundManagerを返す.
	 */
	public SoundManager getSoundManager() {
		return this.soundManager;
	}

	
	/**
	 * コインカウントマネージャを返す.
	 */
	public CoinManager getCoinMgr() {
		return coinMgr;
	}


	/**
	 * アメゴールドカウントマネージャを返す.
	 */
	public AmeGoldManager getAmeGoldMgr() {
		return ameGoldMgr;
	}


	public Context getContext() {
		return context;
	}

	/**
	 * コイン硬貨SEの再生.
	 */
	public void playCoin() {
		// Index 0 is "coin", registered in the constructor.
		soundManager.get(SE_SOUND_NAME[0]).play();
	}

	/**
	 * Numbers 1, 2, 13–17 and 19 are long clips played through the single bgmPlayer; setMedia
	 * swaps the clip, so a new one replaces any that is playing. Every other number is looked up
	 * in SE_SOUND_NAME, so it must lie in 0–22. The method is synchronized so concurrent calls
	 * cannot interleave setMedia and play.
	 */
	public synchronized void playSE(int resId) {
		if (resId == 1) {
			bgmPlayer.setMedia(R.raw.game_scene_addcoin_getsomeone);
			bgmPlayer.play();
		} else if(resId == 2) {
			bgmPlayer.setMedia(R.raw.game_scene_addcoin_getsomeone_dark);
			bgmPlayer.play();
		} else if(resId == 13) {
			bgmPlayer.setMedia(R.raw.game_scene_addcoin_getsomeone_darkb);
			bgmPlayer.play();
		} else if(resId == 14) {
			bgmPlayer.setMedia(R.raw.game_scene_addcoin_getsomeone2bingochallenge1);
			bgmPlayer.play();
		} else if(resId == 15) {
			bgmPlayer.setMedia(R.raw.game_scene_addcoin_getsomeone2bingochallenge2);
			bgmPlayer.play();
		} else if(resId == 16) {
			bgmPlayer.setMedia(R.raw.game_scene_bingochallenge_end_normal);
			bgmPlayer.play();
		} else if(resId == 17) {
			bgmPlayer.setMedia(R.raw.game_scene_bingowin);
			bgmPlayer.play();
		} else if(resId == 18) {
			// 18は再生しない
		} else if(resId == 19) {
			bgmPlayer.setMedia(R.raw.game_scene_bingochallenge_end_nextcardl);
			bgmPlayer.play();
		} else {
			// For example, resId 6 resolves to "coindrop_to_hole" and plays through soundManager.
			playSE(SE_SOUND_NAME[resId]);
		}
	}

	public void playSE(String resId) {
		// A name with no registered clip skips play, but playAll is still called; playTap uses the
		// same play-then-playAll pattern.
		SoundObject sound = soundManager.get(resId);
		if(sound != null) sound.play();
		soundManager.playAll();
	}


	/**
	 * Mirrors playSE(int): each number routed to bgmPlayer stops bgmPlayer, whichever clip it is
	 * actually playing, and 18 is ignored.
	 */
	public synchronized void stopSE(int resId) {
		if (resId == 1) {
			bgmPlayer.stop();
		} else if(resId == 2) {
			bgmPlayer.stop();
		} else if(resId == 13) {
			bgmPlayer.stop();
		} else if(resId == 14) {
			bgmPlayer.stop();
		} else if(resId == 15) {
			bgmPlayer.stop();
		} else if(resId == 16) {
			bgmPlayer.stop();
		} else if(resId == 17) {
			bgmPlayer.stop();
		} else if(resId == 18) {
			// 18は停止しない
		} else if(resId == 19) {
			bgmPlayer.stop();
		} else {
			stopSE(SE_SOUND_NAME[resId]);
		}
	}

	public void stopSE(String resId) {
		soundManager.stop(resId);
	}

	// ******************************************************************


	/**
	 * ヘルプ画面を開く.
	 */
	public void onClickHelp() {
		// Posted so the help view is inflated and added on the handler's thread, not on the
		// caller's.
		handler.post(new Runnable() {
			public void run() {
				openHelp();
			}
		});
	}
	
	public void onClickBack() {
		handler.post(new Runnable() {
			public void run() {
				// Only an ACTION_DOWN for KEYCODE_BACK is dispatched. The Activity's own back
				// handling then runs as if the key had been pressed.
				KeyEvent dkeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				((Activity)context).dispatchKeyEvent(dkeyEvent);
			}
		});
	}


	/**
	 * ビンゴ図柄が8種類そろった時、お祝いのポップアップを表示する.
	 */
	@Deprecated
	public void onBingo() {
		// Same action as the EVENT_BINGO case of onGameEvent.
		handler.post(new Runnable() {
			public void run() {
				confirmCongratulationsTweet(context.getResources().getString(R.string.game_congratulations_text));
			}
		});
	}

	@Override
	public void onGameEvent(final GameEvent event) {
		// Only the type is forwarded. All numeric parameters become 0 and param5 becomes null, so
		// param-driven types act on zero or null: EVENT_USE_ITEM uses ITEMS[0], and EVENT_BROWSE
		// does nothing.
		onGameEvent(event.getType(), 0, 0, 0,0,null);
	}

	public void onGameEvent(final int type, final int param1, final int param2, final int param3, final int param4, final String param5) {
		// All event work is posted to the handler. Each reply to the game goes back through
		// sendGameEvent, which queues it on the GameView.
		handler.post(new Runnable() {
			public void run() {
				switch (type) {
				case GameEvent.EVENT_GOOGLE_TRACKER:
					TrackerUtil.trackPageView(param5);
					break;
				case GameEvent.EVENT_BINGO:
					confirmCongratulationsTweet(context.getResources().getString(R.string.game_congratulations_text));
					break;
				case GameEvent.EVENT_LEVELUP: {
					String msg = context.getResources().getString(R.string.game_congratulations_levelup_text);
					int lv = param1;
					int next = param2;
					// The text resource holds full-width ％a and ％b markers. For param1 = 5 and
					// param2 = 6, they become "5" and "6".
					msg = msg.replace("％a", String.valueOf(lv)).replace("％b", String.valueOf(next));
					confirmCongratulationsTweet(msg);
					break;
				}
				case GameEvent.EVENT_GET_LOGIN_FLAG: {
					boolean retLog = false;
					if(CommonUtil.isLoggedIn(context)){
						retLog = true;
					}
					// Answers 1 when CommonUtil reports a login and 0 otherwise.
					sendGameEvent(GameEvent.EVENT_GET_LOGIN_FLAG, retLog?1:0);
					break;
				}
				case GameEvent.EVENT_LOGIN:
					// Marked before login starts so the caller can see a login window is pending.
					isWaitingWindow = true;
					login();
					break;
				case GameEvent.EVENT_GET_AMEGOLD:
					if(!CommonUtil.isLoggedIn(context)){
						// The reply's second value is -1 on success (matching SUCCESS), or the
						// error code. The third value is the gold amount, which is 0 when not
						// logged in or on error.
						sendGameEvent(GameEvent.EVENT_GET_AMEGOLD, -1, 0);
						break;
					}
					client.getAmegold(new CoinPlazaClient.Listener<Integer>() {
						@Override
						public void onSuccess(final Integer result) {
							sendGameEvent(GameEvent.EVENT_GET_AMEGOLD, -1, result.intValue());
						}

						@Override
						public void onError(final CoinPlazaClient.SPError error) {
							sendGameEvent(GameEvent.EVENT_GET_AMEGOLD, error.getCode(), 0);
						}
					});
					break;
				case GameEvent.EVENT_USE_ITEM: {
					// param1 indexes ITEMS; one unit of that item's stored count is removed.
					CheatItem item = ITEMS[param1];
					itemMgr.subtractItemCount(item.type, 1);
					break;
				}
				case GameEvent.EVENT_SHOW_RANKING_WINDOW:
					TrackerUtil.trackPageView(ANALYTICS_RANKING_TAG);
					openRanking();
					break;
				case GameEvent.EVENT_RANKING_REFRESH:
					requestAllRanking();
					break;
				case GameEvent.EVENT_FINALIZE_GAME:
					confirmExitGame();
					break;
				case GameEvent.EVENT_BUY_ITEM:
					// Posted a second time, so buyItem runs on a later turn of the handler rather
					// than inside this one.
					handler.post(new Runnable() {
						public void run() {
							shop.buyItem(param1, param2);
						}
					});
					break;
				case GameEvent.EVENT_GET_ITEM_COUNT: {
					int itemType = param1;
					int totalNum = -1;
					// An out-of-range index answers -1 instead of reading ITEMS. With six ITEMS,
					// itemType 6 replies (6, -1).
					if(itemType < 0 || itemType >= ITEMS.length) {
						totalNum = -1;
					} else {
						totalNum = itemMgr.getItemCount(ITEMS[itemType].type);
					}
					sendGameEvent(GameEvent.EVENT_GET_ITEM_COUNT, itemType, totalNum);
					break;
				}
				case GameEvent.EVENT_BUY_AMEGOLD:
					// Browser type 1 is the in-app WebBrowser; needLogin 0 opens it without
					// logging in first.
					openWebBrowser(URI_BUY_AMEGOLD.toString(), 1, 0, -1);
					break;
				case GameEvent.EVENT_GET_NETWORK_STATUS: {
					int isConnect = 0;
					if(NetworkUtil.isConnected(context)) {
						isConnect = 1;
					}
					sendGameEvent(GameEvent.EVENT_GET_NETWORK_STATUS, isConnect);
					break;
				}
				case GameEvent.EVENT_CREATE_PIG:
					createPigg(false);
					break;
				case GameEvent.EVENT_CREATE_PIG_FROM_RANKING:
					createPigg(true);
					break;
				case GameEvent.EVENT_NETWORK_ERROR_ANIM:
					animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE_NETWORK);
					break;
				case GameEvent.EVENT_BROWSE:
					// param1 chooses the browser type and param2 whether a login is required. A
					// null address is ignored.
					if (param5 != null) {
						openWebBrowser(param5, param1, param2, -1);
					}
					break;
				case GameEvent.EVENT_REWARD_AMEGOLD:
					// In-app browser with a login required first, so when logged out the page
					// opens only after onLogin posts the deferred runnable.
					openWebBrowser("http://link.melvoza.jp/128849/", 1, 1, -1);
					break;
				default:
					break;
				}
			}
		});
	}


	private void login() {
		login(null);
	}
	
	
	/**
	 * The runnable is stored before client.login, so onLogin, which runs on success, can post it.
	 */
	private void login(Runnable run) {
		runnableAfterLogin = run;
		client.login(new CoinPlazaClient.LoginListener() {
			@Override
			public void onLoginSuccess(final UserStatus status) {
				// On a first login the bonus animation starts at once. The EVENT_LOGIN_SUCCESS
				// reply, carrying FIRST_LOGIN_BONUS_COIN as its second value, is held back 3500
				// ms. new Handler() binds to the looper of the thread running this callback.
				if (status.isFirstLogin == 1) {
					animHandler.sendEmptyMessage(HANDLE_ANIM_FIRST_LOGIN_BONUS);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							sendGameEvent(GameEvent.EVENT_LOGIN_SUCCESS, status.coin, FIRST_LOGIN_BONUS_COIN, status.gold);
						}
					}, 3500);
				} else {
					sendGameEvent(GameEvent.EVENT_LOGIN_SUCCESS, status.coin, 0, status.gold);
				}
			}

			@Override
			public void onLoginError(CoinPlazaClient.SPError e) {
				Log.e("TEST", "*****************onLoginError");
				// Codes 1 and 5 also show the network failure animation; every code is forwarded
				// as EVENT_LOGIN_ERROR. Clearing runnableAfterLogin drops any browser action
				// waiting on this login.
				if(e.getCode() == 1 || e.getCode() == 5) {
					animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE_NETWORK);
				}
				runnableAfterLogin = null;
				sendGameEvent(GameEvent.EVENT_LOGIN_ERROR, e.getCode());
			}
		});
	}

	
	/**
	 * URLを開く. browserType 0:外部ブラウザ 1:WebBrowser 2:非表示のWebView
	 */
	private void openWebBrowser(final String url, final int browserType, final int needLogin, final int requestCode) {
		// Checked before anything else, so offline calls show the network animation and never
		// start a login.
		if(!NetworkUtil.isConnected(context)) {
			animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE_NETWORK);
			return;
		}
		final Runnable r = new Runnable() {
			public void run() {
			// Cleared so that a later onLogin cannot post this same action again.
			runnableAfterLogin = null;
			switch (browserType) {
			case 1:
				// The browser shares the KeyLock. Dismissing it drops the reference that
				// dispatchTouchEvent and pressBackKey check, and sends EVENT_END_PAUSE to the
				// game.
				browser = new WebBrowser(root, soundManager);
				browser.setKeyLock(lock);
				browser.setOnDismissListener(new WebBrowser.OnDismissListener() {
					@Override
					public void onDismiss() {
						browser = null;
						sendGameEvent(GameEvent.EVENT_END_PAUSE);
					}
				});
				browser.show(url);
				break;
			case 0:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				((Activity)context).startActivityForResult(i, requestCode);
				break;
			case 2:
				// One hidden WebView is created on first use and reused for later type-2 loads.
				if (webView == null){
					webView = createWebView(context);
				}
				webView.setVisibility(View.INVISIBLE);
				webView.loadUrl(url);
				break;
			default:
				break;
			}
			}
		};
		if(needLogin == 1 && !CommonUtil.isLoggedIn(context)){
			login(r);
			return;
		}
		handler.post(r);
	}


	/**
	 * バックグラウンド用のWebViewを作成する.
	 * reward/link.txt に記載されたURL(正規表現可)は外部ブラウザで開く.
	 */
	private WebView createWebView(final Context context) {
		AssetManager asset = context.getAssets();
		final List<String> links = new ArrayList<String>();
		// Each non-empty line of reward/link.txt becomes one pattern. A read failure is swallowed
		// and leaves the list empty or partial, and then no address matches.
		try {
			InputStream is = asset.open("reward/link.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str;
			while ((str = reader.readLine()) != null) {
				if (!TextUtils.isEmpty(str)) {
					links.add(str);
				}
			}
			reader.close();
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
		WebView view = new WebView(context);
		view.setBackgroundColor(Color.WHITE);
		view.getSettings().setJavaScriptEnabled(true);
		view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		view.setWebChromeClient(new WebChromeClient());
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true on every branch, so the WebView never follows a navigation itself.
				// A URL equal to a pattern or matching it as a regex opens in an external
				// activity, when RewardUtils allows it. Any other URL is dropped.
				if (RewardUtils.isEnabledOpenURL()) {
					for (String link : links) {
						String exp = link.trim();
						// The equality test comes first, so a listed URL containing regex symbols
						// such as '?' still matches literally.
						if (url.equals(exp) || url.matches(exp)) {
							view.stopLoading();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							((Activity) context).startActivity(intent);
							return true;
						}
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Repeats the pattern check for page loads that do not pass through
				// shouldOverrideUrlLoading, such as the first loadUrl, stopping the load and
				// handing the URL out.
				if (RewardUtils.isEnabledOpenURL()) {
					for (String link : links) {
						String exp = link.trim();
						if (url.equals(exp) || url.matches(exp)) {
							view.stopLoading();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							((Activity) context).startActivity(intent);
							return;
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String finishedUrl) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		view.requestFocus();
		return view;
	}


	/**
	 * i indexes textureIDs; null is returned when ImageData cannot load the resource.
	 */
	public ImageData loadImage(int i){
		ImageData data = new ImageData();
		if(!data.loadImage(getContext(), textureIDs[i])){
			return null;
		}
		return data;
	}
	
	
	public ImageData loadImage(String filePath){
				ImageData data = new ImageData();
				if(!data.loadImage(getContext(), filePath)){
					return null;
				}
				return data;
	}
	
	public Figure loadFigure(int i){
		WFObjLoader objLoader = new WFObjLoader();
		// i indexes figureNames; the asset text is read by Util.readAsset and parsed by
		// WFObjLoader.
		Figure fig = objLoader.object3D(Util.readAsset(getContext(), figureNames[i]));
		return fig;
	}
	
	/**
	 * Reads the whole asset in 8192-byte chunks until read returns -1. Any exception or
	 * OutOfMemoryError is logged and gives null, and the stream is closed in finally in every
	 * case.
	 */
	public byte[] loadAsset(String path){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = context.getAssets().open(path);
			byte[] b = new byte[8192];
			int len;
			while ((len = is.read(b)) >= 0) {
				baos.write(b, 0, len);
			}
		} catch (Exception e) {
			Log.w(TAG, "loadAsset:" + path, e);
			return null;
		} catch(OutOfMemoryError e) {
			Log.w(TAG, "loadAsset:" + path, e);
			return null;
		} finally {
			if(is != null) try { is.close(); } catch(Exception e) {}
		}
		return baos.toByteArray();
	}


	/**
	 * ポップアップを表示する.
	 * @param text
	 */
	public void confirmCongratulationsTweet(final String text) {
		// The dialog is anchored on game_main_view, while completion animations go on
		// game_main_layout (v2). Both send paths pass isFinish false, so a post resumes the game
		// instead of ending it. Cancel calls resume(), which returns dialogState to NONE.
		JNILib.pause();
		setDialogState(DIALOG_STATE_CONGRATULATIONS_TWEET);
		final ViewGroup v = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_view);
		final ViewGroup v2 = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_layout);
		congDialog = new CongratulationsDialog(v, text);
		congDialog.setSoundManager(soundManager);
		congDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				congDialog = null;
			}
		});
		congDialog.setOnConfirmSendDialogListener(new CongratulationsDialog.OnConfirmSendDialogListener() {
			@Override
			public void onSendNow(String result) {
				tweetMelvozaNow(v2, congDialog, result, false);
			}

			@Override
			public void onSendTwitter(String result) {
				tweetTwitter(v2, congDialog, result, false);
			}

			@Override
			public void onCancel() {
				resume();
			}
		});
		congDialog.show();
	}


	/**
	 * 戻るボタンを押した時の処理.
	 */
	public boolean pressBackKey() {
		// Back handling in priority order: help view, browser, Pigg window, ranking window,
		// purchase dialog, held lock, then dialog state. true means consumed, and false lets the
		// Activity handle back.
		if (helpView != null) {
			// Passing false fades the help view out at once, skipping the close-button press
			// animation.
			closeHelpView(false);
			JNILib.resume();
			return true;
		}
		
		if (browser != null && browser.pressBackKey()) {
			return true;
		}
		if(createPigWindow != null){
			if(createPigWindow.pressBackKey()){
				return true;
			}
		}
		if(rankingWindow != null && rankingWindow.pressBackKey()){
			return true;
		}
		if (purchaseDialog != null) {
			purchaseDialog.dismiss();
			// Closing the purchase dialog by back also tells the game the purchase flow is over.
			onEventEnd(GameEvent.EVENT_BUY_ITEM_END);
			return true;
		}
		if(lock.isLocked()){
			// While locked, the owner of the lock decides what back does through its callback.
			lock.callback();
			return true;
		}
		synchronized (dialogState) {
			switch (dialogState) {
			case DIALOG_STATE_EXIT_DIALOG:
				// The exit dialog ignores back entirely; only its own buttons close it.
				return true;
			case DIALOG_STATE_CONGRATULATIONS_TWEET:
				if (null != congDialog) {
					// While Twitter authorisation is pending, back cancels it and returns to the
					// dialog instead of closing it.
					if (twitterManager != null && twitterManager.isWaitingAuth()) {
						twitterManager.cancelLogin();
						congDialog.resume();
					} else {
						congDialog.cancel();
						setDialogState(DIALOG_STATE_NONE);
					}
				}
				return true;
			case DIALOG_STATE_FINISH_TWEET:
				if (null != sendDialog) {
					if (twitterManager != null && twitterManager.isWaitingAuth()) {
						twitterManager.cancelLogin();
						sendDialog.resume();
					} else {
						sendDialog.cancel();
						setDialogState(DIALOG_STATE_NONE);
					}
				}
				return true;
			case DIALOG_STATE_FOLLOW_DIALOG:
				if (null != followDialog) {
					followDialog.cancel();
					setDialogState(DIALOG_STATE_NONE);
				}
				return true;
			default:
				break;
			}
		}
		return false;
	}


	/**
	 * ゲーム終了確認ポップアップを表示する.
	 */
	public void confirmExitGame() {
		// State and a local-only save (saveData with false) happen on every call, but only one
		// exit dialog exists at a time. The dismiss listener picks the next step: confirmed with
		// no gain finishes, confirmed with a positive gain offers the finish post, and anything
		// else resumes.
		final Context context = this.context;
		setDialogState(DIALOG_STATE_EXIT_DIALOG);

		saveData(false, null);

		if (exitDialog == null) {
			JNILib.pause();
			final ViewGroup v = (ViewGroup) ((Activity) context).findViewById(R.id.game_main_layout);
			exitDialog = new ConfirmExitDialog(v);
			exitDialog.setSoundManager(soundManager);
			exitDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (exitDialog.isConfirm()) {
						// getDeltaCoinCount(0) ≤ 0 means nothing was gained, so no post is
						// offered. For example, a delta of 0 finishes directly and a delta of 120
						// opens confirmFinishTweet.
						if (JNILib.getDeltaCoinCount(0) <= 0) {
							finish(true);
						} else {
							confirmFinishTweet();
						}
					} else {
						resume();
					}
					exitDialog = null;
				}
			});
			
			exitDialog.setOnConfirmExitDialogListener(new ConfirmExitDialog.OnConfirmExitDialogListener() {
				@Override
				public void onPermit() {
					CommonUtil.setPlayingFlag(context, false);
					
					// With no gain, the delta is synced to the server behind a loading view, and
					// dismissal waits for that save; dismissal then triggers finish through the
					// listener above. With a gain the dialog closes at once, and saving is left to
					// the post flow.
					if (JNILib.getDeltaCoinCount(0) <= 0) {
						if (exitDialog != null) {
							exitDialog.showLoading();
						}
						saveData(true, new DataSaveListener() {
							@Override
							public void onSaved(int latestCoin, boolean isOnline) {
								if (exitDialog != null) {
									exitDialog.dismiss();
								}
							}
						});
					} else {
						exitDialog.dismiss();
					}
				}
				@Override
				public void onDeny() {
					if (exitDialog != null) {
						exitDialog.dismiss();
					}
				}
			});
			exitDialog.show();
		}
	}


	/**
	 * 達成ツイートを送信するか選べるポップアップを表示する.
	 */
	public void confirmFinishTweet() {
		// The gain is cast from JNILib's return to int for display. Both send paths pass isFinish
		// true. Cancel saves with server sync, then dismisses and finishes.
		setDialogState(DIALOG_STATE_FINISH_TWEET);
		final ViewGroup v = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_view);
		final ViewGroup v2 = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_layout);

		sendDialog = new ConfirmSendDialog(v);
		sendDialog.setSoundManager(soundManager);
		sendDialog.setGetCoin((int)JNILib.getDeltaCoinCount(0));
		sendDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				sendDialog = null;
			}
		});
		sendDialog.setOnConfirmSendDialogListener(new ConfirmSendDialog.OnConfirmSendDialogListener() {
			@Override
			public void onSendNow(String result) {
				tweetMelvozaNow(v2, sendDialog, result, true);
			}

			@Override
			public void onSendTwitter(String result) {
				tweetTwitter(v2, sendDialog, result, true);
			}

			@Override
			public void onCancel() {
				saveData(true, new DataSaveListener() {
					@Override
					public void onSaved(int latestCoin, boolean isOnline) {
						if (sendDialog != null) {
							sendDialog.dismiss();
						}
						finish(true);
					}
				});
			}
		});
		sendDialog.show();
	}

	
	/**
	 * Twitterアカウントのフォロー状態を確認し、未フォローならフォロー確認を表示する.
	 */
	private void confirmFollow(final boolean isFinish) {
		// A fresh TwitterManager is made for each check. The finishing path always saves with
		// server sync and then finishes; the other path resumes. The follow dialog is skipped on a
		// connection error, when already following, or once the cancel count reaches
		// STOP_FOLLOW_WINDOW.
		if(isFinish){
			setDialogState(DIALOG_STATE_FOLLOW_FINISHING);			
		}else{
			setDialogState(DIALOG_STATE_FOLLOW);
		}
		final ViewGroup v2 = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_layout);
		final TwitterManager mgr = new TwitterManager(getContext(), v2);
		mgr.isFollow(TWITTER_ACCOUNT, new TwitterManager.OnCheckFriendshipListener() {
			@Override
			public void onError() {
				// twitterとの接続エラーが起きた場合
				if (isFinish) {
					saveData(true, new DataSaveListener() {
						@Override
						public void onSaved(int latestCoin, boolean isOnline) {
							finish(true);						
						}
					});
				} else {
					resume();
				}
			}
			@Override
			public void onSuccess(boolean isFollow) {
				if (!isFollow && CommonUtil.getFollowCanceledCount(context) < STOP_FOLLOW_WINDOW) {
					showConfirmFollowDialog(mgr, isFinish);
				} else {
					// ツイッターのフォロー済みチェックが成功したもしくはチェックを3度拒否した場合
					if (isFinish) {
						saveData(true, new DataSaveListener() {
							@Override
							public void onSaved(int latestCoin, boolean isOnline) {
								finish(true);								
							}
						});
					} else {
						resume();
					}
				}
			}
		});
	}

	/**
	 * Permit follows the account and shows a success or failure word. The same save-then-finish or
	 * resume step runs at the end of that animation. Deny and cancel skip the animation and go
	 * straight to that step.
	 */
	private void showConfirmFollowDialog(final TwitterManager mgr, final boolean isFinish) {
		setDialogState(DIALOG_STATE_FOLLOW_DIALOG);
		final ViewGroup v = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_view);
		final ViewGroup v2 = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_layout);
		followDialog = new ConfirmFollowDialog(v);
		followDialog.setSoundManager(soundManager);
		followDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				followDialog = null;
			}
		});
		followDialog.setOnConfirmFollowDialogListener(new ConfirmFollowDialog.OnConfirmFollowDialogListener() {
			@Override
			public void onPermit() {
				mgr.doFollow(TWITTER_ACCOUNT, new TwitterManager.TwitterListener() {
					@Override
					public void onSuccess() {
						// フォロー完了時のアニメーション表示
						startCompleteAnim(v2 ,R.drawable.game_word_follow
								, new AnimationAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								v2.removeView(completeView);
								if (isFinish) {
									saveData(true, new DataSaveListener() {
										@Override
										public void onSaved(int latestCoin, boolean isOnline) {
											finish(true);											
										}
									});
								} else {
									resume();
								}
							}
						});
						// Dismissed right after the animation starts, so the completion word shows
						// with the dialog already gone.
						followDialog.dismiss();
					}

					@Override
					public void onError() {
						startCompleteAnim(v2, R.drawable.common_word_shippai, new AnimationAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								v2.removeView(completeView);
								if (isFinish) {
									saveData(true, new DataSaveListener() {
										@Override
										public void onSaved(int latestCoin, boolean isOnline) {
											finish(true);											
										}
									});
								} else {
									resume();
								}
							}
						});
						followDialog.dismiss();
					}
				});
			}

			@Override
			public void onDeny() {
				// 3回拒絶した場合は次回以降表示しない
				CommonUtil.plusFollowCanceledCount(context);
				if (isFinish) {
					saveData(true, new DataSaveListener() {
						@Override
						public void onSaved(int latestCoin, boolean isOnline) {
							finish(true);											
						}
					});
				} else {
					resume();
					followDialog.dismiss();
				}
			}

			@Override
			public void onCancel() {
				if (isFinish) {
					saveData(true, new DataSaveListener() {
						@Override
						public void onSaved(int latestCoin, boolean isOnline) {
							finish(true);											
						}
					});
				} else {
					resume();
					followDialog.dismiss();
				}
			}
		});
		followDialog.show();		
	}

	public boolean isRankingWindow() {
		return (rankingWindow!=null);
	}

	/**
	 * ランキングを開く.
	 */
	public void openRanking() {
		// The null check prevents a second window. When logged out, this call only logs in and
		// reports EVENT_FINISHED_SHOW_RANKING_WINDOW straight away. The login success handler
		// calls openRanking again to build the window.
		if(rankingWindow != null) return;
		if(!NetworkUtil.isConnected(context)) {
			animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE_NETWORK);
			return;
		}
		if(!CommonUtil.isLoggedIn(context)) {

			client.login(new CoinPlazaClient.LoginListener() {
				@Override
				public void onLoginSuccess(final UserStatus status) {
					// The server coin total is kept so the next openRanking can send it in place
					// of JNILib's count.
					coinTmp = status.coin;
					isLogin = true;
				    if (status.isFirstLogin == 1) {
				    	LogUtil.d(TAG, "First Login Bonus!: +300");
				    	
				    	// 初回ログインボーナス加算
				    	animHandler.sendEmptyMessage(HANDLE_ANIM_FIRST_LOGIN_BONUS);
				    	// Waits 3500 ms on a first login, the same delay used elsewhere after the
				    	// bonus animation, before opening the window and reporting the login.
				    	handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								openRanking();
								sendGameEvent(GameEvent.EVENT_LOGIN_SUCCESS, status.coin, FIRST_LOGIN_BONUS_COIN, status.gold);
								coinTmp += FIRST_LOGIN_BONUS_COIN;
								deltaTmp = FIRST_LOGIN_BONUS_COIN;
							}
						}, 3500);
				    } else {
				    	openRanking();
						sendGameEvent(GameEvent.EVENT_LOGIN_SUCCESS, status.coin, 0, status.gold);
					}
				}

				@Override
				public void onLoginError(CoinPlazaClient.SPError e) {}
			});
			sendGameEvent(GameEvent.EVENT_FINISHED_SHOW_RANKING_WINDOW);
			return;
		}

		// The window reports EVENT_FINISHED_SHOW_RANKING_WINDOW once shown. Its dismiss listener
		// undoes the pauses made below and drops the reference that blocks a second open.
		rankingWindow = new RankingWindow(root, soundManager);
		rankingWindow.setCoinPlazaClient(client);
		rankingWindow.setEventHandler(this);
		rankingWindow.setOnShowListener(new RankingWindow.OnShowListener() {
			@Override
			public void onShow() {
				sendGameEvent(GameEvent.EVENT_FINISHED_SHOW_RANKING_WINDOW);
			}
		});
		rankingWindow.setOnDismissListener(new RankingWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				rankingWindow = null;
				view.resume();
				JNILib.resume();
				view.setClickable(true);
			}
		});
		JNILib.pause();
		view.pause();
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("成績を送信中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		// -1 tells saveDeltaCoins to read coins from JNILib. After a login made by openRanking
		// itself, the stored server total is sent instead.
		long coin = -1;
		if(isLogin) {
			coin = coinTmp;
		}
		saveDeltaCoins(new DataSaveListener() {
			@Override
			public void onSaved(int latestCoin, boolean isOnline) {
				progressDialog.dismiss();
				
				// The window is shown only after the save callback, so the ranking reflects the
				// coins just sent.
				rankingWindow.show();
			}
		}, coin, deltaTmp);
		// Reset right after the call, since the override values were already passed by value.
		isLogin = false;
		coinTmp = -1;
		deltaTmp = 0;
	}
	
	/**
	 * ヘルプ画面を開く.
	 */
	public void openHelp() {
		openHelpView();
	}


	/**
	 * ヘルプダイアログを開く.
	 */
	public void openHelpView() {
		// The helpView null check blocks a second copy. The inflated layout fills game_main_layout
		// and fades in over 400 ms.
		if (helpView != null) {
			return;
		}
		JNILib.pause();
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		helpView = li.inflate(R.layout.help_layout_bar, null);
		if (helpView != null) {
			ViewGroup vg = (ViewGroup) ((Activity)context).findViewById(R.id.game_main_layout);
			vg.addView(helpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(400);
			helpView.setAnimation(animation);
			final View btn = (View)helpView.findViewById(R.id.help_btn_close_sub_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The button disables itself first, so repeated taps cannot start a second
					// close.
					btn.setClickable(false);
					closeHelpView(true);
					playTap();
					JNILib.resume();
					System.gc();
					System.runFinalization();
				}
			});
		}
	}

	/**
	 * ヘルプダイアログを閉じる.
	 */
	private void closeHelpView(final boolean isClickCloseBtn) {
		// Returns while any animation is attached, so back during the fade-in or a second close
		// during the fade-out does nothing. helpView is nulled only when the fade-out ends, which
		// also keeps openHelpView blocked until then.
		if (helpView == null) {
			return;
		}
		if (helpView.getAnimation() != null) {
			return;
		}
		final ViewGroup vg = (ViewGroup) ((Activity) context).findViewById(R.id.game_main_layout);
		final AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
		a.setInterpolator(new LinearInterpolator());
		a.setDuration(400);
		a.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				vg.removeView(helpView);
				helpView = null;
			}
		});
		if (isClickCloseBtn) {
			View v = helpView.findViewById(R.id.help_btn_close_sub);
			// From the button, the press animation plays first and the fade-out starts when it
			// ends.
			AnimationUtils.selectAnimation(v, new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					helpView.startAnimation(a);
				}
			});
		} else {
			helpView.startAnimation(a);
		}
	}


	private void playTap() {
		// Guards against calls after destroy has nulled soundManager.
		if(soundManager != null) {
			soundManager.get(SE_SOUND_NAME[20]).play();
			soundManager.playAll();
		}
	}


	/**
	 * ツイート登録後の「加点」処理.
	 */
	private int givePostIncentive(){
		// Gives POST_INSEN only while CommonUtil.canGetPostIncentive allows it, otherwise 0.
		if (!CommonUtil.canGetPostIncentive(context)) {
			return 0;
		}
		return POST_INSEN;
	}

	/**
	 * ツイートの成功時に、AmebaとTwitterの投稿で共用する処理.
	 */
	private void onPostSuccess(final View v, final boolean isFinish, final boolean follow, final int insen, final Animation.AnimationListener listener) {
		// 投稿完了を伝える (終わるとゲームへ15を送る. 終了時の投稿は送らない)
		isFinishing = isFinish;
		// Two animations run: the centre one on animationLayer through animHandler, and the
		// completion layout on v below. isFinishing is set first so the centre animation does not
		// send EVENT_FINISHED_TWEET on a finishing post.
		animHandler.sendEmptyMessage(insen > 0 ? HANDLE_ANIM_FINISH_POST_INSEN : HANDLE_ANIM_FINISH_POST);
		// コイン加点
		if (insen > 0) {
			final ImageView kanyou = new ImageView(context);
			kanyou.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			kanyou.setImageResource(R.drawable.game_word_toukoukanryou);
			
			final ImageView desc = new ImageView(context);
			desc.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			desc.setImageResource(R.drawable.game_text_1nichi5kai);
			
			final ImageView plus = new ImageView(context);
			plus.setImageResource(R.drawable.dailychallenge_font_plus);
			final ImageView coin = new ImageView(context);
			coin.setImageResource(R.drawable.dailychallenge_font_coin);
			// Digit views for the bonus amount, built from the insen value passed in.
			final View n = CommonUtil.getNumberViews(context, insen, OMAKE_COUNT_NUMBER_RESOURCE_ID);
			LinearLayout coinLayout = new LinearLayout(context);
			coinLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			coinLayout.setOrientation(LinearLayout.HORIZONTAL);
			coinLayout.setPadding(0, 12, 0, 12);
			coinLayout.addView(plus);
			coinLayout.addView(n);
			coinLayout.addView(coin);

			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			
			layout.addView(kanyou);
			layout.addView(coinLayout);
			layout.addView(desc);
			
			startCompleteAnim((ViewGroup) v, layout, new AnimationAdapter() {
				@Override
				public void onAnimationStart(Animation animation) {
					if(listener != null) {
						listener.onAnimationStart(animation);
					}
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// follow is true only for the Twitter path; after saving, it goes on to the
					// follow check instead of finishing or resuming directly.
					if (follow) {
						saveData(true, new DataSaveListener() {
							@Override
							public void onSaved(int latestCoin, boolean isOnline) {
								confirmFollow(isFinish);
							}
						});
					} else {
						if (isFinish) {
							// 投稿完了時のフィニッシュ
							saveData(true, new DataSaveListener() {
								@Override
								public void onSaved(int latestCoin, boolean isOnline) {
									finish(true);									
								}
							});
						} else {
							resume();
						}
					}
					((ViewGroup)v).removeView(completeView);
					if(listener != null) {
						listener.onAnimationEnd(animation);
					}
				}
			});
		} else {
			// 加点されない場合の処理
			startCompleteAnim((ViewGroup) v, R.drawable.game_word_toukoukanryou, new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (follow) {
						confirmFollow(isFinish);
					} else {
						if (isFinish) {
							// 投稿完了時のフィニッシュ
							saveData(true, new DataSaveListener() {
								@Override
								public void onSaved(int latestCoin, boolean isOnline) {
									finish(true);									
								}
							});
						} else {
							resume();
						}
					}
					((ViewGroup)v).removeView(completeView);
				}
			});
		}
	}

	/**
	 * 「ツイート完了」のアニメーションを表示する.
	 */
	private void startCompleteAnim(ViewGroup v, View imageView, final Animation.AnimationListener listener) {
		// The view is wrapped in a full-screen centred layout stored in completeView; callers
		// remove it in their end listener. The layout is added only after the animation set is
		// built.
		completeView = new LinearLayout(context);
		completeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		completeView.setGravity(Gravity.CENTER);
		completeView.addView(imageView);
		completeView.setBackgroundDrawable(new BitmapDrawable());
		imageView.measure(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// w and h are a quarter of the measured size. Scaling from 1.25 about the top-left corner
		// adds a quarter of the width and height, and shifting by half of that keeps the view
		// centred. For a 200×100 view, w = 50 and h = 25, so the view starts offset by (-25,
		// -12.5).
		final float w = imageView.getMeasuredWidth() * 0.25f;
		final float h = imageView.getMeasuredHeight() * 0.25f;
		TranslateAnimation translate = new TranslateAnimation(-w/2, 0, -h/2, 0);
		ScaleAnimation scale = new ScaleAnimation(1.25f, 1.0f, 1.25f, 1.0f);
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(translate);
		set.addAnimation(alpha);
		set.setDuration(250);
		v.addView(completeView);
		imageView.startAnimation(set);
		final View view = imageView;
		Handler handler = new Handler();
		// After 2000 ms, a 500 ms fade-out runs with the caller's listener. new Handler() binds to
		// the calling thread's looper.
		handler.postDelayed(new Runnable() {
			public void run() {
				AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
				a.setDuration(500);
				a.setAnimationListener(listener);
				view.startAnimation(a);
			}
		},2000);
	}

	/**
	 * Convenience form that wraps a drawable resource in a wrap-content ImageView.
	 */
	private void startCompleteAnim(ViewGroup v, int id, Animation.AnimationListener listener) {
		final ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setImageResource(id);
		startCompleteAnim(v, imageView, listener);
	}


	public void finilize(Boolean terminate) {
		// Only stores the current coin count locally; terminate does not change what happens.
		int coin = (int)JNILib.getCoinCount();
		CoinUtils.saveLatestCoins(context, coin);
	}

	public interface DataSaveListener {
		/**
		 * latestCoin is the server total when isOnline is true, otherwise the locally stored
		 * count.
		 */
		public void onSaved(int latestCoin, boolean isOnline);
	}
	
	private void saveData(boolean dailyAdd, final DataSaveListener listener) {
		// Local coins are always saved first. With dailyAdd the delta is synced and the listener
		// waits for that. Without it, the listener runs at once with the stored count and false.
		saveCoins();
		if (dailyAdd) {
			saveDeltaCoins(new DataSaveListener() {
				@Override
				public void onSaved(int latestCoin, boolean isOnline) {
					if (listener != null) {
						listener.onSaved(latestCoin, isOnline);
					}
				}
			});
		} else if (listener != null) {
			listener.onSaved(CoinUtils.getLatestCoins(context), false);
		}
	}
	
	public void saveCoins() {
		final int newCoin = (int)JNILib.getCoinCount();
		CoinUtils.saveLatestCoins(context, newCoin);
		int maxcoin = (int)JNILib.getMaxCoinCount();
		// Stores the max count from JNILib as the record.
		CoinUtils.setCoinMaxRecord(context, maxcoin);
	}
	
	public void saveDeltaCoins(DataSaveListener listener) {
		saveDeltaCoins(listener, -1, 0);
	}
	
	public void saveDeltaCoins(final DataSaveListener listener, long coinTmp, int deltaTmp) {
		long coin;
		int delta;
		// A negative coinTmp means no override: the count comes from JNILib and the delta from
		// getDeltaCoinCount(1). For example, openRanking after its own login passes (1000, 0) and
		// both values are used as given.
		if(coinTmp < 0) {
			coin = (long)JNILib.getCoinCount();
			delta = (int)JNILib.getDeltaCoinCount(1);
		} else {
			coin = coinTmp;
			delta = deltaTmp;
		}
		final long fCoin = coin;
		final int fDelta = delta;

		Log.d(TAG, "coin: " + fCoin);
		Log.d(TAG, "delta: " + fDelta);

		// The same delta is passed back to JNILib before any server call, whether the player is
		// logged in or not.
		JNILib.addDeltaCoinCount(1, fDelta);
		if (CommonUtil.isLoggedIn(context)) {
			CoinUtils.addCoinOnServer((Activity)context, fDelta, new CoinUtils.CoinAddListener() {
				@Override
				public void onAddedSuccess(int newCoin, int delta) {
					CoinUtils.saveLatestCoins(context, newCoin);
					
					// The delta's sign picks the call: +50 calls getPoint(50) and -30 calls
					// usePoint(30). Zero calls neither.
					if (fDelta > 0) {
						// addPoint
						client.getPatriotClient().getPoint(fDelta);
					} else if (fDelta < 0) {
						// subtractPoint
						client.getPatriotClient().usePoint(Math.abs(fDelta));
					}
					if (listener != null) {
						listener.onSaved(newCoin, true);
					}
				}
				@Override
				public void onAddedError(Throwable deltaError) {
					// On a server failure the listener still runs, with the locally stored count
					// and isOnline false, so finish flows go on offline.
					if (listener != null) {
						listener.onSaved(CoinUtils.getLatestCoins(context), false);
					}
				}
			});
			// Both posts go out without waiting for the coin add. The absolute score is posted
			// only after the incremental post succeeds.
			client.postTodayDeltaCoin(fDelta);
			client.postScoreIncremental(1, fDelta, new CoinPlazaClient.Listener<Long>() {
					public void onSuccess(Long result) {
						client.postScore(1, fCoin);
					}

					@Override
					public void onError(CoinPlazaClient.SPError error) {

					}
			});
		} else {
			// When logged out the delta is only added locally, and the listener runs at once.
			CoinUtils.addCoinDelta(context, fDelta);
			if (listener != null) {
				listener.onSaved(CoinUtils.getLatestCoins(context), false);
			}
		}
	}
	
	public void saveDeltaCoins() {
		saveDeltaCoins(null);
	}

	// ******************************************************************


	/**
	 * 画面・実行状態をもとに戻す.
	 */
	private void resume() {
		// The common "back to play" step for every non-finishing path: clear the dialog state,
		// then resume JNILib.
		setDialogState(DIALOG_STATE_NONE);
		JNILib.resume();
	}


	/**
	 * アメゴールドの現在の額を取得する.
	 */
	public void updateAmeGold() {
		// Runs the login check and request on a new thread. Success is reported as
		// EVENT_GET_AMEGOLD (-1, gold), and errors are ignored.
		if (client == null) { return; }
		new Thread(new Runnable() {
			public void run() {
				if (!CommonUtil.isLoggedIn(context)) {
					return;
				}
				client.getAmegold(new CoinPlazaClient.Listener<Integer>() {
					public void onSuccess(Integer gold) {
						sendGameEvent(GameEvent.EVENT_GET_AMEGOLD, -1, gold.intValue());
					}
					public void onError(CoinPlazaClient.SPError error) {

					}
				});
			}
		}).start();
	}


	/**
	 * ゲーム終了.
	 */
	public void finish(Boolean terminate, boolean isOnline) {
		// Records finish time, count and network mode, and schedules coin generation with the
		// given action string. With terminate it starts CoinPusherTitle and closes this Activity.
		long time = CommonUtil.getTime(context);
		if(client != null) {
			client.cancel();
		}
		CommonUtil.saveFinishTime(context, time);
		CommonUtil.plusFinishCount(context);
		CommonUtil.saveLastNetworkMode(context, isOnline);
		CommonUtil.startCoinGenerationNotPlay(context, time,
				"jp.co.cyberagent.coinplaza.ACTION_LIMIT_GENERATION");
		
		if (terminate) {
			Intent intent = new Intent(context, (CoinPusherTitle.class));
			context.startActivity(intent);
			((Activity)context).finish();
		}
	}
	
	
	/**
	 * ゲーム終了.
	 */
	public void finish(Boolean terminate) {
		// The variant used by the dialog flows. It neither cancels the client nor saves the
		// network mode. It returns RESULT_OK with the login state under INTENT_KEY_LOGIN to
		// whoever started the Activity.
		long time = CommonUtil.getTime(context);
		CommonUtil.saveFinishTime(context, time);
		CommonUtil.plusFinishCount(context);
		CommonUtil.startCoinGenerationNotPlay(context, time,
				"jp.co.cyberagent.coinplaza.ACTION_LIMIT_GENERATION");
		if (terminate) {
			CommonUtil.load(context);
			Intent i = new Intent();
			i.putExtra("INTENT_KEY_LOGIN", CommonUtil.isLoggedIn(context));
			((Activity)context).setResult(Activity.RESULT_OK, i);
			((Activity)context).finish();
		}
	}

	
	/**
	 * ゲーム開始時のコインを設定する.
	 */
	public void setInitialCoin(int i) {
		initialCoin = i;
		if(client != null) {
			// Setting the starting coins also resets the client.
			client.reset();
		}
	}
	

	/**
	 * ゲーム開始時のコインを返す.
	 */
	public int getInitialCoin() {
		return initialCoin;
	}


	/**
	 * 日々のコインを設定する.
	 */
	public void setDailyCoin(int i) {
		dailyCoin = i;
	}


	/**
	 * 日々のコインを取得する.
	 */
	public int getDailyCoin() {
		return dailyCoin;
	}

	
	/**
	 * コイン生成数を設定する.
	 */
	public void setGeneratedCoin(int i) {
		generatedCoin = i;
	}


	/**
	 * コイン生成数を取得する.
	 */
	public int getGeneratedCoin() {
		return generatedCoin;
	}

	
	/**
	 * ゲームモードを取得する.
	 */
	public int getMode() { return mode; }


	/**
	 * 初回ログインボーナスのアニメーションを表示する.
	 */
	private void doFirstLoginBonusAnim(final ViewGroup root) {
		// A transparent full-screen layer shows the bonus layout with the number 300, the same 300
		// tweetMelvozaNow adds. It fades and zooms in over 250 ms and starts fading out 2500 ms
		// later. root is made visible when it is removed.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout centerLayout = new LinearLayout(context);
		centerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		centerLayout.setGravity(Gravity.CENTER);
		centerLayout.setBackgroundColor(Color.parseColor("#00000000"));
		View layout = inflater.inflate(R.layout.shop_first_bonus_layout, centerLayout);
		ViewGroup numbers = (ViewGroup) layout.findViewById(R.id.shop_first_bonus_numbers);
		final View n = CommonUtil.getNumberViews(context, 300, OMAKE_COUNT_NUMBER_RESOURCE_ID);
		numbers.addView(n);
		root.addView(centerLayout);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(250);
		Animation zoom = android.view.animation.AnimationUtils.loadAnimation(context,
				jp.co.cyberagent.coinplaza.mypage.R.anim.zoom);
		zoom.setDuration(250);
		centerLayout.startAnimation(fadeIn);
		layout.startAnimation(zoom);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
				a.setDuration(500);
				a.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						root.removeView(centerLayout);
						root.setVisibility(View.VISIBLE);
					}
				});
				centerLayout.startAnimation(a);
			}
		}, 2500);
	}


	/**
	 * Melvoza なうへ投稿する.
	 */
	private void tweetMelvozaNow(final ViewGroup v, final ConfirmPostDialog dialog, final String text, final boolean isFinish) {
		// The request runs on a new thread. postNow may log in first, and isFirstLogin is
		// remembered for the success callback. On either error the dialog shows its error
		// animation and stays open.
		new Thread(new Runnable() {
			public void run() {
				final int insen = givePostIncentive();
				client.postNow(text, new CoinPlazaClient.PostNowListener() {
					private boolean isFirstLogin;

					@Override
					public void onLoginSuccess(UserStatus status) {
						isFirstLogin = status.isFirstLogin == 1;
						// EVENT_LOGIN_SUCCESS is sent only when this post caused the login.
						if (status.translatedFromNoLogin) {
							sendGameEvent(GameEvent.EVENT_LOGIN_SUCCESS, status.coin, 0, status.gold);
						}
					}

					@Override
					public void onLoginError(CoinPlazaClient.SPError e) {
						dialog.startErrorAnim(new AnimationAdapter());
					}

					@Override
					public void onPostNowSuccess(String result) {
						dialog.dismiss();
						CommonUtil.saveLoginFlag(context, true);
						// On a first login the bonus animation plays and the post result waits
						// 3500 ms. The coins then added are insen + 300, so with insen 0 the count
						// rises by 300.
						if (isFirstLogin) {
							doFirstLoginBonusAnim(v);
							handler.postDelayed(new Runnable() {
								public void run() {
									onPostSuccess(v, isFinish, false, insen, new AnimationAdapter() {
										@Override
										public void onAnimationEnd(Animation animation) {
											JNILib.setCoinCount(JNILib.getCoinCount(), insen + 300);
											saveData(true, new DataSaveListener() {
												@Override
												public void onSaved(int latestCoin, boolean isOnline) {
													if (isFinish) {
														finish(true);
													}
												}
											});
										}
									});
								}
							}, 3500);
						} else {
							// follow is false, so this path never asks about following.
							onPostSuccess(v, isFinish, false, insen, new AnimationAdapter() {
								@Override
								public void onAnimationEnd(Animation animation) {
									JNILib.setCoinCount(JNILib.getCoinCount(), insen);
									saveData(true, new DataSaveListener() {
										@Override
										public void onSaved(int latestCoin, boolean isOnline) {
											if (isFinish) {
												finish(true);
											}
										}
									});
								}
							});
						}
					}

					@Override
					public void onPostNowError(Throwable e) {
						dialog.startErrorAnim(new AnimationAdapter());
					}
				});
			}
		}).start();
	}


	/**
	 * Twitterへ投稿する.
	 */
	private void tweetTwitter(final ViewGroup v, final ConfirmPostDialog dialog, final String text, final boolean isFinish) {
		// The manager is kept in the field because pressBackKey uses it to cancel a pending
		// authorisation. insen is computed on the calling thread before the tweet is posted.
		if (twitterManager == null) {
			twitterManager = new TwitterManager(getContext(), v);
		}
		final int insen = givePostIncentive();
		v.post(new Runnable() {
			public void run() {
				twitterManager.tweet(text, new TwitterManager.TwitterListener() {
					@Override
					public void onSuccess() {
						dialog.dismiss();
						// follow is true, so after the completion animation the follow check in
						// confirmFollow may run.
						onPostSuccess(v, isFinish, true, insen, new AnimationAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								JNILib.setCoinCount(JNILib.getCoinCount(), insen);
							}
						});
					}

					@Override
					public void onError() {
						dialog.startErrorAnim(new AnimationAdapter());
					}
				});
			}
		});
	}
	

	// ******************************************************************
	// メイン画面のアニメーション系


	private static class ViewFactory {
		/**
		 * Layout kinds numbered on their own, apart from the HANDLE_ANIM_* codes. For example,
		 * HANDLE_ANIM_FAILURE is 9 while FAILURE here is 4.
		 */
		public static final int FIRST_LOGIN_BONUS = 1;
		public static final int FINISH_POST = 2;
		public static final int FINISH_POST_INSEN = 3;
		public static final int FAILURE = 4;
		public static final int FINISH_BUY_ITEM_COIN = 5;
		public static final int FINISH_BUY_ITEM_AMEGOLD = 6;
		public static final int FINISH_FOLLOW = 7;
		public static final int FAILURE_NETWORK = 8;

		public static View create(Context context, int type) {
			return create(context, type, null);
		}

		/**
		 * Every case fills the same dim full-screen layout. inflate with a root attaches to
		 * centerLayout and returns it, so each non-null result is centerLayout. Null comes back
		 * for an unknown type, or for FINISH_BUY_ITEM_AMEGOLD without an "insen" entry.
		 */
		public static View create(Context context, int type, Map<String, Object> param) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			//最外rootのlayout
			LinearLayout centerLayout = new LinearLayout(context);
			centerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			centerLayout.setGravity(Gravity.CENTER);
			centerLayout.setBackgroundColor(Color.parseColor("#66000000"));
			
			//アニメーションに渡す内容
			View layout = null;

			switch(type) {
				case FIRST_LOGIN_BONUS:
					{
						layout = inflater.inflate(R.layout.shop_first_bonus_layout, centerLayout);
						ViewGroup numbers = (ViewGroup) layout.findViewById(R.id.shop_first_bonus_numbers);
						final View n = CommonUtil.getNumberViews(context, 300, OMAKE_COUNT_NUMBER_RESOURCE_ID);
						numbers.addView(n);
					}
					break;
				case FINISH_POST:
					{
						ImageView image = new ImageView(context);
						image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						image.setImageResource(R.drawable.game_word_toukoukanryou);
						
						centerLayout.addView(image);
						layout = centerLayout;
					}
					break;
				case FINISH_POST_INSEN:
					{
						final ImageView kanryou = new ImageView(context);
						kanryou.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						kanryou.setImageResource(R.drawable.game_word_toukoukanryou);
						final ImageView desc = new ImageView(context);
						desc.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						desc.setImageResource(R.drawable.game_text_1nichi5kai);
						
						final ImageView plus = new ImageView(context);
						plus.setImageResource(R.drawable.dailychallenge_font_plus);
						final ImageView coin = new ImageView(context);
						coin.setImageResource(R.drawable.dailychallenge_font_coin);
						// The digit view here is always built from 5, unlike onPostSuccess, which
						// shows the insen it is given.
						final View n = CommonUtil.getNumberViews(context, 5, OMAKE_COUNT_NUMBER_RESOURCE_ID);
						LinearLayout coinLayout = new LinearLayout(context);
						coinLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						coinLayout.setOrientation(LinearLayout.HORIZONTAL);
						coinLayout.setPadding(0, 12, 0, 12);
						coinLayout.addView(plus);
						coinLayout.addView(n);
						coinLayout.addView(coin);
						LinearLayout layout2 = new LinearLayout(context);
						layout2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						layout2.setOrientation(LinearLayout.VERTICAL);
						layout2.setGravity(Gravity.CENTER);
						layout2.addView(kanryou);
						layout2.addView(coinLayout);
						layout2.addView(desc);
						layout2.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						centerLayout.addView(layout2);

						layout = centerLayout;						
					}
					break;
				case FAILURE:
					{
						ImageView image = new ImageView(context);
						image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						image.setImageResource(R.drawable.common_word_shippai);
						
						centerLayout.addView(image);
						layout = centerLayout;	
					}
					break;
				case FINISH_BUY_ITEM_COIN:
					{
						layout = inflater.inflate(R.layout.shop_sucess_purchase, centerLayout);
						View insen = layout.findViewById(R.id.shop_success_purchase_insen);
						View omake = layout.findViewById(R.id.shop_success_purchase_omake);
						// Coin purchases hide both bonus rows; only the gold case shows them.
						insen.setVisibility(View.GONE);
						omake.setVisibility(View.GONE);
					}
					break;
				case FINISH_BUY_ITEM_AMEGOLD:
					{
						if(param == null) {
							return null;
						}
						if(param.get("insen") == null) {
							return null;
						}
						// The value is unboxed to int; animHandler stores it from
						// AmeGoldCheatItem.insen.
						int insenNum = (Integer)param.get("insen");
						
						layout = inflater.inflate(R.layout.shop_sucess_purchase, centerLayout);
						View insen = layout.findViewById(R.id.shop_success_purchase_insen);
						View omake = layout.findViewById(R.id.shop_success_purchase_omake);
						ViewGroup numbers = (ViewGroup) layout.findViewById(R.id.shop_success_purchase_insen_numbers);
						final View n = CommonUtil.getNumberViews(context, insenNum, OMAKE_COUNT_NUMBER_RESOURCE_ID);
						numbers.addView(n);
						insen.setVisibility(View.VISIBLE);
						omake.setVisibility(View.VISIBLE);
					}
					break;
				case FINISH_FOLLOW:
					{
						ImageView image = new ImageView(context);
						image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						image.setImageResource(R.drawable.game_word_follow);
						
						centerLayout.addView(image);
						layout = centerLayout;	
					}
					break;
				case FAILURE_NETWORK:
					{
						layout = inflater.inflate(R.layout.shop_error_network_layout, centerLayout);
					}
					break;
				default:
					return null;
			}
			
			return layout;
		}
	}

	/**
	 * アニメーションを終了する.
	 */
	public void onEventEnd(int data) {
		// Only EVENT_BUY_ITEM_END is forwarded; every other value is ignored.
		switch(data) {
			case GameEvent.EVENT_BUY_ITEM_END:
				sendGameEvent(data);
				break;	
		}
	}

	
	// ******************************************************************
	

	/**
	 * ランキング情報を再取得する.
	 */
	public void requestAllRanking() {
		// Results arrive later in onReceivedRankingResultAll; when logged out nothing is
		// requested.
		if(CommonUtil.isLoggedIn(context)){
			client.requestAllRanking();
		}
	}


	@Override
	public void onReceivedRankingResult(RankingRequest request,
			RankingResult results) {}


	@Override
	public void onReceivedRankingResultAll(int requestId, List<RankingResult> resultList) {
		// Each successful non-empty list adds a white header line, then a red notice line when its
		// total count is under 100, then up to 10 entries with nicknames cut at 15 characters. Two
		// lists, one with total 50 and 3 entries and one with total 200 and 12 entries, give count
		// 3 and rankingCount 13, so 16 is reported.
		LogUtil.d(TAG, "GameMain#onReceivedRankingResult: list.size=" + resultList.size());

		int count = 0;
		int rankingCount = 0;
		float size = 14;
		for (RankingResult result1 : resultList) {
			RankListData rankListData = result1.getData();
			if (result1.isSuccess()) {
				LogUtil.d(TAG, "rankListData.getName: " + rankListData.getName());
				if(rankListData.getList() != null && rankListData.getList().size() > 0) {
					drawText("【" + rankListData.getName() + "】", size, 255, 255, 255);
					count++;
					if (rankListData.getTotalCount() < 100) {
						drawText("只今集計中", size, 255, 0, 0);
						count++;
					}

					Iterator<RankData> i = rankListData.getList().iterator();
					for (int j = 0; j < 10; j++) {
						if (i.hasNext()) {
							RankData rankData = i.next();
							String rankStr = rankData.getRank() + "位";
							String name = StringUtils.omit(rankData.getProfile().getNickname(), 15, "...");
							String score = rankData.getScore() + "枚";
							String str = rankStr + " " + name + " - " + score;
							drawText(str, size, 255, 255, 255);
							rankingCount++;
						}
					}
				}
			}
		}

		// Only the line count is sent; the drawn lines stay in the shared texture until getTexture
		// hands it over.
		sendGameEvent(GameEvent.EVENT_RANKING_REFRESH, count + rankingCount, 0, 0, 0,null);
	}
	
	private Texture texture;
 
	/**
	 * The 512×512 texture is created on first use, and each call appends one text line and returns
	 * its Sprite.
	 */
	public Sprite drawText(String str, float size, int red, int green, int blue) {
		if(texture == null) {
			texture = new Texture();
			texture.createBitmap(512, 512);
		}
		return texture.addDrawText(str, size, red, green, blue);
	}
 
	/**
	 * The texture is returned and the field cleared in finally, so the next drawText starts a
	 * fresh texture. Without any drawText, this returns null.
	 */
	public Texture getTexture() {
		if(texture != null) {
			texture.optimize();
		}
		try {
			return texture;
		} finally {
			texture = null;
		}
	}

	
	// ******************************************************************

	public void downloadCoin(){
		// Only logs the server values; nothing is stored or sent to the game.
		client.getMoney(true, new CoinPlazaClient.MoneyListener() {
			@Override
			public void onGetMoneySuccess(String melvozaId, int coin, int gold) {
				Log.d("ABC", melvozaId + ": coin=" + coin + ", amegold=" + gold);
			}

			@Override
			public void onGetMoneyError(Throwable throwable) {
				Log.d("ABC", "", throwable);
			}
		});
	}

	// ******************************************************************


	@Override
	public void onLogin(boolean isFirstLogin) {
		// Reports the login to the game, refreshes ranking and face image, then runs any deferred
		// action. The 3500 ms first-login delay matches the wait used after the bonus animation.
		sendGameEvent(GameEvent.EVENT_GET_LOGIN_FLAG, 1);
		requestAllRanking();
		
		loadFaceImage();
		
		if(runnableAfterLogin != null) {
			long postDelay = 0;
			if(isFirstLogin) {
				postDelay = 3500;
			}
			handler.postDelayed(runnableAfterLogin, postDelay);
		}
	}

	
	public boolean hasPigg() {
		return hasPigg;
	}
	
	public void setHasPigg(boolean hasPigg) {
		this.hasPigg = hasPigg;
	}
	
	/**
	 * Pigg登録ダイアログを開く.
	 */
	private void createPigg(final boolean isFromRanking) {
		// Needs a connection and a logged-in id; a null id does nothing. The window shares the
		// KeyLock, and the game is paused right after the window is shown.
		if(!NetworkUtil.isConnected(context)){
			animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE_NETWORK);
			return;
		}
		final String melvozaId = client.getLoginUserMelvozaId();
		if (melvozaId != null) {
			handler.post(new Runnable() {
				public void run() {
					createPigWindow = new CreatePiggWindow(root, melvozaId, soundManager);
					createPigWindow.setKeyLock(lock);
					createPigWindow.setOnShowListener(new CreatePiggWindow.OnShowListener() {
						@Override
						public void onShow() {
						}
					});
					createPigWindow.setOnDismissListener(new CreatePiggWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							createPigWindow = null;
							// When opened from ranking, the game stays paused; the ranking
							// window's own dismiss listener resumes it.
							if (!isFromRanking) {
								JNILib.resume();
								view.resume();
							}
							
							
							refreshPiggFace();
						}
					});
					createPigWindow.show();
					JNILib.pause();
					view.pause();
				}
			});
		}
	}

	/**
	 * Fetches the face only when getExistpigg() is 1. Success updates an open ranking window and
	 * reloads the face for the game. Both error callbacks do nothing.
	 */
	public void refreshPiggFace() {
		client.getLoginUserPiggProfile(new CoinPlazaClient.Listener<GetUserResult>() {
			@Override
			public void onSuccess(GetUserResult result) {
				if (result.getExistpigg() == 1) {
					client.getPiggFace(client.getLoginUserMelvozaId(), result, CoinPlazaClient.PiggAction.DEFAULT, "FL", new CoinPlazaClient.Listener<CoinPlazaClient.PiggFace>() {
						@Override
						public void onSuccess(CoinPlazaClient.PiggFace piggFace) {
							if(rankingWindow != null) {
								rankingWindow.setLoginUserPiggFace(piggFace);
							}
							
							loadFaceImage();
						}
	
						@Override
						public void onError(CoinPlazaClient.SPError error) {
	
						}
					});
				}
			}

			@Override
			public void onError(CoinPlazaClient.SPError spError) {

			}
		});
	}
	
	/**
	 * Opens a file in the app's private storage. Null comes back when the file is missing or
	 * ImageData cannot decode it.
	 */
	public ImageData loadImageLocal(String fileName, int w, int h){
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
		} catch (IOException e) {
			return null;
		}
		
		ImageData data = new ImageData();
		if(!data.loadImage(in)){
			return null;
		}
		return data;
	}
	
	/**
	 * Same chunked read as loadAsset, but from the app's private files.
	 */
	public byte[] loadLocalFile(String fileName){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = context.openFileInput(fileName);
			byte[] b = new byte[8192];
			int len;
			while ((len = is.read(b)) >= 0) {
				baos.write(b, 0, len);
			}
		} catch (Exception e) {
			Log.w(TAG, "loadLocalFile:" + fileName, e);
			return null;
		} catch(OutOfMemoryError e) {
			Log.w(TAG, "loadLocalFile:" + fileName, e);
			return null;
		} finally {
			if(is != null) try { is.close(); } catch(Exception e) {}
		}
		return baos.toByteArray();
	}
	

	/**
	 * Piggの顔画像を読み込み、ゲームへ通知する.
	 */
	public void loadFaceImage() {
		// Success sends (-1, 1, path). On error, result is 1 for PiggNotFoundException and 0
		// otherwise. A cached path is sent with -1 if one exists, otherwise the error code with a
		// null path.
		client.getImageFace(new CoinPlazaClient.Listener<String>() {
			@Override
			public void onSuccess(String filePath) {
				sendGameEvent(GameEvent.EVENT_FACE_IMAGE, -1, 1, 0, 0, filePath);
			}

			@Override
			public void onError(CoinPlazaClient.SPError error) {
				int result = 0;
				if(error.getError() instanceof PiggNotFoundException){
					result = 1;
					Log.d("Common", "    Pigg not found");
				} else {
					Log.d("Common", "    Not authrized");
				}
				String filePath = client.getImageFaceCache();
				if(filePath != null) {
					sendGameEvent(GameEvent.EVENT_FACE_IMAGE, -1, result, 0, 0, filePath);
				} else {
					sendGameEvent(GameEvent.EVENT_FACE_IMAGE, error.getCode(), result, 0, 0, null);
				}
			}
		});
	}
	
	// ******************************************************************


	public GameView getGameView() {
		return view;
	}

	public CoinPlazaClient getClient() {
		return client;
	}

	// ******************************************************************

	public static final int SUCCESS = -1;

	/**
	 * CANCEL and ILLEGAL_ARGUMENT, with SUCCESS above, are the first value of the EVENT_BUY_ITEM
	 * reply. A server error code goes in the same place.
	 */
	public static final int CANCEL = 1000;

	public static final int ILLEGAL_ARGUMENT = 1001;


	/**
	 * ソシャゲ基盤に関係するショップ処理を行うクラス.
	 */
	private class Shop {

		/**
		 * Created in the constructor of Shop, which runs during GameMain's field setup, so it
		 * binds to the looper of the thread building GameMain.
		 */
		private Handler handler;


		public Shop() {
			handler = new Handler();
		}


		/**
		 * アイテムを買う.
		 */
		public void buyItem(final int type, final int cost) {
			// The dialog sits on animationLayer and shares the KeyLock. Dismissal clears
			// purchaseDialog, which pressBackKey and dialogHandler check. Permit branches on the
			// item's money kind, and deny reports CANCEL.
			purchaseDialog = new ConfirmBuyDialog(animationLayer);
			purchaseDialog.setItem(ITEMS[type]);
			purchaseDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					purchaseDialog = null;
				}
			});
			purchaseDialog.setSoundManager(soundManager);
			purchaseDialog.setKeyLock(lock);
			purchaseDialog.setOnConfirmPurchaseListener(new ConfirmBuyDialog.OnConfirmPurchaseListener() {
				@Override
				public void onPermitPurchase() {
					CheatItem item = ITEMS[type];

					switch(item.money){
					case CheatItem.MONEY_COIN:
						buyCoinItem(item);
						break;
					case CheatItem.MONEY_AMEGOLD:
						buyAmegoldItem(item, cost);
						break;
					default:
						sendGameEvent(GameEvent.EVENT_BUY_ITEM, ILLEGAL_ARGUMENT, 0, 0, 0);
						break;
					}
				}

				@Override
				public void onDenyPurchase() {
					sendGameEvent(GameEvent.EVENT_BUY_ITEM, CANCEL, 0, 0, 0);
				}
			});
			// show is posted so it runs on a later turn of Shop's handler.
			handler.post(new Runnable() {
				public void run() {
					purchaseDialog.show();
				}
			});
		}


		
		/**
		 * Adds item.ratio units to the stored count; no coin amount is deducted in this method.
		 * The game receives (SUCCESS, index, ratio, 0), and the dialog closes through
		 * dialogHandler. The purchase animation then ends the flow with EVENT_BUY_ITEM_END.
		 */
		private void buyCoinItem(CheatItem item) {
			itemMgr.addItemCount(item.type, item.ratio);
			int itemType = getTypeFromCheatItem(item);
			sendGameEvent(GameEvent.EVENT_BUY_ITEM, SUCCESS, itemType, item.ratio, 0);
			client.getPatriotClient().buy(item, item.getOriginalPrice());
			dialogHandler.sendEmptyMessage(HANDLE_CLOSE_BUY_DIALOG);
			animHandler.sendEmptyMessage(HANDLE_ANIM_FINISH_BUY_ITEM_COIN);
			view.postDelayed(new Runnable() {
				public void run() {
				}
			}, 3500);
		}
		
		
		private void buyAmegoldItem(final CheatItem item, final int cost) {
			// Gold is spent on the server first; counts change only in the success callback.
			client.useAmegold(cost, item.getItemName(), new CoinPlazaClient.Listener<Integer>() {
				public void onSuccess(Integer gold) {
					// A non-gold item is only logged: no count change and no reply to the game.
					if (!(item instanceof AmeGoldCheatItem)) {
						Log.e(TAG, "item is not AmeGoldCheatItem.");
						Log.e(TAG, "item.type: " + item.type);
					} else {
						// 購入処理
						itemMgr.addItemCount(item.type, item.ratio);
						dialogHandler.sendEmptyMessage(HANDLE_CLOSE_BUY_DIALOG);
						
						AmeGoldCheatItem ameItem = (AmeGoldCheatItem) item;
						int itemType = getTypeFromCheatItem(item);
						int insen = ameItem.insen;
						// The fourth value carries the item's insen, which the animation below
						// also shows.
						sendGameEvent(GameEvent.EVENT_BUY_ITEM, SUCCESS, itemType, item.ratio, insen);
						client.getPatriotClient().buy(item, item.getOriginalPrice());

						Message msg = Message.obtain();
						msg.what = HANDLE_ANIM_FINISH_BUY_ITEM_AMEGOLD;
						// The item travels in msg.obj; animHandler casts it to AmeGoldCheatItem,
						// which the check above guarantees.
						msg.obj = item;
						animHandler.sendMessage(msg);
						animationLayer.postDelayed(new Runnable() {
							public void run() {
							}
						}, 3500);
					}
				}

				@Override
				public void onError(CoinPlazaClient.SPError error) {
					dialogHandler.sendEmptyMessage(HANDLE_CLOSE_BUY_DIALOG);
					int itemType = getTypeFromCheatItem(item);
					sendGameEvent(GameEvent.EVENT_BUY_ITEM, error.getCode(), itemType);
					// Codes 1 and 5 show the network animation, whose end sends EVENT_END_PAUSE.
					// Code 4 shows nothing more. Any other code shows the failure word and sends
					// EVENT_BUY_ITEM_END after 3500 ms.
					if (error.getCode() == 1 || error.getCode() == 5) {
						animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE_NETWORK); //通信エラー表示
					} else if(error.getCode() != 4) {
					 	// コード4以外のエラーの場合は失敗メッセージを表示して閉じる
						animHandler.sendEmptyMessage(HANDLE_ANIM_FAILURE);
						view.postDelayed(new Runnable() {
							public void run() {
								onEventEnd(GameEvent.EVENT_BUY_ITEM_END);
							}
						}, 3500);
					}
				}
			});
		}

		
		/**
		 * Linear search by type string. For example, an item of type "AMEGOLD_2" gives 4, and an
		 * unknown type gives -1.
		 */
		private int getTypeFromCheatItem(final CheatItem item) {
			for(int i=0;i<ITEMS.length;i++) {
				if(item.type.equals(ITEMS[i].type)) {
					return i;
				}
			}
			return -1;
		}
	}


	/**
	 * Created lazily by openWebBrowser for browser type 2 and reused after that.
	 */
	private WebView webView;

	
	// ================================================================
	// リソース
	
	
	/** テクスチャのリソースID. */
	private static final int[] textureIDs = {
		R.drawable.game_coin,
		R.drawable.game_coin_sakura,
		R.drawable.game_tex_stage,
		R.drawable.game_sharedtex_1,
		R.drawable.game_sharedtex_2,
		R.drawable.game_sharedtex_3,
		R.drawable.game_super_ball,
		R.drawable.game_akuma_ball,
		R.drawable.game_treasure,
		R.drawable.game_special_treasure,
		R.drawable.game_hatena,
		R.drawable.game_effect_sharedtex,
		R.drawable.game_common,
		R.drawable.game_coin,
		R.drawable.game_coinl,
		R.drawable.game_coinsl,
		R.drawable.shop_tex,
		0,
		R.drawable.game_tutorial,
	};


	/** モデルファイル名. */
	private static final String[] figureNames = {
		"model/coin.model", "model/hole.model", "model/hole_w.model", "model/pusher.model",
		"model/stage.model", "model/wall_l.model", "model/wall_r.model", "model/wall_half_l.model",
		"model/wall_half_r.model", "model/holeplate.model", "model/holeplate_w.model", "model/ball.model",
		"model/treasure.model", "model/treasure_sp.model", "model/hatena.model",
	};
	
	
	/** サウンド式. */
	private static final String[] SE_SOUND_NAME = {
		"coin", "get", "get_dark", "reelkaiten", "slot_atari3", "slot_zannenn",
		"coindrop_to_hole", "item_drop", "wall_rise", "pusher_long", "addcoin_timer", "akuma_fall",
		"horyu_lamp", "get_dark_end", "bingo1", "bingo2", "bingo_normal", "bingo_win_a", "bingo_win_b",
		"bingo_next", "tap", "lvup", "regi",
	};


	// ******************************************************************


	/**
	 * ゲームViewの設定を行う.
	 */
	public void setGameView(GameView view) {
		// Until this is set, sendGameEvent retries every 1000 ms instead of delivering.
		this.view = view;
	}


	/**
	 * アニメーション表示用のレイヤーを設定する.
	 */
	public void setAnimationLayout(ViewGroup layout) {
		// Needed before any animHandler animation or purchase dialog, since both attach to this
		// layer.
		animationLayer = layout;
	}


	/**
	 * Same search as Shop.getTypeFromCheatItem.
	 */
	protected int getTypeFromCheatItem(final CheatItem item) {
		for(int i=0;i<ITEMS.length;i++) {
			if(item.type.equals(ITEMS[i].type)) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * ダイアログの状態を設定する.
	 */
	public void setDialogState(int state) {
		// The int is boxed into the dialogState field that pressBackKey switches on.
		dialogState = state;
	}
	
	
	/**
	 * BgmPlayer
	 */
	public BGMPlayer getBgmPlayer() {
		return bgmPlayer;
	}	

	// ================================================================
	// Track
	
	
	/**
	 * ページビューまたはイベントを記録する.
	 */
	public void track(final boolean isPage, final String arg1, final String arg2, final String arg3) {
		// Posted to the handler. With isPage only arg1 is used, as the page name; otherwise all
		// three form an event.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isPage) {
					TrackerUtil.trackPageView(arg1);
				} else {
					TrackerUtil.trackEvent(arg1, arg2, arg3);
				}
			}
		});
	}

	
	// ================================================================
	// ログインボーナス

	
	/**
	 * ログインボーナス
	 */
	public void setLoginBonus(int loginBonus) {
		this.loginBonus = loginBonus;
	}
	
	
	/**
	 * ログインボーナス
	 */
	public int getLoginBonus() {
		return loginBonus;
	}
	
	
	// ================================================================
	// sendGameEvent

	
	public void sendGameEvent(final int type, final int param1, final int param2,
			final int param3, final int param4, final String param5) {

		// With no view yet, the same call is retried every 1000 ms for as long as view stays null.
		// Once set, JNILib.sendGameEvent runs through GameView.queueEvent, on whatever thread that
		// queue uses.
		if (view == null) {
			// Viewが設定されるまで待って再送する
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendGameEvent(type, param1, param2, param3, param4, param5);
				}
			}, 1000);
		} else {
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					JNILib.sendGameEvent(type, param1, param2, param3, param4, param5);
				}
			});
		}
	}
	
	
	/**
	 * These overloads fill missing values with 0 and param5 with null.
	 */
	public void sendGameEvent(final int type, final int param1, final int param2, final int param3, final int param4) {
		sendGameEvent(type, param1, param2, param3, param4, null);
	}
	
	
	public void sendGameEvent(final int type, final int param1, final int param2, final int param3) {
		sendGameEvent(type, param1, param2, param3, 0, null);
	}
	
	
	public void sendGameEvent(final int type, final int param1, final int param2) {
		sendGameEvent(type, param1, param2, 0, 0, null);
	}
	
	
	public void sendGameEvent(final int type, final int param1) {
		sendGameEvent(type, param1, 0, 0, 0, null);
	}


	public void sendGameEvent(int type) {
		sendGameEvent(type, 0, 0, 0, 0, null);
	}


	public void addItemDebug(CheatItem item, int num) {
	}
	
	/**
	 * Created during GameMain's field setup, so it runs on that thread's looper. Purchase
	 * callbacks send HANDLE_CLOSE_BUY_DIALOG here to close the dialog on that thread.
	 */
	private Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HANDLE_CLOSE_BUY_DIALOG: {
					if(purchaseDialog != null) {
						purchaseDialog.dismiss();
					}
					break;
				}
			}
		}	
	};
	
	/**
	 * Each case builds a ViewFactory view and plays a CenterAnimation on animationLayer that holds
	 * the KeyLock while it runs. Post animations send EVENT_FINISHED_TWEET unless isFinishing is
	 * set. Purchase animations play "regi" and end with EVENT_BUY_ITEM_END.
	 */
	private Handler animHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HANDLE_ANIM_FINISH_POST: {
					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FINISH_POST));
					anim.setAnimationListener(new CenterAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd() {
							if (!isFinishing) {
								sendGameEvent(GameEvent.EVENT_FINISHED_TWEET);
							}
						}
					});
					anim.setKeyLock(lock);
					anim.start();
					break;
				}
				case HANDLE_ANIM_FINISH_POST_INSEN: {
					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FINISH_POST_INSEN));
					anim.setAnimationListener(new CenterAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd() {
							if (!isFinishing) {
								sendGameEvent(GameEvent.EVENT_FINISHED_TWEET);
							}
						}
					});
					anim.setKeyLock(lock);
					anim.start();
					break;
				}
				case HANDLE_ANIM_FIRST_LOGIN_BONUS: {
					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FIRST_LOGIN_BONUS));
					anim.setKeyLock(lock);
					anim.start();
					break;
				}
				case HANDLE_ANIM_FINISH_BUY_ITEM_COIN: {
					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FINISH_BUY_ITEM_COIN));
					anim.setKeyLock(lock);
					anim.setAnimationListener(new CenterAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd() {
							onEventEnd(GameEvent.EVENT_BUY_ITEM_END);
						}
					});
					anim.start();
					soundManager.get("regi").play();
					soundManager.playAll();
					break;
				}
				case HANDLE_ANIM_FINISH_BUY_ITEM_AMEGOLD: {
					AmeGoldCheatItem item = (AmeGoldCheatItem)msg.obj;

					Map<String, Object> param = new HashMap<String, Object>();
					param.put("insen", item.insen);

					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FINISH_BUY_ITEM_AMEGOLD, param));
					anim.setKeyLock(lock);
					anim.setAnimationListener(new CenterAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd() {
							onEventEnd(GameEvent.EVENT_BUY_ITEM_END);
						}
					});
					anim.start();
					soundManager.get("regi").play();
					soundManager.playAll();
					break;
				}
				// Plays the error animation on whichever post dialog is open.
				case HANDLE_ANIM_FAILURE_DIALOG: {
					if(sendDialog != null) {
						sendDialog.startErrorAnim(new AnimationAdapter());
					}
					if(congDialog != null) {
						congDialog.startErrorAnim(new AnimationAdapter());
					}
					break;
				}
				case HANDLE_ANIM_FAILURE: {
					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FAILURE));
					anim.setAnimationListener(new CenterAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd() {
						}
					});
					anim.setKeyLock(lock);
					anim.start();
					break;
				}
				// Its end sends EVENT_END_PAUSE so the game resumes after the notice.
				case HANDLE_ANIM_FAILURE_NETWORK: {//ネットワークエラー時のアニメ
					CenterAnimation anim = new CenterAnimation(animationLayer, ViewFactory.create(context, ViewFactory.FAILURE_NETWORK));
					anim.setKeyLock(lock);
					anim.setAnimationListener(new CenterAnimation.AnimationListener() {
						@Override
						public void onAnimationEnd() {
							sendGameEvent(GameEvent.EVENT_END_PAUSE);
						}
					});
					anim.start();
					break;
				}
			}
		}
	};
}
