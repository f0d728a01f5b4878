/*
 * Fetches online remind data with one synchronous GetOnlineRemindTask, passing the local version
 * given to the constructor, and returns the task's result unchanged.
 */
package com.youdao.note.loader.group;

import android.content.Context;

import com.youdao.note.data.group.OnlineRemindData;
import com.youdao.note.loader.OneTimeAsyncTaskLoader;
import com.youdao.note.task.network.GetOnlineRemindTask;

public class OnlineRemindLoader extends OneTimeAsyncTaskLoader<OnlineRemindData> {
	private int mLocalVersion;
	
	public OnlineRemindLoader(Context context, int localVersion) {
		super(context);
		this.mLocalVersion = localVersion;
	}

	@Override
	public OnlineRemindData loadInBackground() {
		GetOnlineRemindTask task = new GetOnlineRemindTask(mLocalVersion);
		return task.syncExecute();
	}

}
