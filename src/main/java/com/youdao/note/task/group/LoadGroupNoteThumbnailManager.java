/*
 * Downloads thumbnails for group notes shared in chat messages, with at most one pending download
 * per key. The key comes from the message content and message ID. load queues a download task
 * under that key in the inherited FILOTaskManager, and execTask starts it. Results go to the
 * singleton's onSucceed or onFailed along with the original message.
 */
package com.youdao.note.task.group;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.task.network.DownloadGroupNoteThumbnailTask;
import com.youdao.note.ui.group.GroupNoteThumbnailImageView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class LoadGroupNoteThumbnailManager
        extends FILOTaskManager<GroupChatMsg, DownloadGroupNoteThumbnailTask> {

    /**
     * Keys of downloads that are queued or running; a key is removed when its task reports success
     * or failure.
     */
    private Set<String> runningSet = new HashSet<String>();

    private static class Holder {
        private static LoadGroupNoteThumbnailManager instance
                = new LoadGroupNoteThumbnailManager();
    }

    private LoadGroupNoteThumbnailManager() {
    }

    public static LoadGroupNoteThumbnailManager getInstance() {
        return Holder.instance;
    }

    public void load(GroupNoteThumbnailImageView thumbnailImageView, final GroupChatMsg msg) {
        final String key = generateDownloadKey(msg);
        if (!runningSet.contains(key)) {
            // Only onPostExecute releases the queue slot here, because this task has no
            // onCancelled override.
            DownloadGroupNoteThumbnailTask task = new DownloadGroupNoteThumbnailTask(msg) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    LoadGroupNoteThumbnailManager.this.finishTask(key);
                }

                @Override
                protected void onSucceed(File result) {
                    runningSet.remove(key);
                    getInstance().onSucceed(msg);
                }

                @Override
                protected void onFailed(Exception exception) {
                    runningSet.remove(key);
                    getInstance().onFailed(msg, exception);
                }
            };
            runningSet.add(key);
            addTask(key, task);
        }
    }

    @Override
    protected void execTask(DownloadGroupNoteThumbnailTask task) {
        task.execute();
    }

    /**
     * The key depends on both the message content and its ID, and it serves as both the runningSet
     * entry and the queue key.
     */
    private String generateDownloadKey(GroupChatMsg msg) {
        return GroupChatMsg.GroupNoteMsg.getThumbnailIdWithMsgId(msg.getMsg(), msg.getMsgID());
    }

}
