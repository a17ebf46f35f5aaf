/*
 * Stand-in for Google Play services' pending call result (a program of the device, not here).
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
    public abstract R await();
}
