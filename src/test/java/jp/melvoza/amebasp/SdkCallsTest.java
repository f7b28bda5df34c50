/*
 * Calls the SDK's clients directly, as a library user would, against the server that
 * SignIn.server() starts: activities, images, messages, notifications, game info with version
 * checks, and the Twitter client. Each test signs a named user in with SignIn.as on a bare Caller
 * activity and hands the returned manager to a client. Results come back through Outcome objects
 * whose get() the test reads. The server keeps state between calls, so what one client writes
 * another reads back. tearDown restores the version name 1.0.0, which the version test changes.
 */
package jp.melvoza.amebasp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.android.twitter.MelvozaSPTwitterClient;
import jp.melvoza.amebasp.common.android.twitter.TwitterAccount;
import jp.melvoza.amebasp.common.android.twitter.TwitterAuthorizeActivity;
import jp.melvoza.amebasp.common.notification.MelvozaSPNotificationClient;
import jp.melvoza.amebasp.common.notification.MessageDto;
import jp.melvoza.amebasp.common.notification.NotificationSettingDto;
import jp.melvoza.amebasp.common.notification.ReceiveMessageResult;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.core.activity.AddActivityResult;
import jp.melvoza.amebasp.core.activity.GetActivityResult;
import jp.melvoza.amebasp.core.activity.GetGameActivityResult;
import jp.melvoza.amebasp.core.activity.MelvozaActivityClient;
import jp.melvoza.amebasp.core.platform.image.MelvozaPlatformImageClient;
import jp.melvoza.amebasp.core.platform.image.RegistImageResult;
import jp.melvoza.amebasp.core.platform.image.RegistMiscImageResult;
import jp.melvoza.amebasp.core.platform.message.GetReceivedDetailResult;
import jp.melvoza.amebasp.core.platform.message.GetReceivedListResult;
import jp.melvoza.amebasp.core.platform.message.MelvozaPlatformMessageClient;
import jp.melvoza.amebasp.core.platform.message.SendMessageResult;
import jp.melvoza.amebasp.game.MelvozaSPGameClient;
import jp.melvoza.amebasp.game.MelvozaSPGameClientWithAuthority;
import jp.melvoza.amebasp.game.games.CheckVersionResult;
import jp.melvoza.amebasp.game.games.GameDto;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.host.Outcome;
import standin.host.SignIn;
import twitter4j.TwitterException;
import twitter4j.media.MediaProvider;

