/*
 * Both parts are final and pre-built, so a caller sets user.token and the migration id and pass in
 * place.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.account.create: {"user":{"token"},"migration":{"id","pass"}}.
 */
public class ParrotAccountMigrationCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public String id;
		public String pass;
	}
}
