/*
 * Starts and stops sync through the sync manager and turns its updates into callbacks for
 * registered listeners. onUpdate sends progress and finish events through a handler. The handler
 * moves a displayed percentage toward the reported value one step per tick, so listeners see a
 * steady count instead of jumps. A finish event jumps the count to 95 and runs it to 100 quickly
 * before listeners hear that sync finished. A STOP_SYNCBAR broadcast stops the sync, and onDestroy
 * drops all listeners and pending handler messages.
 */
package com.youdao.note.activity2.delegate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.ProgressData;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.L;

import java.util.LinkedList;
import java.util.List;

public class SyncbarDelegate extends AbsSyncDelegate implements BroadcastConfig.BroadcastCallback, SyncBarNotifyRegister {

	/**
	 * Message codes: a raw progress report, one step of the displayed count, and sync finished
	 * with arg1 as the success flag.
	 */
	private static final int MESSAGE_PROGRESS = 1;
	private static final int MESSAGE_PROGRESS_UPDATE = 2;
	private static final int MESSAGE_PROGRESS_FINISH = 3;
	/**
	 * Delays in milliseconds between steps: fast after a finish, normal while syncing.
	 */
	private static final long FAST_UPDATA_INTERVAL = 1;
	private static final long NORMAL_UPDATE_INTERVAL = 10;
	
