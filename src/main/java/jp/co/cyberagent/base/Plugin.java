/*
 * Abstract base for plugins: package-private create and start delegate to the overridable onCreate
 * and onStart hooks. Static and instance helpers reach the instance returned by Base.to(), along
 * with its context, settings and registered plugins.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

abstract public class Plugin {
    @NonNull
    protected static <T extends Plugin> T getPlugin(@NonNull Class<T> clazz) {
        return Base.to().getPlugin(clazz);
    }

    /**
     * Does nothing when no callback is given. Otherwise it passes the Either's right side as the
     * result and its left side, cast to Exception, as the error, using raw types to make that
     * call.
     */
    protected static <T> void callback(Callback<T, ApiException> callback, Either<T, ApiException> result) {
        if (callback == null) {
            return;
        }
        ((Callback) callback).onResult(result.right(), (Exception) result.left());
    }

    void create(Context context, Base base) {
        onCreate(context, base);
    }

    Async<Void, AsyncException> start(Context context, Base base) {
        return onStart(context, base);
    }

    protected void onCreate(Context context, Base base) {
        //override to implement initialize task if needs.
    }

    /**
     * By default this finishes at once with a resolved void Async, and start returns whatever an
     * override produces.
     */
    @NonNull
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        //override to implement initialize task if needs.
        return Async.resolveVoid();
    }

    protected void onExecuteTask(Object payload) {
        // override to implement executable task if needs.
    }

    @NonNull
    protected Context getContext() {
        return Base.to().getContext();
    }

    @NonNull
    protected Base getBase() {
        return Base.to();
    }

    @NonNull
    protected BaseSettings getSettings() {
        return Base.to().getSettings();
    }
}
