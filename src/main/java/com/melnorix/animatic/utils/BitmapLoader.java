/*
 * Decodes an image file, scales it by one of three rules and centers it on a caller's canvas or
 * bitmap, while drawBlank paints a white placeholder in the same spot. Each draw first looks for a
 * size-keyed JPEG in the directory given to enableCache and deletes it if it is older than the
 * source. A hit is decoded as is; a miss decodes the source with sampling, draws it, then writes
 * the cache. Cache and source decodes lock different objects, so one of each can run at once, and
 * draws into a target bitmap also lock that bitmap.
 */
package com.melnorix.animatic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws image files scaled into a canvas or bitmap. It keeps two reusable decode buffers, each
 * guarded by its own lock: bmpSourceBuffer for source-file decodes and bmpCacheFileBuffer for
 * cache-file decodes. When a cache directory is set, it also writes the sampled result as JPEG.
 */
public class BitmapLoader {

    /**
     * FIT takes the larger ratio so the whole image fits; FILL takes the smaller so the target is
     * covered and edges overhang; XY keeps scale 1, drawing the image at its decoded size,
     * centered.
     */
    public enum ScaleType {
        FIT,
        FILL,
        XY
    }

    /**
     * Null until enableCache is called; while null, no cache file is read or written.
     */
    private File mCacheDir;

    private Bitmap bmpSourceBuffer;
    private Bitmap bmpCacheFileBuffer;

    /**
     * Bitmap filtering smooths the up- or down-scaling applied when a decoded bitmap is drawn into
     * the destination rectangle.
     */
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Object sourceMutex = new Object();
    private final Object cacheFileMutex = new Object();

