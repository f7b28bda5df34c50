/*
 * Robolectric tests that drive the title screen through TitleHost. Each test starts it, sends
 * engine events, signs in or presses back, and then checks the events the screen sent back, the
 * intents it started, the files it wrote and the values it stored. Server state from SignIn is
 * shared by all tests, so a test that moves the clock or the version puts it back. The host field
 * holds the running title so tearDown can quit it.
 */
package jp.co.cyberagent.coinplaza.coinplaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.R;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.core.platform.sppoint.AddUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.MelvozaPlatformSpPointClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.host.Outcome;
import standin.host.SignIn;
import standin.host.TitleHost;

/** The title screen, started and used as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

    /**
     * Class name of the game activity. The playing tests compare the started intent's component
     * with it.
     */
    private static final String GAME = "jp.co.cyberagent.coinplaza.coinpusher.CoinPusher";

    private TitleHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
        // The server's version name is reset after every test, because the update-dialog test
        // raises it and the server state is shared.
        SignIn.server().setVersionName("1.0.0");
    }

    /**
     * Quits and starts a fresh title, so a test can see what the next launch reports from
     * persisted state. The new host replaces the field, so tearDown quits the one still running.
     */
    private TitleHost restart() throws Exception {
        host.quit();
        host = TitleHost.start();
        return host;
    }

    private Intent started() {
        // Exactly one started intent is required, so the check fails if the title started none or
        // more than one.
        assertEquals(1, host.started.size());
        return host.started.get(0);
    }

    @Test
    public void startTellsTheEngineTheStateAndDrawsThePanel() throws Exception {
        host = TitleHost.start();
        // Each of these engine events must have been sent at least once during start. Only
        // presence is checked, not order.
        for (int id : new int[] {17, 16, 4, 5, 8, 11, 13, 15, 14, 6, 54, 52, 50}) {
            assertFalse("event " + id, host.sent(id).isEmpty());
        }
        // On a fresh start event 8 carries 0 0 0 and event 6 carries 1 0 0. The tests below show
        // both values follow stored state.
        assertEquals(List.of("0 0 0"), host.sent(8));
        assertEquals(List.of("1 0 0"), host.sent(6));
        File files = host.app.getFilesDir();
        // Start writes title_pigg.png and title_pigg.txt into internal files. The image must
        // decode 256 pixels wide, and the text must open with the pigg, 0, 0 prefix.
        byte[] png = Files.readAllBytes(new File(files, "title_pigg.png").toPath());
        Bitmap panel = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(256, panel.getWidth());
        assertTrue(new String(Files.readAllBytes(new File(files, "title_pigg.txt").toPath())).startsWith("pigg, 0, 0, "));
    }

    @Test
    public void settingsPersistAndAreReportedOnTheNextStart() throws Exception {
        host = TitleHost.start();
        // Flips the sound-effect and notification settings once each. The restart then proves they
        // were stored, since events 4, 5 and 8 report the changed values.
        host.engineEvent(GameMain.EVENT_SETTING_SE, 0, 0, 0, null);
        host.engineEvent(GameMain.EVENT_SETTING_NOTIFICATION, 0, 0, 0, null);
        restart();
        assertEquals(List.of("0 0 0"), host.sent(4));
        assertEquals(List.of("0 0 0"), host.sent(5));
        assertEquals(List.of("1 0 0"), host.sent(8));
    }

    @Test
    public void theDailyChallengeIsTakenOnceADay() throws Exception {
        host = TitleHost.start();
        host.engineEvent(GameMain.EVENT_DAILY_CHALLENGE, 30, 0, 0, null);
        // Taking the challenge with 30 coins moves event 6 from 1 0 0 to 0 0 0 and stores 30 coins
        // for the next game.
        assertEquals(List.of("1 0 0", "0 0 0"), host.sent(6));
        assertEquals(30, CommonUtil.getDailyChallengeCoin(host.app));
        restart();
        // A restart on the same day still reports the challenge as taken.
        assertEquals(List.of("0 0 0"), host.sent(6));
        // Moving the shared server clock on by 24 × 60 × 60 × 1000 = 86,400,000 ms reaches the
        // next day, so the challenge is offered again. The finally block moves it back so later
        // tests keep the original time.
        SignIn.server().advanceClock(24 * 60 * 60 * 1000L);
        try {
            restart();
            assertEquals(List.of("1 0 0"), host.sent(6));
        } finally {
            SignIn.server().advanceClock(-24 * 60 * 60 * 1000L);
        }
    }

    @Test
    public void playingWithoutSignInStartsTheGameFirstLaunchThenNormal() throws Exception {
        host = TitleHost.start();
        // Without sign-in, the first play starts the game with 0 coins, 0 gold and mode 2.
        host.engineEvent(GameMain.EVENT_PLAY_GAME_NO_LOGIN, 0, 0, 0, null);
        Intent game = started();
        assertEquals(GAME, game.getComponent().getClassName());
        assertEquals(0, game.getIntExtra("coin", -1));
        assertEquals(0, game.getIntExtra("gold", -1));
        assertEquals(2, game.getIntExtra("mode", -1));
        // Backing out of the game and restarting makes the next play a later launch, which the
        // game receives as mode 8.
        host.back();
        restart();
        host.engineEvent(GameMain.EVENT_PLAY_GAME_NO_LOGIN, 0, 0, 0, null);
        assertEquals(8, started().getIntExtra("mode", -1));
    }

    @Test
    public void signingInGivesTheFirstLoginBonusAndRedrawsThePanel() throws Exception {
        host = TitleHost.start();
        // Login first shows the sign-in page. Completing it sends event 3 with 1 1 0 and stores a
        // 300 coin first-login bonus.
        host.engineEvent(GameMain.EVENT_LOGIN, 0, 0, 0, null);
        assertTrue(host.describe().contains("front: sign-in page"));
        host.signIn("title-user");
        assertEquals(List.of("1 1 0"), host.sent(3));
        assertEquals(300, CommonUtil.getFirstLoginBonusCoin(host.app));
        // The signed-in name must reach the engine object's nickname field, read here by
        // reflection.
        assertEquals("title-user", ReflectionHelpers.getField(host.game(), "nickname"));
        // The last event 16 sent after sign-in must be 1 0 0.
        assertEquals("1 0 0", host.sent(16).get(host.sent(16).size() - 1));
        assertFalse(host.sent(50).isEmpty());
    }

    @Test
    public void cancellingSignInEndsWithBackOnTitle() throws Exception {
        host = TitleHost.start();
        host.engineEvent(GameMain.EVENT_LOGIN, 0, 0, 0, null);
        // The event 80 count is taken before back, so the test can require exactly one more when
        // sign-in is cancelled, together with event 3 carrying 0 0 0.
        int before = host.sent(80).size();
        host.back();
        assertEquals(List.of("0 0 0"), host.sent(3));
        assertEquals(before + 1, host.sent(80).size());
    }

    @Test
    public void playingSignedInShowsTheBonusFirstThenStartsTheGameWithTheServerCoins() throws Exception {
        host = TitleHost.start();
        // Playing while signed out asks for sign-in first. After sign-in, event 7 is sent with 0 0
        // 0 and no game starts yet, so the bonus step comes before the game.
        host.engineEvent(GameMain.EVENT_PLAY_GAME, 0, 0, 0, null);
        host.signIn("player-one");
        assertEquals(List.of("0 0 0"), host.sent(7));
        assertTrue(host.started.isEmpty());

        // Credits 250 coins to the signed-in user on the server through the SP point client, then
        // waits on the Outcome so the next play reads the new balance.
        Outcome<AddUserActivityPointResult> added = new Outcome<>();
        new MelvozaPlatformSpPointClient(new MelvozaOAuthManagerAndroidImpl(host.title.get()))
                .addUserActivityPoint("spcoin", "1", "250", "test", added);
        added.get();
        // The second play request starts the game with the server's 250 coins and the signed-in
        // id.
        host.engineEvent(GameMain.EVENT_PLAY_GAME, 0, 0, 0, null);
        Intent game = started();
        assertEquals(250, game.getIntExtra("coin", -1));
        assertEquals("player-one", game.getStringExtra("melvozaId"));
    }

    @Test
    public void mailBlogAndAppInfoOpen() throws Exception {
        host = TitleHost.start();
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // first mailer event runs the no-mail-app path and the title must survive it. With
        // checking off, the second event's intent is recorded and checked.
        shadowOf(host.app).checkActivities(true);
        host.engineEvent(GameMain.EVENT_OPEN_MAILER, 0, 0, 0, null);
        shadowOf(host.app).checkActivities(false);
        host.engineEvent(GameMain.EVENT_OPEN_MAILER, 0, 0, 0, null);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@coinplaza.example", mail.getDataString());
        assertEquals("コインプラザへのお問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The next started() check passes only if the list holds just the blog intent, though the
        // mail intent was recorded before, so this describe call is relied on to clear the
        // recorded intents.
        host.describe();

        // Event 93 starts a viewer intent for the blog page. Event 90 then opens the app info
        // popup.
        host.engineEvent(93, 0, 0, 0, null);
        assertEquals("http://blog.coinplaza.example/", started().getDataString());
        host.describe();

        host.engineEvent(90, 0, 0, 0, null);
        assertTrue(shadowOf(host.app).getLatestPopupWindow().isShowing());
        int before = host.sent(80).size();
        // The popup's close button must hide it and send one more event 80. settle runs the
        // pending main-looper work before the checks.
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.app_info_btn_close_sub)
                .performClick();
        host.settle();
        assertFalse(shadowOf(host.app).getLatestPopupWindow().isShowing());
        assertEquals(before + 1, host.sent(80).size());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialog() throws Exception {
        // The server reports a newer version before start, so start must show an alert whose
        // message names 1.1.0. tearDown restores the version.
        SignIn.server().setVersionName("1.1.0");
        host = TitleHost.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1.0"));
    }

    @Test
    public void aSignedInStartReportsTheServersCoins() throws Exception {
        host = TitleHost.start();
        // Signs in, credits 420 coins on the server, then restarts, so the fresh start finds a
        // signed-in user.
        host.engineEvent(GameMain.EVENT_LOGIN, 0, 0, 0, null);
        host.signIn("returning-user");
        Outcome<AddUserActivityPointResult> added = new Outcome<>();
        new MelvozaPlatformSpPointClient(new MelvozaOAuthManagerAndroidImpl(host.title.get()))
                .addUserActivityPoint("spcoin", "1", "420", "test", added);
        added.get();
        restart();
        // The first event 16 of that start must be 1 0 0, and every event 52 must carry the
        // server's 420 coins.
        assertEquals(List.of("1 0 0"), host.sent(16).subList(0, 1));
        assertFalse(host.sent(52).isEmpty());
        for (String coins : host.sent(52)) {
            assertEquals("420 0 0", coins);
        }
    }

    @Test
    public void theBackKeyReachesAnEventWindowOpenedAfterThePiggWindow() throws Exception {
        host = TitleHost.start();
        host.engineEvent(GameMain.EVENT_LOGIN, 0, 0, 0, null);
        host.signIn("pigg-maker");
        // After sign-in, the create-pig event opens a LinearLayout window, and the first back
        // closes it with one event 80.
        host.engineEvent(GameMain.EVENT_CREATE_PIG, 0, 0, 0, null);
        assertTrue(host.describe().contains("window: LinearLayout"));
        int back = host.sent(80).size();
        host.back();
        assertEquals(back + 1, host.sent(80).size());
        // Event 94 opens another window after that. A second back must reach it rather than finish
        // the title activity, and it sends one more event 80.
        host.engineEvent(94, 0, 0, 0, null);
        host.back();
        assertFalse(host.title.get().isFinishing());
        assertEquals(back + 2, host.sent(80).size());
    }

    @Test
    public void theTitleFontRendersText() throws Exception {
        host = TitleHost.start();
        // The font loaded during start must render 12 into a bitmap of nonzero width.
        assertTrue(host.game().getJNILib().loadFontImage(0, "12").width > 0);
    }
}
