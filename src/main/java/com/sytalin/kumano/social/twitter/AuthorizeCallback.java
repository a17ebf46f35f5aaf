/*
 * Native hooks reporting Twitter authorization outcomes: success with account details,
 * cancellation, or failure.
 */
package com.sytalin.kumano.social.twitter;

public abstract class AuthorizeCallback {
    public static native void authorizeSuccess(String accountId, long userId, String screenName);
    public static native void authorizeCancelled();
    public static native void authorizeFailed();
}
