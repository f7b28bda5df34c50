/*
 * Runs the coin pusher game screen on top of a native engine reached through JNILib. onCreate
 * writes the shader files and shows a loading view. When its animation starts, the loading view
 * registers a service listener and loads common data. The first service connection calls melvoza,
 * which picks the starting coins, gold and mode and posts launch; launch builds GameMain and
 * GameView. Later, pause and resume save and reload coins and native data around the engine's own
 * pause state, while key and touch input is routed to GameMain once it exists.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.co.cyberagent.coinplaza.gl.ImageData;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.GameEvent;
import jp.co.cyberagent.common.ICommonService;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.shop.AmeGoldCheatItem;
import jp.co.cyberagent.common.shop.CheatItem;
import jp.co.cyberagent.common.shop.CoinCheatItem;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.ConditionUtils;
import jp.co.cyberagent.common.util.LoadingView;
import jp.co.cyberagent.common.util.RewardUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.TrackerUtil;

/**
 * コインプッシャーゲーム画面制御
 */
public class CoinPusher extends MelvozaOAuthClientActivity implements CommonConstants {

    // ログ用タグ
    public static final String TAG = CoinPusher.class.getSimpleName();

    // 取得したコインを設定するキー値（コイン数：数値）
    public static final String PARAM_COIN = "coin";

    // 取得したコインを設定するキー値（ゴールド数：数値）
    public static final String PARAM_GOLD = "gold";

    // 現在のモードを設定するキー値（モード：数値）
    public static final String PARAM_MODE = "mode";

    // ビューの構成部品
    private GameMain main;
    /**
     * Created in launch together with main and null before that and after onDestroy; onPause and
     * onResume only touch it inside their main != null checks, which relies on the two being set
     * together.
     */
    private GameView view;

    // 読み込み画面
    private static final int[] RES_ID_WORD = new int[]{
            R.drawable.game_loading_large,
            R.drawable.game_loading_text
    };
    /**
     * Set in onCreate and cleared by disposeLoadingView or onDestroy; the null check in
     * disposeLoadingView turns a second disposal into a no-op.
     */
    private LoadingView loadingView;

    // 一時停止したかどうか
    private boolean isPausing;

    /**
     * Guards melvoza so the game starts only once, even if the service connects again. Set true
     * in melvoza, before launch is posted.
     */
    private boolean isInitialized = false;


    /**
     * 画面初期化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // トラッカー開始
        TrackerUtil.start(this);

        // 音量調整
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // タイトル、ステータスバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // スリープを受け付けない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setContentView comes after requestWindowFeature because Android rejects window feature
        // requests once content has been added.
        setContentView(R.layout.game_layout);

        // Cancels the game's notification as soon as the screen opens; onResume cancels it again
        // after a successful restore.
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFY_ID_COINPUSHER);

        // This container holds the loading view now and is looked up again by melvoza, to post
        // launch, and by launch, to find its parent layer.
        ViewGroup v = (ViewGroup) this.findViewById(R.id.game_main_layout);
        // Service connection and loading wait until the loading animation starts, so the loading
        // screen is already showing while that work runs.
        loadingView = new LoadingView(this, R.drawable.title_fit, R.drawable.game_loading_navizo_01, RES_ID_WORD, new LoadingView.LoadingViewListener() {

             // ロード開始
            public void onAnimationStart() {
                // Posting puts the work on the UI thread queue, to run after the animation-start
                // callback has returned.
                loadingView.post(new Runnable() {
                    public void run() {
                        // The listener is registered before CommonUtil.load runs, so it is already
                        // in place for the connection it waits on.
                        CommonUtil.addServiceConnection(conn);
                        CommonUtil.load(CoinPusher.this);
                    }
                });
            }
        });
        v.addView(loadingView);

        // init runs synchronously here, so the shader files exist before the posted load and
        // before launch can create GameView.
        init();
    }

    /**
     * サービス接続時のリスナー
     */
    private CommonUtil.OnConnectServiceListener conn = new CommonUtil.OnConnectServiceListener() {

        // サービス接続完了
        public void onConnectService(final ICommonService binder) {

            // Conditions are reloaded on every connection, including reconnects, while the game
            // itself starts only once through the isInitialized check below.
            ConditionUtils.load(CoinPusher.this);

            if (!isInitialized) {
                melvoza();
            }
        }
    };

    /**
     * 低メモリ状態
     */
    public void onLowMemory() {
        // Adds nothing beyond the default low-memory handling.
        super.onLowMemory();
    }

