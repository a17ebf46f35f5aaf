/*
 * Base for video encoders. It holds one frame rate shared by all instances, computes bit rates
 * from frame size and a quality factor, and declares the lifecycle that subclasses implement:
 * initialize, start, begin and end capture for each frame, and stop. Results are reported to an
 * optional listener.
 */
package jp.co.cyberagent.miami.media;

import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.miami.type.MediaType;

public abstract class Encoder {
	/**
	 * Static, so setFrameRate changes the rate for every encoder and for every later
	 * calculateBitRate call.
	 */
	private static int mFrameRate = 30;
	// ピクセルあたりのビットレート係数
	protected enum Quality {
		LOW     (0.075),
		MIDDLE  (0.1),
		HIGH    (0.15);

		private Quality(double bitRatio) {
			this.rate = bitRatio;
		}
		private final double rate;
	}

	public static final String MIME_TYPE = "video/avc";
	public static final int IFRAME_INTERVAL = 5;

	interface EncoderListener {
		/** 正常終了時 */
		public void onRecorded(String filePath);
		/** 異常終了時 */
		public void onRecordFailure(MediaType type);
	}

	protected EncoderListener mListener;

	void setEncoderListener(EncoderListener listener) {
		mListener = listener;
	}

	public static void setFrameRate(int frameRate) {
		mFrameRate = frameRate;
	}

	public static int getFrameRate() {
		return mFrameRate;
	}

	/**
	 * Example: 1280x720 at 30 fps with MIDDLE gives 0.1 * 30 * 921600 = 2,764,800 bits per second;
	 * the int cast truncates any fraction.
	 */
	protected static int calculateBitRate(int width, int height, Quality quality) {
		// ビットレート = フレームレート x ピクセル数 x 品質係数
		return (int) (quality.rate * mFrameRate * width * height);
	}

	public abstract boolean initialize(int width, int height, float ratio, int bitRate, File outputFile, boolean isLive) throws IOException;
	public abstract void startEncoder();
	public abstract void stopEncoder(boolean notifyListener);
	public abstract boolean isRunning();
	public abstract void beginCaptureFrame();
	public abstract void endCaptureFrame();
}
