/*
 * Picks an encoder by recording type: FULL_NATIVE gets the surface encoder, the MediaCodec
 * variants and DISABLED get null, and any other type gets the surface encoder only on releases
 * newer than JELLY_BEAN_MR1.
 */
package jp.co.cyberagent.miami.media;

import android.os.Build;

import jp.co.cyberagent.miami.type.RecordingType;

public class EncoderSelector {
	public static Encoder createEncoderForDevice(final RecordingType recordingType) {
		final Encoder encoder;
		switch (recordingType) {
			case FULL_NATIVE:
				encoder = new EncoderWithSurface();
				break;
			case MEDIA_CODEC:
			case MEDIA_CODEC_USING_SEC_AVC_ENCODER:
			case SPECIAL_COLOR_ORDER_RGB:
			case DISABLED:
				// Callers must handle a null encoder for these types.
				encoder = null;
				break;
			default:
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
					encoder = new EncoderWithSurface();
				} else {
					encoder = null;
				}
				break;
		}
		return encoder;
	}
}
