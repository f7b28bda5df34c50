/*
 * Opens the pigg-creation window from the title with engine event 19 and from the game with game
 * event 70, makes a pigg by tapping the page, closes the window, and checks what each screen is
 * told afterwards. Both paths share makePiggAndClose, which expects the window's WebView to be
 * present and leaves it removed.
 */
package jp.co.cyberagent.common.pigg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.File;
import java.util.List;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.CoinUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.host.GameHost;
import standin.host.TitleHost;

/** Making a pigg on the pigg stand-in's page, from the title (19) and from the game (70). */
@RunWith(RobolectricTestRunner.class)
public class CreatePiggWindowTest {

    private TitleHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
    }

    /**
     * Returns the creation WebView on the given activity, or null once the window has closed.
     */
    private WebView page(android.app.Activity screen) {
        return (WebView) screen.findViewById(R.id.common_create_pigg_webview);
    }

    /** Taps the left half of the creation page (its first button, male) and closes the window. */
    private void makePiggAndClose(android.app.Activity screen) throws Exception {
        // Taps at screen point (60, 300); host.describe() must then report that the page answered
        // created before the close area is clicked.
        host.tap(60, 300);
        assertTrue(host.describe().contains("page answered: created"));
        screen.findViewById(R.id.common_create_pigg_btn_close_area).performClick();
        host.settle();
        assertNull(page(screen));
    }

    @Test
    public void theTitleOpensTheCreationPageAndRedrawsThePanelWithThePigg() throws Exception {
        host = TitleHost.start();
        host.engineEvent(3, 0, 0, 0, null);
        host.signIn("title-pigg");
        host.engineEvent(19, 0, 0, 0, null);
        // The page URL must end with the signed-in user's id as melvozaId.
        assertTrue(shadowOf(page(host.title.get())).getLastLoadedUrl().endsWith("&melvozaId=title-pigg"));
        int back = host.sent(80).size();
        makePiggAndClose(host.title.get());
        assertEquals(back + 1, host.sent(80).size());
        // After closing, host.sent(80) has one more message and the last message on 51 is "1 0 0".
        assertEquals("1 0 0", host.sent(51).get(host.sent(51).size() - 1));
    }

    @Test
    public void theGameReloadsTheFaceAtlasAfterThePiggIsMadeAndTellsWhenThereIsNone() throws Exception {
        host = TitleHost.start();
        // Stores 10 coins before engine event 2 opens the game screen.
        CoinUtils.saveLatestCoins(host.app, 10);
        host.engineEvent(2, 0, 0, 0, null);
        GameHost game = host.gameScreen();
        // After game event 25 and sign-in, the last message on game channel 31 must be a number
        // followed by 1 0 0, e.g. "-1 1 0 0".
        host.gameEvent(25, 0, 0, 0, 0, null);
        host.signIn("game-pigg");
        List<String> faces = game.sent(31);
        assertTrue(faces.get(faces.size() - 1), faces.get(faces.size() - 1).matches("-?\\d+ 1 0 0"));

        host.gameEvent(70, 0, 0, 0, 0, null);
        assertNotNull(page(game.game.get()));
        // host.describe reports paused=1 while the window is open, and paused=0 again after it
        // closes.
        assertTrue(host.describe().contains("paused=1"));
        makePiggAndClose(game.game.get());
        faces = game.sent(31);
        // The last message on 31 must be "-1 1 0 0 " followed by the main_picture file name; both
        // replaceAll calls strip the directory, e.g. "-1 1 0 0 /a/b/main_picture" becomes "-1 1 0
        // 0 main_picture".
        assertEquals("-1 1 0 0 " + new File(host.app.getFilesDir(), "main_picture").getPath().replaceAll(".*/", ""),
                faces.get(faces.size() - 1).replaceAll(" /.*/", " "));
        // Both main_picture.png and main_picture.txt must now exist in the app's files directory.
        assertTrue(new File(host.app.getFilesDir(), "main_picture.png").isFile());
        assertTrue(new File(host.app.getFilesDir(), "main_picture.txt").isFile());
        assertTrue(host.describe().contains("paused=0"));
    }
}
