/*
 * Robolectric tests drive the animation editor through touches, clicks, dialogs and menu items,
 * then check the outcome by rendering the canvas, decoding saved frame images and reading private
 * fields by reflection. Each helper ends with settleEditor, so GL-thread work queued by the canvas
 * and the UI callbacks it posts have run before any assertion. The tests cover choosing a toolbox
 * brush with undo, redo and save; adding, switching, reordering, duplicating and deleting frames
 * in the strip; and ending the editor when its animation cannot be read. MainActivityTest reuses
 * draw, pixelAt, renderCanvas and settleEditor.
 */
package com.melnorix.animatic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.director.Frame;
import com.melnorix.sdk.listeners.RenderToImageListener;
import com.melnorix.sdk.views.MelnorixView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static com.melnorix.sdk.example.EditorExample.drawStroke;
import static com.melnorix.sdk.example.EditorExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationEditorActivityTest {

    /** Lets the GL thread, the UI thread and the renders' writers finish. */
    static void settleEditor(Activity editor) throws InterruptedException {
        // Three rounds are run because one pass can start work that only a later pass drains, such
        // as a GL job in renderFullCanvas that posts its listener call back to the UI thread.
        for (int i = 0; i < 3; i++) {
            settle((GLSurfaceView) editor.findViewById(R.id.melnorixView));
            Thread.sleep(50);
            // idleFor moves the paused main looper's clock forward one second and runs everything
            // due by then, delayed posts included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Hands the span to the shared drawStroke helper, then settles so the engine has handled the
     * queued touches before callers check undo state or render.
     */
    static void draw(Activity editor, float from, float to) throws InterruptedException {
        drawStroke(editor.findViewById(R.id.melnorixView), from, to);
        settleEditor(editor);
    }

    /** Zig-zags close enough to fill a band that still shows in a thumbnail. */
    private static void scribble(Activity editor, float from, float to) throws InterruptedException {
        View view = editor.findViewById(R.id.melnorixView);
        long time = SystemClock.uptimeMillis();
        // Sends 51 events: i = 0 is DOWN, 1 to 49 are MOVE and 50 is UP. x moves linearly across
        // the span and y alternates between 40% and 60% of the height, so on a 1000-wide view from
        // 0.6 to 0.9 each step moves 6 px right while jumping 20% of the height.
        for (int i = 0; i <= 50; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 50 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            float x = view.getWidth() * (from + (to - from) * i / 50), y = view.getHeight() * (i % 2 == 0 ? 0.4f : 0.6f);
            // Every event shares one down time and is 1 ms after the previous one, so the engine
            // receives one continuous gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
        }
        settleEditor(editor);
    }

    /**
     * Gives null for a position with no bound view holder, and the callers then throw.
     */
    private static RecyclerView.ViewHolder frame(Activity editor, int position) {
        return ((RecyclerView) editor.findViewById(R.id.recyclerView_frames)).findViewHolderForAdapterPosition(position);
    }

    private static void tapFrame(Activity editor, int position) throws InterruptedException {
        // Clicks the thumbnail inside the item, not the item view; the strip's last position is
        // the "+" item that adds a frame.
        frame(editor, position).itemView.findViewById(R.id.imageView_thumb).performClick();
        settleEditor(editor);
    }

    /**
     * Picks an entry of the latest dialog's list by position; the tests use 0 to duplicate and 1
     * to delete a frame.
     */
    private static void chooseFrameAction(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    private static Animation animation(Activity editor) {
        // Reads the activity's private mAnimation field, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(editor, "mAnimation");
    }

    static int pixelAt(Bitmap bitmap, float x, float y) {
        // Fractions become pixel coordinates by truncation: 0.5 on a 601-wide bitmap gives column
        // 300. A fraction of 1 would fall outside the bitmap.
        return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    }

    /** What the canvas shows. */
    static Bitmap renderCanvas(Activity editor) throws InterruptedException {
        // A one-element array lets the anonymous listener hand back its result. renderFullCanvas
        // calls the listener through post on the UI thread, so the slot stays null until
        // settleEditor has idled the main looper.
        final Bitmap[] canvas = new Bitmap[1];
        ((MelnorixView) editor.findViewById(R.id.melnorixView)).renderFullCanvas(new RenderToImageListener() {
            @Override
            public void onImageRendered(Bitmap bitmap) {
                canvas[0] = bitmap;
            }
        });
        settleEditor(editor);
        // Still null if the render did not finish within the settle rounds.
        return canvas[0];
    }

    @Test
    public void drawsWithTheToolboxBrushesAndUndoes() throws Exception {
        // setup takes the activity through create, start, resume and visible, and settling then
        // lets the canvas surface initialise.
        AnimationEditorActivity editor = Robolectric.buildActivity(AnimationEditorActivity.class, new Intent()).setup().get();
        settleEditor(editor);
        RecyclerView brushes = (RecyclerView) editor.findViewById(R.id.recycleView_brushes);
        // pencil, crayon, ballpoint, marker and the spacer
        assertEquals(5, brushes.getAdapter().getItemCount());
        // Position 1 is the crayon in the listed order, whose orange the save check at the end
        // expects.
        brushes.findViewHolderForAdapterPosition(1).itemView.performClick();

        draw(editor, 0.2f, 0.8f);
        // The stroke enables undo; undoing its single step disables undo again, and redo restores
        // it.
        assertTrue(editor.findViewById(R.id.imageButton_undo).isEnabled());
        editor.findViewById(R.id.imageButton_undo).performClick();
        settleEditor(editor);
        assertFalse(editor.findViewById(R.id.imageButton_undo).isEnabled());
        editor.findViewById(R.id.imageButton_redo).performClick();
        settleEditor(editor);
        assertTrue(editor.findViewById(R.id.imageButton_undo).isEnabled());

        // Saving writes the frame image; index 0 of listAnimations is read as the animation just
        // saved.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settleEditor(editor);
        Frame frame = AnimationFactory.load(editor, AnimationFactory.listAnimations(editor)[0]).getFrames().get(0);
        // Reads the centre of the saved frame bitmap, which the 0.2 to 0.8 stroke is expected to
        // cross.
        int stroke = pixelAt(BitmapFactory.decodeFile(frame.getFileFrame().getPath()), 0.5f, 0.5f);
        // the crayon's orange
        assertTrue(Integer.toHexString(stroke), Color.red(stroke) > 200 && Color.green(stroke) > 80 && Color.blue(stroke) < 60);
    }

    @Test
    public void framesAreAddedSwitchedMovedDuplicatedAndDeleted() throws Exception {
        AnimationEditorActivity editor = Robolectric.buildActivity(AnimationEditorActivity.class, new Intent()).setup().get();
        settleEditor(editor);
        // The test relies on getFrames returning the list the activity keeps editing, since it is
        // never fetched again.
        List<Frame> frames = animation(editor).getFrames();
        Frame first = frames.get(0);
        draw(editor, 0.1f, 0.4f);

        // "+" adds a frame after the selected one and selects it; the one left is stored
        tapFrame(editor, 1);
        // With one frame, position 1 is the "+", so that tap added a frame and the strip now shows
        // two frames plus the "+".
        assertEquals(2, frames.size());
        Frame second = frames.get(1);
        // Leaving a frame stores its data, its image and its thumbnail, and the strip binds that
        // thumbnail.
        assertTrue(first.hasData() && first.hasFrame() && first.hasThumb());
        assertNotNull(((ImageView) frame(editor, 0).itemView.findViewById(R.id.imageView_thumb)).getDrawable());
        assertFalse(editor.findViewById(R.id.imageButton_undo).isEnabled());

        // the first frame shows through the new one
        Bitmap canvas = renderCanvas(editor);
        // 0.25 lies within the first frame's 0.1 to 0.4 stroke, seen faded through the new frame,
        // so its red lies between the stroke's dark value and white. 0.75, on the blank side,
        // stays near white.
        int onion = pixelAt(canvas, 0.25f, 0.5f);
        assertTrue(Integer.toHexString(onion), Color.red(onion) > 100 && Color.red(onion) < 230);
        assertTrue(Color.red(pixelAt(canvas, 0.75f, 0.5f)) > 230);

        draw(editor, 0.6f, 0.9f);
        tapFrame(editor, 0);
        // Drawing on the second frame and then leaving it stores its data.
        assertTrue(second.hasData());
        // back on the first frame: its drawing is loaded, the history starts anew
        assertFalse(editor.findViewById(R.id.imageButton_undo).isEnabled());
        // drawn on again, the first frame's thumbnail in the strip shows the new stroke
        scribble(editor, 0.6f, 0.9f);
        // With two frames the "+" is at position 2, so this adds a frame after the selected first
        // frame; the new frame takes index 1 and pushes the second frame to index 2, and leaving
        // the first frame refreshes its thumbnail.
        tapFrame(editor, 2);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) frame(editor, 0).itemView.findViewById(R.id.imageView_thumb)).getDrawable()).getBitmap();
        // Red below 60 at 0.75 rules out both white and the faded onion tone, so the thumbnail
        // shows the scribble.
        assertTrue(Color.red(pixelAt(thumb, 0.75f, 0.5f)) < 60);
        assertEquals(3, frames.size());
        assertSame(second, frames.get(2));
        assertEquals(2, second.getIndex());

        // dragging the last frame to the front
        RecyclerView strip = (RecyclerView) editor.findViewById(R.id.recyclerView_frames);
        // The strip's first item decoration is taken to be its ItemTouchHelper, whose callback is
        // fetched so a drag can be driven without real touches.
        List<?> decorations = ReflectionHelpers.getField(strip, "mItemDecorations");
        ItemTouchHelper helper = (ItemTouchHelper) decorations.get(0);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSelectedChanged(frame(editor, 2), ItemTouchHelper.ACTION_STATE_DRAG);
        // Moving position 2 onto 0 is accepted; a move onto position 3, the "+", is refused.
        assertTrue(callback.onMove(strip, frame(editor, 2), frame(editor, 0)));
        assertFalse(callback.onMove(strip, frame(editor, 0), frame(editor, 3)));
        // Ending the drag with the idle state applies the reorder, so the second frame moves from
        // index 2 to index 0.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        settleEditor(editor);
        assertSame(second, frames.get(0));
        // the "+" stays last
        assertEquals(0, callback.getMovementFlags(strip, frame(editor, 3)));

        // a tap on the selected frame offers duplicate and delete; the copy has its drawing
        draw(editor, 0.3f, 0.7f);
        // After the reorder the frame added last, still selected, sits at index 2; tapping the
        // selected frame opens the duplicate and delete dialog instead of switching.
        tapFrame(editor, 2);
        chooseFrameAction(0);
        settleEditor(editor);
        // The copy lands at index 3, right after the duplicated frame.
        assertEquals(4, frames.size());
        Frame copy = frames.get(3);
        // Frames are stored when left, so the test switches to index 0 before reading the copy's
        // image.
        tapFrame(editor, 0);
        int stroke = pixelAt(BitmapFactory.decodeFile(copy.getFileFrame().getPath()), 0.5f, 0.5f);
        assertTrue(Integer.toHexString(stroke), Color.red(stroke) < 60);

        // Index 0 is now selected, so tapping it again opens the dialog, and choice 1 deletes the
        // second frame.
        tapFrame(editor, 0);
        chooseFrameAction(1);
        settleEditor(editor);
        assertEquals(3, frames.size());
        // A removed frame reports index -1.
        assertEquals(-1, second.getIndex());
    }

    @Test
    public void unreadableAnimationEndsTheEditor() {
        Intent intent = new Intent().setData(Uri.parse("file:///no/such/animation"));
        AnimationEditorActivity editor = Robolectric.buildActivity(AnimationEditorActivity.class, intent).setup().get();
        assertTrue(editor.isFinishing());
        // The toast text is matched exactly, so changing its string breaks this test.
        assertEquals("Unable to open the animation", ShadowToast.getTextOfLatestToast());
    }
}
