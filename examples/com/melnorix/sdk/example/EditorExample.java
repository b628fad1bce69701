/*
 * Hands a solid-colour bitmap from a plain host activity to the SDK's editor and draws one
 * horizontal stroke on its GL canvas. It then saves through the menu and prints the result URI and
 * the saved file path. The GL thread and the main looper are flushed after setup, after the stroke
 * and after the save, so each step sees the previous one's work.
 */
package com.melnorix.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melnorix.sdk.EditorActivity;
import com.melnorix.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's example: a host activity hands a photo to the doodle editor, one stroke is drawn on
 * it and saved to the gallery. Run it with: mvn -q test -Dtest=EditorExample
 */
@RunWith(RobolectricTestRunner.class)
public class EditorExample {

    @Test
    public void drawOnAPhoto() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView photoView = new ImageView(host);
        host.setContentView(photoView);
        // A single fill colour means the stroke is the only change in the saved image.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(120, 180, 230));

        // launch only records a started intent on the host, so the editor is built from that
        // intent below.
        EditorActivity.launch(host, photoView, photo);

        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        EditorActivity editor = controller.get();
        GLSurfaceView canvas = (GLSurfaceView) editor.findViewById(R.id.doodleLyView);
        // The canvas must finish initialising on its GL thread before touch events reach it.
        settle(canvas);

        drawStroke(canvas, 0.2f, 0.8f);
        settle(canvas);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settle(canvas);

        Intent result = shadowOf(editor).getResultIntent();
        // get(0) throws if the save inserted nothing; the first insert is the saved image's row.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(editor.getContentResolver()).getInsertStatements().get(0);
        System.out.println("saved image uri:  " + result.getData());
        System.out.println("saved image file: " + insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    /** Lets the GL thread run what is queued, then the UI thread. */
    public static void settle(GLSurfaceView view) throws InterruptedException {
        // Each round drains the GL queue and then the UI thread; three rounds cover work that hops
        // from one thread to the other and back.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            // If the GL thread never runs the task, await gives up after 10 s without an error and
            // the loop goes on.
            latch.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** One finger across the view, from one fraction of its width to another. */
    public static void drawStroke(View view, float from, float to) {
        // All three events share one down time, so they form one gesture, with event times 10 ms
        // apart.
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // For a 1000 px wide view with from 0.2 and to 0.8, the stroke goes down at x 200, moves
        // to 500 and lifts at 800; the last argument is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, view.getWidth() * (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
    }
}
