/*
 * Drives the ranking window end to end, from a started title host through sign-in, game event 41
 * and taps, swipes and the back key, against scores that seed posts for other players. It reads
 * the window and its children through the game's rankingWindow field and the list adapters, and
 * counts the coded messages the game sends to its engine (codes 32, 40 and 42). Each test sets
 * host and game in open or by hand, and tearDown quits the host so no game outlives its test. seed
 * must run before open, because it clears the server's scores and the saved OAuth state that it
 * used.
 */
package jp.co.cyberagent.coinplaza.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.gclue.util.font.FntConverter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import jp.co.cyberagent.coinplaza.coinpusher.GameMain;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.amebasp.CoinPlazaClient;
import jp.co.cyberagent.common.amebasp.RankData;
import jp.co.cyberagent.common.amebasp.RankListData;
import jp.co.cyberagent.common.amebasp.RankingRequest;
import jp.co.cyberagent.common.amebasp.RankingResult;
import jp.co.cyberagent.common.event.EventWindow;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.CustomImageButton;
import jp.co.cyberagent.common.util.KeyLock;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.melvoza.amebasp.game.MelvozaSPGameClientWithAuthority;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.host.GameEngine;
import standin.host.GameHost;
import standin.host.Outcome;
import standin.host.SignIn;
import standin.host.TitleHost;

/** The ranking window over the game (event 41), with scores that other players posted. */
@RunWith(RobolectricTestRunner.class)
public class RankingWindowTest {

    /**
     * An empty activity of the OAuth client type, built only so seed can sign in as other players
     * without starting the game.
     */
    public static class Caller extends MelvozaOAuthClientActivity {
    }

    /**
     * Set by each test that starts a title host, and quit in tearDown when set.
     */
    private TitleHost host;

