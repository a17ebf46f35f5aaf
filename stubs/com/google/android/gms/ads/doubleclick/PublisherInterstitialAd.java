/*
 * Stand-in for Google Mobile Ads SDK <= 19
 * (com.google.android.gms.ads.doubleclick.PublisherInterstitialAd): an Ad Manager full-screen ad.
 * loadAd asks AdInventory (see there: "no fill" unless a test fills the ad unit); show opens a loaded
 * ad in AdActivity and reports onAdOpened, then onAdClosed when the user closes it. Showing an ad
 * that is not loaded does nothing, as in the real SDK.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
    private final Context context;
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdUnitId(String id) {
        if (adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        adUnitId = id;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        AdInventory.request(adUnitId, errorCode -> {
            loaded = errorCode == 0;
            if (adListener == null) {
                return;
            }
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w("Ads", "The interstitial has not loaded.");
            return;
        }
        // an ad is shown once; another needs a new load
        loaded = false;
        AdInventory.showFullScreen(context, () -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
