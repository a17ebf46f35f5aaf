/*
 * Encodes GL-rendered frames to MP4 through a MediaCodec input surface, using a dedicated looper
 * thread. initialize builds the codec core and two window surfaces. startEncoder spawns the thread
 * and waits for its handler. Each frame is drawn between beginCaptureFrame and endCaptureFrame,
 * which switch GL output to the codec surface and back. stopEncoder posts a stop and blocks until
 * handleStopEncoder has finished the file, with all state guarded by mReadyFence.
 */
package jp.co.cyberagent.miami.media;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.MediaType;

/**
 * FullNative Encoder
 */
public class EncoderWithSurface extends Encoder implements Runnable {
	private static final MiamiLogger log = LoggerFactory.getGeneral(EncoderWithSurface.class);

	private int mWidth;
	private int mHeight;
	private int mWinWidth;
	private int mWinHeight;

	private float mRatio;

	// 元の描画先 WindowSurface
	private WindowSurface mWindowSurface;
	// MediaCodecInputSurfaceへの書き込みに使用するWindowSurface
	private WindowSurface mInputWindowSurface;

	private EncoderCoreWithSurface mEncoderCore;
	/**
	 * Also serves as the monitor for the wait/notify handshake between caller threads and the
	 * encoder thread.
	 */
	private Object mReadyFence = new Object(); // guards ready/running
	private boolean mReady;
	private boolean mRunning;

	private File mOutputFile;

	private volatile EncoderHandler mHandler;

	private static final int MSG_STOP_ENCODER = 1;
	private static final int MSG_FRAME_AVAILABLE = 2;

	public EncoderWithSurface() {
	}

	@Override
	public boolean initialize(int width, int height, float ratio, int bitRate, File outputFile, boolean isLive) {
		boolean isSuccessful = true;
		try {
			mWidth = width;
			mHeight = height;
			mWinWidth = MiamiHelper.getWinWidth();
			mWinHeight = MiamiHelper.getWinHeight() - MiamiHelper.getStatusBarHeight();

			mRatio = ratio;
			mOutputFile = outputFile;
			mEncoderCore = new EncoderCoreWithSurface(width, height, bitRate, outputFile, isLive);
			mWindowSurface = new WindowSurface();
			mInputWindowSurface = new WindowSurface(mEncoderCore.getInputSurface(), true);
		} catch (final IOException e) {
			if (mListener != null) {
				mListener.onRecordFailure(MediaType.INITIALIZE);
			}
			isSuccessful = false;
		}
		return isSuccessful;
	}

	/**
	 * ループ、MediaCodecの処理を子スレッドで行います。
	 */
	@Override
	public void startEncoder() {
		synchronized (mReadyFence) {
			// A repeated call while running returns at once, so no extra thread is spawned.
			if (mRunning) {
				return;
			}
			mRunning = true;
			new Thread(this, "EncoderWithSurface").start();
			// Blocks until run has created mHandler, so callers can post messages right after this
			// returns; wait releases the lock so run can enter it.
			while (!mReady) {
				try {
					mReadyFence.wait();
				} catch (final InterruptedException ie) {
					// ignore
				}
			}
		}
	}

	@Override
	public void stopEncoder(final boolean notifyListener) {
		synchronized (mReadyFence) {
			if (!mRunning)    return;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ENCODER, Boolean.valueOf(notifyListener)));
			// mRunning is cleared on the encoder thread, which can take the lock only while this
			// thread waits; interrupts are ignored, so the wait lasts until the stop completes.
			while (mRunning) {
				try {
					mReadyFence.wait();
				} catch (final InterruptedException ie) {
				}
			}
			log.debug("Encoder is stopped.");
		}
	}

	@Override
	public boolean isRunning() {
		synchronized (mReadyFence) {
			return mRunning;
		}
	}

	@Override
	public void beginCaptureFrame() {
		// The lock keeps a stop on the encoder thread from releasing the handler or the input
		// surface between the check and their use.
		synchronized (mReadyFence) {
			if (!mRunning) {
				return;
			}
			mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE));
			mInputWindowSurface.makeCurrent();
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
	}

	@Override
	public void endCaptureFrame() {
		synchronized (mReadyFence) {
			if (!mRunning) {
				return;
			}
			// Submits the drawn frame to the codec, then returns later GL drawing to the original
			// surface.
			mInputWindowSurface.swapBuffers();
			mWindowSurface.makeCurrent();
		}
	}

	/**
	 * startEncoderにより起動した子スレッドのmain処理
	 */
	@Override
	public void run() {
		// prepare must come before the Handler is created, because the Handler binds to this
		// thread's looper.
		Looper.prepare();
		synchronized (mReadyFence) {
			mHandler = new EncoderHandler(this);
			mReady = true;
			mReadyFence.notify();
		}
		// Blocks until handleStopEncoder resets the state and quits the looper. The handler is then
		// dropped, unless a startEncoder since the stop has set mRunning for a new thread.
		Looper.loop();

		synchronized (mReadyFence) {
			if (!mRunning) {
				mHandler = null;
			}
		}
	}

	private static class EncoderHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the encoder alive; messages that
		 * arrive after it is collected are dropped.
		 */
		private WeakReference<EncoderWithSurface> mWeakEncoder;

		public EncoderHandler(EncoderWithSurface encoder) {
			mWeakEncoder = new WeakReference<EncoderWithSurface>(encoder);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			Object obj = inputMessage.obj;

			EncoderWithSurface encoder = mWeakEncoder.get();
			if (encoder == null) {
				return;
			}

			switch (what) {
				case MSG_STOP_ENCODER:
					encoder.handleStopEncoder((Boolean) obj);
					break;
				case MSG_FRAME_AVAILABLE:
					encoder.handleFrameAvailable();
					break;
				default:
					throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}

	private void handleFrameAvailable() {
		// A failed drain stops the encoder with notification, and the listener then hears the
		// result of the save.
		if (!mEncoderCore.drainEncoder(false)) {
			handleStopEncoder(true);
		}
	}

	private void handleStopEncoder(final boolean notifyListener) {
		boolean result = false;

		// The whole teardown holds the lock, so the capture methods either run before it or see
		// mRunning false and never touch the released input surface.
		synchronized (mReadyFence) {
			try {
				// Drain the encoder.
				mEncoderCore.drainEncoder(true);

				// mp4作成
				result = mEncoderCore.saveMp4();

				mEncoderCore.release();
				mInputWindowSurface.release();
			} finally {
				// This runs in finally so that stopEncoder's waiter is released and the looper
				// quits even if teardown throws. Listener callbacks run on the encoder thread
				// while the lock is held.
				mReady = mRunning = false;
				mReadyFence.notify();
				Looper.myLooper().quit();

				if (mListener != null && notifyListener) {
					if (result) {
						final String filePath = mOutputFile.getAbsolutePath();
						mListener.onRecorded(filePath);
					} else {
						mListener.onRecordFailure(MediaType.UNKNOWN);
					}
				}
			}
		}
	}
}
