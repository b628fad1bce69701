/*
 * Turns multi-finger touches into a pan-and-zoom Matrix bounded by scale limits and optional
 * position limits, and passes single-finger touches to the subclass. processTouchEvent is the
 * entry point. A second finger sends a cancel to onTouchEvent and switches to gesture mode. In
 * that mode each move scales the matrix by the change in finger spread about the finger centre and
 * shifts it by the centre's motion. On release, a quick tap returns to the initial matrix and an
 * overshoot is animated back on a background thread. Touch handling and animation share mMatrix
 * under the detector's lock, and mAnimationId lets a newer animation or pinch stop an older one.
 */
package com.melnorix.sdk.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

public abstract class ZoomDragDetector {
    protected abstract void onTouchEvent(MotionEvent event);
    protected abstract void onTransform(float s, float sx, float sy, float tx, float ty);
    /**
     * Current transform, returned as the same object by getTransformation. A finished animation
     * replaces it with a new object, so a reference taken earlier stops following later changes.
     */
    Matrix mMatrix = new Matrix();
    /**
     * Both scale limits start at 0, so setScaleLimit has to be called before gestures begin.
     */
    private float mMinScale;
    private float mMaxScale;
    /**
     * Limit rect in content coordinates, mapped through mMatrix for every check. While it is null,
     * no over-drag correction or animation happens.
     */
    private RectF mLimitRect;
    private RectF mLimitContainer;
    /**
     * Points at the latest second-finger down and at the latest gesture move, compared by
     * deltaMove to tell a tap from a drag.
     */
    private PointF[] mTouchStart;
    private PointF[] mTouchEnd;
    /**
     * 0 means gesture mode is off. Otherwise it holds the previous sample's spread measure, which
     * divides the next one to give the zoom.
     */
    private float touchArea = 0;
    private PointF touchCenter = new PointF();
    /**
     * 5 dp in pixels, so a density of 2 gives 10 px.
     */
    private final float mMoveThreshold;
    /**
     * Fraction of newly gained overshoot pulled back on each move, which makes dragging past an
     * edge feel resisted.
     */
    public static final float OVER_DRAG_EFFECT = 0.6f;
    private boolean mResetOnTap = true;

    /**
     * Identity until reset(scale, posX, posY) sets it, and the target of a tap reset.
     */
    private final Matrix mInitialMatrix = new Matrix();
    /**
     * Counts started animations and pinches; an animation goes on only while it is the latest.
     * Guarded by this detector's lock, which processTouchEvent holds.
     */
    private int mAnimationId;

    public ZoomDragDetector(Context context) {
        mLimitRect = null;
        mMatrix.set(mInitialMatrix);
        // Converts 5 dp to pixels: density times 5.
        mMoveThreshold = context.getResources().getDisplayMetrics().density * 5;
    }

