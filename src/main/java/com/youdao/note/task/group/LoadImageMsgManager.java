/*
 * Loads bitmaps for image chat messages. Each bitmap is delivered with its message as a
 * ChatMsgPhotoWrapper through the singleton's onSucceed. Tasks are queued in the inherited
 * FILOTaskManager under the message ID, and execTask starts them.
 */
package com.youdao.note.task.group;

import android.graphics.Bitmap;

import com.youdao.note.data.group.IChatMsg;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.task.local.LoadImageMsgTask;

public class LoadImageMsgManager
        extends FILOTaskManager<ChatMsgPhotoWrapper, LoadImageMsgTask> {

    private static class Holder {
        private static LoadImageMsgManager instance = new LoadImageMsgManager();
    }

    private LoadImageMsgManager() {
    }

    public static LoadImageMsgManager getInstance() {
        return Holder.instance;
    }

    public void load(final IChatMsg msg, int imageWidth, int imageHeight) {
        // The message ID as a string is the queue key. Nothing checks for a running task, so each
        // call queues a new task, and addTask decides what happens to a second task with the same
        // key.
        final String taskId = String.valueOf(msg.getMsgID());
        LoadImageMsgTask loadResourceTask = new LoadImageMsgTask(msg, imageWidth, imageHeight) {
            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                LoadImageMsgManager.this.finishTask(taskId);
            }

            @Override
            protected void onCancelled(Bitmap result) {
                super.onCancelled(result);
                LoadImageMsgManager.this.finishTask(taskId);
            }

            // Pairing the bitmap with its message lets listeners tell which message the image
            // belongs to; there is no onFailed override here.
            @Override
            protected void onSucceed(Bitmap result) {
                ChatMsgPhotoWrapper wrapper = new ChatMsgPhotoWrapper();
                wrapper.msg = msg;
                wrapper.bitmap = result;
                getInstance().onSucceed(wrapper);
            }
        };
        addTask(taskId, loadResourceTask);
    }

    @Override
    protected void execTask(LoadImageMsgTask loadImageMsgTask) {
        loadImageMsgTask.execute();
    }
}
