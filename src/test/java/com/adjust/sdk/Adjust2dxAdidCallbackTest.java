/*
 * A Robolectric shadow replaces the callback's two delivery methods and records each call in a
 * shared blocking queue, so the test can wait for a delivery that may arrive on another thread.
 * The test sets a known adid, then asks for it with a callback built with a callback id and with
 * one built without. It expects the id form for the first callback and the plain form for the
 * second.
 */
package com.adjust.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/** The game hands an Adjust2dxAdidCallback to Adjust's adid getter; the adid comes back to the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Adjust2dxAdidCallbackTest.ShadowAdidCallback.class)
public class Adjust2dxAdidCallbackTest {
    /**
     * Static so the shadow, which Robolectric creates itself, can reach it; start clears it before
     * each test.
     */
    static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Implements(Adjust2dxAdidCallback.class)
    public static class ShadowAdidCallback {
        @Implementation
        protected void adidReadWithId(String adid, long callbackId) {
            calls.add("withId " + adid + " " + callbackId);
        }

        @Implementation
        protected void adidRead(String adid) {
            calls.add("plain " + adid);
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        calls.clear();
        rig = new SdkRig();
    }

    @After
    public void finish() {
        // Resetting the adid keeps one test's value from leaking into the next.
        Adjust.setAdid(null);
        rig.close();
    }

    private static String next() throws InterruptedException {
        // Waits up to five seconds; a null result means no callback arrived in time, and the test
        // fails.
        String call = calls.poll(5, TimeUnit.SECONDS);
        assertNotNull(call);
        return call;
    }

    @Test
    public void adidReachesThePluginCallbackOrTheUsers() throws Exception {
        Adjust.setAdid("adid-0001");
        Adjust.getAdid(new Adjust2dxAdidCallback(31));
        assertEquals("withId adid-0001 31", next());
        Adjust.getAdid(new Adjust2dxAdidCallback());
        assertEquals("plain adid-0001", next());
    }
}
