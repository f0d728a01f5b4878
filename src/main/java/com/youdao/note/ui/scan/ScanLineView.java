/*
 * Draws a horizontal scan line by tiling one of two drawables across the view's width, choosing
 * the downward or upward image from the current scan mode. Setting the mode to NONE hides the
 * view, and setting either scan mode shows it. When a dimension is not fixed by the parent, the
 * view takes its size from the larger intrinsic size of the two drawables. ShowScanLineAgency
 * switches the mode and moves the view.
 */
package com.youdao.note.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.scan.ScanTextUtils;

public class ScanLineView extends View {

    /**
     * Any mode value other than these three still makes setScanMode show the view, but onDraw then
     * draws nothing.
     */
    public static final int SCAN_DOWN = 0;
    public static final int SCAN_UP = 1;
    public static final int NONE = 2;

    private int mScanMode = NONE;

    public ScanLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScanLineView(Context context) {
        this(context, null);
    }

    public ScanLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Hiding the view with GONE first clears any running translation. INVISIBLE and VISIBLE leave
     * the animation running.
     */
    @Override
    public void setVisibility(int v) {
        if (v == View.GONE) {
            clearAnimation();
        }
        super.setVisibility(v);
    }

    public int getScanMode() {
        return mScanMode;
    }

    public void setScanMode(int mode) {
        this.mScanMode = mode;

        if (mScanMode == NONE)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);

        // Requests a new layout so the view is measured again after the change.
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mScanMode == SCAN_DOWN || mScanMode == SCAN_UP) {
            setVisibility(View.VISIBLE);

            Paint paint = new Paint();

            Bitmap bitmap;
            if (mScanMode == SCAN_DOWN) {
                bitmap = ScanTextUtils.getBitmapFromRes(getContext(), R.drawable.scan_down);
            } else {
                bitmap = ScanTextUtils.getBitmapFromRes(getContext(), R.drawable.scan_up);
            }

            // tile the line bitmap across the whole width
            int total_width = getWidth();
            int bitmap_width = bitmap.getWidth();
            // Rounds the tile count up so the whole width is covered. For example, a width of 1080
            // and a bitmap 100 wide give (1080+99)/100 = 11 tiles, and the last tile runs past the
            // edge. A width of 0 gives no tiles.
            int bitmap_count = (total_width+ bitmap_width - 1) / bitmap_width;

            for (int i = 0; i < bitmap_count; i++) {
                canvas.drawBitmap(bitmap, bitmap.getWidth() * i, 0, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        switch (measureWidthMode) {
            case MeasureSpec.EXACTLY:
                width = measureWidth;
                break;
            default:
                // For AT_MOST and UNSPECIFIED the width is the larger intrinsic width of the two
                // drawables, and the AT_MOST limit is not applied. For example, intrinsic widths
                // of 40 and 60 give 60.
                width = Math.max(
                        getResources().getDrawable(R.drawable.scan_up).getIntrinsicWidth(),
                        getResources().getDrawable(R.drawable.scan_down).getIntrinsicWidth()
                );
                break;
        }

        switch (measureHeightMode) {
            case MeasureSpec.EXACTLY:
                height = measureHeight;
                break;
            default:
                height = Math.max(
                        getResources().getDrawable(R.drawable.scan_up).getIntrinsicHeight(),
                        getResources().getDrawable(R.drawable.scan_down).getIntrinsicHeight()
                );
                break;
        }

        setMeasuredDimension(width, height);
    }
}
