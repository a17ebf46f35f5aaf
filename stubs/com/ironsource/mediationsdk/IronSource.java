/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.IronSource): the ad
 * units and banner creation the app uses. There is no ad network here; a banner layout is made but
 * nothing loads into it.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        OFFERWALL,
        BANNER
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }
}
