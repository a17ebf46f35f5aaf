/*
 * user and migration are pre-built; overwrite defaults to false, the Java default for boolean,
 * unless the caller sets it.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.ameba.create: {"user":{"token"},"migration":{"ameba","overwrite"}}.
 */
public class ParrotAmebaMigrationCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public String ameba;
		public boolean overwrite;
	}
}
