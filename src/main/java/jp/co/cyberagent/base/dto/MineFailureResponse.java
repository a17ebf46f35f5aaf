package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.MineException;
import jp.co.cyberagent.base.api.ApiException;

/**
 * Maps API failures to MineException, keeping the status, domain id and cause as given.
 */
public class MineFailureResponse implements ApiFailureResponse {

	/**
	 * インスタンスの取得
	 */
	public MineFailureResponse() {
	}
	
	@Override
	public ApiException toException(int status, String domainId) {
		return new MineException(status, domainId);
	}
	
	@Override
	public ApiException toException(int status, String domainId, Throwable cause) {
		return new MineException(status, domainId, cause);
	}
}
