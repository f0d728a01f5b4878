/*
 * Draws a horizontal level meter of 3-pixel columns, alternating bars and transparent gaps, with
 * bars left of the current level blue and the rest grey. setVolume rescales each reading against
 * the smallest and largest readings seen so far and repaints.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VolumeView extends View {
    private static final int COVER = 0x4B000000;
    private static final int INTERVAL_GREY = 0xFFC9C9C9;
    private static final int START_COLOR = 0xFF9EC4E4;
    private static final int END_COLOR = 0xFF4186C4;
    private static final int DEFAULT_CELL_SPACEHTIGHT = 1;
    private static final int DEFAULT_CELL_HEIGHT = 3;
    private static final int DEFAULT_WIDTH = 3;
    private static final int SHADOW_HEIGHT = 0;

    /**
     * Per-channel difference between END_COLOR and START_COLOR, end minus start.
     */
    private static final int A_DIFF = Color.alpha(END_COLOR) - Color.alpha(START_COLOR);
    private static final int R_DIFF = Color.red(END_COLOR) - Color.red(START_COLOR);
    private static final int G_DIFF = Color.green(END_COLOR) - Color.green(START_COLOR);
    private static final int B_DIFF = Color.blue(END_COLOR) - Color.blue(START_COLOR);

    private double mVolume = 0;
    private double mMinVolume = 0;
    private double mMaxVolume = 0.1;
    private Paint mPaint = new Paint();
    private Paint tranPaint = new Paint();
    private int mCellHeight;

    public VolumeView(Context context) {
        this(context, null);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int shadowHeight = 0;

        int mHeight = getHeight();
        int mWidth = getWidth();

        // Number of 3-pixel columns; even indexes are bars, odd ones are gaps drawn with
        // transparent paint, which leaves the canvas unchanged.
        int mCell = mWidth / DEFAULT_WIDTH;

        tranPaint.setColor(Color.TRANSPARENT);
        for (int i = 0; i < mCell; i++) {
            if (i % 2 == 0) {
                // A bar is lit when its right edge is left of width times level: with width 300
                // and level 0.5 the limit is 150, so column 48 (edge 147) is blue and column 50
                // (edge 153) grey.
                if ((i + 1) * 3 < mWidth * mVolume)
                    mPaint.setColor(Color.rgb(90, 160, 255));
                else
                    mPaint.setColor(INTERVAL_GREY);
                canvas.drawRect(i * 3, 0, (i + 1) * 3, mHeight, mPaint);

                // shadowHeight is 0, so this top band and the white bottom band have zero height.
                mPaint.setColor(COVER);
                canvas.drawRect(i * 3, 0, (i + 1) * 3, 0 + shadowHeight, mPaint);

                mPaint.setColor(Color.WHITE);
                canvas.drawRect(i * 3, mHeight - shadowHeight, (i + 1) * 3, mHeight, mPaint);
            } else {
                mPaint.setColor(Color.TRANSPARENT);
                canvas.drawRect(i * 3, 0, (i + 1) * 3, mHeight, mPaint);
            }

        }

    }

    public void drawCellRect(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        int cell = 15;
        for (int i = 0; i < cell; i++) {
            if (i % 2 == 0) {
                // Even rows start at (i/2)*4 and are 3 pixels tall, leaving 1-pixel gaps: row 0 at
                // 0, row 2 at 4, row 14 at 28.
                int tmp = i / 2 * 3 + i / 2 * 1;
                canvas.drawRect(left, tmp, right, tmp + 3, paint);
            } else {
                int tmp = (i + 1) / 2 * 3 + i / 2 * 1;
                canvas.drawRect(left, tmp, right, tmp + 3, tranPaint);
            }
        }
    }

    public void setVolume(double volume) {
        // The range only widens, starting at 0 to 0.1: with max 0.1, a reading of 0.05 maps to
        // 0.5; once 0.2 has arrived, 0.05 maps to 0.25.
        if (volume < mMinVolume) {
            mMinVolume = volume;
        }

        if (volume > mMaxVolume) {
            mMaxVolume = volume;
        }

        if (mMaxVolume - mMinVolume > 0.0000000001) {
            mVolume = (volume - mMinVolume) / (mMaxVolume - mMinVolume);
        } else {
            mVolume = 1.0;
        }
        invalidate();
    }

    public void pause() {
        // Takes effect on the next draw, since invalidate is not called here.
        mVolume = 0;
    }

}