    /**
     * Reads the newest batched historical sample when the event has history, and the current
     * coordinates otherwise. On ACTION_POINTER_UP the lifting pointer is dropped, so spread and
     * centre reflect only the remaining fingers. For example, with three pointers and index 1
     * lifting, the result holds pointers 0 and 2.
     */
    private static PointF[] getPoints(MotionEvent event) {
        int histSize = event.getHistorySize()-1;
        int pointerCount = event.getPointerCount();
        PointF[] points = new PointF[pointerCount];
        if (histSize<0) {
            for (int i = 0; i < pointerCount; i++) {
                points[i] = new PointF(event.getX(i), event.getY(i));
            }
        } else {
            for (int i = 0; i < pointerCount; i++) {
                points[i] = new PointF(event.getHistoricalX(i,histSize), event.getHistoricalY(i,histSize));
            }
        }

        PointF[] result;
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            result = new PointF[pointerCount-1];
            int idx = event.getActionIndex();
            for (int i = 0; i < idx; i++) {
                result[i] = points[i];
            }
            for (int i = idx+1; i < pointerCount; i++) {
                result[i-1] = points[i];
            }
        } else {
            result = points;
        }
        return result;
    }

    //Shoelace formulae
    private static float polygonArea(PointF[] p) {
        // Returning 1 for one point keeps touchArea nonzero after the second finger lifts. The
        // gesture then goes on as a pan with zoom 1/1.
        if (p.length < 2) return 1; //avoid zoom divide by 0
        if (p.length == 2) return (float) Math.sqrt((p[0].x-p[1].x)*(p[0].x-p[1].x) + (p[0].y-p[1].y)*(p[0].y-p[1].y)); //dist as area
        float area = 0;
        for (int i = 0, j = p.length -1; i < p.length; j = i++) {
            area += (p[j].x + p[i].x) * (p[j].y - p[i].y);
        }
        return area / 2f;
    }



    /**
     * Holds the detector's lock for the whole event. Returns whether gesture mode is still on
     * afterwards, so an UP that ends a gesture returns false.
     */
    public synchronized boolean processTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        PointF[] points = getPoints(event);
        // A new pinch takes the matrix over from a running animation
        if (action == MotionEvent.ACTION_POINTER_DOWN) mAnimationId++;

        if (action == MotionEvent.ACTION_DOWN) {
            // A new first finger clears the previous gesture's end points and spread, so this
            // touch starts outside gesture mode.
            mTouchEnd = null;
            touchArea = 0;
            touchCenter = polygonCenter(points);
            onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_UP) {
            // Time is measured from the first finger down, so a tap must end within 300 ms of the
            // gesture's start.
            long timeDiff = event.getEventTime()-event.getDownTime();
            if (touchArea == 0) { //didn't scale
                onTouchEvent(event);
            } else {
                touchArea = 0;
                // If no move arrived, mTouchEnd is null and deltaMove returns 0, so a quick
                // release counts as a tap.
                if (timeDiff < 300 && deltaMove(mTouchStart, mTouchEnd) < mMoveThreshold) { //tap
                    // Without position limits there is nothing to animate within
                    if (mResetOnTap) {
                        if (mLimitRect != null) animateToInitialMatrix();
                        else reset();
                    }
                } else if (mLimitRect != null) {
                    // A slower or longer gesture instead settles any overshoot with an animation.
                    checkOverDrag(true);
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) { // skip all events if scaling or moving
            if (touchArea == 0) {
                // When gesture mode begins, the subclass gets an ACTION_CANCEL copy of the event
                // so it can abandon the single-finger stroke it was handling. The copy is recycled
                // after use.
                final MotionEvent cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }


            // The finger count changes only here, where the spread is measured again, so later
            // moves compare distance with distance or area with area, never a mix.
            touchArea = polygonArea(points);
            touchCenter = polygonCenter(points);
            // A lift keeps the earlier start points for the tap test.
            if (action == MotionEvent.ACTION_POINTER_DOWN) mTouchStart = points; //reset if 2nd finger touch
        } else if (action == MotionEvent.ACTION_MOVE && touchArea != 0) {
            mTouchEnd = points;
            float newTouchArea = polygonArea(points);
            // zoom is the ratio of consecutive spreads, so fingers moving from 100 px to 120 px
            // apart give zoom 1.2.
            float zoom = (newTouchArea/touchArea);
            touchArea = newTouchArea;
            PointF newTouchCenter = polygonCenter(points);
            float tx = (newTouchCenter.x-touchCenter.x);
            float ty = (newTouchCenter.y-touchCenter.y);
            touchCenter = newTouchCenter;
            // Pivot halfway between the previous and the new center
            float sx = touchCenter.x - tx/2;
            float sy = touchCenter.y - ty/2;
            RectF dstPrev = new RectF();
            // Keeps the limit rect's bounds from before this step, so the over-drag correction can
            // tell new overshoot from old.
            if (mLimitRect != null) mMatrix.mapRect(dstPrev, mLimitRect);
            mMatrix.postScale(zoom, zoom, sx, sy);
            //check over scale
            float[] values = new float[9];
            mMatrix.getValues(values);
            final float scale = values[Matrix.MSCALE_X];
            // A scale past a limit is multiplied back about the same pivot. For example, scale 5.5
            // with a maximum of 5 gets a further 5/5.5, leaving 5.
            if (scale > mMaxScale) {
                float fixZoom = (mMaxScale/scale);
                mMatrix.postScale(fixZoom, fixZoom, sx, sy);
            } else if (scale < mMinScale) {
                float fixZoom = (mMinScale/scale);
                mMatrix.postScale(fixZoom, fixZoom, sx, sy);
            }
            // Translating after scaling keeps the finger motion in screen pixels.
            mMatrix.postTranslate(tx, ty);

            //check over drag
            if (mLimitRect != null) {
                // On an axis where the rect fits the container, 60% of this step's centre shift is
                // undone. Where it is larger, only the growth of the gap at an edge is pulled
                // back. For example, a left edge moving from -10 to 20 gives (0 - 20) * 0.6 = -12,
                // leaving it at 8.
                float tx2 = 0, ty2 = 0;
                RectF dst = new RectF();
                mMatrix.mapRect(dst, mLimitRect);
                if (dst.width() <= mLimitContainer.width()) {
                    tx2 = (dstPrev.centerX()-dst.centerX()) * OVER_DRAG_EFFECT;
                } else {
                    if (dst.left > 0) {
                        tx2 = (Math.max(dstPrev.left, 0) - dst.left) * OVER_DRAG_EFFECT;
                    } else if (dst.right < mLimitContainer.width()) {
                        tx2 = ( (mLimitContainer.width() - dst.right) - Math.max(mLimitContainer.width() - dstPrev.right, 0)) * OVER_DRAG_EFFECT;
                    }
                }
                if (dst.height() <= mLimitContainer.height()) {
                    ty2 = (dstPrev.centerY()-dst.centerY()) * OVER_DRAG_EFFECT;
                } else {
                    if (dst.top > 0) {
                        ty2 = (Math.max(dstPrev.top, 0) - dst.top) * OVER_DRAG_EFFECT;
                    } else if (dst.bottom < mLimitContainer.height()) {
                        ty2 = ( (mLimitContainer.height() - dst.bottom) - Math.max(mLimitContainer.height() - dstPrev.bottom, 0)) * OVER_DRAG_EFFECT;
                    }
                }
                if (tx2 != 0 || ty2 != 0) mMatrix.postTranslate(tx2,ty2);
            }
            // Reports this step's raw zoom, pivot and centre shift. The clamp and over-drag
            // corrections are only visible in the matrix.
            onTransform(zoom, sx, sy, tx, ty);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move outside gesture mode goes to the subclass unchanged.
            onTouchEvent(event);
        }

        return touchArea != 0;
    }


    /**
     * Computes the shift that brings the limit rect back into the container: it is centred on an
     * axis where it fits, otherwise the gap at the offending edge is closed. For example, a rect
     * from 400 to 1600 in a 1000-wide container gets tx = -400. With useAnim the shift is
     * animated; otherwise it is applied at once. Updates outside a move step report all-zero
     * onTransform arguments.
     */
    private void checkOverDrag(boolean useAnim) {
        if (mLimitRect == null) {
            onTransform(0,0,0,0,0);
        } else {
            float tx = 0, ty = 0;
            RectF dst = new RectF();
            mMatrix.mapRect(dst, mLimitRect);
            if (dst.width() <= mLimitContainer.width()) {
                tx = mLimitContainer.centerX() - dst.centerX();
            } else {
                if (dst.left > 0) {
                    tx -= dst.left;
                } else if (dst.right < mLimitContainer.width()) {
                    tx += mLimitContainer.width() - dst.right;
                }
            }
            if (dst.height() <= mLimitContainer.height()) {
                ty = mLimitContainer.centerY() - dst.centerY();
            } else {
                if (dst.top > 0) {
                    ty -= dst.top;
                } else if (dst.bottom < mLimitContainer.height()) {
                    ty += mLimitContainer.height() - dst.bottom;
                }
            }

            if (tx != 0 || ty != 0) {
                Matrix toMatrix = new Matrix(mMatrix);
                toMatrix.postTranslate(tx, ty);
                if (useAnim) {
                    // the animation reports its own transforms
                    animateTo(toMatrix);
                    return;
                } else {
                    mMatrix.set(toMatrix);
                }
            }
            onTransform(0,0,0,0,0);
        }
    }

    /**
     * Sums the distances of pointers matched by index over the shorter array, so two fingers that
     * each moved 3 px give 6. A null array gives 0.
     */
    private float deltaMove(PointF[] oldPoints, PointF[] newPoints) {
        float result = 0;
        if (oldPoints != null && newPoints != null) {
            int size = Math.min(oldPoints.length, newPoints.length) - 1;
            for (int i = size; i >= 0; i--) {
                result += Math.sqrt((oldPoints[i].x - newPoints[i].x) * (oldPoints[i].x - newPoints[i].x) + (oldPoints[i].y - newPoints[i].y) * (oldPoints[i].y - newPoints[i].y));
            }
        }
        return result;
    }

    private void animateToInitialMatrix() {
        animateTo(mInitialMatrix);
    }

    /**
     * Callers only reach this with mLimitRect set. The target is first brought into the limits by
     * the same rule as checkOverDrag.
     */
    private void animateTo(Matrix matrix) {
        final Matrix toMatrix = new Matrix(matrix);
        //check over drag
        float tx = 0, ty = 0;
        RectF dst = new RectF();
        toMatrix.mapRect(dst, mLimitRect);
        if (dst.width() <= mLimitContainer.width()) {
            tx = mLimitContainer.centerX() - dst.centerX();
        } else {
            if (dst.left > 0) {
                tx -= dst.left;
            } else if (dst.right < mLimitContainer.width()) {
                tx += mLimitContainer.width() - dst.right;
            }
        }
        if (dst.height() <= mLimitContainer.height()) {
            ty = mLimitContainer.centerY() - dst.centerY();
        } else {
            if (dst.top > 0) {
                ty -= dst.top;
            } else if (dst.bottom < mLimitContainer.height()) {
                ty += mLimitContainer.height() - dst.bottom;
            }
        }
        if (tx != 0 || ty != 0) toMatrix.postTranslate(tx, ty);
        // Claiming a new id makes any older animation thread stop at its next check.
        final int id = ++mAnimationId;
        new Thread(new Runnable() {

            @Override
            public void run() {
                float[] values=new float[9];
                mMatrix.getValues(values);
                final float startSX = values[Matrix.MSCALE_X];
                final float startSY = values[Matrix.MSCALE_Y];
                final float startTX = values[Matrix.MTRANS_X];
                final float startTY = values[Matrix.MTRANS_Y];

                float[] valuesTo = new float[9];
                toMatrix.getValues(valuesTo);

                final float endSX = valuesTo[Matrix.MSCALE_X];
                final float endSY = valuesTo[Matrix.MSCALE_Y];
                final float endTX = valuesTo[Matrix.MTRANS_X];
                final float endTY = valuesTo[Matrix.MTRANS_Y];
                final DecelerateInterpolator interp = new DecelerateInterpolator(2);
                final long start = System.currentTimeMillis();
                while(System.currentTimeMillis() < start + 300) {
                    // DecelerateInterpolator with factor 2 gives 1 - (1 - t)^4, so at 150 ms the
                    // matrix is 93.75% of the way to the target.
                    float p = interp.getInterpolation((System.currentTimeMillis()-start)/300f);
                    float o = 1-p;
                    values[Matrix.MSCALE_X]  = endSX * p + startSX * o;
                    values[Matrix.MSCALE_Y]  = endSY * p + startSY * o;
                    values[Matrix.MTRANS_X]  = endTX * p + startTX * o;
                    values[Matrix.MTRANS_Y]  = endTY * p + startTY * o;


                    synchronized (ZoomDragDetector.this) {
                        if (id != mAnimationId) return;
                        mMatrix.setValues(values);
                    }
                    // Called outside the lock on the animation thread, not the thread that
                    // delivers touches.
                    onTransform(0,0,0,0,0);

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                }
                synchronized (ZoomDragDetector.this) {
                    if (id != mAnimationId) return;
                    // The loop stops before the interpolation reaches 1, so the exact target is
                    // installed at the end.
                    mMatrix = toMatrix;
                }
                onTransform(0,0,0,0,0);
            }
        }).start();
    }

    /**
     * Mean of the points, used as the scale pivot and the pan anchor.
     */
    protected PointF polygonCenter(PointF[] p) {
        PointF result = new PointF();
        for (PointF point : p) {
            result.offset(point.x, point.y);
        }
        result.x /= p.length;
        result.y /= p.length;
        return result;
    }

    public Matrix getTransformation() {
        return mMatrix;
    }

    /**
     * Bounds the matrix's x scale during moves; scales outside them are pulled back to the nearest
     * limit.
     */
    public void setScaleLimit(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
    }

    /**
     * The limit rect is in content coordinates, and the container spans from the origin to its
     * width and height. Both are needed before any over-drag check or animation.
     */
    public void setPosLimit(float x, float y, float w, float h, float containerW, float containerH) {
        mLimitRect = new RectF(x, y, x+w, y+h);
        mLimitContainer = new RectF(0, 0, containerW, containerH);
    }

    /**
     * Brings the current matrix back into the limits immediately, without animation.
     */
    public void invalidate() {
        checkOverDrag(false);
    }

    /**
     * Restores the initial matrix and brings it into the limits without animation.
     */
    public void reset() {
        mMatrix.set(mInitialMatrix);
        checkOverDrag(false);
        onTransform(0,0,0,0,0);
    }

    /**
     * Only changes the initial matrix: the scale is applied before the translation. The current
     * matrix keeps its value until reset() or a tap.
     */
    public void reset(float scale, float posX, float posY) {
        mInitialMatrix.reset();
        mInitialMatrix.postScale(scale, scale);
        mInitialMatrix.postTranslate(posX, posY);
    }

    /**
     * Copies the values into the current matrix and brings it into the limits without animation.
     */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        checkOverDrag(false);
    }

    /**
     * With false, a quick tap in gesture mode leaves the zoom as it is.
     */
    public void setResetOnTap(boolean value) {
        mResetOnTap = value;
    }


}
