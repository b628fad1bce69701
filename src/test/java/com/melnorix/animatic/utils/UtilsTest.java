/*
 * Plain JUnit tests of the Utils helpers, run in a temporary folder. An in-memory zip is
 * extracted, then searched, read, copied and deleted, the timestamp format is checked, and the
 * sample-size calculation is traced against a 4000x3000 image.
 */
package com.melnorix.animatic.utils;

import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void extractsFindsCopiesAndDeletes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A folder entry and a nested file check that extraction recreates the folder tree;
        // top.txt sits at the root.
        zip.putNextEntry(new ZipEntry("a/"));
        zip.putNextEntry(new ZipEntry("a/b/index.html"));
        zip.write("<p>deep</p>".getBytes());
        zip.putNextEntry(new ZipEntry("top.txt"));
        zip.write("top".getBytes());
        zip.close();
        File dir = mFolder.newFolder("out");
        Utils.extractRes(new ByteArrayInputStream(bytes.toByteArray()), dir);

        // findFile searches below the given folder and returns the nested match, or null when
        // there is none.
        File page = Utils.findFile(dir, "index.html");
        assertEquals(new File(dir, "a/b/index.html"), page);
        assertEquals("<p>deep</p>", Utils.readString(page));
        assertNull(Utils.findFile(dir, "none.html"));

        File copy = new File(dir, "copy.txt");
        assertTrue(Utils.fileCopy(new File(dir, "top.txt"), copy));
        assertEquals("top", Utils.readString(copy));
        // Copying a missing source returns false rather than throwing.
        assertFalse(Utils.fileCopy(new File(dir, "none"), new File(dir, "x")));

        assertTrue(Utils.deleteRecursive(dir));
        assertFalse(dir.exists());
        // The expected form is UTC with milliseconds, for example 2000-01-01T00:00:00.000Z.
        assertTrue(Utils.nowISO8601().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatKeepsTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For 1000x700, a sample size of 4 gives 1000x750, which still covers the request; 8 would
        // give 500x375.
        assertEquals(4, Utils.calculateInSampleSize(options, 1000, 700));
        // For 1000x1000, 2 gives 2000x1500; 4 would give a height of 750, below the requested
        // 1000.
        assertEquals(2, Utils.calculateInSampleSize(options, 1000, 1000));
        // Requesting the full size gives 1, with no subsampling.
        assertEquals(1, Utils.calculateInSampleSize(options, 4000, 3000));
    }
}
