/*
 * Runs each given Uri in turn through a subclass's doAddResource during the task's background
 * work, and publishes each resulting meta as progress so that onFinishOne sees it. On success, the
 * last meta is passed to onFinishAll. Before each add, the file size is checked against limit, and
 * an oversize file stops the loop and posts onResouceTooLarge. Subclasses supply the add step and
 * may replace limit in their constructors.
 */
package com.youdao.note.task.local;

import android.net.Uri;
import android.os.Handler;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.LocalTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

public abstract class AbsAddResourceTask<T extends BaseResourceMeta> extends
		LocalTask<T, T> {

	protected YNoteApplication ynote = YNoteApplication.getInstance();
	protected DataSource datasource = ynote.getDataSource();

	protected Uri[] uriArray;
	protected long limit;
	/**
	 * The Handler is created when the task is constructed and bound to that thread's looper, so
	 * onResouceTooLarge runs there rather than on the worker thread.
	 */
	private Handler mHandler = new Handler();

	public AbsAddResourceTask(Uri... uris) {
		uriArray = uris;
		limit = ynote.isSeniorAccount() ? ynote.getMaxResourceSize() : ynote
				.getSeniorMaxResourceSize();
	}

	@Override
	protected T onExecute() throws Exception {
		// Stays null if the task is cancelled before the first add or the first file is too large,
		// so onSucceed can receive null.
		T meta = null;
		for (Uri uri : uriArray) {
			if (isCancelled()) {
				break;
			}
			final long fileSize = FileUtils.getFileSize(uri);
			L.d(this, "file size is " + fileSize);
			if (fileSize > limit) {
				final String fileName = FileUtils.getFileNameFromUri(uri);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onResouceTooLarge(fileName, fileSize);
					}
				});
				// Stops at the first oversize file, and the Uris after it are not added. Metas
				// added earlier remain, and the last of them is returned.
				break;
			}
			meta = doAddResource(uri);
			publishProgress(meta);
		}
		return meta;
	}

	@Override
	protected void onProgressUpdate(T... progress) {
		// Only the first published item is forwarded, since onExecute publishes one meta per call.
		if (progress != null && progress.length > 0) {
			onFinishOne(progress[0]);
		}
	}

	@Override
	protected void onSucceed(T result) {
		onFinishAll(result);
		L.d(this, "succeed called.");
	}

	protected abstract void onFinishOne(T result);

	protected abstract void onFinishAll(T result);

	protected abstract void onResouceTooLarge(String fileName, long length);

	protected abstract T doAddResource(Uri uri) throws Exception;
}
