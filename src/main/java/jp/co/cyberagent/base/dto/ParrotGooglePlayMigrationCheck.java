/*
 * Sends the user token with an authCode; the nested classes match the apply request's shape but
 * are separate types, so they cannot be swapped.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.googlePlay.get: {"user":{"token"},"migration":{"googlePlay":{"authCode"}}}.
 */
public class ParrotGooglePlayMigrationCheck extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public final GooglePlay googlePlay = new GooglePlay();
	}

	public static class GooglePlay {
		public String authCode;
	}
}
