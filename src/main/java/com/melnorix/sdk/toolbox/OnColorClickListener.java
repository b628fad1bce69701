/*
 * Callback for a tapped color swatch and its grid position.
 */
package com.melnorix.sdk.toolbox;

import com.melnorix.sdk.canvas.DLColor;

public interface OnColorClickListener {
    void onColorClicked(DLColor color, int position);
}
