/*
 * Maps a priority token to a type carrying a signed priority from -2 to 2, with unrecognised
 * tokens falling back to UNKNOWN.
 */
package com.raltalix.model;

public enum PriorityType {
	UNKNOWN("unknown", 0),
	MAX("max", 2),
	HIGH("high", 1),
	DEFAULT("default", 0), 
	LOW("low", -1), 
	MIN("min", -2);

	PriorityType(String token, int priority) {
		this.token = token;
		this.priority = priority;
	}

	/**
	 * Matching is exact and case-sensitive, so null or unmatched input returns UNKNOWN, whose
	 * priority 0 equals DEFAULT's.
	 */
	public static PriorityType get(String token) {
		for(PriorityType type : values()) {
			if(type.token.equals(token)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public int getPriority() {
		return priority;
	}

	public String getToken() {
		return token;
	}
	
	private int priority;
	private String token;
}
