/*
 * Sends a uid and a migration token without a user token, both in pre-built parts; log is null
 * until assigned.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.user.setting: {"log","user":{"uid"},"migration":{"token"}}.
 */
public class ParrotUserMigrationApply extends Loggable {
	public ParrotLog log;
	public final ParrotUserId user = new ParrotUserId();
	public final Migration migration = new Migration();

	public static class Migration {
		public String token;
	}
}
