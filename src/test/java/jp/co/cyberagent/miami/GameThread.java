/*
 * Posts a call to the GL thread through Cocos2dxHelper and waits for it while repeatedly idling
 * the main looper. Without that idling, a GL-thread call that needs the main looper could never
 * finish. await is the shared polling loop used by call and by the tests. drain places a latch
 * behind all earlier GL posts to learn when they have run.
 */
package jp.co.cyberagent.miami;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the game's side in tests: calls made from the GL thread, as the C++ game makes them, and
 * the waits for the main looper (where Android and the SDKs answer) and for the GL thread.
 */
public final class GameThread {
    private GameThread() {}

    /** Runs the call on the GL thread while the main looper keeps running, and returns its result. */
    public static <T> T call(Callable<T> call) throws Exception {
        // A FutureTask carries the call's return value or exception back to the test thread.
        FutureTask<T> task = new FutureTask<>(call);
        Cocos2dxHelper.runOnGLThread(task);
        await(task::isDone);
        // The task is already done at this point, so a zero timeout never waits; an exception
        // thrown by the call comes back wrapped in an ExecutionException.
        return task.get(0, TimeUnit.SECONDS);
    }

    public static void run(Runnable call) throws Exception {
        // Adapts a void Runnable to call by returning null.
        call(() -> { call.run(); return null; });
    }

    /**
     * Idles the main looper until the condition holds (about 30 s at most: answers from the local
     * servers can be slow on a busy machine; Robolectric's clock stands still).
     */
    public static void await(BooleanSupplier condition) {
        // 3000 tries of about 10 ms each gives roughly 30 s before the loop fails.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 3000) {
                throw new AssertionError("timed out");
            }
            // Runs everything currently due on the main looper; the real sleep that follows gives
            // the GL thread and background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until what was posted to the GL thread so far has run. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after everything posted to the GL thread before it has run.
        Cocos2dxHelper.runOnGLThread(done::countDown);
        // Fails the test if the GL thread does not reach the latch within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
