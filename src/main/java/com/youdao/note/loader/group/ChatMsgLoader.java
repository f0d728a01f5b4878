/*
 * Loads one page of chat messages through a pluggable IMsgLoader and caches the last result, so a
 * restarted loader redelivers it without reloading. A page is given by the id to load from and a
 * page size, and Long.MAX_VALUE as that id marks the first page.
 */
package com.youdao.note.loader.group;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.youdao.note.data.group.IChatMsg;

import java.util.List;

public class ChatMsgLoader<MSG extends IChatMsg> extends AsyncTaskLoader<List<MSG>> {

	private long mLastId;
	private int mNumPerTime;
	private IMsgLoader<MSG> mMsgLoader;
	
	private List<MSG> mList;
	
	public ChatMsgLoader(Context context, long lastId, int numPerTime, IMsgLoader<MSG> loader) {
		super(context);
		
		this.mLastId = lastId;
		this.mNumPerTime = numPerTime;
		this.mMsgLoader = loader;
	}

	@Override
	public List<MSG> loadInBackground() {
		
		// notFirstPage is false only for the Long.MAX_VALUE start id. With no IMsgLoader the
		// result is null.
		return this.mMsgLoader != null ? mMsgLoader.loadMsg(mLastId, mNumPerTime , mLastId != Long.MAX_VALUE): null;
	}
	
	@Override
    public void deliverResult(List<MSG> data) {
        
		// Cached even while stopped so that onStartLoading can redeliver it later.
		this.mList = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
	
	@Override
	protected void onStartLoading() {
		
		if (this.mList != null) {
			deliverResult(mList);
		}
		
		// Reloads only when the content changed or nothing is cached yet.
		if (takeContentChanged() || mList == null) {
			forceLoad();
		}
	}
	
	@Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
	
	@Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
	
	public interface IMsgLoader<MSG extends IChatMsg> {
		
		public List<MSG> loadMsg(long lastId, int numPerTime, boolean notFirstPage);
	}
}
