/*
 * Deletes a list of group files on the server as an Android loader and returns the IDs that were
 * removed. loadInBackground deletes a single file directly. For several files it first opens a
 * batch on the server, tagged with mBatchId and the file count, then deletes each file under that
 * batch. deleteGroupFile runs the network delete synchronously. On success, or when the server
 * says the entry is already gone, it drops the file from the local DataSource, and for a directory
 * its contents too. onStartLoading shows a loading dialog and starts the load; deliverResult
 * dismisses the dialog and caches the list, so a restarted loader hands back the same result
 * without deleting again.
 */
package com.youdao.note.task.group;

import android.content.AsyncTaskLoader;
import android.os.AsyncTask;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.DeleteGroupFileTask;
import com.youdao.note.task.network.StartBatchDeleteGroupFileTask;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.LinkedList;
import java.util.List;

public class DeleteGroupFileTaskManager extends AsyncTaskLoader<List<Long>> {

    private YNoteActivity mActivity;
    private List<GroupFileMeta> mToDeleteFiles;
    private List<Long> mDeletedFileIds;
    /**
     * Cached result of the last load; once set, onStartLoading delivers it instead of loading
     * again.
     */
    private List<Long> mResult;
    private long mBatchId;
    private DataSource mDataSource;

    public DeleteGroupFileTaskManager(YNoteActivity context, List<GroupFileMeta> toDeleteFiles) {
        super(context);
        mActivity = context;
        mToDeleteFiles = toDeleteFiles;
        mDeletedFileIds = new LinkedList<>();
        mDataSource = YNoteApplication.getInstance().getDataSource();
        // Creation time in milliseconds, used as the batch id shared by
        // StartBatchDeleteGroupFileTask and every batched DeleteGroupFileTask of this loader.
        mBatchId = System.currentTimeMillis();
    }

    /**
     * Returns true when the file counts as deleted, so the caller adds its ID to the result; it
     * runs on the loader's background thread because the network call blocks.
     */
    public boolean deleteGroupFile(GroupFileMeta file, boolean isBatch) {
        DeleteGroupFileTask deleteGroupFileTask;
        if (isBatch) {
            deleteGroupFileTask = new DeleteGroupFileTask(file, mBatchId);
        } else {
            deleteGroupFileTask = new DeleteGroupFileTask(file);
        }
        deleteGroupFileTask.syncExecute();
        if (deleteGroupFileTask.isSucceed()) {
            // A directory's child rows are removed on a separate AsyncTask, so they may still be
            // present when this method returns; the directory's own row is removed right away
            // below.
            if (file.isDir()) {
                final long groupId = file.getGroupID();
                final long dirId = file.getFileID();
                new AsyncTask<Void, Long, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        mDataSource.deleteGroupFilesInDir(groupId, dirId);
                        return true;
                    }
                }.execute();
            }
            mDataSource.deleteGroupFile(file);
            return true;
        }
        Exception e = deleteGroupFileTask.getException();
        if (e instanceof ServerException) {
            ServerException serverException = (ServerException)e;
            int errCode = serverException.getErrorCode();
            // An entry the server no longer has is treated as deleted, and the local copy is
            // cleaned up the same way as on success.
            if (errCode == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                if (file.isDir()) {
                    final long groupId = file.getGroupID();
                    final long dirId = file.getFileID();
                    new AsyncTask<Void, Long, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            mDataSource.deleteGroupFilesInDir(groupId, dirId);
                            return true;
                        }
                    }.execute();
                }
                mDataSource.deleteGroupFile(file);
                return true;
            }
            // The server refused because the entry changed after it was loaded; the user sees a
            // toast and the file stays.
            if (errCode == ServerException.ERROR_CODE.TO_DEL_ENTRTY_ALREADY_UPDATE) {
                UIUtilities.showToast(mActivity, R.string.err_del_already_update);
                return false;
            }
        }
        return false;
    }

    @Override
    public List<Long> loadInBackground() {
        if (!mToDeleteFiles.isEmpty()) {
            GroupFileMeta file = mToDeleteFiles.get(0);
            // A single file skips the batch setup and calls deleteGroupFile with isBatch false.
            if (mToDeleteFiles.size() == 1) {
                if (deleteGroupFile(file, false)) {
                    mDeletedFileIds.add(file.getFileID());
                }
            } else {
                // The first file's group id is used for the whole batch, so all files are taken to
                // belong to one group.
                long groupId = file.getGroupID();
                StartBatchDeleteGroupFileTask startBatchDeleteGroupFileTask =
                        new StartBatchDeleteGroupFileTask(groupId, mBatchId, mToDeleteFiles.size());
                startBatchDeleteGroupFileTask.syncExecute();
                if (startBatchDeleteGroupFileTask.isSucceed()) {
                    // Failed files are skipped and the loop continues, so the result holds only
                    // the IDs that succeeded.
                    for (GroupFileMeta fileMeta : mToDeleteFiles) {
                        if (deleteGroupFile(fileMeta, true)) {
                            mDeletedFileIds.add(fileMeta.getFileID());
                        }
                    }
                } else {
                    // If the batch cannot be started, no file is deleted; a toast appears only for
                    // a ServerException.
                    Exception ex = startBatchDeleteGroupFileTask.getException();
                    if (ex instanceof ServerException) {
                        UIUtilities.showToast(mActivity, R.string.can_not_remove);
                    }
                }

            }
        }
        // Empty when the list was empty or nothing could be deleted.
        return mDeletedFileIds;
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
            return;
        }
        YDocDialogUtils.showLoadingDialog(mActivity);
        forceLoad();
    }

    @Override
    public void deliverResult(List<Long> data) {
        YDocDialogUtils.dismissLoadingDialog(mActivity);
        mResult = data;
        super.deliverResult(data);
    }
}
