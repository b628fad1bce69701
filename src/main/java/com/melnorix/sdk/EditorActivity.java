/*
 * Hosts a drawing canvas (MelnorixView) over an optional background image, with a horizontal list
 * of brushes, undo and redo buttons, and saving to the gallery. onCreate takes the background from
 * the intent: a data URI first, then a Bitmap extra, then a key into a static map that postBitmap
 * and launch fill. When the canvas reports it is initialised, onCanvasInit builds the brush
 * adapter and picks a brush. onDrawingHistoryChanged sets the undo and redo buttons, and
 * onBackPressed reads the undo button's state to decide whether to warn about an unsaved drawing.
 * saveAndExit and save render the canvas asynchronously behind a loading cover while mIsSaving is
 * set, and report the saved URI to subclasses through onDrawingSaved.
 */
package com.melnorix.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnorix.sdk.adapters.BrushesAdapter;
import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.listeners.RenderToImageListener;
import com.melnorix.sdk.utils.Utils;
import com.melnorix.sdk.views.CoverView;
import com.melnorix.sdk.views.MelnorixView;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.List;
import java.util.WeakHashMap;

public class EditorActivity extends AppCompatActivity implements MelnorixCanvasEventsListener, BrushesAdapter.OnBrushClickListener {
    /**
     * A square canvas will be used for the drawing
     */
    public static final String EXTRA_SQUARE_CANVAS = "extra_square_canvas";
    public static final String EXTRAS_DATA = "data";
    private static final String EXTRAS_DATA_SPARSE_KEY = "data_sparse_key";
    private static final String EXTRA_IMAGE_TRANSITION = "transition_image";
    /**
     * A bond paper canvas will be used for the drawing.
     */
    public static final String EXTRA_EMPTY_BOND_PAPER = "EMPTY_BOND_PAPER";
    /**
     * Passes bitmaps from a caller to the next editor instance without putting them in the intent
     * itself; the intent carries only the integer key, and onCreate removes the entry once used.
     */
    private static WeakHashMap<Integer, Bitmap> sBitmapPipe = new WeakHashMap<>();
    /**
     * True from the start of a save until its render callback finishes; onBackPressed ignores back
     * presses while it is set.
     */
    private boolean mIsSaving;
    private MelnorixView mMelnorixView;
    private View mButtonUndo, mButtonRedo;
    private DLBrush mSelectedBrush;
    private BrushesAdapter mBrushesAdapter;
    /**
     * Size of the brush list when the adapter was last built; onCanvasInit rebuilds the adapter
     * when the list size differs from this.
     */
    private int mBrushesCount = 0;
    /**
     * Set only from the EXTRAS_DATA extra, and recycled in onDestroy.
     */
    private Bitmap mImage;
    private LinearLayoutManager mLayoutManagerBrushes;
    private RecyclerView mRecyclerViewBrushes;
    private Toolbar mToolbar;

    /**
     * Finds the smallest free key, starting at 1 because the loop increments before testing, so a
     * key is never 0 or negative and passes the lKey >= 0 check in onCreate. Example: with keys 1
     * and 2 taken, 1 and 2 are skipped and 3 is stored, written to the intent and returned.
     */
    public static int postBitmap(Intent pIntent, Bitmap pBitmap) {
        int i = 0;

        do {
            i++;
        } while (sBitmapPipe.containsKey(i));

        sBitmapPipe.put(i, pBitmap);
        pIntent.putExtra(EXTRAS_DATA_SPARSE_KEY, i);
        return i;
    }

    /**
     * Launch the image editor
     */
    public static void launch(@NonNull Activity activity, @NonNull View imageView, @NonNull Bitmap image) {
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, EXTRA_IMAGE_TRANSITION);

        Intent intent = new Intent(activity, EditorActivity.class);
        // postBitmap runs first and writes the sparse key extra; the same key is also stored under
        // the transition extra, but onCreate only tests that extra's presence to give the canvas
        // its transition name.
        intent.putExtra(EXTRA_IMAGE_TRANSITION, postBitmap(intent, image));

        ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Request a non title bar style ---------------------------------------------------------------------------------------------- STEP 0
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Default result, so back, discard and a failed save all return RESULT_CANCELED; only
        // saveAndExit replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        mMelnorixView = (MelnorixView) findViewById(R.id.doodleLyView);
        mRecyclerViewBrushes = (RecyclerView) findViewById(R.id.recycleView_brushes);
        mButtonUndo = findViewById(R.id.imageButton_undo);
        mButtonRedo = findViewById(R.id.imageButton_redo);

        setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.the_toolbar));

        // Setup the actionbar
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Brushes Recycle list view
        mRecyclerViewBrushes.setHasFixedSize(true);
        mLayoutManagerBrushes = new LinearLayoutManager(this);
        mLayoutManagerBrushes.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewBrushes.setLayoutManager(mLayoutManagerBrushes);
        // The adapter is created in onCanvasInit; this binds it only if one already exists.
        if (mBrushesAdapter != null) {
            mRecyclerViewBrushes.setAdapter(mBrushesAdapter);
        }

        mMelnorixView.setCanvasEventsListener(this);

        // Hide logo if wanted
        try {
            // Reads the boolean "no_logo" meta-data declared for this activity. Any exception,
            // including an activity with no meta-data at all, is swallowed and leaves the logo
            // visible.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (ai.metaData.getBoolean("no_logo", false)) {
                findViewById(R.id.layout_logo).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }


        Intent intent = getIntent();

        // Background image
        if (intent.getData() != null) {
            try {
                mMelnorixView.setBackgroundImage(intent.getData());
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logEvent("load_image_url", MintLogLevel.Error, "url", intent.getDataString());
                Toast.makeText(EditorActivity.this, "Unable to open the image", Toast.LENGTH_LONG).show();
            }
        } else if (intent.hasExtra(EXTRAS_DATA)) {
            mImage = (Bitmap) intent.getExtras().get(EXTRAS_DATA);
            mMelnorixView.setBackgroundImage(mImage);
        } else if (intent.hasExtra(EXTRAS_DATA_SPARSE_KEY)) {
            // Falls back to -1 when the extra is missing or not an int, and a negative key is
            // ignored.
            int lKey = intent.getExtras().getInt(EXTRAS_DATA_SPARSE_KEY, -1);
            if (lKey >= 0) {
                // The caller's own bitmap: not kept in mImage, which is recycled on destroy
                Bitmap lImage;
                if ((lImage = sBitmapPipe.get(lKey)) != null) {
                    mMelnorixView.setBackgroundImage(lImage);
                    // Removing the entry after use frees the key, so the next postBitmap can reuse
                    // it.
                    sBitmapPipe.remove(lKey);
                }
            }
        }

        if (intent != null) {
            if (intent.hasExtra(EXTRA_IMAGE_TRANSITION)) {
                ViewCompat.setTransitionName(mMelnorixView, EXTRA_IMAGE_TRANSITION);
            }

            // When both flags are set, the square canvas wins.
            if (intent.getBooleanExtra(EXTRA_SQUARE_CANVAS, false)) {
                mMelnorixView.setCanvasSize(MelnorixView.CanvasSize.SQUARE);
            } else if (intent.getBooleanExtra(EXTRA_EMPTY_BOND_PAPER, false)) {
                mMelnorixView.setCanvasSize(MelnorixView.CanvasSize.BOND_PAPER);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveAndExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mIsSaving) {
            // An enabled undo button is taken to mean the canvas holds unsaved strokes, so only
            // then does back ask before discarding.
            if (mButtonUndo.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(getString(R.string.alert_you_have_unsaved_drawing));
                builder.setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing here keeps the RESULT_CANCELED set in onCreate.
                            finish();
                        }
                    });
                builder.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    protected void saveAndExit() {
        mIsSaving = true;

        ((CoverView) findViewById(R.id.view_loadingCover)).show();
        findViewById(R.id.progressBar_loading).setVisibility(View.VISIBLE);

        // Renders the whole canvas, saves it to the gallery, then sets the saved URI and type
        // "image/jpeg" on the launching intent, which replaces any incoming data URI. It returns
        // that intent with RESULT_OK and finishes. On failure it shows a toast, hides the cover
        // and stays open.
        mMelnorixView.renderFullCanvas(new RenderToImageListener() {
            @Override
            public void onImageRendered(Bitmap pBitmap) {
                try {
                    Uri uri = Utils.saveImageToGallery(EditorActivity.this, pBitmap);

                    Intent i;
                    if (getIntent() != null) {
                        i = getIntent();
                    } else {
                        i = new Intent();
                    }

                    i.setDataAndType(uri, "image/jpeg");

                    // The subclass hook runs before the result is set and the activity finishes.
                    onDrawingSaved(uri, "image/jpeg", true);

                    setResult(RESULT_OK, i);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(EditorActivity.this, R.string.toast_unable_to_save_image, Toast.LENGTH_LONG).show();
                    // The editor stays open, so it is usable again
                    findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
                    ((CoverView) findViewById(R.id.view_loadingCover)).hide();
                }

                // Reached after both success and failure, so a failed save can be retried.
                mIsSaving = false;
            }
        });
    }

    /**
     * Empty hook for subclasses. pExiting is true when called from saveAndExit and false when
     * called from save.
     */
    protected void onDrawingSaved(@NonNull Uri pImageUri, @NonNull String pMimeType, boolean pExiting) {
    }

    protected void save() {
        mIsSaving = true;

        ((CoverView) findViewById(R.id.view_loadingCover)).show();
        findViewById(R.id.progressBar_loading).setVisibility(View.VISIBLE);

        // Like saveAndExit but keeps the editor open and sets no result. The render is posted to
        // the view's queue, so it runs on a later pass of the UI thread after this method returns.
        mMelnorixView.post(new Runnable() {
            @Override
            public void run() {
                // ---------------------------------------------------------------------------------------------------------- STEP 2
                // Render the full canvas.
                mMelnorixView.renderFullCanvas(new RenderToImageListener() {
                    @Override
                    public void onImageRendered(Bitmap pDoodleBitmap) {
                        try {
                            // ---------------------------------------------------------------------------------------------- STEP 3
                            // Save the drawing into the Gallery
                            Uri lImageUri = Utils.saveImageToGallery(EditorActivity.this, pDoodleBitmap);
                            // notify subclasses
                            onDrawingSaved(lImageUri, "image/jpeg", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(EditorActivity.this, R.string.toast_unable_to_save_image, Toast.LENGTH_LONG).show();
                        } finally {
                            // Runs in a finally block, so the cover and progress bar are hidden
                            // whether or not the gallery save threw.
                            findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
                            ((CoverView) findViewById(R.id.view_loadingCover)).hide();
                        }
                        mIsSaving = false;
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The canvas view gets the activity's resume and pause calls forwarded to it.
        mMelnorixView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMelnorixView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a bitmap taken from the extras is held here; the static map's bitmap is the
        // caller's and a URI background is never recycled by this activity.
        if (mImage != null && !mImage.isRecycled()) {
            mImage.recycle();
        }
    }

    @Override
    public void onCanvasInitBegan(MelnorixView pView) {

    }

    @Override
    public void onCanvasInit(MelnorixView pView) {
        // Does nothing unless the canvas view exists and is attached to a parent.
        if (mMelnorixView != null && mMelnorixView.getParent() != null) {
            // Get the user brushes
            List<DLBrush> lBrushes = mMelnorixView.getBrushes();

            if (lBrushes != null) {
                // The adapter is rebuilt the first time and whenever the number of brushes
                // changes; otherwise the existing adapter is kept.
                if (mBrushesAdapter == null || lBrushes.size() != mBrushesCount) {
                    // Set the new brushes count based on the current
                    mBrushesCount = lBrushes.size();

                    // --------------------------------------------------------- STEP 2
                    // Select the first brush in the list that isn't an eraser
                    for (int j = lBrushes.size() - 1; j >= 0; j--) {
                        DLBrush lBrush = lBrushes.get(j);
                        if (lBrush.getBrushType() == DLBrushType.Eraser || lBrush.getBrushType() == DLBrushType.MagicEraser) {
                            // skip
                        } else {
                            mSelectedBrush = lBrush;
                        }
                    }

                    // --------------------------------------------------------- STEP 2
                    // Create the brushes adapter and bind it to the recycleView
                    int selItemMargin = getResources().getDimensionPixelOffset(R.dimen.selected_brush_offset);
                    mBrushesAdapter = new BrushesAdapter(this, lBrushes, selItemMargin);
                    mRecyclerViewBrushes.setAdapter(mBrushesAdapter);
                } else {
                    // Select the default brush
                    if (mSelectedBrush == null) {
                        // Falls back to the third brush in the list, so the list needs at least
                        // three entries here.
                        mSelectedBrush = lBrushes.get(2);
                    }
                }

                // Select default brush
                if (mSelectedBrush != null) {
                    // Applies the chosen brush to the canvas and highlights it in the list.
                    setBrush(mSelectedBrush);
                }
            }
        }
    }

    @Override
    public void onCanvasDestroy(MelnorixView pView) {

    }

    @Override
    public void onDrawingHistoryChanged(boolean pCanUndo, boolean pCanRedo) {
        // Besides the buttons themselves, the undo state decides whether onBackPressed shows the
        // unsaved-drawing dialog.
        mButtonUndo.setEnabled(pCanUndo);
        mButtonRedo.setEnabled(pCanRedo);
    }

    @Override
    public void onBrushClicked(DLBrush pBrush) {
        setBrush(pBrush);
    }

    private void setBrush(DLBrush pBrush) {
        // Nothing changes unless the canvas accepts the brush and returns true.
        if (mMelnorixView.setBrush(pBrush, 0)) {
            // Unselect the previous item
            if (mSelectedBrush != null && mSelectedBrush != pBrush) {
                selectBrushView(mSelectedBrush, false);
            }

            // Reassign
            mSelectedBrush = pBrush;

            // Before onCanvasInit has built the adapter, only mSelectedBrush is updated and no row
            // is highlighted.
            if (mBrushesAdapter != null) {
                // Select the new item
                mBrushesAdapter.setSelected(pBrush);
                selectBrushView(mSelectedBrush, true);
            }
        }
    }

    private void selectBrushView(DLBrush pBrush, boolean pSelect) {
        // Rows are found by their brush tag. A brush with no row view currently attached gets
        // nothing changed here.
        View lView = mRecyclerViewBrushes.findViewWithTag(pBrush);
        if (lView != null && lView.getParent() != null) {
            BrushesAdapter.ViewHolder lVh = (BrushesAdapter.ViewHolder) mRecyclerViewBrushes.getChildViewHolder(lView);
            if (pSelect) {
                lVh.select();
            } else {
                lVh.unSelect();
            }
        }
    }
    // -------------------------------------------------------------------------------------------------------------- OnClick handlers
    public void onUndoClick(View pView) {
        // Undo and redo are delegated to the canvas. The buttons' enabled state changes only
        // through onDrawingHistoryChanged, not here.
        mMelnorixView.undo();
    }

    public void onRedoClick(View pView) {
        mMelnorixView.redo();
    }
}
