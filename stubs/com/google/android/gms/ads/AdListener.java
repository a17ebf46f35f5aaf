/*
 * Stand-in for Google Mobile Ads SDK <= 19 (com.google.android.gms.ads.AdListener): the ad views
 * report loading and closing through it, on the main thread. All methods do nothing unless
 * overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdOpened() {}
    public void onAdLoaded() {}
}
