/*
 * Distinguishes the two token stages: a request token and an access token.
 */
package com.sytalin.kumano.social;

public enum TokenType {
    REQUEST_TOKEN,
    ACCESS_TOKEN
}
