/*
 * Adds to the image-rendered callback a method that returns a Bitmap for a requested width and
 * height.
 */
package com.melnorix.sdk.listeners;

import android.graphics.Bitmap;

public interface RenderToBitmapListener extends RenderToImageListener {
    Bitmap getBitmap(int requestedWidth, int requestedHeight);
}
