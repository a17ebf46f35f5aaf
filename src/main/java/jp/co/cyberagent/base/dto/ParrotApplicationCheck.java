/*
 * Holds only a pre-built user whose token the caller fills in.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of application.check: {"user":{"token"}}.
 */
public class ParrotApplicationCheck extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
}
