/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.AccessToken): the logged-in user's token
 * and the permissions granted to it. The current token lives as long as the process.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String userId;
    private final Set<String> permissions;

    /** The token string itself is only Facebook's business: nothing here reads it. */
    public AccessToken(String token, String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Only a static field is set here; the SDK also caches the token on the device and broadcasts
     * the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
