/*
 * Tests the Async chain: values pass through Filter and AsyncFilter steps, errors skip Filters but
 * reach BiFilters, and the final callback runs on the main looper unless callbackOn names another
 * Handler. record stores the value, the error and the calling thread, then releases the latch, so
 * each test can check both what arrived and on which thread. JUnit makes a new instance per test,
 * so each latch counts exactly one callback.
 */
package jp.co.cyberagent.base.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.cyberagent.miami.GameThread;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncTest {

    /**
     * Atomic references, because the callback may run on a different thread from the one that
     * asserts.
     */
    private final AtomicReference<Object> value = new AtomicReference<>();
    private final AtomicReference<Object> error = new AtomicReference<>();
    private final AtomicReference<Thread> callbackThread = new AtomicReference<>();
    private final CountDownLatch called = new CountDownLatch(1);

    private <T, E> void record(T v, E e) {
        value.set(v);
        error.set(e);
        callbackThread.set(Thread.currentThread());
        called.countDown();
    }

    /** Runs the main looper, where the chain calls back, until the callback came. */
    private void awaitOnMain() {
        GameThread.await(() -> called.getCount() == 0);
    }

    @Test
    public void valueRunsThroughTheChainAndComesBackOnTheMainThread() throws Exception {
        // Trace: 2 goes through the Filter to 20, and the AsyncFilter turns that into "v" + 21,
        // giving "v21".
        final Async<String, AsyncException> chain = Async.<Integer, AsyncException>resolve(2)
                .then(new Filter<Integer, Integer>() {
                    @Override
                    public Integer filter(Integer t) {
                        return t * 10;
                    }
                })
                .then(new AsyncFilter<Integer, String, AsyncException>() {
                    @Override
                    public Async<String, AsyncException> filter(Integer t) {
                        return Async.resolve("v" + (t + 1));
                    }
                });
        // done is called from a worker thread, yet the callback must still land on the main
        // looper's thread; join makes sure done was called before the looper is run.
        Thread worker = new Thread(() -> chain.done(this::record));
        worker.start();
        worker.join();
        awaitOnMain();
        assertEquals("v21", value.get());
        assertNull(error.get());
        assertSame(Looper.getMainLooper().getThread(), callbackThread.get());
    }

    @Test
    public void errorSkipsFiltersAndReachesBiFilterAndCallback() throws Exception {
        final AsyncException boom = new AsyncException("boom");
        final AtomicReference<AsyncException> seen = new AtomicReference<>();
        Async.<Integer, AsyncException>reject(boom)
                .then(new Filter<Integer, Integer>() {
                    @Override
                    public Integer filter(Integer t) {
                        // fail throws, so any Filter run on a rejected chain fails the test; the
                        // return only satisfies the compiler.
                        fail("filter ran on error");
                        return t;
                    }
                })
                .then(new BiFilter<Integer, AsyncException, Async<Integer, AsyncException>>() {
                    @Override
                    public Async<Integer, AsyncException> filter(Integer v, AsyncException e) {
                        seen.set(e);
                        // Rejecting again passes the same exception on, so the callback receives
                        // boom and no value.
                        return Async.reject(e);
                    }
                })
                .done(this::record);
        awaitOnMain();
        assertSame(boom, seen.get());
        assertNull(value.get());
        assertSame(boom, error.get());
    }

    @Test
    public void callbackOnMovesTheWholeChainToTheGivenHandler() throws Exception {
        HandlerThread thread = new HandlerThread("callback");
        thread.start();
        try {
            Async.<Integer, AsyncException>resolve(1)
                    .then(new Filter<Integer, Integer>() {
                        @Override
                        public Integer filter(Integer t) {
                            return t + 1;
                        }
                    })
                    .callbackOn(new Handler(thread.getLooper()))
                    .done(this::record);
            // The latch is awaited directly here, because the callback runs on the HandlerThread's
            // own looper and not on the main one.
            assertTrue(called.await(5, TimeUnit.SECONDS));
            // 1 + 1 from the Filter gives 2.
            assertEquals(2, value.get());
            assertSame(thread, callbackThread.get());
        } finally {
            // quit is in finally so the thread ends even when an assertion fails.
            thread.quit();
        }
    }
}
