/*
 * Checked exception with no message or fields, signalling a missing token.
 */
package com.sytalin.kumano.social;

public class TokenNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;
}
