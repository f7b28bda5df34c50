/*
 * Robolectric tests for the coin game screen opened from TitleHost. Each test reaches the game
 * with play, which seeds device coins and plays signed out, or with playSignedIn. It then sends
 * game events, clicks views or taps, and checks the events the screen sent back, the GameEngine
 * state string, stored values, alarms and notifications. The engine helper parses that state
 * string as space-separated key=value pairs.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.List;
import jp.co.cyberagent.coinplaza.coinpusher.data.CoinPusherItemManager;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.LoadingView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import standin.host.GameEngine;
import standin.host.GameHost;
import standin.host.SignIn;
import standin.host.TitleHost;

/** The game screen, opened from the title and used as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private TitleHost host;

    /**
     * Running game screen. find and last read through it, so play or playSignedIn must set it
     * before they are used.
     */
    private GameHost game;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
    }

    /** Opens the title and plays without sign-in, with COINS kept on the device. */
    private void play(int coins) throws Exception {
        host = TitleHost.start();
        // Seeds the device's latest coin count before the play request, so the game opens with
        // exactly COINS.
        CoinUtils.saveLatestCoins(host.app, coins);
        host.engineEvent(2, 0, 0, 0, null);
        game = host.gameScreen();
        assertNotNull(game);
    }

    /** Opens the title, signs in as NAME (the first time gives the bonus) and plays. */
    private void playSignedIn(String name) throws Exception {
        host = TitleHost.start();
        game = host.playSignedIn(name);
        assertNotNull(game);
    }

    /**
     * Finds KEY in the state string; for example coins=50 gives 50.0. A missing key fails the test
     * with the key as its message instead of returning a default.
     */
    private static double engine(String key) {
        for (String pair : GameEngine.state().split(" ")) {
            if (pair.startsWith(key + "=")) {
                // The substring skips the key and its equals sign, so for coins it starts at index
                // 6.
                return Double.parseDouble(pair.substring(key.length() + 1));
            }
        }
        throw new AssertionError(key);
    }

    private void event(int id, int p1, int p2) {
        // Sends a game event with the two given parameters and zero for the rest.
        host.gameEvent(id, p1, p2, 0, 0, null);
    }

    private View find(int id) {
        // Gives null when the view is absent, which the tests use to check that a dialog has
        // closed.
        return game.game.get().findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        // settle runs pending main-looper work, so the click's effects are visible to the next
        // assertion.
        host.settle();
    }

    private String last(int id) {
        List<String> sent = game.sent(id);
        // Latest payload of game event ID. Failing when nothing was sent stops the index from
        // becoming -1.
        assertFalse("event " + id + " was not sent", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theGameOpensWithTheTitlesCoinsAndATapDropsACoin() throws Exception {
        play(50);
        // A delta of 0 requires the parsed double to be exactly equal.
        assertEquals(50, engine("coins"), 0);
        assertEquals(1, engine("setup"), 0);
        ViewGroup layout = (ViewGroup) find(R.id.game_main_layout);
        // No LoadingView may remain under the main layout once the game has opened.
        for (int i = 0; i < layout.getChildCount(); i++) {
            assertFalse(layout.getChildAt(i) instanceof LoadingView);
        }
        // One tap on the play field drops a coin: 50 becomes 49 and the drop count becomes 1.
        host.tap(160, 300);
        assertEquals(49, engine("coins"), 0);
        assertEquals(1, engine("drops"), 0);
    }

    @Test
    public void leavingSavesAndSetsTheAlarmAndComingBackBringsTheCoinsMadeMeanwhile() throws Exception {
        play(50);
        host.tap(160, 300);
        // Leaving saves the 49 remaining coins, marks the game as pausing and schedules the
        // limit-generation alarm.
        host.leave();
        assertEquals(49, CoinUtils.getLatestCoins(host.app));
        assertTrue(CommonUtil.isPausing(host.app));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("jp.co.cyberagent.coinplaza.ACTION_LIMIT_GENERATION",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // Thirty minutes pass on the shared server clock before coming back, and finally rewinds
        // it. The return sends event 18 with 6, and the engine holds 49 + 6 = 55.
        SignIn.server().advanceClock(30 * 60 * 1000L);
        try {
            host.comeBack();
        } finally {
            SignIn.server().advanceClock(-30 * 60 * 1000L);
        }
        assertEquals("6 0 0 0", last(18));
        assertEquals(55, engine("coins"), 0);
        assertTrue(CommonUtil.isPlaying(host.app));
    }

    @Test
    public void theCoinsFullNotificationShowsOnlyWhileTheGameIsNotPlayed() throws Exception {
        play(50);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Intent full = new Intent("jp.co.cyberagent.coinplaza.ACTION_LIMIT_GENERATION");
        // The broadcast arrives while the game is playing, so it must not post a notification.
        host.app.sendBroadcast(full);
        host.settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        host.leave();
        // After leaving, the alarm fires and posts one notification whose tap intent opens
        // CoinPusher.
        host.alarm();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(CoinPusher.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0)
                .contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void exitAsksFirstThenReturnsToTheTitleWhichKeepsWorking() throws Exception {
        play(50);
        // Event 13 pauses the engine and shows the exit dialog. No removes the dialog and resumes
        // the engine.
        event(13, 0, 0);
        assertEquals(1, engine("paused"), 0);
        assertNotNull(find(R.id.game_exit_dialog));
        click(R.id.game_btn_no_normal);
        assertNull(find(R.id.game_exit_dialog));
        assertEquals(0, engine("paused"), 0);

        event(13, 0, 0);
        // Yes closes the game, sends one more title event 80, reports result OK, keeps the 50
        // coins and leaves the abort flag clear.
        int back = host.sent(80).size();
        click(R.id.game_btn_yes_normal);
        assertNull(host.gameScreen());
        assertEquals(back + 1, host.sent(80).size());
        assertTrue(host.describe().contains("game ended: result OK"));
        assertEquals(50, CoinUtils.getLatestCoins(host.app));
        assertFalse(CommonUtil.isAbort(host.app));
    }

    /** Leaves through exit (13) and closes the finish post that coins gained offer. */
    private void exitToTheTitle() {
        event(13, 0, 0);
        click(R.id.game_btn_yes_normal);
        // Requires the finish post to appear; without it find returns null and the click throws.
        click(R.id.game_btn_close_sub_btn);
        assertNull(host.gameScreen());
    }

    @Test
    public void theDailyChallengeAndTheFirstLoginBonusGoToTheNextGameOnly() throws Exception {
        host = TitleHost.start();
        // Title event 6 takes the daily challenge with 50 coins, and signing in adds the 300
        // bonus, so the first game opens with 50 + 300 = 350.
        host.engineEvent(6, 50, 0, 0, null);
        game = host.playSignedIn("once-only");
        assertEquals(350, engine("coins"), 0);
        exitToTheTitle();
        // A second play through title event 1 must open with the same 350, so neither bonus is
        // added twice.
        host.engineEvent(1, 0, 0, 0, null);
        game = host.gameScreen();
        assertEquals(350, engine("coins"), 0);
    }

    @Test
    public void signingInFromTheGameGivesTheServersCoinsAndTheBonusAndTheTitleGetsThem() throws Exception {
        play(50);
        // Two taps leave 48 coins. Signing in from the game through event 25 sends event 26 with
        // 48 and the 300 bonus, and the engine then holds 348.
        host.tap(160, 300);
        host.tap(160, 300);
        event(25, 0, 0);
        host.signIn("late-signer");
        assertEquals("48 300 0 0", last(26));
        assertEquals(348, engine("coins"), 0);
        exitToTheTitle();
        // After the exit, the title's latest event 52 carries those 348 coins.
        assertEquals("348 0 0", host.sent(52).get(host.sent(52).size() - 1));
    }

    @Test
    public void coinShopItemsAreAddedCountedAndUsedAndNoCancels() throws Exception {
        play(50);
        // Before any purchase, event 8 answers 0 0 0 0.
        event(8, 0, 0);
        assertEquals("0 0 0 0", last(8));
        // Event 9 with 0 and 200, confirmed with yes, answers -1 0 1 0, sends event 10 and stores
        // one COIN_3 item. Event 8 then answers 0 1 0 0.
        event(9, 0, 200);
        click(R.id.coinplaza_common_btn_yes_normal);
        assertEquals("-1 0 1 0", last(9));
        assertEquals("0 0 0 0", last(10));
        assertEquals(1, new CoinPusherItemManager(host.app).getItemCount("COIN_3"));
        event(8, 0, 0);
        assertEquals("0 1 0 0", last(8));
        // Event 14 consumes the item, so event 8 answers 0 0 0 0 again.
        event(14, 0, 0);
        event(8, 0, 0);
        assertEquals("0 0 0 0", last(8));
        // With a first parameter of 6, event 8 answers 6 -1 0 0.
        event(8, 6, 0);
        assertEquals("6 -1 0 0", last(8));

        // Cancelling with no on event 9 for 1 and 150 answers 1000 0 0 0.
        event(9, 1, 150);
        click(R.id.coinplaza_common_btn_no_normal);
        assertEquals("1000 0 0 0", last(9));
    }

    @Test
    public void goldShopRefusesWhileUnpaidAndSellsOnceGoldIsCredited() throws Exception {
        playSignedIn("gold-buyer");
        // This purchase runs before any gold is credited. Event 9 answers with a first value other
        // than -1, ending in 3 0 0, and the failure art is shown.
        event(9, 3, 200);
        click(R.id.coinplaza_common_btn_yes_normal);
        assertTrue(last(9).endsWith(" 3 0 0"));
        assertFalse(last(9).startsWith("-1 "));
        assertTrue(host.describe().contains("art: common_word_shippai"));
        host.settle();
        assertEquals("0 0 0 0", last(10));

        // After the server credits 500 gold to this user, the same purchase answers -1 3 1 20,
        // sends a second event 10, stores one COIN_1 and logs a buy_item_amegold action.
        SignIn.server().creditGold("gold-buyer", 500);
        event(9, 3, 200);
        click(R.id.coinplaza_common_btn_yes_normal);
        assertEquals("-1 3 1 20", last(9));
        assertEquals(2, game.sent(10).size());
        assertEquals(1, new CoinPusherItemManager(host.app).getItemCount("COIN_1"));
        assertTrue(SignIn.server().usageLog().toString().contains("act=buy_item_amegold"));
        // Event 24 then answers -1 300 0 0.
        event(24, 0, 0);
        assertEquals("-1 300 0 0", last(24));
    }

    @Test
    public void statusEventsAnswerAndSignInFromTheGameSendsTheResult() throws Exception {
        play(50);
        // Signed out, status events 24, 29 and 21 answer -1 0 0 0, 1 0 0 0 and 0 0 0 0.
        event(24, 0, 0);
        assertEquals("-1 0 0 0", last(24));
        event(29, 0, 0);
        assertEquals("1 0 0 0", last(29));
        event(21, 0, 0);
        assertEquals("0 0 0 0", last(21));

        // Cancelling sign-in with back sends event 27 with 4. Signing in sends event 26 starting
        // with the 50 coins, after which event 21 answers 1 0 0 0.
        event(25, 0, 0);
        host.back();
        assertEquals("4 0 0 0", last(27));
        event(25, 0, 0);
        host.signIn("game-user");
        assertTrue(last(26).startsWith("50 "));
        event(21, 0, 0);
        assertEquals("1 0 0 0", last(21));
    }

    @Test
    public void helpOpensAndClosesWithItsButtonAndTheBackKey() throws Exception {
        play(50);
        // onClickHelp is invoked by name. Help pauses the engine until its close button or the
        // back key dismisses it.
        host.call("onClickHelp");
        assertNotNull(find(R.id.help_btn_close_sub_btn));
        assertEquals(1, engine("paused"), 0);
        click(R.id.help_btn_close_sub_btn);
        assertNull(find(R.id.help_btn_close_sub_btn));
        assertEquals(0, engine("paused"), 0);
        host.call("onClickHelp");
        host.back();
        assertNull(find(R.id.help_btn_close_sub_btn));
        assertEquals(0, engine("paused"), 0);
    }

    @Test
    public void webPagesOpenAsAskedAndClosingTheBrowserSends32() throws Exception {
        play(50);
        // Event 95 with second parameter 0 starts a browser intent for the URL. With 2 it loads
        // the URL into the screen's hidden webView field, read here by reflection.
        host.gameEvent(95, 0, 0, 0, 0, "http://example.test/page");
        assertTrue(host.describe().contains("started: android.intent.action.VIEW http://example.test/page"));
        host.gameEvent(95, 2, 0, 0, 0, "http://example.test/hidden");
        WebView hidden = ReflectionHelpers.getField(game.main(), "webView");
        assertEquals("http://example.test/hidden", shadowOf(hidden).getLastLoadedUrl());

        // Event 28 opens the in-game web page. Closing it removes the view and sends event 32
        // once.
        event(28, 0, 0);
        WebView page = (WebView) find(R.id.common_create_pigg_webview);
        assertEquals("https://gold.melvoza.jp/stock.do", shadowOf(page).getLastLoadedUrl());
        int closed = game.sent(32).size();
        click(R.id.common_create_pigg_btn_close_area);
        assertNull(find(R.id.common_create_pigg_webview));
        assertEquals(closed + 1, game.sent(32).size());

        // Event 96 needs sign-in first; afterwards the in-game web page opens on a different
        // address.
        event(96, 0, 0);
        host.signIn("reward-user");
        page = (WebView) find(R.id.common_create_pigg_webview);
        assertEquals("http://link.melvoza.jp/128849/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void musicIdsPlayThroughTheBgmPlayerAndTheOthersThroughTheSoundPool() throws Exception {
        play(50);
        // Id 1 plays through the BGM player's MediaPlayer and stopSE 1 stops it. Id 22 plays the
        // shop_regi sound through the SoundPool.
        host.call("playSE", 1);
        MediaPlayer bgm = ReflectionHelpers.getField(game.main().getBgmPlayer(), "mediaPlayer");
        assertTrue(bgm.isPlaying());
        host.call("stopSE", 1);
        assertFalse(bgm.isPlaying());
        host.call("playSE", 22);
        SoundPool pool = ReflectionHelpers.getField(game.main().getSoundManager(), "pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.shop_regi));
        // Quitting the host must put the BGM MediaPlayer into END. host is set to null so tearDown
        // does not quit it a second time.
        host.quit();
        host = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
    }

    @Test
    public void theNetworkErrorAnimationEndsWith32() throws Exception {
        play(50);
        int closed = game.sent(32).size();
        // Event 30 runs the network error animation, which ends by sending event 32 exactly once.
        event(30, 0, 0);
        assertEquals(closed + 1, game.sent(32).size());
    }
}
