/*
 * Stand-in for the DEKA login SDK (com.solvoria.android.sdk.common.OAuthToken): the OAuth tokens of
 * the logged-in user and when the access token expires (epoch milliseconds).
 */
package com.solvoria.android.sdk.common;

public class OAuthToken {
    private final String accessToken;
    private final String refreshToken;
    private final long expire;

    public OAuthToken(String accessToken, String refreshToken, long expire) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expire = expire;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpire() {
        return expire;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expire;
    }
}
