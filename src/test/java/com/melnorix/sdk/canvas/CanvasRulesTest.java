/*
 * Tests engine-level rules of the canvas library. History changes reach only the listener of the
 * canvas they happen on. An instance that nothing holds can be garbage-collected. Brush types map
 * to resource names and numeric ids, with Unknown as the fallback.
 */
package com.melnorix.sdk.canvas;

import android.graphics.Color;
import android.os.Looper;

import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.views.MelnorixView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CanvasRulesTest {

    @Test
    public void historyChangesReachTheirOwnCanvasListener() {
        // Each history event is recorded as "canUndo/canRedo".
        final List<String> events = new ArrayList<>();
        MelnorixLib lib = new MelnorixLib();
        lib.setEventListener(new MelnorixCanvasEventsListener() {
            @Override public void onCanvasInit(MelnorixView view) { }
            @Override public void onCanvasDestroy(MelnorixView view) { }
            @Override public void onCanvasInitBegan(MelnorixView view) { }

            @Override
            public void onDrawingHistoryChanged(boolean canUndo, boolean canRedo) {
                events.add(canUndo + "/" + canRedo);
            }
        });
        // Neither a second library instance dispatching, nor the static callback with an id that
        // belongs to no canvas, may reach this listener. Only lib's own stroke and undo count.
        new MelnorixLib().dispatchHistoryChanged();
        MelnorixLib.onHistoryChanged(-42);
        lib.init(100, 100, 4, 1, Color.WHITE);
        lib.touchBegan(10, 10);
        lib.touchEnded(20, 20);
        // One stroke followed by undo gives two events. Both read the state only when the looper
        // runs, so both show undo off and redo on.
        lib.undo();
        shadowOf(Looper.getMainLooper()).idle();
        // state is read when the posted callback runs, after both changes
        assertEquals("[false/true, false/true]", events.toString());
    }

    @Test
    public void aDroppedCanvasCanBeCollected() throws Exception {
        // Only a weak reference holds the new instance. The loop asks for garbage collection up to
        // 50 times, 20 ms apart (about one second at most), and stops as soon as the reference
        // clears.
        WeakReference<MelnorixLib> lib = new WeakReference<>(new MelnorixLib());
        for (int i = 0; i < 50 && lib.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(lib.get());
    }

    @Test
    public void brushResourceNamesAndTypes() {
        assertEquals("pen_permanent_marker_custom", new DLBrush(DLBrushType.PermanentMarker, Color.RED).getResName());
        assertEquals("pen_dryerase_marker_custom", new DLBrush(DLBrushType.DryeraseMarker, Color.BLUE).getResName());
        // A known id maps to its own type, and an unknown id maps to the shared Unknown constant.
        assertSame(DLBrushType.Crayon, DLBrushType.fromId(452105090));
        DLBrushType unknown = DLBrushType.fromId(12345);
        assertSame(DLBrushType.Unknown, unknown);
        // the shared constant keeps its own id
        assertEquals(0, unknown.getID());
    }
}
