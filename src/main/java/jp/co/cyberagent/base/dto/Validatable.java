/*
 * One boolean check, implemented here by the device, user token and register response types.
 */
package jp.co.cyberagent.base.dto;

/**
 * A response body that can tell whether it is complete.
 */
public interface Validatable {
    boolean isValid();
}
