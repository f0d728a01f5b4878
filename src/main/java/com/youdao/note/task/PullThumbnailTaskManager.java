/*
 * Singleton task factory for AnoTaskManager that fetches image thumbnails and reports them to
 * listeners as Thumbnail objects. createTask wraps the meta in a Thumbnail and returns no task if
 * that thumbnail file already exists. Otherwise it returns a GetResourceTask sized to the clamped
 * default width. That task forwards progress, success and failure with the Thumbnail, and calls
 * finishTask with the id after success or failure.
 */
package com.youdao.note.task;

import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetResourceTask;

import java.io.File;

/**
 * 拉取缩略图任务管理器
 */
public class PullThumbnailTaskManager extends AnoTaskManager<Thumbnail, GetResourceTask>{
    private static PullThumbnailTaskManager sTaskManager;

    protected DataSource mDataSource;

    /**
     * Lazily created with double-checked locking; only the first call's data source is kept.
     */
    public static PullThumbnailTaskManager getInstance(DataSource dataSource) {
        if (sTaskManager == null) {
            synchronized (PullThumbnailTaskManager.class) {
                if (sTaskManager == null) {
                    sTaskManager = new PullThumbnailTaskManager(dataSource);
                }
            }
        }
        return sTaskManager;
    }

    protected PullThumbnailTaskManager(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    @Override
    protected GetResourceTask createTask(final BaseResourceMeta meta, final IPullListener<Thumbnail> listener, final String id) {
        // A null meta yields no task and no listener callback.
        if(meta==null)
            return null;
        // A meta that is not an image meta makes this cast throw to the caller.
        final Thumbnail thumbnail = new Thumbnail((AbstractImageResourceMeta)meta);
        // An existing thumbnail reports success at once and returns no task.
        if(mDataSource.existThumbnail(thumbnail.getRelativePath())){
            listener.onSucceed(thumbnail);
               return null;
        }
        // Clamps the default width into [sMinThumnailWidth, sMaxThumnailWidth], the same rule
        // NoteDownloader uses for thumbnails.
        int width = Math.max(Thumbnail.sDefaultWidth, Thumbnail.sMinThumnailWidth);
        width = Math.min(Thumbnail.sMaxThumnailWidth, width);
        // Both the target path and the request use the thumbnail's image meta, with height 0.
        return new  GetResourceTask(
                mDataSource.getThumbnailPath(thumbnail.getImageMeta()),
                thumbnail.getImageMeta(), width, 0) {
                     @Override
                    public void onSucceed(File file) {
                        listener.onSucceed(thumbnail);
                        finishTask(id);
                    }
                     @Override
                     protected void onFailed(Exception e) {
                         listener.onFailed(thumbnail, e);
                         finishTask(id);
                     }
            @Override
            protected void onProgressUpdate(int value) {
                listener.onProgress(thumbnail, value);
            }
        };
    }
    
}
