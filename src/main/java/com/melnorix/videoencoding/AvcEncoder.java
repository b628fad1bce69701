/*
 * Shared base for the H.264 encoders. It picks an encoder from MediaCodecList, clamps a requested
 * size and frame rate to what that encoder supports, and chooses an input color format the encoder
 * accepts. Callers pass bitmaps to addFrame(Bitmap), which stamps each one with the next
 * presentation time from a per-instance frame counter and hands it to the subclass; finish()
 * follows the last frame. Below API 21, or when the codec rejects the type, the size, rate and
 * color checks fall back to defaults or to the requested values.
 */
package com.melnorix.videoencoding;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import com.melnorix.videoencoding.video.VideoSize;

public abstract class AvcEncoder {

    protected static final String TAG = "MediaCodecEnder";
    protected static final boolean VERBOSE = true;

    protected final int mWidth;
    protected final int mHeight;
    protected final int mFps;

    /**
     * Starts at -1 because nextPresentationTime increments before use, so the first frame gets
     * index 0.
     */
    private int mFrameIndex = -1;

    protected static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding

    protected static final int IFRAME_INTERVAL = 15;          // 15 seconds between I-frames
    protected static final int BIT_RATE = 700 * 1000;         // 700kbps
    /**
     * Dequeue timeout in microseconds, i.e. 10 ms.
     */
    protected static final long TIMEOUT_USEC = 10000;

    /**
     * Microseconds per second, used to turn frame indices into presentation times.
     */
    protected static final long ONE_MILLION = 1000000L;

    public AvcEncoder(int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFps = frameRate;
    }

    /*
     * A size the encoder supports is kept. Otherwise looks for a width aligned to 16 whose height,
     * keeping the aspect ratio, is also a whole multiple of 16 and supported by the encoder. Falls
     * back to 640x480.
     */
    public static VideoSize getSupportedVideoSizeFor(int width, int height) {
        try {
            MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MIME_TYPE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                if (!videoCaps.isSizeSupported(width, height)) {
                    Range<Integer> widths = videoCaps.getSupportedWidths();
                    int boundedWidth = Math.min(width, widths.getUpper());
                    // Example: a 2:1 request of 1000x500 that the encoder rejects, with an upper
                    // width bound of 1920, starts the search at 1000, skips widths not divisible
                    // by 16, and at 992 gets height 496, a multiple of 16, so 992x496 is returned
                    // if supported.
                    int correctedWidth = Math.max(boundedWidth, widths.getLower());
                    int potentialWidth = correctedWidth;
                    float potentialHeight;
                    do {
                        if (potentialWidth % 16 == 0) {
                            // The ratio is computed in float, so the height may be fractional; the
                            // checks below accept it only when it is a whole multiple of 16.
                            potentialHeight = potentialWidth / ((float) width / height);
                            if (potentialHeight % 16 == 0) {
                                if (potentialHeight == Math.floor(potentialHeight)) {
                                    if (videoCaps.isSizeSupported(potentialWidth, (int) potentialHeight)) {
                                        return new VideoSize(potentialWidth, (int) potentialHeight);
                                    }
                                }
                            }
                        }
                        potentialWidth--;
                    } while (potentialWidth >= widths.getLower());
                } else {
                    return new VideoSize(width, height);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Reached below API 21, when the codec rejects the type, or when no width down to the
        // lower bound gives a usable size.
        return new VideoSize(640, 480);
    }

    protected double selectFrameRate(MediaCodecInfo codecInfo, int width, int height) {
        try {
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MIME_TYPE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                Range<Double> frameRates = videoCaps.getSupportedFrameRatesFor(width, height);
                // Example: a supported range of 1 to 30 fps and an mFps of 60 give 30.0; an mFps
                // inside the range is returned unchanged.
                double boundedFrameRate = Math.min(mFps, frameRates.getUpper());
                return Math.max(boundedFrameRate, frameRates.getLower());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Below API 21 or on IllegalArgumentException, the requested rate is used as is.
        return mFps;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int resultColorFormat;
        try {
            // Stays 0 if the codec lists no recognized format, so callers get 0 rather than an
            // exception.
            resultColorFormat = 0;
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormat = capabilities.colorFormats[i];
                if (isRecognizedFormat(colorFormat)) {
                    resultColorFormat = colorFormat;
                    // on OMX.SEC.AVC.Encoder keep looking past YUV420Planar
                    if (!(codecInfo.getName().equals("OMX.SEC.AVC.Encoder")
                            && colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                        return resultColorFormat;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // If the codec rejects the type, YUV420 semi-planar is assumed.
            resultColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        return resultColorFormat;
    }

    /**
     * Accepts the YUV 4:2:0 layouts listed, two of them vendor-specific; selectColorFormat skips
     * all others.
     */
    private static boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                // TI YUV420PackedSemiPlanar
                return true;
            default:
                return false;
        }
    }

    // returns the first encoder for the type that is not OMX.SEC.avc.enc,
    // otherwise the last matching one
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static MediaCodecInfo selectCodec(String mimeType) {
        // Stays null if no encoder lists the type, and that null is then returned.
        MediaCodecInfo lastCodecInfo = null;
        //dynamically get codec list
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // Decoders are skipped; only encoders are considered.
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                // Type names are compared ignoring case.
                if (type.equalsIgnoreCase(mimeType)) {
                    lastCodecInfo = codecInfo;
                    if (!lastCodecInfo.getName().equals("OMX.SEC.avc.enc")) {
                        return lastCodecInfo;
                    }
                    if (lastCodecInfo.getName().equals("OMX.SEC.AVC.Encoder")) {
                        return lastCodecInfo;
                    }
                }
            }
        }
        // null in case no codec was found
        return lastCodecInfo;
    }

    protected long nextPresentationTime() {
        mFrameIndex++;
        // Example at 30 fps: frames 0, 1, 2 give 0, 33333, 66666 µs. ONE_MILLION is long, so the
        // product is computed in long. An mFps of 0 throws ArithmeticException.
        return mFrameIndex * ONE_MILLION / mFps;
    }

    abstract protected void addFrame(Bitmap bitmap, long presentationTimeUsec) throws Exception;

    /**
     * Each call takes the next time from nextPresentationTime, so frames are spaced 1/mFps seconds
     * apart no matter when they arrive.
     */
    public void addFrame(Bitmap bitmap) throws Exception {
        long presentationTimeUsec = nextPresentationTime();
        addFrame(bitmap, presentationTimeUsec);
    }

    abstract public void finish() throws Exception;

    /**
     * Both subclasses call this after each frame and from finish() to pull encoded output into
     * their file.
     */
    public abstract void drainEncoder(long presentationTimeUsec) throws Exception;
}
