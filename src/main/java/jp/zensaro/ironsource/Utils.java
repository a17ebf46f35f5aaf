/*
 * Static helpers that turn plain values passed from C++ into ironSource SDK types: an ad-unit enum
 * from a lowercase name, a banner layout from a size name or explicit dimensions, and an
 * IronSourceSegment from a string map. No state is kept between calls.
 */
package jp.zensaro.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.IronSourceSegment;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * C++とJavaの橋渡しに使うUtility
 */
public class Utils {

    /**
     * Matching is exact and case-sensitive. Any other name, including "Banner" or an empty string,
     * falls back to BANNER, and a null name throws NullPointerException from the string switch.
     */
    public static IronSource.AD_UNIT toAdUnit(String adUnitName) {
        switch (adUnitName) {
            case "rewardedvideo": return IronSource.AD_UNIT.REWARDED_VIDEO;
            case "interstitial": return IronSource.AD_UNIT.INTERSTITIAL;
            case "banner": return IronSource.AD_UNIT.BANNER;
            case "offerwall": return IronSource.AD_UNIT.OFFERWALL;
            default: return IronSource.AD_UNIT.BANNER;
        }
    }


    /**
     * Uses the Cocos2d-x activity as the banner's context. width and height are read only on the
     * CUSTOM or default path, so "LARGE" ignores them, while an unrecognized name such as "large"
     * builds a custom banner of width by height.
     */
    public static IronSourceBannerLayout createBannerLayout(String sizeString, int width, int height){

        Activity context = Cocos2dxHelper.getActivity();
        IronSourceBannerLayout result = null;

        switch(sizeString) {
            case "BANNER":
                result = IronSource.createBanner(context, ISBannerSize.BANNER);
                break;
            case "LARGE":
                result = IronSource.createBanner(context, ISBannerSize.LARGE);
                break;
            case "RECTANGLE":
                result = IronSource.createBanner(context, ISBannerSize.RECTANGLE);
                break;
            case "SMART":
                result = IronSource.createBanner(context, ISBannerSize.SMART);
                break;
            case "CUSTOM":
            default:
                result = IronSource.createBanner(context, new ISBannerSize(width, height));
                break;
        }

        return result;
    }

    public static IronSourceSegment toSegment(HashMap<String, String> segmentData)    {
        IronSourceSegment segment = new IronSourceSegment();

        // Each known key is applied through its typed setter and then removed from the caller's
        // map, so the map is modified and the final loop sees only unknown keys. A non-numeric
        // age, level, userCreationDate, iapt or isPaying throws NumberFormatException.
        if(segmentData.containsKey("age")) {
            segment.setAge(Integer.parseInt(segmentData.get("age")));
            segmentData.remove("age");
        }

        if(segmentData.containsKey("gender")) {
            segment.setGender(segmentData.get("gender"));
            segmentData.remove("gender");
        }

        if(segmentData.containsKey("level")) {
            segment.setLevel(Integer.parseInt(segmentData.get("level")));
            segmentData.remove("level");
        }

        if(segmentData.containsKey("userCreationDate")) {
            segment.setUserCreationDate(Long.parseLong(segmentData.get("userCreationDate")));
            segmentData.remove("userCreationDate");
        }

        if(segmentData.containsKey("iapt")) {
            segment.setIAPTotal(Double.parseDouble(segmentData.get("iapt")));
            segmentData.remove("iapt");
        }

        if(segmentData.containsKey("isPaying")) {
            // Only the value 1 means paying: "1" gives true, while "0" or "2" give false.
            segment.setIsPaying(Integer.parseInt(segmentData.get("isPaying")) == 1);
            segmentData.remove("isPaying");
        }

        if(segmentData.containsKey("segmentName")) {
            segment.setSegmentName(segmentData.get("segmentName"));
            segmentData.remove("segmentName");
        }

        // Remaining entries are passed as custom segment parameters
        for(Map.Entry<String,String> e : segmentData.entrySet()) {
            // Example: {age=25, tier=gold} sets age 25, then this loop adds tier=gold as a custom
            // parameter, and the caller's map is left holding only tier.
            segment.setCustom(e.getKey(), e.getValue());
        }

        return segment;
    }

}
