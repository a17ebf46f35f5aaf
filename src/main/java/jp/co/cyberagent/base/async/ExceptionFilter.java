/*
 * A Filter that converts one AsyncException type into another for then.
 */
package jp.co.cyberagent.base.async;

public interface ExceptionFilter<E extends AsyncException, EOut extends AsyncException> extends Filter<E, EOut> {
  EOut filter(E e);
}
