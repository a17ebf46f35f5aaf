/*
 * Exercises Google sign-in through Credential Manager four times: with no credential on the
 * device, with a Google ID token credential, with a user dismissal, and with an empty server
 * client id. Each time it checks the result code, token and handler passed back. The shadowed
 * onResult pushes each answer onto a blocking queue and marks those delivered on the main looper,
 * and signIn waits up to five seconds for one. The @After resets the device credentials and the
 * dismissal flag, which are set statically on CredentialManager and would otherwise carry into
 * later tests.
 */
package jp.co.cyberagent.miami.external_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import androidx.credentials.CredentialManager;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.miami.SdkRig;

/** Google sign-in through Credential Manager as the game asks for it; the answer reaches the game's onResult. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalAuthTest.ShadowExternalAuth.class)
public class ExternalAuthTest {
    /**
     * Static because Robolectric creates the shadow instance, which has no reference to the test;
     * it is cleared before each rig starts.
     */
    static final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Implements(ExternalAuth.class)
    public static class ShadowExternalAuth {
        @Implementation
        protected void onResult(long miamiPtr, int result, String token, long handler) {
            boolean onMain = Looper.myLooper() == Looper.getMainLooper();
            results.add(miamiPtr + " " + result + " " + token + " " + handler + (onMain ? " main" : ""));
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        results.clear();
        rig = new SdkRig();
    }

    @After
    public void finish() {
        CredentialManager.setDeviceCredentials();
        CredentialManager.setUserDismisses(false);
        rig.close();
    }

    private static String signIn(String serverClientId) throws InterruptedException {
        new ExternalAuth(11).nativeSignIn(serverClientId, 77);
        // A poll that times out returns null, which assertNotNull turns into a failure instead of
        // a hang.
        String result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    @Test
    public void signInAnswersTokenNoCredentialCancelAndFailure() throws Exception {
        // Entries read pointer, result, token, handler. With no credential the token is empty, so
        // "11 2  77" carries two spaces.
        assertEquals("11 2  77", signIn("server-client"));

        CredentialManager.setDeviceCredentials(new GoogleIdTokenCredential.Builder()
                .setId("player@example.com").setIdToken("id-token-1").build());
        assertEquals("11 0 id-token-1 77", signIn("server-client"));

        CredentialManager.setUserDismisses(true);
        assertEquals("11 -1  77", signIn("server-client"));

        // the game's mistake: no server client id; the request is refused before it starts
        assertEquals("11 1  77 main", signIn(""));
    }
}
