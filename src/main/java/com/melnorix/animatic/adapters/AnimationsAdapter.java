/*
 * Shows each saved animation directory as a card whose AnimationView plays the loaded animation,
 * and tracks a multi-selection for sharing or deleting. The directory array is reread from
 * AnimationFactory.listAnimations after every change (refresh, insert, removal, deletion), and
 * each reread is reported through onItemsLoaded. Each holder caches its adapter position at bind
 * time, so the list-changing methods rebind the items whose positions shift. Selection lives in a
 * SparseBooleanArray keyed by position, so it must be cleared or rebuilt whenever positions move.
 * onResume and onPause only reach holders while the adapter is attached to a RecyclerView.
 */
package com.melnorix.animatic.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnorix.animatic.R;
import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.AnimationFactory;
import com.melnorix.animatic.utils.BitmapLoader;
import com.melnorix.animatic.views.AnimationView;

import java.io.File;
import java.util.ArrayList;

public class AnimationsAdapter extends RecyclerView.Adapter<AnimationsAdapter.ViewHolder> {
    private final Context mContext;
    private final float mCardElevationSelected;
    private final AnimationAdapterListener mAdapterListener;
    private File[] mAnimationsDirs;
    /**
     * Keyed by adapter position; toggling an item off leaves a false entry rather than removing
     * it, so readers test the value, not just the key.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();
    private RecyclerView mRecyclerView;
    /**
     * One loader is shared by every holder's AnimationView, with its disk cache set up in the
     * constructor.
     */
    private BitmapLoader mBitmapLoader = new BitmapLoader();

    public interface AnimationAdapterListener {
        void onItemsLoaded(File[] animationsDirs);
        /**
         * Returning true makes the clicked holder redraw its selection state.
         */
        boolean onItemClicked(final View view, final int position, final File animationDir);
        boolean onSelectItem(final int position, final File animationDir);
    }

    public AnimationsAdapter(final Context context, final AnimationAdapterListener listener) {
        mContext = context;
        mAdapterListener = listener;
        mCardElevationSelected = context.getResources().getDimensionPixelSize(R.dimen.thumb_elevation_selected);
        mBitmapLoader.enableCache(mContext.getCacheDir());
        // The listener is called here once, during construction, before any binding.
        mAnimationsDirs = AnimationFactory.listAnimations(mContext);
        if (mAdapterListener != null) {
            mAdapterListener.onItemsLoaded(mAnimationsDirs);
        }
    }

    public void refresh() {
        // Taken before the reread, so it compares the old size with the new one.
        final int count = getItemCount();
        mAnimationsDirs = AnimationFactory.listAnimations(mContext);
        // Rebinds the selected items, in case the whole list is not rebound below
        clearSelection();
        // With 4 directories before and 5 after, the whole list rebinds; with 4 and 4, only the
        // items cleared from the selection are rebound.
        if (mAnimationsDirs.length != count) {
            notifyDataSetChanged();
        }
        if (mAdapterListener != null) {
            mAdapterListener.onItemsLoaded(mAnimationsDirs);
        }
    }

    public void removedItem(int position) {
        // The directory is expected to be gone already. Items from the removed position to the new
        // end get rebound because their cached positions are now one too high: with 4 left after
        // removing 1, items 1 to 3 are rebound.
        mAnimationsDirs = AnimationFactory.listAnimations(mContext);
        notifyItemRemoved(position);
        if (mAnimationsDirs != null) {
            final int last = mAnimationsDirs.length - 1;
            if (position <= last) {
                notifyItemRangeChanged(position, last - position + 1);
            }
        }
        if (mAdapterListener != null) {
            mAdapterListener.onItemsLoaded(mAnimationsDirs);
        }
    }

