/*
 * Checked exception whose four constructors pass message and cause straight to Exception, so
 * subclasses can wrap any failure.
 */
package jp.co.cyberagent.base.async;

/**
 * Root error type of every Async.
 */
public class AsyncException extends Exception {
    public AsyncException() {
        super();
    }

    public AsyncException(String message) {
        super(message);
    }

    public AsyncException(Throwable cause) {
        super(cause);
    }

    public AsyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
