/*
 * Only migration is pre-built; log stays null until a caller assigns one.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.ameba.setting: {"log","migration":{"ameba"}}.
 */
public class ParrotAmebaMigrationApply extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public String ameba;
	}
}
