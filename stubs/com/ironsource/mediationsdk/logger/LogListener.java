/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.logger.LogListener):
 * receives the SDK's log lines.
 */
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
