/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.share.model.ShareLinkContent): a link to
 * share, with a quote.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent(Uri contentUrl) {
        super(contentUrl);
    }

    public static final class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        // The stand-in's screens show no quote.
        public Builder setQuote(String quote) {
            // Drops the quote; the real builder keeps it for getQuote.
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl);
        }
    }
}
