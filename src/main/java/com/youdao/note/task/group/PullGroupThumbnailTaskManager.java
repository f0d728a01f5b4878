/*
 * Supplies the download tasks that PullThumbnailTaskManager runs for thumbnails of images in group
 * notes. createTask wraps the image metadata in a Thumbnail and reports success directly if that
 * thumbnail's file already exists. Otherwise it builds a group resource download to the thumbnail
 * path with a clamped width. Listener callbacks receive the Thumbnail rather than the metadata.
 */
package com.youdao.note.task.group;

import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.task.network.GetGroupNoteResourceTask;
import com.youdao.note.task.network.GetResourceTask;

import java.io.File;

public class PullGroupThumbnailTaskManager extends PullThumbnailTaskManager {
    private static PullGroupThumbnailTaskManager sTaskManager;

    public synchronized static PullGroupThumbnailTaskManager getInstance(
            DataSource dataSource) {
        if (sTaskManager == null) {
            sTaskManager = new PullGroupThumbnailTaskManager(dataSource);
        }
        return sTaskManager;
    }

    protected PullGroupThumbnailTaskManager(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected GetResourceTask createTask(BaseResourceMeta meta,
            final IPullListener<Thumbnail> listener, final String id) {
        final Thumbnail thumbnail;
        if (meta != null) {
            // The cast requires an image resource; any other BaseResourceMeta throws
            // ClassCastException here.
            thumbnail = new Thumbnail((AbstractImageResourceMeta) meta);
            if (mDataSource.existThumbnail(thumbnail.getRelativePath())) {
                listener.onSucceed(thumbnail);
                return null;
            }
        } else {
            // Null metadata yields no task and no listener call.
            return null;
        }

        GetGroupNoteResourceTask task;
        // The default width is clamped to the range from sMinThumnailWidth to sMaxThumnailWidth.
        // For example, with a minimum of 100 and a maximum of 400, a default of 50 becomes 100 and
        // a default of 600 becomes 400.
        int width = Math.max(Thumbnail.sDefaultWidth, Thumbnail.sMinThumnailWidth);
        width = Math.min(Thumbnail.sMaxThumnailWidth, width);
        task = new GetGroupNoteResourceTask(meta.getGroupId(), thumbnail.getImageMeta(),
                mDataSource.getThumbnailPath(meta), width, 0) {
            @Override
            public void onSucceed(File file) {
                // On both success and failure, finishTask follows the listener call and releases
                // the id in the base manager.
                listener.onSucceed(thumbnail);
                PullGroupThumbnailTaskManager.this.finishTask(id);
            }

            @Override
            protected void onFailed(Exception exception) {
                listener.onFailed(thumbnail, exception);
                PullGroupThumbnailTaskManager.this.finishTask(id);
            }

            @Override
            protected void onProgressUpdate(int progress) {
                listener.onProgress(thumbnail, progress);
            }
        };
        return task;
    }
}
