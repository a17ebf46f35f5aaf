/*
 * Base for classes that run work off the main thread in two hops. sendMessage queues a message on
 * a background HandlerThread; that thread's handler calls onHandleMessage, which submits
 * onExecuteTask to a fixed-size thread pool. Subclasses only implement onExecuteTask. shutdown
 * stops both the pool and the handler thread, and after it, incoming messages are dropped rather
 * than submitted.
 */
package jp.co.cyberagent.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class Dispatcher {

    private static final String TAG = "Dispatcher";

    private final BackgroundExecutor mBackgroundExecutor;

    private final BackgroundHandlerThread mBackgroundThread;

    private final BackgroundHandler mBackgroundHandler;

    protected Dispatcher(String threadName, int poolSize) {
        this.mBackgroundExecutor = new BackgroundExecutor(poolSize);

        this.mBackgroundThread = new BackgroundHandlerThread(threadName);
        // The thread must be started before getLooper is called below, or no looper would exist to
        // bind the handler to.
        this.mBackgroundThread.start();

        this.mBackgroundHandler = new BackgroundHandler(this.mBackgroundThread.getLooper(), this);
    }

    public void shutdown() {
        // The pool stops taking new work but lets already-submitted tasks finish. quit then
        // discards any messages still waiting on the handler thread.
        this.mBackgroundExecutor.shutdown();
        this.mBackgroundThread.quit();
    }

    protected void onHandleMessage(final int what, final Object obj) {
        // Messages already on the handler thread when shutdown happens are dropped here instead of
        // being submitted to a stopped pool.
        if (isShutdown()) {
            return;
        }

        submit(new Runnable() {
            @Override
            public void run() {
                onExecuteTask(what, obj);
            }
        });
    }

    protected void sendMessage(int what, Object object) {
        // Uses obtainMessage so the message comes from the handler's reusable pool, with the type
        // in what and the payload in obj.
        mBackgroundHandler.sendMessage(mBackgroundHandler.obtainMessage(what, object));
    }

    protected Future<?> submit(Runnable runnable) {
        return mBackgroundExecutor.submit(runnable);
    }

    protected boolean isShutdown() {
        return mBackgroundExecutor.isShutdown();
    }

    abstract void onExecuteTask(int what, Object obj);

    static class BackgroundExecutor extends ThreadPoolExecutor {

        BackgroundExecutor(int poolSize) {
            // Core and maximum size are equal, and the queue is unbounded, so extra tasks wait in
            // order instead of being rejected; with a size of one they run strictly in sequence.
            super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new BackgroundThreadFactory());
        }

        private static class PriorityBackgroundThread extends Thread {

            public PriorityBackgroundThread(Runnable runnable) {
                super(runnable);
            }

            @Override
            public void run() {
                // Set inside run, so it applies to the pool thread itself before that thread
                // starts its task loop.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                super.run();
            }
        }

        private static class BackgroundThreadFactory implements ThreadFactory {

            @Override
            public Thread newThread(Runnable runnable) {
                return new PriorityBackgroundThread(runnable);
            }
        }
    }

    static class BackgroundHandlerThread extends HandlerThread {

        BackgroundHandlerThread(String name) {
            super(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    static class BackgroundHandler extends Handler {

        private final Dispatcher mDispatcher;

        BackgroundHandler(Looper looper, Dispatcher dispatcher) {
            super(looper);
            this.mDispatcher = dispatcher;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the background HandlerThread and only forwards the message; the actual work
            // happens on the pool.
            this.mDispatcher.onHandleMessage(msg.what, msg.obj);
        }
    }
}
