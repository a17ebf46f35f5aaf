/*
 * The authCode sits two levels deep, so migration and googlePlay are both pre-built and final; log
 * is null until assigned.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.googlePlay.setting: {"log","migration":{"googlePlay":{"authCode"}}}.
 */
public class ParrotGooglePlayMigrationApply extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public final GooglePlay googlePlay = new GooglePlay();
	}

	public static class GooglePlay {
		public String authCode;
	}
}
