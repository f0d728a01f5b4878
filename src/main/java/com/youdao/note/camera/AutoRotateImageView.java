/*
 * An ImageView that turns itself to follow the device's physical orientation, using a
 * CameraOrientationListener it owns. It registers only in the first global layout pass where
 * orientation can be detected, so the view has a size before its first rotation; attach and detach
 * then enable and disable the listener. Each rotate callback animates from the stored angle to a
 * new one and keeps that as the next starting angle.
 */
package com.youdao.note.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class AutoRotateImageView extends ImageView implements CameraOrientationListener.CameraOrientationRotateListener {

    /**
     * Angle in degrees the view was last animated to; it is both the from-angle of the next
     * animation and the argument to getRotateOrientationDegree.
     */
    private int mCurrentOrientation = 0;
    CameraOrientationListener mCameraOrientationListener = new CameraOrientationListener(getContext());

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Global layout runs many times, but the hasCameraOrientationRotateListener check
                // makes enabling and registration happen just once.
                if (mCameraOrientationListener.canDetectOrientation()
                        && !mCameraOrientationListener.hasCameraOrientationRotateListener()) {
                    mCameraOrientationListener.enable();
                    mCameraOrientationListener.registerCameraOrientationListener(AutoRotateImageView.this);
                    // Rotates straight away to the current orientation instead of waiting for the
                    // next change.
                    onCameraOrientationRotate();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before the first layout has registered this view, enabling is left to onGlobalLayout.
        if (mCameraOrientationListener.hasCameraOrientationRotateListener()) {
            mCameraOrientationListener.enable();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mCameraOrientationListener.disable();
        super.onDetachedFromWindow();
    }

    @Override
    public void onCameraOrientationRotate() {
        final int destAngle = mCameraOrientationListener.getRotateOrientationDegree(mCurrentOrientation);
        // The target angle is already computed, but when hidden or unmeasured the method returns
        // before storing it, so the next call starts again from the old angle.
        if (getVisibility() != View.VISIBLE || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Pivot is the view centre in pixels; fill-after holds the final angle once the 500 ms run
        // ends.
        RotateAnimation rotateAnimation = new RotateAnimation(mCurrentOrientation, destAngle, getWidth() / 2, getHeight() / 2);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        this.startAnimation(rotateAnimation);

        mCurrentOrientation = destAngle;
    }
}
