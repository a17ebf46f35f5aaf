/*
 * Drives the voice chat bridge through one session (init, channel profile, role, join, a refused
 * second join, role change, mute, destroy) and checks the engine events the game receives. The
 * NativeCall shadow replaces the native callbacks with ones that append the event and the calling
 * thread's name to the rig's natives list. The test can therefore assert both the order of the
 * events and that each one arrived on the thread named GLThread.
 */
package jp.co.cyberagent.miami.agora;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;

import io.agora.rtc.IRtcEngineEventHandler;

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

/** The voice chat bridge as the game drives it; the engine's events reach the game on the GL thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApiBridgeTest.ShadowNativeCall.class)
public class ApiBridgeTest {

    @Implements(NativeCall.class)
    public static class ShadowNativeCall {
        /**
         * Tagging each entry with the current thread's name is what lets the final assertion
         * reject an event delivered on any other thread.
         */
        private static void record(String event) {
            natives.add(event + "@" + Thread.currentThread().getName());
        }

        @Implementation
        protected static void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            record("join " + channel + " " + uid);
        }

        @Implementation
        protected static void onClientRoleChanged(int oldRole, int newRole) {
            record("role " + oldRole + "->" + newRole);
        }

        @Implementation
        protected static void onConnectionStateChanged(int state, int reason) {
            record("state " + state + " " + reason);
        }

        @Implementation
        protected static void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            record("leave " + stats.users);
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

    @Test
    public void aOnePersonSessionReportsTheEngineEventsOnTheGLThread() throws Exception {
        ApiBridge bridge = (ApiBridge) ApiBridge.getObject();
        bridge.init("agora-app");
        assertEquals(0, bridge.setChannelProfile(1));
        assertEquals(0, bridge.setClientRole(1));
        assertEquals(0, bridge.joinChannel("room-1", "token", 42));
        // already in a channel: the engine refuses
        assertEquals(-17, bridge.joinChannel("room-2", "token", 42));
        assertEquals(0, bridge.setClientRole(2));
        assertEquals(0, bridge.muteLocalAudioStream(true));
        bridge.destroy();

        // Waits until six events are recorded, then drains the game thread before comparing, so
        // the list is complete and stable. The two join attempts yield only one join event because
        // the second returns -17.
        GameThread.await(() -> natives.size() == 6);
        GameThread.drain();
        assertEquals(List.of("state 2 0@GLThread", "state 3 1@GLThread", "join room-1 42@GLThread",
                "role 1->2@GLThread", "leave 1@GLThread", "state 1 5@GLThread"), natives);
    }
}