    /**
     * 画面開始
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 画面ポーズ
     */
    @Override
    protected void onPause() {
        super.onPause();

        // main stays null until launch has run, so a pause during loading only does the default
        // work.
        if (main != null) {

            // プレイ中の場合
            if (CommonUtil.isPlaying(this)) {

                // コイン数がマイナスの場合は保存せずに終了する
                if (JNILib.getCoinCount() < 0) {
                    // Returning here also skips JNILib.pause and view.onPause, and isPausing keeps
                    // its previous value.
                    finish();
                    return;
                }

                // Moves the session from playing to pausing; onDestroy clears the pausing flag
                // again.
                CommonUtil.setPlayingFlag(this, false);
                CommonUtil.setPausingFlag(this, true);

                SoundManager sm = main.getSoundManager();
                if (sm != null) {
                    sm.pause();
                }

                BGMPlayer bgm = main.getBgmPlayer();
                if (bgm != null) {
                    bgm.stop();
                }

                // Coins are saved through main and native data through JNILib; onResume reads them
                // back with CoinUtils.getLatestCoins and JNILib.loadData.
                main.saveCoins();
                JNILib.saveData();

                main.finish(false, false);
            }

            // Records whether the engine was already paused before it is forced to pause, so
            // onResume can tell a pause that was already in place from one caused by leaving the
            // screen.
            isPausing = JNILib.isPausing();

            JNILib.pause();
            view.onPause();
        }
    }

    /**
     * 画面再開
     * JNILibへゲームイベント(18)を送信
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (main != null) {
            view.onResume();
            // A negative saved coin count skips the whole restore, so sound, flags and the native
            // resume are not touched and the engine keeps the pause set in onPause.
            int lastCoin = CoinUtils.getLatestCoins(this);
            if (lastCoin >= 0) {
                SoundManager sm = main.getSoundManager();
                if (sm != null) sm.resume();
                JNILib.loadData();
                CommonUtil.setPlayingFlag(this, true);
                CommonUtil.setPausingFlag(this, false);
                // The stored time is used to work out the coins generated while the game was not
                // being played; they reach the engine as an EVENT_ADD_COIN event below.
                long time = CommonUtil.getTime(this);
                int generatedCoin = CommonUtil.getGeneratedCoinsNotPlay(this, time);
                main.setInitialCoin(lastCoin);
                // The daily challenge coin is set to 0 here because launch already passed it to
                // main and reset it.
                main.setDailyCoin(0);
                main.updateAmeGold();
                JNILib.sendGameEvent(GameEvent.EVENT_ADD_COIN, generatedCoin, 0, 0, 0, null);

                // The engine stays paused only when it was paused before leaving and no waiting
                // window is flagged. For example, with isPausing true and a waiting window set,
                // the flag is cleared and the game resumes.
                if (isPausing && !main.getWaitingWindow()) {
                    JNILib.pause();
                } else {
                    main.setWaitingWindow(false);
                    JNILib.resume();
                }


                NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.cancel(NOTIFY_ID_COINPUSHER);
            }
        }
    }

    /**
     * 画面リスタート
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (main != null) {
        }
    }

    /**
     * 画面停止
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 画面破棄
     */
    @SuppressWarnings("static-access")
    @Override
    protected void onDestroy() {

        // Clears the pausing flag so it is not left set once this screen is gone.
        CommonUtil.setPausingFlag(this, false);

        // 画面別破棄
        if (main != null) {
            // main.destroy runs before main and view are nulled, while the game objects are still
            // reachable.
            main.destroy();
        }
        main = null;
        view = null;

        loadingView = null;

        // トラッカー停止
        TrackerUtil.stop();

        // サービス監視停止
        CommonUtil.removeServiceConnection(conn);
        // The listener is removed first and the service is then unbound.
        CommonUtil.unbind(this);

        // ガーベッジコレクタ開放
        System.gc();
        // Explicit collection and finalization run after the game objects and the loading view
        // have been released.
        System.runFinalization();

        super.onDestroy();
    }

