package com.melnorix.animatic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melnorix.animatic.adapters.AnimationFramesAdapter;
import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.director.Frame;
import com.melnorix.animatic.director.RenderHelper;
import com.melnorix.animatic.exception.InvalidFileException;
import com.melnorix.animatic.utils.Preferences;
import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.toolbox.Brush;
import com.melnorix.sdk.toolbox.BrushesToolboxView;
import com.melnorix.sdk.toolbox.ToolboxListener;
import com.melnorix.sdk.views.MelnorixView;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Edits one animation frame by frame: the selected frame is drawn on the canvas, the others show
 * as thumbnails in the strip below it. A frame left is stored (its drawing data, image and
 * thumbnail) before the next one is loaded.
 */
public class AnimationEditorActivity extends CompatActivity implements MelnorixCanvasEventsListener,
        ToolboxListener, AnimationFramesAdapter.OnFrameClickListener, RenderHelper.OnRenderCompleteListener {

    private static final String EXTRA_IMAGE_TRANSITION = "transition_image";

    private Animation mAnimation;
    private MelnorixView mMelnorixView;
    private BrushesToolboxView mToolbox;
    private AnimationFramesAdapter mFramesAdapter;
    private RenderHelper mRenderHelper;
    private Frame mSelectedFrame;
    /**
     * The frame whose drawing is on the canvas; null while a frame left is being stored.
     */
    private Frame mLoadedFrame;
    /**
     * The frame whose drawing the next load puts on the canvas, when not the selected one.
     */
    private Frame mResumeFrame;
    /**
     * Runs once the loaded frame is stored.
     */
    private Runnable mAfterStore;
    private boolean mIsClosing;
    private boolean mIsCanvasReady;

    /**
     * Opens an animation folder for editing, with a transition from the view.
     */
    public static void launch(Activity activity, View view, int requestCode, Uri animationDir, Bundle extras) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, EXTRA_IMAGE_TRANSITION);
        Intent intent = new Intent(activity, AnimationEditorActivity.class);
        intent.setData(animationDir);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_IMAGE_TRANSITION, true);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.init(this);

        // The intent's folder, the unsaved animation, or a new one
        Intent intent = getIntent();
        try {
            if (intent.getData() != null) {
                mAnimation = AnimationFactory.load(this, new File(intent.getData().getPath()));
            } else if (intent.getBooleanExtra("default", false)) {
                mAnimation = AnimationFactory.loadDefault(this);
            } else {
                mAnimation = AnimationFactory.create(this);
            }
        } catch (InvalidFileException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_unable_to_open_animation, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_animation_editor);
        setToolbarBar((Toolbar) findViewById(R.id.toolbar));

        mMelnorixView = (MelnorixView) findViewById(R.id.melnorixView);
        if (intent.hasExtra(EXTRA_IMAGE_TRANSITION)) {
            ViewCompat.setTransitionName(mMelnorixView, EXTRA_IMAGE_TRANSITION);
        }
        mMelnorixView.setCanvasEventsListener(this);
        mToolbox = (BrushesToolboxView) findViewById(R.id.toolbox);
        mToolbox.setListener(this);

        RecyclerView frames = (RecyclerView) findViewById(R.id.recyclerView_frames);
        frames.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mFramesAdapter = new AnimationFramesAdapter(this, mAnimation, this);
        frames.setAdapter(mFramesAdapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The "+" button stays last
                return viewHolder.getAdapterPosition() < mAnimation.getFrames().size()
                        ? super.getMovementFlags(recyclerView, viewHolder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();
                if (mAnimation.moveFrame(fromPosition, toPosition)) {
                    mFramesAdapter.notifyMovedItem(fromPosition, toPosition);
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                mFramesAdapter.changeActionState((AnimationFramesAdapter.ViewHolder) viewHolder, actionState);
            }
        }).attachToRecyclerView(frames);

        mSelectedFrame = mAnimation.getFrames().get(0);
        mRenderHelper = new RenderHelper(mAnimation, -1, getResources().getDimensionPixelSize(R.dimen.frame_thumb_height));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return inflateMenu(R.menu.animation_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setMessage(getResources().getQuantityString(R.plurals.dialog_delete_drawing, 1, 1))
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsClosing = true;
                            mAnimation.delete();
                            finishWithResult(MainActivity.RESULT_DELETED);
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the frame on the canvas, then saves the animation and returns RESULT_OK.
     */
    private void save() {
        mIsClosing = true;
        mAfterStore = new Runnable() {
            @Override
            public void run() {
                mRenderHelper.join();
                try {
                    mAnimation.save();
                    finishWithResult(RESULT_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AnimationEditorActivity.this, R.string.toast_unable_to_save_animation, Toast.LENGTH_LONG).show();
                    mIsClosing = false;
                }
            }
        };
        // While a frame is being stored, the save follows the next load
        if (mLoadedFrame != null) storeFrame(mLoadedFrame);
    }

    /**
     * The caller's extras (the list position) go back with the result.
     */
    private void finishWithResult(int resultCode) {
        Intent data = new Intent();
        if (getIntent().getExtras() != null) data.putExtras(getIntent().getExtras());
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMelnorixView != null) mMelnorixView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMelnorixView == null) return;
        // Leaving without saving keeps the work, a new animation in its "new" folder
        if (!mIsClosing && mLoadedFrame != null) {
            storeFrame(mLoadedFrame);
            try {
                mAnimation.saveChanges();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMelnorixView.onPause();
    }

    // -------------------------------------------------------------------------------------------------------------- Frames
    /**
     * Writes the frame's drawing data and renders its image and thumbnail.
     */
    private void storeFrame(Frame frame) {
        mMelnorixView.save(frame.getFileData());
        mRenderHelper.render(frame, this);
    }

    /**
     * Puts the selected frame's drawing on the canvas and renders it.
     */
    private void loadFrame() {
        mLoadedFrame = mSelectedFrame;
        Frame resume = mResumeFrame != null ? mResumeFrame : mSelectedFrame;
        mResumeFrame = null;
        mRenderHelper.loadAndRender(mSelectedFrame, resume, this);
    }

    @Override
    public boolean onFrameSelect(int newIndex, Frame frame, boolean fromAction) {
        if (frame != mSelectedFrame) {
            mSelectedFrame = frame;
            if (mLoadedFrame != null && mLoadedFrame.getIndex() >= 0) {
                // The selected frame loads once this one is stored
                storeFrame(mLoadedFrame);
                mLoadedFrame = null;
            } else if (mLoadedFrame != null) {
                // The frame on the canvas was removed
                loadFrame();
            }
        } else if (fromAction) {
            // The frames behind it may have moved
            generateOnionSkin();
        }
        return false;
    }

    @Override
    public boolean onFrameClick(View view, boolean isSelected, final Frame frame) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setItems(R.array.frame_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = frame.getIndex();
                        if (which == 0) {
                            mAnimation.duplicateFrame(position, position + 1);
                            // The copy goes on with the drawing on the canvas
                            mResumeFrame = frame;
                            mFramesAdapter.notifyNewItem(position + 1);
                        } else if (mAnimation.getFrames().size() > 1) {
                            mAnimation.removeFrame(position);
                            mFramesAdapter.notifyRemovedItem(position);
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onNewClick() {
        int position = mSelectedFrame.getIndex() + 1;
        mAnimation.addNewFrame(position);
        mFramesAdapter.notifyNewItem(position);
    }

    @Override
    public void onFrameRenderComplete(Frame frame, MelnorixView melnorixView) {
        // The onion skin loads the new image, not Picasso's copy of the old one
        Picasso.with(this).invalidate(frame.getFileFrame());
    }

    /**
     * Called on the GL thread after each render: a stored frame lets the selected one load, a
     * loaded frame gets its onion skin.
     */
    @Override
    public void onThumbnailRenderComplete(final Frame frame, MelnorixView melnorixView, boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.with(AnimationEditorActivity.this).invalidate(frame.getFileThumb());
                if (frame.getIndex() >= 0) {
                    mFramesAdapter.updateThumbnail(frame.getIndex());
                }
                if (mLoadedFrame == null) {
                    loadFrame();
                } else if (frame == mLoadedFrame && mAfterStore != null) {
                    Runnable afterStore = mAfterStore;
                    mAfterStore = null;
                    afterStore.run();
                } else if (frame == mLoadedFrame && !mIsClosing) {
                    generateOnionSkin();
                }
            }
        });
    }

    /**
     * The frames behind the selected one show through the canvas.
     */
    private void generateOnionSkin() {
        if (Preferences.isOnionSkinningEnabled()) {
            mRenderHelper.generateOnionSkin(mSelectedFrame, new RenderHelper.OnionSkinGenerateListener() {
                @Override
                public void onOnionSkinGenerated(Frame frame, Bitmap onionSkin) {
                    mMelnorixView.setBackgroundImage(onionSkin);
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------------------------- Canvas
    @Override
    public void onCanvasInit(MelnorixView view) {
        mToolbox.setDlBrushes(mMelnorixView.getBrushes(), DLBrushType.Ballpoint);
        // A new surface needs the paper texture again
        mRenderHelper.with();
        mRenderHelper.with(mMelnorixView);
        // Loads the first time and after a new surface, unless a frame left is being stored
        if (!mIsCanvasReady || mLoadedFrame != null) {
            loadFrame();
        }
        mIsCanvasReady = true;
    }

    @Override
    public void onCanvasDestroy(MelnorixView view) {
    }

    @Override
    public void onCanvasInitBegan(MelnorixView view) {
    }

    @Override
    public void onDrawingHistoryChanged(boolean canUndo, boolean canRedo) {
        mToolbox.setUndoRedoEnabled(canUndo, canRedo);
    }

    // -------------------------------------------------------------------------------------------------------------- Toolbox
    @Override
    public boolean onBrushChanged(Brush newBrush) {
        return newBrush != null && mMelnorixView.setBrush(
                new DLBrush(newBrush.getBrushType(), newBrush.getColor().getIntColor()), 0);
    }

    @Override
    public void onUndoClicked() {
        mMelnorixView.undo();
    }

    @Override
    public void onRedoClicked() {
        mMelnorixView.redo();
    }
}
