/*
 * Handles come from a shared counter and map to per-handle Engine records, and each call that
 * changes a record locks on that record. Touch points are mapped from the viewport into
 * canvas-size coordinates, so a stroke keeps its place when the viewport moves. A finished stroke
 * clears the redo list, and undo moves strokes between the two lists but stops at the count that
 * came from loaded data; each history change is passed to MelnorixLib.onHistoryChanged after the
 * lock is released. getData writes the stroke count, then for each stroke its colour, width,
 * eraser flag, point count and points, and loadData reads that layout back. Strokes are drawn on a
 * separate layer scaled to the output bitmap, so eraser strokes clear only ink and leave the
 * background.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.canvas.MelnorixLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine libmelnorix, a GL renderer that is not rebuilt here: a Robolectric
 * shadow of MelnorixLib's native methods. Each handle keeps its canvas size, viewport, strokes and
 * undo/redo history, and renders with android.graphics.Canvas: the scene colour, the background
 * texture's bitmap (see ShadowGLES20), then the strokes. Drawing data files hold the strokes.
 */
@Implements(MelnorixLib.class)
public class ShadowMelnorixLib {
    /** type, colour, colour name: the brush catalogue. */
    private static final Object[][] CATALOGUE = {
            {DLBrushType.Ballpoint, 0xff000000, "black"},
            {DLBrushType.Ballpoint, 0xff1565c0, "blue"},
            {DLBrushType.Ballpoint, 0xffc62828, "red"},
            {DLBrushType.Pencil, 0xff616161, "grey"},
            {DLBrushType.Crayon, 0xffef6c00, "orange"},
            {DLBrushType.PermanentMarker, 0xff2e7d32, "green"},
            {DLBrushType.Highlighter, 0xfffdd835, "yellow"},
            {DLBrushType.Eraser, 0xffffffff, ""}};
    private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();
    private static long sNextHandle = 1;

    private static class Stroke {
        int color;
        float width;
        boolean eraser;
        List<Float> points = new ArrayList<>();
    }

    private static class Engine {
        int width, height, sceneColor = Color.WHITE;
        RectF viewPort = new RectF();
        int color = Color.BLACK;
        float size;
        boolean eraser;
        Stroke current;
        /** Strokes that came with loaded data: the history starts after them. */
        int loaded;
        List<Stroke> strokes = new ArrayList<>();
        List<Stroke> undone = new ArrayList<>();
    }

    private static Engine engine(long objRef) {
        return sEngines.get(objRef);
    }

    private static void historyChanged(long objRef) {
        MelnorixLib.onHistoryChanged(objRef);
    }

