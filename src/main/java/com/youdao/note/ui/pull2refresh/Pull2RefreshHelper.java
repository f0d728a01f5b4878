/*
 * Adds a pull-to-refresh header to a ListView and drives it from the list's touch events. The
 * header's position is its top padding: finger moves grow or shrink the padding, and hiding sets
 * it to minus the header height plus the original padding. As the pull grows, the state moves from
 * IDEL to PULL_TO_REFRESH to RELEASE_TO_REFRESH. On release it moves to REFRESHING, where the
 * listener is called, and onRefreshComplete returns it to IDEL. init must run once before any
 * other call, since it creates the header views and measures their height.
 */
package com.youdao.note.ui.pull2refresh;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.StringUtils;

public class Pull2RefreshHelper implements IPull2Refresh {

    /**
     * Supplies the last-update time shown in the header; without a provider, the user's last sync
     * time from the application's data is used.
     */
    public interface OnGetLastUpdateProvider {
        public long getLastUpdateTime();
    }

    /**
     * Milliseconds a touch must last before a pull can reach RELEASE_TO_REFRESH.
     */
    private static final long DELTA_TIME_ENABLE_SYNC = 500;

    // Message what
    private static final int MESSAGE_RESTORE_POS = 0;
    private static final int MESSAGE_RESTORE_REFRESHING = 1;

    // Refresh state
    public static final int PULL_TO_REFRESH = 2;
    public static final int RELEASE_TO_REFRESH = 3;
    public static final int REFRESHING = 4;
    public static final int IDEL = 5;

    private ImageView mRefreshViewImage;
    private ImageView mPullRefreshViewImage;
    private int mRefreshState;
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;

    private int mRefreshOriginalTopPadding;
    private int mLastMotionY = -1;

    private TextView mRefreshViewText;
    private TextView mRefreshViewLastUpdated;

    private int mRefreshViewHeight;
    private ViewGroup mRefreshView;

    private int mPullTextResId = R.string.pull_to_refresh_pull_label;
    private int mReleaseTextResId = R.string.pull_to_refresh_release_label;
    private int mRefreshTextResId = R.string.pull_to_refresh_refreshing_label;

    private LayoutInflater mInflater;
    private ListView mList;
    private Context mContext;

    private OnRefreshListener mOnRefreshListener;
    private OnGetLastUpdateProvider mOnGetLastUpdateProvider;

    private boolean mConsumeEvent = false;

    /**
     * Steps the header padding back toward a target in small timed increments; each message
     * rechecks the padding and queues the next step until the target is reached.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int currentPaddingTop = mRefreshView.getPaddingTop();

            switch (msg.what) {
                case MESSAGE_RESTORE_POS:
                    if (currentPaddingTop > mRefreshOriginalTopPadding) {
                        // Moves 10 pixels every 50 ms, clamped at the original padding: from 35
                        // with an original of 0, it goes 25, 15, 5, 0 and stops.
                        updateHeaderPadding(Math.max(currentPaddingTop - 10, mRefreshOriginalTopPadding));
                        sendEmptyMessageDelayed(MESSAGE_RESTORE_POS, 50);
                    }
                    break;
                case MESSAGE_RESTORE_REFRESHING:
                    if (currentPaddingTop > mRefreshOriginalTopPadding + mRefreshViewHeight) {
                        // Settles at the original padding plus the header height, 20 pixels every
                        // 20 ms: from 130 with 0 and 60, it goes 110, 90, 70, 60.
                        updateHeaderPadding(Math.max(currentPaddingTop - 20, mRefreshOriginalTopPadding
                                                + mRefreshViewHeight));
                        sendEmptyMessageDelayed(MESSAGE_RESTORE_REFRESHING, 20);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Package-private; the owning list creates the helper and must call init before using it.
     */
    Pull2RefreshHelper(Context context, ListView list) {
        mList = list;
        mContext = context;
    }

    void init() {
        // Load all of the animations we need in code rather than through XML
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRefreshView = (ViewGroup)mInflater.inflate(R.layout.pull_to_refresh_header, mList, false);
        mRefreshViewText = (TextView)mRefreshView.findViewById(R.id.pull_to_refresh_text);
        mRefreshViewImage = (ImageView)mRefreshView.findViewById(R.id.pull_to_refresh_arrow);
        mPullRefreshViewImage = (ImageView)mRefreshView.findViewById(R.id.pull_to_refresh_image);
        mRefreshView.findViewById(R.id.pull_to_refresh_progress);
        mRefreshViewLastUpdated = (TextView)mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);

        // init the padding
        measureView(mRefreshView);
        // This padding from the layout is the resting value that every clamp and hide below is
        // measured from.
        mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
        mRefreshState = IDEL;

