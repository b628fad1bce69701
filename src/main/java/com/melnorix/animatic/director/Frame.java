/*
 * Ties a frame ID to three files in the owning animation's folders: a .ikb data file under Source
 * and .jpg image and thumbnail files under Frames and Thumbnails. The index mirrors the frame's
 * list position and is kept up to date by Animation.
 */
package com.melnorix.animatic.director;

import com.melnorix.animatic.utils.Utils;

import java.io.File;

public class Frame {
    private final Animation mAnimation;
    private File mFileFrame;
    private File mFileThumb;
    private File mFileData;
    /**
     * Set to -1 once the frame is removed from its animation.
     */
    private int mIndex;
    private final String mFrameID;

    protected Frame(Animation parent, String frameID, int index) {
        mAnimation = parent;
        mFrameID = frameID;
        mIndex = index;
        updatePaths();
    }

    public File getFileData() {
        return mFileData;
    }

    public File getFileThumb() {
        return mFileThumb;
    }

    public File getFileFrame() {
        return mFileFrame;
    }

    public boolean hasData() {
        // Files of one byte or less count as absent.
        return mFileData.exists() && mFileData.length() > 1;
    }

    public boolean hasFrame() {
        return mFileFrame.exists() && mFileFrame.length() > 1;
    }

    public boolean hasThumb() {
        return mFileThumb.exists() && mFileThumb.length() > 1;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the ID, so two Frame objects with the same ID match
        // whatever their index.
        return o instanceof Frame ? ((Frame) o).mFrameID.equals(mFrameID) : super.equals(o);
    }

    @Override
    public int hashCode() {
        return mFrameID.hashCode();
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getID() {
        return mFrameID;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    /**
     * Reads the animation's current folders, so it must run again whenever those change.
     */
    public void updatePaths() {
        mFileData = new File(mAnimation.mFileData, mFrameID + ".ikb");
        mFileFrame = new File(mAnimation.mFileFrames, mFrameID + ".jpg");
        mFileThumb = new File(mAnimation.mFileThumbs, mFrameID + ".jpg");
    }

    /**
     * Copies only the data and thumbnail files, not the full image, into this frame's own ID-named
     * paths; files the source lacks are skipped.
     */
    public void copy(Frame srcFrame) {
        if (srcFrame.hasData()) {
            Utils.fileCopy(srcFrame.getFileData(), getFileData());
        }
        if (srcFrame.hasThumb()) {
            Utils.fileCopy(srcFrame.getFileThumb(), getFileThumb());
        }
    }
}
