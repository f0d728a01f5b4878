/*
 * Downloads the image of one group chat message, scaled to the requested width and height, into
 * that message's local image file. The constructor builds the request from the group and message
 * ids, plus the file id read from the message body. When the download succeeds, the cache manager
 * records the file under a key derived from the same message.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class GetImageGroupMessageTask extends DownloadFilePostTask implements Consts {

    private static final String NAME_FILE_ID = "fileId";
    private GroupChatMsg mMsg;

    /**
     * The form arguments alternate name and value (fileId, w, h). Both the file id and the target
     * path are read from the message while the task is being built.
     */
    public GetImageGroupMessageTask(GroupChatMsg msg, int w, int h) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message/%s", msg.getGroupID(), msg.getMsgID()),
                "getImage", null), new Object[]{NAME_FILE_ID, GroupChatMsg.ImageMsg.getFileId(msg.getMsg()), "w", w, "h", h},
                GroupChatMsg.ImageMsg.getFile(msg).getAbsolutePath());
        mMsg = msg;
    }

    @Override
    protected void updateAfterDownloadSuccessfullIfNeed(File file) {
        super.updateAfterDownloadSuccessfullIfNeed(file);
        // The cache key joins the message body, message id and group id, and the size recorded is
        // the downloaded file's length in bytes.
        YNoteApplication.getInstance().getDataSource().getCacheManager().touchCacheItem(GroupChatMsg.CachedFileMsg.getFileIdWithMsgId(mMsg.getMsg(), mMsg.getMsgID(), mMsg.getGroupID()), 6, file.length());
    }
}
