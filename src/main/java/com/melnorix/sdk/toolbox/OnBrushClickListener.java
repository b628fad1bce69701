/*
 * Callback for a tapped brush and its position in the list.
 */
package com.melnorix.sdk.toolbox;

public interface OnBrushClickListener {
    void onBrushClicked(Brush brush, int position);
}
