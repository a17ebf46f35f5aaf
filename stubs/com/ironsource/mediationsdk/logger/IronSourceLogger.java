/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.logger.IronSourceLogger):
 * only the tags that say where a log line comes from.
 */
package com.ironsource.mediationsdk.logger;

public abstract class IronSourceLogger {
    public enum IronSourceTag {
        API,
        ADAPTER_API,
        CALLBACK,
        ADAPTER_CALLBACK,
        NETWORK,
        INTERNAL,
        NATIVE,
        EVENT
    }
}
