/*
 * Robolectric tests that drive the editor activity from start to finish. The editor is opened
 * either from a host activity or from a bare intent. After each action that touches the canvas,
 * the canvas is passed to settle before anything is checked. The tests then draw strokes, undo and
 * redo them, save, fail to save or go back. Each result is read from the activity's shadow, the
 * latest toast or dialog, or the inserts recorded by the shadow content resolver.
 */
package com.melnorix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.melnorix.sdk.adapters.BrushesAdapter;
import com.melnorix.sdk.canvas.MelnorixLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static com.melnorix.sdk.example.EditorExample.drawStroke;
import static com.melnorix.sdk.example.EditorExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Runs the editor with the given intent through the full create, start and resume sequence,
     * then passes its canvas to settle, so callers can draw or save at once.
     */
    private EditorActivity open(Intent intent) throws InterruptedException {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        settle(canvas(editor));
        return editor;
    }

    /**
     * The cast assumes that the view with this layout id is a GLSurfaceView.
     */
    private static GLSurfaceView canvas(Activity editor) {
        return (GLSurfaceView) editor.findViewById(R.id.doodleLyView);
    }

    @Test
    public void drawsUndoesAndSavesOverThePostedBitmap() throws Exception {
        // A plain activity with a single view plays the caller, because launch takes a context, a
        // view and the photo to edit.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View photoView = new View(host);
        host.setContentView(photoView);
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // launch records a started intent on the host. That intent is read back from the host's
        // shadow and used to build the editor, so whatever launch puts into it reaches the editor.
        EditorActivity.launch(host, photoView, photo);
        // The controller is kept, not only the activity, so the test can pause, stop and destroy
        // the editor at the end.
        ActivityController<EditorActivity> controller =
                Robolectric.buildActivity(EditorActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        EditorActivity editor = controller.get();
        settle(canvas(editor));

        RecyclerView brushes = (RecyclerView) editor.findViewById(R.id.recycleView_brushes);
        assertEquals(8, brushes.getAdapter().getItemCount());
        View undo = editor.findViewById(R.id.imageButton_undo);
        View redo = editor.findViewById(R.id.imageButton_redo);
        // With an empty history, undo starts disabled.
        assertFalse(undo.isEnabled());

        drawStroke(canvas(editor), 0.1f, 0.9f);
        settle(canvas(editor));
        assertTrue(undo.isEnabled());
        // Undoing the only stroke disables undo and enables redo. Redoing it enables undo again,
        // with a settle after each click so the button states have been updated.
        undo.performClick();
        settle(canvas(editor));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        settle(canvas(editor));
        assertTrue(undo.isEnabled());

        // The save is triggered through the options menu item, and the canvas is settled before
        // the result is checked.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settle(canvas(editor));
        assertTrue(editor.isFinishing());
        // A successful save finishes the editor with RESULT_OK and returns the new gallery row's
        // URI as the result data. The URI ends in 1, the id of the first insert in this test.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri uri = shadowOf(editor).getResultIntent().getData();
        assertEquals("content://media/external/images/media/1", uri.toString());
        // The DATA column of the first recorded insert gives the file's path, so the saved image
        // is decoded straight from disk.
        String path = shadowOf(editor.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA);
        assertTrue(path.contains("Pictures/Melnorix/"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Near the corner the blue photo still shows, so pixel (2, 2) is expected to keep a blue
        // channel above 200.
        assertTrue(Color.blue(saved.getPixel(2, 2)) > 200);
        // The centre pixel lies on the stroke drawn earlier and is expected to be dark, with both
        // red and blue under 60.
        int stroke = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Color.blue(stroke) < 60 && Color.red(stroke) < 60);
        // the host's bitmap is still its own
        controller.pause().stop().destroy();
        assertFalse(photo.isRecycled());
    }

    @Test
    public void brushRowsWithoutOffsetsStayInPlace() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        host.setContentView(parent);
        // A null click listener is enough here because no row is clicked.
        BrushesAdapter adapter = new BrushesAdapter(null, new MelnorixLib().brushes());
        BrushesAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        parent.addView(holder.itemView);
        adapter.onBindViewHolder(holder, 0);
        holder.unSelect();
        holder.select();
        // Idling the main looper for a second lets any selection animation run to its end before
        // the translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, holder.itemView.findViewById(R.id.imageButton).getTranslationY(), 0f);
    }

    @Test
    public void aFailedSaveLeavesTheEditorUsable() throws Exception {
        // The public Pictures folder has to exist first. The result of mkdirs is ignored because
        // the folder may already be there.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // a file where the folder goes
        new File(pictures, "Melnorix").createNewFile();
        EditorActivity editor = open(new Intent());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settle(canvas(editor));
        // A failed save is expected to show a toast, leave the editor open and hide the loading
        // spinner again.
        assertEquals("Unable to save the image", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(View.GONE, editor.findViewById(R.id.progressBar_loading).getVisibility());
    }

    @Test
    public void backAsksToDiscardOnlyWithStrokes() throws Exception {
        EditorActivity editor = open(new Intent());
        // With no strokes, back finishes the editor at once, and no dialog is shown.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = open(new Intent());
        // After one stroke, back must open a confirmation dialog instead of finishing.
        drawStroke(canvas(editor), 0.3f, 0.6f);
        settle(canvas(editor));
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button discards the drawing. The looper is idled so the click's posted work
        // runs, and the editor then finishes with RESULT_CANCELED.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void squareCanvasAndUnreadableImage() throws Exception {
        // The intent asks for a square canvas and points at a file that does not exist. Opening
        // the image fails with a toast, but the editor still starts.
        Intent intent = new Intent().putExtra(EditorActivity.EXTRA_SQUARE_CANVAS, true)
                .setData(Uri.fromFile(new File("/no/such/image.jpg")));
        EditorActivity editor = open(intent);
        assertEquals("Unable to open the image", ShadowToast.getTextOfLatestToast());

        // Saving still works with no image loaded. The saved bitmap is expected to be square, with
        // its side equal to the smaller of the canvas view's width and height.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settle(canvas(editor));
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(editor.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(Math.min(canvas(editor).getWidth(), canvas(editor).getHeight()), saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());
    }
}
