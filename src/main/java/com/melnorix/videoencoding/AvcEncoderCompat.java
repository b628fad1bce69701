/*
 * Creates the encoder for the running API level: the surface-based KitKat encoder on API 19 and
 * up, otherwise the JellyBean one. If the KitKat constructor throws, the JellyBean encoder is
 * created instead.
 */
package com.melnorix.videoencoding;

import android.os.Build;

import java.io.File;

public class AvcEncoderCompat {

    public static AvcEncoder createAvcEncoder(File outputListFile, int width, int height, int fps) throws Exception {
        AvcEncoder encoder;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                encoder = new AvcEncoderImplKitKat(outputListFile, width, height, fps);
            } else {
                encoder = new AvcEncoderImplJellyBean(outputListFile, width, height, fps);
            }
        } catch (Exception e) {
            // The JellyBean encoder that just failed is not made again
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Below API 19 the exception reaches the caller unchanged.
                throw e;
            }
            //fallback to JellyBean encoder
            encoder = new AvcEncoderImplJellyBean(outputListFile, width, height, fps);
        }
        return encoder;
    }
}
