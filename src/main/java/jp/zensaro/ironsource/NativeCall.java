/*
 * Declares the C++ entry points that EventListener invokes, with one static native method for each
 * forwarded SDK event, grouped as rewarded video, offerwall, interstitial, banner and
 * miscellaneous events. Every parameter is a boolean, int or String, which JNI passes as jboolean,
 * jint or jstring, so the C++ definitions must use those types in the same order.
 */
package jp.zensaro.ironsource;

/**
 * Each method is implemented in C++ through JNI. The native symbol names are derived from the
 * package, class and method names, with the underscore in zensaro escaped as _1. Renaming any
 * of them, or changing a parameter type or static-ness, makes the first call fail with
 * UnsatisfiedLinkError.
 */
public class NativeCall {
    /**
     * These are mediated rewarded-video events with no instance id; the Placement-based ones
     * receive placement name, reward name and amount in that order.
     */
    public static native void onRewardedVideoAdOpened();
    public static native void onRewardedVideoAdClosed();
    public static native void onRewardedVideoAvailabilityChanged(boolean available);
    public static native void onRewardedVideoAdStarted();
    public static native void onRewardedVideoAdEnded();
    public static native void onRewardedVideoAdRewarded(String placementName, String rewardName, int rewardAmount);
    public static native void onRewardedVideoAdShowFailed(int errorCode, String errorMessage);
    public static native void onRewardedVideoAdClicked(String placementName, String rewardName, int rewardAmount);
    /**
     * DemandOnly variants take the instanceId first, followed by the error code and message when
     * the event is a failure.
     */
    public static native void onRewardedVideoAdLoadSuccessDemandOnly(String instanceId);
    public static native void onRewardedVideoAdLoadFailedDemandOnly(String instanceId, int errorCode, String errorMessage);
    public static native void onRewardedVideoAdOpenedDemandOnly(String instanceId);
    public static native void onRewardedVideoAdRewardedDemandOnly(String instanceId);
    public static native void onRewardedVideoAdShowFailedDemandOnly(String instanceId, int errorCode, String errorMessage);
    public static native void onRewardedVideoAdClickedDemandOnly(String instanceId);
    public static native void onRewardedVideoAdClosedDemandOnly(String instanceId);
    /**
     * Receives the whole IronSourceError text rather than a code and message pair, unlike the
     * other failure methods.
     */
    public static native void onRewardedVideoAdLoadFailed(String errorMsg);
    public static native void onRewardedVideoAdReady();

    public static native void onOfferwallAvailable(boolean isAvailable);
    public static native void onOfferwallOpened();
    public static native void onOfferwallShowFailed(int errorCode, String errorMessage);
    /**
     * This is the only method here with a return value, and EventListener.onOfferwallAdCredited
     * hands its boolean unchanged to the SDK.
     */
    public static native boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
    public static native void onGetOfferwallCreditsFailed(int errorCode, String errorMessage);
    public static native void onOfferwallClosed();

    public static native void onInterstitialAdClicked();
    public static native void onInterstitialAdReady();
    public static native void onInterstitialAdLoadFailed(int errorCode, String errorMessage);
    public static native void onInterstitialAdOpened();
    public static native void onInterstitialAdClosed();
    public static native void onInterstitialAdShowSucceeded();
    public static native void onInterstitialAdShowFailed(int errorCode, String errorMessage);
    public static native void onInterstitialAdReadyDemandOnly(String instanceId);
    public static native void onInterstitialAdLoadFailedDemandOnly(String instanceId, int errorCode, String errorMessage);
    public static native void onInterstitialAdOpenedDemandOnly(String instanceId);
    public static native void onInterstitialAdClosedDemandOnly(String instanceId);
    public static native void onInterstitialAdShowFailedDemandOnly(String instanceId, int errorCode, String errorMessage);
    public static native void onInterstitialAdClickedDemandOnly(String instanceId);

    public static native void onBannerAdLoaded();
    public static native void onBannerAdLoadFailed(int errorCode, String errorMessage);
    public static native void onBannerAdClicked();
    public static native void onBannerAdScreenPresented();
    public static native void onBannerAdScreenDismissed();
    public static native void onBannerAdLeftApplication();

    public static native void onSegmentReceived(String segmentName);
    /**
     * tag is the ordinal of IronSourceLogger.IronSourceTag, and logLevel is the level int passed
     * through unchanged from the SDK.
     */
    public static native void onLog(int tag, String message, int logLevel);
    /**
     * impressionData is the string form of ImpressionData.getAllData(), sent once per impression.
     */
    public static native void onImpressionSuccess(String impressionData);
}
