package com.melnorix.animatic.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnorix.animatic.R;
import com.melnorix.animatic.director.Animation;
import com.melnorix.animatic.director.Frame;
import com.melnorix.animatic.utils.AnimFinishListener;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Animation's frames adapter
 */
public class AnimationFramesAdapter extends RecyclerView.Adapter<AnimationFramesAdapter.ViewHolder> {
    /**
     * Context used for Picasso loads; views are inflated from the parent's context instead.
     */
    private final Context mContext;
    /**
     * The animation's own frame list, not a copy. Callers change it before calling the notify
     * methods below.
     */
    private final List<Frame> mFrames;
    private final OnFrameClickListener mClickListener;
    private RecyclerView mRecyclerView;
    /**
     * Adapter position of the highlighted frame. It starts on the first frame.
     */
    private int mSelected = 0;
    /**
     * Holder being dragged. It is set when a drag starts and cleared when the state returns to
     * idle.
     */
    private ViewHolder mActionItem;

    /**
     * On frame click listener
     */
    public interface OnFrameClickListener {
        /**
         * @param newIndex   The selected index
         * @param frame      The selected frame
         * @param fromAction Whether the selection follows a drag action
         * @return Whether the listener refreshed the item itself; if false the adapter refreshes it
         */
        boolean onFrameSelect(final int newIndex, final Frame frame, final boolean fromAction);
        /**
         * @param view       The clicked view
         * @param isSelected Passed as false by the adapter
         * @param frame      The clicked frame
         */
        boolean onFrameClick(final View view, final boolean isSelected, final Frame frame);
        /**
         * Called once the plus button is clicked
         */
        void onNewClick();
    }

    /**
     * Default constructor
     *
     * @param context   The context
     * @param animation The animation whose frames are shown
     * @param listener  The frame click listener
     */
    public AnimationFramesAdapter(final Context context, final Animation animation, final OnFrameClickListener listener) {
        mContext = context;
        mClickListener = listener;
        mFrames = animation.getFrames();
    }

