/*
 * Checks sign-in through the SDK: getProfile starts a profile request with no stored token, and
 * that opens the login activity. The test then signs in, backs out, or expires tokens, and reads
 * the request's result from outcome. The listener puts either the profile or the failure in one
 * AtomicReference, so each test polls it with SignIn.until and tells the cases apart by type.
 */
package jp.melvoza.amebasp.common.android.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.user.MelvozaPlatformUserClient;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import standin.host.SignIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sign-in through the SDK: a platform call made without a token opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The SDK's caller. */
    public static class Caller extends MelvozaOAuthClientActivity {
    }

    private Caller caller;
    /**
     * Holds a ProfileDto on success or a Throwable on failure; being atomic, the value the
     * listener sets is visible to the polling test.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        SignIn.server();
        caller = Robolectric.buildActivity(Caller.class).setup().get();
    }

    /**
     * Starts the request and returns at once; the result reaches outcome only after sign-in ends.
     */
    private void getProfile() {
        new MelvozaPlatformUserClient(new MelvozaOAuthManagerAndroidImpl(caller))
                .getLoginUserProfile(new MelvozaOAuthRequestListener<ProfileDto>() {
                    @Override
                    public void onSuccess(ProfileDto result) {
                        outcome.set(result);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        outcome.set(exception);
                    }
                });
    }

    /**
     * Opens the login activity the request started, signs in as the name, checks that login
     * finished itself, then hands its result back to the caller.
     */
    private void signIn(String name) throws Exception {
        ActivityController<MelvozaOAuthLoginActivity> login = SignIn.open(caller);
        SignIn.as(login, name);
        assertTrue(login.get().isFinishing());
        SignIn.finish(caller, login);
    }

    @Test
    public void signingInCompletesTheCallAndKeepsTheUser() throws Exception {
        getProfile();
        signIn("hanako");
        SignIn.until(() -> outcome.get() != null);
        assertEquals("hanako", ((ProfileDto) outcome.get()).getMelvozaId());
        assertEquals("hanako", new MelvozaOAuthManagerAndroidImpl(caller).getLoginUserMelvozaId());
    }

    @Test
    public void backingOutOfSignInEndsTheCallCancelled() throws Exception {
        getProfile();
        ActivityController<MelvozaOAuthLoginActivity> login = SignIn.open(caller);
        // A full back key press, down then up, must finish the login screen and end the request
        // with AuthorizedCancelByUserException.
        login.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.get().isFinishing());
        SignIn.finish(caller, login);
        SignIn.until(() -> outcome.get() != null);
        assertTrue(outcome.get() instanceof AuthorizedCancelByUserException);
    }

    @Test
    public void anExpiredTokenLeadsToSignInAndTheRequestIsSentAgain() throws Exception {
        getProfile();
        signIn("taro");
        SignIn.until(() -> outcome.get() != null);
        // Clearing the first result makes the next poll wait for the new one; after tokens expire,
        // the new request opens sign-in again and the profile returned is jiro's.
        outcome.set(null);
        SignIn.server().expireTokens();
        getProfile();
        signIn("jiro");
        SignIn.until(() -> outcome.get() != null);
        assertEquals("jiro", ((ProfileDto) outcome.get()).getMelvozaId());
    }
}
