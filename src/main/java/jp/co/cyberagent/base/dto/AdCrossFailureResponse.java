/*
 * Turns a failed API call's code and message, with an optional cause, into an AdCrossException
 * that is returned as an ApiException.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.AdCrossException;
import jp.co.cyberagent.base.api.ApiException;

@Deprecated
public class AdCrossFailureResponse implements ApiFailureResponse {

	/**
	 * インスタンスの取得
	 */
	public AdCrossFailureResponse() {
	}
	
	@Override
	public ApiException toException(int code, String message) {
		return new AdCrossException(code, message);
	}
	
	@Override
	public ApiException toException(int code, String message, Throwable cause) {
		return new AdCrossException(code, message, cause);
	}
}
