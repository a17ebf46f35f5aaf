/*
 * Holds the one process-wide SDK instance and drives its setup. with() hands out a builder, and
 * the builder's create() builds the instance from the builder's settings and plugins.
 * Initialization then runs first on the main thread and then on BaseExecutor's background thread.
 * Plugins are indexed by their concrete class, and any that implement the auth or Parrot
 * interfaces are also wired into BaseSettings. Callbacks are collected until completeInitialize
 * runs; after that, new callbacks are answered at once, and destroy() clears the instance so
 * with() can build a new one.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.plugin.AmebaAuthInterface;
import jp.co.cyberagent.base.plugin.DekaAuthInterface;
import jp.co.cyberagent.base.plugin.ParrotInterface;
import jp.co.cyberagent.base.util.BLog;

/**
 * BASE SDKの共通クラスです。
 * <p/>
 * {@link Context}を使用したり、アプリ内で共有したい変数は{@link Base}を通して {@link #to()}で取得できます。
 * <p/>
 * 生成するには{@link BaseBuilder}を使用します。
 * <p/>
 * <pre>
 * Base.with(context).setDebug(BuildConfig.DEBUG)
 *                   .setEnvironment(Base.Environment.STAGING)
 *                   .create(new Callback<Void, AsyncException>() {
 *                       onResult(Void result, AsyncException e) {
 *                           // success
 *                       }
 *                   });
 * </pre>
 *
 * @see BaseBuilder
 */
public class Base {
    /**
     * Shared with BaseExecutor, which uses it both to post work onto the main thread and to test
     * whether the current thread is the main one.
     */
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final String TAG = Base.class.getSimpleName();

    /**
     * 環境設定用のenum
     * STAGING：検証環境用
     * PRODUCT：本番環境用
     */
    public enum Environment {
        PRODUCT, STAGING
    }

    /**
     * The single live instance: null before create and after destroy, which is exactly what
     * isSetup tests.
     */
    private static Base sBase;

    final BaseSettings mSettings;
    final BaseExecutor mBaseExecutor;
    /**
     * Keyed by plugin.getClass(), so getPlugin and hasPlugin only match the exact concrete class a
     * plugin was built as.
     */
    final Map<Class<? extends Plugin>, Plugin> mPlugins = new ConcurrentHashMap<>();
    private final Context mContext;
    /**
     * Holds pending initialization callbacks until completeInitialize drains it; it may contain a
     * null entry when the builder was given no callback.
     */
    private List<Callback<Void, AsyncException>> mBaseCreationCallbacks;
    /**
     * mInitialized and mInitializeError are both set in completeInitialize; the error stays null
     * when initialization succeeded.
     */
    private boolean mInitialized;
    private AsyncException mInitializeError;

    Base(BaseBuilderImpl builder) {
        mContext = builder.mContext;
        mSettings = new BaseSettings(builder.mIsDebug, builder.mEnvironment);
        mSettings.mAppUserAgent = builder.mUserAgent;
        // A later plugin of the same class replaces the earlier map entry, and the last plugin
        // implementing each interface takes that settings slot; one plugin may fill several slots.
        for (Plugin plugin : builder.mPlugins) {
            mPlugins.put(plugin.getClass(), plugin);
            if (plugin instanceof DekaAuthInterface) {
                mSettings.mDekaAuth = (DekaAuthInterface) plugin;
            }
            if (plugin instanceof AmebaAuthInterface) {
                mSettings.mAmebaAuth = (AmebaAuthInterface) plugin;
            }
            if (plugin instanceof ParrotInterface) {
                mSettings.mParrot = (ParrotInterface) plugin;
            }
        }
        mBaseExecutor = new BaseExecutor();
        mBaseCreationCallbacks = new ArrayList<>();
        // Goes first in the list, so the builder's callback runs before any callback added through
        // addInitializeCallback.
        mBaseCreationCallbacks.add(builder.mBaseCreationCallback);
        // set loggable value
        BLog.setLoggable(mSettings.mIsDebug);
    }

    /**
     * BaseBuilderのインスタンスを返します。
     *
     * @param context {@link Context}
     * @return {@link BaseBuilder}
     */
    public static BaseBuilder with(Context context) {
        // Once an instance exists, further setup calls get a builder that ignores every setting
        // and returns the existing instance.
        if (isSetup()) {
            return new BaseBuilderEmpty();
        }
        return new BaseBuilderImpl(context);
    }

    /**
     * BaseクラスがSetupされているか返します。
     *
     * @return setup状態ならtrue
     */
    public static boolean isSetup() {
        return sBase != null;
    }

    /**
     * BaseBuilderが呼び出す
     *
     * @param builder {@link BaseBuilderImpl}
     * @return {@link Base}
     */
    static Base create(BaseBuilderImpl builder) {
        // Set before initializing: the plugins' start on the background thread reads Base.to().
        sBase = new Base(builder);
        return sBase.executeInitialize();
    }

