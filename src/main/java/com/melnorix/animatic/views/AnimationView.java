/*
 * Plays an Animation by loading each frame into an off-screen bitmap on a worker thread and
 * copying that bitmap to the screen in onDraw. play() stops any earlier worker and starts one that
 * waits for a laid-out, non-empty size and fits mBitmap to the view. Each tick then writes the
 * next frame into the bitmap and calls postInvalidate(). The worker recycles or replaces mBitmap
 * only while it holds the view's monitor, and onDraw holds the same monitor. stop() interrupts and
 * joins the worker until it clears thAnim; pause() and resume() combine stop() and play() with
 * mIsPaused.
 */
package com.melnorix.animatic.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Process;
import android.util.AttributeSet;
import android.view.View;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.Frame;
import com.melnorix.animatic.utils.BitmapLoader;

import java.util.List;

/**
 * A View that plays an animation.
 */
public class AnimationView extends View {

    private Bitmap mBitmap;
    private Animation mAnimation;
    private BitmapLoader mBitmapLoader;
    private int mCurrentFrame;
    private Thread thAnim;
    private BitmapLoader.ScaleType mScaleType = BitmapLoader.ScaleType.FIT;
    private boolean mIsLaidOut = false;
    private boolean mIsPaused;

    public AnimationView(Context context) {
        super(context);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The worker polls this flag, so a reattached view waits for a fresh onLayout before its
        // bitmap is sized.
        mIsLaidOut = false;
        setDrawingCacheEnabled(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mIsLaidOut = true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only a playing animation is paused, so showing the window again restarts only what
        // was running before.
        if (visibility == View.VISIBLE) {
            resume();
        } else if (thAnim != null) {
            pause();
        }
    }

    /**
     * Sets the scale type of the animation.
     */
    public void setScaleType(BitmapLoader.ScaleType scaleType) {
        this.mScaleType = scaleType;
    }

    /**
     * Stops the animation and pauses it so that it can be resumed later in the current frame.
     */
    public void pause() {
        this.stop();
        // Set after stop(), which clears it, and set even when no worker was running, so a later
        // resume() starts playback.
        mIsPaused = true;
    }

    /**
     * Resumes the current animation. Only useful after the {@link #pause()} method is called.
     */
    public void resume() {
        if (mIsPaused) {
            this.play();
        }
    }

    /**
     * Plays an animation that has been set and prepared.
     */
    public void play() {
        // Any running thread is stopped first so only one thread writes into mBitmap. Not
        // synchronized: the thread may be waiting for the view's lock while stop() joins it.
        this.stop();
        mIsPaused = false;
        if (mAnimation != null && !mAnimation.getFrames().isEmpty()) {
            thAnim = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBitmapLoader == null) {
                            mBitmapLoader = new BitmapLoader();
                        }

                        // Polls until onLayout has run so the bitmap is created at a laid-out
                        // size that is not empty.
                        while (!mIsLaidOut || getWidth() == 0 || getHeight() == 0) {
                            Thread.sleep(1);
                        }

                        // Create or update the bitmap
                        {
                            int width = getWidth();
                            int height = getHeight();

                            synchronized (AnimationView.this) {
                                // A bitmap of a stale size is recycled, and the branch below then
                                // replaces it, because recycle leaves mBitmap non-null but marked
                                // recycled.
                                if (mBitmap != null && !mBitmap.isRecycled() &&
                                        (mBitmap.getWidth() != width || mBitmap.getHeight() != height)) {
                                    mBitmap.recycle();
                                }

                                if (mBitmap == null || mBitmap.isRecycled()) {
                                    mBitmap = Bitmap.createBitmap(
                                            width, height, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(mBitmap);
                                    canvas.drawColor(Color.TRANSPARENT);
                                }
                            }
                        }

                        // Raised only after the wait loop, so the polling for layout runs at the
                        // thread's starting priority.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

                        List<Frame> frames = mAnimation.getFrames();
                        // lastLoaded is local, so each play() draws the first image frame even if
                        // that frame was on screen before stopping.
                        int lastLoaded = -1;

                        while (thAnim != null && !thAnim.isInterrupted()) {
                            final long startTime = System.currentTimeMillis();

                            // With 4 frames and mCurrentFrame at 9 this picks frame 1; the field
                            // survives stop(), so a resume continues from there.
                            Frame frame = frames.get((mCurrentFrame++) % frames.size());
                            // An empty view is skipped until it has a size again
                            if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
                                // Update the bitmap size if needed
                                synchronized (AnimationView.this) {
                                    int width = getWidth();
                                    int height = getHeight();

                                    // The size is checked again on every tick, so a layout change
                                    // during playback gets a bitmap of the new size.
                                    if (mBitmap != null && !mBitmap.isRecycled() &&
                                            (mBitmap.getWidth() != width || mBitmap.getHeight() != height)) {
                                        mBitmap.recycle();
                                    }

                                    if (mBitmap == null || mBitmap.isRecycled()) {
                                        mBitmap = Bitmap.createBitmap(
                                                width, height, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(mBitmap);
                                        canvas.drawColor(Color.TRANSPARENT);
                                        // A new bitmap starts empty, so lastLoaded is reset and
                                        // the current image frame is loaded into it even if its
                                        // index matches the previous one.
                                        lastLoaded = -1;
                                    }
                                }

                                if (frame.hasFrame()) {
                                    if (lastLoaded != frame.getIndex()) {
                                        // The frame is written straight into mBitmap;
                                        // postInvalidate() then asks the UI thread for an onDraw
                                        // that copies it.
                                        mBitmapLoader.loadBitmap(frame.getFileFrame(), mBitmap, mScaleType);
                                        lastLoaded = frame.getIndex();
                                        postInvalidate();
                                    }
                                } else {
                                    // Blank frames are written on every tick, and they set
                                    // lastLoaded so the next image frame is compared against the
                                    // blank's index.
                                    mBitmapLoader.drawBlank(mBitmap,
                                            mAnimation.getFrameWidth(),
                                            mAnimation.getFrameHeight(), mScaleType);
                                    lastLoaded = frame.getIndex();
                                    postInvalidate();
                                }
                            }
                            final long frameTime = System.currentTimeMillis() - startTime;
                            // At 30 fps the budget is 1000 / 30 = 33 ms, less the time this tick
                            // took, never below zero.
                            Thread.sleep(Math.max(0, (1000 / mAnimation.getFPS()) - frameTime));
                        }
                    } catch (InterruptedException ignored) {
                    }
                    // An interrupt during the sleep lands here through the catch; clearing thAnim
                    // is what lets the join loop in stop() finish.
                    thAnim = null;
                }
            });
            thAnim.start();
        }
    }

    // Stops the currently playing animation.
    public void stop() {
        try {
            // Repeats until the worker has cleared thAnim on exit; an interrupted join just
            // retries the interrupt.
            while (thAnim != null) {
                thAnim.interrupt();
                try {
                    thAnim.join();
                } catch (InterruptedException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        thAnim = null;
        mIsPaused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Holding the view's monitor keeps the worker from recycling or replacing mBitmap while it
        // is drawn.
        synchronized (this) {
            canvas.drawColor(Color.TRANSPARENT);
            if (mBitmap != null && !mBitmap.isRecycled()) {
                synchronized (mBitmap) {
                    // Drawn at the top-left at its own size, which matches the view because the
                    // worker sizes it from getWidth() and getHeight().
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                }
            }
        }
    }

    public void setAnimation(Animation animation) {
        this.mAnimation = animation;
    }

    public void setBitmapLoader(BitmapLoader bitmapLoader) {
        this.mBitmapLoader = bitmapLoader;
    }

    /**
     * Enables caching using the application's cache directory.
     */
    public void enableCache() {
        if (mBitmapLoader == null) {
            mBitmapLoader = new BitmapLoader();
        }
        mBitmapLoader.enableCache(getContext().getCacheDir());
    }
}
