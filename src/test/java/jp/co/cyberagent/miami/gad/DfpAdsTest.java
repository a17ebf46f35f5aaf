/*
 * Drives the Ad Manager banner and interstitial wrappers the way the game does and checks what
 * reaches the game's native callbacks, which the shadows record into natives. The banner test
 * loads one filled and one unfilled unit, shows the filled one at a position, hides it, and checks
 * that its ad view is emptied when the activity ends. The interstitial test follows the started
 * AdActivity intent through that activity's own lifecycle to trigger the close callback, then
 * checks that a second show starts nothing.
 */
package jp.co.cyberagent.miami.gad;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

/** Ad Manager banner and interstitial as the game drives them; the stand-in fills only Google's demo ad units. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DfpAdsTest.ShadowBanner.class, DfpAdsTest.ShadowInterstitial.class}, qualifiers = "xhdpi")
public class DfpAdsTest {

    @Implements(DFPBanner.class)
    public static class ShadowBanner {
        @Implementation
        protected void onLoadAd(long pointer, boolean isSuccess) {
            natives.add("banner " + pointer + " " + isSuccess);
        }
    }

    @Implements(DFPInterstitial.class)
    public static class ShadowInterstitial {
        @Implementation
        protected void onLoadAd(long pointer, boolean isSuccess) {
            natives.add("interstitial " + pointer + " " + isSuccess);
        }

        @Implementation
        protected void onClose(long pointer) {
            natives.add("close " + pointer);
        }
    }

    private SdkRig rig;

    @Before
    public void start() {
        rig = new SdkRig();
    }

    @After
    public void finish() {
        rig.close();
    }

    // Scans only the decor view's direct children for a RelativeLayout whose first child is a
    // PublisherAdView. It returns null when none is attached, which is how hide is verified.
    private PublisherAdView shownAd() {
        ViewGroup decor = (ViewGroup) rig.activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof RelativeLayout && ((RelativeLayout) child).getChildAt(0) instanceof PublisherAdView) {
                return (PublisherAdView) ((RelativeLayout) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void bannerLoadsShowsAtItsPlaceHidesAndEndsWithTheActivity() {
        DFPBanner banner = new DFPBanner(7);
        // Before a size is chosen and an ad is loaded, the width is zero.
        assertEquals(0f, banner.getWidth(), 0f);
        banner.setAdSizeForMediumRectangle();
        AdInventory.fill("/1234/game/banner-filled");
        banner.setAdUnitId("/1234/game/banner-filled");
        banner.startLoading();
        DFPBanner unfilled = new DFPBanner(8);
        unfilled.setAdSizeForMediumRectangle();
        unfilled.setAdUnitId("/1234/game/banner");
        unfilled.startLoading();
        // Only the unit registered with AdInventory.fill is filled, so pointer 8 reports false;
        // the assertion also fixes the order 7 then 8.
        GameThread.await(() -> natives.size() == 2);
        assertEquals(List.of("banner 7 true", "banner 8 false"), natives);
        // A medium rectangle is 300 by 250 dp; at the xhdpi density of 2 this becomes 600 by 500
        // pixels.
        assertEquals(600f, banner.getWidth(), 0f);
        assertEquals(500f, banner.getHeight(), 0f);

        banner.setPosition(10, 20);
        banner.show();
        PublisherAdView ad = shownAd();
        assertNotNull(ad);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(10, params.leftMargin);
        // The top margin adds the status bar height to the requested y, so y = 20 becomes 20 plus
        // that height, while x = 10 is used unchanged.
        assertEquals(20 + MiamiHelper.getStatusBarHeight(), params.topMargin);
        banner.hide();
        assertNull(shownAd());

        // the banner follows the activity's lifecycle: its ad goes when the activity ends
        assertEquals(1, ad.getChildCount());
        rig.close();
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void interstitialLoadsShowsAndReportsItsClose() {
        DFPInterstitial interstitial = new DFPInterstitial(9);
        AdInventory.fill("/1234/game/interstitial");
        interstitial.setAdUnitId("/1234/game/interstitial");
        interstitial.startLoading();
        GameThread.await(() -> natives.size() == 1);
        interstitial.show();

        // Instead of adding a view, show starts AdActivity, so the test takes the recorded intent
        // and runs that activity itself. Finishing and destroying it is what produces the close
        // callback.
        Intent shown = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ad.get().finish();
        ad.pause().stop().destroy();
        assertEquals(List.of("interstitial 9 true", "close 9"), natives);
        // an interstitial is shown once
        interstitial.show();
        // getNextStartedActivity already consumed the first intent, so null here means the second
        // show started no activity.
        assertNull(shadowOf(rig.activity).getNextStartedActivity());
    }
}
