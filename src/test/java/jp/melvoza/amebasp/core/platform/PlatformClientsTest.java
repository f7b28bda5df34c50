/*
 * Runs the platform REST clients against the server from SignIn.server(): activity points, gold,
 * profiles, piggs and face images, now posts and the server clock. Each test signs a user in on a
 * bare Caller activity, passes the returned manager to the clients, and reads results through
 * Outcome. Server helpers such as creditGold, goldHistory and nowPosts let tests set or inspect
 * state the clients cannot reach. The post helper sends a form with the stored access token
 * directly.
 */
package jp.melvoza.amebasp.core.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import jp.co.cyberagent.common.CommonUtil;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.platform.user.MelvozaPlatformUserClient;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.melvoza.amebasp.core.platform.gold.DrawPointResult;
import jp.melvoza.amebasp.core.platform.gold.GetTotalPointResult;
import jp.melvoza.amebasp.core.platform.gold.MelvozaPlatformGoldClient;
import jp.melvoza.amebasp.core.platform.now.MelvozaPlatformNowClient;
import jp.melvoza.amebasp.core.platform.pigg.GetUserResult;
import jp.melvoza.amebasp.core.platform.pigg.MelvozaPlatformPiggClient;
import jp.melvoza.amebasp.core.platform.sppoint.AddUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.DrawUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.GetTotalActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.MelvozaPlatformSpPointClient;
import standin.host.Outcome;
import standin.host.SignIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The REST clients against the platform stand-in, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformClientsTest {

    /**
     * Empty subclass used only as the activity the clients sign in through.
     */
    public static class Caller extends MelvozaOAuthClientActivity {
    }

    private Caller caller;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built.
        SignIn.server();
        caller = Robolectric.buildActivity(Caller.class).setup().get();
    }

    @Test
    public void coinsAreAddedDrawnAndTotalledAndAnOverdrawIs403() throws Exception {
        MelvozaPlatformSpPointClient client = new MelvozaPlatformSpPointClient(SignIn.as(caller, "coins"));
        Outcome<AddUserActivityPointResult> add = new Outcome<>();
        // Trace: add 120, draw 20, total 120 - 20 = 100; drawing 101 is more than that, so the
        // server answers 403 and the reported point stays 100.
        client.addUserActivityPoint("spcoin", "1", "120", "コイン落とし コイン加算", add);
        assertEquals(200, add.get().getStatusCode().intValue());
        assertEquals(120, add.get().getPoint());
        Outcome<DrawUserActivityPointResult> draw = new Outcome<>();
        client.drawUserActivityPoint("spcoin", "1", "20", "コイン落とし コイン減算", draw);
        assertEquals(200, draw.get().getStatusCode().intValue());
        Outcome<GetTotalActivityPointResult> total = new Outcome<>();
        client.getTotalActivityPoint("spcoin", "1", total);
        assertEquals(100, total.get().getPoint());
        assertEquals("coins", total.get().getMelvozaId());
        Outcome<DrawUserActivityPointResult> overdraw = new Outcome<>();
        client.drawUserActivityPoint("spcoin", "1", "101", "コイン落とし", overdraw);
        assertEquals(403, overdraw.get().getStatusCode().intValue());
        assertEquals(100, overdraw.get().getPoint());
    }

    @Test
    public void goldIsUnpaidUntilCreditedAndARefusedDrawIsCancelled() throws Exception {
        MelvozaPlatformGoldClient client = new MelvozaPlatformGoldClient(SignIn.as(caller, "gold"));
        Outcome<GetTotalPointResult> total = new Outcome<>();
        client.getTotalPoint(total);
        // A newly signed-in user starts with 0 gold.
        assertEquals(0, total.get().getPoint());

        Outcome<DrawPointResult> refused = new Outcome<>();
        // Drawing 10 with no balance fails with BadResponseCodeException, and the server records
        // the attempt as cancelled.
        client.drawPoint("10", "item", "70", refused);
        assertTrue(refused.failure() instanceof BadResponseCodeException);
        assertEquals(List.of("cancelled"), SignIn.server().goldHistory("gold"));

        // After a credit of 50, drawing 30 succeeds and leaves 50 - 30 = 20; the history then
        // lists the cancelled draw and then the drawn one.
        SignIn.server().creditGold("gold", 50);
        Outcome<DrawPointResult> drawn = new Outcome<>();
        client.drawPoint("30", "item", "70", drawn);
        assertEquals(30, drawn.get().getDrawPoint().intValue());
        Outcome<GetTotalPointResult> after = new Outcome<>();
        client.getTotalPoint(after);
        assertEquals(20, after.get().getPoint());
        assertEquals(List.of("cancelled", "drawn"), SignIn.server().goldHistory("gold"));
    }

    /**
     * Posts a form straight to a URL without the clients. The Bearer header uses access_token from
     * the melvoza_oauth preferences, and the method returns the HTTP status.
     */
    private int post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization",
                "Bearer " + caller.getSharedPreferences("melvoza_oauth", 0).getString("access_token", null));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return connection.getResponseCode();
    }

    @Test
    public void profilesPiggsFacesNowPostsAndServerTime() throws Exception {
        MelvozaOAuthManager manager = SignIn.as(caller, "piggy");
        Outcome<List<ProfileDto>> profiles = new Outcome<>();
        // Asking for three ids, one empty and one unknown, returns only the known profile.
        new MelvozaPlatformUserClient(manager).getProfiles(Arrays.asList("piggy", "", "nobody"), profiles);
        assertEquals(1, profiles.get().size());
        assertEquals("piggy", profiles.get().get(0).getNickname());

        MelvozaPlatformPiggClient pigg = new MelvozaPlatformPiggClient(manager);
        Outcome<GetUserResult> none = new Outcome<>();
        pigg.getUser("piggy", none);
        // Before creation getExistpigg is 0; posting melvozaId and gender=2 to the create endpoint
        // makes it 1, with gender 2.
        assertEquals(0, none.get().getExistpigg());
        assertEquals(200, post("http://pigg.example/fromapp/create", "melvozaId=piggy&gender=2"));
        Outcome<GetUserResult> user = new Outcome<>();
        pigg.getUser("piggy", user);
        assertEquals(1, user.get().getExistpigg());
        assertEquals(2, user.get().getGender());
        Outcome<String> face = new Outcome<>();
        // The returned face URL is fetched and decoded; asking for size 220 must give a bitmap 220
        // pixels wide.
        pigg.getImageFace("piggy", "220", "FL", "glad", face);
        HttpURLConnection image = (HttpURLConnection) new URL(face.get()).openConnection();
        Bitmap bitmap = BitmapFactory.decodeStream(image.getInputStream());
        assertNotNull(bitmap);
        assertEquals(220, bitmap.getWidth());

        Outcome<Void> now = new Outcome<>();
        // Posts the text under spcoin; the server's nowPosts list for piggy must then hold exactly
        // that text.
        new MelvozaPlatformNowClient(manager).postNow("100枚ゲット!", null, "spcoin", now);
        now.get();
        assertEquals(List.of("100枚ゲット!"), SignIn.server().nowPosts("piggy"));

        // The server time must be within 5 seconds of the device clock.
        assertTrue(Math.abs(CommonUtil.getServerTime() - System.currentTimeMillis()) < 5000);
    }
}
