/*
 * Robolectric tests of the two RecyclerView adapters. The first test changes an Animation and then
 * calls AnimationFramesAdapter's matching notify method. It records every selection callback to
 * check how the selected index follows inserts, moves and removals, and checks that a reused
 * holder can show the "+" item. The second test saves five animations with spaced modification
 * times. It then checks that AnimationsAdapter's selection, refresh and deletion stay in step with
 * the folders on disk and with the rows animated out. The main looper is drained after each change
 * so that posted adapter work finishes before the next step.
 */
package com.melnorix.animatic.adapters;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.melnorix.animatic.R;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.director.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * One fully set-up activity per test instance; it is the context for the adapters and the
     * window that holds the frames list.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs every task queued on the main looper, so work posted by the adapter's notify and select
     * calls has finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out at a fixed size, not attached to a window. */
    private static void layout(RecyclerView list) {
        // The 20000-pixel height is far more than the short list needs, so every row gets laid out
        // and has a holder for child() to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 20000);
    }

    private static View child(RecyclerView list, int position, int id) {
        // Throws NullPointerException if no laid-out holder is bound to that position.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void framesSelectionFollowsInsertsMovesAndRemovals() {
        Animation animation = AnimationFactory.create(mActivity);
        final List<Integer> selected = new ArrayList<>();
        final List<Frame> clicked = new ArrayList<>();
        // The listener checks that each reported index matches the frame's own index, records it
        // and returns true; clicks are only recorded, and it returns false.
        AnimationFramesAdapter adapter = new AnimationFramesAdapter(mActivity, animation,
                new AnimationFramesAdapter.OnFrameClickListener() {
                    @Override
                    public boolean onFrameSelect(int newIndex, Frame frame, boolean fromAction) {
                        assertEquals(newIndex, frame.getIndex());
                        selected.add(newIndex);
                        return true;
                    }

                    @Override
                    public boolean onFrameClick(View view, boolean isSelected, Frame frame) {
                        clicked.add(frame);
                        return false;
                    }

                    @Override
                    public void onNewClick() {
                    }
                });
        RecyclerView list = new RecyclerView(mActivity);
        list.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        mActivity.setContentView(list);
        idle();
        // the frame and the "+"
        assertEquals(2, adapter.getItemCount());

        // Each pass appends a frame at index i, ending with frames 0 to 4; the final assertion
        // expects each new frame to be selected, recording 1, 2, 3 and 4.
        for (int i = 1; i <= 4; i++) {
            animation.addNewFrame(i);
            adapter.notifyNewItem(i);
            idle();
        }
        // Selecting index 2 records a fifth entry, 2.
        adapter.selectItem(2);
        idle();
        // Moving 4 to 1 shifts the selected frame from 2 to 3, and moving 0 to 4 shifts it back to
        // 2; neither move adds an entry to the recorded selections.
        animation.moveFrame(4, 1);
        adapter.notifyMovedItem(4, 1);
        animation.moveFrame(0, 4);
        adapter.notifyMovedItem(0, 4);
        idle();
        // 2 went to 3 and back to 2; removing it selects the frame now there
        animation.removeFrame(2);
        adapter.notifyRemovedItem(2);
        idle();
        // removing another keeps the selection
        animation.removeFrame(3);
        adapter.notifyRemovedItem(3);
        idle();
        // removing the last one, selected, selects the one before
        animation.removeFrame(2);
        adapter.notifyRemovedItem(2);
        // Trace: 1 to 4 come from the inserts and 2 from selectItem. The next 2 comes from
        // removing the selected frame at 2, and 1 from removing the selected last frame at 2 of
        // three. Removing index 3 adds nothing.
        assertEquals("[1, 2, 3, 4, 2, 2, 1]", selected.toString());
        idle();

        // one taken out before the selected one: the selection stays on its frame
        animation.removeFrame(0);
        adapter.notifyRemovedItem(0);
        idle();
        // After four removals one frame is left, and clicking its thumbnail must hand exactly that
        // frame to onFrameClick.
        child(list, 0, R.id.imageView_thumb).performClick();
        assertEquals(Arrays.asList(animation.getFrames().get(0)), clicked);

        // the "+" shows on a holder that showed a frame, as when the list recycles it
        AnimationFramesAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // Binding position 0 first puts a frame into the holder, so binding the last position must
        // replace that frame's image with the "+".
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        ImageView plus = (ImageView) holder.itemView.findViewById(R.id.imageView_thumb);
        // getCreatedFromResId proves the drawable came from the add-frame resource, not from the
        // earlier frame.
        assertEquals(R.drawable.ic_add_frame, shadowOf(plus.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void animationsSelectionAndDeletion() {
        File root = mActivity.getDir("animations", 0);
        for (int i = 0; i < 5; i++) {
            Animation animation = AnimationFactory.create(mActivity);
            try {
                animation.save();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Modification times one second apart, increasing with i, give listAnimations and the
            // adapter the same folder order on every run.
            animation.getFile().setLastModified(1000000000000L + i * 1000L);
        }
        AnimationsAdapter adapter = new AnimationsAdapter(mActivity, null);
        RecyclerView list = new RecyclerView(mActivity);
        list.setLayoutManager(new LinearLayoutManager(mActivity));
        list.setAdapter(adapter);
        // The list has no window, so this explicit layout is what creates and binds the row
        // holders.
        layout(list);
        // a refresh drops the tick of a selected item
        adapter.toggleSelection(0);
        // Rebinding row 0 makes its tick show the selection just toggled.
        adapter.notifyItemChanged(0);
        layout(list);
        assertEquals(View.VISIBLE, child(list, 0, R.id.imageView_tick).getVisibility());
        adapter.refresh();
        layout(list);
        assertEquals(View.GONE, child(list, 0, R.id.imageView_tick).getVisibility());

        // The index checks below rely on dirs having the same order as the adapter's rows.
        File[] dirs = AnimationFactory.listAnimations(mActivity);
        // Toggling 2 twice leaves it out, so the selection is positions 1 and 3; the second
        // selected URI is the folder at position 3.
        adapter.toggleSelection(1);
        adapter.toggleSelection(3);
        adapter.toggleSelection(2);
        adapter.toggleSelection(2);
        assertEquals(2, adapter.getSelectionSize());
        assertEquals(2, adapter.getSelectedUris().size());
        assertTrue(adapter.getSelectedUris().get(1).getPath().endsWith(dirs[3].getName()));

        // Deletion removes folders 1 and 3 from disk and from the adapter and clears the
        // selection: five rows become three.
        adapter.deleteSelectedDoodles();
        assertEquals(0, adapter.getSelectionSize());
        assertEquals(3, adapter.getItemCount());
        assertEquals(3, root.list().length);
        assertTrue(dirs[0].exists() && dirs[2].exists() && dirs[4].exists());
        // the rows animated out are those of the deleted folders
        layout(list);
        List<File> gone = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                gone.add((File) ReflectionHelpers.getField(holder, "mAnimationDir"));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(dirs[1], dirs[3])), new HashSet<>(gone));
    }
}
