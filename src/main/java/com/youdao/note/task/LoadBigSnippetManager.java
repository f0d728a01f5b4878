/*
 * Singleton that loads big snippet bitmaps for image resources through the newest-first manager,
 * keyed by note id plus resource id. Each load builds a task whose callbacks wrap the bitmap or
 * the error with the resource id and pass it to the manager's listeners, and whose post-execute
 * step frees the running slot.
 */
package com.youdao.note.task;

import android.graphics.Bitmap;

import com.youdao.note.data.NoteBitmapWrapper;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.task.local.LoadBigSnippetTask;

import java.util.HashSet;
import java.util.Set;

public class LoadBigSnippetManager extends FILOTaskManager<NoteBitmapWrapper, LoadBigSnippetTask> {

    /**
     * Keys that are queued or loading; a load for a key already here is ignored until the success
     * or failure callback removes it.
     */
    private Set<String> runningSet;

    private LoadBigSnippetManager() {
        runningSet = new HashSet<String>();
    }

    public static LoadBigSnippetManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static LoadBigSnippetManager instance = new LoadBigSnippetManager();
    }

    public void load(AbstractImageResourceMeta realResource) {
        final String key = generateDownloadKey(realResource);
        // For example, requesting note n1, resource r1 twice before the first load ends queues
        // only one task, under the key "n1_r1".
        if (!runningSet.contains(key)) {
            final AbstractImageResourceMeta meta = realResource;
            LoadBigSnippetTask task = new LoadBigSnippetTask(realResource) {
                @Override
                protected void onPostExecute(Bitmap result) {
                    // The slot is freed before the base post-execute handling runs.
                    finishTask(key);
                    super.onPostExecute(result);
                }

                @Override
                protected void onSucceed(Bitmap result) {
                    runningSet.remove(key);
                    NoteBitmapWrapper wrapper = new NoteBitmapWrapper();
                    wrapper.resId = meta.getResourceId();
                    wrapper.bitmap = result;
                    LoadBigSnippetManager.getInstance().onSucceed(wrapper);
                }

                @Override
                protected void onFailed(Exception e) {
                    runningSet.remove(key);
                    NoteBitmapWrapper wrapper = new NoteBitmapWrapper();
                    wrapper.resId = meta.getResourceId();
                    LoadBigSnippetManager.getInstance().onFailed(wrapper, e);
                }
            };
            runningSet.add(key);
            addTask(key, task);
        }
    }

    @Override
    protected void onTaskIdRunning(String id, LoadBigSnippetTask task) {
        // A popped task whose key is still running goes back onto the queue, so it is tried again
        // later instead of being dropped.
        addTask(id, task);
    }

    private String generateDownloadKey(AbstractImageResourceMeta res) {
        return res.getNoteId() + "_" + res.getResourceId();
    }

    @Override
    protected void execTask(LoadBigSnippetTask task) {
        task.execute();
    }
}
