/*
 * Response holder whose validity depends on a nested ParrotUserToken. Its two static Filters pull
 * out either that token object or its token string.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.async.Filter;

public class ParrotUserTokenValidatable extends Loggable implements Validatable {

	public ParrotUserToken user;

	@Override
	public boolean isValid() {
		// Valid only when user is set and the token itself reports valid.
		return this.user != null && this.user.isValid();
	}
	
	public static <T extends ParrotUserTokenValidatable> Filter<T, ParrotUserToken> toToken() {
		return new Filter<T, ParrotUserToken> () {
			@Override
			public ParrotUserToken filter(T u) {
				return u.user;
			}
		};
	}
	
	public static <T extends ParrotUserTokenValidatable> Filter<T, String> toTokenString() {
		return new Filter<T, String> () {
			@Override
			public String filter(T u) {
				// Reads user.token directly, so the input must carry a non-null user.
				return u.user.token;
			}
		};
	}
}
