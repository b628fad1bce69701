/*
 * Renders animation frames through a MelnorixView, writes each result as a full-size JPEG and a
 * scaled thumbnail JPEG, and builds an onion-skin overlay from preceding frames. with() sizes the
 * shared bitmaps from the animation, with(MelnorixView) uploads the paper texture, and render or
 * loadAndRender then ask the view to draw, with getBitmap handing it bmpCache and onImageRendered
 * receiving the result. The full image is saved on a background thread held in thRendering, which
 * later render, loadAndRender and join calls wait on and the onion-skin builder checks.
 * OnRenderCompleteListener callbacks report each file as it finishes.
 */
package com.melnorix.animatic.director;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melnorix.sdk.canvas.MelnorixLib;
import com.melnorix.sdk.listeners.RenderToBitmapListener;
import com.melnorix.sdk.utils.Size;
import com.melnorix.sdk.views.MelnorixView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class RenderHelper implements RenderToBitmapListener {

    /**
     * Set only by finalize; once true, render and loadAndRender stop issuing draws.
     */
    private boolean mIsFinalized = false;
    private int mCanvasWidth;
    private int mCanvasHeight;
    /**
     * Texture handle from uploading bmpPapirus on the view's queue; it stays 0 until that queued
     * event has run, so frames rendered before then get the same background argument as frame 0.
     */
    private int mPapirusTextureId;
    /**
     * Frame and listener of the latest render request; onImageRendered and its save thread read
     * them, which is why render waits on thRendering before replacing them.
     */
    private Frame mFrame;
    private MelnorixView mMelnorixView;
    private Bitmap bmpThumbCache;
    private Bitmap bmpCache;
    private Bitmap bmpPapirus;
    private Bitmap bmpOnionSkin;

    /**
     * Volatile because the save thread clears it while other threads read it.
     */
    private volatile Thread thRendering;
    private Thread thInit;

    private OnRenderCompleteListener mListener;
    private OnionSkinning mOnionSkinning;
    /**
     * Shared by every instance; FILTER_BITMAP_FLAG smooths the scaled drawing of thumbnails and
     * onion layers.
     */
    private static final Paint defaultPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Animation mAnimation;
    private final int mThumbWidth;
    private final int mThumbHeight;


    /**
     * thumbWidth or thumbHeight may be -1, and with() then derives that side from the frame's
     * aspect ratio.
     */
    public RenderHelper(Animation animation, int thumbWidth, int thumbHeight) {
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mAnimation = animation;
    }

    /**
     * Reallocates bitmaps only when the frame size has changed. This must run before
     * with(MelnorixView), which uploads bmpPapirus. Errors are printed and swallowed, so the
     * bitmaps may stay null.
     */
    public void with() {
        try {
            mCanvasWidth = mAnimation.getFrameWidth();
            mCanvasHeight = mAnimation.getFrameHeight();

            if (bmpCache != null && !bmpCache.isRecycled()) {
                if (bmpCache.getWidth() != mCanvasWidth || bmpCache.getHeight() != mCanvasHeight) {
                    bmpCache.recycle();
                    bmpCache = null;
                    // Onion-skin and paper bitmaps are sized from the same frame dimensions, so
                    // they are dropped together and rebuilt in the block below.
                    bmpOnionSkin.recycle();
                    bmpPapirus.recycle();
                }
            }

            if (bmpCache == null) {
                bmpCache = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
                bmpOnionSkin = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.RGB_565);
                // The paper texture is half size in each dimension; drawBitmap scales it back up
                // to the frame size.
                bmpPapirus = Bitmap.createBitmap(mCanvasWidth / 2, mCanvasHeight / 2, Bitmap.Config.ARGB_8888);
                MelnorixLib.generatePapirus(bmpPapirus);

                // Onion skin starts as opaque white so it reads as blank before any frames are
                // layered on it.
                Canvas c = new Canvas(bmpOnionSkin);
                c.drawColor(Color.WHITE);
            }


            int thWidth = mCanvasWidth;
            int thHeight = mCanvasHeight;

            // Both sides given: use them as they are. One side -1: scale the other from the frame
            // ratio, multiplying before the integer division; e.g. a 1280x720 frame with height
            // 180 gives width 180*1280/720 = 320.
            if (mThumbWidth != -1 && mThumbHeight != -1) {
                thWidth = mThumbWidth;
                thHeight = mThumbHeight;
            } else {
                if (mThumbWidth == -1) {
                    thHeight = mThumbHeight;
                    thWidth = mThumbHeight * mCanvasWidth / mCanvasHeight;
                } else {
                    if (mThumbHeight == -1) {
                        thWidth = mThumbWidth;
                        thHeight = mThumbWidth * mCanvasHeight / mCanvasWidth;
                    }
                }
            }

            // The thumbnail bitmap is kept across calls and replaced only when its computed size
            // differs.
            if (bmpThumbCache != null && !bmpThumbCache.isRecycled()) {
                if (bmpThumbCache.getWidth() != thWidth || bmpThumbCache.getHeight() != thHeight) {
                    bmpThumbCache.recycle();
                    bmpThumbCache = null;
                }
            }

            if (bmpThumbCache == null)
                bmpThumbCache = Bitmap.createBitmap(thWidth, thHeight, Bitmap.Config.ARGB_8888);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void with(MelnorixView melnorixView) {
        mMelnorixView = melnorixView;
        // The upload is queued onto the view's event thread, so mPapirusTextureId is assigned only
        // when that runnable executes.
        mMelnorixView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mPapirusTextureId = MelnorixView.bitmapToTexture(bmpPapirus);
            }
        });
    }

    /**
     * Ignores the requested size and hands the view bmpCache as sized in with().
     */
    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight) {
        return bmpCache;
    }

    /**
     * Blocks the caller until any previous full-image save has finished, so mFrame and mListener
     * are not swapped under a running save thread. Frame 0 is drawn with texture 0 instead of the
     * paper texture.
     */
    public void render(Frame frame, OnRenderCompleteListener listener) {
        if (thInit != null) {
            try {
                thInit.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Read once: the save thread clears the field when it ends
        final Thread rendering = thRendering;
        if (rendering != null) {
            try {
                rendering.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mFrame = frame;
        mListener = listener;

        if (!mIsFinalized) {
            if (frame.getIndex() == 0)
                mMelnorixView.renderWithBackground(0, this);
            else
                mMelnorixView.renderWithBackground(mPapirusTextureId, this);
        }
    }

    /**
     * Same waiting rules as render. It draws toResume's stored file data but saves the results to
     * toEdit's files, because onImageRendered writes through mFrame. Unlike render, it checks for
     * a view set by with(MelnorixView).
     */
    public void loadAndRender(Frame toEdit, Frame toResume, OnRenderCompleteListener listener) {
        if (thInit != null) {
            try {
                thInit.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Read once: the save thread clears the field when it ends
        final Thread rendering = thRendering;
        if (rendering != null) {
            try {
                rendering.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mFrame = toEdit;
        mListener = listener;

        if (!mIsFinalized && mMelnorixView != null) {
            mMelnorixView.loadAndRender(toResume.getFileData(), mPapirusTextureId, this);
        }
    }

    /**
     * Waits for the last full-image save to finish without starting a new render.
     */
    public void join() {

        if (thInit != null) {
            try {
                thInit.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Read once: the save thread clears the field when it ends
        final Thread rendering = thRendering;
        if (rendering != null) {
            try {
                rendering.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onImageRendered(final Bitmap bitmap) {

        //save the full size image in a background thread and execute listener callbacks
        thRendering = new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    File file = mFrame.getFileFrame();
                    // The existing file is deleted first; a failed delete is ignored and the
                    // stream then overwrites the file.
                    file.delete();

                    try (FileOutputStream outStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                    }

                    if (mListener != null) {
                        mListener.onFrameRenderComplete(mFrame, mMelnorixView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared even after a failure, since the catch above does not rethrow;
                // OnionSkinning treats null as the frame file being finished.
                thRendering = null;
            }
        });
        thRendering.start();

        //render the thumb image and save to file
        try {

            // The thumbnail is drawn and saved on the calling thread while the full image saves
            // concurrently; both read the same bitmap.
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, bmpThumbCache.getWidth(), bmpThumbCache.getHeight());
            Canvas canvas = new Canvas(bmpThumbCache);
            canvas.drawBitmap(bitmap, src, dst, defaultPaint);


            File fileThumb = mFrame.getFileThumb();
            fileThumb.delete();

            try (FileOutputStream outStream = new FileOutputStream(fileThumb)) {
                bmpThumbCache.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
            }

            if (mListener != null) {
                mListener.onThumbnailRenderComplete(mFrame, mMelnorixView, true);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in scaling or writing reports success false instead of throwing.
            if (mListener != null) {
                mListener.onThumbnailRenderComplete(mFrame, mMelnorixView, false);
            }
        }


    }

    /**
     * Needs with() to have created the bitmaps first.
     */
    public Size getThumbSize() {
        return new Size(bmpThumbCache.getWidth(), bmpThumbCache.getHeight());
    }

    public Size getFrameSize() {
        return new Size(bmpCache.getWidth(), bmpCache.getHeight());
    }

    /**
     * Stops any running build so only the newest one writes into the shared bmpOnionSkin, then
     * starts the new build from its constructor.
     */
    public void generateOnionSkin(Frame frame, final OnionSkinGenerateListener listener) {

        if (mOnionSkinning != null) {
            mOnionSkinning.stop();
        }

        mOnionSkinning = new OnionSkinning(frame, new OnionSkinGenerateListener() {
            @Override
            public void onOnionSkinGenerated(Frame frame, Bitmap onionSkin) {
                listener.onOnionSkinGenerated(frame, onionSkin);
                // The field holds the running instance while its asynchronous loads are pending
                // and is released once the result is delivered.
                mOnionSkinning = null;
            }
        });
    }

    public Bitmap getOnionSkinning() {
        return bmpOnionSkin;
    }

    @Override
    protected void finalize() throws Throwable {
        // Blocks further render requests, then recycles every bitmap this object allocated.
        mIsFinalized = true;
        mMelnorixView.queueEvent(new Runnable() {
            @Override
            public void run() {

            }
        });

        if (bmpThumbCache != null && !bmpThumbCache.isRecycled())
            bmpThumbCache.recycle();
        if (bmpCache != null && !bmpCache.isRecycled())
            bmpCache.recycle();
        if (bmpPapirus != null && !bmpPapirus.isRecycled())
            bmpPapirus.recycle();
        if (bmpOnionSkin != null && !bmpOnionSkin.isRecycled())
            bmpOnionSkin.recycle();

        super.finalize();
    }

    public interface OnRenderCompleteListener {
        public void onFrameRenderComplete(Frame frame, MelnorixView melnorixView);

        public void onThumbnailRenderComplete(Frame frame, MelnorixView melnorixView, boolean success);
    }

    /**
     * Layers up to three preceding frames onto bmpOnionSkin at reduced alpha, one at a time.
     * nextFrame either draws from memory and recurses, or starts a Picasso load whose
     * onBitmapLoaded or onBitmapFailed callback continues the chain.
     */
    private class OnionSkinning implements Target {

        /**
         * Alpha, out of 255, used for each layered frame.
         */
        public static final int ALPHA = 100;

        private final List<Frame> mFrames;
        private final int mEndFrame;
        private final Canvas mCanvas;
        private final Paint mPaint;
        private final OnionSkinGenerateListener mListener;
        private final Frame mSkinnedFrame;

        private int mCurrentFrame;
        private boolean mIsStopped = false;

        public OnionSkinning(Frame frame, OnionSkinGenerateListener listener) {
            mListener = listener;
            mSkinnedFrame = frame;
            mFrames = frame.getAnimation().getFrames();

            mCanvas = new Canvas(bmpOnionSkin);
            mCanvas.drawColor(Color.WHITE);

            mPaint = new Paint(defaultPaint);
            mPaint.setAlpha(ALPHA);

            // Window of at most three frames before the current one; e.g. index 5 draws frames 2,
            // 3 and 4, index 1 draws only frame 0, and index 0 gives 0 to -1, an empty window.
            mCurrentFrame = Math.max(frame.getIndex() - 3, 0);
            mEndFrame = frame.getIndex() - 1;


            //we draw only if there is at least one frame behind of this one
            if (mCurrentFrame <= mEndFrame && frame.getIndex() != 0) {
                nextFrame();
            } else {
                // With nothing behind, the paper is drawn fully opaque and the result is delivered
                // synchronously from the constructor.
                mPaint.setAlpha(255);
                drawBitmap(bmpPapirus);
                mPaint.setAlpha(ALPHA);
                listener.onOnionSkinGenerated(frame, bmpOnionSkin);
            }
        }

        private void nextFrame() {

            if (mIsStopped) {
                return;
            }

            if (mCurrentFrame > mEndFrame) {
                mListener.onOnionSkinGenerated(mSkinnedFrame, bmpOnionSkin);
                return;
            }


            // The post-increment advances the window before any asynchronous load, so a callback
            // resumes at the next frame.
            Frame frameToDraw = mFrames.get(mCurrentFrame++);


            if (frameToDraw.equals(mFrame) && thRendering != null) {
                //the frame file is still being written in the background, so rely
                //on the in memory cache
                drawBitmap(bmpCache);
                nextFrame();
                return;
            }

            //if don't have a frame it means that we need to draw the papirus
            if (!frameToDraw.hasFrame()) {
                drawBitmap(bmpPapirus);
                nextFrame();
                return;
            }


            // Loads into this Target; the chain continues from the Picasso callbacks below.
            Picasso.with(mMelnorixView.getContext())
                    .load(frameToDraw.getFileFrame())
                    .priority(Picasso.Priority.HIGH)
                    .into(this);
        }

        private void drawBitmap(Bitmap bitmap) {
            // Every source is stretched to bmpCache's size, which matches bmpOnionSkin since
            // with() sizes both from the frame.
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, bmpCache.getWidth(), bmpCache.getHeight());
            mCanvas.drawBitmap(bitmap, src, dst, mPaint);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mIsStopped) {
                return;
            }
            drawBitmap(bitmap);
            nextFrame();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (mIsStopped) {
                return;
            }

            nextFrame();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        /**
         * Checked only at the next step or callback; a load already started still completes but
         * draws nothing.
         */
        public void stop() {
            mIsStopped = true;
        }
    }

    public interface OnionSkinGenerateListener {
        public void onOnionSkinGenerated(Frame frame, Bitmap onionSkin);
    }
}
