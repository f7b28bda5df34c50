/*
 * Opens account registration with title engine event 75 and checks how the overlay's WebViewClient
 * routes links. A listed link is handed to an outside ACTION_VIEW activity while other pages stay
 * in the overlay. Closing the overlay removes its web view and sends one code-80 message.
 */
package jp.co.cyberagent.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.host.TitleHost;

/** Account registration (title event 75) in the web overlay. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    private TitleHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.quit();
        }
    }

    @Test
    public void registrationOpensInTheOverlaySendsListedLinksOutsideAndClosingSends80() throws Exception {
        host = TitleHost.start();
        host.engineEvent(75, 0, 0, 0, null);
        WebView page = (WebView) host.title.get().findViewById(R.id.common_create_pigg_webview);
        assertEquals("https://user.melvoza.jp/regist/registerIntro.do", shadowOf(page).getLastLoadedUrl());

        // A true return means the overlay did not load the link; the title activity must instead
        // have started an ACTION_VIEW intent carrying the same link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://link.melvoza.jp/128849/"));
        Intent outside = shadowOf(host.title.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://link.melvoza.jp/128849/", outside.getDataString());
        // False leaves this page to load inside the overlay.
        assertTrue(!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://user.melvoza.jp/regist/next.do"));

        // The count is taken before closing, so the check below sees exactly one new code-80
        // message.
        int back = host.sent(80).size();
        host.title.get().findViewById(R.id.common_create_pigg_btn_close_area).performClick();
        host.settle();
        // Tapping the close area removes the web view from the title's layout, not just hides it.
        assertNull(host.title.get().findViewById(R.id.common_create_pigg_webview));
        assertEquals(back + 1, host.sent(80).size());
    }
}
