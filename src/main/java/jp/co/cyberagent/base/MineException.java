package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

public class MineException extends ApiException {

    public MineException(int status, String domainId) {
        // No response body is attached, only the status code and domain id.
        super(status, null, domainId);
    }

    public MineException(int status, String domainId, Throwable cause) {
        super(status, null, domainId, cause);
    }
}
