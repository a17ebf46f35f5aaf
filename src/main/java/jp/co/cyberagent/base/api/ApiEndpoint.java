/*
 * Single accessor for the base URL an API is reached at.
 */
package jp.co.cyberagent.base.api;

/**
 * An API with a base URL.
 */
public interface ApiEndpoint {
    String baseUrl();
}