    @Implementation
    protected static synchronized long newInstance() {
        long handle = sNextHandle++;
        sEngines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected static void release(long objRef) {
        sEngines.remove(objRef);
    }

    @Implementation
    protected static void releaseCanvas(long objRef) {
    }

    @Implementation
    protected static void init(long objRef, int width, int height, int multiSampling, float density, int sceneColor) {
        Engine e = engine(objRef);
        synchronized (e) {
            e.width = width;
            e.height = height;
            e.sceneColor = sceneColor;
            e.viewPort.set(0, 0, width, height);
        }
    }

    @Implementation
    protected static void setBackgroundImage(long objRef, int textureId, int width, int height) {
    }

    @Implementation
    protected static void setViewPort(long objRef, float x, float y, float width, float height) {
        Engine e = engine(objRef);
        synchronized (e) {
            e.viewPort.set(x, y, x + width, y + height);
        }
    }

    @Implementation
    protected static int getAccumTextWidth(long objRef) {
        return engine(objRef).width;
    }

    @Implementation
    protected static int getAccumTextHeight(long objRef) {
        return engine(objRef).height;
    }

    // ------------------------------------------------------------------------------------ brushes
    @Implementation
    protected static ArrayList<DLBrush> brushes(long objRef) {
        ArrayList<DLBrush> result = new ArrayList<>();
        try {
            Constructor<DLBrush> c = DLBrush.class.getDeclaredConstructor(int.class, float.class,
                    float.class, float.class, float.class, String.class);
            c.setAccessible(true);
            for (Object[] b : CATALOGUE) {
                int color = (Integer) b[1];
                result.add(c.newInstance(((DLBrushType) b[0]).getID(), Color.red(color) / 255f,
                        Color.green(color) / 255f, Color.blue(color) / 255f, 1f, b[2]));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static boolean known(int brushID) {
        for (Object[] b : CATALOGUE) {
            if (((DLBrushType) b[0]).getID() == brushID) return true;
        }
        return false;
    }

    @Implementation
    protected static boolean setDefaultBrush(long objRef, int brushID, int color, int size) {
        return setBrush(objRef, brushID, size, new float[]{Color.red(color) / 255f,
                Color.green(color) / 255f, Color.blue(color) / 255f, 1f}, "");
    }

    @Implementation
    protected static boolean setBrush(long objRef, int brushID, int size, float[] values, String colorName) {
        if (!known(brushID)) return false;
        Engine e = engine(objRef);
        synchronized (e) {
            e.color = Color.argb(255, (int) (values[0] * 255), (int) (values[1] * 255), (int) (values[2] * 255));
            e.eraser = brushID == DLBrushType.Eraser.getID();
            e.size = size;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------ strokes
    private static void addPoint(Engine e, float x, float y) {
        RectF vp = e.viewPort;
        e.current.points.add((x - vp.left) * e.width / vp.width());
        e.current.points.add((y - vp.top) * e.height / vp.height());
    }

    @Implementation
    protected static void touchBegan(long objRef, float x, float y) {
        Engine e = engine(objRef);
        synchronized (e) {
            e.current = new Stroke();
            e.current.color = e.color;
            e.current.eraser = e.eraser;
            float width = e.size > 0 ? e.size : Math.max(2, e.width / 100f);
            e.current.width = e.eraser ? width * 4 : width;
            addPoint(e, x, y);
        }
    }

    @Implementation
    protected static void touchMoved(long objRef, float x, float y) {
        Engine e = engine(objRef);
        synchronized (e) {
            if (e.current != null) addPoint(e, x, y);
        }
    }

    @Implementation
    protected static void touchEnded(long objRef, float x, float y) {
        Engine e = engine(objRef);
        synchronized (e) {
            if (e.current == null) return;
            addPoint(e, x, y);
            e.strokes.add(e.current);
            e.current = null;
            e.undone.clear();
        }
        historyChanged(objRef);
    }

    @Implementation
    protected static void touchCancel(long objRef) {
        Engine e = engine(objRef);
        synchronized (e) {
            e.current = null;
        }
    }

    @Implementation
    protected static boolean undo(long objRef) {
        return move(objRef, true);
    }

    @Implementation
    protected static boolean redo(long objRef) {
        return move(objRef, false);
    }

    private static boolean move(long objRef, boolean undo) {
        Engine e = engine(objRef);
        synchronized (e) {
            List<Stroke> from = undo ? e.strokes : e.undone;
            List<Stroke> to = undo ? e.undone : e.strokes;
            if (from.size() <= (undo ? e.loaded : 0)) return false;
            to.add(from.remove(from.size() - 1));
        }
        historyChanged(objRef);
        return true;
    }

    @Implementation
    protected static boolean canUndo(long objRef) {
        Engine e = engine(objRef);
        return e.strokes.size() > e.loaded;
    }

    @Implementation
    protected static boolean canRedo(long objRef) {
        return !engine(objRef).undone.isEmpty();
    }

    @Implementation
    protected static void erase(long objRef) {
        Engine e = engine(objRef);
        synchronized (e) {
            e.strokes.clear();
            e.undone.clear();
            e.loaded = 0;
        }
        historyChanged(objRef);
    }

    @Implementation
    protected static void step(long objRef) {
    }

    // ------------------------------------------------------------------------------------ data
    @Implementation
    protected static byte[] getData(long objRef) {
        Engine e = engine(objRef);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            synchronized (e) {
                out.writeInt(e.strokes.size());
                for (Stroke s : e.strokes) {
                    out.writeInt(s.color);
                    out.writeFloat(s.width);
                    out.writeBoolean(s.eraser);
                    out.writeInt(s.points.size());
                    for (float p : s.points) out.writeFloat(p);
                }
            }
        } catch (IOException ignored) {
        }
        return bytes.toByteArray();
    }

    @Implementation
    protected static void loadData(long objRef, byte[] data) {
        Engine e = engine(objRef);
        List<Stroke> strokes = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = in.readInt(); i > 0; i--) {
                Stroke s = new Stroke();
                s.color = in.readInt();
                s.width = in.readFloat();
                s.eraser = in.readBoolean();
                for (int n = in.readInt(); n > 0; n--) s.points.add(in.readFloat());
                strokes.add(s);
            }
        } catch (IOException ignored) {
            // a missing or short file gives what could be read
        }
        synchronized (e) {
            e.strokes = strokes;
            e.loaded = strokes.size();
            e.undone.clear();
            e.current = null;
        }
        historyChanged(objRef);
    }

    @Implementation
    protected static void save(long objRef, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(getData(objRef));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static void load(long objRef, String path) {
        File file = new File(path);
        byte[] data = new byte[0];
        try {
            if (file.exists()) data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadData(objRef, data);
    }

    @Implementation
    protected static int loadAndRender(long objRef, String filePath, int backgroundTextureId, Bitmap outBitmap) {
        load(objRef, filePath);
        return getAccumTextPixels(objRef, outBitmap, backgroundTextureId, true);
    }

    // ------------------------------------------------------------------------------------ render
    @Implementation
    protected static int getAccumTextPixels(long objRef, Bitmap outBitmap, int backgroundTextureId, boolean repaint) {
        Engine e = engine(objRef);
        int w = outBitmap.getWidth(), h = outBitmap.getHeight();
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(e.sceneColor, PorterDuff.Mode.SRC);
        Bitmap background = ShadowGLES20.texture(backgroundTextureId);
        if (background != null) {
            canvas.drawBitmap(background, null, new RectF(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        synchronized (e) {
            if (e.width > 0 && e.height > 0) layerCanvas.scale((float) w / e.width, (float) h / e.height);
            for (Stroke s : e.strokes) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(s.width);
                paint.setColor(s.color);
                if (s.eraser) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                Path path = new Path();
                path.moveTo(s.points.get(0), s.points.get(1));
                for (int i = 2; i < s.points.size(); i += 2) path.lineTo(s.points.get(i), s.points.get(i + 1));
                if (s.points.size() == 2) path.lineTo(s.points.get(0) + 0.1f, s.points.get(1));
                layerCanvas.drawPath(path, paint);
            }
        }
        canvas.drawBitmap(layer, 0, 0, null);
        layer.recycle();
        return 0;
    }

    @Implementation
    protected static void generatePapirus(Bitmap outBitmap) {
        outBitmap.eraseColor(Color.rgb(250, 246, 232));
    }
}
