package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.MineException;
import jp.co.cyberagent.base.api.ApiException;

/**
 * Maps API failures to MineException, keeping the code, message and cause as given.
 */
public class MineFailureResponse implements ApiFailureResponse {

	/**
	 * インスタンスの取得
	 */
	public MineFailureResponse() {
	}
	
	@Override
	public ApiException toException(int code, String message) {
		return new MineException(code, message);
	}
	
	@Override
	public ApiException toException(int code, String message, Throwable cause) {
		return new MineException(code, message, cause);
	}
}
