/*
 * Gives pull-to-refresh containers a shared FrameLayout base. Subclasses register the child ids
 * that may be shown, and onMeasure hides every other child before layout. A nested Handler runs
 * shrink animations: it moves a position from a start value to a target in steps that depend on
 * elapsed time, sends a message every FAKE_FRAME_TIME ms and reports each step to a listener held
 * by weak reference. The base also offers the touch slop, a check for whether a child can still
 * scroll up, and a linear decay for pull distance, and declares the listener interfaces for the
 * refresh and header callbacks.
 */
package com.youdao.note.ui.pulltorefresh;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to provide a base PullToRefresh View.
 */
public abstract class PullToRefreshBase extends FrameLayout {

    /**
     * Only one animation runs per handler at a time, because each start overwrites the shared
     * from, to and time fields.
     */
    protected static class ShrinkAnimationHandler extends Handler {
        private static final int ANIMATION_MAX_STEP = 18;

        private int mAnimTargetPos;
        /**
         * Held weakly so a running animation does not keep its listener alive; if the listener is
         * collected, the steps continue but no callbacks are made.
         */
        private WeakReference<ShrinkAnimationListerner> mListener = null;
        private int mAnimTime;
        private long mPreAnimationTime;
        private int mFrom;
        private int mTo;
        private int mMessageId;
        /**
         * The largest move per frame is 18 dp converted to pixels for the application's screen.
         */
        protected final int mAnimMaxStep = ScreenUtils.dip2px(YNoteApplication
                .getInstance().getApplicationContext(), ANIMATION_MAX_STEP);

        public void startShrinkAnimation(int from, int to, ShrinkAnimationListerner listerner,
                int messageId, int time) {
            // Cancels any pending frame with the same id before the fields are reset, so an
            // earlier animation using that id stops.
            removeMessages(messageId);
            mPreAnimationTime = AnimationUtils.currentAnimationTimeMillis();
            mFrom = from;
            mTo = to;
            mAnimTime = time;
            mListener = new WeakReference<ShrinkAnimationListerner>(listerner);
            mAnimTargetPos = mFrom;
            if (mListener.get() != null) {
                mListener.get().onShrinkStart();
            }
            mMessageId = messageId;
            sendEmptyMessage(mMessageId);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages with the id from the latest start are handled, and other ids are
            // ignored.
            if (msg.what == mMessageId) {
                long curTime = AnimationUtils.currentAnimationTimeMillis();
                // The step is proportional to the time since the last frame, e.g. from 0 to -300
                // over 300 ms with 16 ms elapsed gives 16 * -300 / 300 = -16. The time argument
                // must be non-zero because it is the divisor here.
                int step = (int) ((curTime - mPreAnimationTime) * (mTo - mFrom) / mAnimTime);
                // A step of zero becomes 1 or -1 toward the target so the animation always moves,
                // and any step is clamped to mAnimMaxStep.
                step = stepPostProcess(step, mFrom, mTo);
                mAnimTargetPos += step;
                // Snaps to the target once the position overshoots, e.g. from 0 to -300 a position
                // of -310 is out of range and becomes -300.
                if (outOfRange(mAnimTargetPos, mFrom, mTo)) {
                    mAnimTargetPos = mTo;
                }
                // The next step then uses only the time since this frame, not the time since the
                // start.
                mPreAnimationTime = curTime;

                if (mListener.get() != null) {
                    mListener.get().onShrinkProcess(mAnimTargetPos);
                }

                // Once the target is reached, pending frames are dropped, onShrinkEnd is called
                // once and the listener reference is cleared.
                if (mAnimTargetPos == mTo) {
                    removeMessages(mMessageId);
                    if (mListener != null) {
                        if (mListener.get() != null) {
                            mListener.get().onShrinkEnd();
                        }
                        mListener.clear();
                    }
                } else {
                    sendEmptyMessageDelayed(mMessageId, FAKE_FRAME_TIME);
                }
            }
        }

        private boolean outOfRange(int pos, int from, int to) {
            // True only when the position lies past the target on the far side from the start;
            // when from equals to it is always false.
            return (pos > to || from > to) && (pos < to || from < to);
        }

        private int stepPostProcess(int step, int from, int to) {
            if (step == 0) {
                if (from > to) {
                    step = -1;
                } else if (from < to) {
                    step = 1;
                }
            }
            if (step > mAnimMaxStep) {
                step = mAnimMaxStep;
            }
            if (step < -mAnimMaxStep) {
                step = -mAnimMaxStep;
            }

            return step;
        }
    }

    protected interface ShrinkAnimationListerner {
        public void onShrinkStart();

        public void onShrinkProcess(int targetPos);

        public void onShrinkEnd();
    }

    /**
     * Delay in milliseconds between animation frames.
     */
    public static final long FAKE_FRAME_TIME = 10;

    public abstract boolean isRefresh();

    public abstract void stopRefresh(boolean success);

    protected abstract void startRefresh();

    /**
     * Distance in pixels a touch must move before it counts as a drag, scaled for the device by
     * ViewConfiguration.
     */
    protected final int mTouchSlop;

    /**
     * Ids of the children allowed to stay visible, checked by onMeasure.
     */
    private List<Integer> mAllValidId = new ArrayList<Integer>();

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        setWillNotDraw(false);
    }

    protected final void addValidId(int id) {
        // A repeated id is only logged and not added again, so each id appears once.
        if (mAllValidId.contains(id)) {
            Log.w(this.getClass().getSimpleName(), "View id:" + id + " has alreadly added!");
        } else {
            mAllValidId.add(id);
        }
    }

    final Integer[] getAllValidId() {
        // Returns a new array, so changes to it do not affect the registered list.
        return mAllValidId.toArray(new Integer[mAllValidId.size()]);
    }

    final boolean isValidId(int id) {
        for (int validId : mAllValidId) {
            if (validId == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child whose id was not registered is set to GONE before measuring, so it takes no
        // space. The change is never undone here.
        int childCnt = getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View view = getChildAt(i);
            if (!isValidId(view.getId())) {
                view.setVisibility(View.GONE);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected final boolean canViewScrollUp(View view) {
        // Before Ice Cream Sandwich, a list counts as able to scroll up when an item above the
        // first one is scrolled off, or when the first child's top is above the top padding. Other
        // views count as scrollable when scrollY is positive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                        || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
            } else {
                return (view.getScrollY() > 0);
            }
        } else {
            // A negative direction asks whether the view can scroll up, toward its start.
            return ViewCompat.canScrollVertically(view, -1);
        }
    }

    protected final float pullDownDecay(float delta, float decayRatio) {
        // Linear scaling, e.g. a 100-pixel move with a ratio of 0.5 pulls the view 50 pixels.
        return delta * decayRatio;
    }

    /**
     * Listener used when receive a refresh message.
     */
    public interface PullToRefreshListerner {
        /**
         * Callback when do the refresh work.
         * 
         * @return true if the update data is successful.
         */
        public boolean onRefresh();
    }

    public interface DynamicView {
        void onUpdateState(BaseData baseData);
    }

    /**
     * Listener used when receive a refresh message.
     */
    public interface PullHeadViewListerner extends DynamicView{

        public void onRefresh();

        void reset();

        public int getTriggerPoint();
    }
}
