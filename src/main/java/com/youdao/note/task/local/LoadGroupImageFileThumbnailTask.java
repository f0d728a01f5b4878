/*
 * Ensures a group image file's thumbnail exists at the saved path, downloading it synchronously
 * when absent. The result is true if the file already existed or the download returned non-null.
 * The task params are ignored in favor of the constructor's values.
 */
package com.youdao.note.task.local;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.DownloadGroupImageFileThumbnailTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.io.FileUtils;

public class LoadGroupImageFileThumbnailTask extends
		AsyncTaskWithExecuteResult<GroupFileMeta, Long, Boolean> implements
		Consts.DATA_TYPE {

	private GroupFileMeta mMeta;
	private int mWidth;
	private int mHeight;
	private String mSavedPath;

	public LoadGroupImageFileThumbnailTask(GroupFileMeta msg, int width,
			int height, String savedPath) {
		mMeta = msg;
		mWidth = width;
		mHeight = height;
		mSavedPath = savedPath;
	}

	@Override
	protected Boolean innerRun(GroupFileMeta... params) throws Exception {
		Boolean success;
		// An existing file is reused as is, with no check of its size.
		if (FileUtils.exist(mSavedPath)) {
			success = true;
		} else {
			DownloadGroupImageFileThumbnailTask retriever = new DownloadGroupImageFileThumbnailTask(
					mMeta, mWidth, mHeight, mSavedPath);
			success = retriever.syncExecute() != null;
		}
		return success;
	}

	@Override
	protected void onFailed(Exception e) {

	}

	@Override
	protected void onSucceed(Boolean result) {
	}

	@Override
	protected Boolean syncExecute() {
		Boolean result = doInBackground();
		onPostExecute(result);
		return result;
	}
}
