/*
 * A one-shot result holder that lets one thread wait, with a timeout, for an Either supplied by
 * another thread. complete counts down a latch and stores the value under the object's lock. get
 * waits up to the timeout, then reports a timeout, an interrupt or a null value as an
 * AsyncException on the left.
 */
package jp.co.cyberagent.base.async.internal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.util.BLog;

public class CompletableFuture<V> {

  private static final String TAG = CompletableFuture.class.getSimpleName();

  /**
   * Default wait of 5000 ms, that is five seconds.
   */
  private static final int DEFAULT_TIMEOUT_IN_MILLISECOND = 5000;

  private final CountDownLatch latch = new CountDownLatch(1);
  private final int timeout;

  private volatile boolean complete;
  private volatile Either<V, AsyncException> value;

  public CompletableFuture(int timeoutMilliSec) {
    super();
    this.timeout = timeoutMilliSec;
  }

  public CompletableFuture() {
    this(DEFAULT_TIMEOUT_IN_MILLISECOND);
  }

  public Either<V, AsyncException> get() {
    try {
      // The boolean returned by await is ignored, and the complete flag below decides whether a
      // value arrived.
      latch.await(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      return Either.left(new AsyncException("CountDownLatch await failed", e));
    }
    synchronized (this) {
      if (!complete) {
        BLog.w(TAG, "Invocation timeout");
        return Either.left(new AsyncException("Invocation timeout"));
      }
      if (value == null) {
        BLog.w(TAG, "Value is null");
        return Either.left(new AsyncException("Value is null"));
      }
      return value;
    }
  }

  public <E extends AsyncException> void complete(Either<V, E> value) {
    synchronized (this) {
      // Counting down inside the lock is enough here, because a woken get must take the same lock
      // and so sees the fields only after they are set.
      latch.countDown();
      complete = true;
      // Widens the specific error type to AsyncException. A second call to complete overwrites the
      // stored value.
      this.value = value.mapLeft(new Filter<E, AsyncException>() {
        @Override
        public AsyncException filter(E t) {
          return t;
        }
      });
    }
  }

}
