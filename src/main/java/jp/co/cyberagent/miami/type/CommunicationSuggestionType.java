/*
 * Maps integer suggestion ids to mention and hashtag constants. valueOf scans every constant in
 * order and returns UNKNOWN for any id without a match, and also for id 2, which UNKNOWN itself
 * holds.
 */
package jp.co.cyberagent.miami.type;

public enum CommunicationSuggestionType {
	/** メンション */
	MENTION(0),

	/** ハッシュタグ */
	HASHTAG(1),

	/** 未知のサジェストタイプです。 */
	UNKNOWN(2),
	;

	/**
	 * サジェストタイプ。
	 */
	private int type;

	CommunicationSuggestionType(int type) {
		this.type = type;
	}

	/** サジェストタイプを返します。 */
	public int getTypeId() {
		return type;
	}

	/** サジェストタイプから{@link CommunicationSuggestionType}を返します。 */
	public static CommunicationSuggestionType valueOf(int type){
		for (CommunicationSuggestionType action : CommunicationSuggestionType.values()) {
			if (action.getTypeId() == type){
				return action;
			}
		}
		return UNKNOWN;
	}
}
