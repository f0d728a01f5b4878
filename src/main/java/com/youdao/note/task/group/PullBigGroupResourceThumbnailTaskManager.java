/*
 * Supplies the download tasks that PullBigResourceThumbnailTaskManager runs for large thumbnails
 * of images in group notes. createTask checks the data source for an existing big thumbnail and,
 * if found, reports success at once. Otherwise it builds a group resource download that writes to
 * the big-thumbnail path at the default screen size. The download's callbacks forward success,
 * failure and progress to the listener, and release the entry through finishTask with the given
 * id.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullBigResourceThumbnailTaskManager;
import com.youdao.note.task.network.GetGroupNoteResourceTask;
import com.youdao.note.task.network.GetResourceTask;

import java.io.File;

public class PullBigGroupResourceThumbnailTaskManager extends PullBigResourceThumbnailTaskManager {
    /**
     * Created once by getInstance; later calls return it and ignore their dataSource argument.
     */
    private static PullBigGroupResourceThumbnailTaskManager sTaskManager;

    /**
     * synchronized stops two threads from both seeing null and building two instances.
     */
    public synchronized static PullBigGroupResourceThumbnailTaskManager getInstance(
            DataSource dataSource) {
        if (sTaskManager == null) {
            sTaskManager = new PullBigGroupResourceThumbnailTaskManager(dataSource);
        }
        return sTaskManager;
    }

    protected PullBigGroupResourceThumbnailTaskManager(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected GetResourceTask createTask(final BaseResourceMeta meta,
            final IPullListener<BaseResourceMeta> listener, final String id) {
        // Only image resources get a big thumbnail; null or other metadata yields null without
        // calling the listener.
        if (meta != null && meta instanceof AbstractImageResourceMeta) {
            final AbstractImageResourceMeta imageResourceMeta = (AbstractImageResourceMeta) meta;
            if (mDataSource.existBigResourceThumbnail(imageResourceMeta)) {
                // The cached case reports success right away and falls through to return null, so
                // no task is queued and finishTask is not called.
                listener.onSucceed(meta);
            } else {
                GetGroupNoteResourceTask task = new GetGroupNoteResourceTask(meta.getGroupId(),
                        imageResourceMeta, mDataSource.getBigResourceThumbnailPath(imageResourceMeta),
                        YNoteApplication.DEFAULT_SCREEN_WIDTH,
                        YNoteApplication.DEFAULT_SCREEN_HEIGHT) {
                    @Override
                    public void onSucceed(File result) {
                        // The listener is told first, and then finishTask releases the id.
                        listener.onSucceed(meta);
                        PullBigGroupResourceThumbnailTaskManager.this.finishTask(id);
                    }

                    @Override
                    protected void onFailed(Exception exception) {
                        listener.onFailed(meta, exception);
                        PullBigGroupResourceThumbnailTaskManager.this.finishTask(id);
                    }

                    @Override
                    protected void onProgressUpdate(int progress) {
                        listener.onProgress(meta, progress);
                    }
                };
                return task;
            }
        }
        return null;
    }
}
