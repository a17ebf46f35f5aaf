/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.IronSource): the ad
 * units and banner creation the app uses. There is no ad network here; a banner layout is made but
 * nothing loads into it.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO("rewardedVideo"),
        INTERSTITIAL("interstitial"),
        OFFERWALL("offerwall"),
        BANNER("banner");

        private final String value;

        AD_UNIT(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }
}
