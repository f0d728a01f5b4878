/*
 * Panel for picking paint width: two equal-height views stacked vertically, a bottom track with a
 * draggable block and a top preview circle. Dragging on the track maps the finger's x linearly
 * onto MIN_PAINT_WIDTH..MAX_PAINT_WIDTH and writes it to the canvas through setPaintWidth; both
 * views then redraw by reading the width back, so the canvas holds the only state. Touches also
 * reset the inherited dismiss timer, so show must have started it, and a canvas must be set before
 * either view draws.
 */
package com.youdao.note.ui.skitch.tool;

import static com.youdao.note.ui.skitch.SkitchConsts.MAX_PAINT_WIDTH;
import static com.youdao.note.ui.skitch.SkitchConsts.MIN_PAINT_WIDTH;
import static com.youdao.note.ui.skitch.SkitchConsts.SLIDER_BG_H;
import static com.youdao.note.ui.skitch.SkitchConsts.SLIDER_H;
import static com.youdao.note.ui.skitch.SkitchConsts.SLIDER_L_PAD;
import static com.youdao.note.ui.skitch.SkitchConsts.SLIDER_R_PAD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.image.ImageUtils;

public class PaintSliderView extends AbstractPaintTool  implements SkitchConsts.HandWrite {

    private RectF mDstRect;
    private Rect mSrcRect;
    private RectF mBlockDstRect;
    private Rect mBlockSrcRect;

