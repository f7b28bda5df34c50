/*
 * The user's and the web view's part of the sign-in screen that the SDK opens, and of the
 * Twitter sign-in page, under Robolectric (whose web views load nothing): it fetches the sign-in
 * page, fills the form and hands the redirect back to the screen's web view client.
 */
package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthLoginActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import standin.server.PlatformServer;

public final class SignIn {

    private SignIn() {
    }

    /** Runs the main looper until the condition holds (workers post their callbacks there). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the sign-in screen that the caller starts and opens it. */
    public static ActivityController<MelvozaOAuthLoginActivity> open(Activity caller) {
        ShadowActivity shadow = shadowOf(caller);
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadow.peekNextStartedActivityForResult() == null ? null
                : shadow.getNextStartedActivityForResult().intent) != null);
        assertEquals(MelvozaOAuthLoginActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(MelvozaOAuthLoginActivity.class, started[0]).setup();
    }

    /** Fills the sign-in form as NAME and follows the redirect back into the screen's web view client. */
    public static void as(ActivityController<MelvozaOAuthLoginActivity> login, String name) throws IOException {
        WebView webView = ReflectionHelpers.getField(login.get(), "webView");
        String redirect = submit(shadowOf(webView).getLastLoadedUrl(), "/authorize", "name=" + encode(name));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
    }

    /** Fills the Twitter sign-in page that WEBVIEW shows as NAME and hands the callback to its client. */
    public static void asTwitterUser(WebView webView, String name) throws IOException {
        String page = shadowOf(webView).getLastLoadedUrl();
        String token = page.substring(page.indexOf("oauth_token=") + "oauth_token=".length());
        String redirect = submit(page, "/oauth/authenticate", "oauth_token=" + token + "&name=" + encode(name));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
    }

    /**
     * A finger on a page with a form that WEBVIEW shows (web views load nothing here): presses the
     * form's button under it, the buttons taken side by side across the page, and returns the
     * answer's text; null if the page shows no form with buttons.
     */
    public static String pressFormButton(WebView webView, float across) throws IOException {
        String page = shadowOf(webView).getLastLoadedUrl();
        if (page == null || !page.startsWith("http://")) {
            return null;
        }
        String html;
        try (java.io.InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
        StringBuilder fields = new StringBuilder();
        java.util.regex.Matcher hidden = java.util.regex.Pattern
                .compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            fields.append(hidden.group(1)).append('=').append(encode(hidden.group(2))).append('&');
        }
        java.util.List<String> buttons = new java.util.ArrayList<>();
        java.util.regex.Matcher button = java.util.regex.Pattern
                .compile("<button name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (button.find()) {
            buttons.add(button.group(1) + "=" + encode(button.group(2)));
        }
        if (!form.find() || buttons.isEmpty()) {
            return null;
        }
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), form.group(1)).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write((fields + buttons.get(Math.min(buttons.size() - 1, (int) (across * buttons.size()))))
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").trim();
        }
    }

    /** Opens the form PAGE, posts FORM to its ACTION and returns where the answer redirects to. */
    private static String submit(String page, String action, String form) throws IOException {
        assertNotNull(page);
        HttpURLConnection shown = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, shown.getResponseCode());
        shown.disconnect();
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), action).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String redirect = post.getHeaderField("Location");
        post.disconnect();
        return redirect;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Hands the finished sign-in screen's result back to the caller. */
    public static void finish(Activity caller, ActivityController<MelvozaOAuthLoginActivity> login) {
        ShadowActivity shadow = shadowOf(login.get());
        shadowOf(caller).receiveResult(new Intent(caller, MelvozaOAuthLoginActivity.class),
                shadow.getResultCode(), shadow.getResultIntent());
    }

    /** A new manager for the caller, signed in as NAME (as on a device where nobody was signed in). */
    public static MelvozaOAuthManager as(Activity caller, String name) throws IOException {
        caller.getSharedPreferences("melvoza_oauth", 0).edit().clear().commit();
        MelvozaOAuthManager manager = new MelvozaOAuthManagerAndroidImpl(caller);
        Outcome<Void> login = new Outcome<>();
        manager.login(login);
        ActivityController<MelvozaOAuthLoginActivity> screen = open(caller);
        as(screen, name);
        finish(caller, screen);
        login.get();
        return manager;
    }

    /** Starts the platform stand-in once per JVM. */
    public static PlatformServer server() throws IOException {
        return PlatformServer.start();
    }
}
