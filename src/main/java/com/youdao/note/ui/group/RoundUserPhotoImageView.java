/*
 * Adds rounded corners and a border to every bitmap the parent view sets. setImageBitmap passes
 * each one through ImageUtils.getRoundedCornerBitmap with the current radius, border width and
 * border color, by default radius 10 and border 1. The setters only store values, so they take
 * effect on the next bitmap set, not on the one already shown.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.youdao.note.utils.image.ImageUtils;

public class RoundUserPhotoImageView extends UserPhotoImageView {
    private static final int DEFLAUT_RADIUS = 10;
    private static final int DEFLAUT_BORDER_WIDTH = 1;
    private int mRadius = DEFLAUT_RADIUS;
    private int mBorderColor = -14079703;
    private int mBorderWidth = DEFLAUT_BORDER_WIDTH;

    public RoundUserPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public RoundUserPhotoImageView(Context context) {
        this(context, null);
    }

    public RoundUserPhotoImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public void setRoundRadius(int radius) {
        mRadius = radius;
    }
    
    public void setBorderColor(int color) {
        mBorderColor = color;
    }
    
    public void setBorderWidth(int width) {
        mBorderWidth = width;
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bm, mRadius, mBorderWidth, mBorderColor));
    }
}
