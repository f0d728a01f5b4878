/*
 * Checks with the server whether a group file still exists and, if it does, refreshes the group's
 * file list. innerRun first fetches the file meta through a synchronous GetGroupFileMetaTask. Only
 * if that fetch succeeds does it ask the TaskManager to pull the group's files and return true. A
 * failed fetch returns false and records the reason in mErrorCode, which callers read through
 * getErrorCode or isFileNotExist after running the task.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.network.GetGroupFileMetaTask;
import com.youdao.note.ui.config.Consts;

public class CheckGroupFileTask extends AsyncTaskWithExecuteResult<Void, Long, Boolean>
        implements Consts.DATA_TYPE {
    /**
     * Values for mErrorCode; ERROR_UNKNOWN is the starting value and stays unless the server
     * reports the entry missing.
     */
    public static final int ERROR_NOT_EXIST = 1000;
    public static final int ERROR_UNKNOWN = 1001;

    private long mGroupId;
    private long mFileId;
    private int mVersion;
    private int mErrorCode = ERROR_UNKNOWN;

    public CheckGroupFileTask(long groupId, long fileId, int version) {
        mGroupId = groupId;
        mFileId = fileId;
        mVersion = version;
    }

    public CheckGroupFileTask(long groupId, long fileId) {
        // Version -1 means no particular version: the meta is fetched without one and is not
        // written to the local store.
        this(groupId, fileId, -1);
    }

    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        boolean result = false;
        if (checkGroupFileMetaFromServer(mGroupId, mFileId, mVersion)) {
            pullGroupFilesMeta(mGroupId);
            result = true;
        }
        return result;
    }

    @Override
    protected Boolean syncExecute() {
        // Runs the background and post-execute steps on the calling thread, so the result is ready
        // when this returns.
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }

    private boolean checkGroupFileMetaFromServer(long groupId, long fileId, int version) {
        GetGroupFileMetaTask getGroupFileMetaTask;
        // Only a versioned fetch saves the returned meta, through insertOrUpdateGroupFileMeta
        // inside the anonymous onSucceed.
        if (version != -1) {
            getGroupFileMetaTask = new GetGroupFileMetaTask(groupId, String.valueOf(fileId), version) {
                @Override
                protected void onSucceed(GroupFileMeta result) {
                    super.onSucceed(result);
                    YNoteApplication.getInstance().getDataSource().insertOrUpdateGroupFileMeta(result);
                }
            };
            getGroupFileMetaTask.syncExecute();
        } else {
            getGroupFileMetaTask = new GetGroupFileMetaTask(groupId, String.valueOf(fileId));
            getGroupFileMetaTask.syncExecute();
        }
        boolean result = getGroupFileMetaTask.isSucceed();
        if (!result) {
            Exception e = getGroupFileMetaTask.getException();
            // Only a ServerException carrying FILE_ENTRY_NOT_EXIST changes mErrorCode; any other
            // failure, or a null exception, leaves ERROR_UNKNOWN.
            if (e != null && (e instanceof ServerException)) {
                if (((ServerException) e).getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                    mErrorCode = ERROR_NOT_EXIST;
                }
            }
        }
        return result;
    }

    private boolean pullGroupFilesMeta(long groupId) {
        TaskManager taskManager = YNoteApplication.getInstance().getTaskManager();
        // Runs synchronously; the true return does not depend on its outcome.
        taskManager.syncPullGroupFile(groupId);
        return true;
    }

    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    protected void onSucceed(Boolean result) {

    }

    @Override
    protected void onCancelled() {

    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isFileNotExist() {
        return mErrorCode == ERROR_NOT_EXIST;
    }
}
