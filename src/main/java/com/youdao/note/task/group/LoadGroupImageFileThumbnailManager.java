/*
 * Queues tasks that produce thumbnails of group image files, with at most one task per thumbnail
 * cache path. load builds the path from the file metadata, skips it if runningSet already holds
 * it, then queues a task keyed by that path in the inherited FILOTaskManager, and execTask starts
 * it. The task's result callbacks clear runningSet and report to the singleton's onSucceed or
 * onFailed, while onPostExecute and onCancelled release the queue slot through finishTask.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupImageFileMetaUtil;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.task.local.LoadGroupImageFileThumbnailTask;

import java.util.HashSet;
import java.util.Set;

public class LoadGroupImageFileThumbnailManager
        extends FILOTaskManager<GroupFileMeta, LoadGroupImageFileThumbnailTask> {

    /**
     * Thumbnail cache paths with a queued or running task; used only to drop duplicate load calls.
     */
    private Set<String> runningSet = new HashSet<String>();

    private static class Holder {
        private static LoadGroupImageFileThumbnailManager instance
                = new LoadGroupImageFileThumbnailManager();
    }

    private LoadGroupImageFileThumbnailManager() {
    }

    public static LoadGroupImageFileThumbnailManager getInstance() {
        return Holder.instance;
    }

    public void load(GroupFileMeta meta, int width, int height) {
        if (meta.isImage()) {
            DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
            final String savePath = mDataSource.getGroupFileCache().getAbsolutePath(
                    GroupImageFileMetaUtil.genThumbnailRelativePath(meta));
            // A thumbnail already being produced for this path is not requested again.
            if (!runningSet.contains(savePath)) {
                final GroupFileMeta fileMeta = meta;
                LoadGroupImageFileThumbnailTask task = new LoadGroupImageFileThumbnailTask(
                        meta, width, height, savePath) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        LoadGroupImageFileThumbnailManager.this.finishTask(savePath);
                    }

                    @Override
                    protected void onCancelled(Boolean success) {
                        super.onCancelled(success);
                        LoadGroupImageFileThumbnailManager.this.finishTask(savePath);
                    }

                    @Override
                    protected void onSucceed(Boolean successOrNot) {
                        runningSet.remove(savePath);
                        // A task that ends without an exception but returns false is reported
                        // through onFailed with a null exception, so listeners see false results
                        // and errors on the same path.
                        if (successOrNot) {
                            getInstance().onSucceed(fileMeta);
                        } else {
                            getInstance().onFailed(fileMeta, null);
                        }
                    }

                    @Override
                    protected void onFailed(Exception exception) {
                        runningSet.remove(savePath);
                        getInstance().onFailed(fileMeta, exception);
                    }
                };
                // The path is also the task's key in the queue, matching the finishTask calls
                // above.
                runningSet.add(savePath);
                addTask(savePath, task);
            }
        }
    }

    @Override
    protected void execTask(LoadGroupImageFileThumbnailTask task) {
        task.execute();
    }

}
