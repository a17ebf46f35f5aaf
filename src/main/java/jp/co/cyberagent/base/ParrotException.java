/*
 * Adds a detail text to ApiException's status, code and domain; the three-argument constructor
 * passes a null detail.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

/**
 * An error of the Parrot server or of the billing library, with an optional detail text.
 */
public class ParrotException extends ApiException {

    /**
     * May be null; getDetail returns it unchanged.
     */
    private final String mDetail;

    public ParrotException(int status, String code, String domainId) {
        this(status, code, null, domainId);
    }

    public ParrotException(int status, String code, String detail, String domainId) {
        super(status, code, domainId);
        mDetail = detail;
    }

    public String getDetail() {
        return mDetail;
    }
}
