package com.melnorix.animatic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.director.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static com.melnorix.sdk.example.EditorExample.drawStroke;
import static com.melnorix.sdk.example.EditorExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationEditorActivityTest {

    static void settleEditor(Activity editor) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            settle((GLSurfaceView) editor.findViewById(R.id.melnorixView));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static void draw(Activity editor, float from, float to) throws InterruptedException {
        drawStroke(editor.findViewById(R.id.melnorixView), from, to);
        settleEditor(editor);
    }

    static RecyclerView.ViewHolder frame(Activity editor, int position) {
        RecyclerView frames = (RecyclerView) editor.findViewById(R.id.recyclerView_frames);
        return frames.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void drawsFramesAndSaves() throws Exception {
        ActivityController<AnimationEditorActivity> controller = Robolectric.buildActivity(AnimationEditorActivity.class, new Intent()).setup();
        AnimationEditorActivity editor = controller.get();
        settleEditor(editor);
        android.view.View mv = editor.findViewById(R.id.melnorixView);
        System.out.println("DBG view " + mv.getWidth() + "x" + mv.getHeight() + " " + editor.findViewById(R.id.toolbox).getHeight()+ " " + editor.findViewById(R.id.recyclerView_frames).getHeight());
        draw(editor, 0.1f, 0.5f);
        frame(editor, 1).itemView.findViewById(R.id.imageView_thumb).performClick();
        settleEditor(editor);
        draw(editor, 0.5f, 0.9f);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settleEditor(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File[] dirs = AnimationFactory.listAnimations(editor);
        Animation animation = AnimationFactory.load(editor, dirs[0]);
        List<Frame> frames = animation.getFrames();
        assertEquals(2, frames.size());
        for (Frame f : frames) {
            assertTrue(f.hasData());
            assertTrue(f.hasFrame());
            assertTrue(f.hasThumb());
        }
        Bitmap first = BitmapFactory.decodeFile(frames.get(0).getFileFrame().getPath());
        System.out.println(first.getWidth() + "x" + first.getHeight() + " " + Integer.toHexString(first.getPixel(first.getWidth() / 3, first.getHeight() / 2)));
        first.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream("/tmp/f0.png"));
        BitmapFactory.decodeFile(frames.get(1).getFileFrame().getPath()).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream("/tmp/f1.png"));
    }
}
