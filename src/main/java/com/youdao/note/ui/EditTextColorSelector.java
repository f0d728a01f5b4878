/*
 * Draws a filled circle in its current color, with a white disc behind it when selected, so the
 * selection shows as a ring.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.corp.R;

public class EditTextColorSelector extends View {

    private static final int MIN_SIZE = 50;
    private static final float INNER_SCALE = 0.7f;  // inner circle size relative to the view
    
    private int mColor = getResources().getColor(R.color.black);

    private Paint mPaint;
    private ShapeDrawable mShapeDrawable;
    
    public EditTextColorSelector(Context context) {
        this(context, null);
    }
    
    public EditTextColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mShapeDrawable = new ShapeDrawable(new ArcShape(0, 360));
    }
    
    public void setColor(int colorValue){
        this.mColor = colorValue;
        this.invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // The white oval covers the whole view and is drawn first, so the colored oval painted
        // over it leaves only the outer band showing.
        if(isSelected()){
            mPaint.setColor(getResources().getColor(R.color.white));
            canvas.drawOval(new RectF(0, 0, width, height), mPaint);
        }
        
        // Insets the colored oval by 15% on each side. For a 100px wide view, startX is 15, the
        // color fills 15..85, and the ring is 15px wide.
        float startX = ((1 - INNER_SCALE) * width) / 2;
        float startY = ((1 - INNER_SCALE) * height) / 2;
        mPaint.setColor(mColor);
        canvas.drawOval(new RectF(startX, startY, width - startX, height - startY), mPaint);
        super.onDraw(canvas);
    }

    /**
     * View.getDefaultSize gives MIN_SIZE (50px) when the spec is UNSPECIFIED, and the spec's own
     * size for AT_MOST and EXACTLY.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(widthMeasureSpec),
                getDefaultSize(heightMeasureSpec));
    }

    public static int getDefaultSize(int measureSpec) {
        return getDefaultSize(MIN_SIZE, measureSpec);
    }
}
