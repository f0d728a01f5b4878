/*
 * A header view shown above the list that inflates a layout with a circular progress bar, an arrow
 * and three labels, and reacts to the pull-to-refresh layout's callbacks. onUpdateState maps the
 * pull offset to the progress fill and rotates the arrow when the offset crosses the trigger
 * point. onRefresh shows only the refreshing label, and reset brings back the pulling look.
 */
package com.youdao.note.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;

public class PullToRefreshTopView extends RelativeLayout implements PullToRefreshBase.PullHeadViewListerner {

    /**
     * Given in dp; at density 2 they become 140 px and 90 px.
     */
    private static final int TRIGGER_POINT = 70;
    private static final int PROGRESS_START = 45;

    private final int mTriggerPoint;
    private final int mProgressStart;

    private CircleProgressBar mProgressBar;
    private RotateAnimation mAnticlockwise =
        new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
    private RotateAnimation mClockwise =
        new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
    private ImageView mArrow;
    private TextView mTextPull;
    private TextView mTextRelease;
    private TextView mTextRefresh;

    private boolean mIsArrowDown = true;

    public PullToRefreshTopView(Context context) {
        this(context, null);
    }

    public PullToRefreshTopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.merge_pull_to_refresh_top_view, this, true);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        mTriggerPoint = (int) (displayMetrics.density * TRIGGER_POINT);
        mProgressStart = (int) (displayMetrics.density * PROGRESS_START);

        mProgressBar = (CircleProgressBar) findViewById(R.id.pull_circle);
        mArrow = (ImageView) findViewById(R.id.arrow);
        mTextPull = (TextView) findViewById(R.id.text_pull);
        mTextRelease = (TextView) findViewById(R.id.text_release);
        mTextRefresh = (TextView) findViewById(R.id.text_refresh);
    }

    @Override
    public int getTriggerPoint() {
        return mTriggerPoint;
    }

    @Override
    public void onUpdateState(BaseData data) {
    		int offset = 0;
            // Data that isn't OffsetData, or null, is treated as offset 0.
            try{
                PullToRefreshLayout.OffsetData offsetData = (PullToRefreshLayout.OffsetData) data;
                offset = offsetData.mOffset;
            }catch(Exception e) {}

        // The arrow points down while below the trigger, and it rotates only when that side
        // changes.
        boolean state = (offset < mTriggerPoint);
        if (state != mIsArrowDown) {
            mIsArrowDown = !mIsArrowDown;
            changeArrowDirction(mIsArrowDown);
        }
        // Example at density 2: offset 115 gives (115-90)/(140-90) = 0.5; the value is negative
        // below the start and above 1 past the trigger, and is passed as is.
        mProgressBar.setProgress((float) (offset - mProgressStart) / (mTriggerPoint - mProgressStart));
    }

    @Override
    public void onRefresh() {
        mArrow.clearAnimation();

        mProgressBar.setVisibility(View.INVISIBLE);
        mArrow.setVisibility(View.INVISIBLE);
        mTextPull.setVisibility(View.INVISIBLE);
        mTextRelease.setVisibility(View.INVISIBLE);
        mTextRefresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void reset() {
        // Matches the unrotated arrow left by onRefresh's clearAnimation, so the next crossing
        // rotates it correctly.
        mIsArrowDown = true;
        mProgressBar.setVisibility(View.VISIBLE);
        mArrow.setVisibility(View.VISIBLE);
        mTextPull.setVisibility(View.VISIBLE);
        mTextRelease.setVisibility(View.INVISIBLE);
        mTextRefresh.setVisibility(View.INVISIBLE);
    }

    private void changeArrowDirction(boolean isDown) {
        mArrow.clearAnimation();
        RotateAnimation anim = null;
        if (isDown) {
            anim = mClockwise;
            mTextPull.setVisibility(View.VISIBLE);
            mTextRelease.setVisibility(View.INVISIBLE);

        } else {
            anim = mAnticlockwise;
            mTextRelease.setVisibility(View.VISIBLE);
            mTextPull.setVisibility(View.INVISIBLE);
        }
        // The shared animation object is reset so it can replay; fillAfter keeps the arrow at its
        // final angle.
        anim.reset();
        anim.setDuration(250);
        anim.setFillAfter(true);

        mArrow.startAnimation(anim);
    }
}
