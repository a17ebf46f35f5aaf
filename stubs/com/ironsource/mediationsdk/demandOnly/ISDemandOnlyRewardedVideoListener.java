/*
 * Stand-in for the ironSource mediation SDK 7.x
 * (com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener): rewarded-video events
 * of one demand-only instance.
 */
package com.ironsource.mediationsdk.demandOnly;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyRewardedVideoListener {
    void onRewardedVideoAdLoadSuccess(String instanceId);
    void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error);
    void onRewardedVideoAdOpened(String instanceId);
    void onRewardedVideoAdClosed(String instanceId);
    void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error);
    void onRewardedVideoAdClicked(String instanceId);
    void onRewardedVideoAdRewarded(String instanceId);
}
