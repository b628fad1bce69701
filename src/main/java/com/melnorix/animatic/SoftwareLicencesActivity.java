/*
 * Shows bundled licence pages in a web view. A raw resource stream and a private app directory are
 * handed to Utils.extractRes, then Utils.findFile looks for index.html in that directory, and the
 * file found is loaded as a file URI. The toolbar's up arrow closes the activity. Any exception
 * along the way, including a missing index page, ends in a printed stack trace and a long toast
 * instead of content.
 */
package com.melnorix.animatic;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.melnorix.animatic.utils.Utils;

import java.io.File;
import java.io.InputStream;

public class SoftwareLicencesActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_software_licences);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.settings_button_software_licences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        try {
            // getDir creates the directory under the app's private storage if it is absent, so it
            // exists before extraction starts.
            File htmlDir = getDir("licences", MODE_PRIVATE);
            InputStream zipStream = getResources().openRawResource(R.raw.licences);
            Utils.extractRes(zipStream, htmlDir);
            File htmlFile = Utils.findFile(htmlDir, "index.html");
            if (htmlFile != null && htmlFile.exists()) {
                WebView webView = (WebView)findViewById(R.id.webView);
                webView.loadUrl(Uri.fromFile(htmlFile).toString());
            } else {
                // A null or absent index page becomes an exception so it reaches the same toast
                // path as extraction failures.
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to load content.", Toast.LENGTH_LONG).show();
        }

    }

}
