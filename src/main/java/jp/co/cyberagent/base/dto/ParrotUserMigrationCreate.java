/*
 * Sends only the user token; the reply carries the user's uid.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.user.create: {"user":{"token"}}.
 */
public class ParrotUserMigrationCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
}