    /**
     * Baseクラスのインスタンスを取得します。
     *
     * @return {@link Base}
     */
    public static Base to() {
        // Throws rather than return null, so any caller must run after create.
        if (!isSetup()) {
            throw new IllegalArgumentException("Base is not created.");
        }
        return sBase;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(300)
                .append(TAG).append(":{")
                .append("settings=").append(mSettings)
                .append(", plugins=");
        // When no plugins are registered, the bracketed list is left out entirely.
        if (!mPlugins.isEmpty()) {
            sb.append("[");
            for (Map.Entry<Class<? extends Plugin>, Plugin> entry : mPlugins.entrySet()) {
                sb.append(entry.getKey().getCanonicalName()).append(", ");
            }
            sb.append("]");
        }
        return sb.append("}")
                .toString();
    }

    /**
     * 初期化処理を行います。
     *
     * @return {@link Base}
     */
    private Base executeInitialize() {
        mBaseExecutor.initializeOnUi(this);
        return this;
    }

    /**
     * Base.createの非同期処理完了コールバックを登録します。
     * <p>{@link #with(Context)}の{@link BaseBuilder#create(Callback)}を利用するよりも遅くコールバックを
     * 呼びたい場合に使用してください。</p>
     * <p>Exceptionが発生して初期化に失敗した場合、AsyncExceptionの値が返ります。</p>
     *
     * @param callback {@link Callback}
     */
    public synchronized void addInitializeCallback(Callback<Void, AsyncException> callback) {
        // After completion, the callback runs at once on the caller's thread with the stored
        // outcome. Before completion, it is queued for completeInitialize. Both methods share the
        // lock, so a callback is never lost between the two paths.
        if (mInitialized) {
            callback.onResult(mInitializeError != null ? null : Async.VOID,
                    mInitializeError);
        } else {
            mBaseCreationCallbacks.add(callback);
        }
    }

    /**
     * 初期化完了処理を行います。
     *
     * @param exception AsyncException
     */
    synchronized void completeInitialize(AsyncException exception) {
        // Null entries are skipped, because the builder's callback may be absent. Each callback
        // gets Async.VOID on success, or null plus the error on failure.
        for (Callback<Void, AsyncException> callback : mBaseCreationCallbacks) {
            if (callback != null) {
                callback.onResult(exception != null ? null : Async.VOID, exception);
            }
        }
        // The list is cleared and the outcome recorded under the same lock. Any later
        // addInitializeCallback therefore takes the immediate branch and sees this exception.
        mBaseCreationCallbacks.clear();
        this.mInitializeError = exception;
        mInitialized = true;
    }

    /**
     * {@link Context}を返します。
     *
     * @return Context
     */
    /* package */ Context getContext() {
        return mContext;
    }

    /**
     * {@link BaseSettings}を返します。
     *
     * @return BaseSettings
     */
    /* package */ BaseSettings getSettings() {
        return mSettings;
    }

    /**
     * BaseExecutorを返します。
     *
     * @return {@link BaseExecutor}
     */
    /* package */ BaseExecutor getExecutor() {
        return mBaseExecutor;
    }

    /**
     * Advertising IDを返します。
     *
     * @return Advertising ID
     */
    public String getAdvertisingId() {
        return mSettings.mAdvertisingId;
    }

    /**
     * Returns current setting for ad tracking.
     *
     * @return ad tracking
     */
    public boolean isAdTrackingEnabled() {
        return mSettings.mIsAdTrackingEnabled;
    }

    /**
     * Baseクラスを破棄します。
     */
    public static void destroy() {
        // Reads the field once, so the shutdown and the clearing act on the same instance.
        Base instance = sBase;
        if (instance != null) {
            instance.mBaseExecutor.destroy(instance);
            // Clearing the field makes isSetup false, so a following with() returns a builder that
            // builds a new instance.
            sBase = null;
        }
    }

    /**
     * 環境設定を返します。
     *
     * @return {@link Environment#PRODUCT} or {@link Environment#STAGING}
     */
    public Environment getEnvironment() {
        return mSettings.mEnvironment;
    }

    /* package */ <T extends Plugin> T getPlugin(Class<T> clazz) {
        if (clazz == null) {
            throw new PluginException();
        }
        // A missing entry also fails isInstance, because null is never an instance. An absent
        // plugin and a null class both end in PluginException.
        Plugin plugin = mPlugins.get(clazz);
        if (!clazz.isInstance(plugin)) {
            throw new PluginException();
        }
        return (T) plugin;
    }

    /* package */ <T extends Plugin> boolean hasPlugin(Class<T> clazz) {
        // Exact-class lookup: asking for an interface or a superclass of a registered plugin
        // returns false.
        return mPlugins.containsKey(clazz);
    }

}
