/*
 * Mutable brush state built from a DLBrush. The type stays fixed while the current colour can
 * change. A colour list starts with the initial colour and grows with each addColor call.
 */
package com.melnorix.sdk.toolbox;

import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.canvas.DLColor;

import java.util.ArrayList;
import java.util.List;

public class Brush {

    private DLBrushType mBrushType;
    private DLColor mColor;
    private List<DLColor> mColors = new ArrayList<>();


    public Brush(DLBrush brush) {
        mBrushType = brush.getBrushType();
        mColor = brush.getColor();
        mColors.add(mColor);
    }

    public void addColor(DLColor color) {
        mColors.add(color);
    }

    public List<DLColor> getAllColors() {
        // Returns the live list, so changes made by callers alter this brush's colours.
        return mColors;
    }

    public DLColor getColor() {
        return mColor;
    }

    public void setColor(DLColor color) {
        // Only the current colour changes; the list is left as it was.
        mColor = color;
    }

    public DLBrushType getBrushType() {
        return mBrushType;
    }
}
