package com.youdao.note.task;

import android.app.Activity;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.GroupExt;
import com.youdao.note.data.GroupFileSyncData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.group.DownloadGroupFileTaskManager;
import com.youdao.note.task.group.UploadGroupFileTaskManager;
import com.youdao.note.task.network.AddGroupFileCommentTask;
import com.youdao.note.task.network.ListGroupFileRevisionTask;
import com.youdao.note.task.network.ListRecentGroupFileCommentTask;
import com.youdao.note.task.network.ListRecentGroupFileTask;
import com.youdao.note.task.network.RemoveGroupFileCommentTask;
import com.youdao.note.task.network.group.taskmgmt.CreateGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.CreateGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.DeleteGtaskCommentTask;
import com.youdao.note.task.network.group.taskmgmt.DeleteGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.DeleteGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.ListGtasksTask;
import com.youdao.note.task.network.group.taskmgmt.MoveGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.PullGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.PullGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.PullRecentGtaskCommentsTask;
import com.youdao.note.task.network.group.taskmgmt.SendGtaskCommentTask;
import com.youdao.note.task.network.group.taskmgmt.UpdateGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.UpdateGtasklistTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.YDocDialogUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for group task, task list, group file and comment operations; each method runs one
 * or more network tasks, writes the outcome to mDataSource and reports it through updateResult
 * under a fixed numeric code.
 */
