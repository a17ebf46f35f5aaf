/*
 * Accepts one value of type T and returns nothing.
 */
package jp.co.cyberagent.base.async;

/**
 * Side-effect step.
 */
public interface Consumer<T> {
    void consume(T t);
}
