/*
 * Unchecked, so lookups of an unregistered plugin need no throws clause.
 */
package jp.co.cyberagent.base;

/**
 * Thrown when a plugin class is not registered with Base.
 */
public class PluginException extends RuntimeException {
    public PluginException() {
        super();
    }
}