public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {

    private DataSource mDataSource = null;

    private YNoteApplication yNote = null;

    /**
     * Async wrapper around pullGtaskSync; reports under the same code (102) as pushGtaskUpdate,
     * with the meta on success and null on failure.
     */
    public void pullGtask(final long groupId, final long gtaskId) {
        LocalTask<Void, GtaskMeta> innerTask = new LocalTask<Void, GtaskMeta>() {

            @Override
            protected GtaskMeta onExecute() throws Exception {
                return pullGtaskSync(groupId, gtaskId);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(102, null, false);
            }

            @Override
            protected void onSucceed(GtaskMeta result) {
                updateResult(102, result, true);
            }
        };
        executeTask(true, innerTask);
    }

    /**
     * Blocking pull of one task. Local storage changes only when the request succeeded; a failed
     * request leaves it untouched and returns whatever syncExecute gave.
     */
    public GtaskMeta pullGtaskSync(long groupId, long gtaskId) {
        PullGtaskTask task = PullGtaskTask.newPullGtaskTask(groupId, gtaskId);
        GtaskMeta meta = task.syncExecute();
        if (task.isSucceed()) {
            DataSource datasource = YNoteApplication.getInstance().getDataSource();
            if (meta != null) {
                datasource.insertOrUpdateGtaskMeta(meta);
            } else {
                datasource.deleteGtaskMeta(groupId, gtaskId);
            }
        }
        return meta;
    }

    /**
     * Refreshes one task list after a task is created, deleted or moved; its listeners get code 97
     * with no payload, even on success.
     */
    private void pullGtasklist(final long groupId, final long gtasklistId) {
        LocalTask<Void, GtasklistMeta> innerTask = new LocalTask<Void, GtasklistMeta>() {

            @Override
            protected GtasklistMeta onExecute() throws Exception {
                PullGtasklistTask task = PullGtasklistTask.newPullGtasklistTask(groupId, gtasklistId);
                GtasklistMeta meta = task.syncExecute();
                mDataSource.insertOrUpdateGtasklistMeta(meta);
                return meta;
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(97, null, false);
            }

            @Override
            protected void onSucceed(GtasklistMeta result) {
                updateResult(97, null, true);
            }
        };
        executeTask(true, innerTask);
    }

    /**
     * Async wrapper around pullGtasklistSync; the boolean result is dropped and only success or
     * failure is reported (code 95).
     */
    public void pullGtasklistWithGtask(final long groupId, final long gtasklistId) {
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected Boolean onExecute() throws Exception {
                return pullGtasklistSync(groupId, gtasklistId);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(95, null, false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(95, null, true);
            }
        };
        executeTask(true, innerTask);
    }

    /**
     * Blocking pull of a task list and all of its tasks. Returns true only when both were
     * committed; a failed request returns false and leaves storage as it was.
     */
    public boolean pullGtasklistSync(long groupId, long gtasklistId) {
        PullGtasklistTask task = PullGtasklistTask.newPullGtasklistTask(groupId, gtasklistId);
        GtasklistMeta meta = task.syncExecute();
        boolean result = false;
        if (task.isSucceed()) {
            if (meta != null) {
                // Fetched before the transaction opens so no network call runs while the database
                // transaction is held.
                List<GtaskMeta> list = ListGtasksTask.newListInGtasklistTask(groupId, gtasklistId).syncExecute();
                // The list meta and its tasks commit together, so readers never see the list
                // without its tasks.
                mDataSource.beginTransaction();
                try {
                    mDataSource.insertOrUpdateGtasklistMeta(meta);
                    if (list != null) {
                        for (GtaskMeta gtaskMeta : list) {
                            mDataSource.insertOrUpdateGtaskMeta(gtaskMeta);
                        }
                    }
                    result = true;
                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
            } else {
                // The list is gone remotely: drop it and every task stored under it, and report
                // false.
                mDataSource.deleteGtasklistMeta(groupId, gtasklistId);
                mDataSource.deleteGtaskMetaByList(groupId, gtasklistId);
                result = false;
            }
        }
        return result;
    }

    /**
     * Pages through all comments of a task, then replaces the stored comments for that task with
     * the collected set.
     */
    public void pullAllGtaskComments(final long groupId, final long taskId) {
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(94, null, result);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(94, null, false);
            }

            @Override
            protected Boolean onExecute() throws Exception {
                // Zero starts from the beginning; later pages use the id read back from storage
                // after each round.
                long lastId = 0;
                List<GtaskComment> allCommentList = new ArrayList<GtaskComment>();
                while (true){
                    // Pages hold at most 20 comments.
                    PullRecentGtaskCommentsTask task = new PullRecentGtaskCommentsTask(groupId, taskId, lastId, 20);
                    List<GtaskComment> list = task.syncExecute();
                    // Stops on failure, on an empty page, or when the page starts with the comment
                    // already used as the cursor; the last check keeps a page that brings nothing
                    // new from looping forever.
                    if (!task.isSucceed() || list == null || list.size() <= 0 || list.get(0).getId() == lastId) {
                        break;
                    }
                    for (GtaskComment comment : list) {
                        allCommentList.add(comment);
                    }
                    // The first comment of each page becomes the stored sync marker; the next
                    // cursor is read back from storage rather than taken from the list.
                    mDataSource.updateOrInsertLatestCommentIdForSync(list.get(0));

                    lastId = mDataSource.getLatestCommentIdForSync(groupId ,taskId);

                }
                //更新数据库
                mDataSource.beginTransaction();
                // Delete-then-insert inside one transaction, so comments removed remotely do not
                // survive locally.
                mDataSource.deleteGtaskCommentByTaskId(groupId, taskId);
                for (GtaskComment comment : allCommentList) {
                    mDataSource.insertOrUpdateGtaskComment(comment);
                }

                mDataSource.setTransactionSuccessful();
                mDataSource.endTransaction();
                return true;
            }
        };
        executeTask(true, innerTask);
    }

    public void pushGtaskFinishStatusUpdate(final long groupId, final long taskId, final boolean isFinished) {
        UpdateGtaskTask task = UpdateGtaskTask.newUpdateFinishStatusTask(groupId, taskId, isFinished);
        pushGtaskUpdate(task);
    }

    public void pushGtaskExpectFinishTimeUpdate(final long groupId, final long taskId, final long date) {
        UpdateGtaskTask task = UpdateGtaskTask.newUpdateTime(groupId, taskId, date);
        pushGtaskUpdate(task);
    }

    /**
     * Shared by the finish-status and expected-time updates; success is judged by whether the
     * server returned a meta, and only a non-null meta is stored.
     */
    private void pushGtaskUpdate(final UpdateGtaskTask task) {
        LocalTask<Void, GtaskMeta> innerTask = new LocalTask<Void, GtaskMeta>() {

            @Override
            protected void onSucceed(GtaskMeta meta) {
                updateResult(102, meta, meta != null);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(102, null, false);
            }

            @Override
            protected GtaskMeta onExecute() throws Exception {
                GtaskMeta meta = task.syncExecute();
                if (meta != null) {
                    DataSource data = YNoteApplication.getInstance().getDataSource();
                    data.insertOrUpdateGtaskMeta(meta);
                }
                return meta;
            }
        };
        executeTask(true, innerTask);
    }

    public void pushGtasklistRenameUpdate(final long groupId, final long gtasklistId, final String newTitle) {
        UpdateGtasklistTask task = UpdateGtasklistTask.newRenameGtasklistTask(groupId, gtasklistId, newTitle);
        pushGtasklistUpdate(task);
    }

    /**
     * Same pattern as pushGtaskUpdate for task lists, reported under code 96.
     */
    private void pushGtasklistUpdate(final UpdateGtasklistTask task) {
        LocalTask<Void, GtasklistMeta> innerTask = new LocalTask<Void, GtasklistMeta>() {

            @Override
            protected void onSucceed(GtasklistMeta meta) {
                updateResult(96, meta, meta != null);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(96, null, false);
            }

            @Override
            protected GtasklistMeta onExecute() throws Exception {
                GtasklistMeta meta = task.syncExecute();
                if (meta != null) {
                    mDataSource.insertOrUpdateGtasklistMeta(meta);
                }
                return meta;
            }
        };
        executeTask(true, innerTask);
    }

    public void pushGtaskComment(final GtaskComment comment, final String at) {
        LocalTask<Void, GtaskComment> innerTask = new LocalTask<Void, GtaskComment>() {

            @Override
            protected void onSucceed(GtaskComment result) {
                updateResult(106, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(106, null, false);
            }

            @Override
            protected GtaskComment onExecute() throws Exception {
                SendGtaskCommentTask task = new SendGtaskCommentTask(comment, at);
                // This local shadows the comment parameter; from here on it is the server's copy,
                // which is what gets stored and returned.
                GtaskComment comment = task.syncExecute();
                if (task.isSucceed() && comment != null) {
                    DataSource dataSource = YNoteApplication.getInstance().getDataSource();
                    dataSource.insertOrUpdateGtaskComment(comment);
                } else {
                    // A failed send yields null, so nothing partial is stored.
                    comment = null;
                }
                return comment;
            }
        };
        executeTask(true, innerTask);
    }

    /**
     * Creates a task; on success the owning list is pulled again so its stored task set includes
     * the new one.
     */
    public void createGtask(final GtaskMeta.GtaskBuilder builder) {
        CreateGtaskTask task = new CreateGtaskTask(builder) {

            @Override
            protected void onSucceed(GtaskMeta result) {
                pullGtasklist(result.getGroupId(), result.getTasklistId());
                updateResult(100, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                // Only server errors carry error data; any other exception reports failure with a
                // null payload.
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                    // The target list id travels with the error so listeners can tell which list
                    // the failed create was meant for.
                    error.setExtraData(builder.getGtasklistId());
                }
                updateResult(100, error, false);
            }

        };
        executeTask(true, task);
    }

    public void createGtasklist(final long groupId, final String title) {
        createGtasklist(groupId, title, null);
    }

    private void createGtasklist(final long groupId, final String title, final String desc) {
        CreateGtasklistTask task = new CreateGtasklistTask(groupId, title, desc) {

            @Override
            protected void onSucceed(GtasklistMeta result) {
                updateResult(98, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(98, error, false);
            }

        };
        executeTask(true, task);
    }

    public void deleteGtaskComment(final GtaskComment comment) {
        DeleteGtaskCommentTask task = new DeleteGtaskCommentTask(comment) {

            @Override
            protected void onSucceed(GtaskComment result) {
                updateResult(107, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(107, error, false);
            }

        };
        executeTask(true, task);
    }

    public void deleteGtask(final long groupId, final long gtaskId) {
        DeleteGtaskTask task = new DeleteGtaskTask(groupId, gtaskId) {

            @Override
            protected void onSucceed(GtaskMeta result) {
                // The list the deleted task belonged to is refreshed so the stored list no longer
                // shows it.
                pullGtasklist(result.getGroupId(), result.getTasklistId());
                updateResult(101, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(101, error, false);
            }

        };
        executeTask(true, task);
    }

    public void moveGtask(final long groupId, final long gtaskId, final long targetGtasklistId) {
        MoveGtaskTask task = new MoveGtaskTask(groupId, gtaskId, targetGtasklistId) {

            @Override
            protected void onSucceed(GtaskMeta result) {
                // Both the list named in the result and the target list are refreshed; each pull
                // runs as its own task and may finish in either order.
                pullGtasklist(result.getGroupId(), result.getTasklistId());
                pullGtasklist(result.getGroupId(), targetGtasklistId);
                updateResult(103, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(103, error, false);
            }

        };
        executeTask(true, task);
    }

    public void deleteGtasklist(final long groupId, final long gtasklistId) {
        DeleteGtasklistTask task = new DeleteGtasklistTask(groupId, gtasklistId) {

            @Override
            protected void onSucceed(GtasklistMeta result) {
                updateResult(99, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(99, error, false);
            }

        };
        executeTask(true, task);
    }

    /**
     * 组笔记增量同步
     */
    public void syncPullGroupFile(long groupId){
        boolean hasNext;
        List<GroupFileMeta> toDeleteMetaList = new ArrayList<GroupFileMeta>();
        do {
            // The cursor is read from storage on every round, so each page continues from the one
            // committed before it.
            GroupExt groupExt = mDataSource.getGroupNotesLastUpdateInfo(groupId);
            ListRecentGroupFileTask recentGroupFileTask =
                    new ListRecentGroupFileTask(groupId, groupExt.getNotesLastUpdateTime(),
                            groupExt.getNotesLastUpdateId(), 500);
            GroupFileSyncData syncData = recentGroupFileTask.syncExecute();
            hasNext = false;
            // A failed or empty response ends the loop; only the exception, if any, is logged, and
            // the cursor stays where it was.
            if (recentGroupFileTask.isSucceed() && syncData != null && syncData.size() > 0) {
                List<GroupFileMeta> groupFileMetaList = syncData.getUpdatedDocs();
                List<GroupFileMeta> partlyToDeleteMetaList = new ArrayList<GroupFileMeta>();
                // File metas and the new cursor are committed together; if any insert throws, the
                // cursor does not advance and the same page is fetched again on the next sync.
                mDataSource.beginTransaction();
                try {
                    for (GroupFileMeta meta : groupFileMetaList) {
                        mDataSource.insertOrUpdateGroupFileMeta(meta);
                        if (meta.isDeleted()) {
                            partlyToDeleteMetaList.add(meta);
                        }
                    }
                    mDataSource.updateGroupNotesLastUpdateInfo(groupId, syncData.getLastUpdateTime(),
                            syncData.getLastEntryIdIfHasNext());
                    mDataSource.setTransactionSuccessful();
                    // Deleted metas are collected across all pages and removed only after paging
                    // ends, instead of per page.
                    if (partlyToDeleteMetaList.size() > 0) {
                        toDeleteMetaList.addAll(partlyToDeleteMetaList);
                    }
                } finally {
                    mDataSource.endTransaction();
                }
                hasNext = syncData.hasNext();
            } else {
                Exception e = recentGroupFileTask.getException();
                if (e != null) {
                    L.e(this, e.toString());
                }
            }
        } while (hasNext);
        // Deletion runs outside any transaction, one file at a time.
        if (toDeleteMetaList.size() > 0) {
            for (GroupFileMeta meta : toDeleteMetaList) {
                // A directory still being uploaded or downloaded is written back instead of
                // deleted, so the running transfer keeps its entry.
                if (meta.isDir() && (UploadGroupFileTaskManager.getInstance().isUploading(meta)
                        || DownloadGroupFileTaskManager.getInstance().isDownloading(meta))) {
                    mDataSource.insertOrUpdateGroupFileMeta(meta);
                    continue;
                }
                mDataSource.deleteGroupFile(meta);
                // Domain 0 files also have their published copy removed by file id.
                if (meta.getDomain() == 0) {
                    mDataSource.deletePublishedGroupNoteById(meta.getFileID());
                }
            }
        }
    }

    /**
     * 更新组数据并通知接受监听者
     */
    public void persistAndNotifyGroupFileUpdated(GroupFileMeta meta) {
        mDataSource.insertOrUpdateGroupFileMeta(meta);
        // Uses updateResultFromThread rather than updateResult, under code 69.
        updateResultFromThread(69, meta, true);
    }

    /**
     * 拉取组笔记评论
     * @param async 是否是异步
     */
    public void pullGroupFileComment(final long groupId, final long fileId, boolean async) {
        // Incremental pull: only comments newer than the latest stored creation time for this file
        // are requested.
        long lastCreateTime = mDataSource.getLatestCreateTimeForGroupFileComments(fileId);
        ListRecentGroupFileCommentTask listRecentGroupFileCommentTask = new ListRecentGroupFileCommentTask(groupId, fileId, lastCreateTime) {
            @Override
            protected void onSucceed(List<GroupFileComment> list) {
                for (GroupFileComment comment : list) {
                    mDataSource.insertOrUpdateGroupFileComment(comment);
                }
                updateResult(87, null, true);
            }

            // Failure is left to the base task; no result is reported for code 87.
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
            }
        };
        executeTask(async, listRecentGroupFileCommentTask);
    }


    /**
     * 删除组笔记评论
     */
    public void deleteGroupFileComment(Activity activity, final GroupFileComment comment) {
        // Held weakly so the pending request does not keep the activity alive; the dialog is
        // dismissed only while the activity is still reachable.
        final WeakReference<Activity> actRef = new WeakReference<Activity>(activity);
        final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(activity, yNote.getString(R.string.is_deleting));
        dialog.show();

        RemoveGroupFileCommentTask removeGroupFileCommentTask = new RemoveGroupFileCommentTask(comment) {

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs after both success and failure, so the dialog closes either
                // way.
                super.onPostExecute(result);
                if(actRef.get() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onSucceed(Boolean result) {
                // Deletion is stored as a flag on the comment rather than by removing the row.
                comment.setDeleted(true);
                mDataSource.insertOrUpdateGroupFileComment(comment);
                updateResult(85, comment, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(85, comment, false);
            }
        };
        executeTask(true,removeGroupFileCommentTask);
    }

    /**
     * 增加组笔记评论
     * @param at  @的人
     */
    public void addGroupFileComment(Activity activity, final GroupFileComment comment, String at) {
        final WeakReference<Activity> actRef = new WeakReference<Activity>(activity);
        final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(activity, yNote.getString(R.string.publishing));
        dialog.show();

        AddGroupFileCommentTask addGroupFileCommentTask = new AddGroupFileCommentTask(comment, at) {

            @Override
            protected void onPostExecute(GroupFileComment result) {
                super.onPostExecute(result);
                if (actRef.get() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onSucceed(GroupFileComment result) {
                mDataSource.insertOrUpdateGroupFileComment(result);
                updateResult(86, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(86, null, false);
            }
        };
        executeTask(true, addGroupFileCommentTask);
    }

    /**
     * 拉取组笔记版本历史
     * @param async 是否是异步调用
     */
    public void pullGroupFileRevision(long groupID, long fileID, boolean async) {
        ListGroupFileRevisionTask listGroupFileRevisionTask = new ListGroupFileRevisionTask(groupID, fileID) {

            @Override
            protected void onSucceed(List<GroupFileMeta> list) {
                for (GroupFileMeta meta : list) {
                    if (meta.isDeleted()) {
                        mDataSource.deleteGroupFile(meta);
                        continue;
                    }
                    // Matched by file id and version, so each revision keeps its own local state.
                    GroupFileMeta existMeta = mDataSource.getGroupFileMetaById(meta.getFileID(), meta.getVersion());
                    if (existMeta != null) {
                        // Transmit id and dirty flag are local-only state; copying them over keeps
                        // the server copy from resetting them.
                        meta.setTransmitId(existMeta.getTransmitId());
                        meta.setDirty(existMeta.isDirty());
                    }
                    mDataSource.insertOrUpdateGroupFileMeta(meta);
                }
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
            }
        };
        executeTask(async, listGroupFileRevisionTask);
    }

}
