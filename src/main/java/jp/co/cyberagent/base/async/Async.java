/*
 * Defines the deferred, chainable Async type, whose result is an Either with the success value on
 * the right and the AsyncException error on the left. The static helpers build source Asyncs from
 * values, errors or callables, and they combine Asyncs one after another through then. await and
 * awaitAndReturn post work to a Handler and block the caller on a CompletableFuture until a
 * callback fires or the default timeout passes. No work runs until done is called on the last
 * Async of a chain.
 */
package jp.co.cyberagent.base.async;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.internal.CallableAsync;
import jp.co.cyberagent.base.async.internal.CompletableFuture;
import jp.co.cyberagent.base.async.internal.EitherCallable;
import jp.co.cyberagent.base.util.JsonUtil;

public abstract class Async<T, E extends AsyncException> {

  private static final String TAG = Async.class.getSimpleName();

  public static final Void VOID;

  static {
    Void v;
    try {
      v = JsonUtil.toObject("{}", Void.class);
    } catch (IOException e) {
      throw new IllegalStateException("Failed to instantiate void");
    }
    VOID = v;
  }

  /**
   * {@link EitherCallable} からAsyncを作る。
   * callableはdoneが呼ばれたタイミングで実行される。
   *
   * @param callable
   * @param <TSuccess> success type
   * @param <E> error type
   * @return
   */
  public static <TSuccess, E extends AsyncException> Async<TSuccess, E> when(EitherCallable<TSuccess, E> callable) {
    return new CallableAsync<>(callable);
  }

  /**
   * Return async which resolve {@link #VOID} object.
   *
   * @param <E>
   * @return
   */
  public static <E extends AsyncException> Async<Void, E> resolveVoid() {
    return resolve(VOID);
  }

  /**
   * resultで解決されるAsyncを作る。
   *
   * @param result the result to resolve
   * @param <TSuccess> success type
   * @param <E> error type
   * @return
   */
  public static <TSuccess, E extends AsyncException> Async<TSuccess, E> resolve(final TSuccess result) {
    // The callable runs only when done is called, and it always reports the given value as a
    // success.
    return new CallableAsync<>(new EitherCallable<TSuccess, E>() {
      @Override
      public Either<TSuccess, E> call() {
        return Either.right(result);
      }
    });
  }

  /**
   * Builds an Async that reports the given error on the left when done is called.
   */
  public static <TSuccess, E extends AsyncException> Async<TSuccess, E> reject(final E error) {
    return new CallableAsync<>(new EitherCallable<TSuccess, E>() {
      @Override
      public Either<TSuccess, E> call() {
        return Either.left(error);
      }
    });
  }

  /**
   * Return Filter which always returns argument result
   *
   * @param result
   * @param <TSuccess>
   * @param <TSuccessOut>
   * @return
   */
  public static <TSuccess, TSuccessOut> Filter<TSuccess, TSuccessOut> when(final TSuccessOut result) {
    // The returned Filter ignores its input and always yields the same captured result.
    return new Filter<TSuccess, TSuccessOut>() {
      @Override
      public TSuccessOut filter(TSuccess t) {
        return result;
      }
    };
  }

  /**
   * Runs func on the handler's thread and blocks the calling thread until func calls the supplied
   * Runnable or the default 5000 ms timeout ends. The outcome of get is discarded, so a timeout
   * returns quietly. If it is called from the handler's own thread, the posted work cannot start
   * before get returns.
   */
  public static void await(Consumer<Runnable> func, Handler handler) {
    final CompletableFuture<Boolean> future = new CompletableFuture<>();

    final Consumer<Runnable> finalFunc = func;
    handler.post(new Runnable() {

      @Override
      public void run() {
        finalFunc.consume(new Runnable() {

          @Override
          public void run() {
            future.complete(Either.right(true));
          }
        });
      }
    });

    future.get();
  }

  /**
   * Like await, but returns the callback's error on the left or its value on the right. A timeout
   * or an interrupt also comes back as an AsyncException on the left.
   */
  public static <T, E extends AsyncException> Either<T, AsyncException> awaitAndReturn(Consumer<Callback<T, E>> func, Handler handler) {
    final CompletableFuture<T> future = new CompletableFuture<>();

    final Consumer<Callback<T, E>> finalFunc = func;
    handler.post(new Runnable() {

      @Override
      public void run() {
        finalFunc.consume(new Callback<T, E>() {
          @Override
          public void onResult(T t, E e) {
            future.complete(Either.leftFavored(e, t));
          }
        });
      }
    });

    return future.get();
  }

