/*
 * Stand-in for Google Mobile Ads SDK <= 19 (com.google.android.gms.ads.doubleclick.PublisherAdRequest):
 * an Ad Manager ad request (no targeting is used by the app).
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
