/*
 * Robolectric tests that call MelvozaSPGameClientWithAuthority on a Caller activity.
 * SignIn.server() runs before each test, and each client is built from SignIn.as(caller, name).
 * Every request is handed an Outcome, and the test blocks on get(), which turns a failed request
 * into an AssertionError. The tests post, rank and add to scores on board 901, unlock an
 * achievement for one user only, and post a score on board 902 while the device has no network.
 */
package jp.melvoza.amebasp.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.List;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.game.leaderboard.LoginUserRankDto;
import jp.melvoza.amebasp.game.leaderboard.RankingDto;
import jp.melvoza.amebasp.game.leaderboard.SearchRankingResult;
import standin.host.Outcome;
import standin.host.SignIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Leaderboards and achievements through the RPC client, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameClientTest {

    /**
     * Passed as the second argument of getLoginUserRank and getLatestScoreOnLeaderboard.
     */
    private static final int TOTAL = 1;
    /**
     * Passed as the second argument of searchRanking.
     */
    private static final int DAILY = 2;

    /**
     * Robolectric builds activities by reflection, so this needs to be a public static class with
     * a no-argument constructor.
     */
    public static class Caller extends MelvozaOAuthClientActivity {
    }

    private Caller caller;

    @Before
    public void setUp() throws Exception {
        SignIn.server();
        caller = Robolectric.buildActivity(Caller.class).setup().get();
    }

    private MelvozaSPGameClientWithAuthority as(String name) throws Exception {
        return new MelvozaSPGameClientWithAuthority(SignIn.as(caller, name));
    }

    /**
     * Blocks until the rank request ends and fails the test if it failed.
     */
    private static long rank(MelvozaSPGameClientWithAuthority client, long board) {
        Outcome<LoginUserRankDto> rank = new Outcome<>();
        client.getLoginUserRank(board, TOTAL, false, rank);
        return rank.get().getRank();
    }

    @Test
    public void scoresArePostedRankedAndIncremented() throws Exception {
        MelvozaSPGameClientWithAuthority low = as("score-low");
        Outcome<Boolean> posted = new Outcome<>();
        low.postScore(300, 901, posted);
        assertTrue(posted.get());
        MelvozaSPGameClientWithAuthority high = as("score-high");
        Outcome<Boolean> postedHigh = new Outcome<>();
        high.postScore(500, 901, postedHigh);
        postedHigh.get();

        Outcome<SearchRankingResult> search = new Outcome<>();
        high.searchRanking(901, DAILY, false, 10, 0L, search);
        List<RankingDto> list = search.get().getRankingList();
        // Both users posted to board 901 within this test, so a count of 2 holds only if the board
        // starts each test empty.
        assertEquals(2, search.get().getTotalCount());
        assertEquals("score-high", list.get(0).getMelvozaId());
        assertEquals(500, list.get(0).getScore().longValue());
        assertEquals("score-low", list.get(1).getMelvozaId());
        assertEquals(2, list.get(1).getRank().longValue());
        assertEquals(1, rank(high, 901));

        Outcome<Long> added = new Outcome<>();
        low = new MelvozaSPGameClientWithAuthority(SignIn.as(caller, "score-low"));
        low.postScoreIncremental(250, 901, added);
        // 300 already posted plus 250 gives 550, which beats score-high's 500, so score-low moves
        // to rank 1 below.
        assertEquals(550, added.get().longValue());
        assertEquals(1, rank(low, 901));
    }

    @Test
    public void anUnlockedAchievementIsUnlockedForThatUserOnly() throws Exception {
        MelvozaSPGameClientWithAuthority first = as("achiever");
        Outcome<Void> unlocked = new Outcome<>();
        first.unlock(1001, unlocked);
        unlocked.get();
        Outcome<Boolean> mine = new Outcome<>();
        first.isLoginUserUnlocked(1001, mine);
        assertTrue(mine.get());
        Outcome<Boolean> other = new Outcome<>();
        // Same achievement id as above, asked for by a different user.
        as("onlooker").isLoginUserUnlocked(1001, other);
        assertFalse(other.get());
    }

    @Test
    public void aScorePostedOfflineReachesTheLeaderboardOnceOnline() throws Exception {
        MelvozaSPGameClientWithAuthority client = as("offline");
        ConnectivityManager connectivity = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline post.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Outcome<Boolean> posted = new Outcome<>();
        client.postScore(777, 902, posted);
        // Gives the client 1.5 s of real time with no connection before the network returns.
        Thread.sleep(1500);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The result is awaited only after reconnection, so the post may complete late, but it
        // must still succeed.
        assertTrue(posted.get());
        Outcome<Long> latest = new Outcome<>();
        client.getLatestScoreOnLeaderboard(902, TOTAL, latest);
        assertEquals(777, latest.get().longValue());
    }
}
