/*
 * Contract between a sync source and its listeners: listeners register, then receive start,
 * progress and finish callbacks, plus the register itself.
 */
package com.youdao.note.activity2.delegate;

import com.youdao.note.data.ProgressData;

public interface SyncBarNotifyRegister {

	void registerNotifyListener(SyncDelegateNotifyListener synclistener);

	void unregisterNotifyListener(SyncDelegateNotifyListener synclistener);
	
	public interface SyncDelegateNotifyListener {
	    public abstract void onNotifySyncStart();
	    /**
	     * growingPercentage is the displayed percentage, separate from the raw progress object.
	     */
	    public abstract void onNotifySyncProgress(ProgressData progress, int growingPercentage);
	    public abstract void onNotifySyncFinish(boolean success);
	    public abstract void onNotifyRegister(SyncBarNotifyRegister sync);
	}
}
