/*
 * Static entry points for animations kept in the app's private "animations" folder. create starts
 * a fresh animation in the "new" subfolder, sized to the display's orientation, and loadDefault
 * and hasUnsavedAnimation work on that same "new" folder. load wraps JSON, IO and version failures
 * in InvalidFileException. Other methods list saved animations newest first, delete folders, and
 * pick an export file under DCIM.
 */
package com.melnorix.animatic.director;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.melnorix.animatic.exception.FileVersionNotSupported;
import com.melnorix.animatic.exception.InvalidFileException;
import com.melnorix.animatic.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class AnimationFactory {

    public static Animation create(Context context) {
        File animationsDir = context.getDir("animations", Context.MODE_PRIVATE);
        animationsDir.mkdirs();
        // match frame orientation to the display orientation
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Landscape displays get 800x600; square or portrait displays get 600x800.
        if(dm.widthPixels > dm.heightPixels) {
            return Animation.create(context, animationsDir, 800, 600);
        }
        else {
            return Animation.create(context, animationsDir, 600, 800);
        }
    }

    public static Animation load(Context context, File animPath) throws InvalidFileException {
        try {
            return Animation.load(context, animPath);
        }
        catch (JSONException | IOException | FileVersionNotSupported e) {
            throw new InvalidFileException(e);
        }
    }

    public static Animation loadDefault(Context context) throws InvalidFileException {
        File dir = context.getDir("animations", Context.MODE_PRIVATE);
        File animDir = new File(dir, "new");
        return load(context, animDir);
    }

    public static boolean hasUnsavedAnimation(Context context) {
        File dir = context.getDir("animations", Context.MODE_PRIVATE);
        File animDir = new File(dir, "new");
        return animDir.exists();
    }

    public static void exportGif(Animation animation, File output, ProgressListener listener) {}

    public static File[] listAnimations(Context context) {
        File dir = context.getDir("animations", Context.MODE_PRIVATE);
        List<File> animationFiles = new ArrayList<>();
        // Skips the unsaved "new" folder and any folder without a usable Meta.json.
        for (File file : dir.listFiles()) {
            if(!file.getName().equalsIgnoreCase("new") && Animation.isValid(file))
                animationFiles.add(file);
        }
        Collections.sort(animationFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // A newer lhs gives -1, so the list runs newest first. Returning the sign avoids
                // the overflow a long-to-int cast of the difference could cause.
                long dif = lhs.lastModified() - rhs.lastModified();
                return dif == 0 ? 0 : dif > 0 ? -1 : 1;
            }
        });
        return animationFiles.toArray(new File[animationFiles.size()]);
    }

    public static boolean delete(File file) {
        // Plain files are never deleted and return false.
        return (file.isDirectory()) && Utils.deleteRecursive(file);
    }


    public static File getExportFile(Animation animation, String extension) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Animatic");
        dir.mkdirs();
        File file = new File(dir, animation.getId() + "." + extension);
        // Any earlier export with the same id and extension is removed, so the caller gets a path
        // to a file that does not exist yet.
        file.delete();
        return file;
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
