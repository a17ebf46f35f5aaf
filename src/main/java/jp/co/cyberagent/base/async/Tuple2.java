/*
 * Immutable pair with public final fields; the private constructor makes the static of factory the
 * only way to build one.
 */
package jp.co.cyberagent.base.async;

/**
 * Pair of values, as {@link Async#join} returns.
 */
public class Tuple2<A, B> {
    public final A value1;
    public final B value2;

    private Tuple2(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public static <A, B> Tuple2<A, B> of(A value1, B value2) {
        return new Tuple2<>(value1, value2);
    }
}
