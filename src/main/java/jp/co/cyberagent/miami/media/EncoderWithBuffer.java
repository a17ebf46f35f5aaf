/*
 * Runs the video encoder on its own Looper thread, fed by rendering calls on the GL thread. Each
 * frame is drawn between beginCaptureFrame and endCaptureFrame into an input surface.
 * endCaptureFrame reads the drawn pixels back as RGBA, converts them to YUV and posts them as a
 * message. EncoderHandler hands each message to EncoderCoreWithBuffer on the encoder thread.
 * startEncoder and stopEncoder block on mReadyFence until that thread has created its handler or
 * finished saving. The required order is initialize, then startEncoder, then capture frames, then
 * stopEncoder.
 */
package jp.co.cyberagent.miami.media;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.MediaType;

public class EncoderWithBuffer extends Encoder implements Runnable {
    protected final static MiamiLogger log = LoggerFactory.getGeneral(EncoderWithBuffer.class);


    /**
     * True from the moment run creates the handler until handleStopEncoder runs. While it is
     * false, offerEncoder drops frames.
     */
    protected boolean mReady;
    /**
     * Set by startEncoder before the thread starts and cleared by handleStopEncoder. The capture
     * methods do nothing while it is false.
     */
    protected boolean mRunning;

    protected EncoderCoreWithBuffer mEncoderCore;
    protected WindowSurface mWindowSurface;
    protected WindowSurface mInputWindowSurface;

    protected File mOutputFile;
    protected int mWidth;
    protected int mHeight;
    protected int mWinWidth;
    protected int mWinHeight;
    protected float mRatio;
    /**
     * Guards mReady, mRunning and the handler's creation, and keeps a stop from releasing the
     * surfaces in the middle of a frame. It is also the monitor that startEncoder and stopEncoder
     * wait on.
     */
    protected Object mReadyFence = new Object();
    // sync objects

    protected static final int MSG_STOP_ENCODER = 1;
    protected static final int MSG_OFFER_ENCODER = 2;

    /**
     * Written on the encoder thread and read on calling threads, so it is volatile.
     */
    protected volatile EncoderHandler mHandler;


    @Override
    public boolean initialize(int width, int height, float ratio, int bitRate, File outputFile, boolean isLive)
            throws IOException {
        mWidth = width;
        mHeight = height;
        mWinWidth = MiamiHelper.getWinWidth();
        mWinHeight = MiamiHelper.getWinHeight() - MiamiHelper.getStatusBarHeight();
        mRatio = ratio;
        mOutputFile = outputFile;

        // The core's constructor already configures and starts the codec, so encoding can begin
        // before startEncoder.
        mEncoderCore = new EncoderCoreWithBuffer(width, height, bitRate, mOutputFile, isLive);
        mWindowSurface = new WindowSurface();

        int surfaceWidth = MiamiHelper.getWinWidth();
        int surfaceHeight = MiamiHelper.getWinHeight() - MiamiHelper.getStatusBarHeight();
        // Sized to the window without the status bar, the same size as mWinWidth by mWinHeight.
        mInputWindowSurface = new WindowSurface(surfaceWidth, surfaceHeight);

        return true;
    }

