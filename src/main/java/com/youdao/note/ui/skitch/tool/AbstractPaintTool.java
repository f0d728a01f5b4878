/*
 * Base for the paint tool panels: show fades the panel in and starts a background timer that fades
 * it out once three seconds pass without a touch. Touch handlers push the deadline forward through
 * restLastTouchTime or the timer's setter, which share one lock with the timer thread.
 */
package com.youdao.note.ui.skitch.tool;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.youdao.note.ui.skitch.ISkitch;

public class AbstractPaintTool extends LinearLayout {
    private final Object LAST_TOUCH_TIME_LOCK = new Object();
    protected DismissTimer dismissTimer;
    protected ISkitch skitchCanvas;
    public AbstractPaintTool(Context context) {
        super(context);
    }

    public void dismiss() {
        if (getVisibility() == LinearLayout.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0.1f);
            animation.setDuration(300);
            setAnimation(animation);
            setVisibility(LinearLayout.GONE);
        }
    }

    public void show() {
        if (getVisibility() != LinearLayout.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1f);
            animation.setDuration(300);
            startAnimation(animation);
            setVisibility(LinearLayout.VISIBLE);
            startDismissTimer();
        }
    }

    public AbstractPaintTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on a background thread; onPostExecute calls dismiss on the UI thread when the task
     * finishes without being cancelled.
     */
    protected class DismissTimer extends AsyncTask<Void, Void, Void> {
        private static final long dismissTime = 3000;

        private Long lastTouchTime;

        public Long getLastTouchTime() {
            synchronized (LAST_TOUCH_TIME_LOCK) {
                return lastTouchTime;
            }
        }

        public void setLastTouchTime(Long lastTouchTime) {
            synchronized (LAST_TOUCH_TIME_LOCK) {
                this.lastTouchTime = lastTouchTime;
            }
        }

        public DismissTimer(Long lastTouchTime) {
            this.lastTouchTime = lastTouchTime;
        }

        @Override
        protected Void doInBackground(Void... params) {
            long sleepTime = dismissTime - (System.currentTimeMillis() - getLastTouchTime());
            // Re-reads the touch time after each sleep, since touches may arrive meanwhile, and an
            // interrupt just reruns the check. Example: started at 0 and touched at 2000, it wakes
            // at 3000, sleeps 2000 more and exits at 5000.
            while (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
                sleepTime = dismissTime - (System.currentTimeMillis() - getLastTouchTime());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismiss();
        }
    }


    /**
     * Cancels any previous timer so its onPostExecute dismiss is skipped, then starts one counting
     * from now.
     */
    public void startDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel(true);
        }
        dismissTimer = new DismissTimer(System.currentTimeMillis());
        dismissTimer.execute();
    }


    public void setSkitchCanvas(ISkitch skitchCanvas) {
        this.skitchCanvas = skitchCanvas;
    }

    /**
     * Needs a timer already started by show or startDismissTimer; otherwise dismissTimer is null.
     */
    public void restLastTouchTime() {
        dismissTimer.setLastTouchTime(System.currentTimeMillis());
    }
}