    /**
     * Passing null turns caching off again for later calls.
     */
    public void enableCache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    /**
     * Paints white the rectangle a srcWidth x srcHeight image would occupy after scaling, e.g.
     * 400x300 with FIT into 200x200 gives scale 2 and a 200x150 rect at (0,25).
     */
    public void drawBlank(Canvas canvas,
                          int dstWidth, int dstHeight,
                          int srcWidth, int srcHeight,
                          ScaleType scaleType) {
        float sx = (float) srcWidth / dstWidth;
        float sy = (float) srcHeight / dstHeight;
        float scale = 1.0f;
        if (scaleType == ScaleType.FIT) {
            scale = Math.max(sx, sy);
        } else if (scaleType == ScaleType.FILL) {
            scale = Math.min(sx, sy);
        }
        int width = (int) (srcWidth / scale);
        int height = (int) (srcHeight / scale);
        int left = (dstWidth - width) / 2;
        int top = (dstHeight - height) / 2;
        Rect dstRect = new Rect(left, top, left+width, top+height);
        // A copy, so setting the color leaves the shared mPaint used for bitmaps unchanged.
        Paint paint = new Paint(mPaint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(dstRect, paint);
    }

    public void drawBitmap(File file, Canvas canvas,
                              int width, int height,
                              ScaleType scaleType) {
        File cacheFile = null;
        if (mCacheDir != null) {
            // The cache key is the target size plus the file's path, so each requested size gets
            // its own cached copy and files of the same name in other folders do not share one.
            cacheFile = new File(mCacheDir, width + "x" + height + "_" +
                    file.getAbsolutePath().replace(File.separatorChar, '_'));
        }

        // A cache copy older than its source is stale; deleting it makes the exists check below
        // false, so the source path rebuilds it.
        if (cacheFile != null && cacheFile.exists() && cacheFile.lastModified() < file.lastModified()) {
            // expire
            cacheFile.delete();
        }

        if (cacheFile != null && cacheFile.exists()) {
            // Only one thread may use bmpCacheFileBuffer at a time, since the decoder writes its
            // pixels into it.
            synchronized (cacheFileMutex) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding into the previous cache bitmap reuses its memory when its format and
                // size allow.
                options.inBitmap = bmpCacheFileBuffer;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                // Retry with a fresh allocation when decoding into the reused buffer yields
                // nothing.
                if (bmp == null) {
                    options.inBitmap = null;
                    bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                }
                if (bmp != null) {
                    // If the decoder reused the buffer it returns that same object; otherwise the
                    // old buffer is recycled and the new bitmap becomes the buffer for the next
                    // call.
                    if (!bmp.equals(bmpCacheFileBuffer)) {
                        if (bmpCacheFileBuffer != null && !bmpCacheFileBuffer.isRecycled()) {
                            bmpCacheFileBuffer.recycle();
                        }
                        bmpCacheFileBuffer = bmp;
                    }
                    Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    // Ratios are decoded size over target size; e.g. 400x300 into 200x200 gives sx
                    // 2 and sy 1.5.
                    float sx = (float) bmp.getWidth() / width;
                    float sy = (float) bmp.getHeight() / height;
                    float scale = 1.0f;
                    if (scaleType == ScaleType.FIT) {
                        scale = Math.max(sx, sy);
                    } else if (scaleType == ScaleType.FILL) {
                        scale = Math.min(sx, sy);
                    }
                    // With FILL on that example, scale is 1.5, giving 266x200 and left (200-266)/2
                    // = -33, so the overhang is split between both sides and clipped by the
                    // canvas.
                    int dstWidth = (int) (bmp.getWidth() / scale);
                    int dstHeight = (int) (bmp.getHeight() / scale);
                    int left = (width - dstWidth) / 2;
                    int top = (height - dstHeight) / 2;
                    Rect dstRect = new Rect(left, top, left + dstWidth, top + dstHeight);
                    canvas.drawBitmap(bmp, srcRect, dstRect, mPaint);
                }
            }

        } else {
            // This pass reads only the dimensions into options, not the pixels, so the sample size
            // can be chosen before the real decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // The value from Utils is doubled, so each side is sampled twice as coarsely as that
            // value alone would give; the scale step below then stretches the result to the target
            // size.
            options.inSampleSize = Utils.calculateInSampleSize(options, width, height) * 2;
            options.inJustDecodeBounds = false;

            // The lock spans decode, draw and cache write, because all three use bmpSourceBuffer,
            // which the next source decode overwrites.
            synchronized (sourceMutex) {
                options.inBitmap = bmpSourceBuffer;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                if (bmp == null) {
                    options.inBitmap = null;
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                }

                if (bmp == null) {
                    // An unreadable source gets a translucent gray wash (alpha 100 of 255) instead
                    // of an image, and nothing is cached.
                    canvas.drawColor(Color.argb(100, 100, 100, 100));
                } else {
                    if (!bmp.equals(bmpSourceBuffer)) {
                        if (bmpSourceBuffer != null && !bmpSourceBuffer.isRecycled()) {
                            bmpSourceBuffer.recycle();
                        }
                        bmpSourceBuffer = bmp;
                    }
                    Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    float sx = (float) bmp.getWidth() / width;
                    float sy = (float) bmp.getHeight() / height;
                    float scale = 1.0f;
                    if (scaleType == ScaleType.FIT) {
                        scale = Math.max(sx, sy);
                    } else if (scaleType == ScaleType.FILL) {
                        scale = Math.min(sx, sy);
                    }
                    int dstWidth = (int) (bmp.getWidth() / scale);
                    int dstHeight = (int) (bmp.getHeight() / scale);
                    int left = (width - dstWidth) / 2;
                    int top = (height - dstHeight) / 2;
                    Rect dstRect = new Rect(left, top, left + dstWidth, top + dstHeight);
                    canvas.drawBitmap(bmp, srcRect, dstRect, mPaint);

                    // The cached file holds the already-sampled bitmap, so a cache hit decodes it
                    // without inSampleSize. JPEG drops alpha; a failed write is logged and removed.
                    if (cacheFile != null) {
                        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                                throw new IOException("Unable to write " + cacheFile);
                            }
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partly written copy would be read as the image later
                            cacheFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as drawBitmap, except that the target bitmap's own size serves as both destination
     * size and cache key, and each draw locks the target.
     */
    public void loadBitmap(File file, Bitmap target, ScaleType scaleType) {
        File cacheFile = null;
        if (mCacheDir != null) {
            cacheFile = new File(mCacheDir, target.getWidth() + "x" + target.getHeight() + "_" +
                    file.getAbsolutePath().replace(File.separatorChar, '_'));
        }

        if (cacheFile != null && cacheFile.exists() && cacheFile.lastModified() < file.lastModified()) {
            // expire
            cacheFile.delete();
        }

        if (cacheFile != null && cacheFile.exists()) {
            synchronized (cacheFileMutex) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inBitmap = bmpCacheFileBuffer;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                if (bmp == null) {
                    options.inBitmap = null;
                    bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                }
                if (bmp != null) {
                    if (!bmp.equals(bmpCacheFileBuffer)) {
                        if (bmpCacheFileBuffer != null && !bmpCacheFileBuffer.isRecycled()) {
                            bmpCacheFileBuffer.recycle();
                        }
                        bmpCacheFileBuffer = bmp;
                    }
                    Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    float sx = (float) bmp.getWidth() / target.getWidth();
                    float sy = (float) bmp.getHeight() / target.getHeight();
                    float scale = 1.0f;
                    if (scaleType == ScaleType.FIT) {
                        scale = Math.max(sx, sy);
                    } else if (scaleType == ScaleType.FILL) {
                        scale = Math.min(sx, sy);
                    }
                    int width = (int) (bmp.getWidth() / scale);
                    int height = (int) (bmp.getHeight() / scale);
                    int left = (target.getWidth() - width) / 2;
                    int top = (target.getHeight() - height) / 2;
                    Rect dstRect = new Rect(left, top, left + width, top + height);
                    // Drawing under the target's monitor makes any code that also locks this
                    // bitmap wait until the pixels are written.
                    synchronized (target) {
                        Canvas canvas = new Canvas(target);
                        canvas.drawBitmap(bmp, srcRect, dstRect, mPaint);
                    }
                }
            }

        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            options.inSampleSize = Utils.calculateInSampleSize(options, target.getWidth(), target.getHeight()) * 2;
            options.inJustDecodeBounds = false;

            synchronized (sourceMutex) {
                options.inBitmap = bmpSourceBuffer;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                if (bmp == null) {
                    options.inBitmap = null;
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                }

                if (bmp == null) {
                    synchronized (target) {
                        Canvas canvas = new Canvas(target);
                        canvas.drawColor(Color.argb(100, 100, 100, 100));
                    }
                } else {
                    if (!bmp.equals(bmpSourceBuffer)) {
                        if (bmpSourceBuffer != null && !bmpSourceBuffer.isRecycled()) {
                            bmpSourceBuffer.recycle();
                        }
                        bmpSourceBuffer = bmp;
                    }
                    Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    float sx = (float) bmp.getWidth() / target.getWidth();
                    float sy = (float) bmp.getHeight() / target.getHeight();
                    float scale = 1.0f;
                    if (scaleType == ScaleType.FIT) {
                        scale = Math.max(sx, sy);
                    } else if (scaleType == ScaleType.FILL) {
                        scale = Math.min(sx, sy);
                    }
                    int width = (int) (bmp.getWidth() / scale);
                    int height = (int) (bmp.getHeight() / scale);
                    int left = (target.getWidth() - width) / 2;
                    int top = (target.getHeight() - height) / 2;
                    Rect dstRect = new Rect(left, top, left + width, top + height);
                    synchronized (target) {
                        Canvas canvas = new Canvas(target);
                        canvas.drawBitmap(bmp, srcRect, dstRect, mPaint);
                    }

                    // Runs while sourceMutex is still held, so no other call can decode into the
                    // buffer while it is being compressed.
                    if (cacheFile != null) {
                        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                                throw new IOException("Unable to write " + cacheFile);
                            }
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partly written copy would be read as the image later
                            cacheFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Bitmap form of drawBlank: the placeholder rect is centered within the target's own size and
     * drawn under the target's lock.
     */
    public void drawBlank(Bitmap target, int srcWidth, int srcHeight,
                          ScaleType scaleType) {
        float sx = (float) srcWidth / target.getWidth();
        float sy = (float) srcHeight / target.getHeight();
        float scale = 1.0f;
        if (scaleType == ScaleType.FIT) {
            scale = Math.max(sx, sy);
        } else if (scaleType == ScaleType.FILL) {
            scale = Math.min(sx, sy);
        }
        int width = (int) (srcWidth / scale);
        int height = (int) (srcHeight / scale);
        int left = (target.getWidth() - width) / 2;
        int top = (target.getHeight() - height) / 2;
        Rect dstRect = new Rect(left, top, left+width, top+height);
        Paint paint = new Paint(mPaint);
        paint.setColor(Color.WHITE);
        synchronized (target) {
            Canvas canvas = new Canvas(target);
            canvas.drawRect(dstRect, paint);
        }
    }

    /**
     * Frees the pixel memory of both decode buffers when the loader is collected; nulling them
     * drops the references to the recycled bitmaps.
     */
    @Override
    protected void finalize() throws Throwable {
        synchronized (this) {
            if (bmpSourceBuffer != null && !bmpSourceBuffer.isRecycled()) {
                bmpSourceBuffer.recycle();
                bmpSourceBuffer = null;
            }
            if (bmpCacheFileBuffer != null && !bmpCacheFileBuffer.isRecycled()) {
                bmpCacheFileBuffer.recycle();
                bmpCacheFileBuffer = null;
            }
            super.finalize();
        }
    }
}
