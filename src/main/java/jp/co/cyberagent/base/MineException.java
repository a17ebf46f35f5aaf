package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

public class MineException extends ApiException {

    public MineException(int statusCode, String message) {
        // No response body is attached, only the status code and message.
        super(statusCode, null, message);
    }

    public MineException(int statusCode, String message, Throwable cause) {
        super(statusCode, null, message, cause);
    }
}
