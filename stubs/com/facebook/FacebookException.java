/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookException): an SDK error.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
