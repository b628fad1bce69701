package com.melnorix.sdk.toolbox.recylerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A linear layout manager that pages: a fling turns one page and any other scroll settles on the
 * nearest page start, with pages of brushesPerPage items.
 */
public class SnappyLinearLayoutManager extends LinearLayoutManager implements ISnappyLayoutManager {
    private int mBrushesPerPage = 1;
    private RecyclerView mRecyclerView;

    public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setBrushesPerPage(int brushesPerPage) {
        mBrushesPerPage = Math.max(brushesPerPage, 1);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
        view.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                mRecyclerView.smoothScrollToPosition(getPositionForVelocity(velocityX, velocityY));
                return true;
            }
        });
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && mRecyclerView != null) {
            int position = getFixScrollPos();
            View first = findViewByPosition(position);
            // Settle only when the page start is not at the start yet and can get there
            if ((first == null || getDecoratedLeft(first) != getPaddingLeft())
                    && mRecyclerView.canScrollHorizontally(1)) {
                mRecyclerView.smoothScrollToPosition(position);
            }
        }
    }

    /**
     * Scrolls the item to the start of the list, not just into view.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * The first item of the page that shows the most, e.g. with 8 a page and items 5 to 12 in
     * view, item 8.
     */
    @Override
    public int getFixScrollPos() {
        int first = findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) return 0;
        View view = findViewByPosition(first);
        // An item more than half scrolled off counts for the next one
        if (getDecoratedRight(view) < getDecoratedMeasuredWidth(view) / 2) first++;
        return clamp(Math.round((float) first / mBrushesPerPage) * mBrushesPerPage);
    }

    /**
     * The start of the next page for a fling forward, else of the page that shows first.
     */
    @Override
    public int getPositionForVelocity(int velocityX, int velocityY) {
        int first = findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) return 0;
        int page = first / mBrushesPerPage;
        return clamp((velocityX > 0 ? page + 1 : page) * mBrushesPerPage);
    }

    private int clamp(int position) {
        int lastPage = Math.max(getItemCount() - 1, 0) / mBrushesPerPage * mBrushesPerPage;
        return Math.max(0, Math.min(position, lastPage));
    }
}
