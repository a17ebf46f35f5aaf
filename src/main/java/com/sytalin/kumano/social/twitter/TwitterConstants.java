/*
 * Supplies Twitter OAuth values: credentials and an auth URL from native code, plus an intent
 * query key and its two action values.
 */
package com.sytalin.kumano.social.twitter;

public abstract class TwitterConstants {

    /**
     * Native bodies need their library loaded before the first call, or the call throws
     * UnsatisfiedLinkError.
     */
    public static native String consumerKey();

    public static native String consumerSecret();

    public static native String intentAuthActivityUrl();

    public static final String INTENT_QUERY_PARAM_ACTION_KEY = "action";
    public static final String INTENT_QUERY_PARAM_ACTION_VALUE_AUTHORIZE = "twitter_authorize";
    public static final String INTENT_QUERY_PARAM_ACTION_VALUE_CALLBACK = "twitter_oauth_callback";
}
