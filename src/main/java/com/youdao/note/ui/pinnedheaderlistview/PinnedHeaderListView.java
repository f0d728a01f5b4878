/*
 * Draws a section header over the list that is not one of the list's children. The adapter
 * supplies the view once per setAdapter. onMeasure sizes it and onLayout places it, while onLayout
 * and every scroll callback ask the adapter for the state of the first visible adapter position.
 * configureHeaderView turns that state into a vertical offset, an alpha and a visibility flag, and
 * dispatchDraw reads the flag to draw the header last. The list takes the real scroll listener
 * slot for itself and forwards both scroll callbacks to any listener set through
 * setOnScrollListener.
 */
package com.youdao.note.ui.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at the top pinned over the list, and pushes it
 * up when the next section's header arrives. The adapter tells the header's state per position.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * The list's adapter must implement this; setAdapter checks for it with instanceof.
     */
    public interface PinnedHeaderAdapter {
        /** 不显示 */
        int PINNED_HEADER_GONE = 0;
        /** 固定显示在顶部 */
        int PINNED_HEADER_VISIBLE = 1;
        /** 被下一个header推上去 */
        int PINNED_HEADER_PUSHED_UP = 2;

        /**
         * position is an adapter position, which is the list position minus the header views
         * count. Any value other than the three constants hides the header.
         */
        int getPinnedHeaderState(int position);

        /**
         * Called on every layout and scroll to bind the header to the section at position. alpha
         * is 255 unless the header is being pushed up, when it falls toward 0.
         */
        void configurePinnedHeader(View header, int position, int alpha);

        /**
         * Called once per setAdapter; a null result means no header is drawn.
         */
        View getPinnedHeaderView(ViewGroup parent);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    /**
     * Written only by configureHeaderView and setAdapter, and read by dispatchDraw.
     */
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    /**
     * The client's listener. This view occupies the ListView's own scroll listener slot and
     * forwards calls here.
     */
    private OnScrollListener mOnScrollListener;

    public PinnedHeaderListView(Context context) {
        super(context);
        // Goes to super because the overridden setOnScrollListener only stores a client listener.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof PinnedHeaderAdapter) {
            mAdapter = (PinnedHeaderAdapter) adapter;
            mHeaderView = mAdapter.getPinnedHeaderView(this);
            // measureChild reads the header's layout params, so a header without them gets full
            // width and wrap-content height.
            if (mHeaderView != null && mHeaderView.getLayoutParams() == null) {
                mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }
        } else {
            mAdapter = null;
            mHeaderView = null;
        }
        // Hidden until the next layout or scroll computes the state for the new adapter.
        mHeaderViewVisible = false;
        requestLayout();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is measured with the list's own specs even though it is not a child.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            // Subtracting the header views count gives the adapter position. While a list header
            // view is first, the result is negative and the pinned header is hidden.
            configureHeaderView(getFirstVisiblePosition() - getHeaderViewsCount());
        }
    }

    private void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null || position < 0) {
            mHeaderViewVisible = false;
            return;
        }
        switch (mAdapter.getPinnedHeaderState(position)) {
        case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
            mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
            // The header is laid out again only when it has moved, which avoids relayout on every
            // scroll.
            if (mHeaderView.getTop() != 0) {
                mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
            mHeaderViewVisible = true;
            break;
        case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
            View firstView = getChildAt(0);
            if (firstView == null) {
                mHeaderViewVisible = false;
                break;
            }
            // 第一项的底部推着header往上走
            int bottom = firstView.getBottom();
            int y;
            int alpha;
            // The first visible item's bottom pushes the header up. For example, with a header
            // height of 40 and a bottom of 30, y is -10 and alpha is 255*30/40 = 191; with a
            // bottom of 0, y is -40 and alpha is 0.
            if (bottom < mHeaderViewHeight) {
                y = bottom - mHeaderViewHeight;
                alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
            } else {
                y = 0;
                alpha = MAX_ALPHA;
            }
            mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
            if (mHeaderView.getTop() != y) {
                mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
            }
            mHeaderViewVisible = true;
            break;
        default:
            mHeaderViewVisible = false;
            break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            // Drawn after the list children so it covers them.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recomputed on every scroll before the client's listener is called.
        configureHeaderView(firstVisibleItem - getHeaderViewsCount());
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
