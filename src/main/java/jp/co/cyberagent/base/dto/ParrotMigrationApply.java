/*
 * Sends a migration token with no user token; log is null until assigned.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.setting: {"log","migration":{"token"}}.
 */
public class ParrotMigrationApply extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public String token;
	}
}
