/*
 * Moves a list of group files into a target directory on a loader worker thread and returns the
 * IDs of the files that moved. loadInBackground calls syncMoveGroupFile for each file. That method
 * either updates only the local database, or asks the server to change the parent and then stores
 * the server's metadata. onStartLoading shows a loading dialog and forces the load, and
 * deliverResult dismisses the dialog before passing the IDs on. The metadata objects given to the
 * constructor are changed in place.
 */
package com.youdao.note.task.group;

import android.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.UpdateGroupFileMetaTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveGroupFileTaskManager extends
        AsyncTaskLoader<List<Long>> {

    private YNoteActivity mActivity;

    private List<GroupFileMeta> mToMovedFiles;

    /**
     * File IDs of successful moves, rebuilt on every loadInBackground call.
     */
    private List<Long> mMovedFileIds;

    private long mTargetDirID;

    private DataSource mDataSource;

    public MoveGroupFileTaskManager(YNoteActivity context,
                               List<GroupFileMeta> toMovedFiles,
                               long targetDirID) {
        super(context);
        mActivity = context;
        mToMovedFiles = toMovedFiles;
        mMovedFileIds = new LinkedList<Long>();
        mTargetDirID = targetDirID;
        mDataSource = YNoteApplication.getInstance().getDataSource();
    }

    /**
     * Returns true only when the moved metadata has been stored in the local database.
     */
    private boolean syncMoveGroupFile(GroupFileMeta meta,
                                      long targetDirID) {
        // Remembered before the parent is overwritten, so the dirty-index counts can be taken from
        // this directory.
        long originDirID = meta.getParentID();
        // Set the new parent id.
        meta.setParentID(targetDirID);
        boolean successful = false;
        // First, we check there is a remote file or not.
        if (meta.getFileID() < 0 && !meta.isDraft()) {
            // For a non-draft file with a negative ID, only the local row is rewritten with the
            // new parent; the server is not contacted and the dirty-index counts are left
            // unchanged.
            if (mDataSource.insertOrUpdateGroupFileMeta(meta)) {
                successful = true;
            }
        } else {
            // Otherwise the server performs the move synchronously on this thread, and the
            // metadata it returns becomes the stored record.
            UpdateGroupFileMetaTask updateGroupFileMetaTask
                    = new UpdateGroupFileMetaTask(meta, false, true);
            GroupFileMeta movedGroupFileMeta = updateGroupFileMetaTask.syncExecute();
            if (updateGroupFileMetaTask.isSucceed() && movedGroupFileMeta != null) {
                // 该文件移动前的状态为脏
                if (meta.isDirty()) {
                    // The server copy lacks unsynced local edits, so the dirty flag, download
                    // state, name, length, title and version are copied from the local metadata to
                    // keep them.
                    movedGroupFileMeta.setDirty(true);
                    movedGroupFileMeta.setDownloaded(meta.isDownloaded());
                    movedGroupFileMeta.setFileName(meta.getFileName());
                    movedGroupFileMeta.setLength(meta.getLength());
                    movedGroupFileMeta.setTitle(meta.getTitle());
                    movedGroupFileMeta.setVersion(meta.getVersion());
                }
                try {
                    // The metadata write and both dirty-count updates commit together. If any of
                    // them fails, setTransactionSuccessful is skipped and endTransaction discards
                    // all three. Example: with 3 dirty note indexes, the origin directory's count
                    // drops by 3 and the target's rises by 3.
                    mDataSource.beginTransaction();
                    successful = mDataSource.insertOrUpdateGroupFileMeta(movedGroupFileMeta);
                    if (successful) {
                        if (mDataSource.updateGroupDirectoryDirtyIndexNum(originDirID,
                                -meta.getDirtyNoteIndexNum()) &&
                                mDataSource.updateGroupDirectoryDirtyIndexNum(targetDirID,
                                        meta.getDirtyNoteIndexNum())) {
                            successful = true;
                        } else {
                            successful = false;
                        }
                    }
                    if (successful) {
                        mDataSource.setTransactionSuccessful();
                    }
                } finally {
                    mDataSource.endTransaction();
                }
            } else {
                // On a duplicate-name error, the server's errorInfo JSON may carry an adviceName.
                // The file is then renamed to that name and the move is retried.
                Exception e = updateGroupFileMetaTask.getException();
                if (e != null && e instanceof ServerException) {
                    ServerException se = (ServerException) e;
                    if (se.getErrorCode() == ServerException.ERROR_CODE.DUPLICATE_FILE_NAME) {
                        try {
                            JSONObject jsonObject = new JSONObject(se.getErrorInfo());
                            String adviceName = jsonObject.optString("adviceName");
                            if (!TextUtils.isEmpty(adviceName)) {
                                meta.setFileName(adviceName);
                                // Restoring the origin parent makes the recursive call read the
                                // original directory as originDirID again, so the dirty counts are
                                // subtracted from the right directory.
                                meta.setParentID(originDirID);
                                try {
                                    // The retry recurses again if the suggested name also clashes,
                                    // and its result replaces successful.
                                    successful = syncMoveGroupFile(meta, targetDirID);
                                } catch (Exception ex) {
                                    L.e(this,
                                            "try to upload with adviceName, failed. " + ex.toString());
                                }
                            }
                        } catch (JSONException ex) {
                            L.e(this, "Could not parse the errorInfo to json. "
                                    + ex.toString());
                        }
                    }
                }
            }
        }
        return successful;
    }

    @Override
    public List<Long> loadInBackground() {
        // A fresh list per load keeps IDs from an earlier load out of this result.
        mMovedFileIds = new LinkedList<Long>();
        for (GroupFileMeta meta : mToMovedFiles) {
            if (syncMoveGroupFile(meta, mTargetDirID)) {
                // The ID is read from the caller's metadata, not from the copy the server
                // returned.
                mMovedFileIds.add(meta.getFileID());
            }
        }
        return mMovedFileIds;
    }

    @Override
    protected void onStartLoading() {
        // AsyncTaskLoader does not run loadInBackground by itself, so forceLoad is needed; the
        // dialog stays up until deliverResult.
        YDocDialogUtils.showLoadingDialog(mActivity);
        forceLoad();
    }

    @Override
    public void deliverResult(List<Long> data) {
        // deliverResult runs on the main thread, so the dialog is dismissed there before the
        // result reaches the loader callbacks.
        YDocDialogUtils.dismissLoadingDialog(mActivity);
        super.deliverResult(data);
    }
}
