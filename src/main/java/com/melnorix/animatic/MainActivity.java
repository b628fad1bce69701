/*
 * Home screen that lists saved animations in a grid whose column count follows the screen width.
 * On first run it unpacks bundled animations on a background thread, then refreshes the adapter. A
 * tap opens the editor, or toggles selection while a contextual action mode is running; the
 * adapter's select callback starts that mode, which offers delete and share. Editor results are
 * mapped back onto the adapter by request code and by the position passed along. On each resume,
 * an indefinite snackbar reminds the user of any unsaved animation.
 */
package com.melnorix.animatic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melnorix.animatic.adapters.AnimationsAdapter;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.utils.MixPanelHelper;
import com.melnorix.animatic.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends CompatActivity implements AnimationsAdapter.AnimationAdapterListener {

    /**
     * Request codes tell editor results apart in onActivityResult: a new animation is inserted at
     * the top, while an edited one is updated or removed by position.
     */
    private static final int REQUEST_NEW_ANIMATION = 1;
    private static final int REQUEST_EDIT_ANIMATION = 2;
    private static final int REQUEST_SHARE = 3;

    /**
     * Custom result code the editor returns when the opened animation was deleted; offset from
     * RESULT_FIRST_USER so it differs from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_DELETED = Activity.RESULT_FIRST_USER + 1;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private AnimationsAdapter mAdapter;
    /**
     * Non-null only while the selection action mode runs; while it is set, item taps toggle
     * selection instead of opening the editor.
     */
    private ActionMode mActionMode;
    /**
     * The item decoration reads this on every offset pass, so it must stay equal to the layout
     * manager's span count.
     */
    private int mSpans = 1; // number of columns
    private Snackbar mSnackbar;
    private MixpanelAPI mMixPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.animations_title);

        mRecyclerView = (RecyclerView) findViewById(R.id.listView_doodles);
        mRecyclerView.setHasFixedSize(true);

        // Use a grid layout manager
        mSpans = calcSpans();
        mLayoutManager = new GridLayoutManager(this, mSpans);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Extract built in animations if needed
        final SharedPreferences prefs = getSharedPreferences("prefs", 0);
        // The flag is written only after a successful extraction, so an IOException leaves it
        // false and extraction is tried again on the next launch.
        if (!prefs.getBoolean("extracted_builtin_anim", false)) {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    this, "Please wait", "Initializing..", true, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File animDir;
                    try {
                        animDir = getDir("animations", MODE_PRIVATE);
                        InputStream inputStream =
                                getResources().openRawResource(R.raw.built_in_animations);
                        Utils.extractRes(inputStream, animDir);
                        prefs.edit().putBoolean("extracted_builtin_anim", true).commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Dismiss dialog on ui thread
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            mAdapter.refresh();
                        }
                    });
                }
            }).start();
        }

        // Specify the adapter
        mAdapter = new AnimationsAdapter(this, this);
        mRecyclerView.setAdapter(mAdapter);

        // Set list item spacing
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int mSpacingOutside =
                    getResources().getDimensionPixelOffset(R.dimen.animation_list_spacing_outside);
            private int mSpacing =
                    getResources().getDimensionPixelOffset(R.dimen.animation_list_spacing);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                // Number of items in the last row, from 1 to mSpans; for example, 7 items in 3
                // columns gives (6 % 3) + 1 = 1. lastRowPos counts back from the end, so the last
                // item gets 1.
                int rowCount = (parent.getAdapter().getItemCount() - 1) % mSpans + 1; // last row
                int lastRowPos = parent.getAdapter().getItemCount() - pos;
                // Outer spacing goes on the grid's outside edges and inner spacing between items:
                // the first column gets it on the left, the first row on top, the last column on
                // the right.
                int left = (pos % mSpans == 0) ? mSpacingOutside : mSpacing;
                int top = (pos < mSpans) ? mSpacingOutside : mSpacing;
                int right = (pos % mSpans == mSpans - 1) ? mSpacingOutside : mSpacing;
                // An item is in the last row when lastRowPos is at most rowCount. With 7 items in
                // 3 columns, position 6 gives 1 <= 1 and gets the outer bottom, while position 5
                // gives 2 > 1 and gets inner spacing.
                int bottom = (rowCount < lastRowPos) ? mSpacing : mSpacingOutside;
                // The spacing is applied as view padding; outRect is left as the superclass call
                // set it.
                view.setPadding(left, top, right, bottom);
            }
        });

        mMixPanel = MixPanelHelper.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMixPanel.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdapter.onResume();

        // Check for unsaved animation to remind user
        if (AnimationFactory.hasUnsavedAnimation(this)) {
            // Indefinite, so the reminder stays until the user acts on it or a later resume finds
            // no unsaved animation and dismisses it.
            mSnackbar = Snackbar.make(mRecyclerView, "You have unsaved animation.",
                    Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction("Tap to edit", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this, AnimationEditorActivity.class);
                    // Uses the new-animation request code, so a successful result from here is
                    // handled like a fresh animation and inserted at position 0.
                    i.putExtra("default", true);
                    startActivityForResult(i, REQUEST_NEW_ANIMATION);
                }
            });
            mSnackbar.show();
        } else if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleanup resources
        mAdapter.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Updating the existing layout manager reflows the grid without recreating the adapter,
        // and the decoration picks up the new mSpans on its next pass.
        mSpans = calcSpans();
        mLayoutManager.setSpanCount(mSpans);
    }

    private int calcSpans() {
        Resources res = getResources();
        int itemSize = res.getDimensionPixelSize(R.dimen.animation_thumb_max_size);
        int width = res.getDisplayMetrics().widthPixels;
        int marginSize = res.getDimensionPixelOffset(R.dimen.animation_list_spacing_outside);
        width -= marginSize;
        itemSize += marginSize;
        // Each column needs one item plus one outer margin, after one margin is reserved at the
        // edge. For example, a 1080 px screen, 300 px item and 20 px margin give floor(1060 / 320)
        // = 3 columns.
        int spans = (int) Math.floor((double) width / itemSize);
		return Math.min( // No more than 5 columns
                Math.max(spans, 1), // No less than 1 column
                5);
    }

    public void onNewAnimationClick(View v) {
        startActivityForResult(new Intent(this, AnimationEditorActivity.class), REQUEST_NEW_ANIMATION);
        mMixPanel.track("New Animation");
    }

    @Override
    public boolean onItemClicked(View v, int position, File animationDir) {
        // If actionMode is active modify current selection
        if (mActionMode != null) {
            // The title update also ends the mode if this tap cleared the last selected item.
            mAdapter.toggleSelection(position);
            updateSelectActionModeTitle(mActionMode);
        } else {
            // Open selected drawing
            Uri uri = Uri.fromFile(animationDir);
            Bundle extra = new Bundle();
            // onActivityResult reads a position extra from the editor's result to update just this
            // item; with no data or no extra, it reloads the whole list.
            extra.putInt("position", position);
            AnimationEditorActivity.launch(MainActivity.this, v, REQUEST_EDIT_ANIMATION, uri, extra);
        }
        return true;
    }

    @Override
    public boolean onSelectItem(final int position, File animationDir) {
        // A further selection while the mode runs only refreshes the title, and returns false
        // because no new mode was started.
        if (mActionMode != null) {
            updateSelectActionModeTitle(mActionMode);
            return false;
        }
        mActionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // If the menu cannot be inflated on this runtime, returning false cancels the
                // action mode before it appears.
                if (inflateMenu(mode, R.menu.selection, menu)) {
                    updateSelectActionModeTitle(mode);
                    return true;
                }
                else return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_delete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,
                            R.style.AppCompatAlertDialogStyle);
                    final int selSize = mAdapter.getSelectionSize();
                    builder.setMessage(getResources()
                            .getQuantityString(R.plurals.dialog_delete_drawing,
                                    selSize, selSize));
                    builder
                        .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishing the mode after deleting clears the selection in
                                // onDestroyActionMode and resets mActionMode in
                                // onSupportActionModeFinished.
                                mAdapter.deleteSelectedDoodles();
                                mActionMode.finish();
                                mMixPanel.track("Delete Animation");
                            }
                        });
                    builder.show();
                    return true;
                } else if (itemId == R.id.action_share_animation) {
                    Intent sendIntent = new Intent();
                    // All selected items go out in one intent as a list of stream URIs typed as
                    // JPEG images.
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mAdapter.getSelectedUris());
                    sendIntent.setType("image/jpeg");
                    startActivityForResult(Intent.createChooser(sendIntent, getResources()
                            .getText(R.string.send_to)), REQUEST_SHARE);
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, whether by back, delete or an emptied selection, so
                // no selection outlives the mode.
                mAdapter.clearSelection();

            }
        });
        return true;
    }

    @Override
    public void onItemsLoaded(File[] animationsDirs) {
        findViewById(R.id.textView_noAnimations).setVisibility(
                animationsDirs.length > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NEW_ANIMATION) {
            if (resultCode == Activity.RESULT_OK) {
                // Only position 0 is inserted, so the adapter's order must put the newest
                // animation first.
                mAdapter.insertedItem(0);
                mLayoutManager.scrollToPosition(0);
            }
        } else if (requestCode == REQUEST_EDIT_ANIMATION) {
            if (resultCode == Activity.RESULT_OK) {
                // -1 marks a missing position, either no result intent or no extra; the whole list
                // is then reloaded instead.
                int pos = (data == null) ? -1 : data.getIntExtra("position", -1);
                if (pos == -1) {
                    mAdapter.refresh();
                } else {
                    mAdapter.notifyItemChanged(pos);
                }
            } else if (resultCode == RESULT_DELETED) {
                int pos = (data == null) ? -1 : data.getIntExtra("position", -1);
                if (pos == -1) {
                    mAdapter.refresh();
                } else {
                    mAdapter.removedItem(pos);
                }
                mMixPanel.track("Delete Animation");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return super.startSupportActionMode(callback);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Resetting here returns taps to opening animations however the mode ends.
        mActionMode = null;
    }

    private void updateSelectActionModeTitle(ActionMode actionMode) {
        int selCount = mAdapter.getSelectionSize();
        // Finishing the mode when the selection is empty ends selection mode through the same
        // callbacks as a manual close.
        if (selCount == 0) {
            actionMode.finish();
        } else {
            String title = getResources().getQuantityString(R.plurals.count_selection,
                    selCount, selCount);
            actionMode.setTitle(title);
        }
    }
}
