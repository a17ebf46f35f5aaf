package jp.co.cyberagent.miami.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

/**
 * Wraps one H.264 MediaCodec fed through an input Surface and one MPEG-4 MediaMuxer. One instance
 * writes one output file.
 */
public class EncoderCoreWithSurface {
	private static final MiamiLogger log = LoggerFactory.getGeneral(EncoderCoreWithSurface.class);

	private MediaCodec.BufferInfo mBufferInfo;
	private MediaCodec mEncoder;
	private Surface mInputSurface;
	private MediaMuxer mMuxer;
	private int mTrackIndex;
	private boolean mMuxerStarted;
	private boolean mIsLive = true; // ライブ配信かどうか
	/**
	 * Stays negative until the first sample is written, and is used only when not live.
	 */
	private long mPrensentationTimeUs = -1; //エンコーダ内PTS

	public EncoderCoreWithSurface(int width, int height, int bitRate, File outputFile, boolean isLive)
			throws IOException {
		mIsLive = isLive;
		mBufferInfo = new MediaCodec.BufferInfo();

		MediaFormat format = MediaFormat.createVideoFormat(Encoder.MIME_TYPE, width, height);
		// COLOR_FormatSurface makes frames come from the Surface returned by createInputSurface
		// instead of from input buffers.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, Encoder.getFrameRate());
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Encoder.IFRAME_INTERVAL);

		mEncoder = MediaCodec.createEncoderByType(Encoder.MIME_TYPE);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// MediaCodec requires this call after configure and before start.
		mInputSurface = mEncoder.createInputSurface();
		mEncoder.start();

		try {
			mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			// The caller never gets this object, so the started codec and its surface go here.
			release();
			mInputSurface.release();
			throw e;
		}
		// The muxer cannot start until the encoder reports its output format, so the track and
		// started flag begin unset.
		mTrackIndex = -1;
		mMuxerStarted = false;
	}

	public Surface getInputSurface() {
		return mInputSurface;
	}

	public void release() {
		if (mEncoder != null) {
			mEncoder.release();
			mEncoder = null;
		}

		if (mMuxer != null) {
			mMuxer.release();
			mMuxer = null;
		}
	}

	/**
	 * エンコーダに流し込んだbitmapをMP4に保存します。
	 */
	public boolean saveMp4() {
		// The encoder is stopped before the muxer. Any exception, including stopping a muxer that
		// never started, yields false.
		boolean isSuccessful = false;
		try {
			if (mEncoder != null) {
				mEncoder.stop();
			}
			if (mMuxer != null) {
				mMuxer.stop();
				isSuccessful = true;
			}
		} catch (Throwable e) {
			// 保存失敗として扱う
		}

		return isSuccessful;
	}

	/**
	 * Extracts all pending data from the encoder.
	 * <p/>
	 * If <code>endOfStream</code> is not set, this returns when there is no more data to drain. If it
	 * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
	 * Calling this with endOfStream set should be done once, right before stopping the muxer.
	 * Returns false only if an error occurred.
	 */
	public boolean drainEncoder(boolean endOfStream) {
		// Each dequeue waits at most 10 ms. Without end of stream, the first timeout returns.
		final long TIMEOUT_USEC = 10000L;

		try {
			if (endOfStream) {
				// After this call, the loop keeps polling until a buffer carries the end-of-stream
				// flag.
				mEncoder.signalEndOfInputStream();
			}

			ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
			while (true) {
				int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);

				if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
					if (!endOfStream) {
						return true;
					}
					// spinning to await EOS
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not expected for an encoder
					encoderOutputBuffers = mEncoder.getOutputBuffers();
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// should happen before receiving buffers, and should only happen once
					if (mMuxerStarted) {
						throw new RuntimeException("format changed twice");
					}
					MediaFormat newFormat = mEncoder.getOutputFormat();

					// now that we have the Magic Goodies, start the muxer
					mTrackIndex = mMuxer.addTrack(newFormat);
					mMuxer.start();
					mMuxerStarted = true;
				} else if (encoderStatus < 0) {
					log.warning("Wrong encoder status: " + encoderStatus);
					// let's ignore it
				} else {
					ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
					if (encodedData == null) {
						throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
								" was null");
					}

					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						// The codec config data was pulled out and fed to the muxer when we got
						// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
						mBufferInfo.size = 0;
					}

					if (mBufferInfo.size != 0) {
						if (!mMuxerStarted) {
							throw new RuntimeException("muxer hasn't started");
						}

						// adjust the ByteBuffer values to match BufferInfo
						encodedData.position(mBufferInfo.offset);
						encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
						// In non-live mode the first sample keeps its timestamp. Each later sample
						// is placed one frame after the previous one regardless of capture time,
						// e.g. 33,333 us apart at 30 fps.
						if(!mIsLive) {
							if(mPrensentationTimeUs < 0) {
								mPrensentationTimeUs = mBufferInfo.presentationTimeUs;
							} else {
								mPrensentationTimeUs += (1000000L / Encoder.getFrameRate());
								mBufferInfo.presentationTimeUs = mPrensentationTimeUs;
							}
						}
						mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
					}

					// Every dequeued buffer must be returned, empty config buffers included, or
					// the codec runs out of output buffers.
					mEncoder.releaseOutputBuffer(encoderStatus, false);

					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						// end of stream reached
						return true;
					}
				}
			}
		} catch (Throwable e) {
			log.error(e.getMessage());
		}
		return false;
	}
}
