package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.api.ApiException;

/**
 * Error body of an API, turned into its exception.
 */
public interface ApiFailureResponse {
    ApiException toException(int code, String message);

    ApiException toException(int code, String message, Throwable cause);
}
