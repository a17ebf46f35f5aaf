/*
 * migration is final and made here, so callers fill id and pass; log starts null.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.account.setting: {"log","migration":{"id","pass"}}.
 */
public class ParrotAccountMigrationApply extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public String id;
		public String pass;
	}
}
