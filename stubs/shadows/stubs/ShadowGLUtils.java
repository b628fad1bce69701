package stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GL host's texture upload: the bitmap goes to the bound texture of ShadowGLES20.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        ShadowGLES20.upload(bitmap);
    }
}
