/*
 * Stand-in for the DEKA login SDK (com.solvoria.android.sdk.common.Solvoria), whose login pages and
 * auth servers are not here. One instance per process; once create() has given it a context, its
 * OAuth token and user id are kept in the app's preferences "solvoria_oauth", as a login SDK keeps
 * them (before that it holds no token and cannot log in). The device has no
 * DEKA account unless a test sets one (setDeviceAccount): a login then fails as a dismissed login
 * does. With an account, a login issues new tokens valid for an hour; a login while a token is held
 * succeeds at once, unless withLogout() asks for a fresh one. Answers come on the main thread.
 */
package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import java.util.UUID;

public class Solvoria {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRE = "expire";

    private static final Solvoria sInstance = new Solvoria();
    private static String sDeviceAccount;

    private SharedPreferences prefs;

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(SolvoriaException exception);
    }

    private Solvoria() {
    }

    /** Test hook of the stand-in: the user id of the DEKA account on the device (null: none). */
    public static synchronized void setDeviceAccount(String userId) {
        sDeviceAccount = userId;
    }

    public static void create(Context context) {
        synchronized (sInstance) {
            sInstance.prefs = context.getApplicationContext().getSharedPreferences("solvoria_oauth", Context.MODE_PRIVATE);
        }
    }

    public static void destroy() {
        synchronized (sInstance) {
            sInstance.prefs = null;
        }
    }

    public static Solvoria oAuth() {
        return sInstance;
    }

    public synchronized OAuthToken getOAuthToken() {
        String accessToken = prefs == null ? null : prefs.getString(KEY_ACCESS_TOKEN, null);
        if (accessToken == null) {
            return null;
        }
        return new OAuthToken(accessToken, prefs.getString(KEY_REFRESH_TOKEN, null), prefs.getLong(KEY_EXPIRE, 0));
    }

    public synchronized String getLoginUserId() {
        return prefs == null ? null : prefs.getString(KEY_USER_ID, null);
    }

    public boolean hasOAuthToken() {
        return getOAuthToken() != null;
    }

    public Login withActivity(Activity activity) {
        return new Login(activity);
    }

    public void logout(final Callback<Void> callback) {
        synchronized (this) {
            if (prefs != null) {
                prefs.edit().clear().commit();
            }
        }
        MAIN.post(() -> callback.onSuccess(null));
    }

    private synchronized Result logIn(boolean fresh) throws SolvoriaException {
        if (prefs == null) {
            throw new SolvoriaException("Solvoria.create(Context) has not been called");
        }
        if (fresh) {
            prefs.edit().clear().commit();
        }
        OAuthToken token = getOAuthToken();
        if (!fresh && token != null && !token.isExpired()) {
            return new Result();
        }
        String account;
        synchronized (Solvoria.class) {
            account = sDeviceAccount;
        }
        if (account == null) {
            throw new SolvoriaException("login was not completed: no DEKA account on this device");
        }
        prefs.edit()
                .putString(KEY_USER_ID, account)
                .putString(KEY_ACCESS_TOKEN, UUID.randomUUID().toString())
                .putString(KEY_REFRESH_TOKEN, UUID.randomUUID().toString())
                .putLong(KEY_EXPIRE, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)
                .commit();
        return new Result();
    }

    /** A login over an activity. */
    public final class Login {
        private final Activity activity;
        private boolean logoutFirst;

        private Login(Activity activity) {
            this.activity = activity;
        }

        public Login withLogout() {
            logoutFirst = true;
            return this;
        }

        public void login(final Callback<Result> callback) {
            if (activity == null) {
                MAIN.post(() -> callback.onFailure(new SolvoriaException("login needs an activity")));
                return;
            }
            try {
                final Result result = logIn(logoutFirst);
                MAIN.post(() -> callback.onSuccess(result));
            } catch (final SolvoriaException e) {
                MAIN.post(() -> callback.onFailure(e));
            }
        }
    }
}
