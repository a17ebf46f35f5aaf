/*
 * isValid treats an empty token like a missing one.
 */
package jp.co.cyberagent.base.dto;

/**
 * A user token: {"token"}.
 */
public class ParrotUserToken extends Loggable implements Validatable {
	public String token;

	@Override
	public boolean isValid() {
		return token != null && !token.isEmpty();
	}
}
