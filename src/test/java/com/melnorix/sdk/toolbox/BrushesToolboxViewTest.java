/*
 * Tests the brush toolbox view, which merges the library's brushes by type and shows them in a
 * paged list with page indicators. It also offers a colour chooser for brushes with more than one
 * colour, plus undo and redo buttons. The test class registers itself as the ToolboxListener and
 * records each changed brush and each undo or redo click in order. After each step the main looper
 * is idled for two seconds, so that layout, scrolling and posted work finish before any check.
 */
package com.melnorix.sdk.toolbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnorix.sdk.R;
import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.canvas.DLColor;
import com.melnorix.sdk.canvas.MelnorixLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrushesToolboxViewTest implements ToolboxListener {
    /**
     * The names of the undo and redo clicks, in the order they arrive.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Every brush reported through onBrushChanged, in order; the last entry is the current brush.
     */
    private final List<Brush> mChanged = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, toolbox and
     * record lists.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BrushesToolboxView mToolbox = new BrushesToolboxView(mActivity);

    @Override
    public boolean onBrushChanged(Brush newBrush) {
        mChanged.add(newBrush);
        // Every change is accepted.
        return true;
    }

    @Override
    public void onUndoClicked() {
        mEvents.add("undo");
    }

    @Override
    public void onRedoClicked() {
        mEvents.add("redo");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private RecyclerView list(int id) {
        return (RecyclerView) mToolbox.findViewById(id);
    }

    private ViewGroup indicators() {
        return (ViewGroup) mToolbox.findViewById(R.id.linearLayout_pagesIndicator);
    }

    @Test
    public void picksBrushesAndColoursAndPages() {
        mActivity.setContentView(mToolbox);
        mToolbox.setListener(this);
        idle();
        // Pencil is passed as the default type, so the first brush reported is the pencil.
        mToolbox.setDlBrushes(new MelnorixLib().brushes(), DLBrushType.Pencil);
        idle();

        // one brush a type with a template, sorted by type; no eraser, no highlighter
        RecyclerView brushes = list(R.id.recycleView_brushes);
        assertEquals(5, brushes.getAdapter().getItemCount());
        assertEquals(DLBrushType.Pencil, mChanged.get(0).getBrushType());

        // more brushes than fit: indicators, following the scroll
        assertEquals(2, indicators().getChildCount());
        assertTrue(indicators().getChildAt(0).isSelected());
        // Scrolling to position 3 moves the list onto the second page, and the selected indicator
        // moves with it.
        brushes.smoothScrollToPosition(3);
        idle();
        assertTrue(indicators().getChildAt(1).isSelected());
        assertFalse(indicators().getChildAt(0).isSelected());

        // the ballpoint has three colours: the colour button shows
        brushes.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        Brush ballpoint = mChanged.get(mChanged.size() - 1);
        assertEquals(DLBrushType.Ballpoint, ballpoint.getBrushType());
        View chooser = mToolbox.findViewById(R.id.layout_colorChooser);
        assertEquals(View.VISIBLE, chooser.getVisibility());

        // The colour button opens a list of three colours. Clicking the second one recolours the
        // same Brush object and reports it again, so the last change is still the ballpoint, now
        // with colour 0x1565c0.
        mToolbox.findViewById(R.id.button_color).performClick();
        idle();
        RecyclerView colors = list(R.id.recycleView_colors);
        assertEquals(View.VISIBLE, colors.getVisibility());
        assertEquals(3, colors.getAdapter().getItemCount());
        colors.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertSame(ballpoint, mChanged.get(mChanged.size() - 1));
        assertEquals(Color.rgb(0x15, 0x65, 0xc0), ballpoint.getColor().getIntColor());

        // Tapping the brush view hides the colour list again, as INVISIBLE rather than GONE.
        mToolbox.findViewById(R.id.layout_brushView).performClick();
        idle();
        assertEquals(View.INVISIBLE, colors.getVisibility());

        // a brush of one colour hides the colour button
        brushes.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertEquals(View.INVISIBLE, chooser.getVisibility());

        View undo = mToolbox.findViewById(R.id.imageButton_undo);
        View redo = mToolbox.findViewById(R.id.imageButton_redo);
        // Each button is enabled on its own flag. The clicks reach the listener in the order they
        // are made.
        mToolbox.setUndoRedoEnabled(true, false);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        undo.performClick();
        redo.performClick();
        assertEquals(Arrays.asList("undo", "redo"), mEvents);
    }

    @Test
    public void narrowListsAndBrushViewsWithoutABrush() {
        // narrower than one brush: a brush a page
        FrameLayout narrow = new FrameLayout(mActivity);
        // The toolbox is first laid out at full width inside a FrameLayout. Subtracting the brush
        // list's width from the toolbox's width gives the room taken by the buttons.
        narrow.addView(mToolbox);
        mActivity.setContentView(narrow);
        idle();
        int buttons = mToolbox.getWidth() - list(R.id.recycleView_brushes).getWidth();
        // The toolbox is then narrowed to the buttons plus 20 pixels, so no whole brush fits
        // beside them.
        mToolbox.getLayoutParams().width = buttons + 20;
        mToolbox.requestLayout();
        mToolbox.setDlBrushes(new MelnorixLib().brushes(), DLBrushType.Pencil);
        idle();
        // four brushes and the spacer
        assertEquals(4, indicators().getChildCount());

        // drawn before it has a brush, then repainted once it gets one
        BrushView view = new BrushView(mActivity);
        mActivity.setContentView(view);
        idle();
        // The view is drawn twice with no brush set, and the test relies on this not throwing. The
        // invalidation flag is then cleared, so setBrush is the only thing that can set it again.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        view.draw(new Canvas(shot));
        idle();
        shadowOf(view).clearWasInvalidated();
        view.setBrush(new Brush(new DLBrush(DLBrushType.Crayon, Color.RED)));
        idle();
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void mergesColoursOfATypeAndStacksThemInTwoRows() {
        // Eight crayons with red channels 0 to 7 mark where each colour ends up after the merge.
        List<DLBrush> dlBrushes = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            dlBrushes.add(new DLBrush(DLBrushType.Crayon, Color.rgb(i, 0, 0)));
        }
        dlBrushes.add(new DLBrush(DLBrushType.Highlighter, Color.YELLOW));
        dlBrushes.add(new DLBrush(DLBrushType.Eraser, Color.WHITE));
        mToolbox.setListener(this);
        // No default type is given, and the first brush reported is the merged crayon.
        mToolbox.setDlBrushes(dlBrushes, null);

        Brush crayon = mChanged.get(0);
        StringBuilder order = new StringBuilder();
        for (DLColor color : crayon.getAllColors()) order.append(color.r());
        // Colours 0 to 7, placed alternately in a top and a bottom row, come back top row first:
        // 0, 2, 4, 6, then 1, 3, 5, 7.
        assertEquals("02461357", order.toString());
        // The highlighter and eraser are dropped. The count is the one merged crayon plus the
        // single item the adapter keeps even for an empty list, as the next test shows.
        assertEquals(2, list(R.id.recycleView_brushes).getAdapter().getItemCount());
    }

    @Test
    public void adapterSelectionForDefaultAndEmptyLists() {
        final List<Brush> clicked = new ArrayList<>();
        BrushesAdapter adapter = new BrushesAdapter(new OnBrushClickListener() {
            @Override
            public void onBrushClicked(Brush brush, int position) {
                clicked.add(brush);
            }
        });
        Brush pencil = new Brush(new DLBrush(DLBrushType.Pencil, Color.BLACK));
        Brush crayon = new Brush(new DLBrush(DLBrushType.Crayon, Color.RED));
        // With no default type, the pencil is expected to be selected and reported, even though it
        // is not the first item.
        adapter.setBrushes(new ArrayList<>(Arrays.asList(crayon, pencil)), null);
        assertSame(pencil, clicked.get(0));
        adapter.setBrushes(new ArrayList<>(Arrays.asList(crayon, pencil)), DLBrushType.Crayon);
        assertSame(crayon, clicked.get(1));
        // a default type not in the list keeps the selection
        adapter.setBrushes(new ArrayList<>(Arrays.asList(crayon, pencil)), DLBrushType.Ballpoint);
        assertSame(crayon, clicked.get(2));
        // An empty list still reports a selection, of null, and the adapter keeps one item.
        adapter.setBrushes(new ArrayList<Brush>(), DLBrushType.Crayon);
        assertNull(clicked.get(3));
        assertEquals(1, adapter.getItemCount());
    }
}
