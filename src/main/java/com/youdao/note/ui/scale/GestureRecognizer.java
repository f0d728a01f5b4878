/*
 * Each touch event goes to a GestureDetector and a ScaleGestureDetector. Three inner adapters
 * forward their callbacks to one Listener, passing coordinates in place of MotionEvents. Down and
 * up are tracked separately with the mIsDown flag, so the listener gets one onDown when a gesture
 * starts and one onUp on finger-up or cancel, whatever the detectors did with the event.
 */
package com.youdao.note.ui.scale;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns a view's touch events into taps, double taps, scrolls, flings, pinches and down/up for a
 * Listener. onScale gets the scale since the last call that returned true, so a listener that
 * returns false receives the total scale since the pinch began.
 */
public class GestureRecognizer {

    public interface Listener {
        boolean onSingleTapUp(float x, float y);

        boolean onDoubleTap(float x, float y);

        boolean onScroll(float dx, float dy, float totalX, float totalY);

        boolean onFling(float velocityX, float velocityY);

        boolean onScaleBegin(float focusX, float focusY);

        boolean onScale(float focusX, float focusY, float scale);

        void onScaleEnd();

        void onDown(float x, float y);

        void onUp();
    }

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final Listener mListener;
    private boolean mIsDown;

    public GestureRecognizer(Context context, Listener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        // The double-tap listener's onSingleTapConfirmed returns false, and taps reach the
        // Listener through onSingleTapUp. As a result, the first tap of a double tap also delivers
        // an onSingleTapUp.
        mGestureDetector.setOnDoubleTapListener(new MyDoubleTapListener());
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
    }

    public void onTouchEvent(MotionEvent event) {
        // Both detectors see every event; the gesture detector goes first, so its callbacks for an
        // event run before the scale callbacks.
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        // The masked action strips the pointer index, so a second finger's ACTION_POINTER_DOWN/UP
        // falls to default and fires neither onDown nor onUp during a pinch.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!mIsDown) {
                mIsDown = true;
                mListener.onDown(event.getX(), event.getY());
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsDown) {
                mIsDown = false;
                mListener.onUp();
            }
            break;
        default:
            break;
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mListener.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // e1 can be null when the detector did not see the down event; the scroll is then
            // dropped because the total distance cannot be computed.
            if (e1 == null) {
                return false;
            }
            // dx/dy are the detector's distances since the previous scroll (previous minus
            // current), while the totals are current minus down, so the signs are opposite: a
            // finger moving from x=100 to 90 gives dx=10 and totalX=-10.
            return mListener.onScroll(dx, dy, e2.getX() - e1.getX(), e2.getY() - e1.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocities are passed through unchanged, in pixels per second as the detector
            // reports them.
            return mListener.onFling(velocityX, velocityY);
        }
    }

    private class MyDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mListener.onDoubleTap(e.getX(), e.getY());
        }
    }

    private class MyScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mListener.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd();
        }
    }
}
