/*
 * A pull-to-refresh container that drags a header view and the visible content (list or empty
 * view) down with the finger, starts a refresh when released past a trigger point, and animates
 * back when the refresh stops. Touch events go from onInterceptTouchEvent into onTouchEvent, which
 * turns vertical drag distance into a clamped header bottom and moves both views through
 * updateOffsetAndStateForRefresh. On release the layout animates either to the header height and
 * then calls startRefresh, or back to zero; each animation frame goes through a shrink listener
 * that repeats the same offset update. mRefreshCycleState moves through none, pre, in-refresh
 * (hovered or unhovered) and post states. stopRefresh moves to post and, once the header is back,
 * resets the header and may show a result toast; draw paints a thin progress bar and that toast
 * over the children.
 */
package com.youdao.note.ui.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;

public class PullToRefreshLayout extends PullToRefreshBase {

    private static final float PROGRESS_BAR_HEIGHT = 3.0f;
    /**
     * Given in dp and multiplied by density in the constructor; it is the largest header bottom a
     * drag can reach.
     */
    private static final int DEFAULT_PULL_DOWN_HEIGHT = 150; // to px
    private static final int MESSAGE_ANIMATION_UPDATE = 24;

    private static final int REFRESH_RESULT_SUCC = 1;
    private static final int REFRESH_RESULT_FAIL = -1;
    private static final int REFRESH_RESULT_NULL = 0;
    
    private static final int STATE_NO_REFRESH = 0;
    private static final int STATE_PRE_REFRESH = 1;
    private static final int STATE_IN_REFRESH_UNHOVERED = 2;
    private static final int STATE_IN_REFRESH_HOVERED = 3;
    private static final int STATE_POST_REFRESH = 4;
    
    private final int mProgressBarHeight;

    private Paint mProgressPaint;
    private int mBarProgress = 0;
    private View mEmptyView;
    protected View mTargetView;
    private View mContentView;
    private View mPullDownView;

    private int mTotalPullDownHeight;
    private int mPullDownViewHeight;
    private int mPullDownTriggerPoint;

    private PullToRefreshTopToastView mToastView;

    private boolean mIsAnimation;
    private int mCurHeadBottom;
    private int mOriginalHeadBottom;
    private boolean mIsFirstLayout = true;

    PullHeadViewListerner mTopViewListerner;
    PullToRefreshListerner mListerner;

    /**
     * Package-visible, with STATE_* values; only isRefresh treats both in-refresh states as
     * refreshing.
     */
    int mRefreshCycleState = STATE_NO_REFRESH;
    private int mRefreshResult;

    private MotionEvent mDownEvent;
    private boolean mShowEmptyView = false;
    private boolean mIsEnableForRerefresh = true;
    private boolean mHasMoved = false;
    

    /**
     * Plain return to rest: it blocks touches while running and moves the views each frame, with
     * no extra end action.
     */
    private final ShrinkAnimationListerner mJustReturnListener =
            new ShrinkAnimationListernerBase();

    /**
     * Used when a refresh ends; it finishes the cycle only after the header is fully back.
     */
    private final ShrinkAnimationListerner mReturnFromRefreshListener =
            new ShrinkAnimationListernerBase() {
                @Override
                public void onShrinkEnd() {
                    postStopRefresh();
                    super.onShrinkEnd();
                }
            };

    /**
     * Used after a release past the trigger, so the refresh starts only once the header has
     * settled at its own height.
     */
    private final ShrinkAnimationListerner mShrinkToRefreshListener =
            new ShrinkAnimationListernerBase() {
                @Override
                public void onShrinkEnd() {
                    startRefresh();
                    super.onShrinkEnd();
                }
            };
    
    private ShrinkAnimationHandler mHandler = new ShrinkAnimationHandler();

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Example at density 2: bar 6 px, total 300 px, header 75 px, trigger 150 px; onMeasure
        // replaces the last two once the header is measured.
        mProgressBarHeight = (int) (displayMetrics.density * PROGRESS_BAR_HEIGHT);
        mTotalPullDownHeight = (int) (displayMetrics.density * DEFAULT_PULL_DOWN_HEIGHT);
        mPullDownViewHeight = mTotalPullDownHeight / 4;
        mPullDownTriggerPoint = mTotalPullDownHeight / 2;
        mProgressPaint = new Paint();
        mToastView = new PullToRefreshTopToastView(this);

        addValidId(R.id.pull_head);
        addValidId(android.R.id.list);
        addValidId(android.R.id.empty);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are looked up on every measure; a layout without android.R.id.list throws here.
        mEmptyView = findViewById(android.R.id.empty);
        if (mEmptyView != null && !mEmptyView.isClickable()) {
            Log.w("PullToRefreshLayout", "Empty View in PullToRefreshLayout should be clickable");
            mEmptyView.setClickable(true);
        }

