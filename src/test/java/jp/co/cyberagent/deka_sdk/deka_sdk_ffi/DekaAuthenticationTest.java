/*
 * Drives DekaAuthentication through init, login, loginWithLogout and logout in the order the game
 * calls them, with one deliberate login before init. Three shadows replace the call method of each
 * native callback class, so every outcome is appended to SdkRig.natives as text instead of
 * reaching native code. Each step waits on the size of that list through GameThread.await, which
 * idles the main looper until the answer is recorded. The final assertion then checks the whole
 * record in order. finish resets the device account, destroys DekaAuthentication and closes the
 * rig, so no login state carries into the next test.
 */
package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

/** DEKA login as the game drives it; results reach the game through the DekaNative*Callback natives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DekaAuthenticationTest.ShadowInit.class, DekaAuthenticationTest.ShadowLogin.class,
        DekaAuthenticationTest.ShadowLogout.class})
public class DekaAuthenticationTest {

    // A null exception means success and is recorded as "ok"; otherwise the message is recorded,
    // so "login 4 ok" and a failing login's text can both be compared as plain strings.
    private static String outcome(SolvoriaException exception) {
        return exception == null ? "ok" : exception.getMessage();
    }

    // Each shadow records the callback's kind and the id passed to its constructor, which lets the
    // test match every answer to the request that caused it.
    @Implements(DekaNativeInitCallback.class)
    public static class ShadowInit {
        @Implementation
        protected void call(int id) {
            natives.add("init " + id);
        }
    }

    @Implements(DekaNativeLoginCallback.class)
    public static class ShadowLogin {
        @Implementation
        protected void call(int id, SolvoriaException exception) {
            natives.add("login " + id + " " + outcome(exception));
        }
    }

    @Implements(DekaNativeLogoutCallback.class)
    public static class ShadowLogout {
        @Implementation
        protected void call(int id, SolvoriaException exception) {
            natives.add("logout " + id + " " + outcome(exception));
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        rig = new SdkRig();
    }

    @After
    public void finish() {
        // The device account is set through a static call, so it is cleared here before
        // DekaAuthentication and the rig are torn down, or a later test would begin already able
        // to log in.
        Solvoria.setDeviceAccount(null);
        DekaAuthentication.destroy();
        rig.close();
    }

    @Test
    public void loginBeforeInitFailsThenInitLoginAndLogout() {
        // the game's mistake: login before init
        DekaAuthentication.login(new DekaNativeLoginCallback(1));
        // Login 1 has already failed with the message recorded for DekaAuthentication#login; init
        // 2 and login 3 follow it, and login 3 fails because no device account exists yet.
        DekaAuthentication.init(rig.activity, new DekaNativeInitCallback(2));
        DekaAuthentication.login(new DekaNativeLoginCallback(3));
        // Three records are expected here: the early login failure, the init answer, and the
        // failure for the missing account.
        GameThread.await(() -> natives.size() == 3);
        assertFalse(DekaAuthentication.isLoggedIn());

        // With an account present, login 4 succeeds and the user id reported afterwards is this
        // account name.
        Solvoria.setDeviceAccount("deka-user-1");
        DekaAuthentication.login(new DekaNativeLoginCallback(4));
        GameThread.await(() -> natives.size() == 4);
        assertTrue(DekaAuthentication.isLoggedIn());
        assertEquals("deka-user-1", DekaAuthentication.getUserId());
        // The token is kept so the test can show that loginWithLogout issues a new one rather than
        // reusing the session.
        String accessToken = DekaAuthentication.getAccessToken();
        assertTrue(DekaAuthentication.getExpire() > System.currentTimeMillis());

        DekaAuthentication.loginWithLogout(new DekaNativeLoginCallback(5));
        GameThread.await(() -> natives.size() == 5);
        assertNotEquals(accessToken, DekaAuthentication.getAccessToken());
        // The access token and refresh token must differ after the fresh login.
        assertNotEquals(DekaAuthentication.getAccessToken(), DekaAuthentication.getRefreshToken());

        DekaAuthentication.logout(new DekaNativeLogoutCallback(6));
        GameThread.await(() -> natives.size() == 6);
        assertFalse(DekaAuthentication.isLoggedIn());

        // List equality also checks order, so an answer arriving out of sequence fails the test as
        // surely as a wrong message does.
        assertEquals(List.of("login 1 DekaAuthentication#login", "init 2",
                "login 3 login was not completed: no DEKA account on this device", "login 4 ok", "login 5 ok",
                "logout 6 ok"), natives);
    }
}
