/*
 * Draws an animated voice-volume wave: an outer and a narrower inner curve, each mirrored across
 * the centre line, whose height follows the latest volume. Callers use start(), then setVolume()
 * as levels arrive, then stop(). While running, a MoveThread wakes about every 30 ms, shifts the
 * shared phase, eases the shared amplitude toward the target that setVolume() set, and posts a
 * redraw. onMeasure fixes the drawing area and the maximum heights, and onDraw renders from those
 * fields plus the phase and amplitude the thread last wrote.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

public class ASRVolumeView extends View {
    private static final float MAX_VALUE = 100.0f; // 最大音量值
    private static final int IN_COLOR = 0xff77dafd;
    private static final int OUT_COLOR = 0xff4da6f3;
    
    private int mWaveColor = 0x3086f2;
    /**
     * Both speeds are amplitude fractions per second, but they come from dip2px and so scale with
     * screen density; at density 2 the rise rate is 0.2 per second and the restore rate is 0.1.
     */
    private float mVerticalSpeed; // （垂直）音量变化速度
    private float mVerticalRestoreSpeed; // （垂直）音量恢复速度
    /**
     * Amplitude is a fraction of the maximum heights; 0.2 keeps a small wave visible in silence,
     * and the wave settles back to it after each peak.
     */
    private float mMinAmplitude; // （垂直）最小音量
    
    // 每帧水平移动距离
    private static final float MOVE_DISTACE = 5.0f; 
    private static final float IN_SPEED = 1.0f;
    private static final float OUT_SPEED = 1.5f;
    
    private float mCenterPointX;
    private float mCenterPointY;
    
    private float mViewWidth;
    private float mViewHeight;
    
    private float mDrawWidth;
    private float mDrawHeight;
    private float mMaxInAmplitude;
    private float mMaxOutAmplitude;
    
    private static final int MAX_IN_PERIOD = 3;
    private static final int MAX_OUT_PERIOD = 3;
    
    /**
     * Horizontal shift of the curves in pixels, changed by the thread each tick and reset to zero
     * by start() and run().
     */
    private float mPhase;
    
    private Path mPath;
    private Paint mPaint;
    
    private MoveThread mMoveThread;
    private float mVolumeAmplitude; // 当前音量

    public ASRVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        
        mPath = new Path();
        
        mVerticalSpeed = dip2px(0.1f);
        mVerticalRestoreSpeed = dip2px(0.05f);
        mMinAmplitude = 0.2f;
        mVolumeAmplitude = mMinAmplitude;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        
        super.onMeasure(width, height);
        
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        // Geometry is recomputed only when the measured size changes, so repeated measure passes
        // at the same size keep the existing values.
        if (mViewWidth != viewWidth || mViewHeight != viewHeight) {
            
            mViewWidth = viewWidth;
            mViewHeight = viewHeight;
            
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            
            mDrawWidth = mViewWidth - paddingLeft - paddingRight;
            mDrawHeight = mViewHeight - paddingTop - paddingBottom;

            mCenterPointX = paddingLeft + mDrawWidth / 2;
            mCenterPointY = paddingTop + mDrawHeight / 2;

            // At full volume the inner curves reach a quarter of the drawing height and the outer
            // ones just under half, so each mirrored pair nearly fills the area; for a height of
            // 100 px that is 25 px and about 47.6 px.
            mMaxInAmplitude = mDrawHeight / 4;
            mMaxOutAmplitude = mDrawHeight / 2.1f;
        }
    }
    
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        
        // With no constraint the view takes the display width; AT_MOST becomes EXACTLY at the
        // offered size, so the view fills whatever width it is allowed.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            measureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (specMode == MeasureSpec.AT_MOST) {
            int size = MeasureSpec.getSize(measureSpec);
            
            measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        
        return measureSpec;
    }
    
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        
        // Unless the height is exact it becomes 50 dp, cut down to the offered size under AT_MOST;
        // at density 2 that is 100 px, or 80 px if the parent offers at most 80.
        if (specMode != MeasureSpec.EXACTLY) {
            int height = (int) dip2px(50f);
            if (specMode == MeasureSpec.AT_MOST) {
                int preValue = MeasureSpec.getSize(measureSpec);

                if (preValue < height) {
                    height = preValue;
                }
            }
            measureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        
        return measureSpec;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(mCenterPointX, mCenterPointY);
        
        drawSineWave(canvas, mPath, mPaint, mDrawWidth);
    }
    
    /**
     * Gives period full cycles across drawWidth, so adding drawWidth / period to phase yields the
     * same curve.
     */
    private double sine(float x, int period, double phase, float drawWidth) {
        return Math.sin(2 * Math.PI * period * (x + phase) / drawWidth);
    }

    private void drawSine(Canvas canvas, Path path, Paint paint, int period, double phase, float drawWidth,
            float amplitude, int direction) {
        ASRVolumeView rv = this;

        float width = drawWidth;
        float offset = width / 2; // 中心开始

        float lineSize = 1; // 直线间隔

        path.reset();

        double random = 1.0f;
        
        int step = 3;
        float lastX;
        float lastY;
        float nextX;
        float nextY;
        float yValue;
        float xValue;
        
        lastX = -offset;
        lastY = 0;
        
        path.moveTo(lastX, lastY);

        // Each point is the sine times the envelope (1 - (x/offset)^2)^3, which is 1 at the centre
        // and 0 at both ends; at x = offset/2 it is 0.75^3 ≈ 0.42. Because both ends sit on y = 0,
        // the filled path closes along the centre line.
        for (float curX = lastX; curX <= offset; curX += lineSize) {
            xValue = curX;
            yValue = (float) (random * amplitude * (Math.pow((1.0 - Math.pow(xValue / offset, 2)), step)
                    * rv.sine(xValue, period, phase, width)));

            nextX = xValue;
            nextY = yValue * direction;
            
            path.lineTo(nextX, nextY);
        }
        
        canvas.drawPath(path, paint);
        
        canvas.save();
        canvas.restore();
    }
    
    /**
     * Each curve is drawn with direction 1 and -1 to mirror it; the outer curves go first so the
     * inner ones paint over them, and the outer phase is scaled by 1.5 so the two layers drift at
     * different speeds.
     */
    private void drawSineWave(Canvas canvas, Path path, Paint paint, float drawWidth) {
        paint.setStrokeWidth(2);
        paint.setColor(OUT_COLOR);
        drawSine(canvas, path, paint, MAX_OUT_PERIOD, mPhase * OUT_SPEED, drawWidth, mVolumeAmplitude * mMaxOutAmplitude, 1);
        drawSine(canvas, path, paint, MAX_OUT_PERIOD, mPhase * OUT_SPEED, drawWidth, mVolumeAmplitude * mMaxOutAmplitude, -1);
        paint.setColor(IN_COLOR);
        drawSine(canvas, path, paint, MAX_IN_PERIOD, mPhase * IN_SPEED, drawWidth, mVolumeAmplitude * mMaxInAmplitude, 1);
        drawSine(canvas, path, paint, MAX_IN_PERIOD, mPhase * IN_SPEED, drawWidth, mVolumeAmplitude * mMaxInAmplitude, -1);
    }

    private float dip2px(float dipValue) { 
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources()
                .getDisplayMetrics());
    }

    /**
     * Any running thread is told to stop before a new one starts, so one thread drives the
     * animation; the old one exits after its current sleep.
     */
    public void start() {
        mPhase = 0;
        invalidate();
        
        if (mMoveThread != null) {
            mMoveThread.stopRunning();
            mMoveThread = null;
        }
        
        mMoveThread = new MoveThread();
        mMoveThread.start();
    }
    
    public void stop() {
        if (mMoveThread != null) {
            mMoveThread.stopRunning();
            mMoveThread = null;
        }
    }
    
    /**
     * Values outside 0 to 100 are ignored; the rest become a fraction with the minimum as floor,
     * so 50 gives 0.5 and 10 gives 0.2. The target lives in the thread, so calls made while it
     * isn't running have no effect.
     */
    public void setVolume(float volume) {
        if (Float.compare(volume, 0) < 0 || Float.compare(volume, MAX_VALUE) > 0) {
            return;
        }
        
        float newVolumeAmplitude = (volume / 100);
        
        if (newVolumeAmplitude < mMinAmplitude) {
            newVolumeAmplitude = mMinAmplitude;
        } else {
            if (newVolumeAmplitude > 1) {
                newVolumeAmplitude = 1;
            }
        }
            
        if (mMoveThread != null) {
            mMoveThread.setAmplitude(newVolumeAmplitude);
        }
    }
    
    private class MoveThread extends Thread {
        private static final int MOVE_START = 0;
        private static final int MOVE_STOP = 1;
        
        private long curTime;
        
        /**
         * volatile so that a stopRunning() call from another thread is seen by the loop.
         */
        private volatile int state = MOVE_START;
        
        @Override
        public void run() {
            mPhase = 0.0f;
            state = MOVE_START;
            
            // Easing starts from the amplitude already shown, with no change pending.
            lastAmplitude = mVolumeAmplitude;
            nextTargetAmplitude = lastAmplitude;
            amplitudeSetTime = System.currentTimeMillis();
            
            while (state != MOVE_STOP) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                }
                
                curTime = System.currentTimeMillis();
                
                // A falling phase moves the pattern toward positive x; postInvalidate is used
                // because this loop runs off the UI thread.
                mPhase -= MOVE_DISTACE;
                
                mVolumeAmplitude = currentVolumeAmplitude(curTime);
                postInvalidate();
            }
        }
        
        public void stopRunning() {
            state = MOVE_STOP;
        }
        
        private float lastAmplitude;
        private float nextTargetAmplitude;
        
        private long amplitudeSetTime;
        
        /**
         * 根据时间算出当前的音量幅度
         *
         * @param curTime 当前时间（ms）
         * @return 当前的音量幅度
         */
        private synchronized float currentVolumeAmplitude(long curTime) {
            float currentAmplitude;

            // Rises at mVerticalSpeed and falls at mVerticalRestoreSpeed, scaled by the seconds
            // since amplitudeSetTime. When a rise reaches its target, that point becomes the new
            // start and the target switches to the minimum, so the next ticks begin the slow fall.
            // At density 2, going from 0.2 to 0.6 takes 2 s and falling back takes 4 s.
            if (lastAmplitude == nextTargetAmplitude) {
                currentAmplitude = nextTargetAmplitude;
            } else if (curTime == amplitudeSetTime) {
                currentAmplitude = lastAmplitude;
            } else if (nextTargetAmplitude > lastAmplitude) {
                // 音量变大
                currentAmplitude = lastAmplitude + (mVerticalSpeed * (curTime - amplitudeSetTime) / 1000);
                if (currentAmplitude >= nextTargetAmplitude) {
                    currentAmplitude = nextTargetAmplitude;
                    // 逐步恢复小音量
                    lastAmplitude = nextTargetAmplitude;
                    amplitudeSetTime = curTime;
                    nextTargetAmplitude = mMinAmplitude;
                }
            } else if (nextTargetAmplitude < lastAmplitude) {
                // 恢复小音量
                currentAmplitude = lastAmplitude - (mVerticalRestoreSpeed * (curTime - amplitudeSetTime) / 1000);
                if (currentAmplitude <= nextTargetAmplitude) {
                    currentAmplitude = nextTargetAmplitude;
                    lastAmplitude = nextTargetAmplitude; 
                    amplitudeSetTime = curTime;
                    nextTargetAmplitude = mMinAmplitude;
                }
            } else {
                currentAmplitude = mMinAmplitude;
            }

            return currentAmplitude;
        }
        
        /**
         * The lock is shared with currentVolumeAmplitude, so a volume update from another thread
         * and a tick can't interleave. The current eased value becomes the new start, so the wave
         * moves on from where it is instead of jumping.
         */
        public synchronized void setAmplitude(float amplitude) {
            long time = System.currentTimeMillis();
            
            lastAmplitude = currentVolumeAmplitude(time);
            amplitudeSetTime = time;
            
            nextTargetAmplitude = amplitude;
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Stops the thread when the view leaves the window, so it no longer posts redraws.
        stop();
    }
}
