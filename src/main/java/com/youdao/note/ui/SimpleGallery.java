/*
 * Horizontal gallery that shows adapter items in one row but binds only a window of item views:
 * those that fit the width plus mPadChildCount on each side. Empty spacer views before and after
 * the window take the width of the unbound items, so the scroll range spans every item. Scrolling
 * calls repadding, which moves the window, resizes the spacers and, through shiftChildView,
 * rebinds views recycled in the circular CQueue. Taps select an item and notify the listener, and
 * setSelection rebuilds the row around the selection via updateView.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SimpleGallery extends HorizontalScrollView {
    private Adapter mAdapter;
    private LinearLayout mLinearContainer;
    private LinearLayout.LayoutParams mChildLayoutParams;
    private CQueue<View> mChildViews;
    private View mStartPaddingView, mEndPaddingView;

    // 決定child view的個數
    private int mPadChildCount = 3;
    /**
     * mChildWidth divides the scroll position in onScrollChanged, updateView and repadding, so it
     * must stay nonzero.
     */
    private int mChildWidth = 100, mChildHeight = 100;

    // 決定第一個child view的index，未正規化
    private int mStartChildIndex;

    // 決定隐藏child view加顯示child view的個數
    private int mChildCount;

    /**
     * Adapter position of the current selection; 0 until something is selected.
     */
    private int mLastSeletedChildIndex = 0;

    private boolean mIsSelected = false; // 見 initPos函數

    private Handler mHandler;

    public SimpleGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLinearContainer = new LinearLayout(context);
        mChildLayoutParams = new LinearLayout.LayoutParams(mChildWidth, mChildHeight);
        // Spacers standing in for the unbound items before and after the window.
        mStartPaddingView = new View(context);
        mEndPaddingView = new View(context);

        mStartChildIndex = 0;
        mChildCount = 0;
        // The container is the scroll view's single child.
        addView(mLinearContainer);
    }

    public SimpleGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleGallery(Context context) {
        this(context, null);
    }

    public void setChildSize(int width, int height) {
        mChildWidth = width;
        mChildHeight = height;
        // The new params also go to every bound view.
        mChildLayoutParams = new LinearLayout.LayoutParams(mChildWidth, mChildHeight);
        if (mChildViews != null) {
            for (int i = 0; i < mChildViews.size(); i++) {
                mChildViews.get(i).setLayoutParams(mChildLayoutParams);
            }
        }
    }

    /**
     * updateView calls getCount, so the adapter must not be null.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        updateView();
    }

    // 设置所选项为初始位置
    public void initPos(final int index) {
        if (mAdapter != null && index < mAdapter.getCount() && index >= 0) {
            // Posted so the scroll and selection run later on the UI thread rather than inside
            // this call; the item's left edge is scrolled to the view's left before selecting.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(index * mChildWidth, 0);
                    setSelection(index);
                }
            });
        }
    }

    // 设置所选项为指定项
    public void setSelection(int index) {
        if (mAdapter != null && index < mAdapter.getCount() && index >= 0) {
            // Makes updateView centre on the selection from now on.
            mIsSelected = true;
            selectChild(index);
            updateView();
        }
    }

    public int getSelectedItemPosition() {
        return mLastSeletedChildIndex;
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(ViewParent parent, View view, int position, Adapter adapter);
    }

    private OnItemSelectedListener mOnItemSelectedListener;

    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        mOnItemSelectedListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // getWidth already reports the new width here, so updateView sizes the window for it.
        if (mAdapter != null) {
            updateView();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Example: child width 100 and scroll 750 give 7; repadding runs whenever that differs
        // from mStartChildIndex and decides the shift itself.
        if (l / mChildWidth != mStartChildIndex) {
            repadding(l);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void shiftChildView(int offset) {
        // Runs only after updateView has filled the container with both spacers and every window
        // view, at container positions 0, 1..size and size+1, and not while another shift is in
        // progress.
        if (mLinearContainer.getChildCount() >= mChildViews.size() + 2 && !mIsShifting) {
            if (offset == 0) {
                return;
            }
            mIsShifting = true;
            // A jump of a whole window or more shares no items with the old window, so every slot
            // is rebound in place and swapped in the container only if the adapter returned a
            // different view.
            if (Math.abs(offset) >= mChildViews.size()) {
                for (int i = 0; i < mChildViews.size(); i++) {
                    View v = resetChildView(mStartChildIndex + i, mChildViews.get(i));
                    if (v != mChildViews.get(i)) {
                        mLinearContainer.removeView(mChildViews.get(i));
                        v.setLayoutParams(mChildLayoutParams);
                        mLinearContainer.addView(v, i + 1);
                        mChildViews.set(i, v);
                    }
                }
            } else if (offset > 0) {
                // Window moved right: the first offset views leave, the queue rotates them to the
                // end, and they are rebound as the new last items before the end spacer. Example:
                // 10 views, offset 2, start now 5: container 1-2 removed, slots 8-9 become items
                // 13-14 at container 9-10.
                mLinearContainer.removeViews(1, offset);
                mChildViews.shift(offset);
                for (int i = mChildViews.size() - offset; i < mChildViews.size(); i++) {
                    View v = resetChildView(mStartChildIndex + i, mChildViews.get(i));
                    v.setLayoutParams(mChildLayoutParams);
                    mChildViews.set(i, v);
                    mLinearContainer.addView(v, i + 1);
                }
            } else {
                // Window moved left: the last -offset views leave and are rebound as the new first
                // items right after the start spacer.
                mLinearContainer.removeViews(mChildViews.size() + 1 + offset, -offset);
                mChildViews.shift(offset);
                for (int i = 0; i < -offset; i++) {
                    View v = resetChildView(mStartChildIndex + i, mChildViews.get(i));
                    v.setLayoutParams(mChildLayoutParams);
                    mChildViews.set(i, v);
                    mLinearContainer.addView(v, i + 1);
                }
            }
            mIsShifting = false;
        }
    }

    private boolean mIsShifting;

    private View resetChildView(final int index, View v) {
        // Passing the old view lets the adapter reuse it; the click listener captures this index,
        // so each rebinding refreshes it.
        View nv = mAdapter.getView(index, v, mLinearContainer);
        nv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(index);
            }
        });
        return nv;
    }

    private void selectChild(int index) {
        // Only items inside the bound window can be selected; others are ignored.
        if (index < mStartChildIndex || index >= mStartChildIndex + mChildCount
                || index > mAdapter.getCount()) {
            return;
        }
        if (isShow(mLastSeletedChildIndex) && index != mLastSeletedChildIndex) {
            // The index changes before the old view is rebound, so getSelectedItemPosition already
            // returns the new item during that getView call.
            int resetIndex = mLastSeletedChildIndex;
            mLastSeletedChildIndex = index;
            resetChildView(resetIndex, mLastSeletedChildView);
        }

        // Window slot of an adapter position is its offset from mStartChildIndex.
        View v = mChildViews.get(index - mStartChildIndex);
        mLastSeletedChildIndex = index;
        mLastSeletedChildView = v;

        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(mLinearContainer, v, index, mAdapter);
        }

    }

    private View mLastSeletedChildView;

    private void updateView() {
        mStartChildIndex = 0;
        // Window size is the items fitting the width plus mPadChildCount on each side, capped at
        // the item count. Example: width 1080, child 100 gives 10 + 6 = 16 views.
        mChildCount = getWidth() / mChildWidth;
        mChildCount += mPadChildCount * 2;
        mChildCount = Math.min(mAdapter.getCount(), mChildCount);

        View v;
        mLinearContainer.removeAllViews();
        mLinearContainer.addView(mStartPaddingView);
        mLinearContainer.addView(mEndPaddingView);

        mChildViews = new CQueue<View>();
        padStart(mStartChildIndex * mChildWidth);
        for (int i = 0; i < mChildCount; i++) {
            v = resetChildView(mStartChildIndex + i, null) ;
            mChildViews.add(v);
            v.setLayoutParams(mChildLayoutParams);
        }
        for (int i = 0; i < mChildViews.size(); i++) {
            v = mChildViews.get(i);
            addInnerView(v, i + 1);
        }
        // End spacer stands in for all unbound items; with 50 items and 16 views it is 3400 px
        // wide.
        padEnd((mAdapter.getCount() - mChildViews.size()) * mChildWidth);
        if (mIsSelected) {
            // Scrolls so the selection sits near the middle. Example: selection 20, 16 views: 20 -
            // 8 + 3 = 15, scroll to 1500.
            int centerIndex = mLastSeletedChildIndex - mChildCount / 2 + mPadChildCount;
            centerIndex = Math.min(centerIndex, mAdapter.getCount());
            centerIndex = Math.max(0, centerIndex);
            int oldScrollX = getScrollX();
            scrollTo(mChildWidth * centerIndex, 0);
            // scrollTo fires onScrollChanged only if the position changes, so repadding is called
            // directly when it did not, and near the end of the list.
            if (centerIndex >= mAdapter.getCount() - mChildCount || getScrollX() == oldScrollX) {
                repadding(getScrollX());
            }
        }
    }

    private void repadding(int left) {
        int oldStartIndex = mStartChildIndex;
        // First bound item is mPadChildCount before the first visible one, clamped so the window
        // stays inside the list. Example: scroll 1500, 50 items, 16 views: 15 - 3 = 12; spacers
        // 1200 and (50 - 12 - 16) * 100 = 2200 px, totalling 5000 px with the views, the full list
        // width.
        mStartChildIndex = left / mChildWidth - mPadChildCount;
        int lastStart = mAdapter.getCount() - mChildViews.size();
        mStartChildIndex = Math.min(lastStart, mStartChildIndex);
        mStartChildIndex = Math.max(0, mStartChildIndex);
        padStart(mChildWidth * mStartChildIndex);
        shiftChildView(mStartChildIndex - oldStartIndex);
        padEnd((mAdapter.getCount() - mStartChildIndex - mChildViews.size()) * mChildWidth);
    }

    private void addInnerView(View child, int index) {
        mLinearContainer.addView(child, index);
    }

    private boolean isShow(int index) {
        return index >= mStartChildIndex && index < mStartChildIndex + mChildCount;
    }

    private void padStart(int p) {
        if (mStartPaddingView == null) {
            mStartPaddingView = new View(getContext());
            addInnerView(mStartPaddingView, 0);
        }
        // Height 0: spacers only add width.
        mStartPaddingView.setLayoutParams(new LinearLayout.LayoutParams(p, 0));
    }

    private void padEnd(int p) {
        if (mEndPaddingView == null) {
            mEndPaddingView = new View(getContext());
            addInnerView(mEndPaddingView, mLinearContainer.getChildCount());
        }
        mEndPaddingView.setLayoutParams(new LinearLayout.LayoutParams(p, 0));
    }

    /**
     * Circular list: logical index i is stored at (mHead + i) mod size, so shift rotates the whole
     * window without moving elements.
     */
    private class CQueue<T> {
        private int mHead = 0;
        private List<T> mData;

        public CQueue() {
            mData = new ArrayList<T>();
        }

        public boolean add(T elem) {
            // Appends to the backing list regardless of mHead; updateView only adds to a fresh
            // queue whose head is still 0.
            return mData.add(elem);
        }

        public int size() {
            return mData.size();
        }

        public T set(int index, T elem) {
            return mData.set((mHead + index) % mData.size(), elem);
        }

        public T get(int index) {
            return mData.get((mHead + index) % mData.size());
        }

        public void shift(int offset) {
            // Adding size keeps a negative offset non-negative. Example: size 5, head 1, shift -3:
            // -2 + 5 = 3. get, set and shift divide by size, so the queue must not be empty.
            mHead = (((mHead + offset) % mData.size()) + mData.size()) % mData.size();
        }
    }
}
