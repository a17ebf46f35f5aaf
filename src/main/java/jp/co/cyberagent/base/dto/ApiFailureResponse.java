/*
 * Parsed error bodies build their exception from status and domain id, optionally with a cause.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.api.ApiException;

/**
 * Error body of an API, turned into its exception.
 */
public interface ApiFailureResponse {
    ApiException toException(int status, String domainId);

    ApiException toException(int status, String domainId, Throwable cause);
}
