/*
 * Same shape as the Ameba create request, with google in place of ameba; overwrite defaults to
 * false.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.google.create: {"user":{"token"},"migration":{"google","overwrite"}}.
 */
public class ParrotGoogleMigrationCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public String google;
		public boolean overwrite;
	}
}
