/*
 * Robolectric tests for posts made from the game screen: the level-up post and the finish post
 * stored on the server, the daily post reward, the follow prompt after a tweet, and tweet
 * authorisation started from the title. The last test shows the two send dialogs on their own to
 * check their loading spinners.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.List;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.ConfirmSendDialog;
import jp.co.cyberagent.coinplaza.coinpusher.dialog.CongratulationsDialog;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.host.GameEngine;
import standin.host.GameHost;
import standin.host.SignIn;
import standin.host.TitleHost;

/** Posts from the game (Now and Twitter), the follow prompt, and Twitter sign-in on the title. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    private TitleHost host;

    private GameHost game;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
    }

    private void playSignedIn(String name) throws Exception {
        host = TitleHost.start();
        game = host.playSignedIn(name);
        assertNotNull(game);
    }

    /**
     * Reads the coins value by finding coins= and stopping at the next space, so coins must not be
     * the last pair. For example, coins=120 paused=0 gives 120.
     */
    private static double coins() {
        String state = GameEngine.state();
        int at = state.indexOf("coins=") + "coins=".length();
        return Double.parseDouble(state.substring(at, state.indexOf(' ', at)));
    }

    private View find(int id) {
        return game.game.get().findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        host.settle();
    }

    @Test
    public void aLevelUpNowPostIsKeptRewardedAndTold() throws Exception {
        playSignedIn("now-poster");
        double before = coins();
        // Event 19 with 3 and 40 opens the post dialog with both numbers in its text. The counter
        // shows 140 minus the text length.
        host.gameEvent(19, 3, 40, 0, 0, null);
        EditText text = (EditText) find(R.id.game_tweet_edittext);
        assertTrue(text.getText().toString().contains("3") && text.getText().toString().contains("40"));
        assertEquals(String.valueOf(140 - text.length()),
                ((TextView) find(R.id.game_tweet_textview)).getText().toString());
        // Posting stores the exact text on the server for this user, closes the dialog, adds 5
        // coins, sends event 15 once and shows the posted art.
        click(R.id.game_btn_tweet_now_normal);
        assertEquals(List.of(text.getText().toString()), SignIn.server().nowPosts("now-poster"));
        assertNull(find(R.id.game_tweet_dialog));
        assertEquals(before + 5, coins(), 0);
        assertEquals(1, game.sent(15).size());
        assertTrue(host.describe().contains("art: game_word_toukoukanryou"));

        // Event 1 reopens the dialog. With the text cleared, the post button leaves the dialog
        // open and the server still holds one post.
        host.gameEvent(1, 0, 0, 0, 0, null);
        ((EditText) find(R.id.game_tweet_edittext)).setText("");
        click(R.id.game_btn_tweet_now_normal);
        assertNotNull(find(R.id.game_tweet_dialog));
        assertEquals(1, SignIn.server().nowPosts("now-poster").size());
        // The close button removes the dialog, and the engine is no longer paused.
        click(R.id.game_btn_close_sub_btn);
        assertNull(find(R.id.game_tweet_dialog));
        assertTrue(GameEngine.state().contains("paused=0"));
    }

    @Test
    public void fivePostsADayAreRewarded() throws Exception {
        playSignedIn("daily-poster");
        int[] rewards = new int[6];
        for (int i = 0; i < rewards.length; i++) {
            // givePostIncentive is called six times on one day through reflection. The first five
            // calls give 5 and the sixth gives 0.
            rewards[i] = ReflectionHelpers.callInstanceMethod(game.main(), "givePostIncentive");
        }
        assertEquals("[5, 5, 5, 5, 5, 0]", java.util.Arrays.toString(rewards));
    }

    @Test
    public void aTweetSignsInOnceThenAsksToFollowUntilFollowed() throws Exception {
        playSignedIn("tweeter");
        host.gameEvent(1, 0, 0, 0, 0, null);
        // The first tweet opens an authorisation page. Signing in there sends the tweet and shows
        // the follow prompt.
        click(R.id.game_btn_tweet_twitter_normal);
        assertTrue(host.describe().contains("/oauth/authenticate"));
        host.signIn("tw-user");
        assertEquals(1, SignIn.server().tweets("tw-user").size());
        assertNotNull(find(R.id.game_follow_dialog));
        // Declining to follow raises the stored follow-cancel count to 1 and closes the prompt.
        // Back then closes a reopened post dialog.
        click(R.id.game_btn_nofollow);
        assertEquals(1, CommonUtil.getFollowCanceledCount(host.app));
        assertNull(find(R.id.game_follow_dialog));
        host.gameEvent(1, 0, 0, 0, 0, null);
        host.back();
        assertNull(find(R.id.game_tweet_dialog));

        // A second tweet needs no new authorisation and the prompt comes back. Following records
        // the followed account on the server, shows the follow art and leaves the engine unpaused.
        host.gameEvent(1, 0, 0, 0, 0, null);
        click(R.id.game_btn_tweet_twitter_normal);
        assertEquals(2, SignIn.server().tweets("tw-user").size());
        click(R.id.game_btn_follow);
        assertTrue(SignIn.server().follows("tw-user").contains("CoinPlaza"));
        assertTrue(host.describe().contains("art: game_word_follow"));
        assertTrue(GameEngine.state().contains("paused=0"));
    }

    @Test
    public void leavingWithCoinsGainedOffersAFinishPostThenReturns() throws Exception {
        playSignedIn("finisher");
        // replaceAll keeps only the digits of the delta=N, pair; for example, delta=12, gives 12.
        String gained = GameEngine.state().replaceAll(".* delta=([0-9]+),.*", "$1");
        assertFalse(gained.equals("0"));
        host.gameEvent(13, 0, 0, 0, 0, null);
        click(R.id.game_btn_yes_normal);
        EditText text = (EditText) find(R.id.game_send_edittext);
        // The finish post text is the gained count followed by the game_send_text string. Sending
        // it posts that text, ends the game and returns to the title with result OK.
        assertEquals(gained + host.app.getString(R.string.game_send_text), text.getText().toString());
        click(R.id.game_btn_send_now_normal);
        assertTrue(SignIn.server().nowPosts("finisher").contains(text.getText().toString()));
        assertNull(host.gameScreen());
        assertTrue(host.describe().contains("game ended: result OK"));
    }

    @Test
    public void cancellingTheFinishPostSavesAndReturns() throws Exception {
        playSignedIn("quiet-finisher");
        host.gameEvent(13, 0, 0, 0, 0, null);
        click(R.id.game_btn_yes_normal);
        assertNotNull(find(R.id.game_send_edittext));
        // Closing the finish post instead still leaves the game, and nothing is posted.
        click(R.id.game_btn_close_sub_btn);
        assertNull(host.gameScreen());
        assertTrue(SignIn.server().nowPosts("quiet-finisher").isEmpty());
    }

    @Test
    public void theTitleAuthorisesTwitterOnce() throws Exception {
        host = TitleHost.start();
        // Event 91 opens the authorisation page. After sign-in an oauth_token is stored in the
        // oauthAuth preferences, and a second event 91 opens no page.
        host.engineEvent(91, 0, 0, 0, null);
        assertTrue(host.describe().contains("window: web page http://api.twitter.com/oauth/authenticate"));
        host.signIn("title-tweeter");
        String token = host.app.getSharedPreferences("oauthAuth", 0).getString("oauth_token", null);
        assertNotNull(token);
        assertFalse(host.describe().contains("web page"));
        host.engineEvent(91, 0, 0, 0, null);
        assertFalse(host.describe().contains("web page"));
    }

    @Test
    public void theSendingSpinnersTurnUntilTheAnswer() {
        // Builds a bare activity and shows both dialogs on one FrameLayout, so their views can be
        // found without a running game.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        CongratulationsDialog congratulations = new CongratulationsDialog(anchor, "text");
        congratulations.show();
        ConfirmSendDialog send = new ConfirmSendDialog(anchor);
        send.setGetCoin(3);
        send.show();
        // Both send buttons are pressed. After the main looper idles two seconds with no answer,
        // each loading view's animation must still repeat without end.
        anchor.findViewById(R.id.game_btn_tweet_now_normal).performClick();
        anchor.findViewById(R.id.game_btn_send_now_normal).performClick();
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        for (int id : new int[] {R.id.game_tweet_loading, R.id.game_send_loading}) {
            Animation spin = anchor.findViewById(id).getAnimation();
            assertEquals(Animation.INFINITE, spin.getRepeatCount());
        }
    }
}