        // Add the Refresh header view to the ListView, and measure it so we can get its height.
        mList.addHeaderView(mRefreshView);
        // The height comes from measureView above, since the header has not been laid out yet at
        // this point.
        mRefreshViewHeight = mRefreshView.getMeasuredHeight();
    }

    public void hideRefreshView() {
        // With a height of 60 and an original padding of 10, the top padding becomes -70, which
        // pushes the header content above its visible area.
        updateHeaderPadding(-(mRefreshViewHeight + mRefreshOriginalTopPadding));
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setLastUpdated(CharSequence lastUpdated) {
        if (lastUpdated != null) {
            mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
            mRefreshViewLastUpdated.setText(lastUpdated);
        } else {
            // INVISIBLE keeps the line's space, so the header height does not change.
            mRefreshViewLastUpdated.setVisibility(View.INVISIBLE);
        }
    }

    private boolean enableRefresh = true;

    public void enableRefresh(boolean isEnable) {
        enableRefresh = isEnable;
    }

    /**
     * Always returns false, so the list still handles every event after the helper has tracked it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (enableRefresh) {
            // A new touch cancels any pending restore steps, so they do not move the header
            // against the finger.
            mHandler.removeMessages(MESSAGE_RESTORE_POS);
            mHandler.removeMessages(MESSAGE_RESTORE_REFRESHING);
            boolean enablePull = false;

            // Uses the oldest batched sample when the event carries history, and the current
            // position otherwise.
            int y =
                    event.getHistorySize() > 0 ? (int)event.getHistoricalY(0) : (int)event.getY();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    mLastMotionY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    // The state becomes REFRESHING before the listener is called. A header that is
                    // refreshing stays shown until onRefreshComplete.
                    if (mRefreshState == RELEASE_TO_REFRESH) {
                        moveToState(REFRESHING);
                        onRefresh();
                    } else if (mRefreshState != REFRESHING) {
                        moveToState(IDEL);
                    }
                    // Reset the Y Motion
                    mConsumeEvent = false;
                    mLastMotionY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mRefreshState != REFRESHING) {
                        moveToState(IDEL);
                    }
                    mConsumeEvent = false;
                    mLastMotionY = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // -1 means no down was seen or the last gesture has ended, so the first move
                    // becomes the baseline.
                    if (mLastMotionY < 0) // Check if we have a sane value
                        mLastMotionY = y;
                    // Pulling starts only when the header bottom reaches its full height, the
                    // state is idle, and the finger has moved down more than half the header
                    // height: with a height of 60, more than 30 pixels.
                    if (mRefreshView.getBottom() >= mRefreshView.getHeight()
                            && mRefreshState == IDEL && y - mLastMotionY > mRefreshViewHeight / 2) {
                        moveToState(PULL_TO_REFRESH);
                    }
                    // Release becomes possible only once the gesture is older than
                    // DELTA_TIME_ENABLE_SYNC.
                    if (SystemClock.uptimeMillis() - event.getDownTime() > DELTA_TIME_ENABLE_SYNC) {
                        enablePull = true;
                    }
                    if (mRefreshState != IDEL) {
                        applyHeaderPadding(event);
                        updateRefreshState(enablePull);
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Replays every batched sample and then the current position, so each movement adds its own
     * delta and mLastMotionY ends at the latest Y.
     */
    private void applyHeaderPadding(MotionEvent ev) {
        // Let the user scroll the list header
        final int pointerCount = ev.getHistorySize();

        for (int p = 0; p < pointerCount; p++) {
            if (mRefreshState != IDEL) {
                final int historicalY = (int)ev.getHistoricalY(p);
                // AKA pullSize
                int yDiff = historicalY - mLastMotionY;
                applyTopPadding(yDiff);
                mLastMotionY = historicalY;
            }
        }
        applyTopPadding((int)(ev.getY() - mLastMotionY));
        mLastMotionY = (int)ev.getY();
    }

    /**
     * Downward moves are damped (a 13-pixel move adds 10) and upward ones apply in full; the
     * result is clamped to no less than the original padding and, in portrait, no more than a
     * third of the list height.
     */
    private void applyTopPadding(int yDiff) {
        int topPadding;
        if (yDiff > 0) {
            // Since the padding always exceeds itself minus 20, this means that while refreshing,
            // downward moves are ignored whenever the padding is above the original.
            if (mRefreshState == REFRESHING
                    && mRefreshView.getPaddingTop() > Math.max(mRefreshView.getPaddingTop() - 20,
                            mRefreshOriginalTopPadding)) {
                return;
            }
            mConsumeEvent = true;
            topPadding = mRefreshView.getPaddingTop() + (int)(yDiff / 1.3);
        } else
            topPadding = mRefreshView.getPaddingTop() + yDiff;
        if (topPadding < mRefreshOriginalTopPadding)
            topPadding = mRefreshOriginalTopPadding;
        if (isPortrait() && topPadding > mList.getHeight() / 3)
            topPadding = mList.getHeight() / 3;
        mRefreshView.setPadding(mRefreshView.getPaddingLeft(), topPadding,
                mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
    }

    private void updateHeaderPadding(int topPadding) {
        mRefreshView.setPadding(mRefreshView.getPaddingLeft(), topPadding,
                mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
    }

    private void resetHeaderPadding() {
        updateHeaderPadding(mRefreshOriginalTopPadding);
    }

    /**
     * Measures the mRefreshView
     *
     * @param child view to be measured.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Width is resolved against a parent size of zero; a positive fixed height is used
        // exactly, and anything else is measured unbounded so the header wraps its content.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
                    View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void updateRefreshState(boolean enablePull) {

        if (mRefreshState != REFRESHING) {
            // Release needs the header bottom at 1.25 times its height and a long enough gesture:
            // with a height of 60, a bottom at 75 or more; otherwise the state falls back to
            // PULL_TO_REFRESH.
            if (mRefreshView.getBottom() >= mRefreshViewHeight * 1.25 && enablePull) {
                if (mRefreshState != RELEASE_TO_REFRESH)
                    moveToState(RELEASE_TO_REFRESH);
            } else {
                if (mRefreshState != PULL_TO_REFRESH)
                    moveToState(PULL_TO_REFRESH);
            }
        }
    }

    /**
     * Repeating the current state does nothing, so animations and texts are reset only on a real
     * change; an unknown value leaves the state as it was.
     */
    public void moveToState(int state) {
        if (mRefreshState == state) {
            return;
        }

        switch (state) {
            case PULL_TO_REFRESH:
                mRefreshViewImage.setVisibility(View.VISIBLE);
                mPullRefreshViewImage.setVisibility(View.GONE);
                mRefreshViewText.setText(mPullTextResId);
                mRefreshViewImage.clearAnimation();
                // Turns the arrow back from -180 to 0 degrees.
                mRefreshViewImage.startAnimation(mReverseFlipAnimation);
                if (mOnGetLastUpdateProvider == null) {
                    YNoteApplication mYNote = YNoteApplication.getInstance();
                    setLastUpdated(StringUtils.getLastSyncTime(
                            mYNote.getDataSource().getUserMeta().getLastSynceTime()));
                } else
                    setLastUpdated(StringUtils.getLastSyncTime(
                            mOnGetLastUpdateProvider.getLastUpdateTime()));
                mRefreshState = PULL_TO_REFRESH;
                break;

            case REFRESHING:
                // The header returns to its resting padding and stays visible while the refresh
                // runs.
                updateHeaderPadding(mRefreshOriginalTopPadding);
                mRefreshViewImage.clearAnimation();
                mRefreshViewImage.setVisibility(View.GONE);
                mPullRefreshViewImage.setVisibility(View.VISIBLE);
                mRefreshViewText.setText(mRefreshTextResId);
                mRefreshState = REFRESHING;
                break;

            case RELEASE_TO_REFRESH:
                mRefreshViewImage.setVisibility(View.VISIBLE);
                mPullRefreshViewImage.setVisibility(View.INVISIBLE);
                mRefreshViewText.setText(mReleaseTextResId);
                mRefreshViewImage.clearAnimation();
                // Rotates the arrow to -180 degrees; fill-after keeps it there until the next
                // animation.
                mRefreshViewImage.startAnimation(mFlipAnimation);
                mRefreshState = RELEASE_TO_REFRESH;
                break;

            case IDEL:
                mRefreshState = IDEL;
                // Uses the same negative padding as hideRefreshView, so going idle hides the
                // header.
                updateHeaderPadding(-(mRefreshViewHeight + mRefreshOriginalTopPadding));
                break;
        }
    }

    public void onRefresh() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete(CharSequence lastUpdated) {
        setLastUpdated(lastUpdated);
        onRefreshComplete();
    }

    public void onRefreshComplete() {
        // Acts only when a pull or refresh is showing; it then hides the header and returns the
        // list to its first row.
        if (mRefreshState != IDEL) {
            moveToState(IDEL);
            mList.setSelection(0);
            mList.scrollTo(0, 0);
        }
    }

    /**
     * New texts take effect at the next state change, since texts are set only in moveToState.
     */
    public void setNoticeText(int pull, int release, int refresh) {
        mPullTextResId = pull;
        mReleaseTextResId = release;
        mRefreshTextResId = refresh;
    }

    public void setOnGetLastUpdateProvider(OnGetLastUpdateProvider provider) {
        mOnGetLastUpdateProvider = provider;
    }

    /**
     * Decides whether the pull is capped at a third of the list height.
     */
    public boolean isPortrait() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
