/*
 * Performs Base's two-phase startup. onUiThread does the work that must happen on the main thread:
 * it reads the WebView user agent, starts IpUtil, calls create on every plugin, registers
 * lifecycle callbacks, and then queues onBgThread. onBgThread finishes the settings, starts every
 * plugin, and reports the combined result through Base.completeInitialize. Both phases write into
 * the shared BaseSettings, and the background phase depends on values the UI phase stored there.
 */
package jp.co.cyberagent.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.VersionUtil;

final class BaseInitializer {

    private static final String TAG = BaseInitializer.class.getSimpleName();

    private BaseInitializer() {
        // do nothing
    }

    public static void onUiThread(final Base base, BaseExecutor executor) {
        Context context = base.getContext();

        // Create CookieSyncManager
        createCookieSyncManagerInstance(context);

        // Fetch WebView UA first
        base.mSettings.mUserAgent = getWebViewUserAgent(context);

        // Get IPAddress
        IpUtil.start(context);

        // The map is a ConcurrentHashMap, so plugins are created, and later started, in no
        // particular order. Every create call finishes before any start call.
        for (Map.Entry<Class<? extends Plugin>, Plugin> entry : base.mPlugins.entrySet()) {
            Plugin plugin = entry.getValue();
            if (plugin != null) {
                plugin.create(context, base);
            }
        }

        ((Application) context).registerActivityLifecycleCallbacks(new LifecycleHandler());

        // Queues onBgThread on the executor's background thread.
        executor.initialize(base);
    }

    public static void onBgThread(final Base base) {
        final Context context = base.getContext();
        final BaseSettings settings = base.mSettings;
        // Append UA
        settings.mUserAgent = appendUserAgent(base.getContext(), settings);
        // Set the Advertising ID
        settings.mAdvertisingId = IdUtil.getAdvertisingId(context);
        // Set setting for ad tracking.
        settings.mIsAdTrackingEnabled = !IdUtil.isLimitAdTrackingEnabled(context);

        List<Async<Void, AsyncException>> startAsyncList = new ArrayList<>();
        for (Map.Entry<Class<? extends Plugin>, Plugin> entry : base.mPlugins.entrySet()) {
            Plugin plugin = entry.getValue();
            if (plugin != null) {
                startAsyncList.add(plugin.start(context, base));
            }
        }
        // completeInitialize gets the error reported by Async.all, or null when all starts
        // succeeded, and so releases every waiting callback.
        Async.all(startAsyncList).done(new Callback<List<Void>, AsyncException>() {
            @Override
            public void onResult(List<Void> voids, AsyncException e) {
                if (e != null) {
                    BLog.e(TAG, "Base initialization failed with exception: %s", e);
                } else {
                    BLog.d(TAG, "Base initialization succeeded: %s", base);
                }
                base.completeInitialize(e);
            }
        });
    }

    public static void destroyOnUiThread() {
        IpUtil.stop();
    }

    private static void createCookieSyncManagerInstance(Context context) {
        // CookieSyncManager is only created below Lollipop.
        if (VersionUtil.isLollipopOrLater()) {
            return;
        }
        CookieSyncManager.createInstance(context);
    }

    private static String getWebViewUserAgent(Context context) {
        WebView webView = new WebView(context);
        String userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
        return userAgent;
    }

    /**
     * Worked example: with WebView agent "WV", app suffix "App/2", Parrot id "p1" and version
     * "3.0", the result is "WV App/2 " plus the fixed prefix, then "p1;3.0)". A missing Parrot id
     * or version becomes an empty field, and an empty app suffix is left out along with its space.
     */
    private static String appendUserAgent(Context context, BaseSettings settings) {
        String baseSuffix = "CaBase/1.0 (1.3.13;";
        String parrotId = settings.getParrotAppId();
        if (parrotId == null) {
            parrotId = "";
        }
        String appVersionName = VersionUtil.getAppVersionName(context);
        if (appVersionName == null) {
            appVersionName = "";
        }
        final StringBuilder sb = new StringBuilder(300)
                .append(settings.mUserAgent);
        if (!TextUtils.isEmpty(settings.mAppUserAgent)) {
            sb.append(' ').append(settings.mAppUserAgent);
        }
        sb.append(' ').append(baseSuffix)
                .append(parrotId)
                .append(';')
                .append(appVersionName)
                .append(')');
        return sb.toString();
    }

}
