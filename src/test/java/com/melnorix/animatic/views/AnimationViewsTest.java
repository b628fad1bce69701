/*
 * Robolectric tests of when AnimationView and AnimationSurfaceView hold a playback thread, read
 * through their private thAnim and mBitmap fields. Hiding and showing the window restarts only a
 * view that was playing. A view that starts with no size still creates its bitmap once it is laid
 * out, and an animation with no frames leaves no thread.
 */
package com.melnorix.animatic.views;

import android.app.Activity;
import android.view.View;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AnimationViewsTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void toggleWindow(View view) {
        // Sending GONE and then VISIBLE acts as the window being hidden and shown again.
        view.dispatchWindowVisibilityChanged(View.GONE);
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @Test
    public void onlyWhatPlayedPlaysAgainWhenTheWindowComesBack() throws Exception {
        AnimationView view = new AnimationView(mActivity);
        view.setAnimation(AnimationFactory.create(mActivity));
        mActivity.setContentView(view);
        view.play();
        toggleWindow(view);
        // The view was playing before the toggle, so its thread is back afterwards.
        assertNotNull(ReflectionHelpers.getField(view, "thAnim"));
        view.stop();
        toggleWindow(view);
        // After stop() the toggle starts no thread.
        assertNull(ReflectionHelpers.getField(view, "thAnim"));

        AnimationSurfaceView surface = new AnimationSurfaceView(mActivity);
        surface.setAnimation(AnimationFactory.create(mActivity));
        // The surface view never played, so showing its window starts nothing.
        toggleWindow(surface);
        assertNull(ReflectionHelpers.getField(surface, "thAnim"));
    }

    @Test
    public void emptyViewsAndAnimationsDoNotStopThePlayer() throws Exception {
        // laid out with no size, then given one
        AnimationView view = new AnimationView(mActivity);
        view.setAnimation(AnimationFactory.create(mActivity));
        // A measure spec of 0 is UNSPECIFIED with size 0, so the view starts out with no size.
        view.measure(0, 0);
        view.layout(0, 0, 0, 0);
        view.play();
        Thread.sleep(200);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        // Polls for up to about five seconds for the bitmap to be created once the view is
        // 100x100.
        for (int i = 0; i < 50 && ReflectionHelpers.getField(view, "mBitmap") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(ReflectionHelpers.getField(view, "mBitmap"));
        view.stop();

        // an animation with no frames has nothing to play
        Animation empty = AnimationFactory.create(mActivity);
        empty.removeFrame(0);
        view.setAnimation(empty);
        view.play();
        Thread.sleep(200);
        // With no frames, the view holds no playback thread 200 ms after play().
        assertNull(ReflectionHelpers.getField(view, "thAnim"));
    }
}
