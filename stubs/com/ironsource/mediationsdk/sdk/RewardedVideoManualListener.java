/*
 * Stand-in for the ironSource mediation SDK 7.x
 * (com.ironsource.mediationsdk.sdk.RewardedVideoManualListener): rewarded video loaded on request.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface RewardedVideoManualListener extends RewardedVideoListener {
    void onRewardedVideoAdReady();
    void onRewardedVideoAdLoadFailed(IronSourceError error);
}