        mContentView = findViewById(android.R.id.list);
        if (mContentView == null) {
            throw new IllegalStateException("PullToRefreshLayout must at least have content view");
        } else if (!mContentView.isClickable()) {
            Log.w("PullToRefreshLayout", "Target View in PullToRefreshLayout should be clickable");
            mContentView.setClickable(true);
        }
        // Applies the empty/content choice stored by showEmptyView or showContentView before the
        // views were found.
        setTargetViewEmpty(mShowEmptyView);
        mPullDownView = findViewById(R.id.pull_head);
        if (mPullDownView instanceof PullHeadViewListerner) {
            mTopViewListerner = (PullHeadViewListerner) mPullDownView;
            // A header found while a refresh is already running is switched straight to its
            // refreshing look.
            if (isRefresh()) {
                mTopViewListerner.onRefresh();
            }
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mPullDownView != null) {
            mPullDownViewHeight = mPullDownView.getMeasuredHeight();
            // Example: header 60 px and total 300 px give a trigger of 120 px; a header listener's
            // trigger replaces this but is raised to at least the header height, so the animation
            // after release only ever moves up or stays put.
            mPullDownTriggerPoint = Math.min(2 * mPullDownViewHeight, mTotalPullDownHeight);
 
            if (mTopViewListerner != null) {
                mPullDownTriggerPoint = mTopViewListerner.getTriggerPoint();
                mPullDownTriggerPoint = Math.max(mPullDownTriggerPoint, mPullDownViewHeight);
            }
        }
    }
    
    public void showContentView() {
        setTargetViewEmpty(false);
    }
    
    public void showEmptyView() {
        setTargetViewEmpty(true);
    }
        
    public boolean isEnableForRefresh() {
        return isEnabled() && mIsEnableForRerefresh;
    }
    
    public void setEnableForRefresh(boolean enable) {
        mIsEnableForRerefresh = enable;
    }

    private void setTargetViewEmpty(boolean isEmpty) {
        mShowEmptyView = isEmpty;
        // Before the first measure both views are null, so only the flag is stored and applied
        // later.
        if (mEmptyView != null || mContentView != null) {
            if (mEmptyView == null) {
                mContentView.setVisibility(View.VISIBLE);
                mTargetView = mContentView;
            } else if (isEmpty) {
                mEmptyView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
                mTargetView = mEmptyView;
            } else {
                mEmptyView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTargetView = mContentView;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawTopProgressBar(canvas);
        
        if (mToastView.isActive()) {
            mToastView.draw(canvas);
        }
    }

    private void drawTopProgressBar(Canvas canvas) {
        // Multiplies before dividing so small percentages don't truncate to zero; e.g. width 1080
        // at 5% gives 54 px.
        int width = getMeasuredWidth() * mBarProgress / 100;
        RectF rect = new RectF(0, 0, width, mProgressBarHeight);
        mProgressPaint.reset();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setColor(0xFF5DCF39);
        canvas.drawRoundRect(rect, 5f, 5f, mProgressPaint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mPullDownView != null) {
            // Shifts the laid-out header up by its height so its bottom sits at the top edge (head
            // bottom 0), hidden.
            mPullDownView.offsetTopAndBottom(-mPullDownViewHeight);
        }
        mOriginalHeadBottom = 0;
        // Later layouts re-apply mCurHeadBottom, so a layout during a drag or refresh keeps the
        // header and target where they were.
        if (mIsFirstLayout) {
            mCurHeadBottom = mOriginalHeadBottom;
            mIsFirstLayout = false;
        } else if (mCurHeadBottom != mOriginalHeadBottom) {
            restoreViewsOffsetForRefresh();
        }
    }

    /**
     * Subclasses may override this to choose which child's scroll position allows pulling.
     */
    protected boolean canChildUnderPullHeadScrollUp() {
        return canTargetScrollUp();
    }

    protected final boolean canTargetScrollUp() {
        return canViewScrollUp(mTargetView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean intercepted = false;
        // A new touch while the header hovers during a refresh hides the header but keeps the
        // refresh running (unhovered state).
        if (mRefreshCycleState == STATE_IN_REFRESH_HOVERED &&
                ev.getAction() == MotionEvent.ACTION_DOWN) {
        	hideRefresh(); 
        }
        
        // Only when the target is scrolled to the top does this layout's own drag logic decide
        // interception; a true result sends the rest of the gesture to onTouchEvent.
        if (isEnableForRefresh() && !canChildUnderPullHeadScrollUp()) {
            intercepted = onTouchEvent(ev);
        }
        
        if (!intercepted) {
        	intercepted = super.onInterceptTouchEvent(ev);
        }
        
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While the header animates, every touch is consumed and ignored.
        if (mIsAnimation) {
            return true;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A copy of the down event is kept as the drag origin and recycled in
            // clearCacheDownEvent.
            mDownEvent = MotionEvent.obtain(event);
            break;
            
        case MotionEvent.ACTION_MOVE:
            if (mDownEvent != null) {
                float yDiff = event.getY() - mDownEvent.getY();
                float xDiff = event.getX() - mDownEvent.getX();

                // A drag starts once downward motion exceeds both horizontal motion and the touch
                // slop; mHasMoved keeps it going even if the finger later moves back.
                if ((yDiff > xDiff && yDiff > mTouchSlop) || mHasMoved) {
                    mHasMoved = true;
                    float offset = pullDownDecay(calValidOffsetForRefresh(yDiff), 0.6f);

                    int newHeadBottom = (int) offset;
                    if (newHeadBottom > mTotalPullDownHeight) {
                        newHeadBottom = mTotalPullDownHeight;
                    } else if (newHeadBottom < 0) {
                        newHeadBottom = 0;
                    }

                    updateOffsetAndStateForRefresh(newHeadBottom);
                    return true;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDownEvent != null) {
                // Past the trigger: enter pre-refresh unless already in a cycle, animate to the
                // header height, and then startRefresh runs from the listener.
                if (mCurHeadBottom >= mPullDownTriggerPoint) {
                    if (!isInRefreshCycle()) { 
                        releaseRefresh();
                    }

                    // Increase/Re-adjust offset in order to show the progress bar
                    startShrinkAnimation(mCurHeadBottom, mPullDownViewHeight,
                            mShrinkToRefreshListener);
                } else if (mCurHeadBottom != mOriginalHeadBottom) {
                    // Below the trigger, the header just animates back to rest.
                    startShrinkAnimation(mCurHeadBottom, mOriginalHeadBottom, mJustReturnListener);
                }
                clearCacheDownEvent();
            }
            // Cleared on every up or cancel so the next gesture must pass the slop test again.
            mHasMoved = false;
            break;

        default:
            break;
        }

        // Returning false for a down event leaves the gesture to the children until a drag
        // actually begins.
        return false;
    }

    /**
     * Hook for subclasses to adjust the raw drag distance; by default it is used unchanged.
     */
    protected float calValidOffsetForRefresh(float yDiff) {
        return yDiff;
    }

    private void updateOffsetAndStateForRefresh(int newHeadBottom) {
        mCurHeadBottom = newHeadBottom;
        updateHead(newHeadBottom);
        updateTargetForRefresh(newHeadBottom);

        // The header hears offsets only outside a refresh cycle, so its arrow and progress freeze
        // after release.
        if (mRefreshCycleState == STATE_NO_REFRESH && mTopViewListerner != null) {
        	mTopViewListerner.onUpdateState(new OffsetData(newHeadBottom));
        }

        invalidate();
    }

    private void restoreViewsOffsetForRefresh() {
        updateHead(mCurHeadBottom);
        updateTargetForRefresh(mCurHeadBottom);
        invalidate();
    }

    /**
     * Moves the header by the gap between wanted and current bottom; e.g. bottom 0 and target 120
     * gives an offset of 120.
     */
    private void updateHead(int newBottom) {
        if (mPullDownView != null) {
            int curPullDownBottom = mPullDownView.getBottom();

            mPullDownView.offsetTopAndBottom(newBottom - curPullDownBottom);
        }
    }

    /**
     * Keeps the target's top aligned with the header's bottom.
     */
    protected void updateTargetForRefresh(int newHeadBottom) {
        int curTargetTop = mTargetView.getTop();
        mTargetView.offsetTopAndBottom(newHeadBottom - curTargetTop);
    }

    private void startShrinkAnimation(final int from, final int to,
            final ShrinkAnimationListerner listerner) {
    	mHandler.startShrinkAnimation(from, to, listerner, MESSAGE_ANIMATION_UPDATE, 300);
    }

    public void setPullToRefreshListerner(PullToRefreshListerner listerner) {
        mListerner = listerner;
    }

    /**
     * Pre-refresh is not counted by isRefresh, so a following startRefresh still calls the refresh
     * listener.
     */
    private void releaseRefresh() {
        mRefreshCycleState = STATE_PRE_REFRESH;
        if (mTopViewListerner != null) {
    	    mTopViewListerner.onRefresh();
        }
    }

    @Override
    protected void startRefresh() {
        boolean isSuccess = false;
        // An already running refresh is not started twice. If no listener is set or it returns
        // false, stopRefresh is posted so it runs after the hovered state below is set; it then
        // animates back with no toast.
        if (!isRefresh()) {
            mRefreshCycleState = STATE_IN_REFRESH_HOVERED;
            if (mListerner != null) {
                isSuccess = mListerner.onRefresh();
            }

            if (!isSuccess) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        stopRefresh();
                    }
                });
            }
        }

        // We believe that we are entering a refresh cycle
        // after startRefresh() is invoked.
        mRefreshCycleState = STATE_IN_REFRESH_HOVERED;
    }

    public void stopRefresh() {
        innerstopRefresh(REFRESH_RESULT_NULL);
    }

    @Override
    public void stopRefresh(boolean issuccess) {
        innerstopRefresh(issuccess ? REFRESH_RESULT_SUCC : REFRESH_RESULT_FAIL);
    }

    private void innerstopRefresh(int result) {
        // Outside a refresh this only clears the bar progress.
        if (isRefresh()) {
            mRefreshCycleState = STATE_POST_REFRESH;
            mRefreshResult = result;

            // A header already at rest finishes the cycle at once instead of animating.
            if (mCurHeadBottom != mOriginalHeadBottom) {
                startShrinkAnimation(mCurHeadBottom,
                        mOriginalHeadBottom,
                        mReturnFromRefreshListener);
            } else {
                postStopRefresh();
            }
        }

        mBarProgress = 0;
    }

    private void postStopRefresh() {
        if (mTopViewListerner != null) {
            mTopViewListerner.reset();
        }

        mRefreshCycleState = STATE_NO_REFRESH;
        // The toast appears only for an explicit success or failure; stopRefresh() without an
        // argument shows none.
        if (mRefreshResult != REFRESH_RESULT_NULL) {
            mToastView.activate(mRefreshResult > 0);
        }
    }

    private void hideRefresh() {
        // Keeps isRefresh true while the header slides away.
        mRefreshCycleState = STATE_IN_REFRESH_UNHOVERED;
        startShrinkAnimation(mCurHeadBottom, mOriginalHeadBottom, mJustReturnListener);
    }

    @Override
    public boolean isRefresh() {
        // Pre-refresh and post-refresh are deliberately excluded.
        return mRefreshCycleState == STATE_IN_REFRESH_HOVERED ||
                mRefreshCycleState == STATE_IN_REFRESH_UNHOVERED;
    }

    /**
     * Clamps to 0..100 and redraws only the bar strip at the top.
     */
    public void setTopBarProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }

        mBarProgress = progress;
        postInvalidateDelayed(10, 0, 0, getMeasuredWidth(), mProgressBarHeight);
    }
    
    /**
     * Force to trigger refresh and show the top progress bar.
     */
    public void forceToRefresh() {
    	// Enters the refresh state without moving the header or calling the refresh listener; the
    	// bar starts at 5%.
    	if (!isRefresh()) {
        	clearAnimation();
        	releaseRefresh();
        	mRefreshCycleState = STATE_IN_REFRESH_UNHOVERED;
        	mBarProgress = 5;
        	invalidate();
    	}
    }

    /**
     * Force to trigger refresh and hold on the refresh view.
     */
    public void forceToRefreshAndHover() {
    	// Moves the header to its full height while in pre-refresh, so the header gets no offset
    	// update and startRefresh still calls the listener.
    	clearAnimation();
        //[hack] PullToRefreshLayout In refresh cycle detection depends on the result of releaseRefresh() directly.
    	releaseRefresh();
		updateOffsetAndStateForRefresh(mPullDownViewHeight);
    	startRefresh();
    }

    /**
     * Unlike isRefresh, this counts pre-refresh and post-refresh too.
     */
    private boolean isInRefreshCycle() {
        return mRefreshCycleState != STATE_NO_REFRESH;
    }

    private void clearCacheDownEvent() {
    	if (mDownEvent != null) {
    		mDownEvent.recycle();
    		mDownEvent = null;
    	}
    }

    /**
     * Base shrink listener: it blocks touches during the animation, moves the views each frame,
     * and clears the cached down event at the end; subclasses run their own step before calling
     * super.onShrinkEnd.
     */
    private class ShrinkAnimationListernerBase implements ShrinkAnimationListerner {

        @Override
        public void onShrinkStart() {
            mIsAnimation = true;
        }

        @Override
        public void onShrinkProcess(int postion) {
            updateOffsetAndStateForRefresh(postion);
        }

        @Override
        public void onShrinkEnd() {
            mIsAnimation = false;
            clearCacheDownEvent();
        }
    }

    /**
     * Carries the header's bottom offset to the header's onUpdateState.
     */
    public static class OffsetData extends BaseData {
        private static final long serialVersionUID = 8652881889216134823L;

        public int mOffset;
        public OffsetData(int offset) {
        	mOffset = offset;
        }
    }
}
