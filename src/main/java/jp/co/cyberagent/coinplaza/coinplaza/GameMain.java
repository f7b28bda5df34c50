/*
 * Bridges the native game engine and the Android host. Native code reports events through the
 * JNILib listener, and this class answers them with windows, intents, settings, login and status
 * calls. Results go back as integer events through JNILib.sendGameEvent, either directly or queued
 * on the GameView via sendGameEvent. init pushes stored settings, coins, version and server-time
 * results to the engine, while refreshPigg fetches status, profile and face image that
 * showUserBitmap composes into a title texture written to private files. Asynchronous callbacks
 * write shared state (pigg, nickname, hasPigg, mUserStatus, time) that later drawing and game
 * launches read, and setGameView must run before any path that queues events or toggles
 * clickability, since view starts null.
 */
package jp.co.cyberagent.coinplaza.coinplaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ResourceBundle;

import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.ServerCallException;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.co.cyberagent.coinplaza.gl.JNILib;
import jp.co.cyberagent.common.AppInfoWindow;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.GameEvent;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.UserStatus;
import jp.co.cyberagent.common.WebBrowser;
import jp.co.cyberagent.common.amebasp.CoinPlazaClient;
import jp.co.cyberagent.common.event.EventManager;
import jp.co.cyberagent.common.event.EventWindow;
import jp.co.cyberagent.common.pigg.CreatePiggWindow;
import jp.co.cyberagent.common.twitter.TwitterManager;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.ConditionUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.TrackerUtil;
import jp.co.cyberagent.common.util.VersionUtils;

/**
 * Registered as the EventManager listener in the constructor, so the count check started in init
 * comes back through onCheckEventCount.
 */
public class GameMain implements CommonConstants, EventManager.EventListener {
  private static final String TAG = "CoinPlaza";

  private SoundManager sndMgr;

  private JNILib lib;
  private GameView view;
  private Context context;
  private TwitterManager twitterMgr;
  private CoinPlazaClient client;
  /**
   * Bound to the looper of the thread that constructs this object; login, melvoza, checkVersion
   * and the pig and event windows are posted through it.
   */
  private Handler handler = new Handler();
  private EventManager eventMgr;
  /**
   * Face image from the last successful fetch; showUserBitmap draws it in place of the
   * placeholder, and the image error path recycles it before clearing.
   */
  private Bitmap pigg = null;
  // ハイスコア未登録時に使うニックネーム
  private String nickname = null;
  // アプリ立ち上げ時のコイン(mypageコールのレスポンスから受け取る)
  private int coin = 0;
  /**
   * Set only after both title texture files are written.
   */
  private boolean madeUserPiggBitmap = false;
  /**
   * Starts true and becomes false when the profile or face fetch fails; forwarded to the engine as
   * EVENT_FINISHED_PIGG and to the game activity as EXTRA_CREATED_PIGG_FLAG.
   */
  private boolean hasPigg = true;
  /**
   * Server time in milliseconds, or device time if the server call fails; 0 until getServerTime
   * answers, then stamped on daily challenge saves and passed to the game activity.
   */
  private long time;

  private WebBrowser createAccountWindow;
  private CreatePiggWindow createPigWindow;
  private EventWindow eventWindow;

  /**
   * Integer booleans of the native protocol; settings events compare param1 with TRUE, so any
   * value other than 1 means off.
   */
  private static final int FALSE = 0;
  private static final int TRUE = 1;

  boolean isLoggedIn = false;

  /**
   * Launch modes sent in the game intent's mode extra; startGame chooses among them from the user
   * status.
   */
  private static final int MODE_START_GAME_CHANGE_USER = 1;
  private static final int MODE_START_GAME_FIRST_LAUNCH = 2;
  private static final int MODE_START_GAME_LATEST_ABORT = 3;

  private static final int MODE_START_GAME_NORMAL = 8;
  /**
   * Request code that startGame passes to startActivityForResult.
   */
  public static int GAME_REQUEST_CODE = 1234567;

