package jp.co.cyberagent.base.dto;

/**
 * Base class of the DTOs; it adds no fields.
 */
public class Loggable {
}
