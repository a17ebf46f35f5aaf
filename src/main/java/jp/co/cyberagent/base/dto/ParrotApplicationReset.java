/*
 * Same shape as application.check: a pre-built user with its token.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of application.reset: {"user":{"token"}}.
 */
public class ParrotApplicationReset extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
}
