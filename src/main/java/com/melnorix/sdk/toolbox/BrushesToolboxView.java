/*
 * Shows a toolbox strip: a paged, snapping horizontal list of brushes with page dots, undo and
 * redo buttons, and a color grid for the chosen brush. init inflates the whole view tree and wires
 * every listener. It runs in each constructor and again from onLayout when the orientation has
 * changed, after which the brushes kept by setDlBrushes are handed to the new adapter. Once the
 * list has a width, fillRecyclerViewSpace divides it into whole pages. Brush taps arrive in
 * onBrushClicked and color taps in onColorClicked, and both report the brush to
 * ToolboxListener.onBrushChanged. The chooser button opens the grid by sliding a preview copy of
 * the brush into place, and tapping the preview reverses this.
 */
package com.melnorix.sdk.toolbox;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.melnorix.sdk.R;
import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.canvas.DLColor;
import com.melnorix.sdk.toolbox.recylerview.SnappyLinearLayoutManager;
import com.melnorix.sdk.utils.HideWhenFinishListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrushesToolboxView extends LinearLayout implements OnBrushClickListener, OnColorClickListener {
    private View mView;
    private View mButtonUndo;
    private View mButtonRedo;
    private ColorButton mColorChooser;
    private RecyclerView mRecyclerViewBrushes;
    private RecyclerView mRecyclerViewColors;
    private BrushesAdapter mBrushesAdapter;
    private ColorsAdapter mColorsAdapter;
    private ToolboxListener mListener;
    /**
     * Preview copy of the tapped brush, shown while the color grid is open; the inflated layout
     * may lack it, and then it is null.
     */
    private BrushView mSelectedBrushView;
    private View mSelectedBrushViewLayout;
    /**
     * List width the page spacing was last computed for; 0 means not computed, so the next check
     * in onLayout recomputes it.
     */
    private int mSpacingCalcWidth;
    private View mBrushFadeEffect;
    private LinearLayout mLayoutPagesIndicators;
    private SnappyLinearLayoutManager mBrushesLayoutManager;
    private View mLayoutColorChooser;
    /**
     * Set by init and compared with the current configuration in onLayout to detect a rotation.
     */
    private int mOrientation = -99;

    public BrushesToolboxView(Context context) {
        super(context);
        init(context);
    }

    public BrushesToolboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrushesToolboxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BrushesToolboxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Unlike setDlBrushes, keeps no copy in mBrushes, so a rebuild after rotation restores only
     * brushes given through setDlBrushes.
     */
    public void setBrushes(List<Brush> brushes, DLBrushType defaultBrush) {
        mBrushesAdapter.setBrushes(brushes, defaultBrush);
    }

    public void setListener(ToolboxListener listener) {
        mListener = listener;
    }

    /**
     * Sets only the button state, so isUndoEnabled and isRedoEnabled read it back; after init
     * rebuilds the view, the state is whatever the inflated layout gives until this is called
     * again.
     */
    public void setUndoRedoEnabled(boolean undo, boolean redo) {
        mButtonUndo.setEnabled(undo);
        mButtonRedo.setEnabled(redo);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return calcLayoutParams();
    }

    @NonNull
    private LayoutParams calcLayoutParams() {
        return new LayoutParams(
                LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.toolbox_height));
    }

    /**
     * Whatever params a child brings, it gets full width and the toolbox_height dimension, the
     * same as the default.
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(
                LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.toolbox_height));
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(
                LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.toolbox_height));
    }

    @Override
    protected void onLayout(final boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Posted so it runs after this layout pass, when the list has its final width, and so the
        // rebuild does not run inside onLayout.
        post(new Runnable() {
            @Override
            public void run() {
                if (changed) {
                    // A rotation rebuilds the whole tree for the new configuration and reapplies
                    // the stored brushes with the last selected type.
                    if (mOrientation != getResources().getConfiguration().orientation) {
                        BrushesToolboxView.this.init(getContext());
                        if (mBrushes != null) {
                            mBrushesAdapter.setBrushes(mBrushes, mDefaultBrush);
                        }
                    }
                    else {
                        // Same orientation but new bounds: forces the spacing to be recomputed
                        // below.
                        mSpacingCalcWidth = 0;
                    }
                }
                // Skips the work when the cached width still matches, which stops every layout
                // pass from rebuilding the page dots.
                if (mSpacingCalcWidth != mRecyclerViewBrushes.getWidth()) {
                    fillRecyclerViewSpace();
                }
            }
        });
    }

    /**
     * 0 until fillRecyclerViewSpace first runs; the scroll listener divides by it.
     */
    private int mBrushesPerPage;

    private void fillRecyclerViewSpace() {
        int recyclerViewWidth = mRecyclerViewBrushes.getWidth();
        int brushesCount = mBrushesAdapter.getItemCount() - 1;
        // Returns before the list is measured or when the brush count (adapter items minus one) is
        // zero; mSpacingCalcWidth stays as it was, so a later layout tries again.
        if (recyclerViewWidth <= 0 || brushesCount <= 0) return;

        Resources res = getResources();
        // Width of one brush slot, the brush plus its horizontal padding.
        int brushWidth = res.getDimensionPixelSize(R.dimen.brush_width) + res.getDimensionPixelSize(R.dimen.brush_view_horizontal_padding);
        // Example: width 1000, brushWidth 120 gives 8 per page and 40 px left over, which is 5 px
        // extra per brush. With 11 brushes, 3 land on the last page: 3*125 = 375 px used and 625
        // px of remaining space. That makes ceil(11/8) = 2 pages.
        // At least one a page, also on a list narrower than one brush
        mBrushesPerPage = Math.max(1, recyclerViewWidth / brushWidth);
        int brushesWidth = brushWidth * mBrushesPerPage;
        // When the max above forces one brush onto a list narrower than a brush, the brush
        // overflows and the extra per brush is 0.
        int remainSpacePerPage = (brushesWidth <= recyclerViewWidth ? recyclerViewWidth - brushesWidth : 0) / mBrushesPerPage;
        // No remainder when all brushes fit on one page or the count divides evenly, e.g. 16
        // brushes at 8 per page, and then remainSpace is 0 too.
        int remainBrushes = brushesCount > mBrushesPerPage ? brushesCount % mBrushesPerPage : 0;
        int brushesWidthOnLastPage = remainBrushes * (brushWidth + remainSpacePerPage);
        int remainSpace = brushesWidthOnLastPage > 0 ? recyclerViewWidth - brushesWidthOnLastPage : 0;
        // The adapter gets the per-brush extra and the last-page remainder, and the snapping
        // layout manager gets the page size.
        mBrushesAdapter.setSpacing(remainSpacePerPage, remainSpace);
        mBrushesLayoutManager.setBrushesPerPage(mBrushesPerPage);
        mSpacingCalcWidth = recyclerViewWidth;
        // Dots are rebuilt from scratch on each recalculation; a single page leaves the row empty.
        mLayoutPagesIndicators.removeAllViews();
        int pagesCount = (int) Math.ceil(brushesCount / (double) mBrushesPerPage);
        if (pagesCount > 1) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i=0; i<pagesCount; i++) {
                View pageIndicator = inflater.inflate(R.layout.view_page_indicator, mLayoutPagesIndicators, true);
                pageIndicator.setSelected(false);
            }
            // The first page starts selected; the scroll listener moves the selection later.
            mLayoutPagesIndicators.getChildAt(0).setSelected(true);
        }
    }

    private void init(Context context) {
        Resources res = getResources();
        mOrientation = res.getConfiguration().orientation;
        // Clears the previous tree, so a rebuild from onLayout does not stack a second toolbox on
        // top of the first.
        removeAllViewsInLayout();
        mSpacingCalcWidth = 0;
        mView = LayoutInflater.from(context).inflate(R.layout.view_toolbox, this, false);
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int maxWidth = res.getDimensionPixelSize(R.dimen.toolbox_max_width);
        int height = res.getDimensionPixelSize(R.dimen.toolbox_height);
        // Caps the width on wide screens: with a 1440 px screen and a 1000 px maximum the toolbox
        // is 1000 px and centered, while a 720 px screen gets full width.
        LayoutParams params = new LayoutParams(
                screenWidth > maxWidth ? maxWidth : LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mView.setLayoutParams(params);
        addView(mView);

        mButtonUndo = mView.findViewById(R.id.imageButton_undo);
        mButtonUndo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setListener is called are ignored.
                if (mListener != null) mListener.onUndoClicked();
            }
        });

        mButtonRedo = mView.findViewById(R.id.imageButton_redo);
        mButtonRedo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onRedoClicked();
            }
        });

        mBrushFadeEffect = mView.findViewById(R.id.view_brushFadeEffect);

        mLayoutColorChooser = mView.findViewById(R.id.layout_colorChooser);

        mColorChooser = (ColorButton) mView.findViewById(R.id.button_color);
        // The chooser button is optional in the layout; every use of it checks for null.
        if (mColorChooser != null) {
            mColorChooser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrushView selectedBrushView = mBrushesAdapter.getSelectedBrushView();
                    if (selectedBrushView == null)
                        return;
                    // The color chooser opens only while the preview is hidden. Tapping the
                    // preview closes it again. A layout without the preview has no chooser.
                    if (mSelectedBrushViewLayout != null && mSelectedBrushViewLayout.getVisibility() != VISIBLE) {
                        showColorChooser(selectedBrushView);
                    }
                }
            });
            mColorChooser.setSelected(true);
        }
        mSelectedBrushView = (BrushView) mView.findViewById(R.id.brushView);
        mSelectedBrushViewLayout = mView.findViewById(R.id.layout_brushView);
        // Assumes the preview's container exists whenever the preview does; it starts hidden so
        // the first chooser tap can open the grid.
        if (mSelectedBrushView != null) {
            mSelectedBrushViewLayout.setVisibility(View.INVISIBLE);
            mSelectedBrushViewLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrushView selectedBrushView = mBrushesAdapter.getSelectedBrushView();
                    if (selectedBrushView == null)
                        return;
                    if (mSelectedBrushViewLayout != null && mSelectedBrushViewLayout.getVisibility() == VISIBLE) {
                        hideColorChooser(selectedBrushView);
                    }
                }
            });
        }
        mRecyclerViewBrushes = (RecyclerView) mView.findViewById(R.id.recycleView_brushes);
        // Page size is unknown here; fillRecyclerViewSpace sets it once the list is measured.
        mBrushesLayoutManager = new SnappyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerViewBrushes.setLayoutManager(mBrushesLayoutManager);
        mBrushesAdapter = new BrushesAdapter(this);
        mRecyclerViewBrushes.setAdapter(mBrushesAdapter);

        mRecyclerViewBrushes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int firstItem = mBrushesLayoutManager.findFirstCompletelyVisibleItemPosition();
                // Page is the first fully visible position divided by brushes per page: with 8 per
                // page, position 8 is page 1; NO_POSITION (-1) divides to page 0.
                int curPage = firstItem / mBrushesPerPage;
                for (int i=0; i<mLayoutPagesIndicators.getChildCount(); i++) {
                    View child = mLayoutPagesIndicators.getChildAt(i);
                    child.setSelected(curPage == i);
                }
            }
        });

        mRecyclerViewColors = (RecyclerView) mView.findViewById(R.id.recycleView_colors);
        // Four columns, the same count ColorsAdapter uses to choose one or two rows of swatch
        // height.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        mRecyclerViewColors.setLayoutManager(layoutManager);
        mColorsAdapter = new ColorsAdapter(this);
        mRecyclerViewColors.setAdapter(mColorsAdapter);
        mLayoutPagesIndicators = (LinearLayout) mView.findViewById(R.id.linearLayout_pagesIndicator);
        // Asks for a layout pass, so onLayout runs and sizes the pages for the new tree.
        requestLayout();
        setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Horizontal offset from the preview to the tapped brush, saved so hideColorChooser can slide
     * the preview back to where it came from.
     */
    private int mTranslationX;
    private void showColorChooser(BrushView selectedBrushView) {
        // Swatches animate in only when the layout has a preview container.
        mColorsAdapter.setItems(selectedBrushView.getBrush().getAllColors(), selectedBrushView.getBrush().getColor(), mSelectedBrushViewLayout != null);
        hideColorChooserButton();
        mRecyclerViewColors.setVisibility(View.VISIBLE);
        Rect src = new Rect();
        selectedBrushView.getGlobalVisibleRect(src);
        Rect dst = new Rect();
        mSelectedBrushView.getGlobalVisibleRect(dst);
        mSelectedBrushView.setBrush(selectedBrushView);
        // E.g. tapped brush left at 600 px and preview at 100 px gives 500: the preview starts
        // over the tapped brush and slides left to its own place.
        mTranslationX = src.left - dst.left;
        mSelectedBrushViewLayout.setTranslationX(mTranslationX);
        mSelectedBrushViewLayout.setVisibility(View.VISIBLE);
        mSelectedBrushViewLayout.bringToFront();
        mSelectedBrushViewLayout.animate()
                .translationX(0)
                .setInterpolator(new AccelerateInterpolator(3))
                .setListener(null);
        // The tapped brush is hidden so only the sliding preview is seen; hideColorChooser shows
        // it again when its animation ends.
        selectedBrushView.setVisibility(INVISIBLE);
        mRecyclerViewColors.setVisibility(View.VISIBLE);
        // setListener(null) clears the end listener that hideColorChooser attaches to this same
        // animator, which would otherwise hide the preview again when this slide finishes.
        mRecyclerViewBrushes.animate()
                .translationY(mRecyclerViewBrushes.getHeight())
                .alpha(0f)
                .setListener(null)
                .setDuration(100);
        mLayoutPagesIndicators.animate()
                .translationY(mRecyclerViewBrushes.getHeight())
                .alpha(0f)
                .setDuration(100);
        if (mBrushFadeEffect != null) {
            mBrushFadeEffect.animate().translationY(mBrushFadeEffect.getHeight());
        }
    }

    private void hideColorChooser(final BrushView selectedBrushView) {
        mSelectedBrushViewLayout.bringToFront();
        // Reverse of showColorChooser: the preview returns over the tapped brush while the list
        // and dots come back up.
        mSelectedBrushViewLayout.animate()
                .translationX(mTranslationX)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator(1 / 2f));
        mLayoutPagesIndicators.animate()
                .translationY(0)
                .alpha(1f)
                .setDuration(150);
        // The brush list starts 150 ms late so it rises after the dots and the preview have begun
        // moving.
        mRecyclerViewBrushes.animate()
                .alpha(1f)
                .translationY(0)
                .setDuration(250)
                .setStartDelay(150)
                .setInterpolator(new OvershootInterpolator(0.9f))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSelectedBrushViewLayout.setVisibility(INVISIBLE);
                        mSelectedBrushViewLayout.setTranslationX(0);
                        selectedBrushView.setVisibility(VISIBLE);
                        mRecyclerViewColors.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
        showColorChooserButton();
        if (mBrushFadeEffect != null) {
            mBrushFadeEffect.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(250);
        }

        // Shrinks and fades the visible swatches, staggered by column: column 0 starts at once,
        // column 3 after 75 ms.
        int count = mRecyclerViewColors.getChildCount();
        for (int i=0; i<count; i++) {
            View child = mRecyclerViewColors.getChildAt(i);
            int delay = i % 4;
            child.animate()
                    .scaleX(0.1f)
                    .scaleY(0.1f)
                    .alpha(0f)
                    .setDuration(200)
                    .setStartDelay(delay * 25);
        }
    }

    @Override
    public void onBrushClicked(final Brush brush, int position) {
        // The chooser button always takes the tapped brush's current color, even when it is being
        // hidden.
        if (mColorChooser != null) mColorChooser.setColor(brush.getColor().getIntColor());
        // The chooser is offered only when the brush has more than one color; the grid is filled
        // on a posted runnable, after the current pass.
        if (brush.getAllColors().size() > 1) {
            showColorChooserButton();
            mRecyclerViewColors.post(new Runnable() {
                @Override
                public void run() {
                    mColorsAdapter.setItems(brush.getAllColors(), brush.getColor(), mSelectedBrushView != null);
                }
            });
        } else {
            hideColorChooserButton();
        }
        if (mListener != null) {
            mListener.onBrushChanged(brush);
        }
        // Kept so that a rebuild after rotation reselects this brush type.
        mDefaultBrush = brush.getBrushType();
    }

    private void showColorChooserButton() {
        mLayoutColorChooser.setVisibility(View.VISIBLE);
        // Starting one height lower makes the button slide up, even if it was already visible;
        // setListener(null) below clears the listener that hideColorChooserButton attaches.
        mLayoutColorChooser.setTranslationY(mLayoutColorChooser.getHeight());
        mLayoutColorChooser.animate()
                .translationY(0f)
                .setDuration(150)
                .setListener(null)
                .setInterpolator(new OvershootInterpolator(0.8f));
    }

    private void hideColorChooserButton() {
        // Slides the button down by its own height; the listener set here is replaced by the next
        // showColorChooserButton.
        mLayoutColorChooser.animate()
                .translationY(mLayoutColorChooser.getHeight())
                .setDuration(150)
                .setListener(new HideWhenFinishListener(mLayoutColorChooser));
    }

    @Override
    public void onColorClicked(DLColor color, int position) {
        // The adapter applies the color to the selected brush and returns that brush, which is
        // then reported to the listener.
        Brush brush = mBrushesAdapter.setSelectedBrushColor(color);
        if (mSelectedBrushView != null) {
            mSelectedBrushView.setColor(color);
        }
        if (mColorChooser != null) mColorChooser.setColor(color.getIntColor());
        if (mListener != null) {
            mListener.onBrushChanged(brush);
        }
    }

    /**
     * Brushes from the last setDlBrushes, reapplied by onLayout after a rotation.
     */
    private List<Brush> mBrushes;
    private DLBrushType mDefaultBrush;
    public void setDlBrushes(List<DLBrush> dlBrushes, DLBrushType defaultBrush) {
        // Groups entries by brush ID: the first entry for an ID creates the Brush and later
        // entries only add their color.
        HashMap<Integer, Brush> brushMap = new HashMap<>();
        for (DLBrush dlBrush : dlBrushes) {
            // Entries whose type has no template (-1) and the eraser are left out of the list.
            if (dlBrush.getBrushType().getResTemplateId() == -1) continue;
            if (dlBrush.getBrushType() == DLBrushType.Eraser) continue;

            if (brushMap.containsKey(dlBrush.getBrushID())) {
                brushMap.get(dlBrush.getBrushID()).addColor(dlBrush.getColor());
            }
            else {
                brushMap.put(dlBrush.getBrushID(), new Brush(dlBrush));
            }
        }

        // Brush order follows HashMap iteration, not the order of the input list.
        List<Brush> brushes = new ArrayList<>(brushMap.values());
        for (Brush brush : brushes) {
            List<DLColor> colors = brush.getAllColors();
            // For more than 4 colors, moves every other color to the end while the size stays
            // constant: [a,b,c,d,e,f] becomes [a,c,e,b,d,f]; this acts on the list getAllColors
            // returns.
            if (colors.size() > 4) {
                for (int i = 1; i <= colors.size() / 2; i++) {
                    colors.add(colors.remove(i));
                }
            }
        }
        mBrushes = brushes;
        mDefaultBrush = defaultBrush;
        mBrushesAdapter.setBrushes(brushes, defaultBrush);
        // Recomputes paging at once, since the brush count changes the number of pages and the
        // last-page remainder.
        fillRecyclerViewSpace();
    }

    public boolean isUndoEnabled() {
        return mButtonUndo.isEnabled();
    }

    public boolean isRedoEnabled() {
        return mButtonRedo.isEnabled();
    }
}