  /**
   * Runs the Asyncs strictly in order and keeps their results in list order. For example, [a, b]
   * runs a, then doAll(i=1, [ra]) runs b, then doAll(i=2, [ra, rb]) resolves the list. An empty
   * list resolves to an empty list, and the first error stops the chain.
   */
  public static <T, E extends AsyncException> Async<List<T>, E> all(List<Async<T, E>> asyncs) {
    return doAll(asyncs, new ArrayList<T>(), 0);
  }

  private static <T, E extends AsyncException> Async<List<T>, E> doAll(final List<Async<T, E>> asyncs, final List<T> results, final int i) {
    // Base case: every Async has succeeded, so the accumulated results become the final value.
    if (i >= asyncs.size()) {
      return resolve(results);
    }

    return asyncs.get(i).then(new AsyncFilter<T, List<T>, E>() {

      @Override
      public Async<List<T>, E> filter(T t) {
        // Each step passes on a copy, so a run again starts from this step's own results.
        List<T> next = new ArrayList<>(results);
        next.add(t);
        return doAll(asyncs, next, i + 1);
      }
    });
  }

  /**
   * async2 is started only after async1 succeeds. An error from either one ends the chain without
   * a tuple.
   */
  public static <TValue1, TValue2, E extends AsyncException> Async<Tuple2<TValue1, TValue2>, E> join(
      final Async<TValue1, E> async1,
      final Async<TValue2, E> async2
  ) {
    return async1.then(new AsyncFilter<TValue1, Tuple2<TValue1, TValue2>, E>() {
      @Override
      public Async<Tuple2<TValue1, TValue2>, E> filter(final TValue1 t1) {
        return async2.then(new Filter<TValue2, Tuple2<TValue1, TValue2>>() {
          @Override
          public Tuple2<TValue1, TValue2> filter(TValue2 t2) {
            return Tuple2.of(t1, t2);
          }
        });
      }
    });
  }

  /**
   * Pairs a plain value with the result of async2, and passes any async2 error through unchanged.
   */
  public static <TValue1, TValue2, E extends AsyncException> Async<Tuple2<TValue1, TValue2>, E> join(
      final TValue1 value1,
      final Async<TValue2, E> async2
  ) {

    return async2.then(new Filter<TValue2, Tuple2<TValue1, TValue2>>() {
      @Override
      public Tuple2<TValue1, TValue2> filter(TValue2 value2) {
        return Tuple2.of(value1, value2);
      }
    });
  }

  /**
   * Convert Exception objects to its super class in covariant manner.
   *
   * @param async
   * @param <T>
   * @param <E>
   * @param <EOut>
   * @return
   */
  @SuppressWarnings("unchecked")
  public static <T, E extends EOut, EOut extends AsyncException> Async<T, EOut> makeCovariant(Async<T, E> async) {
    // An identity ExceptionFilter only widens the error type, which the bound E extends EOut
    // allows.
    return async.then(new ExceptionFilter<E, EOut>() {
      @Override
      public EOut filter(E e) {
        return e;
      }
    });
  }

  /**
   * callbackを行うhandlerを設定する。nullの場合は変更しない。
   *
   * @param handler
   * @return
   */
  public abstract Async<T, E> callbackOn(Handler handler);

  public abstract void done();

  public abstract void done(Callback<T, E> callback);

  /**
   * filterが値を返す代わりに別のasyncを返す。doneを開始するのは({@link Async#done()}または{@link Async#done(Callback)})である。
   * 非同期処理の依存関係は保証されるが、それに至る非同期処理の開始の順番を保証することは不可能である。
   *
   * @param filter
   * @param <TOut>
   * @return
   */
  public abstract <TOut> Async<TOut, E> then(AsyncFilter<T, TOut, E> filter);

  /**
   * See {@link Async#then(AsyncFilter)}
   *
   * @param filter
   * @param <TOut>
   * @param <EOut>
   * @return
   */
  public abstract <TOut, EOut extends AsyncException> Async<TOut, EOut> then(BiFilter<T, E, Async<TOut, EOut>> filter);

  /**
   * Just for consumer
   *
   * @param callback
   * @return
   */
  public abstract Async<Void, E> then(Consumer<T> callback);

  public abstract <EOut extends AsyncException> Async<T, EOut> then(ExceptionFilter<E, EOut> filter);

  public abstract <TOut> Async<TOut, E> then(Filter<T, TOut> filter);
}
