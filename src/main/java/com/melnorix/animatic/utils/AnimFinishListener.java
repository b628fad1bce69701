/*
 * Animator listener that runs the given Runnable when an animation ends, including after a cancel,
 * which Android follows with an end call; start and repeat are ignored.
 */
package com.melnorix.animatic.utils;

import android.animation.Animator;

public class AnimFinishListener implements Animator.AnimatorListener {
    private final Runnable mListener;

    public AnimFinishListener(Runnable listener) {
        mListener = listener;
    }
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        mListener.run();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
