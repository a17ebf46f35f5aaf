/*
 * Carries either a failure or a result body; each constructor sets one field and leaves the other
 * null, so callers test exception first.
 */
package com.sytalin.kumano.social;

public class TaskResult<T> {
    public final Throwable exception;
    public final T body;

    public TaskResult(Throwable exception) {
        this.exception = exception;
        this.body = null;
    }

    public TaskResult(T body) {
        this.exception = null;
        this.body = body;
    }

    @Override
    public String toString() {
        return "TaskResult{" + "exception=" + exception + ", body=" + body + '}';
    }
}
