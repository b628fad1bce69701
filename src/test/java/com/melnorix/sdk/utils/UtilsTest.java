/*
 * Tests the gallery and image helpers. One saves a bitmap as a JPEG into a folder and records it
 * in the media store. Others delete gallery rows by id, singly, several at once, or as a content
 * provider operation. The rest read a file's EXIF rotation and scale a size down to fit a box. The
 * content resolver is Robolectric's shadow, so inserts and deletes are checked as recorded
 * statements.
 */
package com.melnorix.sdk.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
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
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The application from Robolectric's runtime environment. Its content resolver's shadow
     * records the statements checked below.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();


    @Test
    public void savesImageToGalleryAndRemovesIt() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The returned URI's last path segment is used below as the row id to delete.
        Uri uri = Utils.saveImageToGallery(mContext, bitmap);

        ShadowContentResolver resolver = shadowOf(mContext.getContentResolver());
        // The first insert goes to the external images table with a fixed title, description and
        // JPEG MIME type. Its DATA column holds the saved file's path.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("Melnorix drawing", values.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("Drawn with Melnorix", values.getAsString(MediaStore.Images.Media.DESCRIPTION));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        File file = new File(values.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals("Melnorix", file.getParentFile().getName());
        // The decoded file keeps the width of 40, and its centre stays red above 240 despite JPEG
        // loss.
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, saved.getWidth());
        assertTrue(Color.red(saved.getPixel(20, 15)) > 240);

        String id = uri.getLastPathSegment();
        // One id deletes with "_id = ?". A list of three builds "_id IN (?, ?, ?)", with one
        // placeholder per id and the ids passed as selection arguments.
        Utils.removeImageFromGallery(mContext, id);
        Utils.removeImageFromGallery(mContext, Arrays.asList("7", "8", "9"));
        ShadowContentResolver.DeleteStatement one = resolver.getDeleteStatements().get(0);
        assertEquals("_id = ?", one.getWhere());
        assertArrayEquals(new String[]{id}, one.getSelectionArgs());
        ShadowContentResolver.DeleteStatement many = resolver.getDeleteStatements().get(1);
        assertEquals("_id IN (?, ?, ?)", many.getWhere());
        assertArrayEquals(new String[]{"7", "8", "9"}, many.getSelectionArgs());

        // removeRequest builds a delete operation on the same images table without running it.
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
        // A freshly written JPEG has no orientation tag, so 0 is expected.
        assertEquals(0, Utils.getImageOrientation(mContext, Uri.fromFile(file)));

        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // After ORIENTATION_ROTATE_90 is written into the file's EXIF data, the helper reports 90
        // degrees.
        assertEquals(90, Utils.getImageOrientation(mContext, Uri.fromFile(file)));
    }

    @Test
    public void sizeToFitScalesDownOnlyWhatIsLarger() {
        // A 400x300 image already fits the 800x600 box and is returned unchanged. A 400x1200 image
        // is limited by its height: the factor is 600 / 1200 = 0.5, so the width becomes 400 * 0.5
        // = 200, giving 200x600.
        Size small = Utils.getSizeToFit(800, 600, 400, 300);
        assertEquals("400x300", small.getWidth() + "x" + small.getHeight());
        Size tall = Utils.getSizeToFit(800, 600, 400, 1200);
        assertEquals("200x600", tall.getWidth() + "x" + tall.getHeight());
    }
}
