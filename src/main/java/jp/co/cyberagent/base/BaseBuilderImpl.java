/*
 * Collects setup options and plugins for Base, then hands itself to Base.create. The Base
 * constructor reads these package-private fields directly.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.async.AsyncException;

class BaseBuilderImpl implements BaseBuilder {

    final List<Plugin> mPlugins = new ArrayList<>();
    final Context mContext;
    Callback<Void, AsyncException> mBaseCreationCallback;
    Base.Environment mEnvironment;
    boolean mIsDebug;
    String mUserAgent;

    BaseBuilderImpl(Context context) {
        // Keeps the application context rather than the caller's context. BaseInitializer later
        // casts it to Application to register lifecycle callbacks.
        mContext = context.getApplicationContext();
    }

    @Override
    public BaseBuilder setEnvironment(Base.Environment environment) {
        this.mEnvironment = environment;
        return this;
    }

    @Override
    public BaseBuilder plugin(Plugin plugin) {
        mPlugins.add(plugin);
        return this;
    }

    @Override
    public BaseBuilder setDebug(boolean isDebug) {
        mIsDebug = isDebug;
        return this;
    }

    public BaseBuilder addUserAgent(String userAgentSuffix) {
        // Each call replaces the previous value instead of adding to it.
        mUserAgent = userAgentSuffix;
        return this;
    }

    @Override
    public Base create() {
        return Base.create(this);
    }

    @Override
    public Base create(Callback<Void, AsyncException> callback) {
        // The callback may be null; Base stores it as the first creation callback, and
        // completeInitialize skips null entries.
        mBaseCreationCallback = callback;
        return create();
    }
}
