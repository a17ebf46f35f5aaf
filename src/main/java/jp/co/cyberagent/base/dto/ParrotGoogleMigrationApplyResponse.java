package jp.co.cyberagent.base.dto;

/**
 * Response of migration.google.setting: {"user":{"token"}}.
 */
public class ParrotGoogleMigrationApplyResponse extends ParrotUserTokenValidatable {
}
