/*
 * Callback that receives each rendered file's Bitmap with its index, then one finish signal.
 */
package com.melnorix.sdk.listeners;

import android.graphics.Bitmap;

public interface RenderFilesToImageListener {
    void onFileImageRendered(Bitmap bitmap, int fileIndex);
    void onFinishRendering();
}
