package jp.co.cyberagent.miami.type;

/**
 * メディアに関する処理で使用するタイプです。
 * @see RecordingType RecordingType
 */
public enum MediaType {
	/** 不明なタイプです */
	UNKNOWN(0),

	/** 初期化 */
	INITIALIZE(1),

	/** ディスクフルが発生しました。 */
	DISK_FULL(2),

	/** ムービーが見つかりません。 */
	NOT_FOUND_MOVIE(3),

	/** オーディオが見つかりません。 */
	NOT_FOUND_AUDIO(4);

	private int type;

	private MediaType(int type) {
		this.type = type;
	}

	/**
	 * MediaTypeのtypeIdです。
	 * @return int typeIdを返します。
	 */
	public int getTypeId() {
		return this.type;
	}

	/**
	 * typeIdからMediaTypeを取得します。
	 * @param typeId 取得するtypeId
	 * @return MediaType 該当の無いtypeIdの場合、{@link MediaType#UNKNOWN}が返ります。
	 */
	public static MediaType valueOf(int typeId) {
		// UNKNOWN has id 0, so valueOf(0) and any unmatched id both return UNKNOWN. This overloads
		// Enum.valueOf(String), and type ids must stay unique.
		for (MediaType mediaType : MediaType.values()) {
			if (mediaType.getTypeId() == typeId) {
				return mediaType;
			}
		}
		return UNKNOWN;
	}

}
