/*
 * Image view that shows one drawable through its image matrix and lets the user pan with one
 * finger, pinch-zoom with two, and double-tap to zoom or refit. The matrix is the only position
 * state: getMatrixValue reads zoom and offset from it, and each move either edits it directly or
 * goes through animateTo, which sets the target matrix at once while onDraw paints the drawable
 * through a running AnimationSet until it ends. Setting an image or resizing refits it centred,
 * and when a drag or pinch ends adjustImage slides it back to a centred or edge-aligned position.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    private static final int DEFAULT_ANIMAT_DURATION = 500;

    /**
     * Shared by all instances because it is static; getMatrixValue and scale refill it from a
     * matrix right before each read.
     */
    private static float[] matrixValues = new float[9];
    /**
     * Current animation; onDraw paints through it until it ends, and translate and scale set it to
     * null so drawing falls back to the matrix.
     */
    private AnimationSet mAnimSet;
    private final Transformation mTransformation = new Transformation();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDragDetector;
    private boolean mIsScrolling = false;
    /**
     * Fit mode for layoutImageCenter: when true the image is scaled to fill one dimension of the
     * view even if it is smaller.
     */
    private boolean mFillWindow = true;
    /**
     * Toggle for the public onDoubleTap: true means the next call zooms in, false means it refits.
     */
    private boolean mDoubleTapSwitcher = true;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes ImageView draw through the matrix given to setImageMatrix, which
        // all positioning here depends on.
        setScaleType(ScaleType.MATRIX);
        // Multi-touch events go to the scale detector and single-touch ones to the drag detector;
        // see onTouchEvent.
        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        mDragDetector = new GestureDetector(this.getContext(), new DragListener());
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Cancelled so onDraw does not paint the new image with the old animation's transform; the
        // image is then refitted in fill mode over 500 ms.
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }
        layoutImageCenter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }
        layoutImageCenter();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }
        layoutImageCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resets the matrix to the unscaled image centred, then refits with zero duration in the
        // current fill mode. Example: a 540x960 image in a 1080x1920 view is first placed at (270,
        // 480), then scaled by 2 to (0, 0).
        translateTo((w - getIntrinsicWidth()) / 2, (h - getIntrinsicHeight()) / 2);
        layoutImageCenter(0);
    }

    public void animateTo(float scaleFrom, float scaleTo, float xFrom, float xTo, float yFrom,
            float yTo, int duration) {
        final Animation sc = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo);
        final Animation tr = new TranslateAnimation(xFrom, xTo, yFrom, yTo);

        if (mAnimSet != null) {
            mAnimSet.cancel();
        }
        // Without a shared interpolator, so each child keeps the decelerate interpolator set on it
        // below.
        mAnimSet = new AnimationSet(false);
        final Interpolator interpolator = new DecelerateInterpolator();

        final int width = getIntrinsicWidth();
        final int height = getIntrinsicHeight();

        // setup scale animation
        sc.initialize((int) (width * scaleFrom), (int) (height * scaleFrom), (int) (width *
                        scaleTo),
                (int) (height * scaleTo));
        sc.setDuration(duration);
        sc.setInterpolator(interpolator);

        // setup translate animation
        tr.initialize((int) (width * scaleFrom), (int) (height * scaleFrom), (int) (width *
                        scaleTo),
                (int) (height * scaleTo));
        tr.setDuration(duration);
        tr.setInterpolator(interpolator);

        mAnimSet.addAnimation(sc);
        mAnimSet.addAnimation(tr);
        // startNow stamps the current animation clock as the start, which onDraw samples with
        // AnimationUtils.currentAnimationTimeMillis.
        mAnimSet.startNow();

        // The end state becomes the real matrix immediately: zoom about the origin, then offset,
        // so MSCALE_X is the zoom and MTRANS_X/Y the image's top-left corner on screen, the form
        // every getMatrixValue caller assumes.
        final Matrix matrix = new Matrix();
        matrix.postScale(scaleTo, scaleTo);
        matrix.postTranslate(xTo, yTo);
        setImageMatrix(matrix);
        invalidate();
    }

    public void scaleAnimAt(float scaleTo, float pivotX, float pivotY, int duration) {
        final float scaleFrom = getMatrixValue(Matrix.MSCALE_X);
        final float xFrom = getMatrixValue(Matrix.MTRANS_X);
        final float yFrom = getMatrixValue(Matrix.MTRANS_Y);
        // Keeps the pivot fixed on screen. Example: offset 0, zoom 1 to 2, pivot 100 gives xTo =
        // 100 - 100 * 2 = -100, and image point 100 lands at 100 * 2 - 100 = 100 again.
        float xTo = pivotX - (pivotX - xFrom) * scaleTo / scaleFrom;
        float yTo = pivotY - (pivotY - yFrom) * scaleTo / scaleFrom;
        animateTo(scaleTo, xTo, yTo, duration);
    }

    public void animateTo(float scaleTo, float xTo, float yTo, int duration) {
        final float scaleFrom = getMatrixValue(Matrix.MSCALE_X);
        final float xFrom = getMatrixValue(Matrix.MTRANS_X);
        final float yFrom = getMatrixValue(Matrix.MTRANS_Y);
        animateTo(scaleFrom, scaleTo, xFrom, xTo, yFrom, yTo, duration);
    }

    public void translateAnimTo(float xFrom, float xTo, float yFrom, float yTo, int duration) {
        final float scale = getMatrixValue(Matrix.MSCALE_X);
        animateTo(scale, scale, xFrom, xTo, yFrom, yTo, duration);
    }

    public void translateAnimTo(float xTo, float yTo, int duration) {
        // Current offsets are truncated to whole pixels before serving as the start point.
        int x = (int) getMatrixValue(Matrix.MTRANS_X);
        int y = (int) getMatrixValue(Matrix.MTRANS_Y);
        translateAnimTo(x, xTo, y, yTo, duration);
    }

    public void translateTo(int xTo, int yTo) {
        // Replaces the whole matrix, dropping any zoom, and does not invalidate.
        Matrix m = new Matrix();
        m.postTranslate(xTo, yTo);
        setImageMatrix(m);
    }

    public void translate(float distanceX, float distanceY) {
        // Clearing the animation makes onDraw draw straight from the matrix, so a finger move
        // takes effect at once even mid-animation.
        mAnimSet = null;
        final Matrix m = getImageMatrix();
        // Horizontal motion is always applied; vertical motion is dropped while the scaled image
        // is shorter than the view.
        m.postTranslate(distanceX,
                getIntrinsicHeight() * getMatrixValue(Matrix.MSCALE_Y) < getHeight() ? 0 :
                        distanceY);
        setImageMatrix(m);
        invalidate();
    }

    public void scale(float scale, float focusX, float focusY) {
        mAnimSet = null;
        // Works on a copy so the pinch step can be refused without touching the shown matrix.
        final Matrix m = new Matrix(getImageMatrix());
        m.postScale(scale, scale, focusX, focusY);

        m.getValues(matrixValues);
        float sc = matrixValues[Matrix.MSCALE_X];

        // Image smaller than the view in both dimensions at native size: any zoom below 1 is
        // refused.
        if (getIntrinsicHeight() < getHeight() && getIntrinsicWidth() < getWidth()) {
            if (!(sc < 1)) {
                setImageMatrix(m);
                invalidate();
            }
        } else {
            // Otherwise a step is refused only when both scaled dimensions would end more than 100
            // px short of the view. Example: a 2000x3000 image in a 1080x1920 view at zoom 0.3 is
            // 600x900, refused; at 0.5 it is 1000 wide, within 100 of 1080, accepted.
            if (!(sc * getIntrinsicHeight() < getHeight() - 100) || !(sc * getIntrinsicWidth() <
                    getWidth() - 100)) {
                setImageMatrix(m);
                invalidate();
            }
        }
    }

    public void layoutImageCenter(boolean fillMode) {
        // Remembered, so later refits from onSizeChanged use the same mode.
        mFillWindow = fillMode;
        layoutImageCenter(DEFAULT_ANIMAT_DURATION);
    }

    public void layoutImageCenter() {
        layoutImageCenter(true);
    }

    public void layoutImageCenter(int time) {
        float xCor;
        float yCor;
        final int imageHeight = getIntrinsicHeight();
        final int imageWidth = getIntrinsicWidth();
        final int width = getWidth();
        final int height = getHeight();
        float scaleFactor = 1;
        // Non-fill mode with an image that already fits: native size, centred.
        if (!mFillWindow && imageHeight <= height && imageWidth <= width) {
            xCor = (width - imageWidth) / 2;
            yCor = (height - imageHeight) / 2;
        } else {
            // Cross-multiplied aspect test, true when the image is relatively wider than the view,
            // so width is fitted and the image centred vertically. Example: 500x500 in 1000x2000
            // gives 1,000,000 > 500,000, zoom 2, x 0, y (2000 - 1000) / 2 = 500.
            if (imageWidth * height > imageHeight * width) {
                scaleFactor = width * 1.0f / imageWidth;
                xCor = 0;
                yCor = (height - imageHeight * scaleFactor) / 2;
            } else {
                scaleFactor = height * 1.0f / imageHeight;
                xCor = (width - imageWidth * scaleFactor) / 2;
                yCor = 0;
            }
        }
        animateTo(scaleFactor, xCor, yCor, time);
    }

    public void adjustImage() {
        final float scale = getMatrixValue(Matrix.MSCALE_X);
        final float imageHeight = getIntrinsicHeight() * scale;
        final float imageWidth = getIntrinsicWidth() * scale;
        final int width = getWidth();
        final int height = getHeight();
        float xCor;
        float yCor;

        // Per axis, an image narrower than the view is centred and a wider one clamped so neither
        // edge leaves a gap. Example: view 1000, image 1500 at x -700 has its right edge at 800,
        // so x becomes -500. Zoom is kept; only the offset animates.
        if (imageWidth < width) {
            xCor = (width - imageWidth) / 2;
        } else {
            xCor = getMatrixValue(Matrix.MTRANS_X);
            if (xCor > 0) {
                xCor = 0;
            } else if (xCor + imageWidth < width) {
                xCor = (width - imageWidth);
            }
        }

        if (imageHeight < height) {
            yCor = (height - imageHeight) / 2;
        } else {
            yCor = getMatrixValue(Matrix.MTRANS_Y);
            if (yCor > 0) {
                yCor = 0;
            } else if (yCor + imageHeight < height) {
                yCor = (height - imageHeight);
            }
        }
        int time = DEFAULT_ANIMAT_DURATION;
        translateAnimTo(xCor, yCor, time);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable must be a BitmapDrawable; the cast throws for other kinds.
        final BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = drawable.getBitmap();
        }
        // A recycled bitmap cannot be drawn, so the image is cleared instead.
        if (bitmap != null && bitmap.isRecycled()) {
            setImageDrawable(null);
            return;
        }
        final Animation anim = mAnimSet;

        // No live animation: ImageView draws through the matrix as usual.
        if (anim == null || anim.hasEnded() || drawable == null) {
            super.onDraw(canvas);
        } else {
            // Animated frame: the drawable is drawn through the animation's current transform
            // instead of the image matrix, and invalidate schedules the next frame until hasEnded
            // turns true.
            final int sc = canvas.save();
            anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            canvas.concat(mTransformation.getMatrix());
            drawable.draw(canvas);
            canvas.restoreToCount(sc);
            invalidate();
        }
    }

    public float getMatrixValue(int index) {
        // index is one of Matrix's value constants such as MSCALE_X or MTRANS_Y.
        getImageMatrix().getValues(matrixValues);
        return matrixValues[index];
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One finger feeds the drag detector, and lifting it after a scroll snaps the image via
        // onDragEnd; two or more feed only the scale detector. Every event is consumed.
        if (ev.getPointerCount() < 2) {
            mDragDetector.onTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (mIsScrolling) {
                    onDragEnd();
                }
            }
        } else {
            mScaleDetector.onTouchEvent(ev);
        }
        return true;
    }

    private void onDragEnd() {
        mIsScrolling = false;
        adjustImage();
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true makes the detector measure the next factor from this event, so each
            // call passes only the change since the last one, matching scale's postScale onto the
            // current matrix.
            scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            adjustImage();
        }
    }

    private class DragListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mIsScrolling = true;
            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the image with the finger.
            translate(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            final float scale = getMatrixValue(Matrix.MSCALE_X);
            float width = scale * getIntrinsicWidth();
            float height = scale * getIntrinsicHeight();
            // Scaled size equal to the view in one dimension, as after a fill fit, zooms 1.5x at
            // the tap; otherwise refit. Example: 500x500 fitted at zoom 2 in a 1000x2000 view is
            // 1000 wide, so it zooms to 3.
            if ((int) width == getWidth() || (int) height == getHeight()) {
                scaleAnimAt(1.5f * scale, ev.getX(), ev.getY(), DEFAULT_ANIMAT_DURATION);
            } else {
                layoutImageCenter();
            }
            return true;
        }

    }

    private int getIntrinsicWidth() {
        final Drawable dr = getDrawable();
        // 0 when no drawable is set.
        return dr != null ? dr.getIntrinsicWidth() : 0;
    }


    private int getIntrinsicHeight() {
        final Drawable dr = getDrawable();
        return dr != null ? dr.getIntrinsicHeight() : 0;
    }

    public boolean isLeaveLeft() {
        // True when the left edge is within 1 px of the view's left or to its right.
        return getMatrixValue(Matrix.MTRANS_X) > -1;
    }

    public boolean isLeaveRight() {
        final float right = getMatrixValue(Matrix.MTRANS_X) + getIntrinsicWidth() *
                getMatrixValue(Matrix.MSCALE_X);
        // True when the right edge is within 1 px of the view's right or to its left.
        return right < getWidth() + 1;
    }

    public void onDoubleTap(MotionEvent ev) {
        float scale = getMatrixValue(Matrix.MSCALE_X);
        // Alternates on each call: doubles the zoom at the touch point, then refits on the next
        // call.
        if (mDoubleTapSwitcher) {
            scale = scale * 2;
            scaleAnimAt(scale, ev.getX(), ev.getY(), DEFAULT_ANIMAT_DURATION);
        } else {
            layoutImageCenter();
        }
        mDoubleTapSwitcher = !mDoubleTapSwitcher ? true : false;
    }


    public boolean isOutLeft() {
        final float x = getMatrixValue(Matrix.MTRANS_X);
        // Left edge more than 10 px past the view's left.
        return x < -10;
    }


    public boolean isOutRight() {
        // Right edge more than 10 px past the view's right.
        return getMatrixValue(Matrix.MTRANS_X) + getIntrinsicWidth() *
                getMatrixValue(Matrix.MSCALE_X) > getWidth() + 10;
    }

    public void translateAnimByLeft(int duration) {
        final float yTo = getMatrixValue(Matrix.MTRANS_Y);
        final float x = getMatrixValue(Matrix.MTRANS_X);
        // Moves the image one view width right but no further than left edge at 0. Example: width
        // 1000, x -2500 gives -1500; x -400 gives 0.
        final float xTo = Math.min(0, getWidth() + x);
        translateAnimTo(xTo, yTo, duration);
    }

    public void translateAnimByRight(int duration) {
        final float yTo = getMatrixValue(Matrix.MTRANS_Y);
        final float x = getMatrixValue(Matrix.MTRANS_X);
        // Moves one view width left, stopping where the right edge meets the view's right.
        // Example: width 1000, scaled width 3000, x 0 gives -1000; x -1500 gives max(-2500, -2000)
        // = -2000.
        final float xTo = Math.max(x - getWidth(), getWidth() - getIntrinsicWidth() *
                getMatrixValue(Matrix.MSCALE_X));
        translateAnimTo(xTo, yTo, duration);
    }
}
