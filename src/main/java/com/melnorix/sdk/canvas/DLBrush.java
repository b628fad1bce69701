/*
 * Pairs a brush type and its numeric id with a DLColor and derives the drawable name of the
 * brush's thumbnail from both. resolveResId turns that name into a resource id once a Context is
 * available. getThumbnailResId stays 0 until resolveResId finds the drawable, and BrushesAdapter
 * checks for that 0 before loading an image. Two brushes are equal when their ids and packed
 * colors match.
 */
package com.melnorix.sdk.canvas;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.Locale;

public class DLBrush {

    private DLBrushType mBrushType;
    private int mBrushId;
    private DLColor mColor;
    private int mThumbResId;

    /**
     * An id with no matching type gives Unknown while mBrushId keeps the raw id, so getBrushID and
     * getBrushType can disagree.
     */
    private DLBrush(int brushId,float r, float g, float b, float a, String colorName) {
        mBrushType = DLBrushType.fromId(brushId);
        mBrushId = brushId;
        mColor = new DLColor(r, g, b, a, colorName);
    }

    public DLBrush(DLBrushType brushType, int color) {
        mBrushType = brushType;
        mBrushId = brushType.getID();
        // DLColor holds components in the 0..1 range
        mColor = new DLColor(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f,
                Color.alpha(color) / 255.0f, "custom");
    }

    public int getBrushID() {
        return mBrushId;
    }

    public DLBrushType getBrushType() {
        return mBrushType;
    }

    public DLColor getColor() {
        return mColor;
    }

    public int getColorInt() {
        // Alpha is forced to 0xff, so a translucent color comes back opaque.
        return Color.argb(0xff, mColor.r(), mColor.g(), mColor.b());
    }

    public String getColorName() {
        return mColor.getName();
    }

    /**
     * PermanentMarker with color "red" becomes "permanentMarker", then "permanent_Marker" through
     * the regex, then "pen_permanent_Marker_red", and finally "pen_permanent_marker_red". A blank
     * color name adds no suffix.
     */
    public String getResName() {
        String name = mBrushType.name();
        name = (name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1))
                .replaceAll("(.)([A-Z])","$1_$2").trim();
        String colorName = mColor.getName().trim();
        if (colorName.length() > 0) {
            name += "_" + colorName;
        }
        name = "pen_" + name;
        return name.toLowerCase(Locale.ENGLISH).trim();
    }

    @Override
    public String toString() {
        float[] cv = mColor.getValues();
        return mBrushType.name() + "\t" + mColor.getName() + String.format("(%f, %f, %f)",cv[0], cv[1], cv[2]);
    }

    public void resolveResId(Context context) {
        String resName = getResName();
        mThumbResId = context.getResources().getIdentifier(resName, "drawable",
                                                        context.getPackageName());
        // getIdentifier returns 0 for a missing drawable; that 0 is kept, so rows for this brush
        // show no image.
        if (mThumbResId == 0) {
            Log.e("MelnorixLib", "Brush: " + mBrushType.name() + "\t"
                 + "Unable to resolve resource for: " + resName);
            Mint.logEvent("Brush_Res_Not_Found",
                           MintLogLevel.Warning,
                           "res_name", getResName());
        }
    }

    public int getThumbnailResId() {
        return mThumbResId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DLBrush) {
            DLBrush otherBrush = (DLBrush)o;
            // The color comparison ignores the name; see DLColor.equals.
            return (otherBrush.getBrushID() == getBrushID() && otherBrush.getColor().equals(getColor()));
        } else {
            return super.equals(o);
        }
    }
}
