package stubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GL host's textures (there is no EGL under Robolectric): texture ids are
 * counted, and the bitmap uploaded to the bound texture (see ShadowGLUtils) is kept by id for the
 * engine stand-in, ShadowMelnorixLib, to draw.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static final Map<Integer, Bitmap> sTextures = new ConcurrentHashMap<>();
    private static int sTextureCount;
    private static int sBound;

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = ++sTextureCount;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        sBound = texture;
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) sTextures.remove(textures[offset + i]);
    }

    static void upload(Bitmap bitmap) {
        sTextures.put(sBound, bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /** The bitmap of a texture; null for none (-1 or 0) or an unknown id. */
    static Bitmap texture(int id) {
        return sTextures.get(id);
    }

    @Resetter
    public static void reset() {
        sTextures.clear();
        sBound = 0;
    }
}