    /**
     * アクティビティ復帰
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pigg creation request is handled, and the face refresh runs only when a game
        // exists.
        if (requestCode == REQUEST_CODE_CREATE_PIGG) {
            if (main != null) {
                main.refreshPiggFace();
            }
        }
    }

    /**
     * 戻るキー制御
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // true means the event is consumed; only back-key presses are intercepted, and the key
        // release and all other keys go to the default dispatch.
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (main != null) {
                // Tried in order: if main takes the key, nothing else runs; otherwise, if the
                // engine accepts it, sound effect 1 is stopped; otherwise the press is reported
                // unhandled without calling super.
                if (main.pressBackKey()) {
                    // 戻るを受け付けない
                } else if (JNILib.pressBackKey() == true) {  // 戻る動作が可能な場合
                    main.stopSE(1);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * TouchEvent制御
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once the game exists, every touch goes to main and never reaches the default dispatch,
        // so main's return value alone decides whether the touch is consumed.
        if (main != null) {
            return main.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * ゲーム開始パラメータ取得
     */
    public void melvoza() {
        // Set before the launch is posted, so a reconnect that arrives before the post runs
        // already skips this method.
        isInitialized = true;

        // A resume after an abort uses the latest saved coins, gold 0 and mode 3. A normal start
        // reads the intent extras, which default to -1 when absent.
        boolean isAbort = CommonUtil.isAbort(this);

        // 中断からの復帰時はモード3で再開する
        final int coin = isAbort ? CoinUtils.getLatestCoins(this) : getIntent().getIntExtra(PARAM_COIN, -1);
        final int gold = isAbort ? 0 : getIntent().getIntExtra(PARAM_GOLD, -1);
        final int mode = isAbort ? 3 : getIntent().getIntExtra(PARAM_MODE, -1);

        // The abort flag is saved as true before the game starts.
        CommonUtil.saveAbortFlg(this, true);

        ViewGroup v = (ViewGroup) this.findViewById(R.id.game_main_layout);
        // launch adds views, so it runs through a post on the layout's UI thread queue rather than
        // inside the service callback.
        v.post(new Runnable() {
            public void run() {

                // Any -1 ends the screen without starting a game. For example, an intent without
                // the gold extra gives gold -1, so finish runs. The saved coin count from an
                // aborted session can also be -1.
                if (coin == -1 || gold == -1 || mode == -1) {
                    finish();
                    return;
                }

                // 実際にゲームを開始する
                launch(coin, gold, mode);
            }
        });
    }

    /**
     * ゲーム開始処理
     */
    private void launch(int coins, int gold, int mode) {

        // The time is read once and passed to getGeneratedCoinsNotPlay below.
        long time = CommonUtil.getTime(this);
        CommonUtil.setPlayingFlag(this, true);     // プレイ中チェック用フラグ
        // The Handler is created on the thread running launch, the UI thread it was posted to.
        main = new GameMain(CoinPusher.this, new Handler(), mode);
        main.setInitialCoin(coins);
        // The first-login bonus is handed to main and then saved as 0, so it is granted once; the
        // daily challenge coin below follows the same pattern.
        main.setLoginBonus(CommonUtil.getFirstLoginBonusCoin(this));
        CommonUtil.saveFirstLoginBonusCoin(this, 0);
        main.setGeneratedCoin(CommonUtil.getGeneratedCoinsNotPlay(this, time));
        main.setDailyCoin(CommonUtil.getDailyChallengeCoin(this));
        CommonUtil.resetDailyChallengeCoin(this);
        // Defaults to true when the intent carries no pigg flag.
        main.setHasPigg(getIntent().getBooleanExtra(EXTRA_CREATED_PIGG_FLAG, true));

        // The view is created only after main has been fully configured, and it receives main.
        view = new GameView(CoinPusher.this, main);

        FrameLayout l = (FrameLayout) this.findViewById(R.id.game_main_view);
        l.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        ViewGroup layout = (ViewGroup) findViewById(R.id.game_main_layout);
        // Both layers are the parent of game_main_layout, which sits above both the game view and
        // the loading view.
        main.setAnimationLayout((ViewGroup) layout.getParent());	// アニメーションの表示レイヤーのセット
        main.setRootView((ViewGroup) layout.getParent());
    }

    /**
     * 初期化
     */
    private void init() {

        // VS
        byte[] vsh = Util.readAsset(this, "shader/simpleShader.vsh");
        // Each shader is read from the shader/ asset folder and written back under its bare file
        // name.
        Util.writeData(this, "simpleShader.vsh", vsh);

        // FS
        byte[] fsh = Util.readAsset(this, "shader/simpleShader.fsh");
        Util.writeData(this, "simpleShader.fsh", fsh);
    }

    /**
     * ローデイング画面削除処理
     */
    public void disposeLoadingView() {
        // view must already exist, so this is only valid after launch; the removal is posted to
        // the UI thread.
        view.post(new Runnable() {
            public void run() {
                if (loadingView != null) {

                    // The animation is stopped before the view is detached and its reference
                    // dropped.
                    loadingView.stop();

                    ViewGroup v = (ViewGroup) loadingView.getParent();
                    if (v != null) {
                        v.removeView(loadingView);
                    }
                    loadingView = null;

                    // Image data is released together with the loading view, followed by an
                    // explicit collection.
                    ImageData.setNull();

                    // ガーベッジコレクタ開放
                    System.gc();
                    System.runFinalization();
                }
            }
        });
    }

