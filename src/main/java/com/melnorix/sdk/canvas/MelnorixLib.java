/*
 * Wraps one native canvas object behind a long handle. Drawing, touch, history, brush and pixel
 * calls are forwarded to static native methods of the melnorix library, each taking that handle
 * first. The constructor creates the native object and registers the instance in sInstances, so
 * the static onHistoryChanged can route a history change back to it; finalize unregisters the
 * instance and releases the native object. Listener callbacks are posted to a Handler on the main
 * looper, so they reach MelnorixCanvasEventsListener on the main thread after the raising code has
 * returned.
 */
package com.melnorix.sdk.canvas;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.utils.SafeMint;
import com.melnorix.sdk.views.MelnorixView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MelnorixLib {
    public static final boolean DEBUG = false;

    /**
     * Maps native handles back to Java objects so static callbacks such as onHistoryChanged can
     * find their instance. Weakly, so a dropped instance is still finalized.
     */
    private static HashMap<Long, WeakReference<MelnorixLib>> sInstances = new HashMap<>();

    static {
        // Runs once, when the class is first initialized; every native method below depends on it.
        System.loadLibrary("melnorix");
    }

    private MelnorixCanvasEventsListener mEventListener;
    private Handler mHandler;

    /**
     * A value of 0 means there is no native object. finalize sets it back to 0 after release, and
     * releaseCanvas and brushes skip their native call when it is 0.
     */
    private long mNativeObjRef = 0;

    public MelnorixLib() {
        mNativeObjRef = newInstance();
        // Uses the main looper, so posted callbacks run on the UI thread even when the constructor
        // runs on another thread.
        mHandler = new Handler(Looper.getMainLooper());
        sInstances.put(mNativeObjRef, new WeakReference<>(this));
    }

    /**
     * Calling it initializes the class, which runs the static block and loads the library before
     * any instance exists.
     */
    public static void loadLib() {
        //Fake method just to force static{} block to be executed
    }

    /**
     * Looks the instance up by its handle; an unknown handle or a collected instance makes this do
     * nothing.
     */
    public static void onHistoryChanged(long objRef) {
        WeakReference<MelnorixLib> reference = sInstances.get(objRef);
        MelnorixLib instance = reference != null ? reference.get() : null;
        if (instance != null)
            instance.dispatchHistoryChanged();
    }

    public static File getPictureStorageDir() {
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(picDir, "MelnorixLib");
        // The result is ignored, since mkdirs also returns false for a directory that already
        // exists; the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public void onInit(final MelnorixView view) {
        if (mEventListener != null) {
            // Delayed by 100 ms. Unlike the other callbacks, an exception from the listener is
            // printed, logged through SafeMint and swallowed rather than thrown on the main
            // thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mEventListener.onCanvasInit(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SafeMint.logException(e);
                    }
                }
            }, 100);
        }
    }

    public void onDestroy(final MelnorixView view) {
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onCanvasDestroy(view);
                }
            });
        }

    }

    public void releaseCanvas() {
        // Skips the native call when there is no handle; the handle stays set afterwards, so later
        // calls and finalize still pass it.
        if (mNativeObjRef != 0) {
            releaseCanvas(mNativeObjRef);
        }
    }

    public void onInitBegan(final MelnorixView view) {
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onCanvasInitBegan(view);
                }
            });
        }

    }

    public void setEventListener(MelnorixCanvasEventsListener listener) {
        mEventListener = listener;
    }

    public void dispatchHistoryChanged() {
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // canUndo and canRedo are queried when the post runs, not when it was queued,
                    // so the listener receives the state at that moment, which may already include
                    // later changes.
                    mEventListener.onDrawingHistoryChanged(canUndo(mNativeObjRef), canRedo(mNativeObjRef));
                }
            });
        }
    }



    /**
     * Like most of the forwarding methods below, this passes mNativeObjRef without checking it for
     * 0.
     */
    public void init(int width, int height, int multiSampling, float density, int sceneColor){
        init(mNativeObjRef, width, height, multiSampling, density, sceneColor);
    }

    public void setBackgroundImage(int textureId, int width, int height) {
        setBackgroundImage(mNativeObjRef, textureId, width, height);
    }

    public void load(String path) {
        load(mNativeObjRef, path);
    }

    public void undo() {
        undo(mNativeObjRef);
    }

    public void redo() {
        redo(mNativeObjRef);
    }

    public void setViewPort(float x, float y, float width, float height) {
        setViewPort(mNativeObjRef, x, y, width, height);
    }

    public void touchBegan(float x, float y) {
        touchBegan(mNativeObjRef, x, y);
    }

    public void touchMoved(float x, float y) {
        touchMoved(mNativeObjRef, x, y);
    }

    public void touchEnded(float x, float y) {
        touchEnded(mNativeObjRef, x, y);
    }

    public void touchCancel() {
        touchCancel(mNativeObjRef);
    }

    public byte[] getData() {
        return getData(mNativeObjRef);
    }

    public void loadData(byte[] data) {
        loadData(mNativeObjRef, data);
    }

    public void save(String path) {
        save(mNativeObjRef, path);
    }

    public boolean setDefaultBrush(int brushID, int color, int size) {
        return setDefaultBrush(mNativeObjRef, brushID, color, size);
    }

    public boolean setBrush(int brushID, int size, float[] values, String colorName) {
        return setBrush(mNativeObjRef, brushID, size, values, colorName);
    }

    public ArrayList<DLBrush> brushes() {
        // Returns null rather than an empty list when there is no native object.
        return mNativeObjRef != 0? brushes(mNativeObjRef) : null;
    }

    public void erase() {
        erase(mNativeObjRef);
    }

    public void step() {
        step(mNativeObjRef);
    }

    public int getAccumTextPixels(Bitmap bitmap, int backgroundTextureId) {
        // Returns the accumulate texture - painted on
        return getAccumTextPixels(mNativeObjRef, bitmap, backgroundTextureId,true);
    }

    public int getPixelsWithoutBackground(Bitmap bitmap, boolean repaint) {
        // -1 means no background texture
        return getAccumTextPixels(mNativeObjRef, bitmap, -1, repaint);
    }

    /**
     * Makes the same native call with the same arguments as getAccumTextPixels(bitmap,
     * backgroundTextureId).
     */
    public int getPixelsWithoutBackground(Bitmap bitmap, int backgroundTextureId) {
        return getAccumTextPixels(mNativeObjRef, bitmap, backgroundTextureId, true);
    }

    public int getAccumTextWidth() {
        return getAccumTextWidth(mNativeObjRef);
    }

    public int getAccumTextHeight() {
        return getAccumTextHeight(mNativeObjRef);
    }

    public int loadAndRender(String filePath, int backgroundTextureId, Bitmap bitmap) {
        return loadAndRender(mNativeObjRef, filePath, backgroundTextureId, bitmap);
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the map entry first, so onHistoryChanged can no longer reach this instance, then
        // frees the native object and zeroes the handle.
        sInstances.remove(mNativeObjRef);
        release(mNativeObjRef);
        mNativeObjRef = 0;
        super.finalize();
    }

    public MelnorixCanvasEventsListener getEventListener() {
        return mEventListener;
    }

    private static native long newInstance();
    private static native void release(long objRef);
    private static native void init(long objRef, int width, int height, int multiSampling, float density, int sceneColor);
    private static native void setBackgroundImage(long objRef, int textureId, int width, int height);
    private static native void load(long objRef, String path);
    private static native void setViewPort(long objRef, float x, float y, float width, float height);
    private static native void touchBegan(long objRef, float x, float y);
    private static native void touchMoved(long objRef, float x, float y);
    private static native void touchEnded(long objRef, float x, float y);
    private static native void touchCancel(long objRef);
    private static native byte[] getData(long objRef);
    private static native void loadData(long objRef, byte[] data);
    private static native void save(long objRef, String path);
    private static native boolean setDefaultBrush(long objRef, int brushID, int color, int size);
    private static native boolean setBrush(long objRef, int brushID, int size, float[] values, String colorName);
    private static native void setScale(long objRef, float x, float y, float scale);
    private static native void step(long objRef);
    private static native void erase(long objRef);
    private static native ArrayList<DLBrush> brushes(long objRef);
    private static native boolean undo(long objRef);
    private static native boolean redo(long objRef);
    private static native boolean canUndo(long objRef);
    private static native boolean canRedo(long objRef);
    private static native void releaseCanvas(long objRef);

    private static native int getAccumTextPixels(long objRef, Bitmap outBitmap, int backgroundTextureId, boolean repaint);
    /**
     * getPixels and generatePapirus are static and take no instance handle.
     */
    public static native int getPixels(int x, int y, int width, int height, Bitmap outBitmap);
    public static native void generatePapirus(Bitmap outBitmap);
    private static native int getAccumTextWidth(long objRef);
    private static native int getAccumTextHeight(long objRef);
    private static native int loadAndRender(long objRef, String filePath, int backgroundTextureId, Bitmap outBitmap);
}
