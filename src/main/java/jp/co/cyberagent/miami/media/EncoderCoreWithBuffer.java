/*
 * Feeds raw frame bytes into a MediaCodec video encoder that uses ByteBuffers, and passes the
 * encoded output to an Mp4VideoMuxer. The constructor configures and starts the codec. After that,
 * each offerEncoder call queues one input frame and then drains every output buffer that is ready.
 * The codec-config buffer is split into sps and pps for the muxer, and every other buffer is added
 * as a frame. A counter of frames queued but not yet drained backs canOfferEncoder, so callers can
 * skip frames when the codec falls behind. saveMp4 finalizes the file and release frees the codec.
 */
package jp.co.cyberagent.miami.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

public class EncoderCoreWithBuffer {
    private static final MiamiLogger log = LoggerFactory.getGeneral(EncoderCoreWithBuffer.class);

    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;

    private Mp4VideoMuxer mMuxer;

    /**
     * When false, output timestamps are rewritten to an even spacing. When true, the timestamps
     * the codec reports, which come from capture time, are kept.
     */
    private boolean mIsLive = true;
    /**
     * Holds -1 until the first non-live frame arrives, then holds the last timestamp written, in
     * microseconds.
     */
    private long mPrensentationTimeUs = -1;

    private static final int MAX_BUFFER_MEMORY = 1024 * 1024 * 15;
    /**
     * Goes up once per queued input and down once per dequeued output buffer. It is volatile
     * because canOfferEncoder reads it on the capturing thread while offerEncoder changes it on
     * the encoder thread.
     */
    private volatile int mCurrentBufferCount;
    private int mMaxBufferCount;

    public EncoderCoreWithBuffer(int width, int height, int bitRate, File outputFile, boolean isLive) throws IOException {
        mIsLive = isLive;
        mMuxer = new Mp4VideoMuxer(outputFile, width, height);
        mBufferInfo = new MediaCodec.BufferInfo();

        mCurrentBufferCount = 0;
        // This is how many RGBA frames fit in 15 MiB. For 640x480 each frame is 1,228,800 bytes,
        // so 15,728,640 / 1,228,800 truncates to 12. A single frame larger than 15 MiB gives 0,
        // and then canOfferEncoder returns false for every frame.
        mMaxBufferCount = MAX_BUFFER_MEMORY / (width * height * 4);

        MediaCodecHelper.Codec codec = MediaCodecHelper.selectVideoCodec(Encoder.MIME_TYPE);
        String codecName = codec.codecName;
        int colorFormat = codec.colorFormat;
        MediaFormat format = MediaFormat.createVideoFormat(Encoder.MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Encoder.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Encoder.IFRAME_INTERVAL);

        mEncoder = MediaCodec.createByCodecName(codecName);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    public boolean canOfferEncoder() {
        log.debug("mCurrentBufferCount: " + mCurrentBufferCount);

        return mCurrentBufferCount < mMaxBufferCount;
    }

    public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            // Setting the field to null makes any later call to release do nothing.
            mEncoder = null;
        }
    }

    public boolean saveMp4() {
        return mMuxer.finalizeTrack();
    }

    @SuppressWarnings("deprecation")
    public boolean offerEncoder(byte[] input) {

        try {
            // Waits up to 10 ms for a free input slot. If none is free, this frame's bytes are
            // dropped, but the output below is still drained.
            int inputBufferIndex = mEncoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                mCurrentBufferCount++;

                ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
                inputBuffers[inputBufferIndex].clear();
                inputBuffers[inputBufferIndex].put(input);

                // Uses capture time in microseconds, the unit MediaCodec expects for presentation
                // timestamps.
                long presentationTime = System.nanoTime() / 1000;

                mEncoder.queueInputBuffer(inputBufferIndex, 0, input.length, presentationTime, 0);
            }

            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();

            // Loops until 10 ms pass with no output, so one call handles every output buffer that
            // is ready, not just the one for this frame.
            while (true) {
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Reloads the array so that later lookups by index use the codec's current
                    // buffers.
                    encoderOutputBuffers = mEncoder.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // not expected for an encoder, this status is not reached in this method
                    log.warning("This status is not expected in this encoding method(for under android4.3), ignore");

                } else if (encoderStatus < 0) {
                    log.warning("Wrong encoder status: " + encoderStatus);
                    // let's ignore it
                } else {
                    // Every output buffer counts back one frame, including the config buffer.
                    mCurrentBufferCount--;

                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // Copies only the valid region, from offset to offset+size, into a fresh array
                    // that the muxer receives.
                    final byte[] outData = new byte[mBufferInfo.size];
                    encoderOutputBuffer.position(mBufferInfo.offset);
                    encoderOutputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    encoderOutputBuffer.get(outData);

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // parsing sps/pps

                        ByteBuffer spsPpsBuffer = ByteBuffer.wrap(outData);
                        if (spsPpsBuffer.getInt() == 0x00000001) {
                            log.debug("parsing sps/pps");
                        } else {
                            log.debug("something is amiss?");
                        }
                        // seek to the start code in front of the pps
                        while (!(spsPpsBuffer.get() == 0x00 && spsPpsBuffer.get() == 0x00 && spsPpsBuffer.get() == 0x00 && spsPpsBuffer.get() == 0x01)) {
                            // do nothing;
                        }

                        // The position now points just past the pps start code. For example, take
                        // a start code, a header byte, 10 sps bytes, a start code, a header byte
                        // and 4 pps bytes, 24 bytes in total. Then ppsIndex is 19, sps takes the
                        // 19-9 = 10 bytes from index 5, and pps takes the 24-20 = 4 bytes from
                        // index 20. The start codes and the header byte of each are left out.
                        int ppsIndex = spsPpsBuffer.position();
                        byte[] sps = new byte[ppsIndex - 8 - 1];
                        System.arraycopy(outData, 5, sps, 0, sps.length);

                        byte[] pps = new byte[outData.length - (ppsIndex + 1)];
                        System.arraycopy(outData, ppsIndex + 1, pps, 0, pps.length);
                        mMuxer.setSpsAndPps(sps, pps);
                        // A size of 0 keeps the config data from being added as a frame below,
                        // while the buffer is still released.
                        mBufferInfo.size = 0;
                    }

                    if (mBufferInfo.size != 0) {
                        log.debug("frameEncoded!");

                        // when not live, space the timestamps evenly by the frame rate
                        if (!mIsLive) {
                            if (mPrensentationTimeUs < 0) {
                                mPrensentationTimeUs = mBufferInfo.presentationTimeUs;
                            } else {
                                // The codec's timestamp is replaced by one frame period after the
                                // previous frame. At 30 fps that is 1000000/30 = 33,333 µs with
                                // integer division, so the second frame gets first+33,333.
                                mPrensentationTimeUs += 1000000L / Encoder.getFrameRate();
                                mBufferInfo.presentationTimeUs = mPrensentationTimeUs;
                            }
                        }
                        mMuxer.addFrame(outData, mBufferInfo.presentationTimeUs);
                    }

                    // Returns the buffer to the codec whether or not it was muxed, so the codec
                    // can reuse it.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;

                    }

                }
            }
            return true;
        } catch (Throwable t) {
            // Any failure is logged and reported as false. EncoderWithBuffer.handleOfferEncoder
            // reacts to false by stopping and saving.
            log.error(t.getMessage());
        }
        return false;

    }

}
