/*
 * Mutable holder for a rewarded placement's name, reward name and amount.
 */
package jp.zensaro.ironsource;

/**
 * RewardedVideoのデータを保持する
 */
class PlacementData {

    PlacementData(){}
    String placementName = "";
    String rewardName = "";
    int rewardAmount = 0;

}
