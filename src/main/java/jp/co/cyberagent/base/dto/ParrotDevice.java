/*
 * Serves as stored device record and response part; isValid rejects a null or empty id or token.
 */
package jp.co.cyberagent.base.dto;

/**
 * A registered device: {"id","token"}; the token is the device's signing secret.
 */
public class ParrotDevice extends Loggable implements Validatable {
	public String id;
	public String token;

	@Override
	public boolean isValid() {
		return id != null && !id.isEmpty() && token != null && !token.isEmpty();
	}
}
