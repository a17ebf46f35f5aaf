package jp.co.cyberagent.base.dto;

/**
 * Response of application.reset: {"user":{"token"}}.
 */
public class ParrotApplicationResetResponse extends ParrotUserTokenValidatable {
}
