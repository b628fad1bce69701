/*
 * Robolectric tests of the licences screen. Building the activity through setup() extracts the
 * licences page into the app's "licences" folder, loads it into the WebView by file URL and titles
 * the action bar. If a plain file blocks the page's folder, extraction fails: nothing is loaded
 * and a toast reports it.
 */
package com.melnorix.animatic;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoftwareLicencesActivityTest {

    @Test
    public void showsTheExtractedLicencesPage() {
        SoftwareLicencesActivity activity = Robolectric.buildActivity(SoftwareLicencesActivity.class).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.endsWith("/licences/index.html"));
        // Stripping the "file:" scheme leaves a filesystem path, and a nonzero length shows the
        // page was really written, not just named in the URL.
        assertTrue(new File(url.substring("file:".length())).length() > 0);
        assertEquals("Software licences", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void failureToExtractSaysSo() throws Exception {
        // A file where the page's folder goes makes the extraction fail
        File dir = RuntimeEnvironment.getApplication().getDir("licences", 0);
        assertTrue(new File(dir, "licences").createNewFile());
        SoftwareLicencesActivity activity = Robolectric.buildActivity(SoftwareLicencesActivity.class).setup().get();
        // A null last URL means the WebView was never asked to load anything once extraction
        // failed.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Unable to load content.", ShadowToast.getTextOfLatestToast());
    }
}
