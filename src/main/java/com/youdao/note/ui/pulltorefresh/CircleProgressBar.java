/*
 * Draws a circular stroke inside a FrameLayout, either as a fixed arc that grows clockwise from
 * the top with the progress value or, while running, as two 140-degree arcs on opposite sides that
 * keep turning. The spinner mode keeps animating because draw calls invalidate on each pass until
 * stopRunning clears the flag. Arc angles come from the time elapsed since startRunning, with one
 * full turn every second.
 */
package com.youdao.note.ui.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.youdao.corp.R;

public class CircleProgressBar extends FrameLayout {

    private boolean mIsRunning = false;

    private float mProgess = 0;
    /**
     * Stroke width in raw pixels, not scaled by screen density.
     */
    private int mStrokeWidth = 3;
    private Paint mPaint;
    private final int mStrokeColor;

    private long mStartTime;
    private RectF mOval;

    private static final int ANIMATION_DURATION_MS = 1000;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips its own drawing by default, so this is needed for the draw override
        // to paint the arcs.
        setWillNotDraw(false);
        mOval = new RectF();
        mPaint = new Paint();
        mStrokeColor = getResources().getColor(R.color.group_pull_to_refresh_text);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int radius = Math.min(getWidth(), getHeight());
        // Shrinks the radius so the stroke stays inside the view, e.g. a 50x40 view gives min 40,
        // then (40 - 3*2) / 2 = 17.
        radius = (radius - mStrokeWidth * 2) / 2;

        int xc = getWidth() / 2;
        int yc = getHeight() / 2;

        mOval.left = xc - radius;
        mOval.right = xc + radius;
        mOval.top = yc - radius;
        mOval.bottom = yc + radius;

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);

        if (mIsRunning) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            // Only the position within the current one-second turn matters, e.g. 2350 ms elapsed
            // gives 350, a normalized time of 0.35 and a start angle of -90 + 126 = 36 degrees.
            long diff = (time - mStartTime) % ANIMATION_DURATION_MS;
            float normalizedTime = (float) diff / (float) ANIMATION_DURATION_MS;

            float startAngle = -90 + 360 * normalizedTime;
            float mSweepAngle = 140;
            canvas.drawArc(mOval, startAngle, mSweepAngle, false, mPaint);
            // The second arc starts half a turn after the first, so the two 140-degree arcs sit
            // opposite each other with 40-degree gaps.
            startAngle += 180;
            canvas.drawArc(mOval, startAngle, mSweepAngle, false, mPaint);
            // Asks for another frame right away, which keeps the spinner turning until
            // stopRunning.
            invalidate();
        } else {
            // Angle -90 is the top of the circle, so a progress of 0.25 sweeps 90 degrees
            // clockwise to the right side.
            canvas.drawArc(mOval, -90, 360 * mProgess, false, mPaint);
        }

    }

    /**
     * @param progress
     *            Progress to set, float number in range of [0, 1] and 1 means
     *            that the progress is done.
     */
    public void setProgress(float progress) {
        // Values outside [0, 1] are clamped, so a progress of 1.4 draws a full circle.
        if (progress > 1) {
            progress = 1;
        } else if (progress < 0) {
            progress = 0;
        }
        mProgess = progress;
        invalidate();
    }

    public void startRunning() {
        // The guard keeps a repeated call from resetting the start time, so the spinner does not
        // jump back.
        if (!mIsRunning) {
            mIsRunning = true;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            invalidate();
        }
    }

    public void stopRunning() {
        if (mIsRunning) {
            mIsRunning = false;
            invalidate();
        }
    }

}
