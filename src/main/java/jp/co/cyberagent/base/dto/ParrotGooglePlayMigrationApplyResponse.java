package jp.co.cyberagent.base.dto;

/**
 * Response of migration.googlePlay.setting: {"user":{"token"}}.
 */
public class ParrotGooglePlayMigrationApplyResponse extends ParrotUserTokenValidatable {
}
