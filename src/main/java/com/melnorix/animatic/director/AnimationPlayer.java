/*
 * Plays an animation's frames in a loop into an ImageView. play starts a worker thread that, for
 * each frame, posts a load to the main thread and then blocks on a semaphore until Picasso reports
 * success or failure. The worker then sleeps for whatever is left of the frame time set by the
 * fps. pause and stop end the worker by clearing mRunning, interrupting it and joining it, and
 * resume restarts it only after a pause.
 */
package com.melnorix.animatic.director;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AnimationPlayer {
    // Resize options
    public enum Resize {TWICE_SMALLER, TARGET, ORIGINAL, SOURCE}
    // Source options
    public enum Source {THUMBNAIL, FRAME}

    private final Animation mAnimation;
    private final ImageView mTarget;
    // State
    private volatile boolean mRunning;
    /**
     * Records that playback should restart on resume; stop clears it.
     */
    private boolean mIsPaused;
    private Thread thAnim;
    // Settings
    private int mFrameIndex = 0;
    private Resize mResize = Resize.SOURCE;
    private Source mSource = Source.FRAME;

    public AnimationPlayer(Animation animation, ImageView target) {
        mAnimation = animation;
        mTarget = target;
    }

    public void setResize(Resize resize) {
        mResize = resize;
    }

    public void setSource(Source source) {
        mSource = source;
    }

    public void play(boolean activityActive) {
        if (activityActive) {
            mIsPaused = false;
            // The previous worker is stopped and joined before a new one starts, so only one loop
            // drives the view at a time.
            stop();
            // Set before the thread starts, so a pause right after this call stops it
            mRunning = true;
            thAnim = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The view and the Picasso into call are used from the main thread through
                    // this handler.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    try {
                        // Starts at zero. Each posted frame releases it exactly once, and the loop
                        // blocks in acquire until that happens.
                        final Semaphore semaphore = new Semaphore(0);
                        while (mRunning) {
                            final long time = System.currentTimeMillis();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    List<Frame> frames = mAnimation.getFrames();
                                    // Nothing to show until the animation has a frame
                                    if (frames.isEmpty()) {
                                        semaphore.release();
                                        return;
                                    }
                                    // The modulo wraps playback; with 3 frames, a counter of 7
                                    // shows frame 1.
                                    Frame frame = frames.get((mFrameIndex++) % frames.size());
                                    File fileFrame;
                                    if (mSource == Source.THUMBNAIL) {
                                        fileFrame = frame.getFileThumb();
                                    }
                                    else {
                                        fileFrame = frame.getFileFrame();
                                    }
                                    RequestCreator load = Picasso.with(mAnimation.getContext())
                                            .load(fileFrame);
                                    // Example: a 1080x720 view loads images at 540x360. ORIGINAL
                                    // and SOURCE skip resizing.
                                    if (mResize == Resize.TWICE_SMALLER) {
                                        int width = mTarget.getWidth() / 2;
                                        int height = mTarget.getHeight() / 2;
                                        load.resize(width, height);
                                    }
                                    else if (mResize == Resize.TARGET) {
                                        int width = mTarget.getWidth();
                                        int height = mTarget.getHeight();
                                        load.resize(width, height);
                                    }
                                    load.priority(Picasso.Priority.HIGH)
                                            .noPlaceholder()
                                            .noFade()
                                            .into(mTarget, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    next();
                                                }

                                                @Override
                                                public void onError() {
                                                    next();
                                                }

                                                // Either outcome moves playback on, so one failed
                                                // frame never stalls the loop. This runs on the
                                                // main thread, so the wait is left to the loop.
                                                private void next() {
                                                    semaphore.release();
                                                }
                                            });
                                }
                            });

                            semaphore.acquire();
                            long dif = System.currentTimeMillis() - time;
                            long frameDelay = 1000 / mAnimation.getFPS();
                            // Example: at 10 fps the frame time is 100 ms, so a load taking 30 ms
                            // leaves a 68 ms sleep. Loads of 98 ms or more mean no sleep.
                            long remainDelay = Math.max(frameDelay - dif - 2, 0);
                            if (remainDelay > 0) {
                                Thread.sleep(remainDelay);
                            }
                        }
                    }
                    catch (InterruptedException e) {

                    }
                }
            });
            thAnim.start();
        }
        else {
            // With the activity inactive, playback is only marked as paused, so a later resume
            // starts it.
            mIsPaused = true;
        }
    }

    public void pause() {
        if (mRunning) {
            stop();
            // Set after stop, because stop clears the flag.
            mIsPaused = true;
        }
    }

    public void resume() {
        if (mIsPaused) {
            play(true);
        }
    }

    public void stop() {
        if (thAnim != null) {
            mRunning = false;
            thAnim.interrupt();
            try {
                // Blocks the caller until the worker exits; an interrupt of the caller ends the
                // wait early.
                thAnim.join();
            }
            catch (InterruptedException e) {
            }
        }
        mIsPaused = false;
    }
}
