/*
 * Stand-in for the DEKA login SDK (com.solvoria.android.sdk.common.exception.SolvoriaException): why
 * a login or logout failed.
 */
package com.solvoria.android.sdk.common.exception;

public class SolvoriaException extends Exception {
    public SolvoriaException(String message) {
        super(message);
    }
}
