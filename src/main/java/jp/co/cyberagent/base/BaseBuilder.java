/*
 * Chained setters each return the builder, and create, with or without a completion callback, ends
 * the chain and yields the Base.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.async.AsyncException;

/**
 * Fluent builder returned by {@link Base#with(android.content.Context)}.
 */
public interface BaseBuilder {
    BaseBuilder setEnvironment(Base.Environment environment);

    BaseBuilder plugin(Plugin plugin);

    BaseBuilder setDebug(boolean isDebug);

    Base create();

    Base create(Callback<Void, AsyncException> callback);
}
