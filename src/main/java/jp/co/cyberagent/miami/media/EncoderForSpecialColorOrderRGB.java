/*
 * Does the same per-frame capture as EncoderWithBuffer, except that RgbToYUV420.convert receives
 * false instead of true for its last argument. Starting, stopping and encoding are all inherited.
 */
package jp.co.cyberagent.miami.media;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * for RGB
 *
 */
public class EncoderForSpecialColorOrderRGB extends EncoderWithBuffer {

    @Override
    public void endCaptureFrame() {
        synchronized (mReadyFence) {
            if (isRunning()) {
                mInputWindowSurface.swapBuffers();

                if (mEncoderCore.canOfferEncoder()) {
                    ByteBuffer buffer = ByteBuffer.allocate(mWidth * mHeight * 4);
                    buffer.position(0);
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                    // Only the last argument differs from the parent class's endCaptureFrame.
                    offerEncoder(RgbToYUV420.convert(buffer.array(), mWidth, mHeight, false));
                }

                mWindowSurface.makeCurrent();
                GLES20.glViewport(0, 0, mWinWidth, mWinHeight);
            }
        }
    }


}
