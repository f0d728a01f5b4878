/*
 * Wraps the pull of one group's file metadata as a task. The work is handed to
 * TaskManager.syncPullGroupFile, and the result is always true once that call returns. The
 * success, failure and cancel callbacks do nothing.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.TaskManager;
import com.youdao.note.ui.config.Consts;

public class PullGroupFilesTask extends
        AsyncTaskWithExecuteResult<Void, Long, Boolean> implements
        Consts.DATA_TYPE {
    private long mGroupId;
    /**
     * Directory id kept for callers through getCurrentDirId; the pull itself does not use it.
     */
    private long mCurrentDirID;

    public PullGroupFilesTask(long groupId, long id) {
        mGroupId = groupId;
        mCurrentDirID = id;
    }

    public long getCurrentDirId() {
        return mCurrentDirID;
    }

    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        return pullGroupFilesMeta(mGroupId);
    }

    @Override
    protected Boolean syncExecute() {
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }

    private boolean pullGroupFilesMeta(long groupId) {
        TaskManager taskManager = YNoteApplication.getInstance().getTaskManager();
        // An exception from this call is not caught here, so it leaves innerRun rather than
        // turning into false.
        taskManager.syncPullGroupFile(groupId);
        return true;
    }

    @Override
    protected void onSucceed(Boolean result) {
    }

    @Override
    protected void onFailed(Exception cause) {
    }

    @Override
    protected void onCancelled() {
    }
}
