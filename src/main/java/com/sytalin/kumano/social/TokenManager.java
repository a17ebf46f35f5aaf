/*
 * Stores and retrieves Scribe OAuth tokens in a private SharedPreferences file named by the
 * Settings passed to the constructor. Each token is kept as two string entries, the token and its
 * secret, and getPrefsKey builds their keys from the key base, the service, the token type and
 * which half is stored. saveToken writes both halves, loadToken reads both and rejects the pair if
 * either is empty, and clearToken removes both, so the three methods always work on the same pair
 * of keys.
 */
package com.sytalin.kumano.social;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class TokenManager {
    // Names the preferences file and the prefix of every key; two managers see the same tokens
    // only when both values match.
    public static class Settings {
        public final String prefsName;
        public final String prefsKeyBase;

        public Settings(String prefsName, String prefsKeyBase) {
            this.prefsName = prefsName;
            this.prefsKeyBase = prefsKeyBase;
        }
    }

    private static final String LOG_TAG = "TokenManager";
    // Default returned by getString for a missing key, which loadToken then treats the same as a
    // stored empty value.
    private static final String EMPTY_STRING = "";

    private final Settings settings;
    private final Context context;

    public TokenManager(Settings settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(settings.prefsName, Context.MODE_PRIVATE);
    }

    public enum TokenStringType {
        TOKEN, TOKEN_SECRET
    }

    // For example, with prefsKeyBase "token", TWITTER, REQUEST_TOKEN and TOKEN, the key is
    // "token.TWITTER.REQUEST_TOKEN.TOKEN", and the secret sits beside it under the same key ending
    // in TOKEN_SECRET.
    private String getPrefsKey(ServiceType serviceType, TokenType tokenType, TokenStringType tokenStringType) {
        return String.format("%s.%s.%s.%s",
                settings.prefsKeyBase,
                serviceType.name(),
                tokenType.name(),
                tokenStringType.name());
    }

    public Token loadToken(ServiceType serviceType, TokenType tokenType) throws TokenNotAvailableException {
        KumanoLog.i(LOG_TAG, "load");
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String token = sharedPreferences.getString(getPrefsKey(serviceType, tokenType, TokenStringType.TOKEN), EMPTY_STRING);
        String tokenSecret = sharedPreferences.getString(getPrefsKey(serviceType, tokenType, TokenStringType.TOKEN_SECRET), EMPTY_STRING);
        // Both halves are required, so a missing or empty token or secret throws instead of
        // returning a partial Token.
        if (token.isEmpty() || tokenSecret.isEmpty()) {
            throw new TokenNotAvailableException();
        }
        return new Token(token, tokenSecret);
    }

    public void saveToken(ServiceType serviceType, TokenType tokenType, Token token) {
        KumanoLog.i(LOG_TAG, "save");
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(getPrefsKey(serviceType, tokenType, TokenStringType.TOKEN), token.getToken());
        editor.putString(getPrefsKey(serviceType, tokenType, TokenStringType.TOKEN_SECRET), token.getSecret());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the two entries are changed together without blocking the caller.
        editor.apply();
    }

    public void clearToken(ServiceType serviceType, TokenType tokenType) {
        KumanoLog.i(LOG_TAG, "clear");
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Removing keys that were never saved leaves the file as it was, so clearing an absent
        // token is harmless.
        editor.remove(getPrefsKey(serviceType, tokenType, TokenStringType.TOKEN));
        editor.remove(getPrefsKey(serviceType, tokenType, TokenStringType.TOKEN_SECRET));
        editor.apply();
    }
}