    /**
     * デバッグ用
     * 各種ボタン追加
     */
    private void addDebugButtons() {

        Button button;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        FrameLayout l;

        {   // OpenURL無効ボタン
            final String[] TEXTS = new String[]{"OpenURL: 有効", "OpenURL: 無効"};

            // The label index follows the current setting, 1 when OpenURL is enabled and 0 when
            // not, and the click handler recomputes it after toggling.
            int index = RewardUtils.isEnabledOpenURL() ? 1 : 0;
            final Button openURL = new Button(this);
            openURL.setText(TEXTS[index]);
            openURL.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    boolean flag = RewardUtils.isEnabledOpenURL();
                    RewardUtils.setOpenURLEnable(!flag);
                    openURL.setText(TEXTS[RewardUtils.isEnabledOpenURL() ? 1 : 0]);
                }
            });
            ll.addView(openURL);
        }

        // 異ボタン
        button = new Button(this);
        button.setText("異");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 意図的にエラーを発生
                throw new RuntimeException();
            }
        });

        // 初ボタン
        button = new Button(this);
        button.setText("初");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // リセット確認
                JNILib.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(CoinPusher.this);
                builder.setMessage("ログイン状態をリセットしますか？");
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        JNILib.resume();
                        // Resumes the engine before resetting the login state.
                        DebugUtils.resetLoginStatus(CoinPusher.this, false);
                    }
                });
                builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        JNILib.resume();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        JNILib.resume();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // 桜ボタン
        button = new Button(this);
        button.setText("桜");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(1, 1);
            }
        });

        // 宝ボタン
        button = new Button(this);
        button.setText("宝");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(4, -1);
            }
        });

        // 宝1ボタン
        button = new Button(this);
        button.setText("宝1");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(4, 0);
            }
        });

        // 宝2ボタン
        button = new Button(this);
        button.setText("宝2");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(4, 1);
            }
        });

        // ?ボタン
        button = new Button(this);
        button.setText("?箱");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(5, 0);
            }
        });

        // x10ボタン
        button = new Button(this);
        button.setText("x10");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(0, 10);
            }
        });

        // 99ボタン
        button = new Button(this);
        button.setText("99");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // コインを99にする
                JNILib.setCoinCount(99, 0);
            }
        });

        // 当てるボタン
        button = new Button(this);
        button.setText("1:当");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pauses the engine for the selection; the chosen index goes to clickDebug as its
                // second argument, and picking an item or cancelling both resume.
                JNILib.pause();
                CharSequence[] list = new CharSequence[]{
                        "コイン",
                        "さくらコイン",
                        "悪魔ボール",
                        "？ボックス",
                        "スーパーボール",
                        "宝箱"};
                AlertDialog.Builder builder = new AlertDialog.Builder(CoinPusher.this);
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        JNILib.resume();
                        JNILib.clickDebug(3, which);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        JNILib.resume();
                    }
                });
                builder.setTitle("スロットを当てる");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // 落とすボタン
        button = new Button(this);
        button.setText("2:落");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.pause();
                CharSequence[] list = new CharSequence[]{
                        "コイン",
                        "さくらコイン",
                        "悪魔ボール",
                        "？ボックス",
                        "スーパーボール",
                        "宝箱"};
                AlertDialog.Builder builder = new AlertDialog.Builder(CoinPusher.this);
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        JNILib.resume();
                        JNILib.clickDebug(6, which);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        JNILib.resume();
                    }
                });
                builder.setTitle("ステージにアイテムを落とす");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // GETボタン
        button = new Button(this);
        button.setText("3:GET");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.pause();
                CharSequence[] list = new CharSequence[]{
                        "さくらコイン",
                        "悪魔ボール",
                        "？ボックス",
                        "スーパーボール",
                        "宝箱"};
                AlertDialog.Builder builder = new AlertDialog.Builder(CoinPusher.this);
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        JNILib.resume();
                        // The list lacks the leading コイン entry of the other two menus, so which +
                        // 1 gives each remaining item the same number it has there; for example
                        // さくらコイン sends 1 in all three.
                        JNILib.clickDebug(1, which + 1);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        JNILib.resume();
                    }
                });
                builder.setTitle("直接アイテムをGETする");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // 増やすボタン
        button = new Button(this);
        button.setText("増");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.pause();

                final CharSequence[] list = new CharSequence[]{
                        "スロット２回転",
                        "ワイドチャンスホール",
                        "天使マジック",
                        "コイン磁石",
                        "ガードウォール",
                        "ロングプッシャー"
                };

                // Matched to list by position, so the same which picks both the label and the
                // item.
                final CheatItem[] ITEMS = {
                        new CoinCheatItem("COIN_3", 1, 200, 1),			// スロット２回転
                        new CoinCheatItem("AMEGOLD_1", 1, 150, 1),		// ワイドチャンスホール
                        new CoinCheatItem("COIN_2", 1, 999, 1),			// 天使マジック
                        new AmeGoldCheatItem("COIN_1", 1, 200, 20, 1),	// コイン磁石
                        new AmeGoldCheatItem("AMEGOLD_2", 1, 350, 35, 1),	// ガードウォール
                        new AmeGoldCheatItem("AMEGOLD_3", 1, 100, 10, 1)		// ロングプッシャー
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(CoinPusher.this);
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JNILib.resume();
                        // Adds five of the chosen item to main.
                        main.addItemDebug(ITEMS[which], 5);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        JNILib.resume();
                    }
                });
                builder.setTitle("アイテムの所持数を増やす");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // ＋ーボタン
        button = new Button(this);
        button.setText("＋ー");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The coin dialog pauses the engine itself before it is shown.
                showDebugCoinDialog();
            }
        });

        // リーチボタン
        button = new Button(this);
        button.setText("リーチ");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JNILib.clickDebug(8, 0);
            }
        });

        // Lvボタン
        button = new Button(this);
        button.setText("Lv");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fires the level-up event straight into main with -1 for its first two numeric
                // arguments.
                main.onGameEvent(GameEvent.EVENT_LEVELUP, -1, -1, 0, 0, null);
            }
        });

        // EventButton
        {
            button = new Button(this);
            button.setText("JNI");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Unlike the other menus, this one does not pause the engine while it is open.
                    CharSequence[] list = new CharSequence[]{
                            "ログイン状態", "アイテム使用", "アイテム購入", "アメG購入画面", "ログイン画面"
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(CoinPusher.this);
                    builder.setItems(list, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The five list entries map to cases 0 to 4, so the default case is
                            // never reached.
                            switch (which) {
                                case 0:
                                    main.onGameEvent(GameEvent.EVENT_GET_LOGIN_FLAG, 0, 0, 0, 0, null);
                                    break;
                                case 1:
                                    main.onGameEvent(GameEvent.EVENT_USE_ITEM, 0, 0, 0, 0, null);
                                    break;
                                case 2:
                                    main.onGameEvent(GameEvent.EVENT_BUY_ITEM, 0, 0, 0, 0, null);
                                    break;
                                case 3:
                                    main.onGameEvent(GameEvent.EVENT_BUY_AMEGOLD, 0, 0, 0, 0, null);
                                    break;
                                case 4:
                                    main.onGameEvent(GameEvent.EVENT_LOGIN, 0, 0, 0, 0, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // The button row is added to the same container as the loading view, above what was added
        // before it.
        l = (FrameLayout) this.findViewById(R.id.game_main_layout);
        l.addView(ll);
    }

    /**
     * デバッグ用 コイン増減ダイアログ表示
     */
    private void showDebugCoinDialog() {

        final Button signBtn = new Button(this);
        signBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0f
        ));
        signBtn.setText("+");
        signBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button text doubles as the sign state that the OK handler reads.
                if (signBtn.getText().equals("+")) {
                    signBtn.setText("-");
                } else {
                    signBtn.setText("+");
                }
            }
        });

        final EditText numberEdit = new EditText(this);
        numberEdit.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));
        // Starts at 100, so pressing OK at once adds 100 coins.
        numberEdit.setText("100");

        final TextView mai = new TextView(this);
        mai.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0f
        ));
        mai.setText(" 枚 ");

        LinearLayout layout = new LinearLayout(this);
        layout.addView(signBtn);
        layout.addView(numberEdit);
        layout.addView(mai);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("コインの増減");
        builder.setView(layout);
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JNILib.resume();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Input that is not an integer throws NumberFormatException, caught below, so
                    // no coin change is sent and the resume call is skipped. For example, 250 with
                    // sign "-" sends -250.
                    int num = Integer.parseInt(numberEdit.getText().toString());
                    if (signBtn.getText().equals("+")) {
                        JNILib.clickDebug(7, num);
                    } else if (signBtn.getText().equals("-")) {
                        JNILib.clickDebug(7, num * -1);
                    }
                    dialog.dismiss();
                    JNILib.resume();
                } catch (Exception e) {
                    // 数値を指定していない。
                }
            }
        });
        // The engine is paused before the dialog is shown; both the cancel path and a valid OK
        // resume it.
        JNILib.pause();
        builder.create().show();
    }
}
