package jp.co.cyberagent.base.dto;

/**
 * Response of migration.setting: {"user":{"token"}}.
 */
public class ParrotMigrationApplyResponse extends ParrotUserTokenValidatable {
}
