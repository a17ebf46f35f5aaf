package jp.co.cyberagent.base.dto;

/**
 * Response of migration.account.setting: {"user":{"token"}}.
 */
public class ParrotAccountMigrationApplyResponse extends ParrotUserTokenValidatable {
}
