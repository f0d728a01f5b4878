/*
 * A drawing canvas whose state lives in the DoodleMeta passed to initSkitchMeta. Strokes are kept
 * in the meta's trace manager, which the parent canvas reaches through getTraceManager. Pen width
 * and colour are read from and written to the meta. Each new stroke is a PenTrace built from the
 * current width and colour; undo removes the last trace and trash clears the screen.
 */
package com.youdao.note.ui.skitch.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.youdao.note.ui.skitch.AbstractCanvasView;
import com.youdao.note.ui.skitch.ISkitchMeta;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.ui.skitch.trace.ITrace;
import com.youdao.note.ui.skitch.trace.ITraceManager;
import com.youdao.note.ui.skitch.trace.PenTrace;

/**
 * 涂鸦画布：每一笔用当前的画笔宽度和颜色记入DoodleMeta的笔迹中。
 * initSkitchMeta must be called before the first touch or draw.
 */
public class DoodleView extends AbstractCanvasView implements IDoodle, SkitchConsts.Doodle {

    private DoodleMeta mDoodleMeta;

    public DoodleView(Context context) {
        super(context);
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initSkitchMeta(ISkitchMeta skitchMeta) {
        // Any other ISkitchMeta type fails the cast with ClassCastException; the field holds the
        // caller's object, so later strokes and pen changes go into it.
        mDoodleMeta = (DoodleMeta) skitchMeta;
        invalidate();
    }

    @Override
    protected ITraceManager getTraceManager() {
        return mDoodleMeta.getTraceManager();
    }

    @Override
    protected ITrace createTraceTool() {
        // The trace takes the pen width and colour at the moment the stroke starts.
        PenTrace trace = new PenTrace(getPaintWidth());
        trace.setColor(getPaintColor());
        return trace;
    }

    /**
     * The doodle on a white ground, at the view's size; null when nothing is drawn.
     */
    @Override
    public Bitmap getBitmap() {
        // createBitmap throws for a zero width or height, so an unlaid-out view returns null, as
        // does an empty meta.
        if (mDoodleMeta == null || mDoodleMeta.isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives the exported image an opaque background beneath the strokes.
        canvas.drawColor(Color.WHITE);
        getTraceManager().drawTraces(canvas, 1.0F);
        return bitmap;
    }

    @Override
    public void undo() {
        // Only the last trace is removed; invalidate repaints so the removal shows at once.
        getTraceManager().removeLastTrace();
        invalidate();
    }

    @Override
    public void trash() {
        clearScreen();
    }

    @Override
    public float getPaintWidth() {
        return mDoodleMeta.getPaintwidth();
    }

    @Override
    public void setPaintWidth(float paintWidth) {
        mDoodleMeta.setPaintwidth(paintWidth);
    }

    @Override
    public float getPaintWidthRatio() {
        // The current width is divided by the span between MAX_PAINT_WIDTH and MIN_PAINT_WIDTH;
        // the minimum is not subtracted from the width first.
        return getPaintWidth() / (MAX_PAINT_WIDTH - MIN_PAINT_WIDTH);
    }

    @Override
    public int getPaintColor() {
        return mDoodleMeta.getPaintColor();
    }

    @Override
    public void setPaintColor(int paintColor) {
        mDoodleMeta.setPaintColor(paintColor);
    }
}
