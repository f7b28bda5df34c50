/*
 * Gathers the common module's fixed values in one interface: the names of the preferences and
 * properties stores, the keys stored in them, intent actions and notification ids, analytics
 * screen paths, activity request codes, and the coin, level and timing limits. It has no methods
 * or state, and other code reads these values by name. Only DEVICE is taken from the running
 * device, read from Build.MODEL once when the interface is initialised.
 */
package jp.co.cyberagent.common;

import android.net.Uri;
import android.os.Build;

/**
 * Every field of an interface is implicitly public, static and final, so the modifiers written on
 * most lines change nothing, and the bare int AMEGOLD_REQUEST_CODE is a constant too.
 */
public interface CommonConstants {
    public static final String TAG = "Common";
    public static final boolean DEBUG = false;
    public static final String PURCHASE_ITEM_DESCRIPTION = "コイン落とし　ショップ購入";
    int AMEGOLD_REQUEST_CODE = 100;
    public static final String APP_ID = "spcoin";
    public static final String NO_NAME = "~NO_NANE";
    public static final String POINT_MASTER_ID = "70";
    public static final String GAME_ID_BLACKJACK = "9";
    public static final boolean SYNC_SERVER = true;
    public static final String SERVER_TIME_HOST_URL = "http://platform.melvoza.jp/";
    public static final Uri URI_MELVOZA_USER_REGIST = Uri.parse("https://user.melvoza.jp/regist/registerIntro.do");
    public static final Uri URI_BUY_AMEGOLD = Uri.parse("https://gold.melvoza.jp/stock.do");
    // Properties
    public static final String COMMON_PREFERENCES_NAME = "common";
    /**
     * COMMON_PROPERTIES_NAME names the private file that CommonService loads in onCreate and
     * rewrites on each setString. COMMON_PREFERENCES_NAME names the SharedPreferences store that
     * CommonService only reads, as a fallback for keys the file lacks.
     */
    public static final String COMMON_PROPERTIES_NAME = "common_prop";
    /**
     * Stored entries are matched by each key's string value, not by the constant's name, so
     * changing a value leaves data already saved under the old string unreachable.
     */
    public static final String KEY_IS_NOTIFICATION = "KEY_IS_NOTIFICATION";
    public static final String KEY_IS_SE = "KEY_IS_SE";
    public static final String KEY_CURRENT_ACTIVITY = "KEY_CURRENT_ACTIVITY";
    public static final String KEY_COIN_MAX_RECORD = "KEY_COIN_MAX_RECORD";                          // 最大獲得枚数
    public static final String KEY_COIN_DELTA = "KEY_COIN_DELTA";                                    // 最近と過去のコイン数の差分
    public static final String KEY_COIN_DELTA_TOTAL = "KEY_COIN_DELTA_TOTAL";                        // コイン数差分累計
    public static final String KEY_DAILY_CHALLENGE_COIN = "KEY_DAILY_CHALLENGE_COIN";                // DAILYミッションコイン数
    public static final String KEY_DATE_LAST_DAILY_CHALLENGE = "KEY_DATE_LAST_DAILY_CHALLENGE";      // DAILYミッション達成日時(ミリ秒)
    public static final String KEY_LATEST_AMEGOLDS = "KEY_LATEST_AMEGOLDS";
    public static final String KEY_DATE_LAST_GAME_FINISH = "KEY_DATE_LAST_GAME_FINISH";              // ゲーム最後にプレイした日時
    public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";                                // AmebaのアカウントName
    public static final String KEY_COUNT_FINISH = "KEY_COUNT_FINISH";
    public static final String KEY_COUNT_FOLLOW_CANCELED = "KEY_COUNT_FOLLOW_CALCELED";
    public static final String KEY_IS_LOGGED_IN = "KEY_IS_LOGGED_IN";
    public static final String KEY_LAST_NETWORK_MODE = "KEY_LAST_NETWORK_MODE";
    public static final String KEY_FLAG_PAUSING = "KEY_FLAG_PAUSING";
    public static final String KEY_FLAG_PLAYING = "KEY_FLAG_PLAYING";
    public static final String KEY_COUNT_POST = "KEY_COUNT_POST";
    public static final String KEY_COUNT_LAUNCH = "KEY_COUNT_LAUNCH";
    public static final String KEY_FIRST_LAUNCH_COIN = "KEY_FIRST_LAUNCH_COIN";                      // 初回起動時のコイン数
    public static final String KEY_FIRST_LOGIN_BONUS_COIN = "KEY_FIRST_LOGIN_BONUS_COIN";            // 初回ログインボーナスのコイン数
    public static final String KEY_POST_INSEN = "KEY_POST_INSEN";
    public static final String KEY_DATE_LAST_POST_INCENTIVE = "KEY_DATE_LAST_POST_INSENTIVE";        // 最後にPostインセンティブを受け取った日付
    public static final String KEY_ABORT_FLAG = "KEY_ABORT_FLAG";
    public static final String KEY_LOGIN_COUNT = "KEY_LOGIN_COUNT";
    public static final String KEY_IS_SHOWN_MELVOZA_LOGO = "KEY_IS_SHOWN_MELVOZA_LOGO";                  // アメーバロゴを表示したかどうか
    public static final String KEY_IS_NOTIFY_GENERATION_END = "KEY_IS_NOTIFY_GENERATION_END";        // 自動コイン放出イベント終了通知
    public static final String KEY_FLAG_GIVEN_FIRST_BONUS = "KEY_FLAG_GIVEN_FIRST_BONUS";            // 初回起動時に遊べるコイン数を付与したかどうか
    /**
     * Intent actions are matched by exact string, so a sender and a receiver must both use these
     * same values.
     */
    public static final String ACTION_LAUNCH = "jp.co.cyberagent.coinplaza.ACTION_LAUNCH";
    public static final String TABLE_NAME_ITEM_COUNT = "item_count";
    public static final int NOTIFY_ID = R.string.app_name;
    public static final String ACTION_NOTIFY_COINPUSHER = "jp.co.cyberagent.coinplaza.ACTION_LIMIT_GENERATION";
    public static final int NOTIFY_ID_COINPUSHER = R.string.coinplaza_notify_id_coinpusher;
    public static final String ACTION_NOTIFY_BLACKJACK = "jp.co.cyberagent.coinplaza.blackjack.ACTION_LIMIT_GENERATION";
    public static final int NOTIFY_ID_BLACKJACK = R.string.coinplaza_notify_id_blackjack;
    /**
     * Analytics paths are grouped by their first segment: /title, /game or /window.
     */
    public static final String ANALYTICS_TITLE_TAG = "/title";
    public static final String ANALYTICS_HELP_TAG = "/title/help";
    public static final String ANALYTICS_INFO_TAG = "/title/appinfo";
    public static final String ANALYTICS_SETTINGS_TAG = "/title/settings";
    public static final String ANALYTICS_INQUIRY_TAG = "/title/inquiry";
    public static final String ANALYTICS_RANKING_TAG = "/game/ranking";
    public static final String ANALYTICS_STAMP_TAG = "/game/stamp";
    public static final String ANALYTICS_ITEM_TAG = "/game/item";
    public static final String ANALYTICS_FINISH_TAG = "/window/finish";
    public static final String ANALYTICS_FOLLOW_TAG = "/window/follow";
    public static final String ANALYTICS_CONTRIBUTE_TAG = "/window/contribute";
    public static final String ANALYTICS_EVENT = "/title/event";
    public static final String ANALYTICS_DAILY_TAG = "/title/dailychallenge";
    public static final String ANALYTICS_CONGRATULATIONS_TAG = "/window/congratulations";
    // RequestCode
    public static final int REQUEST_CODE_CREATE_PIGG = 358578942;
    public static final int REQUEST_CODE_TO_ITEM_ACTIVITY = 0x1;
    /**
     * Derived from the previous code, 0x1 + 1 = 2, so the two request codes stay distinct and
     * results of the two requests can be told apart.
     */
    public static final int REQUEST_CODE_DONE_DAILY_CHALLENGE = REQUEST_CODE_TO_ITEM_ACTIVITY + 1;
    public static final String EXTRA_CREATED_PIGG_FLAG = "CREATED_PIGG_FLAG";
    /**
     * Build.MODEL is read once when this interface is initialised, so DEVICE is fixed for the life
     * of the process.
     */
    public static final String DEVICE = Build.MODEL;
    /**
     * Milliseconds: 5 * 60 * 1000 = 300,000, which is five minutes. The product is computed in
     * int, which is large enough, then widened to long.
     */
    public static final long TIME_COIN_AUTO_GENERATION_NOT_PLAY = 5 * 60 * 1000;
    public static final int FIRST_LOGIN_BONUS_COIN = 300;
    public static final String INTENT_KEY_LOGIN = "INTENT_KEY_LOGIN";
    public static final int FIRST_LAUNCH_COIN = 200;
    /**
     * Element d is the drawable for digit d, so a count's decimal digits index it directly; for
     * example, 7 picks the eighth entry. Any index outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] OMAKE_COUNT_NUMBER_RESOURCE_ID = new int[]{
            R.drawable.dailychallenge_font_0,
            R.drawable.dailychallenge_font_1,
            R.drawable.dailychallenge_font_2,
            R.drawable.dailychallenge_font_3,
            R.drawable.dailychallenge_font_4,
            R.drawable.dailychallenge_font_5,
            R.drawable.dailychallenge_font_6,
            R.drawable.dailychallenge_font_7,
            R.drawable.dailychallenge_font_8,
            R.drawable.dailychallenge_font_9
    };
    /**
     * レベルの閾値
     */
    public static final int CRITERION_LEVEL_LIMIT = 10;
    public static final int MORATORIUM_LEVEL_LIMIT = 6;
    public static final int LEVEL_LIMIT_NORMAL = 16;
    /**
     * Milliseconds in a day: 1000L * 60 * 60 * 24 = 86,400,000. The L suffix makes the whole
     * product long.
     */
    public static final long DAILY_CHALLENGE_BLANK = 1000L * 60 * 60 * 24;
    public static final String ACTIVITY_TYPE_COIN = "1";
    /**
     * Has the same string value as DATA_CURRENT_GAME, so both constants address one and the same
     * entry.
     */
    public static final String DATA_USED_ITEM = "DATA_CURRENT_GAME";
    public static final String DATA_CURRENT_AMEGOLDS = "DATA_CURRENT_AMEGOLDS";
    public static final String DATA_CURRENT_COINS = "DATA_CURRENT_COINS";
    public static final String DATA_CURRENT_GAME = "DATA_CURRENT_GAME";
    public static final int LIMIT_COIN_AUTO_GENERATION = 100;
    public static final int POST_INSEN = 5;
    public static final int STOP_FOLLOW_WINDOW = 3;
}
