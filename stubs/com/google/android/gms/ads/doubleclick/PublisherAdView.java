/*
 * Stand-in for Google Mobile Ads SDK <= 19 (com.google.android.gms.ads.doubleclick.PublisherAdView):
 * an Ad Manager banner view. loadAd asks AdInventory; a served ad shows as a plain "Test Ad" panel of
 * the ad size, a refusal reports its error code. Both reach the AdListener on the main thread.
 * A destroyed view drops its ad and loads nothing more.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout {
    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdSize getAdSize() {
        // Always the first size set; the real view reports the size of the ad it has loaded, which
        // can be any of the sizes set.
        return adSizes == null || adSizes.length == 0 ? null : adSizes[0];
    }

    public void setAdSizes(AdSize... sizes) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        }
        adSizes = sizes;
    }

    public void setAdUnitId(String id) {
        if (adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on PublisherAdView.");
        }
        adUnitId = id;
    }

    public void loadAd(PublisherAdRequest request) {
        if (getAdSize() == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        AdInventory.request(adUnitId, errorCode -> {
            if (destroyed) {
                return;
            }
            if (errorCode == 0) {
                showTestAd();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    private void showTestAd() {
        removeAllViews();
        TextView creative = new TextView(getContext());
        creative.setText("Test Ad");
        creative.setGravity(Gravity.CENTER);
        creative.setTextColor(Color.BLACK);
        creative.setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        AdSize size = getAdSize();
        addView(creative, new LayoutParams(size.getWidthInPixels(getContext()),
                size.getHeightInPixels(getContext()), Gravity.CENTER));
    }

    // The stand-in serves no refreshing ads, so there is nothing to hold while paused.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
