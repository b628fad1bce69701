/*
 * Holds a color as four floats in the 0..1 range plus a name, and packs them once into an ARGB int
 * that equality compares.
 */
package com.melnorix.sdk.canvas;

import android.graphics.Color;

public class DLColor {
    private float[] values = new float[4];
    private String name;
    private final int intColor;

    public DLColor(float r, float g, float b, float a, String name) {
        values = new float[] {r, g, b, a};
        this.name = name;
        intColor = Color.argb(a(), r(), g(), b());
    }

    public String getName() {
        return name;
    }

    public int getIntColor() {
        return intColor;
    }

    public float[] getValues() {
        return values;
    }

    public int r() {
        // Truncates rather than rounds: 0.5 gives 127, 1.0 gives 255.
        return (int) (values[0] * 255.0f);
    }

    public int g() {
        return (int) (values[1] * 255.0f);
    }

    public int b() {
        return (int) (values[2] * 255.0f);
    }

    public int a() {
        return (int) (values[3] * 255.0f);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DLColor) {
            // Floats that truncate to the same bytes count as equal, whatever their names.
            return ((DLColor)o).intColor == intColor;
        } else {
            return super.equals(o);
        }
    }
}
