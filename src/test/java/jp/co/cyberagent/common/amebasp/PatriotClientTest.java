/*
 * Plays a signed-in session and checks the usage beacons the local server receives for that
 * player. Actions come from title or game events, button clicks and taps, each followed by settle,
 * and waitFor polls the server's log for each expected beacon. beacons both filters by player id
 * and checks each beacon carries the game id. It then reduces each beacon to its act and amount,
 * in the order sent.
 */
package jp.co.cyberagent.common.amebasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jp.co.cyberagent.common.R;
import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityConst;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.host.GameHost;
import standin.host.SignIn;
import standin.host.TitleHost;

/** The usage-log beacons a signed-in player's actions send. */
@RunWith(RobolectricTestRunner.class)
public class PatriotClientTest {

    private TitleHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
    }

    /** The beacons of USER, each as "act extra", extra being get= or spnd=, in the order sent. */
    private static List<String> beacons(String user) throws Exception {
        List<String> found = new ArrayList<>();
        for (Map<String, String> beacon : SignIn.server().usageLog()) {
            // Beacons of other players are skipped, so other sign-ins in the same log do not
            // disturb the list.
            if (user.equals(beacon.get("id"))) {
                assertEquals(String.valueOf(MelvozaSPGameAuthorityConst.GAME_ID), beacon.get("gid"));
                // A beacon carrying both keys is shown with get= only; one carrying neither keeps
                // just its act, the trailing space being trimmed.
                String amount = beacon.containsKey("get") ? "get=" + beacon.get("get")
                        : beacon.containsKey("spnd") ? "spnd=" + beacon.get("spnd") : "";
                found.add((beacon.get("act") + " " + amount).trim());
            }
        }
        return found;
    }

    private static void waitFor(String user, String beacon) throws Exception {
        // The server receives beacons on its own schedule, so each check is polled until it holds;
        // checked exceptions from beacons are rethrown unchecked because the condition cannot
        // throw them.
        SignIn.until(() -> {
            try {
                return beacons(user).contains(beacon);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void signInRegistrationPurchasesAndCoinsGainedOrSpentAreLogged() throws Exception {
        host = TitleHost.start();
        GameHost game = host.playSignedIn("logged-player");
        // Sign-in logs regist_game and login as separate beacons.
        waitFor("logged-player", "regist_game");
        waitFor("logged-player", "login");

        // Event 9 with 200 asks to buy an item, and confirming it logs a spend of 200.
        host.gameEvent(9, 0, 200, 0, 0, null);
        game.game.get().findViewById(R.id.coinplaza_common_btn_yes_normal).performClick();
        host.settle();
        waitFor("logged-player", "buy_item_point spnd=200");

        host.gameEvent(41, 0, 0, 0, 0, null);
        // Opening the ranking logs the 300 first-login coins as points gained.
        waitFor("logged-player", "get_point get=300");
        game.game.get().findViewById(R.id.mypage_ranking_btn_close).performClick();
        host.settle();

        // The two taps at (160, 300), then event 13, confirming and closing the sub-window, lead
        // to a logged spend of 2.
        host.tap(160, 300);
        host.tap(160, 300);
        host.gameEvent(13, 0, 0, 0, 0, null);
        game.game.get().findViewById(R.id.game_btn_yes_normal).performClick();
        host.settle();
        game.game.get().findViewById(R.id.game_btn_close_sub_btn).performClick();
        host.settle();
        waitFor("logged-player", "use_point spnd=2");
        // regist_game must come before the spend in the log.
        assertTrue(beacons("logged-player").indexOf("regist_game") < beacons("logged-player").indexOf("use_point spnd=2"));
    }
}