    @Override
    public void startEncoder() {
        synchronized (mReadyFence) {
            if (mRunning) {
                return;
            }
            mRunning = true;
            new Thread(this, "EncoderWithBuffer").start();
            // wait releases the lock, which lets run enter its synchronized block and set mReady.
            // The loop keeps waiting through spurious wakeups and interrupts.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void stopEncoder(boolean withSaving) {
        synchronized (mReadyFence) {
            if (!mRunning) {
                return;
            }
            // withSaving is boxed as a Boolean in msg.obj, and EncoderHandler unboxes it.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ENCODER, withSaving));
            // Blocks until handleStopEncoder on the encoder thread clears mRunning and notifies.
            // Any frames queued before the stop message are encoded first.
            while (mRunning) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                    // ignore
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
        // The lock keeps a stop on the encoder thread from releasing the input surface between
        // the check and its use.
        synchronized (mReadyFence) {
            if (isRunning()) {
                mInputWindowSurface.makeCurrent();

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // The viewport is scaled by mRatio. For a 1080x1920 window with a ratio of 0.5,
                // drawing goes to 540x960.
                GLES20.glViewport(0, 0, (int)(mWinWidth * mRatio), (int)(mWinHeight * mRatio));
            }
        }
    }

    @Override
    public void endCaptureFrame() {
        synchronized (mReadyFence) {
            if (isRunning()) {
                mInputWindowSurface.swapBuffers();

                // A frame is read back only while fewer than mMaxBufferCount frames are in flight
                // in the codec. Otherwise it is skipped, but the surface is still swapped and the
                // window restored.
                if (mEncoderCore.canOfferEncoder()) {
                    // RGBA uses 4 bytes per pixel, so 640x480 needs 1,228,800 bytes. The read
                    // covers the mWidth by mHeight block at the surface's lower-left origin.
                    ByteBuffer buffer = ByteBuffer.allocate(mWidth * mHeight * 4);
                    buffer.position(0);
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

                    offerEncoder(RgbToYUV420.convert(buffer.array(), mWidth, mHeight, true));
                }

                // Switches back to the display surface with a full-window viewport so that later
                // drawing goes to the screen.
                mWindowSurface.makeCurrent();
                GLES20.glViewport(0, 0, mWinWidth, mWinHeight);
            }
        }
    }


    /**
     * Only posts the bytes; encoding happens later on the encoder thread. Before start or after
     * stop the bytes are silently dropped.
     */
    protected void offerEncoder(byte[] input) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OFFER_ENCODER, input));
        }
    }

    @Override
    public void run() {
        // A Handler binds to the Looper of the thread that creates it, so prepare must come before
        // new EncoderHandler.
        Looper.prepare();

        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startEncoder, which is waiting for mReady.
            mReadyFence.notify();
        }

        // Runs until handleStopEncoder resets the state and quits the Looper. The handler is
        // then dropped, unless a startEncoder since the stop has set mRunning for a new thread.
        Looper.loop();

        synchronized (mReadyFence) {
            if (!mRunning) {
                mHandler = null;
            }
        }
    }

    protected void handleOfferEncoder(byte[] input) {
        // Runs on the encoder thread. false means the core caught an error, and recording then
        // ends as a stop with saving, so the listener is still told the outcome.
        boolean canContinueRecording = mEncoderCore.offerEncoder(input);
        if (!canContinueRecording) {
            handleStopEncoder(true);
        }
    }

    /**
     * Runs on the encoder thread, either from a stop message or after a failed offer. The file is
     * finalized before the codec is released. The finally block resets the state, wakes
     * stopEncoder and quits the Looper even if saving or releasing throws.
     */
    protected void handleStopEncoder(boolean withSaving) {
        synchronized (mReadyFence) {
            boolean isSavedCorrectly = false;
            try {
                isSavedCorrectly = mEncoderCore.saveMp4();
                mEncoderCore.release();
                mInputWindowSurface.release();
            } finally {
                // allow blocking thread to continue
                mRunning = false;
                mReady = false;
                mReadyFence.notify();

                // Ends Looper.loop in run once this message returns, and frames still queued
                // behind it are discarded.
                Looper.myLooper().quit();

                // The listener is called only when saving was requested: with the file path if the
                // muxer finished, otherwise with a failure of MediaType.UNKNOWN.
                if (mListener != null && withSaving) {
                    if (isSavedCorrectly) {
                        String filePath = mOutputFile.getAbsolutePath();
                        mListener.onRecorded(filePath);
                    } else {
                        mListener.onRecordFailure(MediaType.UNKNOWN);
                    }
                }
            }
        }
    }

    protected static class EncoderHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the encoder alive. Once the encoder is
         * collected, messages are ignored.
         */
        private WeakReference<EncoderWithBuffer> mWeakEncoder;

        public EncoderHandler(EncoderWithBuffer encoder) {
            mWeakEncoder = new WeakReference<EncoderWithBuffer>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            EncoderWithBuffer encoder = mWeakEncoder.get();
            if (encoder != null) {
                switch (what) {
                    case MSG_STOP_ENCODER:
                        boolean withSaving = (Boolean) obj;
                        encoder.handleStopEncoder(withSaving);
                        break;
                    case MSG_OFFER_ENCODER:
                        encoder.handleOfferEncoder((byte[]) obj);
                        break;
                    default:
                        // Any message code other than stop or offer throws on the encoder thread.
                        throw new RuntimeException("Unhandled msg what=" + what);
                }
            }
        }
    }
}
