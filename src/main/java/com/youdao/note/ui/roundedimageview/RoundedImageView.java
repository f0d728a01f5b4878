/*
 * Draws the image through a rounded-rectangle clip that is inset by half the border width. It then
 * strokes the border along that same rectangle, so the stroke ends exactly at the view's edges.
 * The corner radius and border width are changed through setters that repaint the view. The border
 * is black and is skipped while its width is zero.
 */
package com.youdao.note.ui.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a rectangle with rounded corners, framed by a border
 * of the given width.
 */
public class RoundedImageView extends ImageView {

    public static final int DEFAULT_BORDER_COLOR = Color.BLACK;

    private float mCornerRadius = 0f;
    private float mBorderWidth = 0f;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // STROKE style makes drawRoundRect paint only the outline, not a filled shape covering the
        // image.
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(DEFAULT_BORDER_COLOR);
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 边框画在view内侧，图片裁剪在边框以内
        float half = mBorderWidth / 2;
        // Example: border width 4 on a 100x100 view gives the rect (2,2,98,98); a stroke centred
        // on it covers 0..4 at each edge, reaching exactly the view bounds.
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // save/restore confines the clip to the image; without the restore, the outer half of the
        // border stroke would be clipped away.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderWidth > 0) {
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
        }
    }
}
