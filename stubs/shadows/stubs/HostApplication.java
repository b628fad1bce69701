package stubs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's start-up under Robolectric (robolectric.properties names it as the
 * application). Android sets up its native graphics before an app runs; Robolectric does so on
 * the first decode of a file, and several threads doing that first decode at once (the list's
 * previews) abort the JVM. So the first decode is here, on the main thread.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            File file = File.createTempFile("host", ".png", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            BitmapFactory.decodeFile(file.getPath());
            file.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
