/*
 * A SurfaceView that drives the CameraInstance singleton through the surface lifecycle and turns
 * touches into tap callbacks. surfaceCreated gets or creates the singleton, surfaceChanged gives
 * it the holder and starts the preview only if setup succeeded, and surfaceDestroyed releases the
 * camera and clears the singleton. A tap is reported on finger-up when no move happened or the
 * horizontal drift from the down point is under 20 pixels.
 */
package com.youdao.note.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public GestureActionListener mListener;
    private SurfaceHolder mSurfaceHolder;
    private PointF mStartPosition;

    private int mMotionEventAction;

    private CameraInstance mCameraInstance;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    /**
     * Only an Activity context is accepted; any other context throws before a holder callback is
     * registered.
     */
    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            mSurfaceHolder = getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } else {
            throw new IllegalArgumentException("Context should be instanceof activity.");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged relies on this field, which is set here because surfaceCreated comes
        // before surfaceChanged for a surface.
        mCameraInstance = CameraInstance.getInstance(this.getContext());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // When setup failed, no holder is passed and no preview starts.
        if (mCameraInstance.getInitResult() == CameraInstance.InitResult.SUCCESS) {
            mCameraInstance.setSurfaceHolder(holder);
            mCameraInstance.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraInstance.destroyInstance();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("action", "down");
                mMotionEventAction = MotionEvent.ACTION_DOWN;
                setStartPosition(event);
                break;
            case MotionEvent.ACTION_MOVE:
                dispatchOnActionMove(event);
                Log.d("action", "move");
                break;
            case MotionEvent.ACTION_UP:
                dispatchOnActionUp(event);
                Log.d("action", "up");
                break;
        }
        // Every event is consumed, including ones not handled in the switch.
        return true;
    }

    private void dispatchOnActionMove(MotionEvent event) {
        mMotionEventAction = MotionEvent.ACTION_MOVE;
    }

    private void dispatchOnActionUp(MotionEvent event) {
        // Only horizontal drift is checked, in raw screen pixels, while the reported tap uses
        // view-local coordinates. Down at rawX 100 and up at 115 is a tap even after moves (15 <
        // 20), while up at 130 is not.
        if (mMotionEventAction == MotionEvent.ACTION_DOWN ||
                Math.abs(event.getRawX() - mStartPosition.x) < 20) {
            if (mListener != null) {
                mListener.onClickWithPosition(event.getX(), event.getY());
            }
        }
        mMotionEventAction = MotionEvent.ACTION_UP;
    }

    private void setStartPosition(MotionEvent event) {
        if (mStartPosition == null) {
            mStartPosition = new PointF();
        }
        mStartPosition.x = event.getRawX();
        mStartPosition.y = event.getRawY();
    }

    public static interface GestureActionListener {
        void onClickWithPosition(float x, float y);
    }

    public void setListener(GestureActionListener listener) {
        mListener = listener;
    }
}
