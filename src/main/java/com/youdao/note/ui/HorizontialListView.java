/*
 * Scrolling is tracked by two values: mCurrentX, the offset already drawn, and mNextX, the target
 * that gestures and the Scroller move. Each onLayout clamps mNextX to 0..mMaxX, removes children
 * shifted off either edge, adds newly exposed adapter views on both sides, and places the children
 * from mDisplayOffset. Removed views wait in mRemovedViewQueue and are handed back to getView as
 * convertView. mMaxX stays unbounded until the last adapter item has been added and measured.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its adapter's items out left to right and scrolls horizontally (drag and
 * fling). Only the items on screen are kept as children; scrolled-off views are recycled.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** 屏幕左边第一个不可见项的位置 */
    private int mLeftViewIndex = -1;
    /** 屏幕右边第一个不可见项的位置 */
    private int mRightViewIndex = 0;
    /**
     * Grows as content moves left, so 0 shows the first item at the left edge.
     */
    private int mCurrentX;
    private int mNextX;
    /**
     * Upper bound for the scroll offset; stays Integer.MAX_VALUE until fillList adds the last
     * adapter item and knows where it ends.
     */
    private int mMaxX = Integer.MAX_VALUE;
    /**
     * The x at which positionItems places the first child; it drops by a child's width when one is
     * added on the left and rises by it when one is removed there.
     */
    private int mDisplayOffset = 0;
    /**
     * Set by onChanged so that the next layout rebuilds the children while keeping the scroll
     * position.
     */
    private boolean mDataChanged = false;
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, an invalidated data set sends the list back to offset 0.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontialListView(Context context) {
        this(context, null);
    }

    public HorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the last move with its sign reversed, so dragging left gives a
                // positive value, raises mNextX and reveals later items.
                mNextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward swipe has negative velocityX but must
                // scroll toward larger offsets; the fling is bounded to 0..mMaxX.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // The first child is one past mLeftViewIndex, so with mLeftViewIndex 4 the
                        // third child (i = 2) is adapter position 7.
                        int position = mLeftViewIndex + 1 + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Back to the start with no children; mMaxX is unbounded again until the last item is
     * measured.
     */
    private void reset() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Any new adapter, or null, restarts the list from offset 0.
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public int getFirstVisiblePosition() {
        return mLeftViewIndex + 1;
    }

    @Override
    public int getLastVisiblePosition() {
        return mRightViewIndex - 1;
    }

    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // A view without layout params gets wrap-content width and the list's full height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        // Children are measured with the list's own width and height as upper bounds.
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            // The children are rebuilt from scratch, but mNextX is set to the old offset so that
            // this same pass scrolls back to where the user was.
            int oldCurrentX = mCurrentX;
            reset();
            mNextX = oldCurrentX;
            mDataChanged = false;
        }
        // While a fling is running, the Scroller supplies this frame's offset.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        // Clamping ends any fling at either end; for example, an mNextX of -30 becomes 0.
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }
        // dx is the shift applied to the children in this pass: moving from 100 to 160 gives dx
        // -60, so every child moves 60 px left.
        int dx = mCurrentX - mNextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;
        // An unfinished fling posts another layout, which steps the animation one frame at a time.
        if (!mScroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(int dx) {
        View child = getChildAt(getChildCount() - 1);
        int edge = child != null ? child.getRight() : 0;
        // 右边补上新露出的项
        while (edge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
            // A recycled view is offered as convertView; poll gives null when the queue is empty,
            // and the adapter must then create a view.
            child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            edge += child.getMeasuredWidth();
            if (mRightViewIndex == mAdapter.getCount() - 1) {
                // With the last item added, mMaxX is the offset at which its right edge meets the
                // view's right edge: mCurrentX 0, edge 1500 and width 1000 give 500, and a list
                // narrower than the view gives 0.
                mMaxX = Math.max(mCurrentX + edge - getWidth(), 0);
            }
            mRightViewIndex++;
        }
        child = getChildAt(0);
        edge = child != null ? child.getLeft() : 0;
        // 左边补上新露出的项
        while (edge + dx > 0 && mLeftViewIndex >= 0) {
            child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            edge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            // mDisplayOffset moves left by the new child's width, so positionItems starts that
            // child just before the previously first one.
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge would land at or left of 0 after the shift goes to the recycle
        // queue, and its width is added to mDisplayOffset so that the next child takes its place.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mLeftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Likewise, a child whose left edge would land at or past the view's width is dropped from
        // the right, and the right index steps back.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mRightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // dx is applied once to the start offset; the children then follow edge to edge by
            // their measured widths.
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children receive the event first; the gesture detector still sees every event, and the
        // event counts as handled if either of them used it.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGesture.onTouchEvent(ev) || handled;
    }
}
