/*
 * An Async leaf that runs its EitherCallable synchronously on the thread calling done and reports
 * the result on the handler; each done call runs the callable again.
 */
package jp.co.cyberagent.base.async.internal;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.AsyncException;

public class CallableAsync<T, E extends AsyncException> extends AbstractAsync<T, E> {

  private final EitherCallable<T, E> mCallable;

  public CallableAsync(EitherCallable<T, E> callable) {
    this.mCallable = callable;
  }

  @Override
  public void done(final Callback<T, E> callback) {
    callbackDone(callback, mCallable.call());
  }

}
