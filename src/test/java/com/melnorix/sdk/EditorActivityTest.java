package com.melnorix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.melnorix.sdk.example.EditorExample.drawStroke;
import static com.melnorix.sdk.example.EditorExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private EditorActivity open(Intent intent) throws InterruptedException {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        settle(canvas(editor));
        return editor;
    }

    private static GLSurfaceView canvas(Activity editor) {
        return (GLSurfaceView) editor.findViewById(R.id.doodleLyView);
    }

    @Test
    public void drawsUndoesAndSavesOverThePostedBitmap() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View photoView = new View(host);
        host.setContentView(photoView);
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        EditorActivity.launch(host, photoView, photo);
        EditorActivity editor = open(shadowOf(host).getNextStartedActivity());

        RecyclerView brushes = (RecyclerView) editor.findViewById(R.id.recycleView_brushes);
        assertEquals(8, brushes.getAdapter().getItemCount());
        View undo = editor.findViewById(R.id.imageButton_undo);
        View redo = editor.findViewById(R.id.imageButton_redo);
        assertFalse(undo.isEnabled());

        drawStroke(canvas(editor), 0.1f, 0.9f);
        settle(canvas(editor));
        assertTrue(undo.isEnabled());
        undo.performClick();
        settle(canvas(editor));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        settle(canvas(editor));
        assertTrue(undo.isEnabled());

        shadowOf(editor).clickMenuItem(R.id.action_save);
        settle(canvas(editor));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri uri = shadowOf(editor).getResultIntent().getData();
        assertEquals("content://media/external/images/media/1", uri.toString());
        String path = shadowOf(editor.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA);
        assertTrue(path.contains("Pictures/Melnorix/"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertTrue(Color.blue(saved.getPixel(2, 2)) > 200);
        int stroke = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Color.blue(stroke) < 60 && Color.red(stroke) < 60);
    }

    @Test
    public void backAsksToDiscardOnlyWithStrokes() throws Exception {
        EditorActivity editor = open(new Intent());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = open(new Intent());
        drawStroke(canvas(editor), 0.3f, 0.6f);
        settle(canvas(editor));
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void squareCanvasAndUnreadableImage() throws Exception {
        Intent intent = new Intent().putExtra(EditorActivity.EXTRA_SQUARE_CANVAS, true)
                .setData(Uri.fromFile(new File("/no/such/image.jpg")));
        EditorActivity editor = open(intent);
        assertEquals("Unable to open the image", ShadowToast.getTextOfLatestToast());

        shadowOf(editor).clickMenuItem(R.id.action_save);
        settle(canvas(editor));
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(editor.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(Math.min(canvas(editor).getWidth(), canvas(editor).getHeight()), saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());
    }
}
