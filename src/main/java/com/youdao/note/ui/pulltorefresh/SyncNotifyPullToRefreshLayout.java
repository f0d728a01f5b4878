/*
 * Shows sync progress in the pull-to-refresh header. Each sync listener callback is turned into a
 * message for mHandler, so the refresh state changes only on the handler's thread. Start and
 * progress force the refresh state if it is not already on, progress also sets the top bar value,
 * and finish stops refreshing with the result. The register received in onNotifyRegister is kept
 * so that on detach the view can unregister itself after it drops any pending messages.
 */
package com.youdao.note.ui.pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.youdao.note.activity2.delegate.SyncBarNotifyRegister;
import com.youdao.note.data.ProgressData;

public class SyncNotifyPullToRefreshLayout extends PullToRefreshLayout implements SyncBarNotifyRegister.SyncDelegateNotifyListener{
    private static final int NOTIFY_SYNC_START = 1;
    private static final int NOTIFY_SYNC_PROGRESS = 2;
    private static final int NOTIFY_SYNC_FINISH = 3;
    
    /**
     * Built without a Looper, so it uses the looper of the thread that constructs the view; every
     * layout change from the listener callbacks runs here.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NOTIFY_SYNC_START:
                if (!isRefresh()) {
                    forceToRefresh();
                }
                break;
            case NOTIFY_SYNC_PROGRESS:
                int progress = msg.arg1;
                // A progress message that arrives with no start before it still puts the layout
                // into refresh state before the bar is set.
                if (!isRefresh()) {
                    forceToRefresh();
                }
                setTopBarProgress(progress);
                break;
            case NOTIFY_SYNC_FINISH:
                // arg1 holds the result as onNotifySyncFinish encodes it: 1 for true and 0 for
                // false.
                boolean result = (msg.arg1 == 1) ? true : false;
                stopRefresh(result);
                break;                
            }
        }
    };
    
    private SyncBarNotifyRegister mRegister = null;
    
    public SyncNotifyPullToRefreshLayout(Context context) {
        this(context, null);
    }

    public SyncNotifyPullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNotifySyncStart() {
        mHandler.sendEmptyMessage(NOTIFY_SYNC_START);
    }

    @Override
    public void onNotifySyncProgress(ProgressData progress, int percentage) {
        Message msg = new Message();
        msg.what = NOTIFY_SYNC_PROGRESS;
        // The ProgressData travels in obj, but the handler reads only arg1.
        msg.obj = progress;
        msg.arg1 = percentage;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onNotifySyncFinish(boolean syncResult) {
        Message msg = new Message();
        msg.what = NOTIFY_SYNC_FINISH;
        msg.arg1 = syncResult ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onNotifyRegister(SyncBarNotifyRegister register) {
        mRegister = register;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Queued messages are removed first, so a start or progress that is still pending cannot
        // force a refresh on the detached view.
        mHandler.removeMessages(NOTIFY_SYNC_START);
        mHandler.removeMessages(NOTIFY_SYNC_PROGRESS);
        mHandler.removeMessages(NOTIFY_SYNC_FINISH);
        
        if (mRegister != null) {
            mRegister.unregisterNotifyListener(this);
        }
    }

}
