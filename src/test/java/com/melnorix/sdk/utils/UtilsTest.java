package com.melnorix.sdk.utils;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Robolectric's own media provider refuses the _data column that a legacy app writes. */
    public static class MediaRecorder extends ContentProvider {
        final List<ContentValues> mInserted = new ArrayList<>();
        final List<String[]> mDeleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mInserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(mInserted.size()));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            List<String> row = new ArrayList<>(Arrays.asList(args));
            row.add(0, where);
            mDeleted.add(row.toArray(new String[0]));
            return args.length;
        }
    }

    @Test
    public void savesImageToGalleryAndRemovesIt() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        MediaRecorder media = new MediaRecorder();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        Uri uri = Utils.saveImageToGallery(mContext, bitmap);

        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), uri);
        ContentValues values = media.mInserted.get(0);
        assertEquals("Melnorix drawing", values.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("Drawn with Melnorix", values.getAsString(MediaStore.Images.Media.DESCRIPTION));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        File file = new File(values.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals("Melnorix", file.getParentFile().getName());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, saved.getWidth());
        assertTrue(Color.red(saved.getPixel(20, 15)) > 240);

        String id = uri.getLastPathSegment();
        Utils.removeImageFromGallery(mContext, id);
        Utils.removeImageFromGallery(mContext, Arrays.asList("7", "8", "9"));
        assertArrayEquals(new String[]{"_id = ?", id}, media.mDeleted.get(0));
        assertArrayEquals(new String[]{"_id IN (?, ?, ?)", "7", "8", "9"}, media.mDeleted.get(1));

        ContentProviderOperation op = Utils.removeRequest("5");
        assertTrue(op.isDelete());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, op.getUri());
    }

    @Test
    public void readsOrientationFromExif() throws Exception {
        File file = new File(mContext.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        assertEquals(0, Utils.getImageOrientation(mContext, Uri.fromFile(file)));

        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, Utils.getImageOrientation(mContext, Uri.fromFile(file)));
    }
}
