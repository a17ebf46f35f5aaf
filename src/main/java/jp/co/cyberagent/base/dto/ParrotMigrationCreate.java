/*
 * Sends only the user token, in a pre-built user part.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.create: {"user":{"token"}}.
 */
public class ParrotMigrationCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
}
