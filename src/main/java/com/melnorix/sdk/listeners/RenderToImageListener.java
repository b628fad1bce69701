/*
 * Callback that receives a rendered Bitmap.
 */
package com.melnorix.sdk.listeners;

import android.graphics.Bitmap;

public interface RenderToImageListener {
    void onImageRendered(Bitmap bitmap);
}
