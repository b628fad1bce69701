package com.melnorix.animatic.adapters;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.director.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesSelectionFollowsInsertsMovesAndRemovals() {
        Animation animation = AnimationFactory.create(mActivity);
        final List<Integer> selected = new ArrayList<>();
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

        for (int i = 1; i <= 4; i++) {
            animation.addNewFrame(i);
            adapter.notifyNewItem(i);
            idle();
        }
        adapter.selectItem(2);
        idle();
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
        assertEquals("[1, 2, 3, 4, 2, 2, 1]", selected.toString());
    }

    @Test
    public void animationsSelectionAndDeletion() {
        File root = mActivity.getDir("animations", 0);
        for (int i = 0; i < 4; i++) {
            Animation animation = AnimationFactory.create(mActivity);
            try {
                animation.save();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            animation.getFile().setLastModified(1000000000000L + i * 1000L);
        }
        AnimationsAdapter adapter = new AnimationsAdapter(mActivity, null);
        File[] dirs = AnimationFactory.listAnimations(mActivity);
        adapter.toggleSelection(1);
        adapter.toggleSelection(3);
        adapter.toggleSelection(2);
        adapter.toggleSelection(2);
        assertEquals(2, adapter.getSelectionSize());
        assertEquals(2, adapter.getSelectedUris().size());
        assertTrue(adapter.getSelectedUris().get(1).getPath().endsWith(dirs[3].getName()));

        adapter.deleteSelectedDoodles();
        assertEquals(0, adapter.getSelectionSize());
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, root.list().length);
        assertTrue(dirs[0].exists() && dirs[2].exists());
    }
}
