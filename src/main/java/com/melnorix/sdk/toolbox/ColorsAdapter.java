/*
 * Adapter for the swatch grid that lists one brush's colors. setItems replaces the list, finds the
 * selected color by object identity and rebinds. On each bind a holder shows its color, takes or
 * gives up the shared selected-holder role, and sets its height from the recycler's height. A tap
 * moves the selection and reports the color to the listener. Binding reads the RecyclerView saved
 * in onAttachedToRecyclerView, so the adapter must be attached before items are bound.
 */
package com.melnorix.sdk.toolbox;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnorix.sdk.R;
import com.melnorix.sdk.canvas.DLColor;

import java.util.List;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {
    private final OnColorClickListener mListener;
    private RecyclerView mRecyclerView;
    private List<DLColor> mColors;
    private int mSelected = 0;
    /**
     * Holder currently showing the selection, so a tap can deselect it directly without a rebind.
     */
    private ViewHolder mSelectedViewHolder;
    private boolean mAnimate = true;


    public ColorsAdapter(OnColorClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_color, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setColor(position);
        if (mAnimate) holder.animate();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return mColors != null ? mColors.size() : 0;
    }

    public void setItems(List<DLColor> colors, DLColor selectedDLColor, boolean animate) {
        mColors = colors;
        mAnimate = animate;
        for (int i=0; i<mColors.size(); i++) {
            // Compares by reference; if no entry matches, mSelected keeps its previous index.
            if (mColors.get(i) == selectedDLColor) {
                mSelected = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ColorButton mColorButton;
        private int mPosition;

        public ViewHolder(View itemView) {
            super(itemView);
            mColorButton = (ColorButton) itemView.findViewById(R.id.colorButton);
            itemView.setOnClickListener(this);
        }

        public void setColor(int position) {
            mPosition = position;
            mColorButton.setColor(mColors.get(position).getIntColor());
            mColorButton.setSelected(mPosition == mSelected);
            // Holders are recycled, so a holder rebound to another position gives up the selected
            // role.
            if (mPosition == mSelected) {
                mSelectedViewHolder = this;
            }
            else if (mSelectedViewHolder == this) {
                mSelectedViewHolder = null;
            }
            // Up to 4 colors fill one row at full recycler height; more use half height each, e.g.
            // 100 px each in a 200 px recycler.
            if (getItemCount() <= 4) {
                itemView.getLayoutParams().height = mRecyclerView.getHeight();
            }
            else {
                itemView.getLayoutParams().height = mRecyclerView.getHeight() / 2;
            }
        }

        public void animate() {
            itemView.setScaleX(0.01f);
            itemView.setScaleY(0.01f);
            itemView.setAlpha(0f);
            // Delay is 4 minus the column: column 0 waits 200 ms and column 3 waits 50 ms, so
            // swatches appear from right to left.
            int delay = 4 - (mPosition % 4);
            itemView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(delay * 50);
        }

        @Override
        public void onClick(View v) {
            if (mSelectedViewHolder != null) mSelectedViewHolder.mColorButton.setSelected(false);
            // Uses the position saved at bind time.
            mSelected = mPosition;
            mSelectedViewHolder = this;
            mColorButton.setSelected(true);
            if (mListener != null) mListener.onColorClicked(mColors.get(mPosition), mPosition);
        }
    }
}