    private Handler mHandler = new Handler() {
        // Counting state lives inside the handler and is read and written only on the handler's
        // thread.
        private ProgressData mProgressData;
        private int mNextProgress = 0;
        private int mCurProgress= 0;
        private boolean mSuccess = true;
        private long mDelayInterval = NORMAL_UPDATE_INTERVAL;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PROGRESS:
                    mProgressData = (ProgressData) msg.obj;
                    mNextProgress = mProgressData.getProgress();
                    // Capped at 99 so that only a finish message can take the count to 100 and
                    // trigger the finish callbacks; a reported 100 stops ticking at 99.
                    mNextProgress = mNextProgress >= 100 ? 99 : mNextProgress;
                    sendEmptyMessage(MESSAGE_PROGRESS_UPDATE);
                    break;
                case MESSAGE_PROGRESS_UPDATE:
                    if (mCurProgress >= 100) {
                        removeMessages(MESSAGE_PROGRESS_UPDATE);
                        removeMessages(MESSAGE_PROGRESS);
                        removeMessages(MESSAGE_PROGRESS_FINISH);
                        syncFinishNotifyAll(mSuccess);
                        mCurProgress= 0;
                        mDelayInterval = NORMAL_UPDATE_INTERVAL;
                    }else if (mCurProgress < mNextProgress) {
                        mCurProgress++;
                        syncProgressNotifyAll(mProgressData, mCurProgress);
                        sendEmptyMessageDelayed(MESSAGE_PROGRESS_UPDATE, mDelayInterval);                
                    }
                    break;
                case MESSAGE_PROGRESS_FINISH:
                    mSuccess = msg.arg1 == 1;
                    // The count drops or jumps to 95. Steps 96 through 100 are each reported as
                    // progress at 1 ms intervals, and the tick after 100 sends the finish
                    // callbacks and resets the count.
                    mCurProgress= 95;
                    mNextProgress = 100;
                    mDelayInterval = FAST_UPDATA_INTERVAL;
                    // Drops pending normal-speed steps so that only the fast chain runs.
                    removeMessages(MESSAGE_PROGRESS_UPDATE);
                    sendEmptyMessage(MESSAGE_PROGRESS_UPDATE);
                    break;
            }
        }
    };    
	/**
	 * Listeners in registration order; every notify loop walks this list.
	 */
	private List<SyncDelegateNotifyListener> mListListeners = new LinkedList<SyncDelegateNotifyListener>();

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.STOP_SYNCBAR", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        if ("com.youdao.note.action.STOP_SYNCBAR".equals(intent.getAction())) {
            stopSync(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears listeners and pending messages so no callbacks reach them after destruction.
		mListListeners.clear();
		mHandler.removeMessages(MESSAGE_PROGRESS_UPDATE);
		mHandler.removeMessages(MESSAGE_PROGRESS);
		mHandler.removeMessages(MESSAGE_PROGRESS_FINISH);
	}

    @Override
    protected void onSyncStatusChanged(boolean isSyncing) {
        
    }   

    /**
     * Syncs both my notes and shared notes.
     */
    public boolean startSync(boolean pullOfflineNoteBooks) {
        return startSync(pullOfflineNoteBooks, true, true);
    }

	public boolean startSync(boolean pullOfflineNoteBooks, boolean syncMyNotes, boolean syncMyShareNotes) {
        L.d(this, "start to sync.");
		// Asks the manager to stop any current sync, without notification, before starting; the
		// manager's return value says whether the new sync started.
		stopSync(false);
        boolean canStart = mSyncManager.startSync(false, pullOfflineNoteBooks, syncMyNotes, syncMyShareNotes, null, null);
        return canStart;
	}
	
	public void syncIfNeed() {
	    // Syncs only when logged in, the data source has no root meta, and no sync is running.
	    if (mYNote.isLogin() && mDataSource.getRootMeta() == null && !mSyncManager.isSyncing()) {
	        startSync(true);
	    }
	}
	
	public boolean isSyncing() {
		return mSyncManager.isSyncing();
	}
	
	public void stopSync(boolean needNotify) {
		mSyncManager.stopSync(needNotify);
	}
	
	/**
	 *  处理同步数据更新
	 */
    @Override
    public void onUpdate(int dataType, BaseData data, boolean success) {
        switch (dataType) {
            case Consts.DATA_TYPE.SYNC_NORMAL_PART_RESOURCE_MISSING:
                notifyError(data, dataType);
                break;
            case Consts.DATA_TYPE.SYNC_START:
                syncStartNotifyAll();
                break;
            case Consts.DATA_TYPE.SYNC_PROGRESS:
                final ProgressData progress = (ProgressData) data;
                // Sent through the handler so listeners get the stepped count instead of the raw
                // value.
                Message msg = new Message();
                msg.what = MESSAGE_PROGRESS;
                msg.obj = progress;
                mHandler.sendMessage(msg);
                break;
            case Consts.DATA_TYPE.SYNC_FINISH:
                // A finish update with null data is ignored entirely: no finish steps and no
                // error.
                if (data != null) {
                    msg = new Message();
                    msg.what = MESSAGE_PROGRESS_FINISH;
                    msg.arg1= success ? 1 : 0;
                    mHandler.sendMessage(msg);
                    if (!success) {
                        notifyError(data, dataType);
                    }
                }
                break;
            case Consts.DATA_TYPE.SYNC_DOWN_OFFLINE_NOTEBOOKS:
                if (!success) {
                    notifyError(data, dataType);
                    sendDownloadFailedNotification();
                }
                // Sent whether or not the offline notebook download succeeded.
                mYNote.sendLocalBroadcast("com.youdao.note.action.OFFLINE_NOTEBOOK_STATUS");
                break;
            default:
                super.onUpdate(dataType, data, success);
                break;
        }
    }
	/**
	 * 回调通知同步进度
	 */
	private void syncStartNotifyAll(){
		for(SyncBarNotifyRegister.SyncDelegateNotifyListener listener : mListListeners){
			listener.onNotifySyncStart();
		}
	}
	
	private void syncProgressNotifyAll(ProgressData progress, int growingPercentage){
	    for (SyncBarNotifyRegister.SyncDelegateNotifyListener listener : mListListeners) {
	        listener.onNotifySyncProgress(progress, growingPercentage);
	    }
	}
	
	private void syncFinishNotifyAll(boolean success){
	    for (SyncBarNotifyRegister.SyncDelegateNotifyListener listener : mListListeners) {
	        listener.onNotifySyncFinish(success);
	    }
	}
		
	/**
	 * 注册同步回调
	 */
	@Override
	public void registerNotifyListener(SyncDelegateNotifyListener synclistener) {
		// Duplicates are checked by identity; registering the same listener twice changes nothing
		// and does not call onNotifyRegister again.
		for (SyncDelegateNotifyListener listener : mListListeners) {
			if (synclistener == listener) {
				return;
			}
		}
		mListListeners.add(synclistener);
		// Logged out, a PullToRefreshLayout listener has refresh disabled; logged in with sync
		// running, the new listener gets a start callback so it can catch up.
		if (!mYNote.isLogin() && synclistener instanceof PullToRefreshLayout) {
			((PullToRefreshLayout) synclistener).setEnableForRefresh(false);
		} else if(mYNote.isLogin() && isSyncing()) {
			synclistener.onNotifySyncStart();
		}
		synclistener.onNotifyRegister(this);
	}

	/**
	 * 注销同步回调
	 */
    @Override
    public void unregisterNotifyListener(SyncDelegateNotifyListener synclistener) {
        // Removing an unregistered listener leaves the list unchanged.
        mListListeners.remove(synclistener);
    }

	
	public List<SyncDelegateNotifyListener> getAllRegisterNotifyListener() {
		// Returns the live list, so changes made through it affect later notifications.
		return mListListeners;
	}


}
