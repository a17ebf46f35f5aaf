package jp.co.cyberagent.miami.type;

public enum SeriesType {
	UNKNOWN(-1), // 不明なタイプ
	HISTORY_STICKER(0), // 履歴スタンプ
	NORMAL_STICKER(1), //一般スタンプ
	FUNNY_STICKER(2), //笑いスタンプ
	COORDINATE(3),
	;

	/**
	 * スタンプシリーズタイプ
	 */
	private int seriesType;

	/**
	 * スタンプシリーズタイプ
	 */
	private SeriesType(int seriesType) {
		this.seriesType = seriesType;
	}

	/** スタンプシリーズタイプを返します。 */
	public int getTypeId() {
		return seriesType;
	}

	/**
	 * スタンプシリーズタイプから{@link SeriesType}を返します。
	 * @param seriesType スタンプシリーズタイプ
	 * @return 該当が無い場合、{@link SeriesType#UNKNOWN}が返ります。
	 */
	public static SeriesType valueOf(int seriesType){
		// This overloads Enum.valueOf(String). Ids with no constant, and -1 itself, return
		// UNKNOWN. Series ids must stay unique.
		for (SeriesType type : SeriesType.values()) {
			if (seriesType == type.seriesType){
				return type;
			}
		}
		return UNKNOWN;
	}
}
