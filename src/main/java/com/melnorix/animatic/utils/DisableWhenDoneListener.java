/*
 * Animator listener that disables the given view once an animation ends; Android also calls
 * onAnimationEnd after a cancel, so a cancelled animation disables it as well.
 */
package com.melnorix.animatic.utils;

import android.animation.Animator;
import android.view.View;

public class DisableWhenDoneListener implements Animator.AnimatorListener {
    private final View mTarget;

    public DisableWhenDoneListener(View view) {
        mTarget = view;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        mTarget.setEnabled(false);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

}
