/*
 * Shows a string as a LinearLayout of one-character TextViews and rotates each character in place
 * to match the device orientation. Text, colour and size come from styled attributes. When
 * orientation can be detected, the constructor enables and registers a CameraOrientationListener.
 * Each rotate callback stores the new angle and rebuilds every child through updateLayout, which
 * also picks the character order from that angle.
 */
package com.youdao.note.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.utils.ScreenUtils;

public class AutoRotateTextView extends LinearLayout implements CameraOrientationListener.CameraOrientationRotateListener {

    /**
     * Angle from the listener; it is applied to each child and also decides whether characters are
     * laid out in reverse.
     */
    private int mCurrentOrientation = 0;
    CameraOrientationListener mCameraOrientationListener;

    private float mTextSize;
    private int mTextColor;
    /**
     * Null means no text, and updateLayout then leaves the children untouched.
     */
    private char[] mText;

    public AutoRotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoRotateTextView);
        // Attribute indices 0, 1 and 2 are size, colour and text; the defaults are 20 px and
        // colour 0, which is fully transparent.
        mTextSize = typedArray.getDimension(0, 20);
        mTextColor = typedArray.getColor(1, 0);
        String text = typedArray.getString(2);
        mText = (text == null ? null : text.toCharArray());

        mCameraOrientationListener = new CameraOrientationListener(getContext());
        if (mCameraOrientationListener.canDetectOrientation()) {
            mCameraOrientationListener.enable();
            // The angle is read before the first updateLayout, so the initial children are already
            // rotated.
            mCurrentOrientation = mCameraOrientationListener.getRotateOrientationDegree();
            mCameraOrientationListener.registerCameraOrientationListener(this);
        }

        updateLayout();

        typedArray.recycle();
    }

    public AutoRotateTextView(Context context) {
        this(context, null);
    }

    /**
     * The setTextSize and setTextColor setters do not rebuild, so the value shows only at the next
     * updateLayout; the size is stored in the same pixel unit as the attribute.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setText(String text) {
        // The text must not be null, since toCharArray is called on it directly.
        mText = text.toCharArray();
        updateLayout();
    }

    public void setText(int resId) {
        mText = getResources().getString(resId).toCharArray();
        updateLayout();
    }

    @SuppressLint("NewApi")
    private void updateLayout() {
        if (mText == null) {
            return;
        }
        // Every call discards and recreates all children: a 4-character text yields 4 new
        // TextViews each time.
        removeAllViews();
        for (int i = 0; i < mText.length; i++) {
            TextView textViewTmp = getNewTextView(mText[getIndex(i)]);
            // setRotation exists from Honeycomb; older versions instead run a rotation from the
            // angle to the same angle with fill-after, pivoting on the character's own centre.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                textViewTmp.setRotation(mCurrentOrientation);
            }else{
                RotateAnimation rotateAnimation = new RotateAnimation(mCurrentOrientation, mCurrentOrientation,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(100);
                rotateAnimation.setFillAfter(true);
                textViewTmp.startAnimation(rotateAnimation);
            }
            addView(textViewTmp);
        }
        invalidate();
    }

    private int getIndex(int i) {
        // At 90 or 180 the order is reversed: for "abc" at 180, i=0 gives index 2, so the children
        // are c, b, a; at 0 or 270 the order is kept.
        return ((mCurrentOrientation == 90 || mCurrentOrientation == 180) ? (mText.length - 1 - i) : i);
    }

    public void setColor(int color) {
        // Unlike setTextColor, this rebuilds immediately.
        mTextColor = color;
        updateLayout();
    }

    @SuppressLint("ResourceAsColor")
    private TextView getNewTextView(char chr) {
        TextView textViewTmp = new TextView(getContext());
        textViewTmp.setTextColor(mTextColor);
        // Pixels are converted by px2dip before being passed to TextView.setTextSize, which treats
        // its argument as scaled pixels.
        textViewTmp.setTextSize(ScreenUtils.px2dip(getContext(), mTextSize));
        textViewTmp.setText(String.valueOf(chr));
        return textViewTmp;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happened in the constructor, so this only needs to re-enable when detection
        // is possible.
        if (mCameraOrientationListener.canDetectOrientation()) {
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
        mCurrentOrientation = mCameraOrientationListener.getRotateOrientationDegree();
        updateLayout();
    }

}
