/*
 * Singleton that queues GetBigSnippetTask downloads of large image snippets on a FILOTaskManager,
 * keyed by resource id. pull builds a BigSnippet for a size with its width and height. It wraps
 * the snippet in a task that forwards success and failure to the manager's own onSucceed and
 * onFailed, and calls finishTask after execution or cancel. execTask, run by the base class,
 * starts the network task only when the snippet is not yet stored, and otherwise finishes it
 * straight away.
 */
package com.youdao.note.task;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetBigSnippetTask;
import com.youdao.note.ui.BigSnippet;

/**
 * 拉取大缩略图任务管理器
 */
public class PullBigSnippetManager extends FILOTaskManager<BigSnippet, GetBigSnippetTask> {
    private DataSource mDataSource;
    private PullBigSnippetManager() {
        this.mDataSource = YNoteApplication.getInstance().getDataSource();
    }
    
    /**
     * Holder idiom: the instance is built on first getInstance, and JVM class initialisation makes
     * that single creation thread safe.
     */
    private static class Holder{
        private static PullBigSnippetManager instance = new PullBigSnippetManager();
    }

    public static PullBigSnippetManager getInstance() {
        return Holder.instance;
    }
    
    public void pull(AbstractImageResourceMeta meta) {
        pull(meta, BigSnippet.SIZE_L, BigSnippet.SIZE_L_WIDTH, BigSnippet.SIZE_L_HEIGHT);
    }
    
    /**
     * Any size other than SIZE_X falls back to the SIZE_L size and dimensions.
     */
    public void pull(AbstractImageResourceMeta meta, int size) {
        if (size == BigSnippet.SIZE_X) {
            pull(meta, BigSnippet.SIZE_X, BigSnippet.SIZE_X_WIDTH, BigSnippet.SIZE_X_HEIGHT);
        } else {
            pull(meta, BigSnippet.SIZE_L, BigSnippet.SIZE_L_WIDTH, BigSnippet.SIZE_L_HEIGHT);
        }
    }
    
    public void pull(final AbstractImageResourceMeta meta, int size, int width, int height) {
        // A null meta queues nothing.
        if (meta == null) {
            return;
        }
        final BigSnippet bigSnippet = new BigSnippet(meta, size);
        GetBigSnippetTask task = new GetBigSnippetTask(bigSnippet, width, height) {
            
            @Override
            public void onSucceed(Boolean result) {
                PullBigSnippetManager.this.onSucceed(bigSnippet);
            }
            
            // Releases the resource id once the task has run, whatever its result; onCancelled
            // does the same for cancelled tasks.
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                finishTask(meta.getResourceId());
            }
            
            @Override
            protected void onCancelled() {
                super.onCancelled();
                finishTask(meta.getResourceId());
            }
            
            @Override
            protected void onFailed(Exception e) {
                PullBigSnippetManager.this.onFailed(bigSnippet, e);
            }
        };
        
        addTask(meta.getResourceId(), task);
    }
    
    @Override
    protected void execTask(GetBigSnippetTask task) {
        // A task with a null snippet is neither executed nor finished.
        if(task.getSnippet()!=null){
            if(!mDataSource.existSnippet(task.getSnippet())){
                 task.execute();
             } else {
                 // The snippet is already stored, so the queued entry is released without a
                 // download.
                 finishTask(task.getSnippet().getMeta().getResourceId());
             }
        }
    }
    
}
