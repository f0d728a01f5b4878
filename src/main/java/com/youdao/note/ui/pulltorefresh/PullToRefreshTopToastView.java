/*
 * Draws a colored banner reporting refresh success or failure that slides down from the parent's
 * top edge, holds, and slides back up. activate stores the result and start time, and the parent's
 * draw calls draw. draw works out the slide offset from elapsed time and keeps asking the parent
 * to redraw the banner strip until the full duration has passed.
 */
package com.youdao.note.ui.pulltorefresh;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.youdao.corp.R;

class PullToRefreshTopToastView {
    private static final int BG_FAIL_COLOR = 0xFFAEB2C3;
    private static final int BG_SUCCESS_COLOR = 0xFF6ED174;
    private static final int FONT_COLOR = 0xFFFFFFFF;
    private static final int FONT_SIZE = 16;
    private static final int TOAST_VIEW_HEIGHT = 30;

    private boolean mActiveResult;
    private Paint mPaint;
    private Paint.FontMetrics mMetrics;
    private Rect mRect;

    private final int mMediumAnimTime;
    private final int mFontSize;
    private final int mTotalTime;
    private final int mHeight;

    private boolean mIsActive;
    private long mStartTime;
    private View mParent;

    PullToRefreshTopToastView(View parent) {
        mParent = parent;

    		// Each phase lasts 333 ms (in, hold, out), 999 ms in total.
    		mMediumAnimTime = 333;
    		mTotalTime = mMediumAnimTime * 3;

        DisplayMetrics displayMetrics = parent.getResources().getDisplayMetrics();
        mHeight = (int) (displayMetrics.density * TOAST_VIEW_HEIGHT);
        mFontSize = (int) (displayMetrics.scaledDensity * FONT_SIZE);

        mPaint = new Paint();
        mMetrics = new Paint.FontMetrics();
        mRect = new Rect();
    }

    public void draw(Canvas canvas) {
    		if (mIsActive) {
    			long mCurTime = AnimationUtils.currentAnimationTimeMillis();

    			long timeEllapse = mCurTime - mStartTime;
    			long timeOffset = timeEllapse;
    			// Slides in from 0 to 333 ms, is clamped to full height until 666 ms, then slides
    			// out; e.g. at 800 ms timeOffset is 199 and the offset is about 0.6 of the height.
    			if (timeEllapse > mMediumAnimTime * 2) {
    				timeOffset = mTotalTime - timeEllapse;
    			}

    			int offset = (int) (mHeight * timeOffset / mMediumAnimTime);
    			if (offset > mHeight) {
    				offset = mHeight;
    			}
    			innerDraw(canvas, offset);

    			// The last frame is drawn with an offset near zero before the banner turns itself
    			// off.
    			if (timeEllapse >= mTotalTime) {
	    			deactivate();
	    		} else {
    				mParent.postInvalidateDelayed(10, 0, 0, mParent.getMeasuredWidth(), mHeight);
    			}
    		}
    }

    private void innerDraw(Canvas canvas, int offset) {
    		int bgColor = 0;
    		if (mActiveResult) {
    			bgColor = BG_SUCCESS_COLOR;
    		} else {
    			bgColor = BG_FAIL_COLOR;
    		}

    		String stateStr = mParent.getResources().getString(mActiveResult ? R.string.refresh_succ_state : R.string.refresh_fail_state);
        mPaint.setAntiAlias(true);
        mPaint.setColor(bgColor);
    		// The rectangle starts just above the top edge and is shifted down, so its bottom edge
    		// sits at the offset.
    		mRect.set(0, -mHeight, mParent.getMeasuredWidth(), 0);
    		mRect.offset(0, offset);
        canvas.drawRect(mRect, mPaint);

        mPaint.setColor(FONT_COLOR);
        mPaint.setTextSize(mFontSize);
        mPaint.getFontMetrics(mMetrics);

        int textWidth = (int) mPaint.measureText(stateStr);
        int hor_margin = (mParent.getMeasuredWidth() - textWidth) / 2;
        hor_margin =  hor_margin < 0 ? 0 : hor_margin;
        // Font height is bottom minus top (top is negative); the margin centers it in the banner,
        // and the baseline is margin minus top, relative to the moving rectangle.
        int ver_margin = (int) ((mHeight - mMetrics.bottom + mMetrics.top) / 2);
        ver_margin = ver_margin < 0 ? 0 : ver_margin;

        int text_x = hor_margin;
        int text_y = (int) (ver_margin - mMetrics.top + mRect.top);
        canvas.drawText(stateStr, text_x, text_y, mPaint);
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void activate(boolean result) {
        mIsActive = true;
        mActiveResult = result;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();

        mParent.postInvalidate();
    }

    private void deactivate() {
        mIsActive = false;
    }
}
