/*
 * Draws a translucent mask over the whole view with a cleared quadrilateral hole and an outlined
 * edge, using four corner points handed in through setPoints. setPoints only stores the list and
 * does not request a redraw, so the new points show on whatever draw happens next.
 */
package com.youdao.note.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.youdao.corp.R;

import java.util.List;

public class RealTimeDetectedBorderView extends View {
    /**
     * Kept by reference rather than copied, so later changes to the caller's list show up on the
     * next draw.
     */
    private List<Point> mPoints;

    public RealTimeDetectedBorderView(Context context) {
        super(context);
    }

    /** 设置需要绘制边框的顶点坐标 */
    public void setPoints(List<Point> points) {
        this.mPoints = points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any count other than four draws nothing at all, not even the mask; three points, for
        // example, leave the view blank.
        if (mPoints == null || mPoints.size() != 4)
            return;

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.camera_border_detect_mask));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true); // 无锯齿
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // DST_OUT erases the mask already drawn wherever the filled path lands, which cuts out the
        // quadrilateral; the source colour matters here only through its alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setColor(getResources().getColor(R.color.holo_blue));

        Path path = new Path();
        path.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        path.lineTo(mPoints.get(1).x, mPoints.get(1).y);
        path.lineTo(mPoints.get(2).x, mPoints.get(2).y);
        path.lineTo(mPoints.get(3).x, mPoints.get(3).y);
        path.close();
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // DST_OVER puts the 5-pixel edges behind what is already on the canvas, so they appear
        // fully only inside the cleared hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // The index (i + 1) % size wraps the last edge back to the first point, so for i = 3 the
        // line runs from point 3 to point 0.
        for (int i = 0; i < mPoints.size(); i++) {
            canvas.drawLine(mPoints.get(i).x, mPoints.get(i).y,
                    mPoints.get((i + 1) % mPoints.size()).x, mPoints.get((i + 1) % mPoints.size()).y, paint);
        }

        super.onDraw(canvas);
    }
}
