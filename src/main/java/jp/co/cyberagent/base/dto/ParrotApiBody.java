/*
 * Generic so one envelope class carries any request data type.
 */
package jp.co.cyberagent.base.dto;

/**
 * Envelope of every Parrot request: {"method":"...","data":{...}}.
 */
public class ParrotApiBody<T> {
	public String method;
	public T data;
}
