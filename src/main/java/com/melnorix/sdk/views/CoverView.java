/*
 * A view that covers the content behind it and handles touches in one of three ways, read from the
 * layout attribute onTouch: it lets them pass, swallows them, or acts as a back press on its
 * Activity. Once attached it is fully transparent. show() and hide() fade it in and out, using
 * ViewPropertyAnimator from API 12, an AlphaAnimation on API 11 and a plain visibility change
 * before that. onSetAlpha ties visibility to alpha, so a zero alpha leaves the view GONE.
 */
package com.melnorix.sdk.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.melnorix.sdk.R;

public class CoverView extends View {

    private enum OnTouch {NOTHING, INTERCEPT, FINISH_ACTIVITY}

    /**
     * Minimum gap in milliseconds between two ACTION_DOWN events that each trigger a back press;
     * downs that come closer together are ignored.
     */
    final int MAX_CLICK_DELAY = 300;

    /**
     * Time of the last down that triggered a back press; because it starts at 0, the first down
     * always passes the gap check.
     */
    private long prevEventTime;

    private OnTouch mOnTouch = OnTouch.FINISH_ACTIVITY;

    public CoverView(Context context) {
        super(context);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseCoverViewAttributes(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseCoverViewAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseCoverViewAttributes(context, attrs);
    }

    private void parseCoverViewAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CoverView, 0, 0);
        try {
            // The attribute's integer is used as an OnTouch ordinal, so 0, 1 and 2 map to NOTHING,
            // INTERCEPT and FINISH_ACTIVITY, and the default 2 keeps FINISH_ACTIVITY; any other
            // value throws ArrayIndexOutOfBoundsException.
            mOnTouch = OnTouch.values()[ta.getInt(R.styleable.CoverView_onTouch, 2)];
        } finally {
            ta.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A background set in layout or in code is kept; only a view without one gets the default
        // cover color.
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.cover_view_color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setAlpha(0f);
        }
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // alpha arrives in the 0–255 range; at 0 the view becomes GONE so it no longer takes
        // touches, and any higher value makes a GONE view visible again.
        if (alpha == 0) {
            setVisibility(GONE);
        } else if (getVisibility() == GONE) {
            setVisibility(VISIBLE);
        }
        return super.onSetAlpha(alpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event reach the views underneath; returning true consumes it.
        if (mOnTouch == OnTouch.NOTHING) {
            return false;
        } else if (mOnTouch == OnTouch.INTERCEPT) {
            return true;
        } else { // FINISH_ACTIVITY
            // Example: downs at 1000 ms and 1200 ms give one back press, since the second comes
            // only 200 ms after the first; getContext() must be an Activity or the cast throws
            // ClassCastException.
            if (event.getAction() == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - prevEventTime > MAX_CLICK_DELAY) {
                ((Activity) getContext()).onBackPressed();
                prevEventTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    @SuppressLint("NewApi")
    public void show() {
        setVisibility(VISIBLE);
        // The fade runs from 0.1 to full opacity; below API 11 neither branch runs and the view
        // only becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            setAlpha(0.1f);
            animate().alpha(1.0f);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setAlpha(1.0f);
            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            startAnimation(anim);
        }
    }

    @SuppressLint("NewApi")
    public void hide() {
        // From API 12 only alpha is animated to 0 here; on API 11 the view's alpha is left as it
        // is and a separate fade runs, whose listener sets GONE when it ends; earlier levels just
        // set GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            animate().alpha(0f);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setVisibility(VISIBLE);
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    CoverView.this.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(anim);
        } else {
            setVisibility(GONE);
        }
    }
}