    /**
     * Field initializers run before the constructor body calls init, so these bitmaps exist when
     * init builds the source rectangles.
     */
    private final Bitmap slider = ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.handwrite_slider_slot);
    private final Bitmap sliderBlock = ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.handwrite_slider_block);

    private BottomView bottomView;
    private TopView topView;

    private class BottomView extends View {
        Paint paint = new Paint();
        public BottomView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);
            paint.setColor(Color.BLACK);
        }

        public BottomView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public BottomView(Context context) {
            this(context, null);
        }

        /**
         * The track spans from sliderLeft to sliderRight, leaving room on the left for a circle
         * the size of the minimum width and on the right for a circle of radius MAX_PAINT_WIDTH /
         * 3.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float sliderValue = getSliderValue();
            // sliderLeft and sliderRight are recomputed the same way in every method here, so
            // changing one formula means changing all of them.
            float sliderLeft = SLIDER_L_PAD + MIN_PAINT_WIDTH + SLIDER_L_PAD;
            float sliderRight = getWidth() - SLIDER_R_PAD - MAX_PAINT_WIDTH - SLIDER_R_PAD;
            float sliderTop = getHeight() / 2 - SLIDER_H / 2f;
            float sliderBottom = sliderTop + SLIDER_H;
            canvas.drawCircle(sliderLeft/(float)2, getHeight() / 2, MIN_PAINT_WIDTH/(float)2, paint);
            canvas.drawCircle(sliderRight + SLIDER_R_PAD + MAX_PAINT_WIDTH / 3f, getHeight() / 2, MAX_PAINT_WIDTH / 3f, paint);
            // The track rectangle is built on the first draw from the width at that time and
            // reused afterwards.
            if (null == mDstRect) {
                mDstRect = new RectF(sliderLeft + MIN_PAINT_WIDTH / 2f, sliderTop, sliderRight - MIN_PAINT_WIDTH/2f, sliderBottom);
            }
            canvas.drawBitmap(slider, mSrcRect, mDstRect, null);
            // The block's left edge sits sliderValue past sliderLeft, vertically centred;
            // mBlockDstRect is reused on every draw.
            mBlockDstRect.set(sliderLeft + sliderValue, getHeight() / 2 - sliderBlock.getHeight()/2,
                    sliderLeft + sliderValue + sliderBlock.getWidth(), getHeight() / 2 + sliderBlock.getHeight()/2);
            canvas.drawBitmap(sliderBlock, mBlockSrcRect, mBlockDstRect, null);
        }

        /**
         * DOWN and MOVE both set the width, so a tap jumps the block and a drag follows it;
         * returning true keeps the gesture's later events coming to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    dismissTimer.setLastTouchTime(System.currentTimeMillis());
                    float bottom_top = getHeight() - SLIDER_BG_H;
                    float sliderLeft = SLIDER_L_PAD + MIN_PAINT_WIDTH + SLIDER_L_PAD;
                    float sliderRight = getWidth() - SLIDER_R_PAD - MAX_PAINT_WIDTH - SLIDER_R_PAD;
                    float x = event.getX();
                    float y = event.getY();
                    // Only touches within SLIDER_BG_H of the bottom count. Inside the track the
                    // block follows the finger. Left of the track snaps to the start, and right of
                    // it snaps to sliderRight.
                    if (x >= sliderLeft && x <= sliderRight
                            && y >= bottom_top && y <= getHeight()) {
                        updateCurrentWidth(x);
                    } else if (x < sliderLeft && y >= bottom_top && y <= getHeight()) {
                        updateCurrentWidth(sliderLeft);
                    } else if (x > sliderRight && y >= bottom_top
                            && y <= getHeight()) {
                        updateCurrentWidth(sliderRight);
                    }
                    // The preview lives in another view, so it needs its own invalidate to follow
                    // the new width.
                    topView.invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
            }
            return false;
        }

        /**
         * Linear map from x to width: sliderLeft gives MIN_PAINT_WIDTH, sliderRight gives
         * MAX_PAINT_WIDTH, and halfway gives MIN + (MAX - MIN) / 2. Values outside that range are
         * dropped rather than applied.
         */
        private void updateCurrentWidth(float sliderWidgetX) {
            float sliderLeft = SLIDER_L_PAD + MIN_PAINT_WIDTH + SLIDER_L_PAD;
            float sliderRight = getWidth() - SLIDER_R_PAD - MAX_PAINT_WIDTH - SLIDER_R_PAD;
            float sliderW = sliderRight - sliderLeft;
            float t = MIN_PAINT_WIDTH + (sliderWidgetX - sliderLeft) / sliderW * (MAX_PAINT_WIDTH - MIN_PAINT_WIDTH);
            if(t >= MIN_PAINT_WIDTH && t <= MAX_PAINT_WIDTH) {
                skitchCanvas.setPaintWidth(t);
                Log.d("PaintWidth", "" + t);
            }
            invalidate();
        }

        /**
         * Inverse of updateCurrentWidth: the block's offset from sliderLeft, 0 at the minimum
         * width and the full track width at the maximum.
         */
        private float getSliderValue() {
            float sliderLeft = SLIDER_L_PAD + MIN_PAINT_WIDTH + SLIDER_L_PAD;
            float sliderRight = getWidth() - SLIDER_R_PAD - MAX_PAINT_WIDTH - SLIDER_R_PAD;
            float sliderW = sliderRight - sliderLeft;
            return (currentWidth() - MIN_PAINT_WIDTH)/(MAX_PAINT_WIDTH-MIN_PAINT_WIDTH) * sliderW;
        }
    }

    /**
     * Both views read the width here, so they stay in step with whatever last set it on the
     * canvas.
     */
    private float currentWidth() {
        return skitchCanvas.getPaintWidth();
    }

    public PaintSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaintSliderView(Context context) {
        this(context, null);
    }

    /**
     * Both children get height 0 with weight 1, splitting the panel's height evenly; only the
     * bottom one gets the tool background.
     */
    private void init(Context context) {
        mSrcRect = new Rect(0,0,slider.getWidth(), slider.getHeight());
        mBlockSrcRect = new Rect(0,0,sliderBlock.getWidth(), sliderBlock.getHeight());
        mBlockDstRect = new RectF();

        setOrientation(LinearLayout.VERTICAL);

        topView = new TopView(context);
        bottomView = new BottomView(context);
        topView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1f));
        bottomView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1f));
        bottomView.setBackgroundResource(R.drawable.paint_tool_bg);

        addView(topView);
        addView(bottomView);
    }

    private class TopView extends View {
        Paint paint = new Paint();
        public TopView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);
            paint.setColor(Color.BLACK);
        }

        public TopView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public TopView(Context context) {
            this(context, null);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float sliderValue = bottomView.getSliderValue();
            float sliderLeft = SLIDER_L_PAD + MIN_PAINT_WIDTH + SLIDER_L_PAD;
            // Centred above the block's middle, with radius half the width so the circle's
            // diameter equals the paint width.
            canvas.drawCircle(sliderLeft + sliderValue + sliderBlock.getWidth()/2, getHeight()/2, currentWidth()/2f, paint);
        }

    }

}
