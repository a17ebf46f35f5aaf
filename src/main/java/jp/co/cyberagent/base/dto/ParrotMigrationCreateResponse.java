/*
 * The token is read from the pre-built migration part, not from a user part.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of migration.create: {"migration":{"token"}}, the one-time hand-over token.
 */
public class ParrotMigrationCreateResponse extends Loggable {
	public final Migration migration = new Migration();

	public static class Migration {
		public String token;
	}
}
