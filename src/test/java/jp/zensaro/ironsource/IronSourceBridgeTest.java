/*
 * Robolectric tests of the ironSource bridge. ShadowNativeCall replaces NativeCall's static native
 * methods, and each one adds a line to SdkRig.natives; onOfferwallAdCredited also returns a value
 * the test can check. The first test checks how Utils turns the game's strings and maps into SDK
 * types: ad units, banner layouts on the rig's activity, and user segments. The second test calls
 * EventListener's SDK callbacks directly and compares the native calls they lead to, in order.
 */
package jp.zensaro.ironsource;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.model.Placement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.miami.SdkRig;

/** The ironSource helpers the game calls, and the SDK's callbacks reaching the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IronSourceBridgeTest.ShadowNativeCall.class)
public class IronSourceBridgeTest {

    @Implements(NativeCall.class)
    public static class ShadowNativeCall {
        @Implementation
        protected static void onRewardedVideoAdRewarded(String placementName, String rewardName, int rewardAmount) {
            natives.add("rewarded " + placementName + " " + rewardName + " " + rewardAmount);
        }

        @Implementation
        protected static void onInterstitialAdLoadFailedDemandOnly(String instanceId, int errorCode, String errorMessage) {
            natives.add("interstitialLoadFailed " + instanceId + " " + errorCode + " " + errorMessage);
        }

        @Implementation
        protected static void onRewardedVideoAdLoadFailed(String errorMsg) {
            natives.add("rewardedLoadFailed " + errorMsg);
        }

        @Implementation
        protected static boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            natives.add("credited " + credits + " " + totalCredits);
            // Returns true only for positive credits, so the test sees the listener hand the
            // native answer back to the SDK: 5 gives true and 0 gives false.
            return credits > 0;
        }

        @Implementation
        protected static void onLog(int tag, String message, int logLevel) {
            natives.add("log " + tag + " " + message + " " + logLevel);
        }

        @Implementation
        protected static void onImpressionSuccess(String impressionData) {
            natives.add("impression " + impressionData);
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

    @Test
    public void utilsTurnTheGamesValuesIntoSdkTypes() {
        assertEquals(IronSource.AD_UNIT.REWARDED_VIDEO, Utils.toAdUnit("rewardedvideo"));
        assertEquals(IronSource.AD_UNIT.OFFERWALL, Utils.toAdUnit("offerwall"));
        assertEquals(IronSource.AD_UNIT.BANNER, Utils.toAdUnit("Interstitial"));

        // For RECTANGLE the layout uses the ISBannerSize.RECTANGLE constant itself, and the 1 × 1
        // arguments do not show up; the layout belongs to the rig's activity.
        IronSourceBannerLayout rectangle = Utils.createBannerLayout("RECTANGLE", 1, 1);
        assertSame(ISBannerSize.RECTANGLE, rectangle.getSize());
        assertSame(rig.activity, rectangle.getActivity());
        // CUSTOM builds a size from the given 320 × 60, and the test reads the height back.
        IronSourceBannerLayout custom = Utils.createBannerLayout("CUSTOM", 320, 60);
        assertEquals("CUSTOM", custom.getSize().getDescription());
        assertEquals(60, custom.getSize().getHeight());

        // A mutable HashMap is needed because toSegment removes the keys it knows; on a Map.of
        // map, the removal would throw UnsupportedOperationException.
        HashMap<String, String> data = new HashMap<>(Map.of("age", "27", "gender", "female", "level", "12",
                "userCreationDate", "1700000000000", "iapt", "12.5", "isPaying", "1", "segmentName", "whales",
                "club", "gold"));
        IronSourceSegment segment = Utils.toSegment(data);
        assertEquals(27, segment.getAge());
        assertEquals("female", segment.getGender());
        assertEquals(12, segment.getLevel());
        // userCreationDate is parsed as a long of milliseconds; 1700000000000 does not fit in an
        // int.
        assertEquals(1700000000000L, segment.getUserCreationDate());
        assertEquals(12.5, segment.getIAPTotal(), 0.0);
        // "1" gives a paying user; the last line shows that "2" does not.
        assertTrue(segment.getIsPaying());
        assertEquals("whales", segment.getSegmentName());
        // known keys are taken out of the game's map; the rest become custom parameters
        assertEquals(Map.of("club", "gold"), data);
        // The key left over comes back as a custom parameter pair.
        assertEquals(List.of(Pair.create("club", "gold")), segment.getCustoms());
        assertFalse(Utils.toSegment(new HashMap<>(Map.of("isPaying", "2"))).getIsPaying());
    }

    @Test
    public void sdkCallbacksReachTheGame() {
        EventListener listener = EventListener.getInstance();
        // A Placement of name "daily", reward "coin" and amount 50 reaches the game as "rewarded
        // daily coin 50".
        listener.onRewardedVideoAdRewarded(new Placement("daily", "coin", 50));
        listener.onInterstitialAdLoadFailed("inst-3", new IronSourceError(509, "No ads to show"));
        // This failure reaches the game as a single string, "errorCode:1058, errorMessage:no
        // fill", not as a separate code and message.
        listener.onRewardedVideoAdLoadFailed(new IronSourceError(1058, "no fill"));
        assertTrue(listener.onOfferwallAdCredited(5, 105, true));
        // Zero credits still reach the game ("credited 0 105"); the false comes from the shadow's
        // answer.
        assertFalse(listener.onOfferwallAdCredited(0, 105, true));
        // The NETWORK tag reaches the game as the int 4.
        listener.onLog(IronSourceLogger.IronSourceTag.NETWORK, "init done", 1);
        // Impression data reaches the game as its JSON text, {"revenue":0.01}.
        listener.onImpressionSuccess(new ImpressionData(new JSONObject(Map.of("revenue", 0.01))));

        assertEquals(List.of("rewarded daily coin 50", "interstitialLoadFailed inst-3 509 No ads to show",
                "rewardedLoadFailed errorCode:1058, errorMessage:no fill", "credited 5 105", "credited 0 105",
                "log 4 init done 1", "impression {\"revenue\":0.01}"), natives);
    }
}
