/*
 * Same nesting as the create request, but with forceRemove in place of overwrite, false unless
 * set; the caller fills user.token and migration.googlePlay.authCode.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of migration.googlePlay.remove: {"user":{"token"},"migration":{"googlePlay":{"authCode"},"forceRemove"}}.
 */
public class ParrotGooglePlayMigrationRemove extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public final GooglePlay googlePlay = new GooglePlay();
		public boolean forceRemove;
	}

	public static class GooglePlay {
		public String authCode;
	}
}
