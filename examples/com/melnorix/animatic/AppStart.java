/*
 * Starts the app's launcher activity under Robolectric and waits for the first-launch dialog to
 * close. It then prints the toolbar title, the number of items in the list, and the id and frame
 * count of each animation folder. Finally it draws the window into a PNG and tears the activity
 * down.
 */
package com.melnorix.animatic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, through its launcher intent, waits for the first-launch
 * extraction and shows what is listed. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager picks the activity the manifest marks as launcher; with none, this
        // is null and the next statement throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, so views are laid
        // out before they are read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        // Reading the list before this would count items from before extraction finished.
        waitForExtraction();

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView_doodles);
        System.out.println("animations listed: " + list.getAdapter().getItemCount());
        for (File dir : AnimationFactory.listAnimations(activity)) {
            Animation animation = AnimationFactory.load(activity, dir);
            System.out.println("  " + animation.getId() + ": " + animation.getFrames().size() + " frames");
        }
        View window = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout pass in setup; a zero width or height makes
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window: " + file.getPath());
        // Stops the previews' threads; Mixpanel's flush gets a moment to end before the JVM does
        controller.pause().stop().destroy();
        Thread.sleep(1000);
    }

    /** Lets the UI run until the first-launch progress dialog is gone and the previews drew. */
    public static void waitForExtraction() throws InterruptedException {
        // At most 100 rounds, each advancing the main looper by 100 ms of clock time, so about 10
        // s of app time and 5 s of real sleep in the worst case.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Null means no dialog was ever shown, which also ends the wait.
            if (dialog == null || !dialog.isShowing()) break;
            // The real sleep lets background threads post their results to the main looper before
            // the next idle.
            Thread.sleep(50);
        }
        // After the dialog closes, a short pause and 500 ms more of idling let work posted by
        // background threads draw.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
