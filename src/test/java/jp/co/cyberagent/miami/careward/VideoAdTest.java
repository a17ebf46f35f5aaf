/*
 * Checks that the rewarded-video bridge answers the game with no ad when none is available. It
 * initializes a VideoAd for game pointer 5, asks whether a placement has an ad, tries to show it,
 * and waits for both answers. The shadow replaces the native message callback and records the
 * pointer, the delivering thread's name and the JSON message, which the field helper parses.
 */
package jp.co.cyberagent.miami.careward;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

/** The rewarded-video bridge as the game drives it; the SDK's messages reach the game on the GL thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoAdTest.ShadowVideoAd.class)
public class VideoAdTest {

    @Implements(VideoAd.class)
    public static class ShadowVideoAd {
        @Implementation
        protected void onNativePVAMessage(long pointer, String message) {
            natives.add(pointer + "@" + Thread.currentThread().getName() + " " + message);
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        rig = new SdkRig();
    }

    @After
    public void finish() {
        rig.close();
    }

    /**
     * Entries have the form pointer@thread, a space, then JSON, so everything after the first
     * space is parsed. For "5@GLThread {...}" that yields the JSON object, and the named field is
     * returned as a string; getString throws if the field is absent.
     */
    private static String field(int index, String name) throws Exception {
        String message = natives.get(index);
        return new JSONObject(message.substring(message.indexOf(' ') + 1)).getString(name);
    }

    @Test
    public void checkAndShowAnswerNoAdOnTheGLThread() throws Exception {
        VideoAd videoAd = new VideoAd(5);
        videoAd.initialize("media-1", "sdk-token", "user-1");
        videoAd.checkVideoAdExist("placement-1");
        videoAd.showVideo("placement-1");
        GameThread.await(() -> natives.size() == 2);
        GameThread.drain();

        assertEquals(2, natives.size());
        assertTrue(natives.get(0).startsWith("5@GLThread "));
        assertEquals("requestAd", field(0, "event"));
        assertEquals("placement-1", field(0, "placement"));
        assertEquals("noAd", field(0, "result"));
        assertEquals("openPVAView", field(1, "event"));
        assertEquals("noAd", field(1, "result"));
    }
}
