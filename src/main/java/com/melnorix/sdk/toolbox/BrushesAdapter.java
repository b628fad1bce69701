/*
 * Feeds a RecyclerView with one BrushView item per brush, plus a trailing spacer whose width comes
 * from setSpacing. It tracks the selected Brush and the holder showing it: a click animates the
 * old item back to the normal offset and the new one to the selected offset, and binding restores
 * these offsets on recycled holders. setBrushes sorts the list by brush type, picks the selection,
 * reports it to the listener and rebinds everything. setSelectedBrushColor recolours the selection
 * in place.
 */
package com.melnorix.sdk.toolbox;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.melnorix.sdk.R;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.canvas.DLColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrushesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These ids are read only in onAttachedToRecyclerView, so the setters must be called before
     * attaching.
     */
    int resDimenBrushPadding         = R.dimen.brush_padding;
    int resDimenBrushPaddingSelected = R.dimen.brush_padding_selected;

    private float mBrushPadding;
    private float mBrushPaddingSelected;
    private int mSpaceHolderSize;
    private int mBrushesSpacing;
    private ViewHolder mSelectedViewHolder;
    List<Brush> mBrushes = new ArrayList<>();
    private final OnBrushClickListener mClickListener;
    Brush selected = null;

    public void setResDimenBrushPadding(int res) {
        resDimenBrushPadding = res;
    }

    public void setResDimenBrushPaddingSelected(int res) {
        resDimenBrushPaddingSelected = res;
    }

    public BrushesAdapter(OnBrushClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // These dimensions are used as translationY offsets, not as view padding.
        mBrushPadding = recyclerView.getContext().getResources().getDimension(resDimenBrushPadding);
        mBrushPaddingSelected = recyclerView.getContext().getResources().getDimension(resDimenBrushPaddingSelected);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the last brush maps to type 1, the spacer; getItemCount adds exactly
        // one such item.
        return position < mBrushes.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_brush, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_space_holder, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).setData(position);
        } else {
            // Changes the width on the layout params that inflation against the parent created.
            holder.itemView.getLayoutParams().width = mSpaceHolderSize;
        }
    }

    @Override
    public int getItemCount() {
        return mBrushes.size() + 1;
    }

    /**
     * Recolours the on-screen view, if the selected item is bound, and the Brush itself; returns
     * the selection, or null when there is none.
     */
    public Brush setSelectedBrushColor(DLColor color) {
        if (selected != null) {
            if (mSelectedViewHolder != null) {
                mSelectedViewHolder.getBrushView().setColor(color);
            }
            selected.setColor(color);
        }
        return selected;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final BrushView mBrushView;
        /**
         * Stored at bind time and passed to the listener on click.
         */
        private int mPosition;

        public ViewHolder(View itemView) {
            super(itemView);
            mBrushView = (BrushView) itemView.findViewById(R.id.brushView);
            itemView.setOnClickListener(this);
        }

        public BrushView getBrushView() {
            return mBrushView;
        }

        @Override
        public void onClick(View view) {
            if (mSelectedViewHolder != null) {
                // Only the tracked holder is animated back; a selection that scrolled away gets
                // its offset when setData rebinds it.
                mSelectedViewHolder.itemView.animate().
                        translationY(mBrushPadding).
                        setInterpolator(new OvershootInterpolator());
            }
            mSelectedViewHolder = this;
            mSelectedViewHolder.itemView.animate().
                    translationY(mBrushPaddingSelected).
                    setInterpolator(new OvershootInterpolator());
            // The selection is the Brush object shown, and setData compares it by identity.
            selected = mBrushView.getBrush();
            if (mClickListener != null) {
                mClickListener.onBrushClicked(selected, mPosition);
            }
        }

        public void setData(int position) {
            // Right padding carries the gap between brushes.
            itemView.setPadding(itemView.getPaddingLeft(),
                    itemView.getPaddingTop(),
                    mBrushesSpacing,
                    itemView.getPaddingBottom());
            mPosition = position;
            Brush brush = mBrushes.get(position);
            if (brush == selected) {
                itemView.setTranslationY(mBrushPaddingSelected);
                mSelectedViewHolder = this;
            } else {
                itemView.setTranslationY(mBrushPadding);
                // A recycled holder that no longer shows the selection stops being tracked, so
                // later clicks do not animate a view now showing another brush.
                if (mSelectedViewHolder == this)
                    mSelectedViewHolder = null;
            }
            mBrushView.setBrush(brush);
        }
    }

    public void setBrushes(List<Brush> brushes, DLBrushType defaultBrush) {
        // The caller's list is kept and sorted in place, so its order changes too.
        mBrushes = brushes;
        Collections.sort(mBrushes, new Comparator<Brush>() {
            @Override
            public int compare(Brush b1, Brush b2) {
                return b1.getBrushType().compareTo(b2.getBrushType());
            }
        });
        if (brushes.size() > 0) {
            if (defaultBrush != null) {
                // Keep the previous selection when the default brush is not in the list
                for (Brush brush : brushes) {
                    if (brush.getBrushType().equals(defaultBrush)) {
                        selected = brush;
                        break;
                    }
                }
            } else {
                // With no default type, the first brush after sorting is selected.
                selected = brushes.get(0);
            }
        } else {
            selected = null;
        }
        if (mClickListener != null) {
            // The listener gets position 0 here whatever the selection's index, and selected may
            // be null.
            mClickListener.onBrushClicked(selected, 0);
        }
        notifyDataSetChanged();
    }

    public void setSpacing(int brushesSpacing, int spaceToFill) {
        mSpaceHolderSize = spaceToFill;
        // A new spacing rebinds every item to update its padding; otherwise only the spacer at
        // index mBrushes.size() is rebound for its new width.
        if (mBrushesSpacing != brushesSpacing) {
            mBrushesSpacing = brushesSpacing;
            notifyDataSetChanged();
        } else {
            notifyItemChanged(mBrushes.size());
        }
    }

    public BrushView getSelectedBrushView() {
        // Null when no bound holder shows the selection.
        return mSelectedViewHolder != null ? mSelectedViewHolder.getBrushView() : null;
    }
}
