/*
 * Queues thumbnail-generation tasks for image files in a group, and starts no second task for a
 * path that already has one. load derives the icon's cache path from the file metadata, records it
 * in runningSet and hands the task to the inherited FILOTaskManager queue under that path, and
 * execTask later starts it. When the task ends, its callbacks remove the path from runningSet,
 * report the metadata through the singleton's onSucceed, and call finishTask with the same path.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupImageFileMetaUtil;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.task.local.LoadGroupImageFileThumbnailTask;
import com.youdao.note.ui.group.GroupFileIconView;

import java.util.HashSet;
import java.util.Set;

public class LoadGroupImageFileIconManager
        extends FILOTaskManager<GroupFileMeta, LoadGroupImageFileThumbnailTask> {

    /**
     * Cache paths of icon tasks that are queued or running; a path stays here from load until the
     * task's onSucceed or onFailed runs.
     */
    private Set<String> runningSet = new HashSet<String>();

    /**
     * The instance is built when Holder is first touched, which is the first getInstance call, and
     * JVM class initialization makes that happen once.
     */
    private static class Holder {
        private static LoadGroupImageFileIconManager instance
                = new LoadGroupImageFileIconManager();
    }

    private LoadGroupImageFileIconManager() {
    }

    public static LoadGroupImageFileIconManager getInstance() {
        return Holder.instance;
    }

    public void load(final GroupFileIconView iconView,
                     final GroupFileMeta meta,
                     int width,
                     int height) {
        // Non-image files are ignored, so no task is queued for them.
        if (meta.isImage()) {
            DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
            final String savePath = mDataSource.getGroupFileCache().getAbsolutePath(
                    GroupImageFileMetaUtil.genIconRelativePath(meta));
            // The same metadata always yields the same path, so calling load again while a task is
            // pending does nothing.
            if (!runningSet.contains(savePath)) {
                LoadGroupImageFileThumbnailTask task = new LoadGroupImageFileThumbnailTask(
                        meta, width, height, savePath) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        LoadGroupImageFileIconManager.this.finishTask(savePath);
                    }

                    @Override
                    protected void onCancelled(Boolean success) {
                        super.onCancelled(success);
                        LoadGroupImageFileIconManager.this.finishTask(savePath);
                    }

                    @Override
                    protected void onSucceed(Boolean successOrNot) {
                        runningSet.remove(savePath);
                        getInstance().onSucceed(meta);
                    }

                    @Override
                    protected void onFailed(Exception exception) {
                        runningSet.remove(savePath);
                        getInstance().onSucceed(meta);
                    }
                };
                // The path is marked as running before queuing, and it is also the queue key that
                // the callbacks pass to finishTask.
                runningSet.add(savePath);
                addTask(savePath, task);
            }
        }
    }

    /**
     * Starts a queued task by calling its execute().
     */
    @Override
    protected void execTask(LoadGroupImageFileThumbnailTask task) {
        task.execute();
    }
}
