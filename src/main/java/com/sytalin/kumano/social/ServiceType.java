/*
 * Lists the social services this code distinguishes, currently a single value.
 */
package com.sytalin.kumano.social;

public enum ServiceType {
    TWITTER
}
