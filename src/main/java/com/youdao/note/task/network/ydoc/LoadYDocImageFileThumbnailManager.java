/*
 * Loads thumbnail-sized images for image files through a single shared manager, and ignores files
 * whose titles are not images. For each request it derives the thumbnail cache path, wraps a
 * LoadYDocImageFileThumbnailTask whose callbacks feed the result into this manager's onSucceed,
 * and queues it keyed by that path. finishTask releases the key after completion or cancellation,
 * and runningSet prevents a second load of the same path while one is in flight.
 */
package com.youdao.note.task.network.ydoc;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBitmapWrapper;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocImageFileUtil;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.utils.io.FileUtils;

import java.util.HashSet;
import java.util.Set;

public class LoadYDocImageFileThumbnailManager extends FILOTaskManager<NoteBitmapWrapper, LoadYDocImageFileThumbnailTask> {

    /**
     * 用来剔除同一图片多次下载
     */
    private Set<String> runningSet = new HashSet<String>();

    /**
     * Private so that getInstance is the only access point.
     */
    private LoadYDocImageFileThumbnailManager(){};

    public static LoadYDocImageFileThumbnailManager getInstance(){
        return Holder.instance;
    }

    /**
     * The lazy holder gives one instance, created on first use of Holder under the JVM's
     * class-initialisation guarantee.
     */
    private static class Holder{
        private static LoadYDocImageFileThumbnailManager instance = new LoadYDocImageFileThumbnailManager();
    }

    public void load(final NoteMeta meta,
                     final int width, int height){
        if(!FileUtils.isImage(meta.getTitle())){
            return;
        }
        final String savedPath = YNoteApplication.getInstance().getDataSource().getNoteCache(meta.getDomain()).
                getAbsolutePath(YDocImageFileUtil.genThumbnailRelativePath(meta));
        // Keyed by the absolute thumbnail path from genThumbnailRelativePath, which is separate
        // from the snippet paths, so a snippet load and a thumbnail load for one file do not block
        // each other.
        if(!runningSet.contains(savedPath)){
            LoadYDocImageFileThumbnailTask loadImageTask = new LoadYDocImageFileThumbnailTask(meta, width, height, savedPath){
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    finishTask(savedPath);
                }

                @Override
                protected void onCancelled(Bitmap result) {
                    super.onCancelled(result);
                    finishTask(savedPath);
                }

                // Clearing the running mark before reporting means a repeat request after success
                // starts a new load.
                @Override
                protected void onSucceed(Bitmap result) {
                    runningSet.remove(savedPath);
                    NoteBitmapWrapper wrapper = new NoteBitmapWrapper();
                    wrapper.resId = meta.getNoteId();
                    wrapper.bitmap = result;
                    LoadYDocImageFileThumbnailManager.getInstance().onSucceed(wrapper);
                }

                // Errors are delivered through onSucceed too, with a wrapper that holds the note
                // id and no bitmap.
                @Override
                protected void onFailed(Exception e) {
                    runningSet.remove(savedPath);
                    NoteBitmapWrapper wrapper = new NoteBitmapWrapper();
                    wrapper.resId = meta.getNoteId();
                    LoadYDocImageFileThumbnailManager.getInstance().onSucceed(wrapper);
                }
            };
            // Marking comes before queueing, so duplicate calls arriving before the task finishes
            // are ignored.
            runningSet.add(savedPath);
            addTask(savedPath, loadImageTask);
        }
    }

    /**
     * Starts the task with AsyncTask.execute, so the work runs off the calling thread.
     */
    @Override
    protected void execTask(LoadYDocImageFileThumbnailTask task) {
        task.execute();
    }
}
