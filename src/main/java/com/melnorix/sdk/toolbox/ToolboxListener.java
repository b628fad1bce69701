/*
 * Receives brush changes and undo or redo taps from the toolbox.
 */
package com.melnorix.sdk.toolbox;

public interface ToolboxListener {
    boolean onBrushChanged(Brush newBrush);
    void onUndoClicked();
    void onRedoClicked();
}
