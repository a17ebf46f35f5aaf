/*
 * Stand-in for Google Play services (a program of the device): thrown when the services need an update.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