    /**
     * The game screen reached from host; sent(code) on it lists the messages of that code the game
     * has passed to its engine.
     */
    private GameHost game;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
    }

    /** Players other-1..other-N post total and daily-gain scores 1000-10i and 100-i; other-1 has a pigg. */
    private static void seed(int players) throws Exception {
        // Clearing first means a test sees only the rows it seeds, plus the player it signs in.
        SignIn.server().clearScores();
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        for (int i = 1; i <= players; i++) {
            MelvozaSPGameClientWithAuthority client = new MelvozaSPGameClientWithAuthority(
                    SignIn.as(caller, "other-" + i));
            Outcome<Boolean> total = new Outcome<>();
            // For i = 1..3 the totals are 990, 980 and 970 under id 2002, and the gains are 99, 98
            // and 97 under id 2003.
            client.postScore(1000 - 10 * i, 2002, total);
            total.get();
            Outcome<Boolean> gain = new Outcome<>();
            client.postScore(100 - i, 2003, gain);
            gain.get();
        }
        // A form post to the local server registers a face for other-1 only, so only that player's
        // rows carry one.
        HttpURLConnection create = (HttpURLConnection) new URL("http://localhost/fromapp/create").openConnection();
        create.setDoOutput(true);
        create.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = create.getOutputStream()) {
            out.write("melvozaId=other-1&gender=1".getBytes());
        }
        // A code other than 200 means the registration failed, and tests that rely on other-1's
        // face would then fail on it later.
        assertEquals(200, create.getResponseCode());
        // Dropping the OAuth preferences the seeding sign-ins left behind makes the game start
        // signed out, so it signs in only as the name a test passes to open.
        caller.getSharedPreferences("melvoza_oauth", 0).edit().clear().commit();
    }

    /** Opens the game signed in as NAME (300 first-login coins) and the ranking window. */
    private RankingWindow open(String name) throws Exception {
        host = TitleHost.start();
        game = host.playSignedIn(name);
        // Event 41 opens the ranking window, and its lookups and first fetches finish before
        // window() reads the field.
        host.gameEvent(41, 0, 0, 0, 0, null);
        return window();
    }

    private RankingWindow window() {
        // Reads the private field straight from the game's main object, so it is null while no
        // window is open.
        return ReflectionHelpers.getField(game.main(), "rankingWindow");
    }

    private View find(int id) {
        return window().findViewById(id);
    }

    private View page(RankingWindow window, int page) {
        return window.findViewById(page);
    }

    /**
     * Collects each RankData item as "rank nickname score" and skips any other adapter item; a
     * list with no adapter yet gives an empty list instead of failing.
     */
    private List<String> rows(int page) {
        ListView list = (ListView) page(window(), page).findViewById(R.id.mypage_ranking_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof RankData) {
                RankData row = (RankData) list.getAdapter().getItem(i);
                rows.add(row.getRank() + " " + row.getProfile().getNickname() + " " + row.getScore());
            }
        }
        return rows;
    }

    private void click(View button) {
        button.performClick();
        // settle after the click lets posted work and animations finish before the next assertion.
        host.settle();
    }

    private static Bitmap shown(View image) {
        // Fails with a ClassCastException unless the view is an ImageView showing a
        // BitmapDrawable, which is how the window shows its font-rendered text.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void openingSavesTheScoreThenShowsTheThreeRankingsAndTheOwnRow() throws Exception {
        seed(3);
        RankingWindow window = open("ranked-me");
        assertTrue(window.isOpening());
        // Opening sends exactly one code-42 message before any ranking is shown.
        assertEquals(1, game.sent(42).size());
        // The three seeded totals 990, 980 and 970 rank above the signed-in player's 300
        // first-login coins, which gives rank 4.
        assertEquals(List.of("1 other-1 990", "2 other-2 980", "3 other-3 970", "4 ranked-me 300"),
                rows(R.id.mypage_ranking_list_total_coin));
        // On the daily gain page the player's 300 outranks the seeded gains of 97 to 99.
        assertEquals("1 ranked-me 300", rows(R.id.mypage_ranking_list_daily_delta).get(0));
        assertEquals(4, rows(R.id.mypage_ranking_list_daily_coin).size());
        View own = page(window, R.id.mypage_ranking_list_total_coin).findViewById(R.id.mypage_ranking_myrank);
        assertEquals("ranked-me", ((TextView) own.findViewById(R.id.rank_nickname)).getText().toString());
        FntConverter fonts = ReflectionHelpers.getField(window, "fntConverter");
        // The own row's rank and score are compared as bitmaps rendered by the window's own
        // converter, using the same font slots 1 and 3, because the window shows them as images
        // and not as text.
        assertTrue(fonts.createBitmapFromAssets(host.app, "font", 1, "4位", 0).sameAs(shown(own.findViewById(R.id.rank_number))));
        assertTrue(fonts.createBitmapFromAssets(host.app, "font", 3, "300枚", 0).sameAs(shown(own.findViewById(R.id.rank_score))));
    }

    @Test
    public void withoutSignInTheWindowOpensAfterSigningIn() throws Exception {
        seed(0);
        host = TitleHost.start();
        // Twenty saved coins become the score that the late sign-in posts, so the player's row
        // reads 20.
        CoinUtils.saveLatestCoins(host.app, 20);
        host.engineEvent(2, 0, 0, 0, null);
        game = host.gameScreen();
        host.gameEvent(41, 0, 0, 0, 0, null);
        // Event 41 while signed out must not create a window; the window opens only once signIn
        // completes.
        assertNull(window());
        host.signIn("late-ranker");
        assertTrue(window().isOpening());
        assertTrue(rows(R.id.mypage_ranking_list_total_coin).contains("1 late-ranker 20"));
    }

    @Test
    public void moreAppendsTheNextRowsAndTheFooterGoesAtTheEnd() throws Exception {
        seed(11);
        RankingWindow window = open("many-me");
        // With 11 seeded players plus the own player there are 12 rows, but the first fetch shows
        // only 10, and one footer holds the more button.
        assertEquals(10, rows(R.id.mypage_ranking_list_total_coin).size());
        View total = page(window, R.id.mypage_ranking_list_total_coin);
        ListView list = (ListView) total.findViewById(R.id.mypage_ranking_list);
        assertEquals(1, list.getFooterViewsCount());
        host.tap(find(R.id.mypage_ranking_footer_right_arrow));
        host.tap(find(R.id.mypage_ranking_footer_right_arrow));
        View more = total.findViewById(R.id.mypage_ranking_btn_more);
        // Each upward swipe scrolls the list, giving up after 12 tries so an unreachable button
        // ends the loop instead of hanging it.
        for (int i = 0; i < 12 && !more.isShown(); i++) { // a finger scrolls the list to its end
            host.swipe(160, 370, 160, 270);
        }
        host.tap(more);
        // The second fetch appends rows 11 and 12; the seeded totals run from 990 down to 890, so
        // the own 300 lands last at rank 12.
        assertEquals(12, rows(R.id.mypage_ranking_list_total_coin).size());
        assertEquals("12 many-me 300", rows(R.id.mypage_ranking_list_total_coin).get(11));
        // The footer is removed once no further rows remain.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aFailedMoreLetsTheOtherButtonsWorkAgain() throws Exception {
        seed(11);
        RankingWindow window = open("retry-me");
        View total = page(window, R.id.mypage_ranking_list_total_coin);
        // Expiring the tokens makes the more fetch fail, and back then dismisses what the failure
        // shows.
        SignIn.server().expireTokens();
        click(total.findViewById(R.id.mypage_ranking_btn_more));
        host.back();
        KeyLock lock = ReflectionHelpers.getField(window, "lock");
        // The window's key lock must be free after the failure, or the close click below would be
        // ignored.
        assertFalse(lock.isLocked());
        click(find(R.id.mypage_ranking_btn_close));
        assertNull(window());
    }

    @Test
    public void reloadFetchesEveryPageAgain() throws Exception {
        seed(12);
        RankingWindow window = open("reloader");
        Outcome<Boolean> posted = new Outcome<>();
        // Posts 5000 under the game's own OAuth manager, so the new top score belongs to the
        // signed-in player and differs from what the window already shows.
        new MelvozaSPGameClientWithAuthority(ReflectionHelpers.getField(game.main().getClient(), "oauthMgr"))
                .postScore(5000, 2002, posted);
        posted.get();
        // Reload is tapped on the daily coin page, yet the total page must also show the new
        // score, so one reload refetches every page.
        host.tap(page(window, R.id.mypage_ranking_list_daily_coin).findViewById(R.id.mypage_btn_reload));
        assertEquals("1 reloader 5000", rows(R.id.mypage_ranking_list_total_coin).get(0));
        assertEquals("1 reloader 5000", rows(R.id.mypage_ranking_list_daily_coin).get(0));
        ListView list = (ListView) page(window, R.id.mypage_ranking_list_total_coin).findViewById(R.id.mypage_ranking_list);
        // Thirteen players exceed the first 10 rows, so the footer must survive the reload.
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void theOwnRowsPiggRegistrationOpensThePiggCreationPage() throws Exception {
        // Without seed, no face is registered for this player, so the own row offers registration.
        RankingWindow window = open("pigg-less");
        host.tap(page(window, R.id.mypage_ranking_list_daily_coin).findViewById(R.id.mypage_btn_pigg_regist));
        WebView creation = (WebView) game.game.get().findViewById(R.id.common_create_pigg_webview);
        assertTrue(shadowOf(creation).getLastLoadedUrl().endsWith("&melvozaId=pigg-less"));
    }

    @Test
    public void arrowsAndSwipesChangeThePageAndItsTitleArrowsAndDots() throws Exception {
        RankingWindow window = open("pager");
        PageScrollView pages = (PageScrollView) find(R.id.mypage_ranking);
        FntConverter fonts = ReflectionHelpers.getField(window, "fntConverter");
        // The window starts on the first of three pages, so only a right page exists.
        assertTrue(pages.hasRightPage());
        assertFalse(pages.hasLeftPage());
        click(find(R.id.mypage_ranking_footer_right_arrow));
        assertTrue(fonts.createBitmapFromAssets(host.app, "font", 1, "荒稼ぎランキング", 0)
                .sameAs(shown(find(R.id.mypage_ranking_title))));
        // A leftward swipe from x 280 to x 40 moves one more page to the right, onto the last
        // page.
        host.swipe(280, 250, 40, 250);
        assertTrue(fonts.createBitmapFromAssets(host.app, "font", 1, "総合ランキング", 0)
                .sameAs(shown(find(R.id.mypage_ranking_title))));
        assertFalse(pages.hasRightPage());
        // On the last page the right arrow stops taking clicks and the third indicator dot, index
        // 2, shows the on drawable.
        assertFalse(((CustomImageButton) find(R.id.mypage_ranking_footer_right_arrow)).isClickable());
        ImageView lastDot = (ImageView) ((android.view.ViewGroup) find(R.id.mypage_ranking_footer_indicator)).getChildAt(2);
        assertEquals(R.drawable.mypage_dot_on, shadowOf(lastDot.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowsProfileOpensThatUsersPageWhichCloseAndBackClose() throws Exception {
        seed(1);
        RankingWindow window = open("viewer");
        View total = page(window, R.id.mypage_ranking_list_total_coin);
        ListView list = (ListView) total.findViewById(R.id.mypage_ranking_list);
        // Row 0 is other-1, the top seeded total.
        click(list.getChildAt(0).findViewById(R.id.mypage_ranking_profile));
        ProfileWindow profile = ReflectionHelpers.getField(window, "profileWindow");
        WebView page = (WebView) profile.findViewById(R.id.mypage_ranking_profile_webview);
        assertEquals("http://profile.melvoza.jp/other-1/", shadowOf(page).getLastLoadedUrl());
        click(profile.findViewById(R.id.mypage_ranking_profile_btn_close));
        // The close button hides the profile window; back hides it as well, but leaves the ranking
        // window open under it.
        assertFalse(profile.isOpening());
        click(list.getChildAt(0).findViewById(R.id.mypage_ranking_profile));
        profile = ReflectionHelpers.getField(window, "profileWindow");
        host.back();
        assertFalse(profile.isOpening());
        assertTrue(window.isOpening());
    }

    @Test
    public void tappingAFaceOpensThatUsersStampBook() throws Exception {
        seed(1);
        RankingWindow window = open("stamp-viewer");
        ListView list = (ListView) page(window, R.id.mypage_ranking_list_total_coin).findViewById(R.id.mypage_ranking_list);
        View face = list.getChildAt(0).findViewById(R.id.rank_icon_face);
        // Calls onTouch directly with an ACTION_DOWN at (1, 1) rather than performClick, since a
        // touch down on the face is what opens the stamp book.
        window.onTouch(face, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.settle();
        EventWindow stamps = ReflectionHelpers.getField(window, "eventWindow");
        assertNotNull(stamps);
        // The stamp window is opened for the tapped row's user and not for the signed-in player.
        assertEquals("other-1", ReflectionHelpers.getField(stamps, "melvozaId"));
    }

    @Test
    public void closeButtonAreaAndBackCloseTheWindowAndTheGameGoesOn() throws Exception {
        RankingWindow window = open("closer");
        // The open window pauses the engine, and each of the three ways of closing must unpause
        // it.
        assertTrue(GameEngine.state().contains("paused=1"));
        click(find(R.id.mypage_ranking_btn_close));
        assertNull(window());
        assertTrue(GameEngine.state().contains("paused=0"));
        host.gameEvent(41, 0, 0, 0, 0, null);
        click(window().findViewById(R.id.mypage_ranking_btn_close_area));
        assertNull(window());
        host.gameEvent(41, 0, 0, 0, 0, null);
        host.back();
        assertNull(window());
    }

    @Test
    public void leavingWithTheWindowOpenKeepsTheGameStillOnReturn() throws Exception {
        open("away-ranker");
        // Keeps only the digits after " frames=" in the engine state, so the two readings compare
        // the frame count alone.
        String frames = GameEngine.state().replaceAll(".* frames=([0-9]+).*", "$1");
        host.leave();
        host.comeBack();
        // An unchanged count shows the engine drew no frames between leaving and coming back while
        // the window was open.
        assertEquals(frames, GameEngine.state().replaceAll(".* frames=([0-9]+).*", "$1"));
    }

    @Test
    public void theRankingTextureHoldsTheLinesTheEngineIsTold() throws Exception {
        seed(2);
        open("texture-me");
        click(find(R.id.mypage_ranking_btn_close));
        host.gameEvent(40, 0, 0, 0, 0, null);
        // Takes the first space-separated token of the newest code-40 message, which must be
        // non-zero and must match the text= value the engine reports.
        String lines = game.sent(40).get(game.sent(40).size() - 1).split(" ")[0];
        assertFalse(lines.equals("0"));
        assertTrue(GameEngine.state().contains(" text=" + lines + " "));
    }

    @Test
    public void offlineEveryNetworkActionShowsTheNetworkError() throws Exception {
        seed(1);
        RankingWindow window = open("offline-me");
        ListView list = (ListView) page(window, R.id.mypage_ranking_list_total_coin).findViewById(R.id.mypage_ranking_list);
        // With no active network, a profile click opens no profile window and reopening the
        // ranking opens no window; each attempt adds one code-32 message.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int errors = game.sent(32).size();
        click(list.getChildAt(0).findViewById(R.id.mypage_ranking_profile));
        assertNull(ReflectionHelpers.getField(window, "profileWindow"));
        assertEquals(errors + 1, game.sent(32).size());
        click(find(R.id.mypage_ranking_btn_close));
        host.gameEvent(41, 0, 0, 0, 0, null);
        assertNull(window());
        assertEquals(errors + 2, game.sent(32).size());
    }

    @Test
    public void facesOfAnyGenderAreDrawnWithoutFailing() throws Exception {
        seed(1);
        RankingWindow window = open("gender-me");
        List<RankData> rows = new ArrayList<>();
        // Genders -1 and 3 are fed in to check that face drawing copes with values outside the
        // ones the server returns.
        for (int gender : new int[] {-1, 3}) {
            RankData row = new RankData();
            row.setMelvozaId("other-1");
            row.setRank(Long.valueOf(rows.size() + 1));
            row.setScore(10L);
            ProfileDto profile = new ProfileDto();
            profile.setMelvozaId("other-1");
            profile.setNickname("gender " + gender);
            row.setProfile(profile);
            CoinPlazaClient.PiggFace face = new CoinPlazaClient.PiggFace();
            face.setUri("http://pigg.example/face/other-1/220/default.png");
            face.setGender(gender);
            row.setPiggFaceDefault(face);
            rows.add(row);
        }
        RankingRequest request = new RankingRequest("総合ランキング", 1, 1, 0, false);
        request.setRankingId(R.id.mypage_ranking_list_total_coin);
        RankingResult result = new RankingResult(request.getId(), request.getName());
        result.setData(new RankListData(2, rows));
        result.setLoginUserRank(rows.get(1));
        // Hands a built result straight to the window, skipping the network, and marks the second
        // row as the login user's rank.
        window.onReceivedRankingResult(request, result);
        // Alternates idling the main looper with short sleeps, up to about 50 times 100 ms, so
        // background face loads can post back and get drawn before rows are read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Both rows are listed in rank order, showing that neither gender value stopped the list
        // from filling.
        assertEquals(List.of("1 gender -1 10", "2 gender 3 10"), rows(R.id.mypage_ranking_list_total_coin));
    }

    @Test
    public void theBackKeyDuringAnAnimationEndsItAndAHeldLockLeavesButtonsUsable() throws Exception {
        RankingWindow window = open("back-presser");
        CustomImageButton close = (CustomImageButton) find(R.id.mypage_ranking_btn_close);
        KeyLock lock = ReflectionHelpers.getField(window, "lock");
        Object other = new Object();
        // While another owner holds the window's lock, the close click does nothing; once that
        // owner unlocks, the same button closes the window.
        lock.lock(other);
        close.performClick();
        lock.unlock(other);
        click(close);
        assertNull(window());

        int ended = game.sent(32).size();
        // Engine event 30 starts something during which the game takes its own lock; the loop
        // waits up to 100 times 20 ms for that lock to be held.
        game.engineEvent(30, 0, 0, 0, 0, null);
        GameMain main = game.main();
        KeyLock gameLock = ReflectionHelpers.getField(main, "lock");
        for (int i = 0; i < 100 && !gameLock.isLocked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(gameLock.isLocked());
        // Back pressed while the game lock is held must still be handled, adding exactly one
        // code-32 message.
        host.back();
        host.settle();
        assertEquals(ended + 1, game.sent(32).size());
    }
}
