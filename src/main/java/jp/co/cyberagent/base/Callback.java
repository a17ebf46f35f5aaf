/*
 * Single-method result hook, so a lambda can receive either outcome.
 */
package jp.co.cyberagent.base;

/**
 * Result sink: exactly one of value and error is non-null.
 */
public interface Callback<T, E> {
    void onResult(T value, E error);
}
