/*
 * onMeasure and onLayout walk the visible children in the same order with the same row logic, so
 * the layout matches the measured height. A column counter runs up to mNumPerRow; then the row's
 * tallest height is added and a new row starts. GONE children take no cell.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of a fixed number of equal-width cells, wrapping to a new line
 * when a row is full. Each row is as high as its highest child.
 */
public class MultipleLineLayout extends ViewGroup {

    private static final int DEFAULT_NUM_PER_ROW = 4;

    private int mNumPerRow = DEFAULT_NUM_PER_ROW;

    public MultipleLineLayout(Context context) {
        super(context);
    }

    public MultipleLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumPerRow(int numPerRow) {
        // Zero or negative counts are ignored, which also keeps getCellWidth from dividing by
        // zero.
        if (numPerRow > 0 && numPerRow != mNumPerRow) {
            mNumPerRow = numPerRow;
            requestLayout();
        }
    }

    private int getCellWidth(int width) {
        // Integer division drops the remainder: a width of 1002 with 10 px padding on each side
        // gives (1002 - 20) / 4 = 245, and the 2 spare pixels stay empty at the right.
        return (width - getPaddingLeft() - getPaddingRight()) / mNumPerRow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellWidth = getCellWidth(width);
        // A negative cell width (padding wider than the view) is clamped to 0; height is
        // unspecified, so each child reports its natural height.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(cellWidth, 0), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == mNumPerRow) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        // Adds the last, partly filled row; when the last row was full, rowHeight is already 0
        // here.
        height += rowHeight;
        // The width is always taken from the spec's size, whatever its mode.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed from the laid-out width, which matches onMeasure when the final width equals
        // the spec's size.
        int cellWidth = getCellWidth(r - l);
        int top = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            // 子view在格子内水平居中
            int left = getPaddingLeft() + column * cellWidth + (cellWidth - childWidth) / 2;
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == mNumPerRow) {
                top += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
