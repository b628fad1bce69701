/*
 * Encodes bitmaps to H.264 through MediaCodec's byte-buffer input and writes the stream into an
 * MP4 movie built by MP4Builder over the given file. Each addFrame converts the bitmap in native
 * code from library yuv into the codec's chosen YUV layout, queues it with its presentation time,
 * and then drains whatever output is ready. The first format seen adds the movie's single video
 * track; it comes either from the codec or is rebuilt from the codec-config buffer split into SPS
 * and PPS. finish() queues end of stream, drains until it comes back, completes the movie and then
 * stops and releases the codec.
 */
package com.melnorix.videoencoding;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.melnorix.videoencoding.video.MP4Builder;
import com.melnorix.videoencoding.video.Mp4Movie;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcEncoderImplJellyBean extends AvcEncoder {

    static {
        System.loadLibrary("yuv");
    }

    private MediaCodec mCodec;
    /**
     * -5 means no track yet; onOutputFormatChange adds a track only while the field holds this
     * value, so later formats are ignored.
     */
    private int mVideoTrackIndex = -5;
    private final MP4Builder mMediaMuxer;
    private final Mp4Movie mMp4Movie = new Mp4Movie();

    private final int mColorFormat;
    /**
     * Passed as the swap argument of convertVideoFrame; getSwapUVFlag sets it to 0 or 1.
     */
    private final int mSwapUV;
    /**
     * Set once the encoder gives back the end of stream that finish() queued.
     */
    private boolean mEndOfStream;

    public AvcEncoderImplJellyBean(File outputFile, int width, int height, int fps) throws Exception {
        super(width, height, fps);

        mMp4Movie.setCacheFile(outputFile);
        mMp4Movie.setRotation(0);
        mMp4Movie.setSize(width, height);
        mMediaMuxer = new MP4Builder().createMovie(mMp4Movie);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);

        // The color format and swap flag come from the encoder that selectCodec returns, which is
        // looked up separately from the codec created above.
        MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);

        mColorFormat = selectColorFormat(codecInfo, MIME_TYPE);
        mSwapUV = getSwapUVFlag(codecInfo);

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 the format also carries stride and slice-height keys; for a width of
            // 640 the stride is 672.
            mediaFormat.setInteger("stride", width + 32);
            mediaFormat.setInteger("slice-height", height);
        }

        mCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
    }

    private int getSwapUVFlag(MediaCodecInfo codecInfo) {
        // Lowercased so the manufacturer match ignores case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        String codecName = codecInfo.getName();
        // Returns 1 only for a Qualcomm encoder on API 16 made by lge or nokia, or for
        // OMX.SEC.AVC.Encoder; every other case gives 0.
        if (codecName.contains("OMX.qcom.")) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                if (manufacturer.equals("lge") || manufacturer.equals("nokia")) {
                    return 1;
                }
            }
        } else if (codecName.equals("OMX.SEC.AVC.Encoder")) {
            return 1;
        }
        return 0;
    }

    @Override
    protected void addFrame(Bitmap bitmapFrame, long presentationTimeUsec) throws Exception {
        // A timeout of -1 blocks until an input buffer is free.
        int inputBufferId = mCodec.dequeueInputBuffer(-1);
        if (inputBufferId >= 0) {
            if (bitmapFrame != null) {
                int bufferWidth = bitmapFrame.getWidth();
                int bufferHeight = bitmapFrame.getHeight();
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = mCodec.getInputBuffer(inputBufferId);
                } else {
                    inputBuffer = mCodec.getInputBuffers()[inputBufferId];
                }
                // clear() resets position and limit so the converter writes from the start of the
                // buffer.
                inputBuffer.clear();
                // padding is 0, and the frame is written at the encoder's size mWidth x mHeight
                // rather than the bitmap's.
                convertVideoFrame(bitmapFrame, inputBuffer, mColorFormat, mWidth, mHeight, 0, mSwapUV);
                // here we calculate actual filled bitmap size
                int bufferSize = (bufferWidth * bufferHeight * 3) / 2;
                mCodec.queueInputBuffer(inputBufferId, 0, bufferSize, presentationTimeUsec, 0);
            } else {
                Log.i(TAG, "Invalid bitmap");
            }
        }
        // Runs whether or not the bitmap was queued.
        drainEncoder(presentationTimeUsec);
    }

    public static native int convertVideoFrame(Bitmap src, ByteBuffer buf, int colorFormat, int width, int height, int padding, int swap);

    @Override
    public void drainEncoder(long presentationTimeUsec) throws Exception {
        ByteBuffer[] outputBuffers = null;
        // Below API 21 output buffers come from the array fetched here; from API 21 each one is
        // fetched by index.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = mCodec.getOutputBuffers();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Waits up to TIMEOUT_USEC (10 ms) for one status; a data buffer starts the loop below,
        // and any other status ends this call after its branch.
        int outputBufferId = mCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
        if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
            Log.i(TAG, "Try Again Later");
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // not expected for an encoder
            Log.i(TAG, "Output buffer change");
            outputBuffers = mCodec.getOutputBuffers();
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i(TAG, "New Output Format");
            MediaFormat newFormat = mCodec.getOutputFormat();
            onOutputFormatChange(newFormat);
        } else if (outputBufferId < 0) {
            Log.i(TAG, "Try Again Later");
            throw new RuntimeException(
                    "unexpected result from encoder.dequeueOutputBuffer: " +
                            outputBufferId);
        } else {
            Log.i(TAG, "Data " + info.flags + " " + info.size);

            // Later buffers are taken with a zero timeout; any negative status, including a format
            // change, ends the loop.
            while (outputBufferId >= 0) {
                ByteBuffer outputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    outputBuffer = mCodec.getOutputBuffer(outputBufferId);
                } else {
                    outputBuffer = outputBuffers[outputBufferId];
                }

                byte[] outData = new byte[info.size];
                // This read advances the buffer's position, which is why the config branch resets
                // limit and position from info before reading again.
                outputBuffer.get(outData);

                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    byte[] configData = new byte[info.size];
                    outputBuffer.limit(info.offset + info.size);
                    outputBuffer.position(info.offset);
                    outputBuffer.get(configData);

                    // split the codec config at the last 00 00 00 01 start code into SPS and PPS
                    ByteBuffer spsByteBuff = null;
                    ByteBuffer ppsByteBuff = null;
                    // Scans backwards for a start code 00 00 00 01 ending at index i, stopping at
                    // i = 4, so a start code at offset 0 is never chosen. Example: 20 config bytes
                    // with the second start code at 12..15 give i = 15, SPS bytes 0..11 (12 bytes)
                    // and PPS bytes 12..19 (8 bytes).
                    for (int i = info.size - 1; i >= 0 && i > 3; i--) {
                        boolean isPps = configData[i] == 1 && configData[i - 1] == 0 && configData[i - 2] == 0 && configData[i - 3] == 0;
                        if (isPps) {
                            spsByteBuff = ByteBuffer.allocate(i - 3);
                            ppsByteBuff = ByteBuffer.allocate(info.size - (i - 3));

                            byte[] spsArr = Arrays.copyOfRange(configData, 0, i - 3);
                            spsByteBuff.put(spsArr, 0, spsArr.length).position(0);

                            byte[] ppsArr = Arrays.copyOfRange(configData, i - 3, info.size);
                            ppsByteBuff.put(ppsArr, 0, ppsArr.length).position(0);

                            break;
                        }
                    }

                    // With only a single start code no split is found, and this buffer reports no
                    // format.
                    if (spsByteBuff != null && ppsByteBuff != null) {
                        MediaFormat newFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
                        newFormat.setByteBuffer("csd-0", spsByteBuff);
                        newFormat.setByteBuffer("csd-1", ppsByteBuff);
                        onOutputFormatChange(newFormat);
                    }

                } else if (info.size > 0) {
                    ByteBuffer bb = ByteBuffer.wrap(outData);
                    bb.putInt(info.size - 4);
                    // Written to the track index that onOutputFormatChange set.
                    mMediaMuxer.writeSampleData(mVideoTrackIndex, outputBuffer, info, false);
                }

                // The buffer goes back to the codec before the end-of-stream check, so it is
                // released in both cases.
                mCodec.releaseOutputBuffer(outputBufferId, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mEndOfStream = true;
                    break;
                }
                outputBufferId = mCodec.dequeueOutputBuffer(info, 0);
            }
        }
    }

    /**
     * Finishes this AvcEncoder with its current state.
     */
    @Override
    public void finish() throws Exception {
        int inputBufferId = mCodec.dequeueInputBuffer(-1);
        if (inputBufferId >= 0) {
            // One byte at offset 0 with the end-of-stream flag and time 0; dequeueInputBuffer(-1)
            // first waits for a free buffer.
            mCodec.queueInputBuffer(inputBufferId, 0, 1, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // The frames the encoder still holds are written before the movie is finished
        while (!mEndOfStream) {
            drainEncoder(0);
        }

        mMediaMuxer.finishMovie(false);

        // stop() must come before release(); the codec cannot be used after this.
        mCodec.stop();
        mCodec.release();
    }

    /**
     * Called both for the codec's format-change status and for a split codec config; whichever
     * comes first sets the track.
     */
    private void onOutputFormatChange(MediaFormat mediaFormat) throws Exception {
        if (mVideoTrackIndex == -5) { //first time
            mVideoTrackIndex = mMediaMuxer.addTrack(mediaFormat, false);
        }
    }
}
