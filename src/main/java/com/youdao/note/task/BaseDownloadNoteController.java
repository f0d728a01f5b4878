/*
 * Tracks download progress for a batch of notes and reports progress and completion to the
 * TaskManager. A subclass builds the note list with createCacheNoteList and stores it in
 * mCacheMetaList. initProcessStatus then totals the work, publishNewDownloadedSize adds finished
 * amounts, and finishPublish and onPostExecute report the end. Progress and per-type results reach
 * the TaskManager only when bRunInBackground is false; SYNC_FINISH is sent in both modes.
 */
package com.youdao.note.task;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ProgressData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.Consts;

import java.util.List;

public abstract class BaseDownloadNoteController implements Consts.DATA_TYPE {
    protected NoteDownloader mNoteDownloader;
    protected TaskManager mTaskManager = null;
    protected DataSource mDataSource = null;
    protected YNoteApplication mYNote = null;
    protected boolean bRunInBackground = true;
    /**
     * Starts at 1 and is reset to 1 when nothing needs caching, so getProgress never divides by
     * zero.
     */
    protected long mTotalSize = 1;
    protected long mDownloadSize = 0;
    /**
     * Amount added since the last resetTmpSize, kept apart from the running total in
     * mDownloadSize.
     */
    protected long mTmpSize = 0;
    protected boolean mTaskSucceed = true;
    protected ProgressData mProgressData = new ProgressData(0);
    protected Syncer.TaskFinishListener mTaskFinishListener = null;
    protected List<NoteDownloader.NoteWrapper> mCacheMetaList = null;
    protected boolean mIsCancelled = false;
    protected boolean mIsSucceed = true;
    /**
     * Fixed amount added to the total for each note to be cached, on top of its byte length.
     */
    protected static long SINGLE_NOTE_CONVERT_TIME = 3 * 1000;

    public BaseDownloadNoteController(TaskManager taskManager, final DataSource dataSource, boolean run) {
        this.mTaskManager = taskManager;
        this.mDataSource = dataSource;
        this.bRunInBackground = run;
        mYNote = YNoteApplication.getInstance();
    }

    protected void initProcessStatus() {
        mTotalSize = 0;
        mDownloadSize = 0;
        // Requires mCacheMetaList to be set first. A note counts if it has no local copy, or if
        // its local copy is not dirty and the server version is newer than the stored content
        // version. Dirty local notes are skipped. Example: two notes of 10000 and 5000 bytes give
        // a total of 15000 + 2 * 3000 = 21000.
        for (NoteDownloader.NoteWrapper wrapper : mCacheMetaList) {
            boolean needToCache = false;
            NoteMeta meta = wrapper.noteMeta;
            Note note = mDataSource.getNote(meta);
            if (note == null) {
                needToCache = true;
            } else if (!note.isDirty()) {
                int version = mDataSource.getNoteContentVersion(meta.getNoteId());
                if (meta.getVersion() > version) {
                    needToCache = true;
                }
            }
            if (needToCache) {
                mTotalSize += meta.getLength();
                mTotalSize += SINGLE_NOTE_CONVERT_TIME;
            }
        }
        if (mTotalSize > 0) {
            // Publishes the starting progress, which getProgress raises from 0 to 1.
            publishNewDownloadedSize(0);
        } else {
            mTotalSize = 1;
        }
    }

    public void setOnTaskFinishListener(Syncer.TaskFinishListener listener) {
        this.mTaskFinishListener = listener;
    }

    protected void publishNewDownloadedSize(long newSize) {
        if (!isCancelled()) {
            mTmpSize += newSize;
            mDownloadSize += newSize;
            mProgressData.setProgress(getProgress());
            publishProgress(mProgressData);
        }
    }

    private void publishProgress(ProgressData... newProgress) {
        if (!bRunInBackground) {
            if (isCancelled())
                return;
            mTaskManager.updateResult(SYNC_PROGRESS, newProgress[0], true);
        }
    }

    protected abstract int getCacheType();

    protected int getProgress() {
        // Clamped to 1..99 so that 100 is reported only by finishPublish. Example: 10500 of 21000
        // gives 50, 0 gives 1, and a full 21000 gives 99.
        int ret = (int) ((100 * mDownloadSize) / mTotalSize);
        if (ret == 0)
            ret = 1;
        else if (ret >= 100)
            ret = 99;
        return ret;
    }

    protected void resetTmpSize() {
        mTmpSize = 0;
    }

    protected long getTmpSize() {
        return mTmpSize;
    }

    protected void finishPublish() {
        if (!isCancelled()) {
            mProgressData.setProgress(100);
            publishProgress(mProgressData);

        }
    }

    protected void onPostExecute(Boolean result) {
        // A null result counts as failure; the finish listener is called after either path.
        if (result != null && result) {
            onSucceed(result);
        } else {
            onFailed();
        }
        if (mTaskFinishListener != null) {
            mTaskFinishListener.onTaskFinished();
        }
    }

    protected void onCancelled(Boolean result) {
        if (!bRunInBackground) {
            // A foreground run sends EmptyInstance.EMPTY_DATA with SYNC_FINISH, while a background
            // run sends null.
            mTaskManager.updateResult(SYNC_FINISH, EmptyInstance.EMPTY_DATA, result);
        } else {
            mTaskManager.updateResult(SYNC_FINISH, null, result);
        }
    }

    protected void onFailed() {
        if (!bRunInBackground) {
            mTaskManager.updateResult(getCacheType(), null, false);
            mTaskManager.updateResult(SYNC_FINISH, null, false);
        } else {
            mTaskManager.updateResult(SYNC_FINISH, null, false);
        }
    }

    protected void onSucceed(Boolean result) {
        if (!bRunInBackground) {
            mTaskManager.updateResult(getCacheType(), null, result);
            mTaskManager.updateResult(SYNC_FINISH, EmptyInstance.EMPTY_DATA, result);
        } else {
            mTaskManager.updateResult(SYNC_FINISH, null, result);
        }
    }

    public abstract List<NoteDownloader.NoteWrapper> createCacheNoteList() throws Exception;

    protected boolean isCancelled() {
        return mIsCancelled;
    }
}
