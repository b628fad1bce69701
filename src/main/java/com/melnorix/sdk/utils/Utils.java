/*
 * Static MediaStore helpers for gallery images, keeping no state of their own. They query the
 * Melnorix bucket and write a Bitmap as a JPEG under the public Pictures directory, then register
 * it. They delete entries by id, either at once or as a batchable operation. They also read an
 * image's rotation and fit a size inside bounds. Methods that take a Context use it only for its
 * ContentResolver and string resources.
 */
package com.melnorix.sdk.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.melnorix.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Utils {
    public static final String DEFAULT_IMAGE_MIME_TYPE = "image/jpeg";

    /**
     * Lists images in the Melnorix bucket, newest first. The resolver may return null.
     */
    public static Cursor createMelnorixImagesCursor(Context context) {
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE };
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] selectionArgs = { "Melnorix" };
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    public static Uri saveImageToGallery(Context context, Bitmap bitmap) throws IOException {
        // Uses the same folder name that createMelnorixImagesCursor selects as the bucket, so
        // images saved here appear in that cursor.
        return saveImageToGallery(context, bitmap, "Melnorix");

    }
    public static Uri saveImageToGallery(Context context, Bitmap bitmap, String folderName) throws IOException {
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // If the directory cannot be created, opening the stream below fails with an IOException
        // that reaches the caller.
        path.mkdirs();
        // The file is named after the current time in milliseconds, and the delete clears any file
        // already at that name before writing.
        File filepath = new File(path, System.currentTimeMillis() + ".jpg");
        filepath.delete();
        OutputStream fos = new FileOutputStream(filepath);
        // JPEG at quality 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.close();
        // The new row points at the written file through DATA. insert returns the row's content
        // Uri, or null if the provider does not add it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.doodle_image_title));
        values.put(MediaStore.Images.Media.DESCRIPTION, context.getString(R.string.doodle_image_description));
        // Setting the date taken to now puts this image first in the newest-first cursor.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, DEFAULT_IMAGE_MIME_TYPE);
        values.put(MediaStore.Images.ImageColumns.DATA, filepath.getAbsolutePath());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void removeImageFromGallery(Context context, String imageId) {
        String selection = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = { imageId };
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }
    public static void removeImageFromGallery(Context context, List<String> imageId) {
        // Builds one placeholder per id, joined by commas, so three ids give "?, ?, ?" and pair in
        // order with selectionArgs.
        StringBuilder placeholders = new StringBuilder();
        for (String ignored : imageId) {
            placeholders.append(placeholders.length() == 0 ? "?" : ", ?");
        }
        String selection = MediaStore.Images.Media._ID + " IN (" + placeholders.toString() + ")";
        String[] selectionArgs = imageId.toArray(new String[0]);
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Wraps the same delete by id as a ContentProviderOperation, so several removals can be
     * applied together in one batch.
     */
    public static ContentProviderOperation removeRequest(String imageId) {
        return ContentProviderOperation.newDelete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .withSelection(MediaStore.Images.Media._ID+" =? ", new String[]{imageId})
                .build();
    }

    /**
     * Tries the MediaStore ORIENTATION column first and returns it as stored when a row is found.
     * If the query throws, returns null or has no row, the method reads the EXIF orientation tag
     * from the file at the Uri's path. It maps that tag to 90, 180 or 270, and any other tag or
     * any failure gives 0.
     */
    public static int getImageOrientation(Context context, Uri imageUri) {
        try {
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(imageUri, null);
            String[] orientationColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
            try (Cursor cur = cr.query(imageUri, orientationColumn, null,
                    null, null)) {
                if (cur != null && cur.moveToFirst()) {
                    return cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                }
            }
        } catch (Throwable e) {
        }
        try {
            // This fallback only works when the Uri's path names a readable file; otherwise the
            // exception is swallowed and 0 is returned.
            File imageFile = new File(imageUri.getPath());
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Flipped and transposed EXIF orientations fall to default and count as 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    public static Size getSizeToFit(int maxWidth, int maxHeight, int width, int height) {
        // An image larger than the bounds is scaled down to fit them; a smaller one keeps its size
        if (width > maxWidth || height > maxHeight) {
            // The larger ratio sets the scale so both sides end inside the bounds. For example,
            // 2000x1000 into 1000x1000 gives ratios 2 and 1, so the scale is 2 and the result is
            // 1000x500, with the int cast truncating fractions.
            float scaleX = (float) width / maxWidth;
            float scaleY = (float) height / maxHeight;
            float scale = scaleX > scaleY ? scaleX: scaleY;
            return new Size((int)(width/scale), (int)(height/scale));
        }
        return new Size(width, height);
    }
}
