/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.sdk.SegmentListener):
 * told which segment the user was put in.
 */
package com.ironsource.mediationsdk.sdk;

public interface SegmentListener {
    void onSegmentReceived(String segment);
}
