/*
 * Lays out handwritten glyphs as text on ruled paper and keeps a blinking cursor after the last
 * glyph. The glyph list lives in the HandwriteMeta passed to initSkitchMeta, which has to run
 * before the first draw. addCharacter, addBlank, addReturn and undo edit that list and request a
 * redraw. onDraw finds the cursor by replaying the line-wrap rules over the whole list, scrolls so
 * the cursor line stays on screen, then draws the rules, the glyphs and the cursor. CursorDrawer
 * toggles the cursor colour from a background task, and getBitmap renders all content into one
 * bitmap.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.tool.exception.ImageToolJniException;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.ui.skitch.ISkitchMeta;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.L;

import java.util.List;

public class HandWritePageView extends View implements IHandWrite, SkitchConsts.HandWrite {
    private HandwriteMeta handwriteMeta;

    private int SCREEN_WIDTH = getWidth();

    private int SCREEN_HEIGHT = getHeight();

    private boolean firstDraw = true;

    private CursorDrawer cursorDrawer;

    private int cursorColor = Color.WHITE;

    private boolean isWritting = false; // 是否处于写字过程中

    private Paint paint = new Paint();

    public HandWritePageView(Context context) {
        this(context, null);
    }

    public HandWritePageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density + 0.5;
    }

    public HandWritePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density + 0.5;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Makes onDraw reread the width and height, which the wrap and scroll arithmetic depend
        // on.
        firstDraw = true;
        invalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility == View.VISIBLE) {
            startCursorDrawer();
        } else {
            stopCursorDrawer();
        }
    }

    @Override
    public void startCursorDrawer() {
        synchronized (this) {
            // An AsyncTask can be executed only once, so stopCursorDrawer discards the old drawer
            // and a new one is created here.
            if(cursorDrawer == null) {
                cursorDrawer = new CursorDrawer();
            }
            cursorDrawer.startDrawing();
            L.d(this, "cursor drawer started");
        }
    }

    @Override
    public void stopCursorDrawer() {
        synchronized (this) {
            if(cursorDrawer != null) {
                cursorDrawer.stopDrawing();
                cursorDrawer = null;
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (firstDraw) {
            SCREEN_WIDTH = getWidth();
            SCREEN_HEIGHT = getHeight();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            firstDraw = false;
        }

        Point cursor = calCursorPosition();
        int screenTopY = calScreenTopY(cursor);

        drawHandwrites(screenTopY, SCREEN_HEIGHT + screenTopY, canvas);

        paint.setColor(cursorColor);
        canvas.drawLine(cursor.x,
                cursor.y - screenTopY, cursor.x, cursor.y + WORD_HEIGHT - screenTopY, paint);
    }
    
    /**
     * Replays the wrap rules of calCursorPosition. bottomIndex is the baseline of the current line
     * in content coordinates, and rightIndex is the next free x. Each glyph takes SPACING plus its
     * width, and one that would pass SCREEN_WIDTH moves to a new line. RETURN_CHARACTER, compared
     * by reference, starts a new line. Subtracting top turns content y into view y.
     */
    private void drawHandwrites(int top, int bottom, Canvas canvas) {
        paint.setColor(Color.BLACK);

        //画一条条横线
        drawLines(top, bottom, canvas);

        //从0开始画一行行字
        int bottomIndex = LINE_HEIGHT - PADDING_BOTTOM;
        int rightIndex = SPACING;
        int metaIndex = 0;
        List<Bitmap> list = handwriteMeta.getWordWidthList();

        // 跳过top以上的字
        while (bottomIndex < top && metaIndex < list.size()) {
            Bitmap b = list.get(metaIndex);
            if (b == RETURN_CHARACTER) {
                bottomIndex += LINE_HEIGHT;
                rightIndex = SPACING;
            } else {
                if (rightIndex + SPACING + getCharWidth(b) > SCREEN_WIDTH) {
                    rightIndex = SPACING;
                    bottomIndex += LINE_HEIGHT;
                    // metaIndex is not advanced, so the same glyph is measured again at the start
                    // of the new line.
                    continue;
                } else {
                    rightIndex += SPACING + getCharWidth(b);
                }
            }
            metaIndex++;
        }

        // 刚好处于top与top+LINE_HEIGHT之间的字
        while (bottomIndex < top + LINE_HEIGHT && metaIndex < list.size()) {
            Bitmap b = list.get(metaIndex);
            if (b == RETURN_CHARACTER) {
                bottomIndex += LINE_HEIGHT;
                rightIndex = SPACING;
            } else {
                if (rightIndex + SPACING + getCharWidth(b) > SCREEN_WIDTH) {
                    rightIndex = SPACING;
                    bottomIndex += LINE_HEIGHT;
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                            new Rect(rightIndex, bottomIndex - WORD_HEIGHT - top, rightIndex + getCharWidth(b), bottomIndex - top), paint);
                    rightIndex += getCharWidth(b) + SPACING;
                } else {
                    //处于中间的字
                    int dstTop = bottomIndex - top - getCharHeight(b);
                    if (dstTop < 0) {
                        dstTop = 0;
                    }
                    int srcTop = b.getHeight() - (int)((bottomIndex - top - dstTop) * mDensity);
                    if (srcTop < 0) {
                        srcTop = 0;
                    }
                    canvas.drawBitmap(b, new Rect(0, srcTop, b.getWidth(), b.getHeight()),
                            new Rect(rightIndex, dstTop, rightIndex + getCharWidth(b), bottomIndex - top), paint);
                    rightIndex += SPACING + getCharWidth(b);
                }
            }
            metaIndex++;
        }

        // 画出完整字
        while (bottomIndex <= bottom && metaIndex < list.size()) {
            Bitmap b = list.get(metaIndex);
            if (b == RETURN_CHARACTER) {
                bottomIndex += LINE_HEIGHT;
                rightIndex = SPACING;
            } else {
                if (rightIndex + SPACING + getCharWidth(b) > SCREEN_WIDTH) {
                    rightIndex = SPACING;
                    bottomIndex += LINE_HEIGHT;
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                            new Rect(rightIndex, bottomIndex - WORD_HEIGHT - top, rightIndex + getCharWidth(b), bottomIndex - top), paint);
                    rightIndex += getCharWidth(b) + SPACING;
                } else {
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                            new Rect(rightIndex, bottomIndex - WORD_HEIGHT - top, rightIndex + getCharWidth(b), bottomIndex - top), paint);
                    rightIndex += SPACING + getCharWidth(b);
                }
            }
            metaIndex++;
        }
    }
    
    private int getCharHeight(Bitmap b) {
        return (int)(b.getHeight() / mDensity);
    }

    private int getCharWidth(Bitmap b) {
        return (int)(b.getWidth() / mDensity);
    }

    /**
     * Display density plus 0.5, the number of bitmap pixels per layout unit. With density 2.0 it
     * is 2.5, so a glyph bitmap 100 px wide takes 40 units.
     */
    private double mDensity;  //字符密度

    /** 画一条条横线 */
    private void drawLines(int top, int bottom, Canvas canvas) {
        paint.setColor(LINE_COLOR);
        paint.setStrokeWidth(LINE_STROKE);
        paint.setAntiAlias(true);
        // First rule below the view's top edge, in view coordinates. When top is 2.5 line heights,
        // top % LINE_HEIGHT is half a line, so the first rule is drawn half a line down.
        int linePos = LINE_HEIGHT - top % LINE_HEIGHT;
        while(linePos < bottom) {
            canvas.drawLine(SPACING, linePos, getWidth() - SPACING, linePos, paint);
            linePos += LINE_HEIGHT;
        }
        paint.setColor(Color.BLACK);
    }

    /** 计算光标最终位置 */
    private Point calCursorPosition() {
        // 文字占满屏幕时 寻找最后写完字的位置
        List<Bitmap> wordWidthList = handwriteMeta.getWordWidthList();

        // cursor.y is the top of the cursor, which is WORD_HEIGHT tall.
        Point cursor = new Point(SPACING, PADDING_TOP);
        for (Bitmap e : wordWidthList) {
            if (e == RETURN_CHARACTER) {
                cursor.set(SPACING, cursor.y + LINE_HEIGHT);
            } else {
                // A glyph that does not fit goes first on the next line, and the cursor lands
                // after it, where drawHandwrites draws it.
                if (cursor.x + SPACING + getCharWidth(e) > SCREEN_WIDTH) {
                    // 到新行了
                    cursor.set(SPACING + getCharWidth(e) + SPACING, cursor.y + LINE_HEIGHT);
                } else {
                    cursor.set(cursor.x + SPACING + getCharWidth(e), cursor.y);
                }
            }
        }

        return cursor;
    }

    /** 计算当前屏幕的顶部Y轴值 */
    private int calScreenTopY(Point cursor) {
        // 默认都刚好在触底状态
        int screenTopY = 0;
        // Scrolls only once the cursor line, one more line and the bottom padding would pass the
        // view's height. screenTopY is then that overflow plus LINE_STROKE, which keeps the cursor
        // line above the bottom edge.
        if (cursor.y > SCREEN_HEIGHT - LINE_HEIGHT - PADDING_BOTTOM - WORD_HEIGHT) {
            screenTopY = cursor.y + LINE_HEIGHT + PADDING_BOTTOM + WORD_HEIGHT - SCREEN_HEIGHT + LINE_STROKE;
        }

        return screenTopY;
    }

    /* 获取最终生成图片
     * @see com.youdao.note.ui.skitch.ISkitch#getBitmap()
     */
    @Override
    public Bitmap getBitmap() {
        Point cursor = calCursorPosition();
        // Tall enough for everything down to the cursor line plus padding, but never shorter than
        // the view. It is drawn with top 0, so the image is unscrolled.
        int totalH = cursor.y + WORD_HEIGHT + PADDING_BOTTOM + LINE_STROKE + 1;
        if(totalH < SCREEN_HEIGHT) {
            totalH = SCREEN_HEIGHT;
        }
        Bitmap bitmap = Bitmap.createBitmap(SCREEN_WIDTH, totalH, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawHandwrites(0, totalH, canvas);
        return bitmap;
    }

    @Override
    public void addCharacter(HandwriteCharacter ch) {
        Bitmap character = ch.getBitmap();
        // Scales the glyph to WORD_HEIGHT units, which is WORD_HEIGHT * mDensity pixels, and keeps
        // its aspect ratio, so getCharHeight then returns about WORD_HEIGHT.
        float scale = ((float)WORD_HEIGHT) / character.getHeight();

        Bitmap scaleBitmap = Bitmap.createScaledBitmap(character,
                (int)(character.getWidth() * scale * mDensity),
                (int)(WORD_HEIGHT * mDensity), true);
        // In MODE_GL the scaled bitmap is also smoothed from the original. A failure is only
        // logged, and the unsmoothed bitmap is still added.
        if(YNoteApplication.getInstance().getHandwriteMode()==SkitchConsts.HandWrite.MODE_GL) {
            try {

                ImageProcess.smooth(character, scaleBitmap);
            } catch (ImageToolJniException e) {
                L.e(this, e);
            }
        }
        innerAddCharacter(scaleBitmap);
    }

    private void innerAddCharacter(Bitmap character) {
        handwriteMeta.getWordWidthList().add(character);
        // Shows the cursor solid and makes the blink task skip its next toggle, so the cursor
        // stays visible right after each edit.
        cursorColor = Color.BLACK;
        if(cursorDrawer != null) { //防止快速短时间快速写字 光标看不到
            cursorDrawer.delay();
        }
        invalidateCanvas();
    }

    @Override
    public void invalidateCanvas() {
        postInvalidate();
    }

    @Override
    public void addBlank() {
        innerAddCharacter(BLANK_CHARACTER);
    }

    @Override
    public void addReturn() {
        innerAddCharacter(RETURN_CHARACTER);
    }

    @Override
    public void undo() {
        List<Bitmap> list = handwriteMeta.getWordWidthList();
        int size = list.size();
        if(size > 0) {
            Bitmap b = list.remove(size - 1);
            // The blank and return entries are constant bitmaps, so only real glyph bitmaps are
            // recycled.
            if(b != RETURN_CHARACTER && b != BLANK_CHARACTER) {
                b.recycle(); // 非空
            }
            cursorColor = Color.BLACK;
            if(cursorDrawer != null) { //防止快速短时间快速写字 光标看不到
                cursorDrawer.delay();
            }
            invalidateCanvas();
        }
    }

    @Override
    public void trash() {
        handwriteMeta.trash();
        invalidate();
    }

    @Override
    public void setPaintWidth(float width) {
        handwriteMeta.setPaintWidth(width);
    }

    @Override
    public void setIswritting(boolean isWritting) {
        this.isWritting = isWritting;
    }

    @Override
    public float getPaintWidth() {
        return handwriteMeta.getPaintWidth();
    }

    @Override
    public void initSkitchMeta(ISkitchMeta skitchMeta) {
        handwriteMeta = (HandwriteMeta)skitchMeta;
        startCursorDrawer();
        invalidateCanvas();
    }

    private void drawCursor(boolean visible) {
        if(visible) {
            cursorColor = Color.BLACK;
        } else {
            cursorColor = Color.WHITE;
        }
        // While writing, the colour still changes, but no redraw is requested for it.
        if(!isWritting) {
            postInvalidate();
        }
    }

    /**
     * Blinks the cursor. doInBackground alternates true and false every INTERVAL ms through
     * publishProgress, and onProgressUpdate applies each value on the UI thread through
     * drawCursor. Clearing running ends the loop, and cancel(true) also interrupts the sleep.
     */
    private class CursorDrawer extends AsyncTask<Void, Boolean, Void> {
        private static final long INTERVAL = 500L;
        private volatile boolean running = false;
        private volatile boolean delay = false;

        public void startDrawing() {
            if(!running) {
                running = true;
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        public void stopDrawing() {
            if(running) {
                running = false;
                cancel(true);
            }
        }

        public void delay() {
            delay = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean r = true;
            while(running) {
                // If delay was set since the last tick, this tick publishes nothing; clearing the
                // flag lets blinking resume on the next tick.
                if(!delay) { //running hook for quick draw
                    publishProgress(r);
                    r = !r;
                }
                delay = false;
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            drawCursor(values[0]);
        }
    }

    @Override
    public float getPaintWidthRatio() {
        return getPaintWidth() / (MAX_PAINT_WIDTH - MIN_PAINT_WIDTH);
    }
}
