/*
 * Shows a sync button that either starts a sync or cancels one, and keeps its look in step with
 * the real sync state. Clicks go to a SyncButtonClickListener, and the sync notifications update
 * the view. Notifications may come from any thread, so each one becomes a Handler message, and
 * handleMessage calls setSyncState on the thread that owns the view. toggleSyncState is the one
 * place that flips mIsSyncing and switches the visuals: the rotating start icon and the visible
 * cancel icon. When the view is detached, pending messages are dropped and the view unregisters
 * from the register it was given.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncBarNotifyRegister;
import com.youdao.note.data.ProgressData;

public class ActionBarSyncButton extends FrameLayout implements SyncBarNotifyRegister.SyncDelegateNotifyListener {

    public static interface SyncButtonClickListener {
        public boolean onSyncButtonStart();
        public void onSyncButtonCancel();
    }

    private static final int NOTIFY_SYNC_START = 1;
    private static final int NOTIFY_SYNC_PROGRESS = 2;
    private static final int NOTIFY_SYNC_FINISH = 3;

    private boolean mIsSyncing = false;
    private ImageView mStartSync;
    private ImageView mCancelSync;
    private final Animation mRotation;
    private SyncButtonClickListener mListener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, normally the
     * UI thread. Start and progress both map to "syncing", and setSyncState ignores repeats, so a
     * stream of progress messages does not restart the animation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFY_SYNC_START:
                case NOTIFY_SYNC_PROGRESS:
                    setSyncState(true);
                    break;
                case NOTIFY_SYNC_FINISH:
                    setSyncState(false);
                    break;
            }
        }
    };
    private SyncBarNotifyRegister mRegister = null;

    public ActionBarSyncButton(Context context) {
        this(context, null);
    }

    public ActionBarSyncButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarSyncButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.merge_actionbar_sync_button, this, true);

        mRotation = AnimationUtils.loadAnimation(context, R.anim.sync_rotate);

        mStartSync = (ImageView) findViewById(R.id.start_sync);
        mCancelSync = (ImageView) findViewById(R.id.cancel_sync);
        // The same listener serves both icons and the frame. When idle, the view switches to
        // syncing at once, without waiting for a start notification, but only if outerStartSync
        // agrees. When syncing, a click only asks for a cancel; the visuals change back when the
        // finish notification arrives.
        OnClickListener l = new OnClickListener() {
            public void onClick(View v) {
                if (!mIsSyncing) {
                    if (outerStartSync()) {
                        toggleSyncState();	
                    }
                } else {
                    outerCancelSync();
                }
            }
        };
        mStartSync.setOnClickListener(l);
        mCancelSync.setOnClickListener(l);
        setOnClickListener(l);
    }

    /**
     * With no listener set, this returns true, so a click alone puts the button into the syncing
     * state.
     */
    public boolean outerStartSync() {
        boolean result = true;
        if (mListener != null) {
            result = mListener.onSyncButtonStart();
        }
        return result;
    }

    public void outerCancelSync() {
        if (mListener != null) {
            mListener.onSyncButtonCancel();
        }
    }

    public void setSyncButtonClickListener(SyncButtonClickListener l) {
        mListener = l;
    }

    public void setSyncState(boolean isSync) {
        if (mIsSyncing != isSync) {
            toggleSyncState();
        }
    }

    /**
     * clearAnimation runs first so that the icon stops rotating when sync ends. reset and the
     * infinite repeat count make each new sync start the rotation from the beginning.
     */
    private void toggleSyncState() {
        mIsSyncing = !mIsSyncing;

        mStartSync.clearAnimation();
        if (mIsSyncing) {
            mCancelSync.setVisibility(View.VISIBLE);
            mRotation.reset();
            mRotation.setRepeatCount(Animation.INFINITE);
            mStartSync.startAnimation(mRotation);
        } else {
            mCancelSync.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNotifySyncStart() {
        mHandler.sendEmptyMessage(NOTIFY_SYNC_START);
    }

    @Override
    public void onNotifySyncProgress(ProgressData progress, int failedCount) {
        mHandler.sendEmptyMessage(NOTIFY_SYNC_PROGRESS);
    }

    @Override
    public void onNotifySyncFinish(boolean isCancel) {
        mHandler.sendEmptyMessage(NOTIFY_SYNC_FINISH);
    }

    @Override
    public void onNotifyRegister(SyncBarNotifyRegister register) {
        mRegister = register;
    }

    /**
     * Removing the three message types keeps queued notifications from changing a detached view.
     * The view unregisters only if onNotifyRegister has supplied a register.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeMessages(NOTIFY_SYNC_START);
        mHandler.removeMessages(NOTIFY_SYNC_PROGRESS);
        mHandler.removeMessages(NOTIFY_SYNC_FINISH);
        if (mRegister != null) {
            mRegister.unregisterNotifyListener(this);
        }
    }
}
