/*
 * Robolectric tests that BitmapLoader draws a file's image into a fixed-size target bitmap
 * according to a scale type, and that its cache keeps same-named files in different folders apart.
 * A solid red 400x100 PNG is drawn into a 100x100 target under each scale type. span() reads where
 * the red lands on the middle row, and pixels that stay transparent show where nothing was
 * painted.
 */
package com.melnorix.animatic.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    /** Where the image lands on a row through the middle: first and last red column. */
    private static String span(Bitmap target) {
        int first = -1, last = -1;
        for (int x = 0; x < target.getWidth(); x++) {
            if (Color.red(target.getPixel(x, target.getHeight() / 2)) > 200) {
                if (first == -1) first = x;
                last = x;
            }
        }
        // When no pixel on the row is red, the result is "-1..-1".
        return first + ".." + last;
    }

    @Test
    public void scaleTypesPlaceTheImage() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        BitmapLoader loader = new BitmapLoader();
        Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        loader.loadBitmap(file, target, BitmapLoader.ScaleType.FIT);
        // the whole width shows, 25 rows high
        assertEquals("0..99", span(target));
        // Any 25-row band that includes the middle row must start at row 26 or later, so row 10
        // stays transparent.
        assertEquals(0, Color.alpha(target.getPixel(50, 10)));

        // Erasing to 0 makes every pixel transparent again, so each scale type starts from a blank
        // target.
        target.eraseColor(0);
        loader.loadBitmap(file, target, BitmapLoader.ScaleType.FILL);
        // FILL covers the target's height, so even row 2 near the top is red.
        assertTrue(Color.red(target.getPixel(50, 2)) > 200);

        // decoded at half (sample size 1, doubled), drawn unscaled and centred: 200x50
        target.eraseColor(0);
        loader.loadBitmap(file, target, BitmapLoader.ScaleType.XY);
        assertEquals("0..99", span(target));
        assertTrue(Color.red(target.getPixel(50, 30)) > 200);
        assertEquals(0, Color.alpha(target.getPixel(50, 10)));

        target.eraseColor(0);
        // drawBlank paints white over the area FIT would give a 400x100 image and leaves row 10
        // transparent, as in the FIT case.
        loader.drawBlank(target, 400, 100, BitmapLoader.ScaleType.FIT);
        assertEquals(Color.WHITE, target.getPixel(50, 50));
        assertEquals(0, Color.alpha(target.getPixel(50, 10)));
    }

    @Test
    public void cachedCopiesOfSameNamedFilesStayApart() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        BitmapLoader loader = new BitmapLoader();
        loader.enableCache(cache);
        Bitmap target = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.BLUE};
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            // Both files are named frame.png but sit in Frames0 and Frames1 in different colours,
            // so a cached copy of one must not be drawn for the other.
            files[i] = new File(new File(cache, "Frames" + i), "frame.png");
            files[i].getParentFile().mkdirs();
            Bitmap image = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            image.eraseColor(colors[i]);
            FileOutputStream out = new FileOutputStream(files[i]);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        // the second is drawn after the first one's copy was cached
        for (int i = 0; i < 2; i++) {
            loader.loadBitmap(files[i], target, BitmapLoader.ScaleType.FIT);
            // The centre pixel must be blue only on the second round: red for Frames0, blue for
            // Frames1.
            assertTrue(Color.blue(target.getPixel(25, 25)) > 200 == (i == 1));
        }
    }
}
