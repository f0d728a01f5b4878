/*
 * Draws the strip above the handwriting page: a white fill, with the top-line drawable stretched
 * across the width, inset by SPACING on each side and aligned to the bottom edge.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.image.ImageUtils;

public class HandwriteViewHeader extends View implements SkitchConsts.HandWrite {

    private final Bitmap topLine;

    public HandwriteViewHeader(Context context) {
        super(context);
        // Decoded once in each constructor and reused on every draw.
        topLine = ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.handwrite_top_line);
    }

    public HandwriteViewHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        topLine = ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.handwrite_top_line);
    }

    public HandwriteViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        topLine = ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.handwrite_top_line);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int i = getWidth() / (int) HEADER_W;
        
        Paint paint = new Paint();
        
        //填充背景色
        paint.setColor(Color.WHITE);
        // drawPaint fills the whole clip with the colour, covering whatever was drawn before.
        canvas.drawPaint(paint);
        
        // Uses the whole bitmap as the source; the drawn height equals its pixel height, while the
        // width is stretched to fit.
        canvas.drawBitmap(topLine, new Rect(0, 0, topLine.getWidth(), topLine.getHeight()),
               new RectF(SPACING, getHeight() - topLine.getHeight(), getWidth() - SPACING, getHeight()), null);
    }
}
