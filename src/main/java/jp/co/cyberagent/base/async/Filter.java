/*
 * One-argument function from T to TOut, without access to errors.
 */
package jp.co.cyberagent.base.async;

/**
 * Maps a value to another.
 */
public interface Filter<T, TOut> {
    TOut filter(T t);
}
