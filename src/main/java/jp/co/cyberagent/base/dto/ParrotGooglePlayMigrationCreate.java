/*
 * overwrite sits beside googlePlay inside migration, not inside googlePlay, and defaults to false;
 * all parts are pre-built, so the caller sets user.token and migration.googlePlay.authCode.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.googlePlay.create: {"user":{"token"},"migration":{"googlePlay":{"authCode"},"overwrite"}}.
 */
public class ParrotGooglePlayMigrationCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public final GooglePlay googlePlay = new GooglePlay();
		public boolean overwrite;
	}

	public static class GooglePlay {
		public String authCode;
	}
}
