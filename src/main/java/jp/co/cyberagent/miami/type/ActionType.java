package jp.co.cyberagent.miami.type;

/**
 * valueOf(int) overloads Enum.valueOf(String). Ids with no constant return UNKNOWN, just as -1
 * does.
 */
public enum ActionType {
	/**
	 * 不明なタイプです。
	 */
	UNKNOWN(-1),

	/**
	 * 吹き出しのみです。
	 */
	BALLOON_ONLY(0),

	ACTION(1),

	COORDINATE(2);

	private int typeId;
	private ActionType(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * typeIdを取得します。
	 * @return typeId typeId
	 */
	public int getTypeId() {
		return this.typeId;
	}

	/**
	 * typeIdで、ActionTypeを取得します。
	 * @param typeId actionTypeのtypeId
	 * @return ActionType 該当の無いtypeIdが入った場合、{@link ActionType#UNKNOWN}が返ります。
	 */
	public static ActionType valueOf(int typeId) {
		// The scan returns the first match, so type ids must stay unique.
		for (ActionType actionType : ActionType.values()) {
			if (actionType.getTypeId() == typeId) {
				return actionType;
			}
		}
		return UNKNOWN;
	}
}