  /**
   * Event ids shared with native code in both directions; several, such as EVENT_LOGIN,
   * EVENT_SCENE and EVENT_DAILY_CHALLENGE, arrive from native code and are answered with the same
   * id.
   */
  public static final int EVENT_PLAY_GAME = 1;
  public static final int EVENT_PLAY_GAME_NO_LOGIN = 2;
  public static final int EVENT_LOGIN = 3;
  public static final int EVENT_SETTING_SE = 4;
  public static final int EVENT_SETTING_NOTIFICATION = 5;
  public static final int EVENT_DAILY_CHALLENGE = 6;
  public static final int EVENT_FIRST_LAUNCH_BONUS = 7;
  public static final int EVENT_LAUNCH_COUNT = 8;
  public static final int EVENT_GOOGLE_TRACKER = 10;
  public static final int EVENT_BG_MODE = 11;
  public static final int EVENT_TITLE = 12;
  public static final int EVENT_SCENE = 13;
  public static final int EVENT_SERVER_TIME = 14;
  public static final int EVENT_VERSION_CHECK = 15;
  public static final int EVENT_LOGIN_FLAG = 16;
  public static final int EVENT_COIN = 17;
  public static final int EVENT_OPEN_MAILER = 18;
  public static final int EVENT_CREATE_PIG = 19;
  public static final int EVENT_NETWORK_ERROR = 100;

