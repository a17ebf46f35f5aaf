/*
 * Takes no input; each produce call may build a new value.
 */
package jp.co.cyberagent.base.async;

/**
 * Makes a value on demand.
 */
public interface Producer<T> {
    T produce();
}
