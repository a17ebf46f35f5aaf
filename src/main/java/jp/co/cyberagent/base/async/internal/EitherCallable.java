/*
 * A deferred computation that returns a success value or an AsyncException error as an Either.
 */
package jp.co.cyberagent.base.async.internal;

import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

public abstract class EitherCallable<T, E extends AsyncException> {
  public abstract Either<T, E> call();
}
