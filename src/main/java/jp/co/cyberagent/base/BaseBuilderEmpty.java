/*
 * Builder returned by Base.with once Base exists. Every setter does nothing, and both create
 * methods return the existing instance, so a callback passed to create is neither stored nor
 * called.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.async.AsyncException;

class BaseBuilderEmpty implements BaseBuilder {

    @Override
    public Base create() {
        return Base.to();
    }

    @Override
    public Base create(Callback<Void, AsyncException> callback) {
        return create();
    }

    public BaseBuilder addUserAgent(String userAgentSuffix) {
        // do nothing
        return this;
    }

    @Override
    public BaseBuilder plugin(Plugin plugin) {
        // do nothing
        return this;
    }

    @Override
    public BaseBuilder setDebug(boolean isDebug) {
        // do nothing
        return this;
    }

    @Override
    public BaseBuilder setEnvironment(Base.Environment environment) {
        // do nothing
        return this;
    }
}
