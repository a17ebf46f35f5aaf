/*
 * One link in an Async chain. Its done starts the previous Async and turns that link's value and
 * error into an Either. Subclasses supply handleCallback, which transforms that Either and decides
 * what reaches the downstream callback.
 */
package jp.co.cyberagent.base.async.internal;

import android.os.Handler;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

abstract class ChainedAsync<TIn, TOut, EIn extends AsyncException, EOut extends AsyncException> extends AbstractAsync<TOut, EOut> {

  private final Async<TIn, EIn> previous;

  ChainedAsync(Async<TIn, EIn> previous) {
    this.previous = previous;
  }

  @Override
  public final void done(final Callback<TOut, EOut> callback) {
    // The previous Async is started from this link's handler thread, not from the caller's thread.
    runOnHandler(new Runnable() {
      @Override
      public void run() {
        previous.done(new Callback<TIn, EIn>() {
          @Override
          public void onResult(TIn in, EIn e) {
            handleCallback(Either.leftFavored(e, in), callback);
          }
        });
      }
    });
  }

  @Override
  public Async<TOut, EOut> callbackOn(Handler handler) {
    // Pushes the handler up the chain so every earlier link delivers on the same thread as this
    // one.
    previous.callbackOn(handler);
    return super.callbackOn(handler);
  }

  abstract void handleCallback(Either<TIn, EIn> result, Callback<TOut, EOut> callback);
}
