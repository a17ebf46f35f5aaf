/*
 * Carries an API failure as an exception holding an HTTP status, an error code and a domain id,
 * optionally chained to a cause through AsyncException; isClientError classifies the status and
 * toString renders all three fields.
 */
package jp.co.cyberagent.base.api;

import androidx.annotation.NonNull;

import jp.co.cyberagent.base.async.AsyncException;

/**
 * api クラスで発生する {@link ApiException} を通知する例外クラス。
 */
public class ApiException extends AsyncException {
	private final int mStatus;
	private final String mCode;
	private final String mDomainId;

	public ApiException(int status, @NonNull String code, @NonNull String domainId) {
		mStatus = status;
		mCode = code;
		mDomainId = domainId;
	}

	/**
	 * Same as the three-argument form, but passes the cause to the parent so the underlying
	 * exception stays attached.
	 */
	public ApiException(int status, @NonNull String code, @NonNull String domainId, @NonNull Throwable cause) {
		super(cause);
		mStatus = status;
		mCode = code;
		mDomainId = domainId;
	}

	/**
	 * httpStatus を取得します。
	 *
	 * @return httpStatus
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * errorCode を取得します。
	 *
	 * @return errorCode
	 */
	@NonNull
	public String getCode() {
		return mCode;
	}

	/**
	 * domainId を取得します。
	 *
	 * @return domainId
	 */
	@NonNull
	public String getDomainId() {
		return mDomainId;
	}

	/**
	 * クライアントエラーかどうか判断します。
	 *
	 * @return httpStatus が 4xx であれば true
	 */
	public boolean isClientError() {
		// The range is half-open: 400 and 499 give true, while 500, 399 or 0 give false.
		return mStatus >= 400 && mStatus < 500;
	}

	@Override
	public String toString() {
		return "ApiException{" +
			"status=" + mStatus +
			", code=\"" + mCode + '\"' +
			", domainId=\"" + mDomainId + '\"' +
			'}';
	}
}