    public void insertedItem(final int position) {
        mAnimationsDirs = AnimationFactory.listAnimations(mContext);
        notifyItemInserted(position);
        if (mAnimationsDirs != null) {
            final int last = mAnimationsDirs.length - 1;
            // With 6 items after inserting at 2, last is 5 and items 3 to 5 are rebound. The
            // rebind is posted 300 ms later on a Handler bound to the calling thread's looper.
            if (position < last) {
                // Refresh the following items after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemRangeChanged(position + 1, last - position);
                    }
                }, 300);
            }
        }
        if (mAdapterListener != null) {
            mAdapterListener.onItemsLoaded(mAnimationsDirs);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Create a new view.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.animation_thumb, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.setData(position);
    }

    @Override
    public int getItemCount() {
        return mAnimationsDirs != null ? mAnimationsDirs.length : 0;
    }

    public void deleteSelectedDoodles() {
        final int size = mSelectedItems.size();
        // Size counts false entries too. When nearly every item is deleted, per-item notifications
        // are skipped and one full refresh follows the reread.
        final boolean anim = size < getItemCount() - 1;
        int prev = 0;
        // Each removal moves the later items up one, so they are notified at pos - removed
        int removed = 0;
        // Keys come in ascending order, and the array still holds the old positions until the
        // reread below, so pos indexes it correctly. With 6 items and 1 and 3 selected: remove 1
        // and rebind 0; 3 is now at 2, so remove 2 and rebind 1; then rebind 2 to 3.
        for (int i = 0; i < size; i++) {
            final int pos = mSelectedItems.keyAt(i);
            if (mSelectedItems.get(pos, false)) {
                final File animationDir = mAnimationsDirs[pos];
                AnimationFactory.delete(animationDir);
                if (anim) {
                    notifyItemRemoved(pos - removed);
                    if (prev < pos - removed) {
                        notifyItemRangeChanged(prev, pos - removed - prev);
                    }
                    prev = pos - removed;
                    removed++;
                }
            }
        }
        if (anim) {
            // getItemCount still reflects the old array here, so the removed count is subtracted.
            final int last = getItemCount() - 1 - removed;
            if (prev <= last) {
                notifyItemRangeChanged(prev, last - prev + 1);
            }
        }
        mSelectedItems.clear();
        mAnimationsDirs = AnimationFactory.listAnimations(mContext);
        if (!anim) {
            notifyDataSetChanged();
        }
        if (mAdapterListener != null) {
            mAdapterListener.onItemsLoaded(mAnimationsDirs);
        }
    }

    /**
     * Does not notify; the caller must redraw the holder, for example through updateSelection.
     */
    public void toggleSelection(final int position) {
        mSelectedItems.put(position, !mSelectedItems.get(position, false));
    }

    public void clearSelection() {
        // Always takes the first key until none are left; only true entries are rebound, since
        // only they show the tick.
        while (mSelectedItems.size() > 0) {
            final int position = mSelectedItems.keyAt(0);
            if (mSelectedItems.get(position, false)) {
                mSelectedItems.delete(position);
                notifyItemChanged(position);
            } else {
                mSelectedItems.delete(position);
            }
        }
    }

    /**
     * Counts true entries only, unlike mSelectedItems.size().
     */
    public int getSelectionSize() {
        int count = 0;
        final int size = mSelectedItems.size();
        for (int i = 0; i < size; i++) {
            final int pos = mSelectedItems.keyAt(i);
            if (mSelectedItems.get(pos, false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * File URIs come out in ascending position order.
     */
    public ArrayList<Uri> getSelectedUris() {
        final ArrayList<Uri> selection = new ArrayList<>();
        final int size = mSelectedItems.size();
        for (int i = 0; i < size; i++) {
            final int pos = mSelectedItems.keyAt(i);
            if (mSelectedItems.get(pos, false)) {
                selection.add(Uri.fromFile(mAnimationsDirs[pos]));
            }
        }
        return selection;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // While detached, onResume and onPause do nothing.
        mRecyclerView = null;
    }

    public void onResume() {
        if (mRecyclerView != null) {
            final int size = getItemCount();
            for (int i = 0; i < size; i++) {
                // Positions without a laid-out holder return null and are skipped.
                final RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    ((ViewHolder) holder).resumeAnimation();
                }
            }
        }
    }

    public void onPause() {
        if (mRecyclerView != null) {
            final int size = getItemCount();
            for (int i = 0; i < size; i++) {
                final RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    ((ViewHolder) holder).pauseAnimation();
                }
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final AnimationView mAnimationView;
        private View mImageViewTick;
        private CardView mCardView;
        private File mAnimationDir;
        private Animation mAnimation;
        /**
         * Set at bind time and used for clicks and selection, so it goes stale if positions shift
         * without a rebind.
         */
        private int mPosition;

        public ViewHolder(final View v) {
            super(v);
            mImageViewTick = v.findViewById(R.id.imageView_tick);
            mAnimationView = (AnimationView) v.findViewById(R.id.animationView);
            mAnimationView.setOnClickListener(this);
            mAnimationView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            if (mAdapterListener != null && mAdapterListener.onItemClicked(v, mPosition, mAnimationDir)) {
                updateSelection();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mAdapterListener != null) {
                // A long click always marks the item selected rather than toggling it, and
                // returning true consumes the event.
                mSelectedItems.put(mPosition, true);
                updateSelection();
                mAdapterListener.onSelectItem(mPosition, mAnimationDir);
            }
            return true;
        }

        /**
         * Sets the data at a specific position
         *
         * @param position The position of the item within the adapter's data set
         */
        public void setData(int position) {
            mPosition = position;
            mAnimationDir = mAnimationsDirs[position];
            // Any exception from loading or setting up the animation ends in stop() instead; the
            // selection state is still applied.
            try {
                mAnimation = AnimationFactory.load(mContext, mAnimationDir);
                mAnimationView.setBitmapLoader(mBitmapLoader);
                mAnimationView.setAnimation(mAnimation);
                mAnimationView.setScaleType(BitmapLoader.ScaleType.FILL);
                mAnimationView.pause();
            } catch (Exception e) {
                mAnimationView.stop();
            }
            updateSelection();
        }

        public void updateSelection() {
            // A selected card is drawn at half alpha with the tick shown.
            if (mSelectedItems.get(mPosition, false)) {
                mAnimationView.setAlpha(0.5f);
                mImageViewTick.setVisibility(View.VISIBLE);
            } else {
                mAnimationView.setAlpha(1f);
                mImageViewTick.setVisibility(View.GONE);
            }
        }

        public void pauseAnimation() {
            this.mAnimationView.pause();
        }

        public void resumeAnimation() {
            this.mAnimationView.resume();
        }
    }
}
