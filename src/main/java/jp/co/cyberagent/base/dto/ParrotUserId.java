/*
 * One uid string, used as the user part of the user migration requests.
 */
package jp.co.cyberagent.base.dto;

/**
 * A user's id: {"uid"}.
 */
public class ParrotUserId extends Loggable {
	public String uid;
}
