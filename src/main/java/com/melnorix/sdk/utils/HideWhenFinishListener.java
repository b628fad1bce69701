/*
 * Animator listener that sets a target view's visibility when an animation ends, with INVISIBLE as
 * the default; the start, cancel and repeat callbacks do nothing.
 */
package com.melnorix.sdk.utils;

import android.animation.Animator;
import android.view.View;

public class HideWhenFinishListener implements Animator.AnimatorListener {
    private final View mTarget;
    private final int mVisibility;

    public HideWhenFinishListener(View target) {
        mTarget = target;
        mVisibility = View.INVISIBLE;
    }

    public HideWhenFinishListener(View target, int visibility) {
        mTarget = target;
        mVisibility = visibility;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator calls onAnimationEnd after onAnimationCancel, so a cancelled animation also
        // applies this visibility.
        mTarget.setVisibility(mVisibility);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