/** The SDK's calls that the app's screens do not make, as a library user calls them. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    /**
     * Empty subclass that gives the SDK an activity to sign in through.
     */
    public static class Caller extends MelvozaOAuthClientActivity {
    }

    /**
     * Game id used by the activity and game-info calls, converted to a string where a client takes
     * text.
     */
    private static final long GAME = 3419L;

    private Caller caller;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built.
        SignIn.server();
        caller = Robolectric.buildActivity(Caller.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the 2.0.0 version set in the version test, so later tests see 1.0.0 again.
        SignIn.server().setVersionName("1.0.0");
    }

    /**
     * Fetches the raw bytes at a URL, so served images can be compared with the bytes uploaded.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anAddedActivityIsReadBackForTheUserAndTheGame() throws Exception {
        MelvozaActivityClient client = new MelvozaActivityClient(SignIn.as(caller, "active-user"));
        Outcome<AddActivityResult> added = new Outcome<>();
        // The added entry is read back two ways: by user, where it comes first and there is no
        // next page, and by game, where the first entry must name this user.
        client.addActivity(String.valueOf(GAME), "reached level 5", added);
        assertEquals("active-user", added.get().getMelvozaId());
        Outcome<GetActivityResult> mine = new Outcome<>();
        client.getActivity("active-user", "10", "0", mine);
        assertEquals("reached level 5", mine.get().getGameEntryList().get(0).getEntry());
        assertFalse(mine.get().getNextPage());
        Outcome<GetGameActivityResult> game = new Outcome<>();
        client.getGameActivity(String.valueOf(GAME), "1", "0", game);
        assertEquals("active-user", game.get().getUserEntryList().get(0).getMelvozaId());
    }

    @Test
    public void aRegisteredImageIsServedBack() throws Exception {
        MelvozaPlatformImageClient client = new MelvozaPlatformImageClient(SignIn.as(caller, "image-user"));
        // The server must serve exactly these bytes back at the URL it returns.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};
        Outcome<RegistImageResult> image = new Outcome<>();
        client.registImage("face", "face.png", new ByteArrayInputStream(png), image);
        assertArrayEquals(png, get(image.get().getImageUrl()));
        Outcome<RegistMiscImageResult> misc = new Outcome<>();
        // The misc image is registered with "64" and "48"; its thumbnail URL must carry w=64.
        client.registMiscImage("entry", "entry.png", new ByteArrayInputStream(png), "64", "48", misc);
        assertArrayEquals(png, get(misc.get().getImageUrl()));
        assertTrue(misc.get().getThumbnailUrl().contains("w=64"));
    }

    @Test
    public void aSentMessageIsListedAndReadByItsRecipient() throws Exception {
        // mail-to signs in once before mail-from sends; each SignIn.as returns a manager for the
        // named user, so from and to act as different users.
        SignIn.as(caller, "mail-to");
        MelvozaPlatformMessageClient from = new MelvozaPlatformMessageClient(SignIn.as(caller, "mail-from"));
        Outcome<SendMessageResult> sent = new Outcome<>();
        from.sendMessage("mail-to", "hello", "see you in the game", sent);
        // The code the sender gets back must match the first entry of the recipient's list and
        // must fetch the message body.
        String code = sent.get().getMessageCode();
        MelvozaPlatformMessageClient to = new MelvozaPlatformMessageClient(SignIn.as(caller, "mail-to"));
        Outcome<GetReceivedListResult> list = new Outcome<>();
        to.getReceivedList("1", list);
        assertEquals(code, list.get().getList().get(0).getMessageCode());
        assertEquals("mail-from", list.get().getList().get(0).getFromMelvozaId());
        Outcome<GetReceivedDetailResult> detail = new Outcome<>();
        to.getReceivedDetail(code, detail);
        assertEquals("see you in the game", detail.get().getBody());
    }

    @Test
    public void notificationsAreReceivedUntilDeletedAndSettingsRoundTrip() throws Exception {
        MelvozaSPNotificationClient sender = new MelvozaSPNotificationClient(SignIn.as(caller, "note-from"));
        Outcome<Void> sent = new Outcome<>();
        // The outcome of the send is read before the recipient asks for messages.
        sender.sendMessage("note-to", "your turn", 1, "open", null, sent);
        sent.get();
        MelvozaSPNotificationClient receiver = new MelvozaSPNotificationClient(SignIn.as(caller, "note-to"));
        Outcome<ReceiveMessageResult> received = new Outcome<>();
        receiver.receiveMessage(received);
        List<MessageDto> messages = received.get().getMessageList();
        assertEquals("your turn", messages.get(0).getMessage());
        Outcome<Void> deleted = new Outcome<>();
        receiver.deleteMessage(messages.get(0).getNotificationId(), 0, deleted);
        deleted.get();
        Outcome<ReceiveMessageResult> again = new Outcome<>();
        receiver.receiveMessage(again);
        // After the only message is deleted, a second receive returns an empty list.
        assertTrue(again.get().getMessageList().isEmpty());

        Outcome<Void> set = new Outcome<>();
        // Stores true, 9, 21 and 2; reading the setting back must give approval true and toTime
        // 21.
        receiver.setNotificationSetting(true, 9, 21, 2L, set);
        set.get();
        Outcome<NotificationSettingDto> setting = new Outcome<>();
        receiver.getNotificationSetting(setting);
        assertTrue(setting.get().getNotificationApproval());
        assertEquals(21, setting.get().getToTime());
    }

    @Test
    public void gameInfoAndTheVersionCheckFollowThePublishedVersion() throws Exception {
        MelvozaOAuthManager manager = SignIn.as(caller, "version-user");
        Outcome<GameDto> info = new Outcome<>();
        new MelvozaSPGameClient(manager).getGameInfo(GAME, info);
        // Game info reports 1.0.0 and checkVersion calls that latest; once the server's version
        // becomes 2.0.0, the same client must report not latest, a major version up and a market
        // URL.
        assertEquals("1.0.0", info.get().getVersionName());
        MelvozaSPGameClientWithAuthority client = new MelvozaSPGameClientWithAuthority(manager);
        Outcome<CheckVersionResult> latest = new Outcome<>();
        client.checkVersion(latest);
        assertTrue(latest.get().getIsLatestVersion());
        SignIn.server().setVersionName("2.0.0");
        Outcome<CheckVersionResult> major = new Outcome<>();
        client.checkVersion(major);
        assertFalse(major.get().getIsLatestVersion());
        assertTrue(major.get().getIsMajorVersionUp());
        assertNotNull(major.get().getMarketUrl());
    }

    @Test
    public void twitterSignsInByXAuthAndPinThenTweetsAndUploadsImages() throws Exception {
        // xAuth path: a name and password give an account directly, and a tweet with that account
        // is recorded on the server under the name.
        MelvozaSPTwitterClient client = new MelvozaSPTwitterClient();
        TwitterAccount xauth = client.getAccessTokenByXAuth("sdk-tweeter", "secret");
        client.tweet("from the SDK", xauth);
        assertEquals(List.of("from the SDK"), SignIn.server().tweets("sdk-tweeter"));

        // PIN path: the authorize activity loads the authorize URL, and the token is everything
        // after "oauth_token=", whose length is 12, so it must be the last parameter.
        ActivityController<TwitterAuthorizeActivity> screen = Robolectric.buildActivity(TwitterAuthorizeActivity.class).setup();
        WebView page = ReflectionHelpers.getField(screen.get(), "webView");
        String authorize = shadowOf(page).getLastLoadedUrl();
        String token = authorize.substring(authorize.indexOf("oauth_token=") + 12);
        // Approves the token as pin-tweeter by posting the form to the server; the response body
        // is the page the PIN is read from.
        HttpURLConnection post = (HttpURLConnection) new URL("http://api.twitter.com/oauth/authorize").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("oauth_token=" + token + "&name=pin-tweeter").getBytes());
        }
        String pinPage = new String(post.getInputStream().readAllBytes());
        String pinUrl = "https://api.twitter.com/oauth/authorize";
        // The WebViewClient is told the page finished, then the page text goes to the
        // WebChromeClient's onJsPrompt. The JsPromptResult it needs is built by reflection around
        // a proxy receiver that returns null for every call.
        shadowOf(page).getWebViewClient().onPageFinished(page, pinUrl);
        JsResult.ResultReceiver receiver = (JsResult.ResultReceiver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {JsResult.ResultReceiver.class}, (proxy, method, args) -> null);
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ClassParameter.from(JsResult.ResultReceiver.class, receiver));
        shadowOf(page).getWebChromeClient().onJsPrompt(page, pinUrl, pinPage, "trace", result);
        // Waits until the activity finishes, then checks RESULT_AUTHORIZE and that the saved
        // account is pin-tweeter.
        SignIn.until(() -> screen.get().isFinishing());
        assertEquals(TwitterAuthorizeActivity.RESULT_AUTHORIZE, shadowOf(screen.get()).getResultCode());
        TwitterAccount pin = client.getSavedTwitterAccount(screen.get());
        assertEquals("pin-tweeter", pin.userName);

        // Writes four bytes as an image and uploads them twice: once to IMG_LY with a message, and
        // once with a null second argument. Each returned URL must serve back the same four bytes.
        File image = new File(screen.get().getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
        String imgLy = client.uploadFile(image.getPath(), "a shot", MediaProvider.IMG_LY, pin);
        assertTrue(imgLy, imgLy.startsWith("http://img.ly/"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, get(imgLy));
        String yfrog = client.uploadFile(image.getPath(), null, pin);
        assertTrue(yfrog, yfrog.startsWith("https://yfrog.com/"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, get(yfrog));
        // An account the server does not know must fail with status 401; reaching the throw means
        // the upload succeeded.
        try {
            client.uploadFile(image.getPath(), MediaProvider.TWITPIC,
                    new TwitterAccount("nobody", "99-unknown-token", "unknown-secret"));
            throw new AssertionError("an unknown account uploaded");
        } catch (TwitterException expected) {
            assertEquals(401, expected.getStatusCode());
        }
    }
}
