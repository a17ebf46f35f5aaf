package jp.co.cyberagent.miami.type;

/**
 * 録画エンジンのタイプです。
 * @see MediaType MediaType
 */
public enum RecordingType {
	/** 不明なタイプです */
	UNKNOWN(-1, ""),
	/**
	 * Only MEDIA_CODEC_USING_SEC_AVC_ENCODER carries a codec name. toCodecName returns "" for
	 * every other type, MEDIA_CODEC included.
	 */
	FULL_NATIVE(0, ""),
	MEDIA_CODEC(1, ""),
	/** 録画を無効 */
	DISABLED(2, ""),
	/** コーデックをOMX.SEC.AVC.Encoderとする場合に使用する */
	MEDIA_CODEC_USING_SEC_AVC_ENCODER(3, "OMX.SEC.AVC.Encoder"),
	/** 特殊なRGBカラーオーダーを使用する場合に使用する */
	SPECIAL_COLOR_ORDER_RGB(4, "");

	private int type;
	private String codecName;

	private RecordingType(int type, String codecName) {
		this.type = type;
		this.codecName = codecName;
	}

	/**
	 * 録画タイプのtypeIdです。
	 * @return int typeIdを返します。
	 */
	public int getTypeId() {
		return this.type;
	}

	/**
	 * 録画タイプをMediaCodecのCodec名に変換します。
	 * @return String MediaCodecのCodec名
	 */
	public String toCodecName() {
		return this.codecName;
	}

	/**
	 * typeIdからRecordingTypeを取得します。
	 * @param typeId 取得するtypeId
	 * @return RecordingType 該当の無いtypeIdの場合、{@link RecordingType#UNKNOWN}が返ります。
	 */
	public static RecordingType valueOf(int typeId) {
		// Ids with no constant return UNKNOWN, which has id -1. This overloads
		// Enum.valueOf(String), so the scan keeps the first match.
		for (RecordingType recordingType : RecordingType.values()) {
			if (recordingType.getTypeId() == typeId) {
				return recordingType;
			}
		}
		return UNKNOWN;
	}

}