  /**
   * The context must be an Activity, since it is cast for the client, startActivityForResult and
   * dialogs. Builds the helpers and registers the native listener; nothing is pushed to the engine
   * until init.
   */
  public GameMain(final Context context, final ViewGroup root) {
    this.context = context;

    TrackerUtil.start(context);
    TrackerUtil.trackPageView(ANALYTICS_TITLE_TAG);

    client = new CoinPlazaClient((Activity) context);

    sndMgr = new SoundManager(context);
    sndMgr.add(R.raw.common_pigu_tap, "tap");

    twitterMgr = new TwitterManager(context, root);
    eventMgr = new EventManager(context);
    eventMgr.setEventListener(this);

    lib = new JNILib(context);
    //リスナー名についてはあとで考える。
    lib.setOnGameEventListener(new JNILib.OnGameEventListener() {

      @Override
      public void onGameEvent(int id, int param1, int param2, int param3, String param4) {
        // Dispatches by event id: param1 carries a flag or amount, param4 a string such as a
        // tracker page name, and ids without a case are ignored.
        switch (id) {
          case EVENT_OPEN_MAILER:
            //メールアプリ起動
            String sendTo = context.getResources().getString(R.string.coinplaza_inquiry_address);
            // Opens a mail app addressed to the inquiry address held in string resources.
            Uri uri = Uri.parse("mailto:" + sendTo);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);

            String mailTitle = context.getResources().getString(
                R.string.coinplaza_inquiry_mail_title);
            // The title's ＠game placeholder becomes -BJ under the blackjack package name and is
            // removed under any other.
            if (context.getPackageName().equals("jp.co.cyberagent.coinplaza.blackjack")) {
              mailTitle = mailTitle.replace("＠game", "-BJ");
            } else {
              mailTitle = mailTitle.replace("＠game", "");
            }
            i.putExtra(Intent.EXTRA_SUBJECT, mailTitle);

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
              context.startActivity(i);
            } catch (ActivityNotFoundException e) {
              // メールアプリがない端末では何もしない
            }
            break;
          case EVENT_CREATE_PIG:
            // Pig creation needs a network and a logged-in id: offline, the engine gets
            // EVENT_NETWORK_ERROR, while a null id sends nothing at all.
            if (NetworkUtil.isConnected(context)) {
              final String melvozaId = client.getLoginUserMelvozaId();
              if (melvozaId != null) {
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    // Kept in createPigWindow so pressBackKey routes back presses to it while it
                    // is open.
                    createPigWindow = new CreatePiggWindow(root, melvozaId, sndMgr);
                    createPigWindow.setOnShowListener(new CreatePiggWindow.OnShowListener() {
                      @Override
                      public void onShow() {

                      }
                    });
                    // On close the field is cleared, status and image are fetched again so the new
                    // pig can appear, and the engine returns to pause mode.
                    createPigWindow.setOnDismissListener(new CreatePiggWindow.OnDismissListener() {
                      @Override
                      public void onDismiss() {
                        createPigWindow = null;
                        refreshPigg();
                        sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
                      }
                    });

                    createPigWindow.show();

                  }
                });
              }
            } else {
              JNILib.sendGameEvent(EVENT_NETWORK_ERROR, 0);
            }
            break;
          case GameEvent.EVENT_OPEN_APPLICATION_INFO:
            // Posted to root so the window is built from the view's message queue, anchored on the
            // title_root child of root.
            root.post(new Runnable() {
              @Override
              public void run() {
                AppInfoWindow window = new AppInfoWindow((ViewGroup) root
                    .findViewById(R.id.title_root), sndMgr);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                  @Override
                  public void onDismiss() {
                    sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
                  }
                });
                window.show();
              }
            });
            break;
          case EVENT_DAILY_CHALLENGE:
            saveDailyChallenge(param1);
            break;
          case EVENT_SCENE:
            // Answers the scene query with whether the logo has already been shown.
            sendGameEvent(EVENT_SCENE, CommonUtil.getBoolean(context, KEY_IS_SHOWN_MELVOZA_LOGO,
                false) ? 1 : 0);
            break;
          case EVENT_GOOGLE_TRACKER:
            TrackerUtil.trackPageView(param4);
            break;
          // EVENT_PLAY_GAME checks user status with a login and EVENT_PLAY_GAME_NO_LOGIN without
          // one.
          case EVENT_PLAY_GAME:
            melvoza(true);
            break;
          case EVENT_PLAY_GAME_NO_LOGIN:
            melvoza(false);
            break;
          case EVENT_SETTING_SE:
            // Persisted settings: param1 equal to TRUE turns them on, anything else off.
            ConditionUtils.setSE(context, param1 == TRUE);
            break;
          case EVENT_SETTING_NOTIFICATION:
            ConditionUtils.setNotification(context, param1 == TRUE);
            break;
          case EVENT_LOGIN:
            login();
            break;

          // Authorization starts only when not yet authorized and online; both callbacks are
          // empty, so the engine hears nothing of the outcome.
          case GameEvent.EVENT_OPEN_TWITTER_AUTH:
            root.post(new Runnable() {
              @Override
              public void run() {
                boolean ok = twitterMgr.isAuthorized();
                if (!ok && NetworkUtil.isConnected(context)) {
                  twitterMgr.authorize(new TwitterManager.TwitterListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }

                  });
                }
              }
            });
            break;

          case GameEvent.EVENT_OPEN_STUFF_BLOG:
            // Opens the blog address from string resources in a browser as a new task.
            String url = context.getResources().getString(R.string.coinplaza_inquiry_blog_address);
            Uri orgUri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, orgUri);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            break;

          case GameEvent.EVENT_CREATE_ACCOUNT:
            root.post(new Runnable() {

              @Override
              public void run() {
                //ネットワークエラーをここで救う
                if (!NetworkUtil.isConnected(context)) {
                  JNILib.sendGameEvent(EVENT_NETWORK_ERROR, 0);
                } else {
                  // Opens the registration page in an in-app browser; closing it clears the field
                  // and sends pause mode.
                  createAccountWindow = new WebBrowser(root, sndMgr);
                  createAccountWindow.setOnShowListener(new WebBrowser.OnShowListener() {
                    @Override
                    public void onShow() {

                    }
                  });
                  createAccountWindow.setOnDismissListener(new WebBrowser.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                      createAccountWindow = null;
                      sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
                    }
                  });
                  createAccountWindow.show(URI_MELVOZA_USER_REGIST.toString());
                }
              }
            });
            break;
          case GameEvent.EVENT_OPEN_EVENT_WINDOW:
            handler.post(new Runnable() {

              @Override
              public void run() {
                // Offline, the engine gets a network error and pause mode together, since no
                // window will close to send pause mode later.
                if (!NetworkUtil.isConnected(context)) {
                  JNILib.sendGameEvent(EVENT_NETWORK_ERROR, 0);
                  JNILib.sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
                } else {
                  eventWindow = new EventWindow(root, null, sndMgr);
                  eventWindow.setOnDismissListener(new EventWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                      eventWindow = null;
                      sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
                    }
                  });
                  // The page view is recorded only once the event list is shown.
                  eventWindow.show(EventWindow.Type.EVENT_LIST);
                  TrackerUtil.trackPageView(ANALYTICS_EVENT);
                }
              }
            });
            break;
        }
      }

    });
  }

  /**
   * Pushes stored state in a fixed order: coins, login flag, settings, launch count, background
   * mode, scene. It then starts version, server time, user status, event count and pig refresh
   * requests, whose answers arrive asynchronously. BG_MODE from the coinplaza bundle must parse as
   * an integer, or Integer.valueOf throws NumberFormatException.
   */
  public void init() {
    // The locally cached coin count is sent before any server data arrives.
    int coin = CoinUtils.getLatestCoins(context);
    // ログイン状態を取得 ログイン状態から設定を行う
    isLoggedIn = CommonUtil.isLoggedIn(context);
    boolean isSE = ConditionUtils.isSE(context);
    boolean isNotification = ConditionUtils.isNotification(context);
    int launchCount = CommonUtil.getLaunchCount(context);
    ResourceBundle res = ResourceBundle.getBundle("coinplaza");
    int bgmode = Integer.valueOf(res.getString("BG_MODE"));

    JNILib.sendGameEvent(EVENT_COIN, coin);
    JNILib.sendGameEvent(EVENT_LOGIN_FLAG, isLoggedIn ? 1 : 0);
    JNILib.sendGameEvent(EVENT_SETTING_SE, isSE ? 1 : 0);
    JNILib.sendGameEvent(EVENT_SETTING_NOTIFICATION, isNotification ? 1 : 0);
    JNILib.sendGameEvent(EVENT_LAUNCH_COUNT, launchCount);
    JNILib.sendGameEvent(EVENT_BG_MODE, bgmode);
    JNILib.sendGameEvent(EVENT_SCENE, CommonUtil.getBoolean(context, KEY_IS_SHOWN_MELVOZA_LOGO,
        false) ? 1 : 0);

    // ロゴ表示済みフラグを立てる
    if (!CommonUtil.getBoolean(context, KEY_IS_SHOWN_MELVOZA_LOGO, false)) {
      // The scene flag was sent before this write, so the very first launch reports 0 and later
      // launches report 1.
      CommonUtil.put(context, KEY_IS_SHOWN_MELVOZA_LOGO, true);
    }

    //バージョンチェックの取得
    checkVersion();

    // Either outcome sets time and then sends EVENT_SERVER_TIME and daily challenge availability,
    // so the engine gets an answer even when the server fails; on error, device time is used.
    CommonUtil.getServerTime(new CommonUtil.ServerTimeListener() {

      @Override
      public void onSuccess(long time) {
        GameMain.this.time = time;
        JNILib.sendGameEvent(EVENT_SERVER_TIME);
        JNILib.sendGameEvent(EVENT_DAILY_CHALLENGE,
            CommonUtil.isAvailableDailyChallenge(context, GameMain.this.time) ? 1 : 0);
      }

      @Override
      public void onError(Throwable error) {
        GameMain.this.time = System.currentTimeMillis();
        JNILib.sendGameEvent(EVENT_SERVER_TIME);
        JNILib.sendGameEvent(EVENT_DAILY_CHALLENGE,
            CommonUtil.isAvailableDailyChallenge(context, GameMain.this.time) ? 1 : 0);
      }
    });

    client.determineUserStatus(isLoggedIn, new CoinPlazaClient.UserStatusListener() {

      @Override
      public void onUserStatus(UserStatus status) {
        int cc = CommonUtil.getFirstLaunchCoin(context);
        // 初回起動時のコインが未保存なら現在のコインを保存する(以後はその値を使い続ける)
        if (cc < 0) {
          // For example, a stored value of -1 with status.coin 300 saves and sends 300, and later
          // launches keep sending 300 whatever the current coin is.
          cc = status.coin;
          CommonUtil.saveFirstLaunchCoin(context, status.coin);
        }
        JNILib.sendGameEvent(GameEvent.EVENT_FIRST_LAUNCH_COIN, cc);
        JNILib.sendGameEvent(GameEvent.EVENT_CURRENT_COIN, status.coin);
      }

      @Override
      public void onError(Throwable error) {
        // TODO ステータス取れなかった場合はどうするか
        JNILib.sendGameEvent(GameEvent.EVENT_FIRST_LAUNCH_COIN, 0);
        JNILib.sendGameEvent(GameEvent.EVENT_CURRENT_COIN, 0);
      }
    });

    // The result returns through onCheckEventCount.
    eventMgr.checkEventCount();

    // 共通で使えるように取得処理を自らもつ
    refreshPigg();
  }

  /**
   * Shuts down the native library and tracker and releases sounds; lib and context are cleared, so
   * the instance is not usable afterwards.
   */
  public void destroy() {
    // ゲームの終了等、
    lib.shutdown();

    TrackerUtil.stop();

    lib = null;

    context = null;

    sndMgr.release();
  }

  /**
   * @return the lib
   */
  public JNILib getJNILib() {
    return lib;
  }

  /**
   * Routes a back press to the open window, checking the account, pig and event windows in that
   * order so the first non-null one wins; returns false when none is open so the caller handles
   * it.
   */
  public boolean pressBackKey() {
    if (createAccountWindow != null) {
      return createAccountWindow.pressBackKey();
    } else if (createPigWindow != null) {
      return createPigWindow.pressBackKey();
    } else if (eventWindow != null) {
      return eventWindow.pressBackKey();
    }
    return false;
  }

  /**
   * Pauses the native engine and stops tracking; resume restarts tracking.
   */
  public void pause() {
    lib.pause();

    TrackerUtil.stop();
  }

  public void onResume() {

  }

  public void onGameStart() {

  }

  /**
   * Called after a face fetch, whether it succeeds or not, to rebuild the title texture with the
   * stored login state.
   */
  private void onWillRefreshPigg() {
    showUserBitmap(CommonUtil.isLoggedIn(context));
  }

  /**
   * Runs on the view's queue once the texture files are written: sends the coin from mUserStatus
   * if one is known, pig presence, nickname and login flags, and ends with EVENT_FINISHED_PROFILE.
   */
  private void onRefreshPigg() {
    view.queueEvent(new Runnable() {
      @Override
      public void run() {
        if (mUserStatus != null) {
          JNILib.sendGameEvent(GameEvent.EVENT_CURRENT_COIN, mUserStatus.coin);
        }
        JNILib.sendGameEvent(GameEvent.EVENT_FINISHED_PIGG, hasPigg ? 1 : 0);
        JNILib.sendGameEvent(GameEvent.EVENT_FINISHED_NICKNAME);

        // ログイン状態のフラグを送る
        JNILib.sendGameEvent(EVENT_LOGIN_FLAG, !CommonUtil.isLoggedIn(context) ? 0 : 1);
        JNILib.sendGameEvent(GameEvent.EVENT_FINISHED_PROFILE, 0, 0, 0, null);
      }

    });
  }

  /**
   * A profile failure still rebuilds the texture, with the nickname held so far and the
   * placeholder image, since pigg was just cleared.
   */
  private void onErrorRefreshPigg(CoinPlazaClient.SPError e) {
    showUserBitmap(CommonUtil.isLoggedIn(context));
  }

  /**
   * Chains three asynchronous calls, user status, then profile, then face image, each success
   * starting the next. Every path except a status failure ends in showUserBitmap; a status failure
   * sends zero coins instead. Status is checked with isLoggedIn as set by init.
   */
  public void refreshPigg() {
    client.determineUserStatus(isLoggedIn, new CoinPlazaClient.UserStatusListener() {

      @Override
      public void onUserStatus(UserStatus status) {

        int cc = CommonUtil.getFirstLaunchCoin(context);
        // 初回起動時のコインが未保存なら現在のコインを保存する(以後はその値を使い続ける)
        if (cc < 0) {
          cc = status.coin;
          CommonUtil.saveFirstLaunchCoin(context, status.coin);
        }
        JNILib.sendGameEvent(GameEvent.EVENT_FIRST_LAUNCH_COIN, cc);

        // Kept so onRefreshPigg can send the current coin once the texture is ready.
        mUserStatus = status;

        client.getLoginUserProfile(new CoinPlazaClient.Listener<ProfileDto>() {
          @Override
          public void onSuccess(ProfileDto result) {
            nickname = result.getNickname();

            client.getImageFace(CoinPlazaClient.PiggAction.DEFAULT,
                new CoinPlazaClient.Listener<Bitmap>() {
              @Override
              public void onSuccess(Bitmap result) {
                pigg = result;
                hasPigg = true;
                onWillRefreshPigg();
              }

              @Override
              public void onError(CoinPlazaClient.SPError e) {
                // The old bitmap is recycled before the reference is dropped, so showUserBitmap
                // falls back to the placeholder.
                if (pigg != null)
                  pigg.recycle();
                pigg = null;
                hasPigg = false;
                onWillRefreshPigg();
              }
            });
          }

          @Override
          public void onError(CoinPlazaClient.SPError e) {
            pigg = null;
            hasPigg = false;
            onErrorRefreshPigg(e);
          }
        });
      }

      @Override
      public void onError(Throwable error) {
        // TODO ステータス取れなかった場合はどうするか
        JNILib.sendGameEvent(GameEvent.EVENT_FIRST_LAUNCH_COIN, 0);
        JNILib.sendGameEvent(GameEvent.EVENT_CURRENT_COIN, 0);
      }
    });
  }

  /**
   * Fetches status and image again after the game activity returns, then puts the engine back into
   * pause mode.
   */
  public void onReturnedFromGame() {
    refreshPigg();
    JNILib.sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
  }

  /**
   * Restarts tracking stopped in pause and resends the cached coin directly, not through the view
   * queue.
   */
  public void resume() {
    TrackerUtil.start(context);

    JNILib.sendGameEvent(GameEvent.EVENT_CURRENT_COIN, CoinUtils.getLatestCoins(context));
  }

  /**
   * Last status from a login or refresh; null until one succeeds, which onRefreshPigg checks.
   */
  private UserStatus mUserStatus;

  /**
   * ログイン処理を行う
   */
  private void login() {
    // On failure the engine first gets EVENT_LOGIN 0, then a reaction chosen by cause: a user
    // cancel returns to pause mode, a server call failure reports a network error, a bad response
    // code shows an error dialog that re-enables clicks on dismiss, and anything else re-enables
    // clicks at once.
    handler.post(new Runnable() {

      @Override
      public void run() {
        client.login(new CoinPlazaClient.LoginListener() {

          @Override
          public void onLoginError(CoinPlazaClient.SPError e) {

            //JNILibにイベントを投げる
            JNILib.sendGameEvent(EVENT_LOGIN, 0);

            if (e.getError() instanceof AuthorizedCancelByUserException) {
              JNILib.sendGameEvent(GameEvent.EVENT_PAUSE_MODE, 0);
            } else if (e.getError() instanceof ServerCallException) {
              JNILib.sendGameEvent(EVENT_NETWORK_ERROR, 0);
            } else if (e.getError() instanceof BadResponseCodeException) {
              AlertDialog dialog = CommonUtil.createErrorDialog(context);
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  view.setClickable(true);
                }
              });
              // ダイアログ表示
              dialog.show();
            } else {
              view.setClickable(true);
            }

          }

          @Override
          public void onLoginSuccess(UserStatus status) {

            // A first login records the bonus and adds a second flag of 1 to EVENT_LOGIN;
            // refreshPigg then rebuilds the title for the account now logged in.
            mUserStatus = status;
            if (status.isFirstLogin == 1) {
              addBonus(FIRST_LOGIN_BONUS_COIN);
              JNILib.sendGameEvent(EVENT_LOGIN, 1, 1); //1成功、2初回ログイン
            } else {
              JNILib.sendGameEvent(EVENT_LOGIN, 1, 0); //1成功、2初回ログイン
            }
            refreshPigg();

          }
        });
      }
    });
  }

  /**
   * Saves the status coin as the latest cached coin and launches the activity named by
   * ACTIVITY_PKG and ACTIVITY_CLASS in the coinplaza bundle, passing id, coins, gold, mode, server
   * time and the pig flag as extras.
   */
  private void startGame(UserStatus status) {
    // ゲームリソースから URI とクラス名を取得
    String melvozaId = status.melvozaId;
    int coin = status.coin;
    int gold = status.gold;
    int mode = MODE_START_GAME_NORMAL;
    // A first launch takes priority over a user change; for example, isFirstLaunch 1 with
    // isUserChanged 1 gives mode 2, and neither gives mode 8.
    if (status.isFirstLaunch == 1) {
      mode = MODE_START_GAME_FIRST_LAUNCH;
    } else if (status.isUserChanged == 1) {
      mode = MODE_START_GAME_CHANGE_USER;
    }

    CoinUtils.saveLatestCoins(context, coin);

    Intent intent = new Intent();
    ResourceBundle res = ResourceBundle.getBundle("coinplaza");

    intent.setClassName(res.getString("ACTIVITY_PKG"), res.getString("ACTIVITY_CLASS"));

    intent.putExtra("melvozaId", melvozaId);
    intent.putExtra("coin", coin);
    intent.putExtra("gold", gold);
    intent.putExtra("mode", mode);
    intent.putExtra("time", time);
    intent.putExtra(EXTRA_CREATED_PIGG_FLAG, hasPigg);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

    onGameStart();

    // The launch is skipped when context is null, as it is after destroy.
    if (context != null) {
      ((Activity) context).startActivityForResult(intent, GAME_REQUEST_CODE);
    }

  }

  /**
   * Only records the bonus amount through CommonUtil; no coin total changes here.
   */
  private void addBonus(int coinDif) {
    CommonUtil.saveFirstLoginBonusCoin(context, coinDif);
  }

  /**
   * Ignores status and only tells the engine to play the bonus animation; the game does not start
   * on this path.
   */
  private void doFirstLoginBonusAnim(UserStatus status) {
    // ボーナスコインをappli側に通知
    JNILib.sendGameEvent(EVENT_FIRST_LAUNCH_BONUS, 0);
  }

  /**
   * Reloads settings, then checks user status with or without a login. With a login, the engine
   * gets EVENT_LOGIN 1 and a score post is requested if none exists. A first login records the
   * bonus and plays the animation instead of starting the game; otherwise startGame runs.
   */
  private void melvoza(final boolean hasMelvozaId) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        ConditionUtils.load(context);
        client.determineUserStatus(hasMelvozaId, new CoinPlazaClient.UserStatusListener() {
          @Override
          public void onUserStatus(UserStatus status) {
            if (hasMelvozaId) {
              JNILib.sendGameEvent(EVENT_LOGIN, 1);
              client.postScoreIfNotExist(1, 2, status.coin);
            }

            if (status.isFirstLogin == 1) {
              // 初回ボーナスコインUIアニメ
              addBonus(FIRST_LOGIN_BONUS_COIN);
              doFirstLoginBonusAnim(status);
            } else {
              startGame(status);
            }
          }

          @Override
          public void onError(Throwable e) {

            // Errors split by type: a server call failure still starts the game from the offline
            // status, a bad response code shows the error dialog, and a cancel or any other error
            // just re-enables clicks.
            if (e instanceof AuthorizedCancelByUserException) {
              // 何もしない
              view.setClickable(true);
            } else if (e instanceof ServerCallException) {
              // 初回ログイン処理は中止
              // キャッシュコインでゲーム起動
              JNILib.sendGameEvent(EVENT_LOGIN, 1); //1成功、2初回ログイン
              UserStatus status = client.determineUserStatusOffline();
              startGame(status);
            } else if (e instanceof BadResponseCodeException) {
              JNILib.sendGameEvent(EVENT_LOGIN, 0); //1成功、2初回ログイン
              AlertDialog dialog = CommonUtil.createErrorDialog(context);
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  view.setClickable(true);
                }
              });
              // ダイアログ表示
              dialog.show();
            } else {
              view.setClickable(true);
            }
          }
        });
      }
    });
  }

  /**
   * Stores the reward and the current server time, then sends 0, the same value init sends when no
   * daily challenge is available.
   */
  private void saveDailyChallenge(int coin) {
    CommonUtil.saveDailyChallengeCoin(context, coin);
    CommonUtil.saveDailyChallengeTime(context, time);

    JNILib.sendGameEvent(EVENT_DAILY_CHALLENGE, 0);
  }

  public GameView getGameView() {
    return view;
  }

  public void setGameView(GameView view) {
    this.view = view;
  }

  /**
   * Offline, EVENT_VERSION_CHECK is sent at once; online, onPostExecute sends it whatever the
   * result, and an update dialog follows only when a successful check says the app is not the
   * latest.
   */
  private void checkVersion() {
    if (!NetworkUtil.isConnected(context)) {
      JNILib.sendGameEvent(EVENT_VERSION_CHECK);
    } else {
      handler.post(new Runnable() {

        @Override
        public void run() {
          VersionUtils.VersionTask task = new VersionUtils.VersionTask((Activity) context) {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(VersionUtils.VersionCheckResult result) {
              JNILib.sendGameEvent(EVENT_VERSION_CHECK);
              if (result != null) {
                if (result.isSuccess()) {
                  if (!result.isLatestVersion()) {
                    AlertDialog dialog = VersionUtils.createUpdateDialog(
                        (Activity) GameMain.this.context, result.getApplicationName(),
                        result.getLatestVersion());
                    dialog.show();
                  }
                }
              }
            }

          };

          ResourceBundle res = ResourceBundle.getBundle("coinplaza");
          // VERSION_URL comes from the coinplaza resource bundle.
          task.execute(res.getString("VERSION_URL"));
        }

      });
    }
  }

  /**
   * Composes a 256x256 ARGB texture: a header chosen by login state, the face or a placeholder
   * scaled into (5,5)-(70,70), the nickname at y 81 and the level at y 95. It writes the texture
   * as title_pigg.png with a one-line region definition in title_pigg.txt, then calls
   * onRefreshPigg.
   */
  public void showUserBitmap(boolean loggedIn) {

    // Returns quietly once destroy has cleared the context.
    if (context == null || context.getResources() == null) {
      return;
    }

    String nn = (nickname != null) ? nickname : "ゲストさん";

    // Names longer than five characters keep their first five plus three dots; for example, a
    // seven-character name becomes eight characters.
    if (nn.length() > 5) {
      nn = nn.substring(0, 5).concat("...");
    }

    // The level is computed natively from the coin count chosen here.
    int maxcoin = CoinUtils.getCoinMaxRecord(context);
    // 最高記録が無い場合は最新のコインを使う
    if (maxcoin <= 0) {
      maxcoin = CoinUtils.getLatestCoins(context);
    }
    // TODO JNILIBで描画する
    int level = JNILib.calcLevel(maxcoin);
    // inScaled false keeps resources at their pixel size, so the fixed rectangles below line up at
    // any screen density.
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inScaled = false;
    Bitmap header, strip;
    if (loggedIn) {
      header = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_mypage_login,
          opt);
    } else {
      header = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_mypage_off,
          opt);
    }
    if (pigg != null) {
      strip = pigg;
    } else {
      strip = BitmapFactory.decodeResource(context.getResources(),
          R.drawable.mypage_pigg_noimage_s, opt);
    }
    Bitmap noImage = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.mypage_pigg_text_noimage_s, opt);

    // If either decode returns null, nothing is drawn, no files are written and the engine gets no
    // refresh events.
    if (header != null && strip != null) {
      Paint p = new Paint();
      p.setAntiAlias(true);
      p.setTextSize(11);
      p.setDither(false);
      Rect r1 = new Rect(0, 0, header.getWidth(), header.getHeight());
      Rect r2 = new Rect(0, 0, header.getWidth(), header.getHeight());
      Rect r3 = new Rect(0, 0, strip.getWidth(), strip.getHeight());
      Rect r4 = new Rect(5, 5, 70, 70);
      Rect r5 = new Rect(0, 0, noImage.getWidth(), noImage.getHeight());
      // drawBitmap scales the source into this rectangle, which starts at x 5; for example, a
      // label 60 pixels wide is drawn 55 pixels wide.
      Rect r6 = new Rect(r4.left, 6, noImage.getWidth(), noImage.getHeight() + 6);

      // テクスチャ内の画像位置の定義
      String txtDefs = "pigg, 0, 0, " + header.getWidth() + ", " + header.getHeight() + ", ";
      txtDefs += "0, 0, 0, 0\n";

      // Any part of a header wider or taller than 256 pixels falls outside the canvas, though the
      // region definition still records the header's full size with four trailing zeros.
      Bitmap tex = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
      Canvas cnv = new Canvas(tex);
      cnv.drawBitmap(header, r1, r2, p);
      cnv.drawBitmap(strip, r3, r4, p);
      cnv.drawText(nn, 5, 81, p);
      cnv.drawText("LV" + level, 5, 95, p);
      if (pigg == null) {
        cnv.drawBitmap(noImage, r5, r6, p);
      }
      try {
        // Both files are overwritten on every call.
        OutputStream os1 = context.openFileOutput("title_pigg.png", Context.MODE_PRIVATE);
        FileOutputStream os2 = context.openFileOutput("title_pigg.txt", Context.MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(os2);
        // bitmap ファイル生成
        tex.compress(Bitmap.CompressFormat.PNG, 100, os1);
        osw.write(txtDefs, 0, txtDefs.length());
        osw.flush();
        os1.close();
        osw.close();
        // The flag and onRefreshPigg are reached only after both files are written and closed; an
        // IOException skips both.
        madeUserPiggBitmap = true;
        onRefreshPigg();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Queues the native call on the view rather than calling JNILib directly, so setGameView must
   * have run first.
   */
  public void sendGameEvent(final int id, final int param1, final int param2, final int param3,
      final String param4) {
    view.queueEvent(new Runnable() {
      @Override
      public void run() {
        JNILib.sendGameEvent(id, param1, param2, param3, param4);
      }
    });
  }

  /**
   * The shorter overloads fill missing ints with 0 and the string with null.
   */
  public void sendGameEvent(final int id, int param1, int param2, int param3) {
    sendGameEvent(id, param1, param2, param3, null);
  }

  public void sendGameEvent(final int id, int param1, int param2) {
    sendGameEvent(id, param1, param2, 0, null);
  }

  public void sendGameEvent(final int id, int param1) {
    sendGameEvent(id, param1, 0, 0, null);
  }

  public void sendGameEvent(final int id) {
    sendGameEvent(id, 0, 0, 0, null);
  }

  /**
   * Answer to the eventMgr.checkEventCount call in init, passed to the engine through the view
   * queue.
   */
  @Override
  public void onCheckEventCount(int count) {
    sendGameEvent(GameEvent.EVENT_CURRENT_EVENT_COUNT, count);
  }

}
