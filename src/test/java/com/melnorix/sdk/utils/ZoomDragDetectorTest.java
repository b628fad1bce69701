/*
 * Tests a touch detector that forwards one-finger touches as drawing events and turns two-finger
 * gestures into a zoom and pan matrix, within scale limits and optional position limits. The
 * detector is an anonymous subclass that records each forwarded action code and counts transform
 * calls. Events are built by hand, with pointer ids 0 and 1, so that pinches replay exactly.
 */
package com.melnorix.sdk.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomDragDetectorTest {
    /**
     * The action codes that reach onTouchEvent, in order.
     */
    private final List<Integer> mDrawn = new ArrayList<>();
    /**
     * The number of onTransform calls.
     */
    private int mTransforms;
    private final ZoomDragDetector mDetector = new ZoomDragDetector(RuntimeEnvironment.getApplication()) {
        @Override
        protected void onTouchEvent(MotionEvent event) {
            mDrawn.add(event.getActionMasked());
        }

        @Override
        protected void onTransform(float s, float sx, float sy, float tx, float ty) {
            mTransforms++;
        }
    };

    /**
     * Builds one pointer per x, y pair, with ids 0, 1 and so on in order. Every event gets down
     * time 0 and event time 100, since only positions are checked.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(0, 100, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A pointer action carries the index of the changing pointer in the bits above
     * ACTION_POINTER_INDEX_SHIFT; index 1 marks the second finger.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Two fingers down, the second moved by dx if not 0, both lifted if lift. */
    private void pinch(float dx, boolean lift) {
        mDetector.processTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        mDetector.processTouchEvent(event(SECOND_DOWN, 10, 10, 60, 10));
        if (dx != 0) mDetector.processTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10, 60 + dx, 10));
        if (!lift) return;
        mDetector.processTouchEvent(event(SECOND_UP, 10, 10, 60 + dx, 10));
        mDetector.processTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
    }

    /**
     * The current zoom, read as the X scale of the transformation matrix.
     */
    private float scale() {
        float[] values = new float[9];
        mDetector.getTransformation().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void twoFingerTapsResetAndPinchesTakeOverFromTheAnimation() throws Exception {
        mDetector.setScaleLimit(1, 4);
        // zoomed, then a quick tap before any position limits
        pinch(50, true);
        // The fingers start 50 apart, at x 10 and 60. Moving the second one by 50 makes them 100
        // apart, a scale of 100 / 50 = 2.
        assertEquals(2f, scale(), 0.001f);
        pinch(0, true);
        // A two-finger tap with no movement resets the zoom to 1 at once, because no position
        // limits are set yet.
        assertEquals(1f, scale(), 0.001f);

        // with limits the tap animates back; a pinch at once keeps its zoom
        mDetector.setPosLimit(0, 0, 100, 100, 100, 100);
        pinch(0, true);
        // This pinch starts while the reset animation is still running. After 500 ms the zoom is
        // still 2, so the animation did not overwrite it.
        pinch(50, false);
        Thread.sleep(500);
        assertEquals(2f, scale(), 0.001f);
    }

    @Test
    public void oneFingerDrawsTwoFingersZoomAndPan() {
        mDetector.setScaleLimit(1, 4);
        // With one finger, events go to onTouchEvent and processTouchEvent returns false.
        assertFalse(mDetector.processTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        assertFalse(mDetector.processTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 10)));
        // a second finger cancels the stroke, then moves only transform
        assertTrue(mDetector.processTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 10, 120, 10)));
        // The span grows from 100 (x 20 to 120) to 200 (x 10 to 210), giving a scale of 2 from a
        // single transform call.
        assertTrue(mDetector.processTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10, 210, 10)));
        // The recorded codes are 0 (DOWN), 2 (MOVE) and 3 (CANCEL), the cancel sent when the
        // second finger lands.
        assertEquals("[0, 2, 3]", mDrawn.toString());
        assertEquals(1, mTransforms);
        float[] values = new float[9];
        mDetector.getTransformation().getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);

        // past the limit the zoom is taken back
        mDetector.processTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10, 1010, 10));
        mDetector.getTransformation().getValues(values);
        // A span of 1000 against the starting 100 would give a scale of 10, which is clamped to
        // the upper limit of 4.
        assertEquals(4f, values[Matrix.MSCALE_X], 0.001f);
    }
}
