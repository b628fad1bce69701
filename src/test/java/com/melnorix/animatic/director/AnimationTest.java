/*
 * Robolectric tests of Animation, AnimationFactory and AnimationPlayer working in the
 * application's "animations" folder. They check that each frame's index follows its list place
 * through edits and that the first save moves a new animation under its id and loads back. They
 * also check that the player waits for frames off the main thread, that loading checks Meta.json's
 * version and fills defaults, and how listing orders and filters folders. Helpers write raw files
 * and verify the index rule after each step.
 */
package com.melnorix.animatic.director;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.melnorix.animatic.exception.InvalidFileException;
import com.melnorix.animatic.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Every frame's index is its place. */
    private static void checkIndexes(Animation animation) {
        List<Frame> frames = animation.getFrames();
        for (int i = 0; i < frames.size(); i++) {
            assertEquals(i, frames.get(i).getIndex());
        }
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first because frame and Meta.json paths point into folders
        // that may not exist yet; text is written in the platform default charset.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }

    @Test
    public void framesKeepTheirIndexesThroughAddMoveDuplicateAndRemove() throws Exception {
        Animation animation = AnimationFactory.create(mContext);
        List<Frame> frames = animation.getFrames();
        Frame a = frames.get(0);
        // An index of -1 appends: b lands at index 1, after a.
        animation.addNewFrame(-1);
        Frame b = frames.get(1);
        // Inserting at 0 puts c first, shifting a from 0 to 1 and b from 1 to 2.
        animation.addNewFrame(0);
        Frame c = frames.get(0);
        checkIndexes(animation);
        assertEquals(1, a.getIndex());

        // Moving c from 0 to 2 gives [a, b, c]; a move to 3 returns false, because three frames
        // have no index 3.
        assertTrue(animation.moveFrame(0, 2));
        assertEquals(Arrays.asList(a, b, c), frames);
        assertFalse(animation.moveFrame(0, 3));
        checkIndexes(animation);

        // a's data file gets known text so the duplicate can be checked for a copy of it.
        write(a.getFileData(), "data of a");
        // duplicateFrame(0, 1) puts a copy of frame 0 at index 1 that has the data file but no
        // thumbnail.
        animation.duplicateFrame(0, 1);
        assertEquals(4, frames.size());
        assertEquals("data of a", Utils.readString(frames.get(1).getFileData()));
        assertFalse(frames.get(1).hasThumb());
        checkIndexes(animation);

        // The removed frame's index drops to -1 while the remaining frames are renumbered from 0.
        animation.removeFrame(0);
        assertEquals(-1, a.getIndex());
        checkIndexes(animation);
        try {
            // Index 5 is past the end of the three remaining frames, so the call throws instead of
            // appending.
            animation.addNewFrame(5);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void firstSaveMovesTheNewFolderUnderTheId() throws Exception {
        Animation animation = AnimationFactory.create(mContext);
        assertTrue(animation.isNewAnimation());
        Frame frame = animation.getFrames().get(0);
        // Placeholder bytes written as the frame image.
        write(frame.getFileFrame(), "jpeg");
        animation.save();

        assertFalse(animation.isNewAnimation());
        // After the first save the folder is named by the id and no unsaved animation remains. The
        // original Frame object now points into the moved folder, which is why the reloaded
        // thumbnail file equals frame.getFileFrame().
        assertEquals(animation.getId(), animation.getFile().getName());
        assertTrue(frame.hasFrame());
        assertFalse(AnimationFactory.hasUnsavedAnimation(mContext));
        Animation loaded = AnimationFactory.load(mContext, animation.getFile());
        assertEquals(frame.getID(), loaded.getFrames().get(0).getID());
        assertEquals(frame.getFileFrame(), loaded.getThumbFile());
        // portrait display: 600x800 frames
        assertEquals(600, loaded.getFrameWidth());
        assertEquals(800, loaded.getFrameHeight());
    }

    @Test
    public void playerWaitsForFramesOffTheMainThread() throws Exception {
        // Removing the only frame leaves nothing for the player to show.
        Animation empty = AnimationFactory.create(mContext);
        empty.removeFrame(0);
        AnimationPlayer player = new AnimationPlayer(empty, new ImageView(mContext));
        // with no frame to show, the posted turn passes
        player.play(true);
        // The sleep gives the player's own work time to run before the main looper is drained.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        player.stop();

        // one frame a second: the main thread does not wait out the second
        File dir = new File(mContext.getDir("animations", 0), "slow");
        // Meta.json is written by hand with version 1, 1 fps and one frame "f", so each frame is
        // shown for a full second.
        write(new File(dir, "Meta.json"), new JSONObject().put("version", 1).put("id", "slow").put("fps", 1)
                .put("createdAt", "c").put("updatedAt", "u").put("frames", new JSONArray().put("f")).toString());
        Animation slow = AnimationFactory.load(mContext, dir);
        // Writes a 4x4 PNG as the frame's image, creating its folder first.
        slow.getFrames().get(0).getFileFrame().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(slow.getFrames().get(0).getFileFrame());
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageView target = new ImageView(mContext);
        player = new AnimationPlayer(slow, target);
        player.play(true);
        // Each round sleeps 50 ms, then drains up to 250 ms of main-looper time and records the
        // longest real time a drain took; at most 30 rounds run, stopping once the image shows.
        long longest = 0;
        for (int i = 0; i < 30 && target.getDrawable() == null; i++) {
            Thread.sleep(50);
            long start = System.currentTimeMillis();
            // also lets Picasso's delayed batches through
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        player.stop();
        assertTrue(target.getDrawable() != null);
        // If the main thread sat out the one-second frame interval, some drain would take about a
        // second; under 500 ms shows the wait happens off that thread.
        assertTrue("main thread held " + longest + " ms", longest < 500);
    }

    @Test
    public void loadChecksTheVersionAndFillsDefaults() throws Exception {
        File dir = new File(mContext.getDir("animations", 0), "old");
        // This Meta.json has no version and no size, and its frame list is empty.
        JSONObject meta = new JSONObject().put("id", "x").put("fps", 12).put("createdAt", "c")
                .put("updatedAt", "u").put("frames", new JSONArray());
        write(new File(dir, "Meta.json"), meta.toString());
        Animation animation = AnimationFactory.load(mContext, dir);
        // no size: 800x600, no frames: one new
        assertEquals(800, animation.getFrameWidth());
        assertEquals(600, animation.getFrameHeight());
        assertEquals(1, animation.getFrames().size());
        assertEquals(12, animation.getFPS());

        // The same file with version 0 added is rejected with InvalidFileException.
        write(new File(dir, "Meta.json"), meta.put("version", 0).toString());
        try {
            AnimationFactory.load(mContext, dir);
            fail();
        } catch (InvalidFileException expected) {
        }
    }

    @Test
    public void listingIsNewestFirstWithoutTheUnsavedOrInvalid() throws Exception {
        File root = mContext.getDir("animations", 0);
        // The expected listing leaves out this folder, saved only with saveChanges, and the
        // "empty" folder, whose Meta.json has no id.
        AnimationFactory.create(mContext).saveChanges();
        write(new File(root, "empty/Meta.json"), "{}");
        write(new File(root, "older/Meta.json"), "{\"id\":\"older\"}");
        write(new File(root, "newer/Meta.json"), "{\"id\":\"newer\"}");
        // The two modification times fix the expected order, newest first.
        new File(root, "older").setLastModified(1000000000000L);
        new File(root, "newer").setLastModified(2000000000000L);

        File[] listed = AnimationFactory.listAnimations(mContext);
        assertArrayEquals(new File[]{new File(root, "newer"), new File(root, "older")}, listed);
        // delete returns true for an existing folder and false for a missing one, and the deleted
        // folder drops out of the next listing.
        assertTrue(AnimationFactory.delete(listed[1]));
        assertFalse(AnimationFactory.delete(new File(root, "none")));
        assertEquals(1, AnimationFactory.listAnimations(mContext).length);
    }
}
