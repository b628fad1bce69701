/*
 * Feeds a RecyclerView one row per DLBrush, loading each brush's thumbnail drawable with Picasso
 * and setting the selected row apart with a smaller vertical offset than the others. The adapter
 * copies the list into an array and makes the first brush the selection. onCreateViewHolder gives
 * each ViewHolder the click listener and the offset, and onBindViewHolder passes the brush, its
 * position and the current selection to ViewHolder.setBrush. Clicks go straight from the row's
 * ImageView to OnBrushClickListener with the bound brush. select and unSelect animate a row
 * between the two offsets, and an offset of Integer.MIN_VALUE turns every offset change off.
 */
package com.melnorix.sdk.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.melnorix.sdk.R;
import com.melnorix.sdk.canvas.DLBrush;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BrushesAdapter extends RecyclerView.Adapter<BrushesAdapter.ViewHolder> {
    private OnBrushClickListener mBrushClickListener;
    private DLBrush[] mBrushes = new DLBrush[0];
    /**
     * Compared by reference in ViewHolder.setBrush, so it must be the very instance held in
     * mBrushes; an equal but separate brush does not count as selected.
     */
    private DLBrush mSelBrush = null;
    private final int mSelItemMargin;
    private final int mNotSelItemMargin;

    // Provide a suitable constructor (depends on the kind of data set)
    public BrushesAdapter(OnBrushClickListener brushClickListener, List<DLBrush> brushes) {
        mBrushClickListener = brushClickListener;
        mBrushes = brushes.toArray(new DLBrush[0]);
        if (mBrushes.length > 0)
            mSelBrush = mBrushes[0];
        else
            mSelBrush = null;

        // Integer.MIN_VALUE means no offsets: each ViewHolder checks for it and then never touches
        // translationY.
        mSelItemMargin = Integer.MIN_VALUE;
        mNotSelItemMargin = 0;
    }

    public BrushesAdapter(OnBrushClickListener brushClickListener, List<DLBrush> brushes, int selItemMargin) {
        mBrushClickListener = brushClickListener;
        mSelItemMargin = selItemMargin;
        // A tenth of the margin, truncated toward zero: 40 gives 4, 5 gives 0.
        mNotSelItemMargin = (int) (selItemMargin * 0.1);
        mBrushes = brushes.toArray(new DLBrush[0]);
        mSelBrush = mBrushes.length > 0 ? mBrushes[0] : null;
    }

    /**
     * Replaces every row and resets the selection to the first brush, or to null for an empty
     * list.
     */
    public void setData(List<DLBrush> brushes) {
        mBrushes = brushes.toArray(new DLBrush[0]);
        mSelBrush = mBrushes.length > 0 ? mBrushes[0] : null;
        notifyDataSetChanged();
    }

    /**
     * Only stores the brush; rows that are already bound change only when they are bound again or
     * when select or unSelect is called on them.
     */
    public void setSelected(DLBrush selBrush) {
        mSelBrush = selBrush;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mBrushes.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setBrush(mBrushes[position], position, mSelBrush);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.brush_item, parent, false);
        // Each holder derives its own tenth from this same margin.
        return new ViewHolder(v, mBrushClickListener, mSelItemMargin);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, Callback {

        private OnBrushClickListener mClickListener;

        private DLBrush mBrush;

        private ImageView mImageButton;

        private int mPosition = 0;

        private long mLoadingStartTime;

        private final int mSelItemMargin;
        private final int mNotSelItemMargin;

        public ViewHolder(View v, OnBrushClickListener brushClickListener, int selItemMargin) {
            super(v);
            mClickListener = brushClickListener;
            mImageButton = (ImageView)v.findViewById(R.id.imageButton);
            mImageButton.setOnClickListener(this);
            mSelItemMargin = selItemMargin;
            mNotSelItemMargin = (int)(selItemMargin * 0.1);
        }

        /**
         * Binds a brush to this row, which may be recycled. It records the position and the load
         * start time for onSuccess, starts a Picasso load when a thumbnail id was resolved
         * (non-zero), and sets the offset. With a margin of 40, the brush that is selBrush sits at
         * translationY 4 and every other brush sits at 40.
         */
        public void setBrush(DLBrush brush, int position, DLBrush selBrush) {
            mBrush = brush;
            mPosition = position;
            mLoadingStartTime = System.currentTimeMillis();
            if (brush.getThumbnailResId() != 0)
                Picasso.with(mImageButton.getContext())
                       .load(brush.getThumbnailResId())
                       .into(mImageButton, this);
            else {
                // A recycled row drops the image of the brush it showed before
                Picasso.with(mImageButton.getContext()).cancelRequest(mImageButton);
                mImageButton.setImageDrawable(null);
            }
            if (mSelItemMargin != Integer.MIN_VALUE) {
                mImageButton.setTranslationY((brush == selBrush)? mNotSelItemMargin : mSelItemMargin);
            }
            // The tag lets code that holds only the row's View read back its brush.
            itemView.setTag(brush);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing without a listener; mBrush is null until the first bind.
            if (mClickListener != null)
                mClickListener.onBrushClicked(mBrush);
        }

        public void select() {
            // Without offsets (Integer.MIN_VALUE) the row stays where it is, as in setBrush
            if (mSelItemMargin != Integer.MIN_VALUE) {
                // Glides to the small offset in 200 ms; unSelect instead overshoots back to the
                // full margin in 300 ms.
                mImageButton.animate()
                        .translationY(mNotSelItemMargin)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }

        public void unSelect() {
            if (mSelItemMargin != Integer.MIN_VALUE) {
                mImageButton.animate()
                        .translationY(mSelItemMargin)
                        .setDuration(300)
                        .setInterpolator(new OvershootInterpolator());
            }
        }

        @Override
        public void onSuccess() {
            // A load that took more than 50 ms slides the row in from the right, starting from
            // width times position. Row 3 at width 100 starts 300 px to the right and reaches 0
            // over 500 ms after a 100 ms delay. Faster loads show without this animation.
            if (System.currentTimeMillis() - mLoadingStartTime> 50) {
                itemView.setTranslationX(itemView.getWidth() * mPosition);
                itemView.animate()
                    .translationX(0)
                    .setDuration(500)
                    .setStartDelay(100)
                    .setInterpolator(new DecelerateInterpolator());
            }
        }

        /**
         * A failed load leaves the ImageView unchanged.
         */
        @Override
        public void onError() {
        }
    }

    public interface OnBrushClickListener {
        void onBrushClicked(DLBrush brush);
    }
}
