package stubs;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the GL surface, which Robolectric cannot make (no EGL): the GL thread runs queued
 * events, and once the view has a size (again on each size change) this plays the surface by
 * calling the Renderer's onSurfaceCreated and onSurfaceChanged on that thread. Nothing is drawn
 * on screen; rendering to bitmaps goes through the engine stand-in, ShadowMelnorixLib.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurface extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView mView;

    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer) {
        reflector(GLSurfaceViewReflector.class, mView).setRenderer(renderer);
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mWidth, mHeight;
            private boolean mCreated;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = right - left, height = bottom - top;
                if (width == 0 || height == 0 || (width == mWidth && height == mHeight)) return;
                mWidth = width;
                mHeight = height;
                final boolean create = !mCreated;
                mCreated = true;
                mView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (create) renderer.onSurfaceCreated(null, null);
                        renderer.onSurfaceChanged(null, width, height);
                    }
                });
            }
        });
    }

    @Resetter
    public static void reset() {
        ShadowGLSurfaceView.reset();
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
