/*
 * Holds one animation's metadata and ordered frame list, stored as a folder with Frames, Source
 * and Thumbnails subfolders plus a Meta.json file. create builds a fresh animation in a "new"
 * working folder with one blank frame, and load rebuilds one from an existing Meta.json. The
 * frame-editing methods keep each Frame's index equal to its position in the list. save writes
 * Meta.json and then moves a "new" folder to a folder named by the id, and rename makes every
 * frame rebuild its file paths.
 */
package com.melnorix.animatic.director;

import android.content.Context;

import com.melnorix.animatic.exception.FileVersionNotSupported;
import com.melnorix.animatic.exception.NameIsBusyException;
import com.melnorix.animatic.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Animation implements Serializable {
    // Keys
    public static final String KEY_ID = "id";
    public static final String KEY_VERSION = "version";
    public static final String KEY_FPS = "fps";
    public static final String KEY_CREATED = "createdAt";
    public static final String KEY_UPDATED = "updatedAt";
    public static final String KEY_FRAMES = "frames";
    public static final String KEY_FRAME_WIDTH = "frameWidth";
    public static final String KEY_FRAME_HEIGHT = "frameHeight";
    // Folders
    private static final String FRAMES_DIR = "Frames";
    protected static final String DATA_DIR = "Source";
    protected static final String THUMB_DIR = "Thumbnails";
    // File formats & versions
    private static final int VERSION = 1;
    // Context
    private final Context mContext;
    // Info
    private String mId;
    private String mTimeCreated;
    private String mTimeUpdated;
    /**
     * Default playback rate; AnimationPlayer waits 1000 / fps ms per frame, so 10 gives 100 ms.
     */
    private int mFPS = 10;
    // Files
    private File mBaseDir;
    /**
     * Protected so Frame can build its file paths from these folders; rename replaces all three.
     */
    protected File mFileFrames;
    protected File mFileData;
    protected File mFileThumbs;
    /**
     * List order is playback order, and the edit methods below keep each frame's index equal to
     * its position.
     */
    private final List<Frame> mFrames;
    private int mFrameWidth;
    private int mFrameHeight;

    /**
     * Each call gives a new random id and current timestamps; load overwrites these afterwards
     * with the stored values.
     */
    protected Animation(Context context, File workingPath) {
        mFrames = new ArrayList<>();
        mTimeCreated = Utils.nowISO8601();
        mTimeUpdated = Utils.nowISO8601();
        mContext = context;
        mId = UUID.randomUUID().toString();
        mBaseDir = workingPath;
        mFileFrames = new File(mBaseDir, FRAMES_DIR);
        // The subfolders are created before any Frame exists, so frame files have a folder to live
        // in.
        mFileFrames.mkdirs();
        mFileData = new File(mBaseDir, DATA_DIR);
        mFileData.mkdirs();
        mFileThumbs = new File(mBaseDir, THUMB_DIR);
        mFileThumbs.mkdirs();
    }

    protected static Animation create(Context context, File workingPath, int width, int height) {
        File baseDir = new File(workingPath, "new");
        // Any folder left at "new" is wiped first, so an earlier unsaved animation is discarded.
        Utils.deleteRecursive(baseDir);
        Animation obj = new Animation(context, baseDir);
        obj.mFrameWidth = width;
        obj.mFrameHeight = height;
        obj.addNewFrame(0);
        return obj;
    }

    protected static Animation load(Context context, File path) throws JSONException, IOException, FileVersionNotSupported {
        File fileMeta = new File(path, "Meta.json");
        String json = Utils.readString(fileMeta);
        JSONObject jObj = new JSONObject(json);
        // A missing version defaults to Integer.MAX_VALUE, which passes the check; only a stored
        // version below VERSION is rejected.
        int version = jObj.optInt(KEY_VERSION, Integer.MAX_VALUE);
        if(version < VERSION) throw new FileVersionNotSupported();
        Animation obj = new Animation(context, path);
        obj.mFPS = jObj.getInt(KEY_FPS);
        obj.mId = jObj.getString(KEY_ID);
        obj.mTimeCreated = jObj.getString(KEY_CREATED);
        obj.mTimeUpdated = jObj.getString(KEY_UPDATED);
        // Width and height fall back to 800x600 when the file lacks them.
        obj.mFrameWidth = jObj.optInt(KEY_FRAME_WIDTH, 800);
        obj.mFrameHeight = jObj.optInt(KEY_FRAME_HEIGHT, 600);
        JSONArray jArrFrames = jObj.getJSONArray(KEY_FRAMES);
        for (int i = 0; i < jArrFrames.length(); i++) {
            String frameID = jArrFrames.getString(i);
            // Each frame gets its array position as its index; its files are found by ID through
            // Frame.updatePaths.
            obj.mFrames.add(new Frame(obj, frameID, i));
        }
        // An empty frame list gets one new frame, so a loaded animation always has at least one
        // frame.
        if (obj.mFrames.size() == 0) {
            obj.addNewFrame(0);
        }
        return obj;
    }

    public boolean isDeleted() {
        return mBaseDir == null || !mBaseDir.exists() || !mBaseDir.isDirectory();
    }

    /**
     * Frames are stored only as an ordered list of IDs; their image and data files are written
     * elsewhere, not here.
     */
    public void saveChanges() throws JSONException, IOException {
        mTimeUpdated = Utils.nowISO8601();
        JSONObject jObj = new JSONObject();
        jObj.put(KEY_VERSION, VERSION);
        jObj.put(KEY_ID, mId);
        jObj.put(KEY_FPS, mFPS);
        jObj.put(KEY_CREATED, mTimeCreated);
        jObj.put(KEY_UPDATED, mTimeUpdated);
        jObj.put(KEY_FRAME_WIDTH, mFrameWidth);
        jObj.put(KEY_FRAME_HEIGHT, mFrameHeight);

        JSONArray jArrFrames = new JSONArray();
        for (Frame frame : mFrames) {
            jArrFrames.put(frame.getID());
        }
        jObj.put(KEY_FRAMES, jArrFrames);
        File fileMeta = new File(mBaseDir, "Meta.json");
        try (FileOutputStream fos = new FileOutputStream(fileMeta)) {
            fos.write(jObj.toString().getBytes());
        }
    }

    /**
     * Metadata is written first, then a still-new animation is moved from "new" to a folder named
     * by its id.
     */
    public void save() throws IOException, JSONException {
        saveChanges();
        if (isNewAnimation()) {
            try {
                rename(mId);
            }
            catch (NameIsBusyException e) {
                // A busy target name is only printed, so the animation stays in the "new" folder.
                e.printStackTrace();
            }
        }
    }

    /**
     * Position -1 appends. Example: with 3 frames, position 1 inserts the new frame at 1 and the
     * old frames at 1 and 2 become 2 and 3. A position above the size throws here; other negatives
     * pass this check and fail in List.add.
     */
    public void addNewFrame(int position) {
        if (position > mFrames.size())
            throw new IndexOutOfBoundsException();
        if (position == -1) position = mFrames.size();
        String frameId = UUID.randomUUID().toString();
        Frame frame = new Frame(this, frameId, position);
        mFrames.add(position, frame);
        for (int i = position + 1; i < mFrames.size(); i++) {
            mFrames.get(i).setIndex(i);
        }
    }

    public void duplicateFrame(int source, int position) {
        if (source > mFrames.size() || source < 0)
            throw new IndexOutOfBoundsException();
        if (position > mFrames.size())
            throw new IndexOutOfBoundsException();
        if (position == -1) position = mFrames.size();
        // The source is read before the insert, so source refers to the list as it was before the
        // new frame goes in.
        Frame srcFrame = mFrames.get(source);
        String frameId = UUID.randomUUID().toString();
        Frame frame = new Frame(this, frameId, position);
        // Frame.copy takes only the source's data and thumbnail files.
        frame.copy(srcFrame);
        mFrames.add(position, frame);
        for (int i = position + 1; i < mFrames.size(); i++) {
            mFrames.get(i).setIndex(i);
        }
    }

    public void removeFrame(int position) {
        if (position >= mFrames.size() || position < 0)
            throw new IndexOutOfBoundsException();
        Frame frame = mFrames.remove(position);
        // The removed frame is marked -1, and every later frame shifts down by one.
        frame.setIndex(-1);
        for (int i = position; i < mFrames.size(); i++) {
            mFrames.get(i).setIndex(i);
        }
    }

    /**
     * Example: from 4 to 1 moves that frame to 1 and shifts the old frames 1 to 3 up to 2 to 4.
     * Only indexes between left and right change, so only those are rewritten. Out-of-range values
     * return false and leave the list as it was.
     */
    public boolean moveFrame(int from, int to) {
        if (from < mFrames.size() && from >= 0 && to < mFrames.size() && to >= 0) {
            mFrames.add(to, mFrames.remove(from));
            int left = Math.min(from, to);
            int right = Math.max(from, to);
            for (int i = left; i <= right; i++) {
                mFrames.get(i).setIndex(i);
            }
            return true;
        }
        return false;
    }

    public void rename(String name) throws NameIsBusyException {
        File newPath = new File(mBaseDir.getParentFile(), name);
        // Throws before touching the disk when the target folder already exists.
        if(newPath.exists())
            throw new NameIsBusyException();
        // If renameTo returns false, the fields stay as they were and no exception is raised.
        if (mBaseDir.renameTo(newPath)) {
            mBaseDir = newPath;
            mFileFrames = new File(mBaseDir, FRAMES_DIR);
            mFileData = new File(mBaseDir, DATA_DIR);
            mFileThumbs = new File(mBaseDir, THUMB_DIR);
            for (Frame frame : mFrames) {
                // Frames hold absolute File objects, so each one must rebuild its paths after the
                // folders change.
                frame.updatePaths();
            }
        }
    }

    public boolean isNewAnimation() {
        // A folder named "new", in any letter case, marks an animation that has never been saved.
        return mBaseDir.getName().equalsIgnoreCase("new");
    }

    public void delete() {
        Utils.deleteRecursive(mBaseDir);
    }

    public List<Frame> getFrames() {
        return mFrames;
    }

    public File getFile() {
        return mBaseDir;
    }

    public int getFPS() {
        return mFPS;
    }

    public Context getContext() {
        return mContext;
    }

    public void setFPS(int fps) {
        mFPS = fps;
    }

    public static boolean isValid(File file) {
        File fileMeta = new File(file, "Meta.json");
        // Only checks that Meta.json exists and is over 10 bytes; it does not parse the file.
        return fileMeta.exists() && fileMeta.length()>10;
    }

    /**
     * Walks the frames in order and returns the first full image or thumbnail it finds. Example:
     * if frame 0 has only a thumbnail, that thumbnail wins over an image in frame 1.
     */
    public File getThumbFile() throws FileNotFoundException {
        for (Frame frame : mFrames) {
            if (frame.hasFrame())
                return frame.getFileFrame();
            else if (frame.hasThumb())
                return frame.getFileThumb();
        }
        // Reached only when no frame has either file.
        throw new FileNotFoundException("Thumbnail not available: " + getFile().getAbsolutePath());
    }

    public String getId() {
        return mId;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }
}
