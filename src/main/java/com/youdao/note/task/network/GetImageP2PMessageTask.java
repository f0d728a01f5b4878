/*
 * Downloads the image of one person-to-person chat message, scaled to the requested width and
 * height, into that message's local image file. The other user's id identifies the conversation in
 * the request. After a successful download, the cache manager records the file's size.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class GetImageP2PMessageTask extends DownloadFilePostTask implements Consts {

    private static final String NAME_OTHER_USER_ID = "other";
    private P2PChatMsg mMsg;

    /**
     * Unlike the group task, no file id is sent. The form carries only the other user's id and the
     * width and height.
     */
    public GetImageP2PMessageTask(P2PChatMsg msg, String otherId, int w, int h) {
        super(NetworkUtils.getYNoteAPI(String.format("p2p/message/%s", msg.getMsgID()),
                "getImage", null), new Object[]{NAME_OTHER_USER_ID, otherId, "w", w, "h", h},
                P2PChatMsg.ImageMsg.getFile(msg).getAbsolutePath());
        mMsg = msg;
    }

    @Override
    protected void updateAfterDownloadSuccessfullIfNeed(File file) {
        super.updateAfterDownloadSuccessfullIfNeed(file);
        // The cache key is built from the message body, message id and session key, not from a
        // group id.
        YNoteApplication.getInstance().getDataSource().getCacheManager().touchCacheItem(P2PChatMsg.CachedFileMsg.getFileIdWithMsgId(mMsg.getMsg(), mMsg.getMsgID(), mMsg.getSessionKey()), 9, file.length());
    }
}
