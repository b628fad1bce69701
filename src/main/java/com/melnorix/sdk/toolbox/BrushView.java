/*
 * Draws a brush preview scaled to the view's width from a template image laid out as a horizontal
 * strip of equal segments. Once a brush is set, onDraw loads or rescales the template and shares
 * it across views through a static map keyed by drawable id. It then layers segments into a
 * per-view cache bitmap: segment 2 tinted a darker shade of the brush colour, segment 1 tinted the
 * colour itself, segment 0 untinted, and segment 3 in dark gray only for very dark colours.
 * setBrush and setColor request repaints.
 */
package com.melnorix.sdk.toolbox;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.melnorix.sdk.R;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.canvas.DLColor;

import java.util.WeakHashMap;

public class BrushView extends View {

    /**
     * Shared templates hold the scaling made for whichever view last decoded them.
     */
    private static WeakHashMap<Integer, Bitmap> sTemplates = new WeakHashMap<>();
    private int mSegmentsCount;
    /**
     * -1 means no template has been chosen yet.
     */
    private int mTemplateResId = -1;
    private Bitmap mBitmap;
    private int mSrcWidth;
    private int mSrcHeight;
    private Brush mBrush;

    public BrushView(Context context) {
        super(context);
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrushView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BrushView(Context context, AttributeSet attrs, int defStyleAttr,
                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTemplateRes(int resDrawableId, int segmentsCount) {
        mTemplateResId = resDrawableId;
        mSegmentsCount = segmentsCount;
        // Clearing the bitmap makes onDraw fetch or decode the new template.
        mBitmap = null;
        postInvalidate();
    }

    private Bitmap mCache;

    /**
     * Holds one scratch bitmap per tinted segment 1 to 3, indexed channel - 1 and shared by all
     * instances.
     */
    private static final Bitmap[] sRenderBuffer = new Bitmap[3];

    public void setColor(DLColor color) {
        if (mBrush != null) {
            mBrush.setColor(color);
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // This draw only installs the default template, which asks for a repaint. Nothing is
        // drawn before a brush is set.
        if (mTemplateResId == -1) {
            setTemplateRes(R.drawable.brush_ballpoint, 4);
        } else if (mBrush != null) {
            int width = getWidth();
            // A held bitmap can be found recycled when another view rescaled the shared template.
            if (mBitmap == null || mBitmap.isRecycled()) {
                mBitmap = sTemplates.get(mTemplateResId);
                if (mBitmap != null) {
                    int w = mBitmap.getWidth() / mSegmentsCount;
                    // A shared template scaled for another width is recycled; any other view still
                    // holding it sees isRecycled and reloads on its next draw.
                    if (w != width) {
                        mBitmap.recycle();
                    }
                    if (mBitmap.isRecycled()) {
                        mBitmap = null;
                    }
                }
                if (mBitmap == null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            mTemplateResId);
                    int w = bitmap.getWidth() / mSegmentsCount;
                    int h = bitmap.getHeight();
                    // Example: a 400x100 template with 4 segments has w=100; for a 150 px wide
                    // view it becomes 600x150, so each segment is 150 wide and keeps its aspect
                    // ratio.
                    if (w != width) {
                        int newW = width * mSegmentsCount;
                        int newH = width * h / w;
                        Bitmap old = bitmap;
                        bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
                        old.recycle();
                    }
                    mBitmap = bitmap;
                    sTemplates.put(mTemplateResId, bitmap);
                }
                mSrcHeight = mBitmap.getHeight();
                mSrcWidth = mBitmap.getWidth() / mSegmentsCount;
            }
            // Cache height follows the segment's aspect ratio: a 150x150 segment at width 150
            // gives 150.
            int h = mSrcHeight * width / mSrcWidth;
            if (mCache != null && !mCache.isRecycled()) {
                // A size change recycles the old cache so that a fresh one is made below.
                if (mCache.getWidth() != width || mCache.getHeight() != h) {
                    mCache.recycle();
                }
            }
            if (mCache == null || mCache.isRecycled()) {
                mCache = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
            }
            Rect dst = new Rect(0, 0, width, h);
            Canvas canvas = new Canvas(mCache);
            // Clearing keeps the previous frame's pixels from showing through the layers.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            drawTemplate(canvas, 2, mSrcWidth, mSrcHeight, dst, getDarkerColor());
            // mBrush is set here. This line and isPoorContrastColor do not check for null.
            drawTemplate(canvas, 1, mSrcWidth, mSrcHeight, dst, mBrush.getColor().getIntColor());
            Rect src = new Rect(0, 0, mSrcWidth, mSrcHeight);
            // The untinted segment 0 goes on top of both tinted layers.
            canvas.drawBitmap(mBitmap, src, dst, null);
            if (isPoorContrastColor()) {
                drawTemplate(canvas, 3, mSrcWidth, mSrcHeight, dst, Color.rgb(64, 64, 64));
            }
            c.drawBitmap(mCache, 0, 0, null);
        }
    }

    /**
     * Cuts segment number channel out of the template, scales it into dst inside a shared scratch
     * bitmap, and fills only that segment's painted pixels with color via SRC_ATOP before drawing
     * the result onto canvas. channel must be 1 to 3 to index sRenderBuffer.
     */
    private void drawTemplate(Canvas canvas, int channel, int srcWidth, int srcHeight, Rect dst, int color) {
        Bitmap ch = sRenderBuffer[channel - 1];
        synchronized (sRenderBuffer) {
            if (ch != null && !ch.isRecycled()) {
                if (ch.getWidth() != dst.width() || ch.getHeight() != dst.height()) {
                    ch.recycle();
                }
            }
            if (ch == null || ch.isRecycled()) {
                sRenderBuffer[channel - 1] = ch = Bitmap.createBitmap(dst.width(),
                        dst.height(), Bitmap.Config.ARGB_8888);
            }
        }
        synchronized (ch) {
            Paint paint = new Paint();
            ch.eraseColor(0);
            Canvas channelCanvas = new Canvas(ch);
            channelCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // For channel 2 and a segment width of 100, src spans x from 200 to 300.
            Rect src = new Rect(channel * srcWidth, 0, (channel + 1) * srcWidth,
                    srcHeight);
            channelCanvas.drawBitmap(mBitmap, src, dst, paint);
            channelCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
            canvas.drawBitmap(ch, 0, 0, paint);
        }
    }

    private int getDarkerColor() {
        if (mBrush == null) {
            return 0;
        }
        int alpha = Color.alpha(mBrush.getColor().getIntColor());
        float[] hsv = new float[3];
        Color.colorToHSV(mBrush.getColor().getIntColor(), hsv);
        // Brightness is raised to the power 1/2.2 and then halved, so V=0.5 becomes about 0.73 and
        // then 0.365; hue, saturation and alpha are kept.
        hsv[2] = (float) (Math.pow(hsv[2], 1 / 2.2) * 0.5);
        return Color.HSVToColor(alpha, hsv);
    }

    private boolean isPoorContrastColor() {
        int intColor = mBrush.getColor().getIntColor();
        float[] rgb = new float[3];
        rgb[0] = Color.red(intColor) / 255f;
        rgb[1] = Color.green(intColor) / 255f;
        rgb[2] = Color.blue(intColor) / 255f;
        // The components are 0 to 1, so lum < 0.1 holds for black and near-black colours.
        float lum = 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2];
        // Example: pure blue (0,0,255) gives lum 0.0722 and so gets the gray overlay.
        return lum < 0.1;
    }

    public void setBrush(Brush brush) {
        mBrush = brush;
        // The brush must not be null, because its type is read at once to pick the template.
        DLBrushType brushType = mBrush.getBrushType();
        setTemplateRes(brushType.getResTemplateId(), brushType.getSegmentsCount());
    }

    /**
     * Both views end up holding the same Brush object, so a colour set through either view changes
     * both.
     */
    public void setBrush(BrushView view) {
        setBrush(view.mBrush);
        postInvalidate();
    }

    public Brush getBrush() {
        return mBrush;
    }

    public int getColor() {
        // Needs a brush to have been set first.
        return mBrush.getColor().getIntColor();
    }
}
