/*
 * A Filter that maps an input to an Either holding a result or an error.
 */
package jp.co.cyberagent.base.async;

public interface EitherFilter<T, TOut, E> extends Filter<T, Either<TOut, E>> {
  Either<TOut, E> filter(T t);
}
