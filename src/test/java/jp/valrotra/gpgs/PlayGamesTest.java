/*
 * Checks the Play Games bridge as the game drives it: sign-in, server auth code, and disconnect.
 * ShadowHelper replaces GooglePlayGamesServicesHelper's native callbacks, and each one adds its
 * name and the current thread's name to SdkRig.natives. The test first fails a sign-in with no
 * account, asks for a code without being signed in, then signs in, gets a code and disconnects. It
 * then compares the whole list of callbacks. Teardown disconnects and clears the signed-in account
 * before closing the rig, so no sign-in state carries over to the next test.
 */
package jp.valrotra.gpgs;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.Games;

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

/** Play Games sign-in and server auth code as the game asks for them; answers reach the game on the GL thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayGamesTest.ShadowHelper.class)
public class PlayGamesTest {

    @Implements(GooglePlayGamesServicesHelper.class)
    public static class ShadowHelper {
        private static void record(String call) {
            // The thread name is added to every entry, so the expected list also proves that each
            // answer arrived on the thread named GLThread.
            natives.add(call + "@" + Thread.currentThread().getName());
        }

        @Implementation
        protected void onNativeSuccessSignIn() {
            record("signedIn");
        }

        @Implementation
        protected void onNativeFailureSignIn(int code, String message) {
            record("signInFailed " + code);
        }

        @Implementation
        protected void onNativeSuccessGetAuthCode(String code) {
            // Only whether the code starts with "4/" is kept, so the expected entry does not
            // depend on the rest of the code.
            record("authCode " + code.startsWith("4/"));
        }

        @Implementation
        protected void onNativeFailureGetAuthCode(int code, String message) {
            record("authCodeFailed " + code + " " + message);
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        rig = new SdkRig();
    }

    @After
    public void finish() {
        GooglePlayGameServicesBridge.disconnect();
        Games.setSignedInAccount(null);
        rig.close();
    }

    @Test
    public void signInAuthCodeAndDisconnect() throws Exception {
        // no account on the device: sign-in fails, and an auth code needs a sign-in first
        GooglePlayGameServicesBridge.signIn();
        // Waits for the first answer (the sign-in failure) before checking isConnected.
        GameThread.await(() -> natives.size() == 1);
        assertFalse(GooglePlayGameServicesBridge.isConnected());
        GooglePlayGameServicesBridge.getServerAuthCode("server-client");
        // The list expects this request to answer with failure code 4 and a message that asks for
        // a sign-in.
        GameThread.drain();

        Games.setSignedInAccount("player-1");
        GooglePlayGameServicesBridge.signIn();
        // 3 = the failed sign-in, the failed auth code, and now the sign-in.
        GameThread.await(() -> natives.size() == 3);
        assertTrue(GooglePlayGameServicesBridge.isConnected());
        GooglePlayGameServicesBridge.getServerAuthCode("server-client");
        // 4 = the three before plus the auth code.
        GameThread.await(() -> natives.size() == 4);
        GameThread.drain();
        GooglePlayGameServicesBridge.disconnect();
        assertFalse(GooglePlayGameServicesBridge.isConnected());

        // Code 4 appears in both failures, and the entries are in the order the calls were made.
        assertEquals(List.of("signInFailed 4@GLThread", "authCodeFailed 4 Need sign in to use getServerAuthCode@GLThread",
                "signedIn@GLThread", "authCode true@GLThread"), natives);
    }
}
