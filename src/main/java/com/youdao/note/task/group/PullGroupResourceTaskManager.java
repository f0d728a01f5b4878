/*
 * Supplies the download tasks that PullResourceTaskManager runs for resources of group notes.
 * createTask answers from the data source when the resource already exists. Otherwise it returns a
 * group resource download whose callbacks forward success, progress and failure to the listener,
 * and release the entry with finishTask.
 */
package com.youdao.note.task.group;

import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullResourceTaskManager;
import com.youdao.note.task.network.GetGroupNoteResourceTask;
import com.youdao.note.task.network.GetResourceTask;

import java.io.File;

public class PullGroupResourceTaskManager extends PullResourceTaskManager {
    private static PullGroupResourceTaskManager sTaskManager;

    public synchronized static PullGroupResourceTaskManager getInstance(
            DataSource dataSource) {
        if (sTaskManager == null) {
            sTaskManager = new PullGroupResourceTaskManager(dataSource);
        }
        return sTaskManager;
    }

    protected PullGroupResourceTaskManager(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected GetResourceTask createTask(final BaseResourceMeta meta,
            final IPullListener<BaseResourceMeta> listener, final String id) {
        // A resource that is already present is reported as succeeded at once and null is
        // returned, so no task runs and finishTask is not called for this id.
        if (mDataSource.existResource(meta)) {
            listener.onSucceed(meta);
            return null;
        }
        // Unlike the thumbnail managers, this passes no target path, and both size arguments are
        // 0.
        GetGroupNoteResourceTask task = new GetGroupNoteResourceTask(meta.getGroupId(),
                meta, 0, 0) {
            @Override
            public void onSucceed(File result) {
                // Success and failure both call finishTask after notifying the listener; progress
                // updates do not.
                listener.onSucceed(meta);
                PullGroupResourceTaskManager.this.finishTask(id);
            }

            @Override
            protected void onProgressUpdate(int progress) {
                listener.onProgress(meta, progress);
            }

            @Override
            protected void onFailed(Exception exception) {
                listener.onFailed(meta, exception);
                PullGroupResourceTaskManager.this.finishTask(id);
            }
        };

        return task;
    }
}
