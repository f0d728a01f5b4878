/*
 * Lays out every adapter view side by side, each one view-width wide, and moves between them by
 * scrolling this view horizontally: screen i starts at scrollX = i * width. A finger move drags
 * the scroll position directly. On release, the fling velocity or the nearest screen picks a
 * target, and snapToScreen animates there with a Scroller. When the animation ends, computeScroll
 * makes that target current and notifies the listeners. Any adapter change rebuilds all children
 * through a DataSetObserver.
 */
package com.youdao.note.ui.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Shows its adapter's views one screen at a time, side by side; a swipe or fling moves to the
 * neighbouring view. A ViewSwitchListener and a FlowIndicator are told of each switch, the
 * indicator also of each scroll.
 */
public class ViewFlow extends AdapterView<Adapter> {

    /**
     * Release speed, in pixels per second, above which the view moves one screen in the fling
     * direction instead of snapping to the nearest screen.
     */
    private static final int SNAP_VELOCITY = 1000;

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter mAdapter;
    private int mCurrentScreen;
    /**
     * -1 means no snap is pending; otherwise it is the screen that computeScroll makes current
     * when the Scroller finishes.
     */
    private int mNextScreen = -1;
    private float mLastMotionX;
    private boolean mDragging;
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private ViewSwitchListener mViewSwitchListener;
    private FlowIndicator mIndicator;

    /**
     * Both a change and an invalidation rebuild every child; mCurrentScreen is kept but clamped to
     * the new count.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetViews();
        }

        @Override
        public void onInvalidated() {
            resetViews();
        }
    };

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        mViewSwitchListener = listener;
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        mIndicator = flowIndicator;
        // Hands this view to the indicator, so the argument must not be null.
        mIndicator.setViewFlow(this);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter stops its later changes from rebuilding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter always starts on the first screen.
        mCurrentScreen = 0;
        resetViews();
    }

    private void resetViews() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // convertView is null, so no view is reused; every reset builds each child anew.
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout with preventRequestLayout true adds children without a layout
                // request each; the single requestLayout at the end covers them all.
                addViewInLayout(child, -1, params, true);
            }
            // Clamps when the count shrinks, e.g. 3 items while on screen 4 gives 2; for an empty
            // adapter min gives -1 and max raises it to 0.
            mCurrentScreen = Math.max(0, Math.min(mCurrentScreen, mAdapter.getCount() - 1));
            // A running snap is left alone, since its end sets the current screen anyway.
            if (mScroller.isFinished()) {
                scrollTo(mCurrentScreen * getWidth(), 0);
            }
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Null when there are no children, e.g. with an empty adapter.
        return mCurrentScreen < getChildCount() ? getChildAt(mCurrentScreen) : null;
    }

    @Override
    public void setSelection(int position) {
        mScroller.forceFinished(true);
        // Out-of-range positions clamp to the first or last screen; the jump is immediate, without
        // animation, and listeners are notified right away.
        mCurrentScreen = Math.max(0, Math.min(position, getChildCount() - 1));
        scrollTo(mCurrentScreen * getWidth(), 0);
        notifySwitched();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets this view's own measure specs, so with exact specs every child is as
            // big as the view.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans x from i*width to (i+1)*width, e.g. width 720 puts child 2 at
            // 1440..2160.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // A size change re-aligns the scroll to the current screen because the offset depends on
        // width; skipped while a snap animates.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            // A down during a running snap is intercepted at once, so the user can catch the
            // moving content.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only horizontal travel past the touch slop starts a drag; vertical moves stay with
            // the child.
            if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                mDragging = true;
            }
            break;
        default:
            break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent, which resets
        // mDragging on up or cancel.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Stops any snap in flight so the drag continues from the current scroll position.
            mScroller.forceFinished(true);
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // A finger moving right lowers x, giving a negative deltaX that scrolls toward the
            // previous screen.
            int deltaX = (int) (mLastMotionX - x);
            mLastMotionX = x;
            int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
            // Clamps between 0 and the last screen's start, so the content cannot be dragged past
            // either end.
            scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Units of 1000 give pixels per second, capped at the system's maximum fling velocity.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            int velocityX = (int) mVelocityTracker.getXVelocity();
            // A positive velocity is a finger moving right, which means the previous screen; each
            // branch first checks that such a neighbour exists.
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else if (getWidth() > 0) {
                // Rounds to the nearest screen: with width 720, scrollX 1000 gives (1000+360)/720
                // = 1 and scrollX 1100 gives 1460/720 = 2.
                snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
            }
            // The tracker is returned at gesture end, and the next touch obtains a fresh one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDragging = false;
            break;
        default:
            break;
        }
        return true;
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mNextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in ms is twice the pixel distance, e.g. 360px takes 720ms; a zero distance
        // gives a zero-length scroll that still notifies on completion.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame scrolls to its position and schedules another draw.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != -1) {
            // Clearing mNextScreen makes the switch commit and notify only once per snap.
            mCurrentScreen = mNextScreen;
            mNextScreen = -1;
            notifySwitched();
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        // Every scroll change, whether from dragging, snapping or setSelection, is passed on to
        // the indicator.
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }

    private void notifySwitched() {
        View view = getSelectedView();
        if (view == null) {
            return;
        }
        if (mViewSwitchListener != null) {
            mViewSwitchListener.onSwitched(view, mCurrentScreen);
        }
        if (mIndicator != null) {
            mIndicator.onSwitched(view, mCurrentScreen);
        }
    }
}
