package com.melnorix.videoencoding;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes bitmaps drawn onto the encoder's input surface and muxes the result into an MP4 file.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AvcEncoderImplKitKat extends AvcEncoder {

    /**
     * Created by the encoder after configure() and before start(). Released in finish().
     */
    private Surface mSurface;

    private MediaCodec mEncoder;
    private boolean mEndOfInputStream;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaMuxer mMuxer;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    /**
     * Counts the samples written, one a frame, so each gets its own frame's time.
     */
    private int mSampleIndex;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public AvcEncoderImplKitKat(File outputFile, int width, int height, int fps) throws IOException {
        super(width, height, fps);
        mEndOfInputStream = false;
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        if (VERBOSE) Log.d(TAG, "format: " + format);

        selectCodec(MIME_TYPE);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mEncoder.createInputSurface();
        Log.i(TAG, mSurface.isValid() + "");
        mEncoder.start();

        // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
        // because our MediaFormat doesn't have the Magic Goodies.  These can only be
        // obtained from the encoder after it has started processing data.
        //
        // We're not actually interested in multiplexing audio.  We just want to convert
        // the raw H.264 elementary stream we get from MediaCodec into a .mp4 file.
        try {
            mMuxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            mEncoder.release();
            mSurface.release();
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // Track and muxer start wait for INFO_OUTPUT_FORMAT_CHANGED, which carries the codec
        // config the muxer needs.
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    /**
     * Wraps up current encoding and release all resources the encoder uses.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void finish() {
        // Set before draining so drainEncoder sends EOS and keeps spinning until the end-of-stream
        // flag arrives.
        mEndOfInputStream = true;
        // Advances the frame counter; the final samples still get their own frames' times.
        drainEncoder(nextPresentationTime()); // force to encode last frame
        if (VERBOSE) Log.d(TAG, "releasing encoder objects");
        // Released in this order: encoder, then surface, then muxer, after the last samples are
        // written.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mMuxer != null) {
            // A muxer is started only once the encoder gave its output format
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void addFrame(Bitmap bitmap, long presentationTimeUsec) {
        // Locks the whole surface. The bitmap is drawn at the origin without scaling, and posting
        // the canvas queues it as encoder input.
        Canvas canvas = mSurface.lockCanvas(null);

        canvas.drawBitmap(bitmap, 0, 0, null);

        mSurface.unlockCanvasAndPost(canvas);

        drainEncoder(presentationTimeUsec);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void drainEncoder(long presentationTimeUsec) {
        // The first dequeue waits up to 200 ms for the frame just posted. Later ones wait 10 ms.
        long timeoutUsec = 200000;

        if (VERBOSE) Log.d(TAG, "drainEncoder(" + mEndOfInputStream + ")");

        if (mEndOfInputStream) {
            if (VERBOSE) Log.d(TAG, "sending EOS to encoder");
            // Only valid for surface input, which this encoder uses.
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            encoderOutputBuffers = mEncoder.getOutputBuffers();
        }
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, timeoutUsec);
            // only the first dequeue waits longer
            timeoutUsec = TIMEOUT_USEC;
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!mEndOfInputStream) {
                    // During normal frames the loop stops when nothing is ready. After EOS it
                    // loops until the end-of-stream flag.
                    break;      // out of while
                } else {
                    if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    // addTrack is allowed only before the muxer starts, so a second format change
                    // cannot be taken.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                ByteBuffer encodedData;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    encodedData = mEncoder.getOutputBuffer(encoderStatus);
                } else {
                    encodedData = encoderOutputBuffers[encoderStatus];
                }

                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // A zero size skips the write below, but the buffer is still released.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo (not needed?)
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    // Samples come out in frame order, also those drained later, so the n-th
                    // sample gets the n-th frame's time.
                    mBufferInfo.presentationTimeUs = mSampleIndex++ * ONE_MILLION / mFps;
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    if (VERBOSE) {
                        Log.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer");
                    }
                }

                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // The loop ends here at end of stream, which is expected only once finish() has
                // set mEndOfInputStream.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!mEndOfInputStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }
}
