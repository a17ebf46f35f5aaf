package jp.co.cyberagent.base.async;

/**
 * {@link Filter}の後続処理が非同期処理か否かを示す
 * {@link Async}が返ってくることだけ表す。返ってきた段階ではdoneが呼ばれているとは限らない。
 * @param <T>
 * @param <TOut>
 */
public interface AsyncFilter<T, TOut, E extends AsyncException> extends Filter<T, Async<TOut, E>> {
  /**
   * The returned Async need not be started; the chain calls done on it.
   */
  Async<TOut, E> filter(T t);
}
