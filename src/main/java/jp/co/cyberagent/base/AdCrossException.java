/*
 * Exception for a numeric error code and a message, with an optional cause; both constructors pass
 * null as the middle argument of the ApiException constructor they call.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiException;

/**
 * アドクロス独自変換処理におけるエラーコードを表すExceptionクラスです。
 */
@Deprecated
public class AdCrossException extends ApiException {

    /**
     * @param errorCode AdCrossErrorCode
     * @param msg       message
     */
    public AdCrossException(int errorCode, String msg) {
        super(errorCode, null, msg);
    }

    /**
     * @param errorCode AdCrossErrorCode
     * @param msg       message
     * @param cause     caused exception
     */
    public AdCrossException(int errorCode, String msg, Throwable cause) {
        super(errorCode, null, msg, cause);
    }
    
}
