package jp.co.cyberagent.base.dto;

/**
 * Response of migration.user.setting: {"user":{"token"}}.
 */
public class ParrotUserMigrationApplyResponse extends ParrotUserTokenValidatable {
}
