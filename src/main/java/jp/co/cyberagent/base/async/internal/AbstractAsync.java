/*
 * Common base for Async implementations. It holds the callback Handler and builds each then
 * variant as a ChainedAsync that wraps this instance. Callbacks run on the main thread unless
 * callbackOn picks another Handler. Calling done on the last link starts every link before it.
 */
package jp.co.cyberagent.base.async.internal;

import android.os.Handler;
import android.os.Looper;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.ExceptionFilter;
import jp.co.cyberagent.base.async.Filter;

public abstract class AbstractAsync<T, E extends AsyncException> extends Async<T, E> {

  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * Shared main-thread Handler by default. A null passed to callbackOn keeps the current one.
   */
  protected Handler mHandler = MAIN_HANDLER;

  @Override
  public Async<T, E> callbackOn(Handler handler) {
    if (handler != null) {
      mHandler = handler;
    }
    return this;
  }

  @Override
  public final void done() {
    done(null);
  }

  /**
   * A null callback means the result is dropped. done() passes null, so the work still runs but
   * nothing is reported.
   */
  protected void callbackDone(final Callback<T, E> callback, final Either<T, E> result) {
    if (callback == null) {
      return;
    }

    runOnHandler(new Runnable() {
      @Override
      public void run() {
        callback.onResult(result.right(), result.left());
      }
    });
  }

  protected final void runOnHandler(Runnable r) {
    // Runs inline when already on the handler's thread, which avoids an extra post and keeps
    // ordering there synchronous.
    if (mHandler.getLooper().getThread() == Thread.currentThread()) {
      r.run();
    } else {
      mHandler.post(r);
    }
  }

  @Override
  public <TOut> Async<TOut, E> then(final Filter<T, TOut> filter) {
    return new ChainedAsync<T, TOut, E, E>(this) {
      @Override
      void handleCallback(final Either<T, E> result, final Callback<TOut, E> callback) {
        // mapRight applies the filter only to a success, so an error passes through untouched.
        callbackDone(callback, result.mapRight(filter));
      }
    };
  }

  @Override
  public <EOut extends AsyncException> Async<T, EOut> then(final ExceptionFilter<E, EOut> filter) {
    return new ChainedAsync<T, T, E, EOut>(this) {
      @Override
      void handleCallback(Either<T, E> result, Callback<T, EOut> callback) {
        // Only the error side is converted, and a success value is carried over as it is.
        callbackDone(callback, result.mapLeft(filter));
      }
    };
  }

  @Override
  public <TOut> Async<TOut, E> then(final AsyncFilter<T, TOut, E> filter) {
    return new ChainedAsync<T, TOut, E, E>(this) {
      @Override
      void handleCallback(Either<T, E> result, Callback<TOut, E> callback) {
        // On success, the filter returns a new Async. done is called on it with the downstream
        // callback, so its result goes straight through.
        if (result.isRight()) {
          result.mapRight(filter).right().done(callback);
        } else {
          // The error is rewrapped because the result type changes from T to TOut.
          callbackDone(callback, Either.left(result.left()));
        }
      }
    };
  }

  @Override
  public <TOut, EOut extends AsyncException> Async<TOut, EOut> then(final BiFilter<T, E, Async<TOut, EOut>> filter) {
    return new ChainedAsync<T, TOut, E, EOut>(this) {
      @Override
      void handleCallback(Either<T, E> result, Callback<TOut, EOut> callback) {
        // The BiFilter receives both right() and left(), so it runs on success and on failure and
        // chooses the Async that follows.
        filter.filter(result.right(), result.left()).done(callback);
      }
    };
  }

  @Override
  public Async<Void, E> then(final Consumer<T> callback) {
    return then(new Filter<T, Void>() {
      @Override
      public Void filter(T t) {
        callback.consume(t);

        // Consumers yield the shared VOID instance so the chain still carries a non-null success
        // value.
        return VOID;
      }
    });
  }
}
