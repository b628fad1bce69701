package com.melnorix.sdk.listeners;

import com.melnorix.sdk.views.MelnorixView;

/**
 * Implement this interface and set as a property on {@link MelnorixView} to get
 * events on canvas.
 */
public interface MelnorixCanvasEventsListener {
    /**
     * fired after the view is initialzed and can recive operations.
     * @param view reference to current view.
     */
    void onCanvasInit(MelnorixView view);

    /**
     * fired when the current view is being destroyed.
     * @param view reference to current view.
     */
    void onCanvasDestroy(MelnorixView view);

    /**
     * fired when the current view starts song lasting opreatin that required the view to be flushed.
     * @param view reference to current view.
     */
    @Deprecated
    void onCanvasInitBegan(MelnorixView view);

    /**
     * Fired after drawing changes are flushed to the bitmap.
     * @param canUndo true means a new changes has been added by the user.
     * @param canRedo true means there's a undo task that can be redo.
     */
    void onDrawingHistoryChanged(boolean canUndo, boolean canRedo);
}