    @Override
    public AnimationFramesAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Create a new view.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_thumb, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A position equal to the frame count is bound as the new-frame button. Lower positions
        // are real frames.
        if (position == mFrames.size()) {
            holder.setNewButton();
        } else {
            holder.setData(position);
        }
    }

    @Override
    public int getItemCount() {
        // The frames and the new-frame button after them
        return mFrames.size() + 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Adds an item
     *
     * @param position The position of the item
     */
    public void notifyNewItem(final int position) {
        // Inserting at or before the selected position pushes the old selection down one. With 2
        // selected and a frame inserted at 2, the old highlight now sits at 3.
        final int previousSelected;
        if (position <= mSelected) {
            previousSelected = mSelected + 1;
        } else {
            previousSelected = mSelected;
        }
        mSelected = position;
        notifyItemInserted(position);
        // A true return means the listener refreshed the view itself. Otherwise the old highlight
        // is cleared here. The new frame must already be in the list.
        if (mClickListener == null || !mClickListener.onFrameSelect(position, mFrames.get(position), false)) {
            notifyItemChanged(previousSelected);
        }
        // Needs the adapter to be attached, since mRecyclerView is only set in
        // onAttachedToRecyclerView.
        mRecyclerView.smoothScrollToPosition(position);
    }

    /**
     * Selects an item from the external environment
     *
     * @param position The position of the frame
     */
    public void selectItem(final int position) {
        if (mSelected != position) {
            final int prevSelection = mSelected;
            mSelected = position;
            if (mSelected != prevSelection) {
                // Both the new and the old position are refreshed so that only one frame shows the
                // highlight.
                updateHighlight(position);
                updateHighlight(prevSelection);
            }
            if (mClickListener != null) {
                mClickListener.onFrameSelect(position, mFrames.get(position), false);
            }
        }
    }

    /**
     * Removes an item
     *
     * @param position The position of the item
     */
    public void notifyRemovedItem(final int position) {
        // The frame must already be gone from the list. If the last frame was selected, the
        // selection moves to the new last. With 5 frames and 4 removed, it becomes 3. An empty
        // list leaves -1, and the listener is skipped. A frame removed before the selected one
        // moves the selection up with its frame.
        notifyItemRemoved(position);
        if (position < mSelected) {
            mSelected--;
        } else if (position == mSelected) {
            if (mSelected >= mFrames.size()) {
                mSelected = mFrames.size() - 1;
            }
            updateHighlight(mSelected);
            // Selection changed, notify it
            if (mClickListener != null && mFrames.size() > mSelected && mSelected >= 0) {
                mClickListener.onFrameSelect(mSelected, mFrames.get(mSelected), false);
            }
        }
    }

    /**
     * Notifies move and refresh
     *
     * @param fromPosition The move from position
     * @param toPosition   The move to position
     */
    public void notifyMovedItem(final int fromPosition, final int toPosition) {
        // Keeps the selection on the same frame across a move. Moving 5 to 2 pushes a selected 3
        // to 4. Moving 1 to 4 pulls a selected 3 to 2.
        if (mSelected == fromPosition) {
            mSelected = toPosition;
        } else if (mSelected >= toPosition && mSelected < fromPosition) {
            mSelected++;
        } else if (mSelected <= toPosition && mSelected > fromPosition) {
            mSelected--;
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * When a drag starts, the item grows 10% and hides its highlight. When it goes idle, both are
     * restored, and the selection is reported once the highlight has faded back in.
     */
    public void changeActionState(final ViewHolder target, final int actionState) {
        if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
            mActionItem = target;
            target.itemView.animate().scaleX(1.1f).scaleY(1.1f);
            // The listener set for the last drop must not fire on this fade
            target.mViewHighlighted.animate().alpha(0).setListener(null);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mActionItem != null) {
            mActionItem.itemView.animate().scaleX(1).scaleY(1);
            mActionItem.mViewHighlighted.animate().alpha(1).setListener(new AnimFinishListener(new Runnable() {
                @Override
                public void run() {
                    // Runs after the fade, so mSelected already reflects every move made during
                    // the drag. fromAction is true here.
                    if (mClickListener == null || !mClickListener.onFrameSelect(mSelected, mFrames.get(mSelected), true)) {
                        notifyItemChanged(mSelected);
                    }
                }
            }));
            // Cleared at once; the runnable reads mSelected, not this holder.
            mActionItem = null;
        }
    }

    /**
     * Updates the thumbnail of the item at a position
     *
     * @param position The position of the item
     */
    public void updateThumbnail(final int position) {
        // A visible holder is updated in place without a rebind. Otherwise the item is marked
        // changed so it refreshes when bound.
        final ViewHolder viewHolder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            viewHolder.updateThumbnail();
        } else {
            // The view holder is not visible, so refresh is enough
            notifyItemChanged(position);
        }
    }

    /**
     * Same as updateThumbnail, but only toggles the highlight.
     */
    public void updateHighlight(final int position) {
        final ViewHolder viewHolder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            viewHolder.updateHighlight();
        } else {
            // The view holder is not visible, so refresh is enough
            notifyItemChanged(position);
        }
    }

    /**
     * The list item holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImageView;
        private final View mViewHighlighted;
        private Frame mFrame;
        private boolean isNewButton;

        public ViewHolder(final View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.imageView_thumb);
            mViewHighlighted = v.findViewById(R.id.view_highlight);
            // Only taps on the thumbnail image are handled, not the whole item.
            mImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The first tap on an unselected frame selects it. A tap on the selected frame goes to
            // onFrameClick. This relies on a frame's index matching its adapter position.
            if (mClickListener != null) {
                if (isNewButton) {
                    mClickListener.onNewClick();
                } else if (mSelected != mFrame.getIndex()) {
                    selectItem(mFrame.getIndex());
                } else {
                    mClickListener.onFrameClick(v, false, mFrame);
                }
            }
        }

        /**
         * Sets the data at a specific position
         *
         * @param position The position of the item within the adapter's data set
         */
        public void setData(int position) {
            isNewButton = false;
            // Picasso loads a fresh image only when the holder last showed another index. For the
            // same index, the current image stays until the new thumbnail replaces it.
            if (mFrame == null || mFrame.getIndex() != position) {
                mFrame = mFrames.get(position);
                if (mFrame.hasThumb()) {
                    Picasso.with(mContext).load(mFrame.getFileThumb()).into(mImageView);
                } else {
                    // Clears any bitmap left from the frame this holder showed before.
                    mImageView.setImageBitmap(null);
                }
            } else {
                updateThumbnail();
            }
            updateHighlight();
        }

        /**
         * Shows the plus button, also on a holder that showed a frame; mFrame keeps whatever it
         * held.
         */
        public void setNewButton() {
            isNewButton = true;
            Picasso.with(mContext).cancelRequest(mImageView);
            mImageView.setImageResource(R.drawable.ic_add_frame);
            mViewHighlighted.setVisibility(View.GONE);
        }

        /**
         * Updates the selection
         */
        public void updateHighlight() {
            // Shown only on the frame whose index equals the selection. GONE hides it everywhere
            // else.
            mViewHighlighted.setVisibility(mSelected == mFrame.getIndex() ? View.VISIBLE : View.GONE);
        }

        /**
         * Updates the thumbnail
         */
        public void updateThumbnail() {
            if (mFrame.hasThumb()) {
                // noPlaceholder keeps the current image up until the reload finishes, so the
                // thumbnail does not blank out.
                Picasso.with(mContext).load(mFrame.getFileThumb()).noPlaceholder().into(mImageView);
            } else {
                mImageView.setImageBitmap(null);
            }
            mViewHighlighted.setVisibility(mSelected == mFrame.getIndex() ? View.VISIBLE : View.GONE);
        }
    }
}
