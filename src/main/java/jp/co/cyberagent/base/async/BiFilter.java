/*
 * Unlike Filter, receives both outcome slots and maps them to one result.
 */
package jp.co.cyberagent.base.async;

/**
 * Sees the value and the error together; one of them is null.
 */
public interface BiFilter<T, E, TOut> {
    TOut filter(T value, E error);
}
