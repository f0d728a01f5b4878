/*
 * Turns the displayed image a quarter turn in response to messages sent through the base view's
 * handler. onHandleMessage checks the callback's bitmap and calls doRotate. doRotate adds the turn
 * to the image matrix, about the centre recorded at first draw, and plays a one-second animation
 * into the new position.
 */
package com.youdao.note.ui.imageProcess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * 处理旋转操作的ImageView
 */
public class RotateImageView extends ImageActivityView {
    public static final int MSG_ROTATE_CLOCKWISE = 1;
    public static final int MSG_ROTATE_ANTI_CLOCKWISE = 2;

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context) {
        super(context);
    }

    /**
     * Positive degrees turn clockwise in the y-down view coordinates. The animation starts from
     * the opposite angle and ends at 0, so the image appears to swing from its old orientation
     * into the new one, and fillAfter keeps it there.
     */
    private void doRotate(boolean isVertical) {
        int degree = 90;
        if (!isVertical) {
            degree = -90;
        }
        Matrix m= this.getImageMatrix();
        m.postRotate(degree, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2);

        Bitmap currentBitmap = callback.getCurrentBitmap();
        currentBitmap.setHasAlpha(true);
        this.setImageMatrix(m);
        Animation rotateAnim = new RotateAnimation(isVertical ? -90f : 90f, 0,
                SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2);// 旋转动画
        rotateAnim.setDuration(1000);
        rotateAnim.setFillAfter(true);
        this.startAnimation(rotateAnim);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // setCallback must have been called before any message arrives; if there is no current
        // bitmap, the message is ignored.
        if (callback.getCurrentBitmap() == null) {
            return ;
        }
        if (msg.what == MSG_ROTATE_CLOCKWISE) {
            doRotate(true);
        } else if (msg.what == MSG_ROTATE_ANTI_CLOCKWISE){
            doRotate(false);
        }
    }


}
