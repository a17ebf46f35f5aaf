package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

import android.app.Activity;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

/**
 * DEKA メディアSDK 認証機能のラッパクラス
 *
 */
public class DekaAuthentication {
    /**
     * Non-null only after AuthInitRunnable has created Solvoria; login, logout and loginWithLogout
     * report failure through the callback while it is null.
     */
    private static Activity _activity = null;

    public static void init(Activity activity, Runnable callback) {
        // Once initialised, the callback runs at once on the caller's thread; otherwise it runs
        // later on the UI thread, after Solvoria.create.
        if(_activity == null) {
            DekaAuthentication.AuthInitRunnable runnable = new DekaAuthentication.AuthInitRunnable(activity, callback);
            activity.runOnUiThread(runnable);
        } else {
            callback.run();
        }
    }

    /**
     * UIスレッドで実行すること
     */
    public static void destroy() {
        Solvoria.destroy();
        // Cleared so the next init creates Solvoria again.
        _activity = null;
    }

    public static void setActivity(Activity activity) {
        _activity = activity;
    }

    public static void login(DekaLoginCallback callback) {
        if (_activity != null) {
            Solvoria.oAuth()
                .withActivity(_activity)
                .login(callback);
        } else {
            // Failure goes through the callback rather than a thrown exception, so callers get one
            // result path either way.
            callback.onFailure(new SolvoriaException("DekaAuthentication#login"));
        }
    }

    public static void logout(DekaLogoutCallback callback) {
        if (_activity != null) {
            Solvoria.oAuth().logout(callback);
        } else {
            callback.onFailure(new SolvoriaException("DekaAuthentication#logout"));
        }
    }

    public static void loginWithLogout(DekaLoginCallback callback) {
        if (_activity != null) {
            Solvoria.oAuth()
                .withActivity(_activity)
                .withLogout()
                .login(callback);
        } else {
            callback.onFailure(new SolvoriaException("DekaAuthentication#loginWithLogout"));
        }
    }

    public static boolean isLoggedIn() {
        return Solvoria.oAuth().hasOAuthToken();
    }

    public static String getUserId() {
        return Solvoria.oAuth().getLoginUserId();
    }

    public static String getAccessToken() {
        return Solvoria.oAuth().getOAuthToken().getAccessToken();
    }

    public static String getRefreshToken() {
        return Solvoria.oAuth().getOAuthToken().getRefreshToken();
    }

    public static long getExpire() {
        return Solvoria.oAuth().getOAuthToken().getExpire();
    }

    /**
     * UIスレッドで Solvoria.create(getApplicationContext())、コールバック実行
     */
    private static class AuthInitRunnable implements Runnable {
        private Activity activity;
        private Runnable callback;

        AuthInitRunnable(Activity activity, Runnable callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void run() {
            Solvoria.create(activity.getApplicationContext());
            // Set after create, so a non-null _activity always means Solvoria exists.
            DekaAuthentication.setActivity(activity);

            this.callback.run();
        }
    }
}
