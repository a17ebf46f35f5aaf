package jp.co.cyberagent.base.dto;

/**
 * Response of migration.ameba.setting: {"user":{"token"}}.
 */
public class ParrotAmebaMigrationApplyResponse extends ParrotUserTokenValidatable {
}
