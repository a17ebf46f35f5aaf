package jp.co.cyberagent.base.dto;

/**
 * Response of application.create: {"user":{"token"}}.
 */
public class ParrotApplicationCreateResponse extends ParrotUserTokenValidatable {
}
