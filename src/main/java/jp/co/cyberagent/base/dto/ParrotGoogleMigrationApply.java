/*
 * Sends one google value in a pre-built migration; log is null until assigned.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.google.setting: {"log","migration":{"google"}}.
 */
public class ParrotGoogleMigrationApply extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public String google;
	}
}
