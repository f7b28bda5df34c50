/*
 * Drives the title screen through TitleHost and checks the window that engine event 94 opens, plus
 * the event count the engine receives on host.sent(82). Most tests call signedIn first, then send
 * event 94. That event makes a session with the events server, loads pages into the window's
 * WebView, and the window closes after enough back presses. The server from SignIn.server() is
 * static, so tearDown clears its fail and hold switches for event logins. Tests compare counts
 * before and after an action, such as host.sent(80) sizes and eventLogouts(), instead of absolute
 * values, because those lists may already hold entries.
 */
package jp.co.cyberagent.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import jp.co.cyberagent.common.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.host.SignIn;
import standin.host.TitleHost;

/** The title's event count and event window (event 94) against the events stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventWindowTest {

    /**
     * Base URL of the events pages; tests append paths such as mypage and event and compare the
     * result with the WebView's last loaded URL.
     */
    private static final String EVENTS = "http://stg-events.service.example/events-sp/";

    /**
     * Set by each test; it stays null if a test fails before starting the title, which tearDown
     * checks before quitting.
     */
    private TitleHost host;

    @After
    public void tearDown() throws Exception {
        // Both switches are reset even when a test fails midway, so a later test's event logins
        // are neither refused nor held.
        SignIn.server().failEventLogins(false);
        SignIn.server().holdEventLogins(false);
        if (host != null) {
            host.quit();
        }
    }

    /**
     * Plain HTTP GET that returns the body as UTF-8 text; the optional cookie lets a test read a
     * page as the session the window made. A non-2xx status makes getInputStream throw, which
     * fails the test.
     */
    private static String get(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts the title, sends engine event 3, then signs in as the given name; tests that need a
     * signed-in user call this before event 94.
     */
    private void signedIn(String name) throws Exception {
        host = TitleHost.start();
        host.engineEvent(3, 0, 0, 0, null);
        host.signIn(name);
    }

    /**
     * Finds the window's WebView on the title activity; it returns null once the window is gone,
     * and tests use that to check it closed.
     */
    private WebView page() {
        return (WebView) host.title.get().findViewById(R.id.common_event_webview);
    }

    @Test
    public void theEngineGetsTheEventCountTheServiceHolds() throws Exception {
        // Adding an event makes the server's count nonzero, so the assertFalse below shows that
        // the engine got the server's count and not a default.
        SignIn.server().addEvent("1", "spring stamp rally");
        host = TitleHost.start();
        String count = get(EVENTS + "event/infoevent/get/count/1", null);
        // The last message on host.sent(82) must be the count followed by two zeros, e.g. "1 0 0"
        // when the server answers 1.
        assertEquals(count + " 0 0", host.sent(82).get(host.sent(82).size() - 1));
        assertFalse(count.equals("0"));
    }

    @Test
    public void theWindowStartsASessionSwitchesTabsGoesBackAndEndsTheSessionOnClose() throws Exception {
        signedIn("event-goer");
        host.engineEvent(94, 0, 0, 0, null);
        // Cookie the window stored for the service's domain; reading mypage with it must show the
        // signed-in name, so the session belongs to that user.
        String cookie = CookieManager.getInstance().getCookie("service.example");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
        assertTrue(get(EVENTS + "mypage", cookie).contains("event-goer"));
        assertEquals(EVENTS + "event", shadowOf(page()).getLastLoadedUrl());

        host.tap(host.title.get().findViewById(R.id.common_event_btn_stamp));
        assertEquals(EVENTS + "mypage", shadowOf(page()).getLastLoadedUrl());
        host.tap(host.title.get().findViewById(R.id.common_event_btn_event));
        assertEquals(EVENTS + "event", shadowOf(page()).getLastLoadedUrl());

        // Counts are taken before pressing back, so the asserts measure only what these presses
        // add.
        int back = host.sent(80).size();
        int logouts = SignIn.server().eventLogouts();
        // After one back press the window is still there and nothing new is sent on 80; only after
        // two more presses is the WebView gone, with exactly one new message on 80 and one event
        // logout.
        host.back();
        assertNotNull(page());
        assertEquals(back, host.sent(80).size());
        host.back();
        host.back();
        assertNull(page());
        assertEquals(back + 1, host.sent(80).size());
        assertEquals(logouts + 1, SignIn.server().eventLogouts());
    }

    @Test
    public void offlineTheWindowSendsTheNetworkErrorAndBack() throws Exception {
        signedIn("offline-goer");
        // With no active network, event 94 gives up at once: no WebView, one more message on 100
        // and one more on 80.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int errors = host.sent(100).size();
        int back = host.sent(80).size();
        host.engineEvent(94, 0, 0, 0, null);
        assertNull(page());
        assertEquals(errors + 1, host.sent(100).size());
        assertEquals(back + 1, host.sent(80).size());
    }

    @Test
    public void aServerErrorAtLoginShowsTheAlertWhichClosesTheWindow() throws Exception {
        signedIn("unlucky-goer");
        // Failing event logins only after signing in makes just the event session's login fail;
        // the alert's message must carry the 500 status.
        SignIn.server().failEventLogins(true);
        host.engineEvent(94, 0, 0, 0, null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains("500"));
        int back = host.sent(80).size();
        // Pressing the positive button closes the window; settle runs queued work before the
        // checks, including that the game's eventWindow field is cleared.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertNull(page());
        assertEquals(back + 1, host.sent(80).size());
        assertNull(ReflectionHelpers.getField(host.game(), "eventWindow"));
    }

    @Test
    public void cancellingTheSignInForTheWindowClosesItsSpinner() throws Exception {
        // With no sign-in, event 94 brings up the sign-in page first; backing out of it must leave
        // the latest dialog hidden.
        host = TitleHost.start();
        host.engineEvent(94, 0, 0, 0, null);
        assertTrue(host.describe().contains("front: sign-in page"));
        host.back();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closingTheWindowBeforeItsSessionIsMadeLoadsNoPage() throws Exception {
        signedIn("hasty-goer");
        // Holding event logins keeps the session pending while two back presses close the window;
        // after the hold is released and work settles, no page appears and the title activity is
        // not finishing.
        SignIn.server().holdEventLogins(true);
        host.engineEvent(94, 0, 0, 0, null);
        host.back();
        host.back();
        assertNull(page());
        SignIn.server().holdEventLogins(false);
        host.settle();
        assertFalse(host.title.get().isFinishing());
    }

    @Test
    public void aPageThatKeepsFailingIsReloadedOnce() throws Exception {
        signedIn("unlucky-reader");
        host.engineEvent(94, 0, 0, 0, null);
        // Feeds the window's own WebViewClient a connection error and then page finished, twice in
        // a row; eventLogouts must rise by exactly one across both rounds.
        WebViewClient client = shadowOf(page()).getWebViewClient();
        int logouts = SignIn.server().eventLogouts();
        for (int i = 0; i < 2; i++) {
            client.onReceivedError(page(), WebViewClient.ERROR_CONNECT, "refused", EVENTS + "event");
            client.onPageFinished(page(), EVENTS + "event");
            host.settle();
        }
        assertEquals(logouts + 1, SignIn.server().eventLogouts());
    }
}
