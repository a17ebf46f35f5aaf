/*
 * The uid comes back in a pre-built ParrotUserId part.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of migration.user.create: {"user":{"uid"}}.
 */
public class ParrotUserMigrationCreateResponse extends Loggable {
	public final ParrotUserId user = new ParrotUserId();
}
