/*
 * Receives ironSource SDK callbacks for rewarded video, demand-only rewarded video and
 * interstitial, offerwall, interstitial, banner, segment, log and impression events, and forwards
 * each one to the matching static native method in NativeCall. Most callbacks write a debug log
 * line first. A single eagerly created instance implements every listener interface, so the same
 * object from getInstance can be registered with the SDK for each kind of event. SDK objects such
 * as Placement, IronSourceError and ImpressionData are flattened into strings, ints and booleans
 * before crossing into C++, because the native methods accept only those types. The class holds no
 * mutable state, and each callback is independent of the others.
 */
package jp.zensaro.ironsource;

import android.util.Log;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;
import com.ironsource.mediationsdk.sdk.SegmentListener;

/**
 * IronSourceのコールバックを受け取り、C++のコード側の処理をCallする
 */
public class EventListener implements RewardedVideoListener, ISDemandOnlyRewardedVideoListener, OfferwallListener, InterstitialListener, ISDemandOnlyInterstitialListener,
    BannerListener, SegmentListener, LogListener, ImpressionDataListener, RewardedVideoManualListener {


    /**
     * Created during class initialization, so getInstance never returns null and every
     * registration shares this one object; the private constructor below keeps it the only
     * instance.
     */
    private static final EventListener sInstance = new EventListener();
    private EventListener(){}
    public static EventListener getInstance() {return sInstance;}

    /**
     * Logcat tag shared by every debug line in this class.
     */
    private static final String TAG = "EventListener";


    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");
        NativeCall.onRewardedVideoAdOpened();
    }

    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        NativeCall.onRewardedVideoAdClosed();
    }

    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.d(TAG, "onRewardedVideoAvailabilityChanged " + available);
        NativeCall.onRewardedVideoAvailabilityChanged(available);
    }

    public void onRewardedVideoAdStarted() {
        Log.d(TAG, "onRewardedVideoAdStarted");
        NativeCall.onRewardedVideoAdStarted();
    }

    public void onRewardedVideoAdEnded() {
        Log.d(TAG, "onRewardedVideoAdEnded");
        NativeCall.onRewardedVideoAdEnded();
    }

    /**
     * The Placement is split into placement name, reward name and reward amount because the native
     * method takes those three values rather than the object, and a null placement would throw
     * here before reaching C++.
     */
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
        NativeCall.onRewardedVideoAdRewarded(placement.getPlacementName(), placement.getRewardName(), placement.getRewardAmount());
    }

    /**
     * The error is split into its numeric code and message text, the pair used by every error
     * forward in this class except onRewardedVideoAdLoadFailed(IronSourceError).
     */
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        Log.d(TAG, "onRewardedVideoAdShowFailed " + error);
        NativeCall.onRewardedVideoAdShowFailed(error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * Forwards the same three Placement fields as onRewardedVideoAdRewarded, but writes no log
     * line.
     */
    public void onRewardedVideoAdClicked(Placement placement)        {
        NativeCall.onRewardedVideoAdClicked(placement.getPlacementName(), placement.getRewardName(), placement.getRewardAmount());
    }

    /**
     * Overloads that take an instanceId serve ISDemandOnlyRewardedVideoListener. They go to the
     * DemandOnly-suffixed native methods, so C++ can tell them apart from the mediated
     * rewarded-video callbacks above, which share names but take no id.
     */
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        Log.d(TAG, "onRewardedVideoAdLoadSuccess " + instanceId);
        NativeCall.onRewardedVideoAdLoadSuccessDemandOnly(instanceId);
    }

    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
        Log.d(TAG, "onRewardedVideoAdLoadFailed " + instanceId + " Error: " + error);
        NativeCall.onRewardedVideoAdLoadFailedDemandOnly(instanceId, error.getErrorCode(), error.getErrorMessage());
    }

    public void onRewardedVideoAdOpened(String instanceId) {
        Log.d(TAG, "onRewardedVideoAdOpened " + instanceId);
        NativeCall.onRewardedVideoAdOpenedDemandOnly(instanceId);
    }

    public void onRewardedVideoAdRewarded(String instanceId) {
        Log.d(TAG, "onRewardedVideoAdRewarded " + instanceId);
        NativeCall.onRewardedVideoAdRewardedDemandOnly(instanceId);
    }

    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
        Log.d(TAG, "onRewardedVideoAdShowFailed " + instanceId + " Error: " + error);
        NativeCall.onRewardedVideoAdShowFailedDemandOnly(instanceId, error.getErrorCode(), error.getErrorMessage());
    }

    public void onRewardedVideoAdClicked(String instanceId) {
        Log.d(TAG, "onRewardedVideoAdClicked " + instanceId);
        NativeCall.onRewardedVideoAdClickedDemandOnly(instanceId);
    }

    public void onRewardedVideoAdClosed(String instanceId) {
        Log.d(TAG, "onRewardedVideoAdClosed " + instanceId);
        NativeCall.onRewardedVideoAdClosedDemandOnly(instanceId);
    }

    public void onOfferwallAvailable(boolean isAvailable) {
        Log.d(TAG, "onOfferwallAvailable");
        NativeCall.onOfferwallAvailable(isAvailable);
    }

    public void onOfferwallOpened() {
        Log.d(TAG, "onOfferwallOpened");
        NativeCall.onOfferwallOpened();
    }

    public void onOfferwallShowFailed(IronSourceError error) {
        Log.d(TAG, "onOfferwallShowFailed " + error);
        NativeCall.onOfferwallShowFailed(error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * This is the only callback whose result goes back to the SDK: the boolean comes straight from
     * the native handler, so the value C++ returns is what the SDK receives.
     */
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        Log.d(TAG, "onOfferwallAdCredited credits:" + credits + " totalCredits:" + totalCredits + " totalCreditsFlag:" + totalCreditsFlag);
        return NativeCall.onOfferwallAdCredited(credits, totalCredits, totalCreditsFlag);
    }

    public void onGetOfferwallCreditsFailed(IronSourceError error) {
        Log.d(TAG, "onGetOfferwallCreditsFailed " + error);
        NativeCall.onGetOfferwallCreditsFailed(error.getErrorCode(), error.getErrorMessage());
    }

    public void onOfferwallClosed() {
        Log.d(TAG, "onOfferwallClosed");
        NativeCall.onOfferwallClosed();
    }

    public void onInterstitialAdClicked() {
        Log.d(TAG, "onInterstitialAdClicked");
        NativeCall.onInterstitialAdClicked();
    }

    public void onInterstitialAdReady() {
        Log.d(TAG, "onInterstitialAdReady");
        NativeCall.onInterstitialAdReady();
    }

    public void onInterstitialAdLoadFailed(IronSourceError error) {
        Log.d(TAG, "onInterstitialAdLoadFailed " + error);
        NativeCall.onInterstitialAdLoadFailed(error.getErrorCode(), error.getErrorMessage());
    }

    public void onInterstitialAdOpened() {
        Log.d(TAG, "onInterstitialAdOpened");
        NativeCall.onInterstitialAdOpened();
    }

    public void onInterstitialAdClosed() {
        Log.d(TAG, "onInterstitialAdClosed");
        NativeCall.onInterstitialAdClosed();
    }

    public void onInterstitialAdShowSucceeded() {
        Log.d(TAG, "onInterstitialAdShowSucceeded");
        NativeCall.onInterstitialAdShowSucceeded();
    }

    public void onInterstitialAdShowFailed(IronSourceError error) {
        Log.d(TAG, "onInterstitialAdShowFailed " + error);
        NativeCall.onInterstitialAdShowFailed(error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * Demand-only interstitial overloads are distinguished from the mediated ones by the
     * instanceId parameter and are routed to the DemandOnly native methods.
     */
    public void onInterstitialAdReady(String instanceId) {
        Log.d(TAG, "onInterstitialAdReady " + instanceId);
        NativeCall.onInterstitialAdReadyDemandOnly(instanceId);
    }

    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
        Log.d(TAG, "onInterstitialAdLoadFailed " + instanceId + " Error: " + error);
        NativeCall.onInterstitialAdLoadFailedDemandOnly(instanceId, error.getErrorCode(), error.getErrorMessage());
    }

    public void onInterstitialAdOpened(String instanceId) {
        Log.d(TAG, "onInterstitialAdOpened " + instanceId);
        NativeCall.onInterstitialAdOpenedDemandOnly(instanceId);
    }

    public void onInterstitialAdClosed(String instanceId) {
        Log.d(TAG, "onInterstitialAdClosed " + instanceId);
        NativeCall.onInterstitialAdClosedDemandOnly(instanceId);
    }

    public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
        Log.d(TAG, "onInterstitialAdShowFailed " + instanceId + " Error: " + error);
        NativeCall.onInterstitialAdShowFailedDemandOnly(instanceId, error.getErrorCode(), error.getErrorMessage());
    }

    public void onInterstitialAdClicked(String instanceId) {
        Log.d(TAG, "onInterstitialAdClicked " + instanceId);
        NativeCall.onInterstitialAdClickedDemandOnly(instanceId);
    }

    /**
     * Banner callbacks carry no ad identifier, so C++ receives only the event and, on failure, the
     * error code and message.
     */
    public void onBannerAdLoaded() {
        Log.d(TAG, "onBannerAdLoaded");
        NativeCall.onBannerAdLoaded();
    }

    public void onBannerAdLoadFailed(IronSourceError error) {
        Log.d(TAG, "onBannerAdLoadFailed " + error);
        NativeCall.onBannerAdLoadFailed(error.getErrorCode(), error.getErrorMessage());
    }

    public void onBannerAdClicked() {
        Log.d(TAG, "onBannerAdClicked");
        NativeCall.onBannerAdClicked();
    }

    public void onBannerAdScreenPresented() {
        Log.d(TAG, "onBannerAdScreenPresented");
        NativeCall.onBannerAdScreenPresented();
    }

    public void onBannerAdScreenDismissed() {
        Log.d(TAG, "onBannerAdScreenDismissed");
        NativeCall.onBannerAdScreenDismissed();
    }

    public void onBannerAdLeftApplication() {
        Log.d(TAG, "onBannerAdLeftApplication");
        NativeCall.onBannerAdLeftApplication();
    }

    /**
     * The log line leaves out the segment name; only the native call receives it.
     */
    public void onSegmentReceived(String segmentName)   {
        Log.d(TAG, "onSegmentReceived");
        NativeCall.onSegmentReceived(segmentName);
    }

    @Override
    public void onLog(IronSourceLogger.IronSourceTag tag, String message, int level) {
        Log.d(TAG, "onLog");
        // The tag enum is sent as its ordinal, so the C++ side must number tags in the same order
        // the SDK's IronSourceTag enum declares them, and any change in that order shifts every
        // value.
        NativeCall.onLog(tag.ordinal(), message, level);
    }

    @Override
    public void onImpressionSuccess(ImpressionData data) {
        Log.d(TAG, "onImpressionSuccess");
        // The full impression payload from getAllData is serialized with toString and sent as one
        // string, which leaves parsing to C++.
        NativeCall.onImpressionSuccess(data.getAllData().toString());
    }

    @Override
    public void onRewardedVideoAdReady() {
        // Comes from RewardedVideoManualListener and is forwarded without a log line.
        NativeCall.onRewardedVideoAdReady();
    }

    @Override
    public void onRewardedVideoAdLoadFailed(IronSourceError error) {
        // Unlike the other error forwards, the whole error is reduced to its toString text, which
        // matches the single-string native signature of onRewardedVideoAdLoadFailed.
        NativeCall.onRewardedVideoAdLoadFailed(error.toString());
    }
}
