/*
 * Plays an Animation by drawing its frames onto a transparent surface kept above the window, from
 * one background thread that this view runs itself. play() stops any earlier thread and starts a
 * new one when an animation with frames is set, and stop() interrupts and joins it until the
 * thread clears thAnim on exit. Window visibility drives pause() and resume(). mCurrentFrame is
 * kept across restarts, so playback continues from where it stopped. Once onLayout has run and the
 * surface is valid, each tick draws one frame through the BitmapLoader, with the optional overlay
 * view drawn on top.
 */
package com.melnorix.animatic.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Process;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.Frame;
import com.melnorix.animatic.utils.BitmapLoader;

import java.util.List;

/**
 * A SurfaceView that plays an animation.
 */
public class AnimationSurfaceView extends SurfaceView implements Runnable {

    private View mViewToDrawOver;
    private Animation mAnimation;
    private BitmapLoader mBitmapLoader;
    private int mCurrentFrame;
    private Thread thAnim;
    private BitmapLoader.ScaleType mScaleType = BitmapLoader.ScaleType.FIT;
    private int mLastLoaded;
    private boolean mIsLaidOut = false;
    private boolean mIsPaused;

    public AnimationSurfaceView(Context context) {
        super(context);
        // Placing the surface above the window with a transparent pixel format lets cleared areas
        // show what lies behind the view.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public AnimationSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimationSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // run() polls this flag, so a reattached view must be laid out again before the worker
        // starts drawing.
        mIsLaidOut = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mIsLaidOut = true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            resume();
        } else {
            pause();
        }
    }

    public void setScaleType(BitmapLoader.ScaleType scaleType) {
        this.mScaleType = scaleType;
    }

    /**
     * Stops the animation and pauses it so that it can be resumed later in the current frame.
     */
    public void pause() {
        // Only a running or paused animation stays paused, so resume() restarts nothing else.
        final boolean wasPlaying = thAnim != null || mIsPaused;
        this.stop();
        // stop() clears mIsPaused, so the flag is set back afterwards.
        mIsPaused = wasPlaying;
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
    public synchronized void play() {
        this.stop();
        mIsPaused = false;
        if (mAnimation != null && !mAnimation.getFrames().isEmpty()) {
            thAnim = new Thread(this);
            thAnim.start();
        }
    }

    // Stops the currently playing animation.
    public void stop() {
        try {
            // Loops until the worker's own exit sets thAnim to null; join returns once run() has
            // finished, and an interrupted join just retries the interrupt.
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

    public void setAnimation(Animation animation) {
        this.mAnimation = animation;
    }

    public void setBitmapLoader(BitmapLoader bitmapLoader) {
        this.mBitmapLoader = bitmapLoader;
    }

    /*
     * Enables caching using the application's cache directory.
     */
    public void enableCache() {
        if (mBitmapLoader == null) {
            mBitmapLoader = new BitmapLoader();
        }
        mBitmapLoader.enableCache(getContext().getCacheDir());
    }

    /*
     * Set up a view to be drawn over the frames.
     *
     * @param view the view to draw over the animation frames.
     */
    public void setViewToDraw(@Nullable View view) {
        mViewToDrawOver = view;
        // While playing, mLastLoaded is the index of the last drawn frame; if that is 0, resetting
        // it to -1 keeps frame 0 from being skipped as already drawn, so the new overlay appears
        // on it.
        if (mLastLoaded == 0) {
            mLastLoaded = -1;
        }
    }

    @Override
    public void run() {
        try {
            if (mBitmapLoader == null) {
                mBitmapLoader = new BitmapLoader();
            }

            // Waits in 1 ms steps until onLayout has run, so getWidth() and getHeight() below
            // return laid-out sizes.
            while (!mIsLaidOut) {
                Thread.sleep(1);
            }

            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

            Surface s = getHolder().getSurface();

            while (!s.isValid()) {
                Thread.sleep(10);
            }

            // Clears the whole surface once to fully transparent, since CLEAR mode replaces pixels
            // instead of blending over them.
            Canvas c = s.lockCanvas(null);
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            s.unlockCanvasAndPost(c);

            List<Frame> frames = mAnimation.getFrames();

            // Reset on every start so the first image frame is drawn instead of being treated as
            // already on screen.
            mLastLoaded = -1;
            while (thAnim != null && !thAnim.isInterrupted()) {
                final long startTime = System.currentTimeMillis();

                // With 3 frames and mCurrentFrame at 7 this picks frame 1; the field survives
                // stop(), so a later play() continues from the next frame.
                Frame frame = frames.get((mCurrentFrame++) % frames.size());

                if (s.isValid()) {
                    final int w = getWidth();
                    final int h = getHeight();

                    if (frame.hasFrame()) {
                        // An image frame whose index matches the one already on the surface is
                        // skipped, so a repeated frame costs no canvas lock or post.
                        if (mLastLoaded != frame.getIndex()) {
                            c = s.lockCanvas(null);
                            mBitmapLoader.drawBitmap(frame.getFileFrame(), c, w, h, mScaleType);
                            if (mViewToDrawOver != null) {
                                mViewToDrawOver.draw(c);
                            }
                            s.unlockCanvasAndPost(c);
                            mLastLoaded = frame.getIndex();
                        }
                    } else {
                        // A frame without an image is drawn as a blank at the animation's frame
                        // size on every tick, and its index is recorded for the next comparison.
                        c = s.lockCanvas(null);
                        mBitmapLoader.drawBlank(c, w, h,
                                mAnimation.getFrameWidth(), mAnimation.getFrameHeight(), mScaleType);
                        if (mViewToDrawOver != null) {
                            mViewToDrawOver.draw(c);
                        }
                        s.unlockCanvasAndPost(c);
                        mLastLoaded = frame.getIndex();
                    }
                }

                final long frameTime = System.currentTimeMillis() - startTime;
                // Sleeps for what is left of the frame budget: at 24 fps, 1000 / 24 gives 41 ms,
                // so a tick that took 10 ms sleeps 31 ms and one that took over 41 ms does not
                // sleep.
                Thread.sleep(Math.max(0, (1000 / mAnimation.getFPS()) - frameTime));
            }
        } catch (InterruptedException ignored) {
        } catch (IllegalStateException ignored) {
        } catch (IllegalArgumentException ignored) {
        }

        // Reached after an interrupt or one of the caught exceptions; clearing thAnim here is what
        // ends the join loop in stop().
        thAnim = null;
    }
}
