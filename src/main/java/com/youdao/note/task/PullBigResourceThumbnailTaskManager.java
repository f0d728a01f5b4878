/*
 * Singleton task factory for AnoTaskManager that downloads screen-sized thumbnails of image
 * resources. createTask returns no task for non-image metas or when the big thumbnail already
 * exists. Otherwise it returns a GetResourceTask that writes to the data source's big-thumbnail
 * path. That task forwards progress, success and failure to the listener, and calls finishTask
 * with the id after success or failure.
 */
package com.youdao.note.task;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetResourceTask;

import java.io.File;

/**
 * 拉取大缩略图任务管理器
 */
public class PullBigResourceThumbnailTaskManager extends AnoTaskManager<BaseResourceMeta, GetResourceTask> {
    private static PullBigResourceThumbnailTaskManager sTaskManager;

    protected DataSource mDataSource;

    /**
     * Lazily created with double-checked locking. Only the first call's data source is used; later
     * arguments are ignored.
     */
    public static PullBigResourceThumbnailTaskManager getInstance(DataSource dataSource) {
        if (sTaskManager == null) {
            synchronized (PullBigResourceThumbnailTaskManager.class) {
                if (sTaskManager == null) {
                    sTaskManager = new PullBigResourceThumbnailTaskManager(dataSource);
                }
            }
        }
        return sTaskManager;
    }

    protected PullBigResourceThumbnailTaskManager(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    @Override
    protected GetResourceTask createTask(final BaseResourceMeta meta, final IPullListener<BaseResourceMeta> listener,
            final String id) {
        // A null or non-image meta yields no task and no listener callback.
        if (meta == null
                || !(meta instanceof AbstractImageResourceMeta)) {
            return null;
        }
        
        AbstractImageResourceMeta rm = (AbstractImageResourceMeta) meta;
        // An existing thumbnail reports success at once and returns no task, so no download
        // starts.
        if (mDataSource.existBigResourceThumbnail(rm)) {
            listener.onSucceed(meta);
            return null;
        }
        //文件不存在, 连接拉取任务
        return new GetResourceTask(mDataSource.getBigResourceThumbnailPath(rm), meta,
                YNoteApplication.DEFAULT_SCREEN_WIDTH, YNoteApplication.DEFAULT_SCREEN_HEIGHT) {
            
            @Override
            public void onSucceed(File file) {
                listener.onSucceed(meta);
                finishTask(id);
            }
            
            @Override
            protected void onProgressUpdate(int progress) {
                listener.onProgress(meta, progress);
            }
            
            @Override
            protected void onFailed(Exception e) {
                listener.onFailed(meta, e);
                finishTask(id);
            }
        };
    }
}
