/*
 * Draws a round colour swatch centred in the view, with a white ring while it is pressed or
 * selected. init() sets a 45 dp minimum size and a 3 dp stroke. onLayout derives the centre and
 * radius, and onDraw paints the fill and then the ring with one shared Paint.
 */
package com.melnorix.sdk.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Helper class for rendering and implementing a circle button.
 */
public class ColorButton extends View {

    private float mStrokeWidth;
    private int mColor = Color.WHITE;
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cx, cy, r, w, h;


    public ColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorButton(Context context) {
        super(context);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pressed state is set on down and cleared on up or cancel, with a redraw each time,
        // so the ring follows the touch.
        final boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
            postInvalidate();
        }
        return handled;
    }

    @SuppressLint("NewApi")
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(null);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(null);
        }

        final float d = getResources().getDisplayMetrics().density;
        final int s = (int) (45 * d);
        setMinimumHeight(s);
        setMinimumWidth(s);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokeWidth = 3 * d;
        mPaint.setStrokeWidth(mStrokeWidth);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        w = right - left;
        h = bottom - top;
        cx = w / 2;
        cy = h / 2;
        // At density 2, a 90 px square gives cx = cy = 45 and a 6 px stroke, so r = 39 with no
        // padding; only the left padding is subtracted.
        r = (int) (Math.min(cx, cy) - mStrokeWidth) - getPaddingLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(mColor);
        // setColor takes its alpha from the colour, and this forces it back to opaque, so a
        // translucent colour is drawn fully opaque.
        mPaint.setAlpha(255);
        canvas.drawCircle(cx, cy, r, mPaint);

        // The ring also marks the selected colour
        if (isPressed() || isSelected()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(200);
            // A 6 px stroke centred on r + 3 spans r to r + 6, which is 39 to 45 in the 90 px
            // example, reaching the view's edge.
            canvas.drawCircle(cx, cy, r + 3, mPaint);
        }
    }

    /**
     * Allows to set the color inside the button.
     */
    public void setColor(int color) {
        mColor = color;
        postInvalidate();
    }
}
