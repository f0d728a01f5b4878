/*
 * Singleton task factory for AnoTaskManager that downloads a resource's full file into the data
 * source's resource path. createTask reports success and returns no task when the resource already
 * exists. Otherwise it returns a GetResourceTask that forwards progress, success and failure to
 * the listener, and calls finishTask with the id after success or failure.
 */
package com.youdao.note.task;

import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetResourceTask;

import java.io.File;

/**
 * 拉取资源任务管理器
 */
public class PullResourceTaskManager extends AnoTaskManager<BaseResourceMeta, GetResourceTask> {
    private static PullResourceTaskManager sTaskManager;

    protected DataSource mDataSource;

    /**
     * Lazily created with double-checked locking; later calls ignore their data source argument.
     */
    public static PullResourceTaskManager getInstance(DataSource dataSource) {
        if (sTaskManager == null) {
            synchronized (PullResourceTaskManager.class) {
                if (sTaskManager == null) {
                    sTaskManager = new PullResourceTaskManager(dataSource);
                }
            }
        }
        return sTaskManager;
    }

    protected PullResourceTaskManager(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    @Override
    protected GetResourceTask createTask(final BaseResourceMeta meta, final IPullListener<BaseResourceMeta> listener,
            final String id) {

        // An already stored resource reports success at once and starts no download.
        if (mDataSource.existResource(meta)) {
            listener.onSucceed(meta);
            return null;
        }
        
        // Requests the resource with width and height both 0, unlike the thumbnail managers.
        return new GetResourceTask(mDataSource.getResourcePath(meta), meta, 0, 0) {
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
