package com.melnorix.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.MelnorixLib;
import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.listeners.RenderToBitmapListener;
import com.melnorix.sdk.listeners.RenderToImageListener;
import com.melnorix.sdk.utils.Utils;
import com.melnorix.sdk.utils.ZoomDragDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing canvas: a GL surface rendered by the native engine. One finger draws; two fingers
 * pan and zoom the canvas inside the view. Engine calls that need the GL context are queued on the
 * GL thread.
 */
public class MelnorixView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * DEFAULT takes the view's size, SQUARE the largest square and BOND_PAPER the largest
     * portrait 8.5 x 11 sheet that fit in the view.
     */
    public enum CanvasSize {DEFAULT, SQUARE, BOND_PAPER}

    private final MelnorixLib mMelnorixLib = new MelnorixLib();
    private CanvasSize mCanvasSize = CanvasSize.DEFAULT;
    private ZoomDragDetector mZoomDragDetector;
    private Bitmap mBackgroundImage;
    /**
     * -1 while the background image is not on the GL surface.
     */
    private int mBackgroundTextureId = -1;
    private int mCanvasWidth;
    private int mCanvasHeight;

    public MelnorixView(Context context) {
        super(context);
        init();
    }

    public MelnorixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        setRenderer(this);
        mZoomDragDetector = new ZoomDragDetector(getContext()) {
            @Override
            protected void onTouchEvent(MotionEvent event) {
                // Read now: the detector recycles the events it makes
                final float x = event.getX();
                final float y = event.getY();
                final int action = event.getActionMasked();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (action == MotionEvent.ACTION_DOWN) {
                            mMelnorixLib.touchBegan(x, y);
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            mMelnorixLib.touchMoved(x, y);
                        } else if (action == MotionEvent.ACTION_UP) {
                            mMelnorixLib.touchEnded(x, y);
                        } else if (action == MotionEvent.ACTION_CANCEL) {
                            mMelnorixLib.touchCancel();
                        }
                    }
                });
            }

            @Override
            protected void onTransform(float s, float sx, float sy, float tx, float ty) {
                updateViewPort();
            }
        };
    }

    public void setCanvasEventsListener(MelnorixCanvasEventsListener listener) {
        mMelnorixLib.setEventListener(listener);
    }

    /**
     * Takes effect when the surface is next created or resized.
     */
    public void setCanvasSize(CanvasSize canvasSize) {
        mCanvasSize = canvasSize;
    }

    public void setBackgroundImage(Bitmap bitmap) {
        mBackgroundImage = bitmap;
        if (mCanvasWidth > 0) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    loadBackgroundImage();
                }
            });
        }
    }

    /**
     * The image is turned upright by its stored orientation.
     *
     * @throws IOException when the uri cannot be read as an image
     */
    public void setBackgroundImage(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) in.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        int orientation = Utils.getImageOrientation(getContext(), uri);
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        setBackgroundImage(bitmap);
    }

    private void loadBackgroundImage() {
        if (mBackgroundImage != null) {
            // The image replaces the one before
            if (mBackgroundTextureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{mBackgroundTextureId}, 0);
            }
            mBackgroundTextureId = bitmapToTexture(mBackgroundImage);
            mMelnorixLib.setBackgroundImage(mBackgroundTextureId, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());
        }
    }

    /**
     * Must run on the GL thread.
     */
    public static int bitmapToTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

    /**
     * Each brush's thumbnail resource is resolved here.
     */
    public List<DLBrush> getBrushes() {
        List<DLBrush> brushes = mMelnorixLib.brushes();
        if (brushes != null) {
            for (DLBrush brush : brushes) {
                brush.resolveResId(getContext());
            }
        }
        return brushes;
    }

    /**
     * @param size 0 for the brush's own size
     * @return false when the engine does not know the brush
     */
    public boolean setBrush(DLBrush brush, int size) {
        return mMelnorixLib.setBrush(brush.getBrushID(), size, brush.getColor().getValues(), brush.getColorName());
    }

    public void undo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mMelnorixLib.undo();
            }
        });
    }

    public void redo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mMelnorixLib.redo();
            }
        });
    }

    /**
     * Writes the drawing's data to a file, on the GL thread.
     */
    public void save(final File file) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mMelnorixLib.save(file.getAbsolutePath());
            }
        });
    }

    /**
     * Renders the drawing over a texture (-1 or 0 for none). The listener is called on the GL
     * thread.
     */
    public void renderWithBackground(final int textureId, final RenderToBitmapListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = listener.getBitmap(mMelnorixLib.getAccumTextWidth(), mMelnorixLib.getAccumTextHeight());
                mMelnorixLib.getPixelsWithoutBackground(bitmap, textureId);
                listener.onImageRendered(bitmap);
            }
        });
    }

    /**
     * Loads a drawing's data file into the canvas (a missing file gives an empty canvas) and
     * renders it. The listener is called on the GL thread.
     */
    public void loadAndRender(final File file, final int textureId, final RenderToBitmapListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = listener.getBitmap(mMelnorixLib.getAccumTextWidth(), mMelnorixLib.getAccumTextHeight());
                mMelnorixLib.loadAndRender(file.getAbsolutePath(), textureId, bitmap);
                listener.onImageRendered(bitmap);
            }
        });
    }

    /**
     * Renders the drawing over its background image. The listener is called on the UI thread.
     */
    public void renderFullCanvas(final RenderToImageListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
                mMelnorixLib.getAccumTextPixels(bitmap, mBackgroundTextureId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageRendered(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mZoomDragDetector.processTouchEvent(event);
        return true;
    }

    /**
     * Shows the canvas where the detector's matrix puts it.
     */
    private void updateViewPort() {
        float[] values = new float[9];
        mZoomDragDetector.getTransformation().getValues(values);
        final float scale = values[Matrix.MSCALE_X];
        final float x = values[Matrix.MTRANS_X];
        final float y = values[Matrix.MTRANS_Y];
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mMelnorixLib.setViewPort(x, y, mCanvasWidth * scale, mCanvasHeight * scale);
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface holds no textures
        mBackgroundTextureId = -1;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mMelnorixLib.onInitBegan(this);
        if (mCanvasSize == CanvasSize.SQUARE) {
            mCanvasWidth = mCanvasHeight = Math.min(width, height);
        } else if (mCanvasSize == CanvasSize.BOND_PAPER) {
            mCanvasWidth = Math.min(width, (int) (height * 8.5f / 11f));
            mCanvasHeight = (int) (mCanvasWidth * 11f / 8.5f);
        } else {
            mCanvasWidth = width;
            mCanvasHeight = height;
        }
        mMelnorixLib.init(mCanvasWidth, mCanvasHeight, 4, getResources().getDisplayMetrics().density, Color.WHITE);
        loadBackgroundImage();

        // The canvas starts centred in the view and may zoom in up to four times
        float scale = Math.min((float) width / mCanvasWidth, (float) height / mCanvasHeight);
        mZoomDragDetector.setScaleLimit(scale, scale * 4);
        mZoomDragDetector.setPosLimit(0, 0, mCanvasWidth, mCanvasHeight, width, height);
        mZoomDragDetector.reset(scale, (width - mCanvasWidth * scale) / 2, (height - mCanvasHeight * scale) / 2);
        mZoomDragDetector.reset();
        mMelnorixLib.onInit(this);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mMelnorixLib.step();
    }

    @Override
    protected void onDetachedFromWindow() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mMelnorixLib.releaseCanvas();
            }
        });
        mMelnorixLib.onDestroy(this);
        super.onDetachedFromWindow();
    }
}
