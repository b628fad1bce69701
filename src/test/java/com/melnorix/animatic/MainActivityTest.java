/*
 * Robolectric tests exercise the main screen's list of animations: first-run extraction of the
 * built-in animations, animated previews, column count and spacing, opening the editor and
 * handling its results, offering an unsaved animation again, multi-select with delete and share,
 * and analytics sent on destroy. start builds the activity and waits for extraction, and stop
 * tears it down after each test. For editor round trips the started intent is captured, an editor
 * is built from it and driven with the editor test's helpers, and its result code and intent are
 * handed back through receiveResult. Positions, files, dialogs and private fields are checked
 * directly.
 */
package com.melnorix.animatic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.director.Frame;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static com.melnorix.animatic.AnimationEditorActivityTest.draw;
import static com.melnorix.animatic.AnimationEditorActivityTest.pixelAt;
import static com.melnorix.animatic.AnimationEditorActivityTest.renderCanvas;
import static com.melnorix.animatic.AnimationEditorActivityTest.settleEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start or by a test that builds the activity itself, and cleared once a test has torn
     * the activity down.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    private void start() throws InterruptedException {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        // The tests expect the built-in animations on disk once this returns.
        AppStart.waitForExtraction();
    }

    @After
    public void stop() {
        // Stops the previews' threads
        if (mController != null) mController.pause().stop().destroy();
    }

    private RecyclerView list() {
        return (RecyclerView) mMain.findViewById(R.id.listView_doodles);
    }

    private View preview(int position) {
        // The item's preview view is the target for both taps and long presses.
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.animationView);
    }

    /** The red ballpoint's colour. */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 150 && Color.green(pixel) < 100 && Color.blue(pixel) < 100;
    }

    private static void idle() {
        // Runs posted and delayed main-thread work due within one second, such as delivered
        // results, dialog dismissals and snackbars.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The editor the main screen started last, open. */
    private AnimationEditorActivity openEditor(Intent intent) throws InterruptedException {
        // Robolectric records started activities without launching them, so the editor is built by
        // hand from the captured intent.
        AnimationEditorActivity editor = Robolectric.buildActivity(AnimationEditorActivity.class, intent).setup().get();
        settleEditor(editor);
        return editor;
    }

    private void returnFrom(Activity editor, Intent request) {
        ShadowActivity shadow = shadowOf(editor);
        // Hands the editor's result code and intent to the main screen; passing the original
        // request intent lets Robolectric match it to its request code.
        shadowOf(mMain).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    @Test
    public void firstLaunchExtractsAndListsTheBuiltInAnimations() throws Exception {
        start();

        // The progress dialog shown during extraction must already be dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(progress).hasBeenDismissed());
        // The preference records that extraction happened, and two built-in animations are listed
        // with the empty message hidden.
        assertTrue(mMain.getSharedPreferences("prefs", 0).getBoolean("extracted_builtin_anim", false));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.GONE, mMain.findViewById(R.id.textView_noAnimations).getVisibility());
        assertEquals("Animations", mMain.getSupportActionBar().getTitle());
    }

    @Test
    public void listPlaysPreviews() throws Exception {
        start();
        // the red ball of the older built-in animation, once its preview thread drew it
        boolean red = false;
        // Polls up to 50 times, 100 ms apart, because the preview animates on its own thread; each
        // pass draws the preview into a bitmap and tests every fourth pixel of its middle row for
        // red.
        for (int i = 0; i < 50 && !red; i++) {
            Thread.sleep(100);
            idle();
            View preview = preview(1);
            Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
            preview.draw(new Canvas(shot));
            for (int x = 0; x < shot.getWidth(); x += 4) {
                red |= isRed(shot.getPixel(x, shot.getHeight() / 2));
            }
        }
        assertTrue(red);

        // one column: outside spacing around the list, inner spacing between items
        View first = list().getChildAt(0);
        View last = list().getChildAt(1);
        // In one column the outer sides get the full 8 and the gap between items is split as 4 and
        // 4, so the first item has 4 below and the last 4 above.
        assertEquals("8 8 8 4", first.getPaddingLeft() + " " + first.getPaddingTop() + " "
                + first.getPaddingRight() + " " + first.getPaddingBottom());
        assertEquals("8 4 8 8", last.getPaddingLeft() + " " + last.getPaddingTop() + " "
                + last.getPaddingRight() + " " + last.getPaddingBottom());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void columnsFollowTheWidthAndEmptyListSaysSo() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class);
        // The extraction flag is set before setup, so nothing is extracted and the list stays
        // empty.
        mController.get().getSharedPreferences("prefs", 0).edit().putBoolean("extracted_builtin_anim", true).commit();
        mController.setup();
        mMain = mController.get();
        idle();
        // (800 - 8) / (180 + 8) columns
        assertEquals(4, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.textView_noAnimations).getVisibility());
    }

    @Test
    public void newAnimationIsDrawnSavedAndListedFirst() throws Exception {
        start();
        mMain.findViewById(R.id.button_newAnimation).performClick();
        // The new-animation button starts the editor, and the intent is captured rather than
        // launched.
        Intent request = shadowOf(mMain).getNextStartedActivity();
        assertEquals(AnimationEditorActivity.class.getName(), request.getComponent().getClassName());

        AnimationEditorActivity editor = openEditor(request);
        draw(editor, 0.2f, 0.8f);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settleEditor(editor);
        returnFrom(editor, request);

        // The saved animation joins the two built-in ones, and listAnimations puts it first, so
        // index 0 loads it.
        assertEquals(3, list().getAdapter().getItemCount());
        Animation first = AnimationFactory.load(mMain, AnimationFactory.listAnimations(mMain)[0]);
        assertFalse(first.isNewAnimation());
        assertTrue(first.getFrames().get(0).hasFrame());
        // Saving leaves no unsaved animation behind.
        assertFalse(AnimationFactory.hasUnsavedAnimation(mMain));
    }

    @Test
    public void tappedAnimationOpensInTheEditorAndIsRefreshed() throws Exception {
        start();
        File dir = AnimationFactory.listAnimations(mMain)[1];
        preview(1).performClick();
        Intent request = shadowOf(mMain).getNextStartedActivity();
        // The intent carries the tapped folder as its data and the list position as an extra.
        assertEquals(Uri.fromFile(dir), request.getData());
        assertEquals(1, request.getIntExtra("position", -1));

        AnimationEditorActivity editor = openEditor(request);
        RecyclerView frames = (RecyclerView) editor.findViewById(R.id.recyclerView_frames);
        // Four frames plus the "+" item.
        assertEquals(4 + 1, frames.getAdapter().getItemCount());
        // the first frame's red ball is on the canvas
        assertTrue(isRed(pixelAt(renderCanvas(editor), 0.2f, 0.45f)));
        draw(editor, 0.1f, 0.9f);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        settleEditor(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor returns the position it was opened with, so the main screen can refresh that
        // item.
        assertEquals(1, shadowOf(editor).getResultIntent().getIntExtra("position", -1));
        returnFrom(editor, request);

        // Reloaded from disk, the first frame now has drawing data and its saved image still shows
        // the red ball.
        Frame frame = AnimationFactory.load(mMain, dir).getFrames().get(0);
        assertTrue(frame.hasData());
        assertTrue(isRed(pixelAt(BitmapFactory.decodeFile(frame.getFileFrame().getPath()), 0.2f, 0.45f)));
        // Editing an existing animation adds no item.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void unsavedAnimationIsOfferedAgain() throws Exception {
        start();
        mMain.findViewById(R.id.button_newAnimation).performClick();
        Intent request = shadowOf(mMain).getNextStartedActivity();
        // The main screen is paused while the editor runs, and the later resume is what the
        // snackbar check follows.
        mController.pause();
        ActivityController<AnimationEditorActivity> editor =
                Robolectric.buildActivity(AnimationEditorActivity.class, request).setup();
        settleEditor(editor.get());
        draw(editor.get(), 0.2f, 0.8f);
        // Back leaves without saving; pausing and settling let the editor write its state before
        // it is destroyed.
        editor.get().onBackPressed();
        editor.pause();
        settleEditor(editor.get());
        editor.stop().destroy();
        // The result is handed over after the editor is destroyed, as on a real return.
        returnFrom(editor.get(), request);
        mController.resume();
        idle();

        assertTrue(AnimationFactory.hasUnsavedAnimation(mMain));
        TextView text = (TextView) mMain.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("You have unsaved animation.", text.getText().toString());
        mMain.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent reopen = shadowOf(mMain).getNextStartedActivity();
        // The reopen intent carries default = true, marking it as a request for the unsaved
        // animation.
        assertTrue(reopen.getBooleanExtra("default", false));

        AnimationEditorActivity again = openEditor(reopen);
        Animation unsaved = AnimationFactory.loadDefault(again);
        assertTrue(unsaved.getFrames().get(0).hasData());
        // One frame plus the "+" item.
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.recyclerView_frames)).getAdapter().getItemCount());
    }

    @Test
    public void deleteInTheEditorRemovesTheItem() throws Exception {
        start();
        File dir = AnimationFactory.listAnimations(mMain)[0];
        preview(0).performClick();
        Intent request = shadowOf(mMain).getNextStartedActivity();
        AnimationEditorActivity editor = openEditor(request);
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dir.exists());
        assertEquals(MainActivity.RESULT_DELETED, shadowOf(editor).getResultCode());
        assertEquals(0, shadowOf(editor).getResultIntent().getIntExtra("position", -1));
        returnFrom(editor, request);
        assertEquals(1, list().getAdapter().getItemCount());
        // the item left is rebound with its new position
        preview(0).performClick();
        assertEquals(0, shadowOf(mMain).getNextStartedActivity().getIntExtra("position", -1));
    }

    private String actionModeTitle() {
        // The action mode is a private field, null while no selection is active.
        ActionMode mode = ReflectionHelpers.getField(mMain, "mActionMode");
        return mode.getTitle().toString();
    }

    @Test
    public void longPressSelectsAndTapsToggle() throws Exception {
        start();
        preview(0).performLongClick();
        assertEquals("1 selected", actionModeTitle());
        preview(1).performClick();
        assertEquals("2 selected", actionModeTitle());
        // Selected items are drawn at half alpha.
        assertEquals(0.5f, preview(1).getAlpha(), 0f);
        preview(1).performClick();
        preview(0).performClick();
        idle();
        // Deselecting both items empties the selection, which ends the action mode.
        assertNull(ReflectionHelpers.getField(mMain, "mActionMode"));
        // no selection: a tap opens the editor again
        preview(0).performClick();
        assertEquals(AnimationEditorActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteSelectedAfterConfirming() throws Exception {
        start();
        File[] dirs = AnimationFactory.listAnimations(mMain);
        preview(1).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(mMain, "mActionMode");
        // Triggers the action mode's delete item directly; the confirmation text counts the
        // selected animations.
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("Delete 1 animation?", message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Only the selected folder is deleted, and the action mode closes afterwards.
        assertFalse(dirs[1].exists());
        assertTrue(dirs[0].exists());
        assertEquals(1, list().getAdapter().getItemCount());
        assertNull(ReflectionHelpers.getField(mMain, "mActionMode"));
    }

    @Test
    public void shareSelectedSendsTheirFolders() throws Exception {
        start();
        File[] dirs = AnimationFactory.listAnimations(mMain);
        preview(0).performLongClick();
        preview(1).performClick();
        ActionMode mode = ReflectionHelpers.getField(mMain, "mActionMode");
        // Sharing wraps an ACTION_SEND_MULTIPLE intent in a chooser.
        mode.getMenu().performIdentifierAction(R.id.action_share_animation, 0);

        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream URIs follow list order, each the folder of one selected animation.
        assertEquals(Uri.fromFile(dirs[0]), uris.get(0));
        assertEquals(Uri.fromFile(dirs[1]), uris.get(1));
    }

    @Test
    public void analyticsEventsAreSentOnDestroy() throws Exception {
        // Mixpanel's endpoint is set in the manifest, on this machine
        ApplicationInfo info = Robolectric.buildActivity(Activity.class).get().getPackageManager()
                .getApplicationInfo("com.melnorix.animatic", PackageManager.GET_META_DATA);
        // The events endpoint comes from the app's manifest metadata, so the server below binds to
        // its host and port.
        URI endpoint = URI.create(info.metaData.getString("com.mixpanel.android.MPConfig.EventsEndpoint"));
        final List<String> sent = new ArrayList<>();
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The handler runs on the server's thread and reads the whole request body first.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (exchange.getRequestURI().getPath().equals(endpoint.getPath())) {
                    // Everything after "data=" is taken as the value, URL-decoded and then
                    // Base64-decoded into the event batch text, so data must be the last form
                    // field.
                    String data = URLDecoder.decode(body.substring(body.indexOf("data=") + 5), "UTF-8");
                    // The list is locked because the server thread adds to it while the test
                    // thread polls it.
                    synchronized (sent) {
                        sent.add(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
                    }
                }
                // A content length of 1 matches the single byte written next.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('1');
                exchange.close();
            }
        });
        server.start();
        try {
            start();
            mMain.findViewById(R.id.button_newAnimation).performClick();
            // Creating a new animation and deleting one should each log an event.
            preview(0).performLongClick();
            ActionMode mode = ReflectionHelpers.getField(mMain, "mActionMode");
            mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Destroying the main screen is expected to flush the events, and clearing mController
            // stops the teardown from running twice.
            mController.pause().stop().destroy();
            mController = null;
            // Waits up to 30 seconds, 300 times 100 ms, for the first post to arrive.
            for (int i = 0; i < 300 && sent.isEmpty(); i++) Thread.sleep(100);
        } finally {
            // The server is stopped even if the activity steps throw, freeing the port.
            server.stop(0);
        }
        String events = sent.toString();
        assertTrue(events, events.contains("\"New Animation\""));
        assertTrue(events, events.contains("\"Delete Animation\""));
        // The batch must also include the literal token string.
        assertNotEquals(-1, events.indexOf("YOUR_MIXPANEL_PROJECT_TOKEN"));
    }
}
