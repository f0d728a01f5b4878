/*
 * Records one pen stroke as a smoothed Path and draws it with a stroke Paint, black and 20 wide
 * unless set otherwise. startTrace begins a fresh path at the touch point. Each continueTrace adds
 * a quadratic curve whose control point is the previous touch and whose end is the midpoint
 * between that touch and the new one, which keeps the joins smooth. drawTrace renders a scaled
 * copy without changing the stored path or width.
 */
package com.youdao.note.ui.skitch.trace;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;

import com.youdao.note.utils.L;

/**
 * 钢笔功能
 * 
 */
public class PenTrace extends AbstractTrace {

    private final static float DEFAULT_PEN_WIDTH = 20.0f;

    Path mPath = new Path();

    Paint mPaint = new Paint();

    public PenTrace(float width) {
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStrokeWidth(width);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setFilterBitmap(true);
    }

    public PenTrace() {
        this(DEFAULT_PEN_WIDTH);
    }
    
    /**
     * 设置画笔宽度
     * 
     * @param width 画笔宽度
     */
    public void setWidth(final float width) {
        mPaint.setStrokeWidth(width);
    }
    
    /**
     * 设置画笔颜色
     * 
     * @param color 画笔颜色
     */
    public void setColor(final int color) {
        mPaint.setColor(color);
    }

    
    // ------------------------------------------------------
    // ----- implements the ITrace interface
    // ------------------------------------------------------

    @Override
    public void startTrace(final float x, final float y) {
        L.d(this, "pen tool start trace called.");
        super.startTrace(x, y);
        mPath.reset();
        mPath.moveTo(x, y);
    }

    @Override
    public void continueTrace(final float x, final float y) {
        L.d(this, "pen tool continue trace called.");
        super.continueTrace(x, y);
        // By now super.continueTrace has made getLastX the previous touch. Example: previous (0,
        // 0) and new (10, 20) add a curve controlled at (0, 0) that ends at (5, 10); the newest
        // point is only reached by the next curve.
        mPath.quadTo(getLastX(), getLastY(), (getLastX() + x) / 2,
                (getLastY() + y) / 2);
    }

    @Override
    public void drawTrace(final Canvas canvas, final float scale) {
        L.d(this, "pen on draw called.");
        // This filter stays set on the canvas after the call returns.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 1));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Path scaledPath = new Path();
        mPath.transform(matrix, scaledPath);
        float oldWidth = mPaint.getStrokeWidth();
        // Width is scaled together with the path so the line looks equally thick at any zoom, then
        // restored so the stored width stays unchanged.
        mPaint.setStrokeWidth(oldWidth * scale);
        canvas.drawPath(scaledPath, mPaint);
        mPaint.setStrokeWidth(oldWidth);
    }

    @Override
    public PenTrace copy() {
        // Only paint and path are carried over, and the copy's tracked last and current points
        // start at zero.
        PenTrace newPenTrace = new PenTrace();
        newPenTrace.mPaint = new Paint(mPaint);
        newPenTrace.mPath = new Path(mPath);
        return newPenTrace;
    }
}
