/*
 * Stand-in for the ironSource mediation SDK 7.x
 * (com.ironsource.mediationsdk.impressionData.ImpressionDataListener): told of each ad impression.
 */
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
