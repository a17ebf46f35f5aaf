/*
 * Maps a notification ID token string to a fixed type with a numeric id, falling back to UNKNOWN
 * for anything unrecognised.
 */
package com.raltalix.model;

/**
 * 通知IDの型です。
 *
 */
public enum NotificationIdType {
	UNKNOWN("unknown", 3),
	MASTER("master", 1),
	PARTY("party", 2),
	USER("user", 3);

	NotificationIdType(String token, int id) {
		this.token = token;
		this.id = id;
	}

	/**
	 * Matching is exact and case-sensitive, so a null or unmatched token yields UNKNOWN.
	 */
	public static NotificationIdType get(String token) {
		for(NotificationIdType type : values()) {
			if(type.token.equals(token)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public int getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	private int id;
	private String token;
}
