/*
 * Tests the secure storage bridge through its answers to the game; the shadow records each write,
 * read and remove callback with the game pointer, value, success flag and callback id. The first
 * test runs write, read, a read from a second instance, remove and a final read on the game
 * thread, and checks that the value never appears in crash-reporting log lines. The second test
 * reads the miami_prefs shared preferences directly: it checks that the stored form lacks the
 * plain text and that a stored value copied under another key fails to read.
 */
package jp.co.cyberagent.miami.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecureStorageTest.ShadowSecureStorage.class)
public class SecureStorageTest {
    @Implements(SecureStorage.class)
    public static class ShadowSecureStorage {
        /**
         * Static so the test can read what the shadow instances recorded; it is cleared before
         * each rig starts.
         */
        static final List<String> answers = new ArrayList<>();

        @Implementation
        protected void onWrite(long miamiPointer, boolean success, long callbackId) {
            answers.add("write " + miamiPointer + " " + success + " " + callbackId);
        }

        @Implementation
        protected void onRead(long miamiPointer, String value, boolean success, long callbackId) {
            answers.add("read " + miamiPointer + " '" + value + "' " + success + " " + callbackId);
        }

        @Implementation
        protected void onRemove(long miamiPointer, boolean success, long callbackId) {
            answers.add("remove " + miamiPointer + " " + success + " " + callbackId);
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        ShadowSecureStorage.answers.clear();
        rig = new SdkRig();
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void writeReadRemoveAnsweredToTheGame() throws Exception {
        SecureStorage storage = GameThread.call(() -> new SecureStorage(77L));
        // The non-ASCII value checks that the text round-trips through encoding and decoding
        // unchanged.
        GameThread.run(() -> storage.write("session", "トークン-42", 1));
        GameThread.run(() -> storage.read("session", 2));
        // a value survives a new instance (the game makes one per use)
        GameThread.run(() -> new SecureStorage(78L).read("session", 3));
        GameThread.run(() -> storage.remove("session", 4));
        GameThread.run(() -> storage.read("session", 5)); // missing key: empty, not a failure

        assertEquals(List.of("write 77 true 1", "read 77 'トークン-42' true 2", "read 78 'トークン-42' true 3",
                "remove 77 true 4", "read 77 '' true 5"), ShadowSecureStorage.answers);
        // the value reaches no crash report breadcrumb, neither as text nor as hex
        String hex = String.format("%X", new BigInteger(1, "トークン-42".getBytes(StandardCharsets.UTF_8)));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .noneMatch(line -> line.msg.contains(hex) || line.msg.contains("トークン-42")));
    }

    @Test
    public void storedValueIsNotPlainAndOtherKeysCannotReadIt() throws Exception {
        // This instance is created off the game thread, unlike in the first test; only the write
        // and read go through GameThread.
        SecureStorage storage = new SecureStorage(1L);
        GameThread.run(() -> storage.write("a", "secret", 1));
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("miami_prefs", Context.MODE_PRIVATE).getString("a", null);
        assertNotNull(stored);
        assertFalse(stored.contains("secret"));

        // a value copied under another key does not decrypt with that key's cipher key
        RuntimeEnvironment.getApplication().getSharedPreferences("miami_prefs", Context.MODE_PRIVATE)
                .edit().putString("b", stored).commit();
        GameThread.run(() -> storage.read("b", 2));
        // Index 1 because the write answered first. The read of b reports failure with an empty
        // value instead of the text, so the stored form is tied to the key it was written under.
        assertEquals("read 1 '' false 2", ShadowSecureStorage.answers.get(1));
    }
}
